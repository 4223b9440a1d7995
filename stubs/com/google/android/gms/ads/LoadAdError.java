/* Stand-in for Google Mobile Ads' load error. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
