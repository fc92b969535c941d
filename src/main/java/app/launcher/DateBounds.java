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
        MonthPoint create = MonthPoint.create(1900, 0);
        long start = create.timeInMillis;
        Calendar createCalendar = CalendarUtils.createCalendar(null);
        createCalendar.setTimeInMillis(start);
        CalendarUtils.normalize(createCalendar).getTimeInMillis();
        MonthPoint create2 = MonthPoint.create(2100, 11);
        long end = create2.timeInMillis;
        Calendar createCalendar2 = CalendarUtils.createCalendar(null);
        createCalendar2.setTimeInMillis(end);
        CalendarUtils.normalize(createCalendar2).getTimeInMillis();
    }
}
