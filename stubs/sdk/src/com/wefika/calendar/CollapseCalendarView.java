// Stand-in for wefika's calendar widget com.wefika.calendar.CollapseCalendarView (no registry serves it).
// A small working calendar made in code: a header with the month and buttons to the previous / next week or
// month, the weekday names, and a grid of day cells for the week or month of its CalendarManager. Marked days
// carry a dot, the selected day is filled, days outside min..max are grey and cannot be picked; tapping a day
// selects it and calls OnDateSelect.onDateSelected. Test hook: getDayView(LocalDate) (each day cell is also
// tagged with its LocalDate).
package com.wefika.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wefika.calendar.manager.CalendarManager;

import org.joda.time.LocalDate;

import java.util.List;

/**
 * Unlike wefika's widget, which the user can drag to collapse a month into a week and back, this
 * stub has no collapse gesture: it always shows the week or month its CalendarManager was built
 * with.
 */
public class CollapseCalendarView extends LinearLayout {

    public interface OnDateSelect {
        void onDateSelected(LocalDate date);
    }

    private static final String[] WEEKDAYS = {"一", "二", "三", "四", "五", "六", "日"};
    private static final int COLOR_TEXT = Color.parseColor("#333333");
    private static final int COLOR_DISABLED = Color.parseColor("#CCCCCC");
    private static final int COLOR_MARK = Color.parseColor("#FF8A00");
    private static final int COLOR_SELECTED = Color.parseColor("#2EA7E0");

    private CalendarManager manager;
    private OnDateSelect listener;

    public CollapseCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    public void init(CalendarManager manager) {
        this.manager = manager;
        populate();
    }

    public void setListener(OnDateSelect listener) {
        this.listener = listener;
    }

    public CalendarManager getManager() {
        return manager;
    }

    public TextView getDayView(LocalDate day) {
        return (TextView) findViewWithTag(day);
    }

    private void populate() {
        removeAllViews();
        if (manager == null) {
            return;
        }
        LinearLayout header = newRow();
        TextView prev = newCell("‹", 18);
        TextView title = newCell(manager.getHeaderText(), 16);
        TextView next = newCell("›", 18);
        ((LayoutParams) title.getLayoutParams()).weight = 5;
        prev.setTextColor(manager.hasPrev() ? COLOR_TEXT : COLOR_DISABLED);
        next.setTextColor(manager.hasNext() ? COLOR_TEXT : COLOR_DISABLED);
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.prev();
                populate();
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.next();
                populate();
            }
        });
        header.addView(prev);
        header.addView(title);
        header.addView(next);
        addView(header);

        LinearLayout names = newRow();
        for (String name : WEEKDAYS) {
            TextView cell = newCell(name, 12);
            cell.setTextColor(Color.GRAY);
            names.addView(cell);
        }
        addView(names);

        List<LocalDate> days = manager.getDays();
        LinearLayout row = null;
        for (int i = 0; i < days.size(); i++) {
            if (i % 7 == 0) {
                row = newRow();
                addView(row);
            }
            row.addView(newDayCell(days.get(i)));
        }
    }

    private TextView newDayCell(final LocalDate day) {
        if (day == null) {
            return newCell("", 14);
        }
        boolean marked = manager.isMarked(day);
        TextView cell = newCell(day.getDayOfMonth() + "\n" + (marked ? "•" : " "), 14);
        cell.setTag(day);
        cell.setLines(2);
        if (!manager.isEnabled(day)) {
            cell.setTextColor(COLOR_DISABLED);
            return cell;
        }
        if (day.equals(manager.getSelectedDay())) {
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(COLOR_SELECTED);
            fill.setCornerRadius(4 * getResources().getDisplayMetrics().density);
            cell.setBackground(fill);
            cell.setTextColor(Color.WHITE);
        } else {
            cell.setTextColor(marked ? COLOR_MARK : COLOR_TEXT);
        }
        if (marked) {
            cell.setTypeface(Typeface.DEFAULT_BOLD);
        }
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manager.selectDay(day)) {
                    populate();
                    if (listener != null) {
                        listener.onDateSelected(day);
                    }
                }
            }
        });
        return cell;
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView newCell(String text, int sp) {
        TextView cell = new TextView(getContext());
        cell.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        cell.setGravity(Gravity.CENTER);
        cell.setText(text);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        cell.setTextColor(COLOR_TEXT);
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        cell.setPadding(0, pad, 0, pad);
        return cell;
    }
}
