package com.gallavio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Parses the dates the server and EXIF data hold: ISO 8601 (with or without time, millis and
 * zone), EXIF "yyyy:MM:dd HH:mm:ss", or milliseconds since the epoch.
 */
public final class DateUtils {

    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy:MM:dd HH:mm:ss",
            "yyyyMMdd'T'HHmmssX",
            "yyyy-MM-dd"
    };

    private DateUtils() {
    }

    /** @throws IllegalArgumentException when the text is in none of the formats */
    public static Calendar parseCalendar(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No date");
        }
        String value = text.trim();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (value.matches("\\d{10,}")) {
            calendar.setTimeInMillis(Long.parseLong(value));
            return calendar;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                Date date = format.parse(value);
                calendar.setTime(date);
                return calendar;
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Unparseable date: " + text);
    }

    public static Calendar parse(String text) {
        return parseCalendar(text);
    }

    public static Calendar parseDate(String text) {
        return parseCalendar(text);
    }

    public static Calendar toCalendar(String text) {
        return parseCalendar(text);
    }

    /** Whole days from the date to nowMillis. */
    public static long daysBetween(String date, long nowMillis) {
        return TimeUnit.MILLISECONDS.toDays(nowMillis - parseCalendar(date).getTimeInMillis());
    }

    /** Milliseconds from nowMillis until the date. */
    public static long getMillisUntil(String date, long nowMillis) {
        return parseCalendar(date).getTimeInMillis() - nowMillis;
    }
}
