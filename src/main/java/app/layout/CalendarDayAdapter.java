package app.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import vn.dornevio.game.R;

/**
 * Grid adapter for the day cells of one calendar month.
 */
public final class CalendarDayAdapter extends BaseAdapter {

    /** Maximum number of weeks in a month. */
    public static final int MAX_WEEKS = CalendarUtils
            .getUtcCalendarOf(null)
            .getMaximum(Calendar.WEEK_OF_MONTH);
    /** Number of grid positions: maximum days in a month plus a week, minus one. */
    public static final int GRID_SIZE;

    /** Created lazily from the parent's context. */
    public AnimationHolder dayDecorator;

    /** The month shown by this grid. */
    public final CalendarMonth month;

    /** Supplies the first day of the week when it is set. */
    public final CalendarConstraints constraints;

    static {
        // For a Gregorian calendar, GRID_SIZE = 7 + 31 − 1 = 37.
        int maxDaysInMonth = CalendarUtils
                .getUtcCalendarOf(null)
                .getMaximum(Calendar.DAY_OF_MONTH);
        GRID_SIZE = CalendarUtils
                .getUtcCalendarOf(null)
                .getMaximum(Calendar.DAY_OF_WEEK) + maxDaysInMonth - 1;
    }

    public CalendarDayAdapter(CalendarMonth month, CalendarConstraints constraints) {
        super();
        this.month = month;
        this.constraints = constraints;
        throw null;
    }

    /** Grid position of the first day of the month. */
    public int firstDayOffset() {
        int firstDayOfWeek = this.constraints.firstDayOfWeek;
        CalendarMonth month = this.month;
        Calendar calendar = month.calendar;
        // A firstDayOfWeek of 0 or less falls back to the calendar's own first day. With the month
        // on Sunday (1) and weeks from Monday (2), −1 + 7 gives 6.
        int diff = calendar.get(Calendar.DAY_OF_WEEK) - (firstDayOfWeek <= 0 ? calendar.getFirstDayOfWeek() : firstDayOfWeek);
        if (diff < 0) {
            diff += month.daysInWeek;
        }
        return diff;
    }

    /** Start of the day at this position, or null outside the month. */
    @Override
    public Long getItem(int position) {
        if (position < this.firstDayOffset() || position > this.lastPositionInMonth()) {
            return null;
        } else {
            // With an offset of 2, position 2 is day 1.
            int dayOfMonth = position - this.firstDayOffset() + 1;
            Calendar calendar = CalendarUtils.copyOf(this.month.calendar);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            return calendar.getTimeInMillis();
        }
    }

    /** Grid position of the last day of the month. */
    public int lastPositionInMonth() {
        return this.firstDayOffset() + this.month.daysInMonth - 1;
    }

    @Override
    public int getCount() {
        return GRID_SIZE;
    }

    /** The row of the position. */
    @Override
    public long getItemId(int position) {
        // Cells in one row share an id. With 7 days a week, positions 7–13 all give 1.
        return position / this.month.daysInWeek;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // Created once, from the first parent's context.
        if (this.dayDecorator == null) {
            this.dayDecorator = new AnimationHolder(context);
        }

        TextView dayView = (TextView) convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            dayView = (TextView) inflater.inflate(R.layout.mtrl_calendar_day, parent, false);
        }

        // Recycled views keep old state, so each branch sets visibility and enabled explicitly.
        int offset = position - this.firstDayOffset();
        if (offset >= 0 && offset < this.month.daysInMonth) {
            dayView.setTag(this.month);
            Locale locale = dayView.getResources().getConfiguration().locale;
            dayView.setText(String.format(locale, "%d", offset + 1));
            dayView.setVisibility(View.VISIBLE);
            dayView.setEnabled(true);
        } else {
            dayView.setVisibility(View.GONE);
            dayView.setEnabled(false);
        }

        if (getItem(position) != null && dayView != null) {
            dayView.getContext();
            CalendarUtils.getTodayCalendar().getTimeInMillis();
            throw null;
        }
        return dayView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
