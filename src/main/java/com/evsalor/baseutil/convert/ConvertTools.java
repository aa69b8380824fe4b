/*
 * Formats a byte count with 1024-based units, always using a dot as the decimal point because of
 * Locale.US.
 */
package com.evsalor.baseutil.convert;

import java.util.Locale;

public class ConvertTools {
    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /**
     * Bytes as text with one decimal, 1024-based: "3.2GB", "1.9MB", "512.0KB"; below 1 KB "100B".
     */
    public static String ByteConversionGBMBKB(long size) {
        // Example: 1536 becomes "1.5KB" and 1023 becomes "1023B"; a negative size fails every test
        // and prints as "-5B".
        if (size >= GB) {
            return String.format(Locale.US, "%.1fGB", (double) size / GB);
        } else if (size >= MB) {
            return String.format(Locale.US, "%.1fMB", (double) size / MB);
        } else if (size >= KB) {
            return String.format(Locale.US, "%.1fKB", (double) size / KB);
        }
        return size + "B";
    }
}
