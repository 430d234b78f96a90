// Stand-in for wefika's calendar model com.wefika.calendar.manager.CalendarManager (no registry serves the
// form the app calls: selected day, WEEK/MONTH state, min and max day, marked days).
// It keeps the selected day, which days may be picked (min..max; an open end when null), the marked days,
// and the week or month shown, which can be moved within min..max.
package com.wefika.calendar.manager;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

public class CalendarManager {

    public enum State {
        WEEK, MONTH
    }

    private LocalDate selected;
    private final State state;
    private final LocalDate minDate;
    private final LocalDate maxDate;
    private final List<LocalDate> markedDays;
    private LocalDate shown;

    public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate,
                           List<LocalDate> markedDays) {
        this.selected = selected;
        this.state = state;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.markedDays = markedDays;
        this.shown = selected != null ? selected : LocalDate.now();
    }

    public LocalDate getSelectedDay() {
        return selected;
    }

    public boolean isEnabled(LocalDate day) {
        return (minDate == null || !day.isBefore(minDate)) && (maxDate == null || !day.isAfter(maxDate));
    }

    public boolean isMarked(LocalDate day) {
        return markedDays != null && markedDays.contains(day);
    }

    /** Selects the day if it may be picked; the shown week or month follows it. */
    public boolean selectDay(LocalDate day) {
        if (!isEnabled(day)) {
            return false;
        }
        selected = day;
        shown = day;
        return true;
    }

    /** First day of the shown unit: the Monday of the week, or the first of the month. */
    public LocalDate getFrom() {
        return state == State.WEEK ? shown.withDayOfWeek(DateTimeConstants.MONDAY) : shown.withDayOfMonth(1);
    }

    /** Last day of the shown unit: the Sunday of the week, or the last of the month. */
    public LocalDate getTo() {
        return state == State.WEEK ? shown.withDayOfWeek(DateTimeConstants.SUNDAY)
                : shown.dayOfMonth().withMaximumValue();
    }

    public boolean hasPrev() {
        return minDate == null || getFrom().isAfter(minDate);
    }

    public boolean hasNext() {
        return maxDate == null || getTo().isBefore(maxDate);
    }

    public void prev() {
        if (hasPrev()) {
            shown = state == State.WEEK ? shown.minusWeeks(1) : shown.minusMonths(1);
        }
    }

    public void next() {
        if (hasNext()) {
            shown = state == State.WEEK ? shown.plusWeeks(1) : shown.plusMonths(1);
        }
    }

    /** The month shown, e.g. "2024年3月". */
    public String getHeaderText() {
        return shown.getYear() + "年" + shown.getMonthOfYear() + "月";
    }

    /**
     * The cells of the shown unit in rows of seven, Monday first: the week's days, or the weeks of the
     * month with null for the cells before the first and after the last day of the month.
     */
    public List<LocalDate> getDays() {
        List<LocalDate> days = new ArrayList<LocalDate>();
        LocalDate from = getFrom();
        LocalDate to = getTo();
        LocalDate day = from.withDayOfWeek(DateTimeConstants.MONDAY);
        LocalDate end = to.withDayOfWeek(DateTimeConstants.SUNDAY);
        while (!day.isAfter(end)) {
            days.add(day.isBefore(from) || day.isAfter(to) ? null : day);
            day = day.plusDays(1);
        }
        return days;
    }
}
