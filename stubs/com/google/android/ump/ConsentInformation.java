/*
 * Stand-in for Google's consent SDK: the update answers success on the main looper; ads may be
 * requested once the consent form has been dismissed.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final String PREFERENCES = "consent_stand_in";

    private final Context context;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        // Unlike the consent SDK, this never contacts a server or calls the failure listener; it
        // always posts success.
        new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds() {
        return context.getSharedPreferences(PREFERENCES, 0).getBoolean("form_dismissed", false);
    }

    void setFormDismissed() {
        context.getSharedPreferences(PREFERENCES, 0).edit().putBoolean("form_dismissed", true).commit();
    }
}
