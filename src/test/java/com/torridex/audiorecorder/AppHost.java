package com.torridex.audiorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays the host's part that Robolectric leaves out: it grants the microphone, hands every
 * intent the app starts to one MainService as Android would, and idles the main looper.
 */
class AppHost {
    /**
     * The first started intent creates the service and later ones reuse it, as Android keeps one
     * running instance.
     */
    private ServiceController<MainService> service = null;
    private int startId = 0;

    ActivityController<MainActivity> startMain() {
        // With RECORD_AUDIO granted beforehand, the activity does not ask for it; MainScreenTest
        // builds without this to reach the request.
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
            // startId counts up from 1 across all deliveries, as Android numbers start commands.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Work that the activity or service posted to the main thread runs only when the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view as a user does, then hands on what the tap started. */
    void tap(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        deliver();
    }

    /** Lets the recorder run for a while in real time, then idles the main looper. */
    void wait(int millis) throws InterruptedException {
        // The recorder thread reads the fake microphone in real time, so only a real sleep lets
        // audio pass.
        Thread.sleep(millis);
        deliver();
    }

    /** A microphone that hears a steady tone, delivered in real time. */
    static void feedTone(double hz, int amplitude) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long frame = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int rate = record.getSampleRate();
                for (int i = 0; i < size; i++, frame++) {
                    // frame carries over between reads, so the tone stays in phase across blocks.
                    data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * frame / rate));
                }
                try {
                    // Each read lasts as long as its samples would play: 22050 samples at 44100 Hz
                    // take 500 ms. An interrupt ends the read early with 0 samples.
                    Thread.sleep(size * 1000L / rate);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }
}
