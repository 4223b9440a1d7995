/* Stand-in for Google's consent SDK: a consent error. */
package com.google.android.ump;

public class FormError {
}
