/*
 * Keeps an optional selected time as a nullable Long. The static initializer builds MonthPoints
 * for month 0 of 1900 and month 11 of 2100, and runs each one's millisecond time through a fresh
 * calendar and CalendarUtils.normalize.
 */
package app.launcher;

import java.util.Calendar;

public final class DateBounds {
    public static final int DEFAULT_VALUE = 0;
    public Long selection;

    static {
        MonthPoint startMonth = MonthPoint.create(1900, 0);
        long start = startMonth.timeInMillis;
        Calendar startCalendar = CalendarUtils.createCalendar(null);
        startCalendar.setTimeInMillis(start);
        CalendarUtils.normalize(startCalendar).getTimeInMillis();
        MonthPoint endMonth = MonthPoint.create(2100, 11);
        long end = endMonth.timeInMillis;
        Calendar endCalendar = CalendarUtils.createCalendar(null);
        endCalendar.setTimeInMillis(end);
        CalendarUtils.normalize(endCalendar).getTimeInMillis();
    }
}
