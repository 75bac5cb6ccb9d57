/*
 * Picks a layout direction from a language code and switches an activity's decor view and resource
 * configuration to it, and separately tests whether a date lies within one day of
 * DateUtils3.today(). applyLayoutDirection asks isRtlLanguage for the wanted direction and acts
 * only when the configuration reports the other one. It then optionally calls
 * NextShowImageView.resetMask and announces the switch with a LAYOUT_DIRECTION_CHANGED event on
 * the EventBus singleton.
 */
package tv.fenlebex.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Date;
import java.util.Locale;

import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.LayoutDirectionChangedEvent;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.messages.DateUtils3;

public class LocaleHelper {

    /**
     * True when the date is DateUtils3.today(), the day after or the day before.
     */
    public static boolean isNearToday(Date date) {
        // Both values are cut to calendar days, so time of day is ignored: any moment of tomorrow,
        // even 23:59, still matches plusDays(1).
        org.joda.time.LocalDate comparedDate = new org.joda.time.DateTime(date).toLocalDate();
        org.joda.time.LocalDate currentDate = org.joda.time.LocalDate.fromDateFields(DateUtils3.today());

        return comparedDate.equals(currentDate) || comparedDate.equals(currentDate.plusDays(1)) || comparedDate.equals(currentDate.minusDays(1));
    }

    /**
     * Only the exact, case-sensitive code "fa" counts as right-to-left; "FA" or "fa_IR" return
     * false, and a null argument throws.
     */
    public static boolean isRtlLanguage(String locale) {
        if (locale.equals("fa"))
            return true;

        return false;
    }

    /**
     * Returns true only when it changed the direction; the context is cast to Activity, so another
     * Context type throws ClassCastException once a change is needed.
     */
    public static boolean applyLayoutDirection(String language, Context activity, boolean resetMask) {

        if (isRtlLanguage(language)) {
            // When the configuration already has the wanted direction nothing is touched and no
            // event is sent, so repeated calls with the same language do nothing.
            if (activity.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                ((Activity) activity).getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                Locale newLocale = new Locale(language);
                activity.getResources().getConfiguration().setLayoutDirection(newLocale);
                activity.getResources().getConfiguration().setLocale(newLocale);

                if (resetMask == true) {
                    NextShowImageView.resetMask();
                }

                EventBus.getInstance().dispatch(ManagerEvent.LAYOUT_DIRECTION_CHANGED, new LayoutDirectionChangedEvent(true));
                return true;
            }
        } else {
            if (activity.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_LTR) {
                ((Activity) activity).getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                Locale newLocale = new Locale(language);
                activity.getResources().getConfiguration().setLayoutDirection(newLocale);
                activity.getResources().getConfiguration().setLocale(newLocale);
                EventBus.getInstance().dispatch(ManagerEvent.LAYOUT_DIRECTION_CHANGED, new LayoutDirectionChangedEvent(false));
                if (resetMask == true) {
                    NextShowImageView.resetMask();
                }
                return true;
            }
        }

        return false;
    }
}
