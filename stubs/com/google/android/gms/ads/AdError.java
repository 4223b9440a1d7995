/* Stand-in for Google Mobile Ads' error. */
package com.google.android.gms.ads;

/**
 * This stub carries no code or message, unlike the real error.
 */
public class AdError {
}
