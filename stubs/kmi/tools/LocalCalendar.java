package kmi.tools;

import java.util.GregorianCalendar;

/** A calendar in this machine's time zone. */
public class LocalCalendar extends GregorianCalendar {
    private static final long serialVersionUID = 1L;

    public LocalCalendar(long timeMillis) {
        setTimeInMillis(timeMillis);
    }
}
