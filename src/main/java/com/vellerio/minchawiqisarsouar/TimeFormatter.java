/*
 * Turns milliseconds or seconds into clock-style strings, and byte counts into whole kilobytes for
 * progress text.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.Context;

/**
 * Formats times and download progress for the screens.
 */
public class TimeFormatter {

    /** ms as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int milliseconds) {
        // Milliseconds are truncated to whole seconds: 65000 gives 65, shown as "1:05".
        return formatDuration(milliseconds / 1000);
    }

    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int rest = seconds % 60;
        // Minutes wrap at 60 only once hours show: 3725 seconds gives "1:02:05".
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, rest) : String.format("%d:%02d", minutes, rest);
    }

    public static int toKilobytes(long bytes) {
        // Truncates, so 1500 bytes count as 1 KB.
        return (int) (bytes / 1024);
    }

    /** format takes the kilobytes done and the kilobytes in all. */
    public static String formatProgress(Context context, long current, long max, String format) {
        return String.format(format, toKilobytes(current), toKilobytes(max));
    }

    /** format takes the kilobytes done. */
    public static String formatBytesProgress(Context context, long current, String format) {
        return String.format(format, toKilobytes(current));
    }
}
