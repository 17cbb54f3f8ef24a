package b.a.a.a;

import java.util.Calendar;

/**
 * Calendar helper of the search screens' date reset buttons.
 */
public final class a_2 {

    private a_2() {
    }

    /** Resets the calendar to now, the value it had when created; returns it. */
    public static Calendar a(Calendar calendar) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }
}
