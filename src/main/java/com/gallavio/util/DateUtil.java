package com.gallavio.util;

/**
 * Date helpers.
 */
public final class DateUtil {

    private static final String[] MONTH_NAMES = {
            "january", "february", "march", "april", "may", "june",
            "july", "august", "september", "october", "november", "december"
    };

    private DateUtil() {
    }

    /** The key of the month's name (Calendar.MONTH numbering, 0 is January), e.g. "march". */
    public static String getMonthName(int month) {
        return MONTH_NAMES[month];
    }
}
