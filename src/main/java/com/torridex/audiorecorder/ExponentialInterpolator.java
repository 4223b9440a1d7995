/*
 * Gives exponential easing curves for Android animations: mode 0 eases in, 1 eases out and 2 eases
 * both ways. Any other mode returns 0 for every input.
 */
package com.torridex.audiorecorder;

import android.view.animation.Interpolator;

public class ExponentialInterpolator implements Interpolator {
    private int mode;

    public ExponentialInterpolator(int mode) {
        this.mode = mode;
    }

    private float easeIn(float f) {
        // 2^(10(f-1)) is about 0.001 at f = 0, so 0 is forced there; at f = 0.5 it gives 0.03125.
        return f == 0f ? 0f : (float) Math.pow(2.0f, 10f * (f - 1f));
    }

    private float easeInOut(float f) {
        if (f == 0f)
            return 0f;
        if (f >= 1f)
            return 1.0f;

        f *= 2;

        if (f < 1F)
            return 0.5f * (float) Math.pow(2, 10 * (f - 1));
        else
            return (float) (0.5 * (-Math.pow(2, -10 * (f - 1)) + 2));
    }

    private float easeOut(float f) {
        // 1 - 2^(-10f) only reaches about 0.999 at f = 1, so inputs of 1 or more are clamped to 1.
        return (f >= 1) ? 1 : (float) (1.0 - Math.pow(2, -10 * f));
    }

    @Override
    public float getInterpolation(float f) {
        switch (mode) {
            case 0:
                return easeIn(f);
            case 1:
                return easeOut(f);
            case 2:
                return easeInOut(f);
        }
        return 0f;
    }
}
