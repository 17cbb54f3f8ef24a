/*
 * Sets a caller's Calendar back to the current time in place, and hands the same instance back so
 * calls can chain.
 */
package app.util;

import java.util.Calendar;

/**
 * Calendar helper of the search screens' date reset buttons.
 */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    /** Resets the calendar to now, the value it had when created; returns it. */
    public static Calendar resetToNow(Calendar calendar) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }
}
