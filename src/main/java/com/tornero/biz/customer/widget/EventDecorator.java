/*
 * Marks calendar days with a dot. The calendar asks shouldDecorate about each day, and decorate
 * gives every day found in the set a DotSpan of the stored colour.
 */
package com.tornero.biz.customer.widget;

import android.content.res.Resources;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

/**
 * 日历事件标记
 * Puts a dot of the given colour under each of the given days.
 */
public class EventDecorator implements DayViewDecorator {

    private final int color;
    private final HashSet<CalendarDay> dates;

    public EventDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
        // Copied into a HashSet, so later changes to the caller's collection do not change which
        // days are marked, and lookups go by CalendarDay equality.
        this.dates = new HashSet<>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The dot radius is 3dp at the system density, for example 6px at density 2.
        view.addSpan(new DotSpan(3 * Resources.getSystem().getDisplayMetrics().density, color));
    }
}
