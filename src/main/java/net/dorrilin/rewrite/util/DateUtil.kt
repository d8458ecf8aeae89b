/*
 * Turns timestamps into date, time, weekday and duration strings for the device locale, and
 * compares timestamps by calendar day, week and month. Formatting uses Android DateUtils flag
 * sets, and DateType chooses whether the day or the year is dropped. Day arithmetic first cuts
 * each timestamp back to local midnight, either with getMidnightMillis or by formatting and
 * parsing again, and then rounds the millisecond difference to whole days. Week logic follows the
 * default locale's first day of the week, and getEndDayOfWeek takes the day before it as the last.
 */
package net.dorrilin.rewrite.util

import android.content.Context
import android.text.format.DateUtils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import net.dorrilin.common.PLLog

object DateUtil {
    val DAYS_OF_WEEK = 7

    enum class DateType{
        YEAR_MONTH_DAY, YEAR_MONTH, MONTH_DAY
    }

    val SECOND_IN_MILLIS = TimeUnit.SECONDS.toMillis(1)
    val MINUTE_IN_MILLIS = TimeUnit.MINUTES.toMillis(1)
    val HOUR_IN_MILLIS = TimeUnit.HOURS.toMillis(1)
    val DAY_IN_MILLIS = TimeUnit.DAYS.toMillis(1)
    val WEEK_IN_MILLIS = TimeUnit.DAYS.toMillis(DAYS_OF_WEEK.toLong())
    /**
     * This is 28 days, not a calendar month.
     */
    val FOUR_WEEK_IN_MILLIS = WEEK_IN_MILLIS * 4


    fun getDayOfWeek(date: Date?): String {
        // Each call builds its own formatter, so no SimpleDateFormat instance is shared between
        // threads.
        return SimpleDateFormat("EEEE", Locale.getDefault()).format(date)
    }

    @JvmOverloads
    fun getShortDate(timeMillis: Long, context: Context?, dateType: DateType? = DateType.YEAR_MONTH_DAY): String {
        val flag = when(dateType) {
            DateType.YEAR_MONTH -> DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_SHOW_YEAR
            DateType.MONTH_DAY -> DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
            else ->  DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
        }
        return DateUtils.formatDateTime(context, timeMillis, flag)
    }

    fun getShortDate(date: Date, context: Context?):String {
        return getShortDate(date.time, context)
    }
    fun getMediumDate(timeMillis: Long, context: Context?): String {
        return getMediumDate(timeMillis, context, DateType.YEAR_MONTH_DAY)
    }

    fun getMediumDate(date: Date, context: Context?):String {
        return getMediumDate(date.time, context)
    }

    fun getLongDate(timeMillis: Long, context: Context?): String {
        return DateUtils.formatDateTime(
            context, timeMillis,
            DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
        )
    }

    fun getLongDate(date: Date, context: Context?): String {
        return getLongDate(date.time, context)
    }

    fun getMediumDate(timeMillis: Long, context: Context?, dateType: DateType?): String {
        val flag = when(dateType) {
            // FORMAT_NO_MONTH_DAY leaves only the month and year, and FORMAT_ABBREV_ALL shortens
            // the month name.
            DateType.YEAR_MONTH -> DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_SHOW_YEAR
            DateType.MONTH_DAY -> DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
            else ->  DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
        }
        return DateUtils.formatDateTime(
            context, timeMillis,
            flag
        )
    }
    /**
     * The choices match getMediumDate but without FORMAT_ABBREV_ALL, so month names are spelled
     * out in full.
     */
    fun getMediumLongDate(timeMillis: Long, context: Context?, dateType: DateType?): String {
        val flag = when(dateType) {
            DateType.YEAR_MONTH -> DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_SHOW_YEAR
            DateType.MONTH_DAY -> DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
            else ->  DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
        }
        return DateUtils.formatDateTime(
            context, timeMillis,
            flag
        )
    }


    fun getTinyDate(timeMillis: Long): String {
        // This uses the JVM default locale's SHORT style, not a Context, unlike the
        // DateUtils-based methods.
        val df = DateFormat.getDateInstance(DateFormat.SHORT)
        return df.format(Date(timeMillis))
    }

    fun getTime(timeMillis: Long, context: Context?): String {
        return getTime(Date(timeMillis), context)
    }

    fun getTime(date: Date?, context: Context?): String {
        // The format follows the device's 12- or 24-hour setting from the context.
        return android.text.format.DateFormat.getTimeFormat(context).format(date)
    }

    fun getDurationTime(startTimestamp: Long, nowTimestamp:Long): String {
        // The value is cut to whole seconds. For example, 90,500 ms gives 90 s, which
        // formatElapsedTime shows as 1:30.
        val duration = (nowTimestamp - startTimestamp) / SECOND_IN_MILLIS
        return DateUtils.formatElapsedTime(duration)
    }

    /**
     * Returns the number of calendar days from c1 to c2, with each calendar judged in its own time
     * zone. Returns 0 if either is null.
     */
    fun daysBetween(c1: Calendar?, c2: Calendar?): Int {

        if (c1 != null && c2 != null) {
            val t1 = getDateOnlyPortionOfTimestamp(c1.timeInMillis, c1.getTimeZone())
            val t2 = getDateOnlyPortionOfTimestamp(c2.timeInMillis, c2.getTimeZone())
            // Rounded to whole days, since midnights across a DST change are 23 or 25 hours apart.
            val difference = Math.round((t2 - t1) / DAY_IN_MILLIS.toDouble())
            return difference.toInt()
        } else
            PLLog.error("Date param was null")
        return 0
    }

    fun getDateOnlyPortionOfTimestamp(timestampMills: Long): Long {
        return getDateOnlyPortionOfTimestamp(timestampMills, null)
    }

    /**
     * Formats the timestamp as a date in tz, or in the default zone, and parses that string again
     * in the default zone. The result is local midnight of the day as seen in tz. For example,
     * 23:30 UTC seen in a UTC+2 zone is 01:30 the next day, so that next day's midnight is
     * returned.
     */
    fun getDateOnlyPortionOfTimestamp(timestampMills:Long, tz:TimeZone?): Long {
        try {
            val df = SimpleDateFormat("yyyy-MM-dd")
            if(tz!=null)
                df.timeZone = tz
            val s = df.format(Date(timestampMills))
            val df2 = SimpleDateFormat("yyyy-MM-dd")
            val d = df2.parse(s)
            return d!!.time
        } catch (e: ParseException) {
            PLLog.error(e.localizedMessage)
            // A ParseException gives 0.
            return 0
        }
    }

    fun getTimeZoneStr(): String {
        val tz = TimeZone.getDefault()
        // getRawOffset leaves out daylight saving, and the result is in minutes. For example,
        // -18,000,000 ms gives -300.
        val off =  (tz.getRawOffset() / MINUTE_IN_MILLIS).toInt()
        val offsetSign: Char
        val offsetHours: Int
        val offsetMinutes: Int
        // The sign is taken once and the size is split. For example, -330 gives '-', 5 hours and
        // 30 minutes, which prints as GMT-05:30.
        if (off < 0) {
            offsetSign = '-'
            offsetHours = -off / 60
            offsetMinutes = -off % 60
        } else {
            offsetSign = '+'
            offsetHours = off / 60
            offsetMinutes = off % 60
        }

        // A capacity of 9 fits "GMT+hh:mm" exactly.
        val buf = StringBuilder(9)
        buf.append("GMT")
            .append(offsetSign)
            .appendNumber(2, offsetHours)
            .append(':')
            .appendNumber(2, offsetMinutes)

        return buf.toString()
    }

    /**
     * Pads on the left with zeros up to count digits, and longer values are added whole. For
     * example, (2, 5) gives "05".
     */
    private fun StringBuilder.appendNumber(count:Int, value:Int):StringBuilder {
        val string = Integer.toString(value)
        for (i in 0 until (count - string.length)) {
            append('0')
        }
        append(string)
        return this
    }



    /**
     * convert a date to day of week, ex: June 16, 2013 -> Sunday
     */
    fun getDayOfWeekString(current:Long):String{
        return getDateCalendar(current).getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
    }

    /**
     * return the milliseconds time of first date of week
     */
    fun getWeekStartDate(current: Long): Long {
        val c: Calendar = getDateCalendar(current)
        // This is the day offset back to the first day of the week. With Sunday (1) first, a
        // Wednesday (4) gives -3.
        val i = c.firstDayOfWeek - c[Calendar.DAY_OF_WEEK]
        // a positive offset would land in the next week, so step back a whole week
        c.add(Calendar.DATE, if (i > 0) i - DAYS_OF_WEEK else i)
        // The result is local midnight of that first day, so any two times in one week give the
        // same value.
        return getMidnightMillis(c.timeInMillis)
    }

    fun getDateCalendar(current: Long):Calendar {
        val cal = Calendar.getInstance()
        cal.timeInMillis = current
        return cal
    }

    fun daysBetween(d1: Long, d2: Long): Long {
        val date1 = getMidnightMillis(d1)
        // Both ends are cut to local midnight first, so the time of day does not change the count.
        val date2 = getMidnightMillis(d2)
        // Rounded to whole days, since midnights across a DST change are 23 or 25 hours apart; the
        // sign follows d1 minus d2.
        return Math.round((date1 - date2) / DAY_IN_MILLIS.toDouble())
    }

    /**
     * 将时间转化为yyyy-MM-dd 00:00:00的时间戳
     */
    fun getMidnightMillis(current:Long): Long {
        val c = getDateCalendar(current)
        // set(year, month, day, 0, 0, 0) clears the hours, minutes and seconds but keeps the
        // milliseconds. The next line cuts the value to a whole second to remove them.
        c[c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH], 0, 0] = 0
        return c.timeInMillis / SECOND_IN_MILLIS * SECOND_IN_MILLIS
    }

    fun isSameWeek(d1:Long, d2:Long):Boolean {
        val c1 = getWeekStartDate(d1)
        val c2 = getWeekStartDate(d2)
        // Equal week starts mean the same week, even across a year boundary.
        return c1 == (c2)
    }

    fun isSameMonth(d1:Long, d2:Long):Boolean {
        val c1 = getDateCalendar(d1)
        val c2 = getDateCalendar(d2)
        return c1[Calendar.YEAR] == c2[Calendar.YEAR] &&
                c1[Calendar.MONTH] == c2[Calendar.MONTH]
    }

    fun isEndOfWeek(d: Long):Boolean {
        val c = getDateCalendar(d)
        val i = c[Calendar.DAY_OF_WEEK] - DateUtil.getEndDayOfWeek()
        return i == 0
    }

    /**
     * returns the time of the most recent last day of a week, the given day included
     */
    fun getLastWeekEnd(d: Long):Long {
        val c = DateUtil.getDateCalendar(d)
        // For example, with Saturday (7) as the last day, a Monday (2) gives 5. The existing
        // comment's step then moves back 2 days to the previous Saturday.
        val i = DateUtil.getEndDayOfWeek() - c[Calendar.DAY_OF_WEEK]
        // a positive offset would land in the future, so step back a whole week
        c.add(Calendar.DATE, if (i > 0) i - DateUtil.DAYS_OF_WEEK else i)
        // Unlike getWeekStartDate, this keeps the time of day.
        return c.timeInMillis
    }

    fun getMonthString(calendar:Calendar):String{
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
    }


    private fun getEndDayOfWeek():Int {
        val cal = Calendar.getInstance()
        val endDayOfWeek = cal.firstDayOfWeek
        // Calendar weekdays run from SUNDAY=1 to SATURDAY=7, so the day before Sunday wraps to
        // Saturday instead of 0.
        if (endDayOfWeek == Calendar.SUNDAY) {
            return Calendar.SATURDAY
        }
        return endDayOfWeek - 1
    }

    fun isToday(timeMillis: Long):Boolean {
        val cal = Calendar.getInstance()
        cal.timeInMillis = timeMillis
        val year = cal[Calendar.YEAR]
        val day = cal[Calendar.DAY_OF_YEAR]
        cal.timeInMillis = System.currentTimeMillis()
        // Year and day of year are compared in the default zone, so the same day in different
        // years does not match.
        return year == cal[Calendar.YEAR] && day == cal[Calendar.DAY_OF_YEAR]
    }
}
