/*
 * Places a modification time into a named time bucket relative to the current day, for use as a
 * list section. The constructor first computes the bucket type and its start and end millis, then
 * builds a lowercase label for that bucket from the message lookup. Equality and hash use only the
 * start and end, so two sections with the same range compare equal whatever their label.
 */
package adapter;

import java.util.Calendar;

import messages.MessageLookup;

public class TimeframeSection implements SectionProvider.Section2 {

    /**
     * Inclusive bounds of the bucket in epoch millis; the end is one millisecond before the next
     * range would start.
     */
    private long startMillis;
    private long endMillis;
    /**
     * Bucket code from 0 to 7, running from today to no valid date; set in computeRange and read
     * by formatLabel.
     */
    private int bucketType;
    private String label;

    public TimeframeSection(MessageLookup loc, long lastModified) {
        computeRange(lastModified);
        formatLabel(loc);
    }

    private void formatLabel(MessageLookup loc) {
        // Relies on computeRange having run first, since it reads bucketType and startMillis.
        switch (bucketType) {
            case 0: // today
                label = loc.getMessage("timeframe_bucket_today");
                break;
            case 1: // yesterday
                label = loc.getMessage("timeframe_bucket_yesterday");
                break;
            case 2: // earlier this week
                label = loc.getWeekdayName(startMillis);
                break;
            case 3: // last week
                label = loc.getMessage("timeframe_bucket_last_week");
                break;
            case 4: // earlier weeks of this month
                Calendar now = Calendar.getInstance();
                Calendar startCal = Calendar.getInstance();
                startCal.setTimeInMillis(startMillis);
                // Example: if now is in week 4 of the month and the range starts in week 2, the
                // message index is 2.
                label = loc.getIndexedMessage("timeframe_bucket_weekly", now.get(Calendar.WEEK_OF_MONTH) - startCal.get(Calendar.WEEK_OF_MONTH));
                break;
            case 5: // last month
                label = loc.getMessage("timeframe_bucket_last_month");
                break;
            case 6: // earlier months
                label = loc.formatMonthAndYear(startMillis);
                break;
            case 7: // no valid date
                label = loc.getMessage("timeframe_bucket_unavailable");
                break;
            default:
                label = loc.formatMonthAndYear(startMillis);

        }
        // The lookup may return null; a null label is kept as is, and toString then returns null.
        if (label != null) {
            label = label.toLowerCase();
        }
    }

    private void computeRange(long lastMod) {
        // Times under 5000 ms, including zero and negative values, count as undated, with a range
        // from Long.MIN_VALUE to 5000.
        if (lastMod < 5000L) {
            bucketType = 7;
            startMillis = Long.MIN_VALUE;
            endMillis = 5000L;
            return;
        }

        // reset hour on mod cal
        Calendar modCal = Calendar.getInstance();
        modCal.setTimeInMillis(lastMod);
        modCal.set(Calendar.HOUR_OF_DAY, 0);
        modCal.set(Calendar.MINUTE, 0);
        modCal.set(Calendar.SECOND, 0);
        modCal.set(Calendar.MILLISECOND, 0);
        // and on now cal
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // Months back from now, counted across years. Example: an item from November 2023 seen in
        // January 2024 gives 0 - 10 = -10, plus 12 for one year, which is 2 and so bucket 6.
        int monthDiff = now.get(Calendar.MONTH) - modCal.get(Calendar.MONTH);
        int yearDiff = now.get(Calendar.YEAR) - modCal.get(Calendar.YEAR);
        if (yearDiff > 0) {
            monthDiff += 12 * yearDiff;
        }

        // Any earlier month takes priority over the week and day checks; bucket 5 is exactly the
        // previous month.
        if (monthDiff > 0) {
            int month = modCal.get(Calendar.MONTH);
            int year = modCal.get(Calendar.YEAR);
            if (monthDiff > 1) {
                bucketType = 6;
            } else {
                bucketType = 5;
            }
            // The range spans the whole calendar month, from midnight on the first day to one
            // millisecond before the first of the next month.
            modCal.set(Calendar.DAY_OF_MONTH, 1);
            startMillis = modCal.getTime().getTime();

            // December rolls over to January of the following year.
            if (month < 11) {
                modCal.set(Calendar.MONTH, month + 1);
            } else {
                modCal.set(Calendar.MONTH, 0);
                modCal.set(Calendar.YEAR, year + 1);
            }

            endMillis = modCal.getTime().getTime() - 1;
            return;
        }

        // Weeks compare by WEEK_OF_MONTH: one week back gives bucket 3, and more than one gives
        // bucket 4.
        int weekDiff = now.get(Calendar.WEEK_OF_MONTH) - modCal.get(Calendar.WEEK_OF_MONTH);
        if (weekDiff > 0) {
            if (weekDiff > 1) {
                bucketType = 4;
            } else {
                bucketType = 3;
            }
            Calendar weekStart = Calendar.getInstance();
            weekStart.setTime(modCal.getTime());
            weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
            // When the week began in the previous month, the start is moved to the first day of
            // the item's month.
            if (weekStart.get(Calendar.MONTH) != modCal.get(Calendar.MONTH)) {
                weekStart.setTime(modCal.getTime());
                weekStart.set(Calendar.DAY_OF_MONTH, 1);
            }
            startMillis = weekStart.getTime().getTime();
            // The end is seven 24-hour days after the start, minus one millisecond.
            endMillis = startMillis + (7 * 86400000L) - 1;
            return;
        }

        // otherwise group on a day level.
        int dayDiff = now.get(Calendar.DAY_OF_MONTH) - modCal.get(Calendar.DAY_OF_MONTH);
        // Within the same week, one day back is yesterday, more than one is earlier this week, and
        // zero or fewer counts as today.
        if (dayDiff > 0) {
            if (dayDiff > 1) {
                bucketType = 2;
            } else {
                bucketType = 1;
            }
        } else {
            bucketType = 0;
        }

        // Day buckets cover the item's day from midnight, 24 hours minus one millisecond long.
        startMillis = modCal.getTime().getTime();
        endMillis = startMillis + 86400000L - 1;
    }
    public long getEnd() {
        return endMillis;
    }

    public long getStart() {
        return startMillis;
    }

    @Override
    public boolean equals(Object ob) {
        if (ob instanceof TimeframeSection) {
            var sec = (TimeframeSection) ob;
            return sec.getStart() == getStart() && sec.getEnd() == getEnd();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the high and low halves of both longs together, matching equals on start and end.
        return 37 * (111 + (int) (startMillis ^ (startMillis >>> 32))) + (int) (endMillis ^ (endMillis >>> 32));
    }

    @Override
    public String toString() {
        return label;
    }
}
