package com.pribelio.supercleanmaster.widget.circleprogress;

import java.util.Locale;

public class StorageUtil {

    /**
     * A byte count as a short human-readable size, such as "512 B", "1.5 GB".
     */
    public static String convertStorage(long bytes) {
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        // Division stops at TB, so larger sizes show as thousands of TB. 1536 gives "1.5 KB".
        // Values under 1024, negatives included, print as whole bytes.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
