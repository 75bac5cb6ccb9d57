package tv.fenlebex;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.util.TimeZone;

import tv.fasternet.stb.start.Start;

/**
 * Runs every test class in a time zone where it is about midday, so that no test meets the day's
 * end: the app lists a channel's programmes by day, and near midnight the airing one or the next
 * one belongs to the other day. The start keeps the machine's zone. Set as surefire's listener in
 * the pom.
 */
public class MiddayTimeZone extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        if (runs(description, Start.class.getName())) {
            return;
        }
        long dayMillis = 24 * 3600 * 1000L;
        long minutes = ((dayMillis / 2 - System.currentTimeMillis() % dayMillis) / 60000 + 36 * 60) % (24 * 60) - 12 * 60;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    private static boolean runs(Description description, String className) {
        if (className.equals(description.getClassName())) {
            return true;
        }
        for (Description child : description.getChildren()) {
            if (runs(child, className)) {
                return true;
            }
        }
        return false;
    }
}
