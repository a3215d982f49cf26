package kmi.tools;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/** A calendar in GMT. */
public class GMTCalendar extends GregorianCalendar {
    private static final long serialVersionUID = 1L;

    /** Now. */
    public GMTCalendar() {
        super(TimeZone.getTimeZone("GMT"));
    }

    public GMTCalendar(long timeMillis) {
        this();
        setTimeInMillis(timeMillis);
    }

    /** The time as yyyy/MM/dd HH:mm:ss. */
    public String toShortString() {
        return String.format("%04d/%02d/%02d %02d:%02d:%02d", get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH),
                             get(HOUR_OF_DAY), get(MINUTE), get(SECOND));
    }
}
