/*
 * Starts the main screen with the microphone granted and checks the recordings counter text.
 */
package com.torridex.audiorecorder;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBindsMainScreenWithCount() {
        MainActivity main = new AppHost().startMain().get();

        TextView count = main.findViewById(R.id.main_text_rec_count);
        assertEquals("0 recordings", count.getText().toString());
    }
}
