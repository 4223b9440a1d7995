/*
 * Maps a preset index to a sample rate and bit rate pair and to a localised label. The two
 * switches use the same cases, so an index yields matching settings and text. Index 2, which
 * PreferenceHelper uses as its default, has no case of its own and falls to the default in both
 * switches.
 */
package com.torridex.audiorecorder;

import android.content.Context;

public abstract class EncoderPresets {
    /**
     * Returns a new object on each call, so callers can change it without affecting other callers.
     */
    public static EncoderSettings getEncoderSettings(int i){
        EncoderSettings encoderSettings = new EncoderSettings();

        switch (i){
            case 0:
                encoderSettings.sampleRate = 44100;
                encoderSettings.bitRate = 128;
                break;
            case 1:
                encoderSettings.sampleRate = 44100;
                encoderSettings.bitRate = 64;
                break;
            case 3:
                encoderSettings.sampleRate = 22050;
                encoderSettings.bitRate = 24;
                break;
            case 4:
                encoderSettings.sampleRate = 16000;
                encoderSettings.bitRate = 16;
                break;
            case 5:
                encoderSettings.sampleRate = 11025;
                encoderSettings.bitRate = 16;
                break;
            case 6:
                encoderSettings.sampleRate = 8000;
                encoderSettings.bitRate = 8;
                break;
            // Index 2, negative indexes and any index above 6 all get 44100 and 32.
            default:
                encoderSettings.sampleRate = 44100;
                encoderSettings.bitRate = 32;
                break;
        }

        return encoderSettings;
    }

    /**
     * The label cases must stay aligned with the getEncoderSettings cases.
     */
    public static String getQualityLabel(Context context, int i){
        // Starts at the label of the default preset, so index 2 and unknown indexes match the
        // settings from getEncoderSettings.
        int j = R.string.quality_mp3_32;

        switch (i){
            case 0:
                j = R.string.quality_mp3_128;
                break;
            case 1:
                j = R.string.quality_mp3_64;
                break;
            case 3:
                j = R.string.quality_mp3_24;
                break;
            case 4:
                j = R.string.quality_dictation;
                break;
            case 5:
                j = R.string.quality_scratcher;
                break;
            case 6:
                j = R.string.quality_phone;
                break;
            default:
                break;
        }

        return context.getString(j);
    }

    public static class EncoderSettings{
        public int sampleRate;
        public int bitRate;
    }
}
