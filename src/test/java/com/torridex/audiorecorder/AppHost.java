package com.torridex.audiorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the host's part that Robolectric leaves out: it grants the microphone, hands every
 * intent the app starts to one MainService as Android would, and idles the main looper.
 */
class AppHost {
    private ServiceController<MainService> service = null;
    private int startId = 0;

    ActivityController<MainActivity> startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        deliver();
        return main;
    }

    /** Hands each intent started since the last call to the service, then idles the main looper. */
    void deliver() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MainService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
