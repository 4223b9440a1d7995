/*
 * Drives the main screen under Robolectric: the denied-permission dialog, the exit dialog on Back,
 * the banner and interstitial ads around the first list visit, the app wall link and the rate
 * prompt. Most tests start through AppHost, which grants the microphone and hands started intents
 * to the service; the permission tests build the activity directly, so the grant is missing.
 * Results are read from the latest shown dialog, the views added to ad containers and the
 * activities the screen starts.
 */
package com.torridex.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.torridex.commonlib.ui.AppWallListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own service controller and
     * start ids.
     */
    private final AppHost host = new AppHost();

    /**
     * Without AppHost the microphone is not granted, so the screen asks for it with request code
     * 102, and feeding back a denial must show the explanation dialog. Earlier started activities
     * are cleared so callers see only what the dialog buttons start.
     */
    private MainActivity deniedMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(102, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission_explanation),
                ((TextView) dialog.findViewById(R.id.permission_denied_explain)).getText().toString());
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    @Test
    public void deniedPermissionOkOpensAppDetailsAndCancelEnds() {
        MainActivity main = deniedMain();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_permission_ok).performClick();
        // OK opens this app's system details page before finishing; Cancel finishes without
        // starting anything.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.torridex.audiorecorder", details.getDataString());
        assertTrue(main.isFinishing());

        main = deniedMain();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_permission_cancel).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOpensExitDialogWithAdAndExitEndsTheService() {
        MainActivity main = host.startMain().get();
        pressBack(main);
        Dialog exit = ShadowDialog.getLatestDialog();
        ViewGroup bottom = exit.findViewById(R.id.maincontent_ad_container_bottom);
        assertTrue(bottom.getChildAt(0) instanceof AdView);

        // Back only hides the dialog, and a second Back shows the same instance again with its
        // single ad, so the ad is not added twice.
        exit.findViewById(R.id.btn_exit_back).performClick();
        assertFalse(exit.isShowing());
        pressBack(main);
        assertSame(exit, ShadowDialog.getLatestDialog());
        assertTrue(exit.isShowing());
        assertEquals(1, bottom.getChildCount());

        exit.findViewById(R.id.btn_exit_exit).performClick();
        assertTrue(main.isFinishing());
        // Exit finishes the screen and starts the service with command 7 in its extra; deliver
        // then hands that intent to the service so its handling runs within the test.
        Intent command = shadowOf(main.getApplication()).peekNextStartedService();
        assertEquals(7, command.getIntExtra(MainService.COMMAND_EXTRA, 0));
        host.deliver();
    }

    @Test
    public void bannerAfterConsentAndInterstitialBeforeTheFirstListOnly() {
        MainActivity main = host.startMain().get();
        ViewGroup banner = main.findViewById(R.id.maincontent_ad_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);

        main.findViewById(R.id.main_content_list).performClick();
        // The first list tap starts nothing at once; the list opens only after the main looper
        // idles, while the second tap opens it straight away.
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertEquals(RecordListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.main_content_list).performClick();
        assertEquals(RecordListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Consent is stored now: the next launch shows one banner all the same.
        MainActivity again = new AppHost().startMain().get();
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.maincontent_ad_container)).getChildCount());
    }

    @Test
    public void appWallIconOpensTheAppWall() {
        MainActivity main = host.startMain().get();
        main.findViewById(R.id.main_btn_app_wall).performClick();
        assertEquals(AppWallListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the list and comes back; true when the rate prompt then shows. */
    private boolean visitList(ActivityController<MainActivity> main) {
        // The dialog from before the visit is compared by identity, so a prompt already on screen
        // is not counted again; pause and resume stand in for coming back from the list.
        Dialog before = ShadowDialog.getLatestDialog();
        main.get().findViewById(R.id.main_content_list).performClick();
        ShadowLooper.idleMainLooper();
        main.pause().resume();
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest.findViewById(R.id.dialog_rate_close) != null;
    }

    @Test
    public void ratePromptShowsOnVisitsZeroThreeAndSixOnly() {
        ActivityController<MainActivity> main = host.startMain();
        StringBuilder shown = new StringBuilder();
        // Nine visits, with Cancel pressed each time: the prompt shows on visits 0, 3 and 6, and
        // prompting is switched off afterwards.
        for (int visit = 0; visit < 9; visit++) {
            if (visitList(main)) {
                shown.append(visit).append(' ');
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate_cancel).performClick();
            }
        }
        assertEquals("0 3 6 ", shown.toString());
        assertFalse(PreferenceHelper.getPromptRate(main.get()));
    }

    @Test
    public void rateOkAndCloseOpenTheStoreAndStopThePrompts() {
        for (int button : new int[] {R.id.btn_rate_ok, R.id.dialog_rate_close}) {
            ActivityController<MainActivity> main = new AppHost().startMain();
            // Turning prompting on with a chance count of 0 makes the first visit show the prompt,
            // as in the visit-0 case above.
            PreferenceHelper.setPromptRate(main.get(), true);
            PreferenceHelper.setPromptRateChanceCount(main.get(), 0);
            assertTrue(visitList(main));
            shadowOf(main.get()).clearNextStartedActivities();
            ShadowDialog.getLatestDialog().findViewById(button).performClick();

            Intent store = shadowOf(main.get()).getNextStartedActivity();
            // Both OK and the close icon open the store page for this package and turn prompting
            // off, so the next visit shows no prompt.
            assertEquals("market://details?id=com.torridex.audiorecorder", store.getDataString());
            assertFalse(PreferenceHelper.getPromptRate(main.get()));
            assertFalse(visitList(main));
        }
    }

    /**
     * Dispatches a down event and then an up event for Back, as a hardware key press does.
     */
    private static void pressBack(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
