package com.torridex.audiorecorder.lame;

/**
 * MP3 encoding through LAME (src/main/jni/simple_lame.c), one encoder at a time.
 */
public class SimpleLame {

    public static native void init(int inSampleRate, int channels, int outSampleRate, int bitRateKbps);

    /**
     * Returns the number of bytes written to mp3buf, or a negative value on error.
     */
    public static native int encode(short[] left, short[] right, int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);

    public static native void close();

    /**
     * Applies the record volume in place: 0 leaves the samples as they are, each step adds a
     * quarter of the original level, clipped to 16 bits.
     */
    public static void applyVolume(short[] samples, int count, int volume) {
        // Negative volumes act like 0.
        if (volume <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // The product is computed in int, so it cannot wrap before the clamp. With volume 2,
            // 1000 becomes 1500, and 30000 becomes 45000, which clips to 32767.
            int value = samples[i] * (4 + volume) / 4;
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        }
    }
}
