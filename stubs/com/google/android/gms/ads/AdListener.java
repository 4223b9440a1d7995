/* Stand-in for Google Mobile Ads' banner listener. */
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only onAdLoaded exists here; the real listener also has failure and click callbacks.
     */
    public void onAdLoaded() {
    }
}
