/*
 * Divides a byte count by 1024 until it drops below 1024 or reaches TB.
 */
package com.dalrolia.util;

import java.util.Locale;

/**
 * A byte count as text: 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB".
 */
public class FileSizeFormatter {
    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    public static String formatSize(long bytes) {
        // Negative counts also land here, unscaled.
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes;
        int unit = 0;
        // Capped at TB: 2^50 bytes stops at 1024.0 TB.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }
}
