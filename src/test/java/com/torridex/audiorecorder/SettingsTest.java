/*
 * Robolectric tests that drive the settings screen the way a user reaches it: each test starts
 * MainActivity through AppHost, clicks its settings button and builds SettingsActivity from the
 * intent that click started. The tests then check that a chosen quality is stored, shown and used
 * by the next recording, that the volume slider scales samples, and that share, rate, feedback,
 * about and back do what they should. Every test calls openSettings first, because text, tapRow
 * and record read the main and settings fields it sets.
 */
package com.torridex.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppHost host = new AppHost();
    private MainActivity main;
    private SettingsActivity settings;

    /**
     * SettingsActivity is built from the intent MainActivity actually started, so any extras that
     * MainActivity puts on it reach the screen under test.
     */
    private void openSettings() {
        main = host.startMain().get();
        main.findViewById(R.id.main_btn_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper lets work the click posted run before the latest dialog is fetched.
     */
    private AlertDialog tapRow(int id) {
        settings.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Records for the 1600 ms that AppHost waits, then takes the first stored row. This assumes
     * the new recording is the first row loadAll returns, and that its file sits in the
     * AllVoiceRecords folder under the records directory.
     */
    private File record() throws Exception {
        host.tap(main, R.id.rec_btn_rec);
        host.wait(1600);
        host.tap(main, R.id.rec_btn_stop);
        RecordingInfo row = new RecordStore(main, false).loadAll().get(0);
        return new File(FormatUtils.getRecordsDirectory(main) + "AllVoiceRecords/" + row.getFileName());
    }

    @Test
    public void chosenQualityIsSavedShownAndUsedByTheNextRecording() throws Exception {
        AppHost.feedTone(440, 8000);
        openSettings();
        // The label starts at quality_mp3_32 and the dialog checks position 2, so entry 2 is that
        // default. Clicking entry 0 picks quality_mp3_128 and stores index 0.
        assertEquals(settings.getString(R.string.quality_mp3_32), text(R.id.settings_language_textview));

        ListView choices = tapRow(R.id.settings_language_rowView).getListView();
        assertEquals(2, choices.getCheckedItemPosition());
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        // Runs whatever the item click posted before the stored preference and the label are read.
        ShadowLooper.idleMainLooper();

        assertEquals(0, PreferenceHelper.getQualitySelected(settings));
        assertEquals(settings.getString(R.string.quality_mp3_128), text(R.id.settings_language_textview));
        // The next recording is checked with RecordingTest.assertFrame against 44100 and 128,
        // after the choice of entry 0.
        RecordingTest.assertFrame(record(), 44100, 128);
    }

    @Test
    public void recordVolumeIsSavedShownAndAppliedToTheSamples() throws Exception {
        openSettings();
        SeekBar volume = settings.findViewById(R.id.settings_quality_seekbar);
        // Progress 4 is stored as 4 but shown as level 5, so the label is the progress plus one.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 4, true);
        assertEquals(4, PreferenceHelper.getRecordVolume(settings));
        assertEquals("Volume level 5", text(R.id.settings_quality_textview));

        // Each read finds in its buffer the previous block as it was encoded, after applyVolume.
        int[] loudest = {0};
        // Each read first records the largest magnitude left in the buffer and then refills it
        // with alternating 8000 and -8000. The sleep paces reads like a real device, for example
        // 4410 samples at 44100 Hz sleep 100 ms. An interrupt returns 0 samples.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    loudest[0] = Math.max(loudest[0], Math.abs(data[offset + i]));
                    data[offset + i] = (short) (i % 2 == 0 ? 8000 : -8000);
                }
                try {
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        record();
        // 16000 is 8000 doubled, the same factor of two that SimpleLameTest shows for level 4.
        assertEquals(16000, loudest[0]);
    }

    @Test
    public void shareOffersTheInvitationWithTheStoreLink() {
        openSettings();
        settings.findViewById(R.id.settings_share_rowView).performClick();

        // The share row starts a chooser that wraps the send intent as its EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Voice Recorder: market://details?id=com.torridex.audiorecorder",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAndFeedbackButtonsOpenTheStoreAndMail() {
        openSettings();
        // The positive button of each confirmation dialog starts the intent. Rate opens the market
        // URI, and feedback opens a mailto SENDTO intent.
        tapRow(R.id.settings_rate_rowView).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=com.torridex.audiorecorder", store.getDataString());

        tapRow(R.id.settings_feedback_rowView).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@app.example", mail.getDataString());
    }

    @Test
    public void aboutShowsNameVersionAndAddressAndBackCloses() {
        openSettings();
        AlertDialog about = tapRow(R.id.settings_about_rowView);
        // The dialog message joins the name, the version and the address with newlines.
        assertEquals("Voice Recorder\nVersion 2.3.60\ncontact@app.example",
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());

        settings.findViewById(R.id.settings_back_button).performClick();
        assertTrue(settings.isFinishing());
    }
}
