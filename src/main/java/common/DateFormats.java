package common;

import java.text.DateFormat;

/**
 * The date formats of the story screens (medium date in the default locale).
 */
public final class DateFormats {

    private static final DateFormats instance = new DateFormats();

    private DateFormats() {
    }

    public static DateFormats getInstance() {
        return instance;
    }

    public DateFormat getDateFormat() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM);
    }
}
