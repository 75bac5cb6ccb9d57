package tv.fenlebex.library.messages;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.util.Calendar;
import java.util.Date;

/**
 * The app's clock: the current time and day arithmetic on it.
 */
public final class DateUtils3 {

    private static final long ONE_HOUR = 60 * 60 * 1000L;

    private DateUtils3() {
    }

    public static Date now() {
        return new Date(currentTimeMillis());
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Midnight at the start of the current day. */
    public static Date today() {
        return startOfDay(now());
    }

    public static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date startOfDay(Date date) {
        return new LocalDate(date).toDateTimeAtStartOfDay().toDate();
    }

    public static long startOfDayMillis(long millis) {
        return new LocalDate(millis).toDateTimeAtStartOfDay().getMillis();
    }

    /** The last millisecond of the day of millis. */
    public static long endOfDayMillis(long millis) {
        return new LocalDate(millis).plusDays(1).toDateTimeAtStartOfDay().getMillis() - 1;
    }

    /** Calendar days from the day of a to the day of b (negative when b is earlier). */
    public static int daysBetween(Date a, Date b) {
        return Days.daysBetween(new LocalDate(a), new LocalDate(b)).getDays();
    }

    /** The next full hour at or after millis (10:20 gives 11:00, 11:00 stays). */
    public static long roundUpToHour(long millis) {
        DateTime hour = new DateTime(millis).withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0);
        return hour.getMillis() == millis ? millis : hour.getMillis() + ONE_HOUR;
    }
}
