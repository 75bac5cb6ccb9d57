package tv.fenlebex.library.managers.localization.api;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalTime;

import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.localization.api.model.Language;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * API for the language and localization manager.
 */
public interface LocalizationApi extends ConfigurationApi {

    /**
     * Returns the translation for the given key in the current language, or the key itself if there is no
     * translation for it.
     *
     * @param key
     *         The messages key
     * @return The translation for the given key or the key if no translation exists
     */
    public String translate(final String key) throws IllegalArgumentException;

    /**
     * Format the given price value in the current format set for the current user. This includes the currency (if any)
     * and decimals.
     *
     * @param currency
     *         A currency indicator, if any
     * @param value
     *         The price value to format
     * @return A formatted string
     */
    public String formatPrice(final String currency, final double value);

    /**
     * Format the given integer with number formatter for current locale
     * @param number the integer to format
     * @return locale formatted number
     */
    public String formatNumber(final int number);

    /**
     * Format given date in "long" format
     * @param date The date to format
     * @return The input date as a string in long format
     */
    public String formatDate(final Date date);


    /**
     * Format given date in medium format without the year
     * @param date The date to format
     * @param relative Whether today, yesterday and tomorrow are returned as translated labels
     * @return The input date as a string
     */
    String formatRelativeDate(Date date, boolean relative);


    /**
     * Format the minutes of the given {@link LocalTime}, followed by an am/pm suffix when the 12-hour clock is used
     * and the suffix is requested
     * @param time The {@link LocalTime}
     * @param showSuffix Whether to append the am/pm suffix
     * @return The {@link LocalTime} as a formatted string
     */
    public String formatTime(final LocalTime time, boolean showSuffix);

    /**
     * Format the given {@link LocalTime} to a hour using the current user locale setting
     * @param time The {@link LocalTime}
     * @return The {@link LocalTime} as a formatted string. For instance "18" on the 24-hour clock and "06" on the 12-hour clock
     */
    public String formatHour(final LocalTime time);

    /**
     * Format the given {@link Date} to a short time using the current user locale settings, return as string.
     * @param date The date to format
     * @return The date formatted as time
     */
    public String formatShortTime(final Date date);

    /**
     * Format the given {@link LocalTime} using the given patter and the local user time settings
     * @param time The {@link LocalTime}
     * @param pattern The format pattern
     * @return The {@link LocalTime} as a formatted string
     */
    public String formatTimeWithPattern(final LocalTime time, final String pattern);

    /**
     * Format the given {@link Date} with long date and short time style for current locale
     * @param date The date to format
     * @return The formatted datetime string
     */
    public String formatDateTime(final Date date);

    /**
     * Returns the list of languages available for the current project.
     *
     * @return A list of languages.
     */
    public List<Language> getAvailableLanguages() throws RestApiException, NoUserLoggedInException;

    /**
     * Returns the short version of current language.
     * @return the current language first 2 letters
     */
    public String getShortLanguage();

    /**
     * Returns the current language code.
     * @return the current language code
     */
    public String getLanguage();

    /**
     * Returns the current locale
     * @return current locale
     */
    public Locale getLocale();
}
