/* Stand-in for Google's consent SDK: the form step dismisses on the main looper with no error. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        // Each call makes a new instance; they share state only through the preferences.
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            OnConsentFormDismissedListener listener) {
        // No form is shown here: consent is always marked dismissed and the listener gets a null
        // error.
        new Handler(Looper.getMainLooper()).post(() -> {
            getConsentInformation(activity).setFormDismissed();
            listener.onConsentFormDismissed(null);
        });
    }
}
