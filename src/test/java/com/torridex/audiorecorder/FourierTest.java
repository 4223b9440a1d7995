/*
 * Checks that the FFT of a 256-point cosine with eight cycles peaks at bin 8 with a magnitude of
 * 128.
 */
package com.torridex.audiorecorder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FourierTest {

    @Test
    public void toneOfEightCyclesPeaksInBinEight() {
        Fourier.Complex[] signal = new Fourier.Complex[256];
        for (int n = 0; n < signal.length; n++) {
            signal[n] = new Fourier.Complex(Math.cos(2 * Math.PI * 8 * n / 256), 0);
        }
        Fourier.Complex[] spectrum = Fourier.FFT.fft(signal);

        int peak = 0;
        for (int k = 1; k < spectrum.length / 2; k++) {
            if (Math.hypot(spectrum[k].re(), spectrum[k].im()) > Math.hypot(spectrum[peak].re(), spectrum[peak].im())) {
                peak = k;
            }
        }
        assertEquals(8, peak);
        // A unit real cosine splits into two bins of N/2 = 128 each, bin 8 and bin 248; other
        // bins, such as bin 3, stay at 0.
        assertEquals(128, spectrum[8].re(), 1e-9);
        assertEquals(0, spectrum[3].re(), 1e-9);
    }
}
