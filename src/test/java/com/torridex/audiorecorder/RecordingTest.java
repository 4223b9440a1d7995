/*
 * Records through the real screen and service with a simulated microphone that plays a steady tone
 * in real time, then checks the time display, the visualizer bars, the notification, the saved row
 * and the MP3 frame headers. Other tests drive AudioRecorder directly to check paused time and an
 * immediate stop, feed one FFT block to VisualizerView, force a file-name clash and shadow
 * AudioRecord so it never initializes. Timing rests on real sleeps, so the time checks use ranges
 * or whole seconds.
 */
package com.torridex.audiorecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioRecord;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Before
    public void feedMicrophone() {
        // Eight cycles in each 256 samples at 44.1 kHz: the visualizer's bin 8.
        AppHost.feedTone(8 * 44100 / 256.0, 2000);
    }

    @Test
    public void recordPauseResumeStopSavesMp3AndRow() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.startMain().get();
        TextView status = main.findViewById(R.id.rec_text_status);

        host.tap(main, R.id.rec_btn_rec);
        // 1.9 s of recording reads as 00:01, shown in whole seconds.
        host.wait(1900);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_content_rec).getVisibility());
        TextView time = main.findViewById(R.id.rec_text_time);
        assertEquals("00:01", time.getText().toString());
        VisualizerView visualizer = main.findViewById(R.id.rec_visualizer);
        // Bin 8 feeds bar 18; a steady level steps down by one every other update.
        byte[] levels = visualizer.levels.clone();
        // With integer division, 78 / 9 - 1 is 8 - 1 = 7, the lowest level bar 18 may show; every
        // other bar must be 0.
        assertTrue(levels[26 - 8] >= 78 / 9 - 1);
        levels[26 - 8] = 0;
        assertArrayEquals(new byte[26], levels);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The notification with id 2 is present while recording; its view size is kept to compare
        // after resume.
        int viewSize = viewSize(shadowOf(notifications).getNotification(2));

        // The second tap pauses and shows the status text; the third tap resumes, hides it, and
        // the clock moves on.
        host.tap(main, R.id.rec_btn_rec);
        host.wait(700);
        assertEquals(View.VISIBLE, status.getVisibility());

        host.tap(main, R.id.rec_btn_rec);
        host.wait(600);
        assertEquals(View.GONE, status.getVisibility());
        assertNotEquals("00:01", time.getText().toString());
        // The notification's content view parcels to the same size after pause and resume, so the
        // updates do not keep adding to it.
        assertEquals(viewSize, viewSize(shadowOf(notifications).getNotification(2)));

        host.tap(main, R.id.rec_btn_stop);
        // Idling 1500 ms of main-looper time lets the stop finish: the panel is hidden,
        // notification 2 is removed and the count is 1.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, main.findViewById(R.id.main_content_rec).getVisibility());
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals("1 recordings", ((TextView) main.findViewById(R.id.main_text_rec_count)).getText().toString());

        List<RecordingInfo> rows = new RecordStore(main, false).loadAll();
        assertEquals(1, rows.size());
        RecordingInfo row = rows.get(0);
        assertTrue(row.getFileName().matches("Voice Recorder_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp3"));
        assertEquals(2, row.getQuality());
        assertTrue(row.getDuration() >= 1);
        File mp3 = new File(FormatUtils.getRecordsDirectory(main) + "AllVoiceRecords/" + row.getFileName());
        // The stored size equals the file length on disk, and quality 2 goes with 44.1 kHz at 32
        // kbps, as the frame check confirms.
        assertEquals(mp3.length(), row.getFileSize());
        assertFrame(mp3, 44100, 32);
    }

    @Test
    public void pausedTimeIsNotCounted() throws Exception {
        AudioRecorder recorder = new AudioRecorder();
        File mp3 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "paused.mp3");
        assertTrue(recorder.startRecording(mp3.getPath(), 44100, 32, 0));
        Thread.sleep(1100);
        recorder.pauseRecording();
        Thread.sleep(2500);
        recorder.resumeRecording();
        Thread.sleep(1100);
        recorder.waitForStop();

        // Reads come in half-second blocks, so the pause and the stop each let one finish.
        long elapsed = recorder.getElapsedTime();
        // Total sleep is 4.7 s, of which 2.2 s is recording; counting the 2.5 s pause would give
        // at least 4.7 s, above the 3.7 s bound.
        assertTrue("elapsed " + elapsed, elapsed >= 2000 && elapsed < 3700);
    }

    @Test
    public void stopRightAfterStartEndsTheRecording() throws Exception {
        AudioRecorder recorder = new AudioRecorder();
        File mp3 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "short.mp3");
        assertTrue(recorder.startRecording(mp3.getPath(), 44100, 32, 0));
        // waitForStop runs on its own thread, so a hang shows up as a thread still alive after the
        // 3-second join rather than a stuck test.
        Thread stop = new Thread(recorder::waitForStop);
        stop.start();
        stop.join(3000);
        assertFalse(stop.isAlive());
        assertEquals(1, recorder.getState());
    }

    @Test
    public void loudBinFillsItsBar() {
        VisualizerView visualizer = new VisualizerView(RuntimeEnvironment.getApplication(), null);
        // 54 bytes give 27 byte pairs; bytes 2 and 3 set to 127 form the pair that, under the 26 -
        // bin mapping above, feeds the last bar, 25, at 127 / 9 = 14.
        byte[] fft = new byte[54];
        fft[2] = 127;
        fft[3] = 127;
        visualizer.setFftData(fft);
        assertEquals(127 / 9, visualizer.levels[25]);
    }

    @Test
    public void nameTakenInTheSameSecondGetsSuffix() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.startMain().get();
        File dir = new File(FormatUtils.getRecordsDirectory(main) + "AllVoiceRecords/");
        dir.mkdirs();
        // Files named for this second and the next already exist, so a recording started within
        // that window has to take the _1 suffix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        long now = System.currentTimeMillis();
        for (long time : new long[] {now, now + 1000}) {
            new File(dir, "Voice Recorder_" + format.format(new Date(time)) + ".mp3").createNewFile();
        }

        host.tap(main, R.id.rec_btn_rec);
        host.wait(700);
        host.tap(main, R.id.rec_btn_stop);

        RecordingInfo row = new RecordStore(main, false).loadAll().get(0);
        assertTrue(row.getFileName(), row.getFileName().endsWith("_1.mp3"));
    }

    /** A microphone that never initializes. */
    @Implements(AudioRecord.class)
    public static class ShadowDeadMicrophone {
        /**
         * Only getState is replaced, so every AudioRecord in the test reports STATE_UNINITIALIZED
         * while its other calls keep Robolectric's behavior.
         */
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = ShadowDeadMicrophone.class)
    public void microphoneThatCannotOpenShowsNoRecordingDialog() {
        AppHost host = new AppHost();
        MainActivity main = host.startMain().get();

        // With the microphone dead, the record tap shows the no-recording dialog, leaves the
        // recording panel hidden and stores no row.
        host.tap(main, R.id.rec_btn_rec);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.recordlist_no_recording),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.main_content_rec).getVisibility());
        assertEquals(0, new RecordStore(main, false).getCount());
    }

    static int viewSize(Notification notification) {
        // Measures how many bytes the content view writes to a parcel, a figure that grows with
        // the actions the view holds; the parcel is recycled afterwards.
        Parcel parcel = Parcel.obtain();
        notification.contentView.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    /** Checks the sample rate and bit rate in the header of the file's second MPEG-1 Layer III frame. */
    static void assertFrame(File mp3, int sampleRate, int bitRate) throws IOException {
        // Index tables from the MPEG-1 header: sampling-frequency codes 0 to 2, and Layer III
        // bit-rate codes 0 to 14 in kbps.
        int[] rates = {44100, 48000, 32000};
        int[] bitRates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        byte[] data = new byte[(int) mp3.length()];
        try (FileInputStream in = new FileInputStream(mp3)) {
            in.read(data);
        }
        int offset = 0;
        for (int frame = 0; frame < 2; frame++) {
            assertEquals(0xFF, data[offset] & 0xFF);
            // Bytes 0 and 1 must be the frame sync for MPEG-1 Layer III; masking with 0xFE ignores
            // the protection bit.
            assertEquals(0xFA, data[offset + 1] & 0xFE);
            int rate = rates[(data[offset + 2] >> 2) & 3];
            // Masking after the shift keeps the indices in range even though the byte is signed:
            // bits 3 to 2 pick the rate, bits 7 to 4 the bit rate.
            int kbps = bitRates[(data[offset + 2] >> 4) & 15];
            // Only the second frame's values are compared; the first frame is used just to find
            // where the second begins.
            if (frame == 1) {
                assertEquals(sampleRate, rate);
                assertEquals(bitRate, kbps);
            }
            // Frame length is 144000 x kbps / rate plus the padding bit: at 32 kbps and 44100 Hz,
            // 4608000 / 44100 = 104, so the frame is 104 or 105 bytes.
            offset += 144000 * kbps / rate + ((data[offset + 2] >> 1) & 1);
        }
    }
}
