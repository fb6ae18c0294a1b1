package com.mivorio.dev661033.app1068312;

import android.content.Context;
import android.text.format.Formatter;

/** Texts for playback times and download sizes. */
public class TimeFormat {

    /** A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative times read "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }

    /** Fills a format with two byte sizes (done, total), e.g. "Downloading 1.2 MB of 5.0 MB". */
    public static String formatProgressBytes(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills a format with one byte size. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in kilobytes, so that files up to terabytes fit a progress bar's int range. */
    public static int toProgressValue(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(bytes, 0) / 1024);
    }
}
