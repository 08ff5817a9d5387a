/*
 * Resolves app strings and formats dates for the shared messages layer on Android. String lookups
 * go through lookup, which reads string resources by name and keeps each hit in a per-instance
 * map. The message overrides call the inherited resolveIndexed and put the index in place of ${N}.
 * Date formatting works in one of two ways: it takes the system short or medium date pattern and
 * rewrites its year part as text, or it passes flags to DateUtils.formatDateRange, mostly with
 * GMT. getLocale builds a Locale from the locale_language and locale_country resources.
 */
package com.gallavio.android;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import messages.MessageLookup;
import messages.MessageResolver;

public class AndroidLocalization extends MessageResolver {


    private Context context;
    /**
     * Only successful lookups are stored here and entries are never removed. Missing names are not
     * stored, so each miss queries resources and logs again.
     */
    private HashMap<String, String> cache = new HashMap<String, String>();

    public AndroidLocalization(Context context) {
        this.context = context;
    }

    @Override
    public String getTitleMessage(String key, String value) {
        // Index 0 with the flag false; getQualifiedMessage makes the same call, and getPairMessage
        // reaches it through this method.
        return resolveIndexed(key, value, 0, false);
    }

    @Override
    public String lookup(String name) {

        String cached = cache.get(name);
        if (cached != null) {
            return cached;
        }
        try {
            // getIdentifier returns 0 when no string resource has this name; getString(0) then
            // throws, which lands in the catch below.
            int identifier = context.getResources().getIdentifier(name, "string", context.getPackageName());
            String result = context.getString(identifier);
            cache.put(name, result);
            return result;
        } catch (Exception ex) {
            if (Log.isLoggable(1)) {
                Log.info("AndroidLocalization", () -> missingStringMessage(name));
            }
            // Falls back to the key itself, so a missing resource shows its name instead of
            // failing, e.g. lookup("friday") with no such string returns "friday".
            return name;
        }
    }

    private static String missingStringMessage(String name) {
        return "Cannot load string named: " + name + " returning key";
    }

    public Locale getLocale() {
        try {
            String language = context.getString(R.string.locale_language);
            String country = context.getString(R.string.locale_country);
            return new Locale(language, country);
        } catch (Throwable throwable) {
            Log.error("AndroidLocalization", () -> localeErrorMessage(), throwable);
            // Callers get null when either resource cannot be read, so they must handle a missing
            // locale.
            return null;
        }
    }

    private static String localeErrorMessage() {
        return "Failed to retrieve resources locale";
    }

    @Override
    public String formatShortDate(long timestamp) {
        // SHORT with showYear true forces a four-letter year, e.g. a pattern M/d/yy becomes
        // M/d/yyyy.
        String dateFormat = getLocalizedDatePattern(DateFormats.SHORT, true);
        // The calendar is in GMT, so the date shown is the GMT date of the timestamp, in line with
        // the "GMT" zone the DateUtils-based formatters below use.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(timestamp));
        CharSequence formattedDate = DateFormat.format(dateFormat, calendar);
        return formattedDate.toString();
    }

    @Override
    public String getIndexedMessage(String code, int index) {
        String message = resolveIndexed(code, null, index, true);
        // Replaces every ${N} placeholder with the index, e.g. index 3 turns "${N} photos" into "3
        // photos".
        return StringUtils.replace(message, "${N}", String.valueOf(index));
    }

    @Override
    public String getRangeMessage(long timestamp, long count) {
        return formatDateRangeWithYears(timestamp, count);
    }

    @Override
    public String getPairMessage(String code, String key) {
        return getTitleMessage(code, key);
    }

    @Override
    public String formatDate(long timestamp) {
        return formatDateWithOptionalYear(timestamp, false);
    }

    @Override
    public String formatDateWithWeekday(long timestamp) {
        return formatDateWithOptionalYear(timestamp, true);
    }

    @Override
    public String getWeekdayName(long timestamp) {

        // Uses the device's default time zone, unlike the GMT-based formatters, so near midnight
        // the weekday can differ from the date formatDate shows.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        String dayName = getDayName(day);
        return dayName;
    }

    /**
     * dayNumber follows Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday; any other value
     * yields null.
     */
    private String getDayName(int dayNumber) {
        switch (dayNumber) {
            case 1:
                return getStringByName("sunday");
            case 2:
                return getStringByName("monday");
            case 3:
                return getStringByName("tuesday");
            case 4:
                return getStringByName("wednesday");
            case 5:
                return getStringByName("thursday");
            case 6:
                return getStringByName("friday");
            case 7:
                return getStringByName("saturday");
            default:
                return null;
        }
    }

    @Override
    public String formatMonthAndYear(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // Calendar.MONTH is zero-based, with January as 0; the name DateUtil.getMonthName gives
        // for it is then looked up with getStringByName.
        int month = calendar.get(Calendar.MONTH);
        String monthName = DateUtil.getMonthName(month);
        int year = calendar.get(Calendar.YEAR);
        return getStringByName(monthName) + " " + year;
    }

    @Override
    public String getQualifiedMessage(String code, String code2) {
        return resolveIndexed(code, code2, 0, false);
    }

    @Override
    public String formatDateRange(long timestamp, long count) {
        return formatDateRangeWithYears(timestamp, count);
    }

    @Override
    public String getIndexedMessage(String code, String code2, int index) {
        String message = resolveIndexed(code, code2, index, true);
        return StringUtils.replace(message, "${N}", String.valueOf(index));
    }

    private String getLocalizedDatePattern(DateFormats dateFormat, boolean showYear) {

        String localizedPattern;

        SimpleDateFormat java_sdf;

        // Only MEDIUM selects the system medium format; SHORT and LONG both use the default short
        // date format.
        switch (dateFormat) {

            case MEDIUM:
                java_sdf = getMediumDateFormat();
                break;
            default:
                java_sdf = getDateFormat();
                break;
        }

        // The pattern is edited as plain text by stripYearPattern, so its year letters decide the
        // result.
        localizedPattern = java_sdf.toLocalizedPattern();

        return stripYearPattern(localizedPattern, showYear);

    }

    private String formatDateRangeWithYears(long s_time, long e_time) {
        Calendar calendar_s = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date date_s = new Date(s_time);
        calendar_s.setTime(date_s);

        Calendar calendar_e = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date date_e = new Date(e_time);
        calendar_e.setTime(date_e);

        // Each end's year is read in GMT and compared with the current year in the default time
        // zone.
        boolean s_is_current_year = calendar_s.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        boolean e_is_current_year = calendar_e.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);

        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;

        // The year is left out only when both ends fall in the current year
        if (s_is_current_year && e_is_current_year)
            flags |= DateUtils.FORMAT_NO_YEAR;

        // A fresh Formatter per call writes into its own builder; the default locale it uses is
        // the one CustomApplication sets from resources at startup.
        StringBuilder sb_1 = new StringBuilder(50);
        Formatter formatter_1 = new Formatter(sb_1, Locale.getDefault());
        // Passing "GMT" makes the range formatter use the same zone as the calendars above.
        return DateUtils.formatDateRange(context, formatter_1, s_time, e_time, flags, "GMT").toString();
    }

    private String formatDateWithOptionalYear(long millis, boolean showWeekday) {

        // Despite its name, now holds the given timestamp in GMT and is used only to read its
        // year.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date date_now = new Date(millis);
        now.setTime(date_now);

        int flags;
        if (showWeekday) {
            flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
        }
        else {
            flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
        }
        // Dates in the current year are shown without the year
        if (now.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {

            flags |= DateUtils.FORMAT_NO_YEAR;

        }
        StringBuilder sb = new StringBuilder(50);
        Formatter formatter = new Formatter(sb, Locale.getDefault());
        // Start and end are both millis, so formatDateRange prints a single date; with showWeekday
        // the day name is added.
        return DateUtils.formatDateRange(context, formatter, millis, millis, flags, "GMT").toString();
    }

    private String stripYearPattern(String localizedPattern, boolean showYear) {

        // With showYear false yPattern becomes empty, and since every string contains the empty
        // string, the first branch below is never taken in that case.
        String yPattern = "yyyy";

        if (!showYear) {
            yPattern = "";
        }

        if (!localizedPattern.contains(yPattern)) {
            // Generated pattern without full year specification
            if (localizedPattern.contains("yyy")) {
                localizedPattern = localizedPattern.replace("yyy", yPattern);
            } else if (localizedPattern.contains("yy")) {
                // A two-letter year is widened, e.g. "d.M.yy" becomes "d.M.yyyy".
                localizedPattern = localizedPattern.replace("yy", yPattern);
            } else {
                // A single y becomes yyyy; a pattern with no y passes through unchanged.
                localizedPattern = localizedPattern.replace("y", yPattern);
            }
        } else {
            // The generated pattern has the full format, which is fine if it's
            // requested, otherwise the year and its separator must be removed.
            if (yPattern.isEmpty()) {
                // Strips every y and every comma anywhere in the pattern, e.g. "MMM d, yyyy"
                // becomes "MMM d " and then "MMM d" after the trim below.
                localizedPattern = localizedPattern.replace("y", yPattern).replace(",", yPattern);
            }
        }

        return localizedPattern.trim();
    }

    /**
     * Selects which system date format getLocalizedDatePattern starts from; only MEDIUM behaves
     * differently from the rest.
     */
    public enum DateFormats {
        SHORT, LONG, MEDIUM
    }

    private SimpleDateFormat getMediumDateFormat() {
        // The cast expects the platform to return a SimpleDateFormat, which
        // getLocalizedDatePattern needs for toLocalizedPattern.
        return (SimpleDateFormat) DateFormat.getMediumDateFormat(context);
    }

    private SimpleDateFormat getDateFormat() {
        return (SimpleDateFormat) DateFormat.getDateFormat(context);
    }

    /**
     * Factory that hands callers the instance through the MessageLookup type.
     */
    public static MessageLookup create(Context context) {
        MessageLookup lookup = new AndroidLocalization(context);
        return lookup;
    }

}
