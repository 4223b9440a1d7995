/*
 * Exercises the recordings list screen against three stored recordings: row order and text, the
 * detail panel's player, sharing, renaming, deleting one or several rows, a missing file and Back.
 * Setup writes files of known size into the records folder and inserts matching rows through
 * RecordStore. Checks read the views, the files on disk and the rows loaded back from a fresh
 * RecordStore, so they see what the screen saved rather than its in-memory list.
 */
package com.torridex.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Joined without a separator, so this relies on getRecordsDirectory returning a path that ends
     * with one.
     */
    private final String dir = FormatUtils.getRecordsDirectory(context) + "AllVoiceRecords/";
    private RecordListActivity list;

    @Before
    public void threeRecordings() throws Exception {
        // Every media source reports 65000 ms, which the screen shows as 01:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        RecordStore store = new RecordStore(context, true);
        new File(dir).mkdirs();
        String[] names = {"old.mp3", "newest.mp3", "middle.mp3"};
        // Minutes before now: newest.mp3 is 1 minute old, middle.mp3 2 and old.mp3 3, so
        // newest-first order is newest, middle, old.
        long[] ages = {3, 1, 2};
        for (int i = 0; i < names.length; i++) {
            try (FileOutputStream out = new FileOutputStream(dir + names[i])) {
                // Sizes grow with the index: old.mp3 is 1536 bytes (1.5 KB), newest.mp3 3072 (3
                // KB) and middle.mp3 4608 (4.5 KB).
                out.write(new byte[1536 * (i + 1)]);
            }
            // Each row's size matches its file; quality 2 is the one the detail view shows as
            // 44.1kHz/32kbps.
            store.insert(new RecordingInfo(2, new Date(System.currentTimeMillis() - ages[i] * 60000), 65,
                    names[i], true, 1536 * (i + 1)));
        }
        store.close();
    }

    private void openList() {
        list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
    }

    private TextView text(int id) {
        return list.findViewById(id);
    }

    private void openRow(int row) {
        ListView rows = list.findViewById(R.id.record_list_listView);
        // List positions are offset by one from the row index: row 0 is child and position 1.
        rows.performItemClick(rows.getChildAt(row + 1), row + 1, row + 1);
    }

    private Dialog openRenameDialog() {
        openList();
        openRow(0);
        // After a row opens, buttonClose brings up the rename dialog.
        list.findViewById(R.id.buttonClose).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idles the main looper so work posted by the button runs before the checks.
        ShadowLooper.idleMainLooper();
    }

    private List<RecordingInfo> rows() {
        // A new store on each call reads the rows as saved in the database.
        return new RecordStore(context, false).loadAll();
    }

    @Test
    public void browseFromMainScreenShowsRowsNewestFirst() {
        MainActivity main = new AppHost().startMain().get();
        main.findViewById(R.id.main_content_list).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main).getNextStartedActivity();
        list = Robolectric.buildActivity(RecordListActivity.class, intent).setup().get();

        assertEquals("3 recordings", text(R.id.title_subtitle_textview).getText().toString());
        View first = ((ListView) list.findViewById(R.id.record_list_listView)).getChildAt(1);
        // Newest first: newest.mp3, 1 minute old, leads; its 3072 bytes show as "3 KB" and its
        // 65000 ms as "01:05".
        assertEquals("newest.mp3", ((TextView) first.findViewById(R.id.tvItem)).getText().toString());
        assertEquals("Duration: 01:05", ((TextView) first.findViewById(R.id.tvDuration)).getText().toString());
        assertEquals("Size: 3 KB", ((TextView) first.findViewById(R.id.tvSize)).getText().toString());
    }

    @Test
    public void playPauseSeekAndStopMoveThePlayer() {
        openList();
        openRow(0);

        assertEquals(View.VISIBLE, list.findViewById(R.id.record_detail_view).getVisibility());
        assertEquals("newest.mp3", text(R.id.nameText).getText().toString());
        assertEquals("Path: " + dir, text(R.id.pathText).getText().toString());
        assertEquals("3 KB", text(R.id.sizeText).getText().toString());
        assertEquals("44.1kHz/32kbps", text(R.id.qualityText).getText().toString());
        assertEquals("01:05", text(R.id.durationText).getText().toString());

        // Play: 2.5 s of playback shows as 00:02, in whole seconds only.
        list.findViewById(R.id.buttonPlay).performClick();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("00:02", text(R.id.timeText).getText().toString());

        // A second tap pauses, so another 3 s leave the clock at 00:02.
        list.findViewById(R.id.buttonPlay).performClick();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals("00:02", text(R.id.timeText).getText().toString());

        SeekBar seekBar = list.findViewById(R.id.seekBar);
        // A user seek to progress 500 moves playback to 00:32 of the 01:05 track, and the 200 ms
        // of play after resuming keep it below 00:33.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        list.findViewById(R.id.buttonPlay).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("00:32", text(R.id.timeText).getText().toString());

        // Stop rewinds: the clock and the seek bar both return to 0.
        list.findViewById(R.id.buttonStop).performClick();
        assertEquals("00:00", text(R.id.timeText).getText().toString());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shareSendsContentLinkThatOpensTheFile() throws Exception {
        openList();
        openRow(0);
        list.findViewById(R.id.buttonShare).performClick();

        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which carries the file as EXTRA_STREAM.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver returns all 3072 bytes of newest.mp3, so the
            // URI points at the real file.
            assertEquals(3072, in.readAllBytes().length);
        }
    }

    @Test
    public void renameMovesFileAndRow() {
        Dialog dialog = openRenameDialog();
        EditText name = dialog.findViewById(R.id.dialog_new_name_edit);
        // The dialog offers the name without its .mp3 extension, which is added back on rename.
        assertEquals("newest", name.getText().toString());
        name.setText("meeting");
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        assertTrue(new File(dir + "meeting.mp3").exists());
        assertFalse(new File(dir + "newest.mp3").exists());
        // Row 0 is still the renamed recording, so renaming keeps its place in the newest-first
        // order.
        assertEquals("meeting.mp3", rows().get(0).getFileName());
        assertEquals("meeting.mp3", text(R.id.nameText).getText().toString());
    }

    @Test
    public void renameToTakenOrEmptyNameChangesNothing() {
        Dialog dialog = openRenameDialog();
        EditText name = dialog.findViewById(R.id.dialog_new_name_edit);

        // old.mp3 already exists, so OK shows a toast and leaves the dialog open.
        name.setText("old");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.rename_same_title), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // An empty name is refused too; afterwards the file and the row still carry the old name.
        name.setText("");
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        assertTrue(new File(dir + "newest.mp3").exists());
        assertEquals("newest.mp3", rows().get(0).getFileName());
    }

    @Test
    public void deleteFromDetailViewRemovesFileAndRow() {
        openList();
        openRow(0);
        list.findViewById(R.id.buttonDelete).performClick();
        // Confirming deletes the file and the row, hides the detail panel and lowers the count to
        // 2.
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

        assertFalse(new File(dir + "newest.mp3").exists());
        assertEquals(2, rows().size());
        assertEquals(View.GONE, list.findViewById(R.id.record_detail_view).getVisibility());
        assertEquals("2 recordings", text(R.id.title_subtitle_textview).getText().toString());
    }

    @Test
    public void deleteCheckedRowsRemovesBothAndClearsChecks() {
        openList();
        ListView rows = list.findViewById(R.id.record_list_listView);
        // Children 1 and 3 are rows 0 and 2, newest.mp3 and old.mp3 in newest-first order; the
        // delete button counts the checked rows.
        rows.getChildAt(1).findViewById(R.id.ivIsSelected).performClick();
        rows.getChildAt(3).findViewById(R.id.ivIsSelected).performClick();
        assertEquals("Delete (2)", text(R.id.title_end_button).getText().toString());

        list.findViewById(R.id.title_end_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete 2 recordings?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After confirming, middle.mp3 is the only row left and no checks remain, so the button
        // reads Delete (0).
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        assertFalse(new File(dir + "newest.mp3").exists());
        assertFalse(new File(dir + "old.mp3").exists());
        assertEquals(1, rows().size());
        assertEquals("Delete (0)", text(R.id.title_end_button).getText().toString());
    }

    @Test
    public void selectAllChecksEveryRowAndAgainNone() {
        openList();
        // The start button toggles: the first tap checks all 3 rows, the second unchecks them.
        list.findViewById(R.id.title_start_button).performClick();
        assertEquals("Delete (3)", text(R.id.title_end_button).getText().toString());
        list.findViewById(R.id.title_start_button).performClick();
        assertEquals("Delete (0)", text(R.id.title_end_button).getText().toString());
    }

    @Test
    public void rowWhoseFileIsGoneOpensNothing() {
        // The row stays in the database while its file is gone; opening it shows a toast and no
        // detail panel.
        new File(dir + "newest.mp3").delete();
        openList();
        openRow(0);

        assertEquals(list.getString(R.string.cannot_update_record_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.record_detail_view).getVisibility());
    }

    @Test
    public void backClosesDetailViewFirstThenTheScreen() {
        openList();
        openRow(0);
        // The first Back only closes the detail panel; the second finishes the screen.
        pressBack();
        assertEquals(View.GONE, list.findViewById(R.id.record_detail_view).getVisibility());
        assertFalse(list.isFinishing());
        pressBack();
        assertTrue(list.isFinishing());
    }

    private void pressBack() {
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
