/*
 * Draws 26 vertical bars, each a stack of horizontal segments, from FFT byte data. setFftData
 * turns (real, imaginary) pairs into magnitudes, scales them by sensitivity into per-bar levels
 * and requests a redraw. onDraw stacks levels[i] segments for each bar, and onLayout sizes the
 * bars and segments to the view.
 */
package com.torridex.audiorecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {

    private int barSpacing = 0;
    private int barStep = 0;
    private int sensitivity = 0;
    private float strokeWidth = 0;
    private float barWidth = 0;

    protected Paint paint = null;
    /**
     * One level per bar, from 0 to 14, which is 127 divided by a sensitivity of 9.
     */
    protected byte[] levels = new byte[26];

    /**
     * When false, setFftData feeds zeros, so the bars sink one step per update.
     */
    boolean active = true;

    public VisualizerView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs);

        initPaint();
    }

    private void initPaint() {

        sensitivity = 9;

        paint = new Paint();

        paint.setAntiAlias(true);

        paint.setColor(getResources().getColor(R.color.holo_blue_dark));
    }

    /**
     * Segment i sits one barStep above segment i-1, starting one barStep above the bottom: with
     * barStep 10 on a view 160 high, level 3 draws lines at y 150, 140 and 130.
     */
    protected void drawBar(Canvas canvas, float x, byte level) {

        if (level < 0) {
            level = 0;
        }

        for (int i = 0; i < level; i++) {

            float top = getHeight() - (i * barStep) - barStep;

            canvas.drawLine(x, top, x + barWidth, top, paint);
        }
    }

    public void setFftData(byte[] fft) {

        // mags[26] down to mags[1] are read below, so the input needs at least 52 bytes.
        byte[] mags = new byte[fft.length / 2 + 1];

		if (active) {
			// Magnitude of each (real, imaginary) pair of the FFT output, held at 127 so that the
			// byte does not wrap
	        mags[0] = (byte) Math.min(127, Math.abs(fft[1]));
	        for (int i = 2, j = 1; i < fft.length;) {
	            mags[j++] = (byte) Math.min(127, Math.hypot(fft[i], fft[i + 1]));
	            i += 2;
	        }
		} else {
			for (int k = 0; k < 26; k++) {
				mags[k] = 0;
			}
		}

        // Bars rise at once and fall back one step per update
        for (int i = 0; i < 26; i++) {

            // Bar 0 takes mags[26] and bar 25 takes mags[1], so mags[0] is never drawn.
            byte value = (byte) (Math.abs(mags[26 - i]) / sensitivity);

            if (value > levels[i]) {
                levels[i] = value;
            } else if (levels[i] > 0){
            	levels[i]--;
            }
        }

        postInvalidate();
    }

	@Override
    public void onDraw(Canvas canvas) {

        for (int i = 0; i < 26; i++) {

            float x = (strokeWidth / 2) + barSpacing + i * (barSpacing + barWidth);

            drawBar(canvas, x, levels[i]);
        }
    }

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // For a 480 by 160 view: stroke 6, bar width 14, spacing (480 - 364) / 27 truncated to 4
        // and step 10, so bar 0 starts at x 7 and bar 25 at x 457.
        float w = right - left;
        float h = bottom - top;

        strokeWidth = 6.0F * (h / 160.0F);

        barWidth = 14.0F * (w / 480.0F);

        barSpacing = (int) ((w - (26 * barWidth)) / 27.0F);

        barStep = (int) (h / 15.0F);

        paint.setStrokeWidth(strokeWidth);
    }
}
