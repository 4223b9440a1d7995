/*
 * Reads and writes four values in the private shared-preferences file "basic_preference". Defaults
 * when a key is absent are: prompt enabled, prompt count 0, volume 0 and quality index 2. Index 2
 * falls to the default preset in EncoderPresets.
 */
package com.torridex.audiorecorder;

import android.content.Context;

public abstract class PreferenceHelper {

    public static boolean getPromptRate(Context context){
        return context.getSharedPreferences("basic_preference",0).getBoolean("Prompt_Rate",true);
    }

    public static int getPromptRateChanceCount(Context context){
        return context.getSharedPreferences("basic_preference",0).getInt("Prompt_Rate_Chance_Count",0);
    }

    public static int getRecordVolume(Context context){
        return context.getSharedPreferences("basic_preference",0).getInt("Record_Volume",0);
    }

    public static int getQualitySelected(Context context){
        return context.getSharedPreferences("basic_preference",0).getInt("Quality_Selected", 2);
    }

    public static void setPromptRate(Context context, boolean val)
    {
        // commit writes to disk synchronously, so each setter blocks the caller until the write
        // has finished.
        context.getSharedPreferences("basic_preference", 0).edit().putBoolean("Prompt_Rate", val).commit();
    }

    public static void setPromptRateChanceCount(Context context, int val){
        context.getSharedPreferences("basic_preference", 0).edit().putInt("Prompt_Rate_Chance_Count", val).commit();
    }

    public static void setRecordVolume(Context context, int val){
        context.getSharedPreferences("basic_preference",0).edit().putInt("Record_Volume",val).commit();
    }

    public static void setQualitySelected(Context context, int val){
        context.getSharedPreferences("basic_preference",0).edit().putInt("Quality_Selected",val).commit();
    }
}
