/*
 * Provides an immutable complex value and a recursive radix-2 FFT that splits the input into even
 * and odd samples, transforms each half and combines them with twiddle factors into a new array.
 */
package com.torridex.audiorecorder;

/**
 * Complex numbers and a radix-2 FFT for the recording visualizer.
 */
public abstract class Fourier {

    public static class Complex {
        private final double re;
        private final double im;

        public Complex(double re, double im) {
            this.re = re;
            this.im = im;
        }

        public double re() {
            return re;
        }

        public double im() {
            return im;
        }
    }

    public static class FFT {

        /**
         * Recursive Cooley-Tukey transform; the length must be a power of 2.
         */
        public static Complex[] fft(Complex[] x) {
            int n = x.length;
            if (n == 1) {
                return new Complex[] { x[0] };
            }
            // Only lengths that halve down to 1 pass; 12 halves to 6, then to 3, which throws
            // here.
            if (n % 2 != 0) {
                throw new IllegalArgumentException("Length is not a power of 2");
            }

            Complex[] half = new Complex[n / 2];
            for (int k = 0; k < n / 2; k++) {
                half[k] = x[2 * k];
            }
            Complex[] even = fft(half);
            // Reusing the buffer is harmless because the even result is held in its own array,
            // never in half itself.
            for (int k = 0; k < n / 2; k++) {
                half[k] = x[2 * k + 1];
            }
            Complex[] odd = fft(half);

            Complex[] y = new Complex[n];
            for (int k = 0; k < n / 2; k++) {
                double angle = -2 * Math.PI * k / n;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double tre = cos * odd[k].re - sin * odd[k].im;
                double tim = cos * odd[k].im + sin * odd[k].re;
                y[k] = new Complex(even[k].re + tre, even[k].im + tim);
                // Butterfly: for n = 2 the angle is 0, so y[0] = x[0] + x[1] and y[1] = x[0] -
                // x[1].
                y[k + n / 2] = new Complex(even[k].re - tre, even[k].im - tim);
            }
            return y;
        }
    }
}
