/*
 * Turns seconds, byte counts, dates and kHz values into display strings, and wraps three platform
 * calls for file work: finding the records folder through RecordStore, asking the media scanner to
 * index a path, and building a content URI for a file through FileProvider.
 */
package com.torridex.audiorecorder;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Text formatting and file helpers shared by the screens and the service.
 */
public abstract class FormatUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

    /**
     * "mm:ss", or "h:mm:ss" from an hour up.
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // Example: 3725 seconds gives 1 hour, (3725 / 60) % 60 = 2 minutes and 5 seconds, so
        // "1:02:05"; 65 seconds gives "01:05".
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%02d:%02d", minutes, secs);
    }

    /**
     * For example 512 B, 1.5 KB, 2.31 MB.
     */
    public static String formatFileSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or GB is reached, so 1536 bytes becomes
        // "1.5 KB" and larger sizes stay in GB, for example "2048 GB".
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("0.##").format(size) + " " + SIZE_UNITS[unit];
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateTimeInstance().format(date);
    }

    /**
     * For example 44.1, 22.05, 8: no trailing zeros.
     */
    public static String formatSampleRate(double kHz) {
        return new DecimalFormat("0.##").format(kHz);
    }

    /**
     * The folder that holds the database and "AllVoiceRecords/".
     */
    public static String getRecordsDirectory(Context context) {
        return RecordStore.getRecordsDirectory(context);
    }

    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }

    public static Uri getContentUri(Context context, File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this package-name authority.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
