package com.gallavio.util;

import java.text.DateFormat;
import java.util.Date;

import media.MediaItem;
import messages.MessageLookup;

/**
 * Sizes in bytes as text, e.g. "1.5 MB".
 */
public final class SizeFormatter {

    private SizeFormatter() {
    }

    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        return StringUtils.formatSize(bytes, "KB", "MB", "GB");
    }

    /** With the unit names of the app's messages. */
    public static String format(long bytes, MessageLookup messages) {
        return StringUtils.formatSize(bytes, messages.getMessage("accountsettings_unitsKB"),
                messages.getMessage("accountsettings_unitsMB"), messages.getMessage("accountsettings_unitsGB"));
    }

    public static String formatSize(Long bytes) {
        return format(bytes);
    }

    /** A file row's subtitle: the item's size. */
    public static String formatName(MediaItem item) {
        return format(item.getSize());
    }

    /** A file row's alternative subtitle: the item's size and modification date. */
    public static String formatAltName(MediaItem item) {
        return format(item.getSize()) + " - "
                + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(item.getModificationDate()));
    }
}
