/*
 * Formats epoch milliseconds as a compact UTC timestamp with no separators, built field by field
 * from a GMT Calendar and marked with a trailing Z.
 */
package app.network

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class UtcDateFormat {
    companion object DEFAULT {
        // Month, day, hour, minute and second are zero-padded; the year is written as is.
        private fun formatCalendar(cal: Calendar): String {
            // The year is not padded, so a year below 1000 yields fewer than four digits, and the
            // output is no longer a fixed length.
            val sb = "" + cal.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so 1 is added and January's 0 is written as 01.
            val month = cal.get(Calendar.MONTH) + 1
            val sb1 = sb + (if (month < 10) '0'.toString() + "" + month else "" + month)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            // Month 3, day 5 and hour 7 are written as 03, 05 and 07, with T placed between the
            // date and the time.
            val sb2 = sb1 + (if (day < 10) '0'.toString() + "" + day else "" + day) + "T"
            val hour = cal.get(Calendar.HOUR_OF_DAY)

            val sb3 = sb2 + (if (hour < 10) '0'.toString() + "" + hour else "" + hour)
            val minute = cal.get(Calendar.MINUTE)

            val sb4 = sb3 + (if (minute < 10) '0'.toString() + "" + minute else "" + minute)
            val second = cal.get(Calendar.SECOND)

            return sb4 + (if (second < 10) "0" + second else "" + second) + "Z"
        }

        private fun formatDate(date: Date): String {
            // A GMT calendar gives UTC fields whatever the default time zone of the device, which
            // matches the trailing Z.
            val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            cal.time = date
            return formatCalendar(cal)
        }

        fun format(millis: Long) = formatDate(Date(millis))
    }
}
