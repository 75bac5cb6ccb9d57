/*
 * Supplies translations, the active language and locale-aware formatting for the app. A lazily
 * created singleton is restored from localizationManager.data when possible. It loads the bundled
 * raw JSON for the current language into its store, using the language code and a dot as prefix,
 * and then listens for login, time-change and refresh events. Every lookup prefixes the key with
 * whatever getLanguage returns at that moment, so language selection decides which stored entries
 * are seen. Formatting uses a locale and format objects rebuilt by updateLocale. The countdown in
 * onFinished can dispatch LOCALIZATION_REFRESHED, which reloads translations and the locale.
 */
package tv.fenlebex.library.managers.localization.impl;

import android.content.Context;
import android.content.res.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONObject;

import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.localization.api.LocalizationApi;
import tv.fenlebex.library.managers.localization.api.model.Language;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.callbacks.RefreshCallback;
import tv.fenlebex.library.managers.base.ExpiringConfigStore;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.DateUtils2;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.i18n.TranslationKey;

/**
 * Default implementation of the localization manager.
 * <p/>
 * The manager keeps the translations in its store, using the language code as the key prefix, and is saved
 * between application restarts. It also supplies the available languages from the configuration.
 * <p/>
 * The LocalizationManager should be obtained by using the {@link
 * LocalizationManager#getInstance()} method in
 * order to avoid multiple instances of the localization manager.
 *
 */
public class LocalizationManager extends ExpiringConfigStore implements EventListener, RefreshCallback,LocalizationApi {

    /**
     * The singleton localization manager
     */
    private static LocalizationManager instance;

    /**
     * The number of days until the next localization refresh.
     */
    private int daysUntilRefresh;

    /**
     * The locale and formats used for formatting
     */
    private Locale locale;
    /**
     * These start as English formats and are rebuilt by updateLocale. numberFormat then follows
     * the user's language, while timeFormat and dateFormat follow the context configuration's
     * locale.
     */
    private NumberFormat numberFormat;
    private DateFormat timeFormat;
    private DateFormat dateFormat;

    /**
     * Private localization manager, enforcing the localization manager to be handled using the {@link
     * #getInstance()} method.
     */
    private LocalizationManager() {
        super();

        // Starting at zero means onFinished leaves the countdown alone until setDaysUntilRefresh
        // raises it.
        this.daysUntilRefresh = 0;
        // English stays the locale until updateLocale runs on login, time change or refresh;
        // initialize itself does not call it.
        this.locale = new Locale("en");
        this.numberFormat = NumberFormat.getInstance(locale);
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        this.dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
    }

    /**
     * Initializes the localization manager, restoring it from storage if possible and loading the translations
     * of the current language. {@link InitializationManager} calls this method during initialization.
     */
    public static void initialize()  {
        if (instance == null) {
            Logger.info("LocalizationManager", "Localization manager not initialized... Initialization is now in progress...!!!");
            // Restoring from storage skips the constructor; the refresh countdown is then cleared
            // to zero.
            final Object localizationManager = loadFromStorage("localizationManager.data");
            if (localizationManager != null) {
                instance = (LocalizationManager) localizationManager;
                instance.setDaysUntilRefresh(0);
            } else {
                instance = new LocalizationManager();
            }

            // Runs before registering for events, so the current language's translations are
            // loaded before any event can trigger a reload.
            instance.loadTranslations();

            // USER_LANGUAGE_CHANGED has no branch in onEventReceived, so the dispatch of it in
            // refreshLocalization does not loop back into this manager.
            EventBus.getInstance().register(instance,
                    new ManagerEvent[]{ManagerEvent.USER_LOGGED_IN, ManagerEvent.SYSTEM_TIME_CHANGED, ManagerEvent.USER_LANGUAGE_CHANGED, ManagerEvent.LOCALIZATION_REFRESHED});
        }
    }

    /**
     * Looks for the raw resource named localization_<language>_json, for example
     * localization_de_json when getLanguage returns "de". Falls back to localization_en_json when
     * getIdentifier returns 0.
     */
    private void loadTranslations() {
        final Context context = InitializationManager.getInstance().getContext();
        String currentLanguage = instance.getLanguage();
        String identifier = "localization_" + currentLanguage + "_json";

        int resId = context.getResources().getIdentifier(identifier, "raw", context.getPackageName());

        if (resId == 0) {
            identifier = "localization_" + "en" + "_json";
            resId = context.getResources().getIdentifier(identifier, "raw", context.getPackageName());
        }

        try {
            Logger.debug("LocalizationManager", "Loading translations: " + identifier);

            String content;
            // The stream is closed even if reading fails. An IOException is logged and not
            // rethrown. If neither resource exists, openRawResource throws
            // Resources.NotFoundException, which is not caught here.
            try (InputStream stream = context.getResources().openRawResource(resId)) {
                content = DateUtils2.readStream(stream);
            }

            // The prefix is the current language plus a dot, the same form prefixKey builds. It is
            // used even when the English file was loaded, so English text then answers lookups for
            // that language.
            instance.refreshFromJson(currentLanguage + ".", content, true, true, instance);
        } catch (IOException e) {
            Logger.error("LocalizationManager", "Initialize localization manager from local json file "
                    + identifier + " failed: ", e);
        }
    }

    /**
     * Returns the localization manager, ensuring only one instance of it exists.
     *
     * @return An instance of the localization manager
     */
    public static LocalizationApi getInstance() {
        if (instance == null) {
            // The lazy path still relies on InitializationManager existing, since loadTranslations
            // calls its getInstance, which throws IllegalStateException otherwise.
            initialize();
        }

        return instance;
    }



    @Override
    public void put(final Object key, final Object value) {
        // Stores under the current language prefix, and every put saves the whole manager to
        // storage.
        super.put(prefixKey(key), value);
        save();
    }

    @Override
    public boolean containsKey(final Object key) {
        return super.containsKey(prefixKey(key));
    }
    @Override
    public <T> T get(Object key, Class<T> type) {
        // The lookup uses the prefixed key. A miss returns the bare key's text: get("title",
        // String.class) gives "title" when "de.title" is absent. In that case, asking for any type
        // that a String cannot be cast to throws ClassCastException.
        Object value = super.get(prefixKey(key));
        if (value!=null) {
            return type.cast(value);
        } else {
            return type.cast(key.toString());
        }
    }

    @Override
    public String translate(final String key) throws IllegalArgumentException {
        return get(key, String.class);
    }

    protected void save() {
        saveToStorage(this, "localizationManager.data");
    }

    @Override
    public void onFinished() {
        // Each call lowers the countdown by one. Only the step from 1 to 0 sets a new expiry from
        // LOCALIZATION_DAYS_TO_EXPIRE, or 0 if that is not configured, and dispatches
        // LOCALIZATION_REFRESHED. Starting at 3, the third call triggers it. At 0 the countdown is
        // unchanged, but the manager is still saved.
        int daysUntilRefresh = getDaysUntilRefresh();

        if (daysUntilRefresh > 0) {
            --daysUntilRefresh;

            setDaysUntilRefresh(daysUntilRefresh);

            if (daysUntilRefresh == 0) {
                final ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();
                int days = configuration.containsKey("local.LOCALIZATION_DAYS_TO_EXPIRE") ? configuration.get(
                        "local.LOCALIZATION_DAYS_TO_EXPIRE",
                        Integer.class) : 0;
                expireInDays(days);

                EventBus.getInstance().dispatch(ManagerEvent.LOCALIZATION_REFRESHED);
            }
        }

        save();
    }

    @Override
    public void onSucceeded() {
        // Any exception from saving is logged and swallowed here.
        try {
            save();
        } catch (final Exception e) {
            Logger.error("LocalizationManager", "Exception when try to save configuration changes: ", e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> getLanguageCodes() {
        // This configured list drives every language match in getLanguage and every entry built by
        // buildLanguages.
        return ConfigurationManagerImpl.getInstance().get("local.AVAILABLE_LANGUAGES", List.class);
    }

    @Override
    public List<Language> getAvailableLanguages() throws RestApiException, NoUserLoggedInException {
        return buildLanguages();
    }

    /**
     * Builds one Language per configured code, in configuration order. Each one is named in the
     * current locale by its constructor.
     */
    private List<Language> buildLanguages() {
        final List<String> languageCodes = getLanguageCodes();
        final List<Language> languages = new ArrayList<>(languageCodes.size());

        for (final String code : languageCodes) {
            languages.add(new Language(code));
        }

        return languages;
    }

    @Override
    public String getLanguage() {
        // Four sources are tried in order, and the first that matches a configured code (ignoring
        // case) wins. They are the session language (returned lowercased), the profile language
        // (returned as stored), the device language, and finally DEFAULT_LANGUAGE or "en"
        // (lowercased and not checked against the list). For example, session "DE" with "de"
        // configured returns "de". When no user is logged in, the exception is logged and the next
        // source is tried.
        final List<String> languageCodes = getLanguageCodes();

        try {
            final Language currentLanguage = UserManager.getInstance().getLoggedInUser().getSession();
            if (currentLanguage != null) {
                final String languageCode = currentLanguage.getIsoCode();
                if (languageCode != null) {
                    for (String code : languageCodes) {
                        if (code.equalsIgnoreCase(languageCode)) {
                            return languageCode.toLowerCase();
                        }
                    }
                }
            }
        } catch (final NoUserLoggedInException e) {
            Logger.error("LocalizationManager", e.getMessage());
        }

        try {
            final String languageCode = UserManager.getInstance().getLoggedInUser().getLanguage();
            if (languageCode != null) {
                for (String code : languageCodes) {
                    if (code.equalsIgnoreCase(languageCode)) {
                        return languageCode;
                    }
                }
            }
        } catch (final NoUserLoggedInException e) {
            Logger.error("LocalizationManager" + e.getMessage());
        }

        String localLanguage =  Locale.getDefault().getLanguage();
        if (localLanguage!=null) {
            for(String code: languageCodes){
                if (code.equalsIgnoreCase(localLanguage)) {
                    return localLanguage;
                }
            }
        }

        final ConfigurationApi configuration = ConfigurationManagerImpl.getInstance();

        return (configuration.containsKey("local.DEFAULT_LANGUAGE") ? configuration.get("local.DEFAULT_LANGUAGE",
                String.class) : "en").toLowerCase();
    }

    @Override
    public String getShortLanguage() {
        // Assumes the language code has at least two characters; a shorter one throws
        // StringIndexOutOfBoundsException.
        return getLanguage().substring(0,2);
    }

    /**
     * @return The number of days until a new localization refresh
     */
    public int getDaysUntilRefresh() {
        return daysUntilRefresh;
    }

    /**
     * @param daysUntilRefresh
     *         The number of days until a new localization refresh
     */
    public void setDaysUntilRefresh(final int daysUntilRefresh) {
        this.daysUntilRefresh = daysUntilRefresh;

        // Negative values are clamped to zero, which leaves onFinished's countdown inactive.
        if (this.daysUntilRefresh < 0) {
            this.daysUntilRefresh = 0;
        }
    }

    private String prefixKey(final Object key) {
        // getLanguage runs on every key access, so a language change at once switches which
        // prefixed entries are read and written.
        return getLanguage() + "." + key;
    }

    @Override
    public void onEventReceived(ManagerEvent name, Event event) {
        if (name == ManagerEvent.USER_LOGGED_IN) {
            // On login, translations for the user's language are reloaded before the locale is
            // rebuilt. Errors are logged so that event handling carries on.
            try {
                loadTranslations();
                updateLocale();
            }catch (Exception ex) {
                Logger.error("LocalizationManager", ex);
            }
        }
        else if (name == ManagerEvent.SYSTEM_TIME_CHANGED) {
            // A time change rebuilds only the locale and formats; translations are untouched.
            updateLocale();
        }
        else if (name == ManagerEvent.LOCALIZATION_REFRESHED) {
            refreshLocalization();
        }
    }

    private void updateLocale() {
        // The language code is split on '_', so "pt_BR" gives Locale("pt", "BR").
        locale= Language.toLocale(LocalizationManager.getInstance().getLanguage());
        numberFormat = NumberFormat.getInstance(locale);
        // These read the context configuration's locale before setLocale below changes it, so they
        // use the previous configuration locale rather than the one just computed.
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, InitializationManager.getInstance().getContext().getResources().getConfiguration().locale);
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, InitializationManager.getInstance().getContext().getResources().getConfiguration().locale);
        Configuration config = InitializationManager.getInstance().getContext().getResources().getConfiguration();
        config.setLocale(locale);
        InitializationManager.getInstance().getContext().createConfigurationContext(config);
    }

    private void refreshLocalization() {
        try {
            loadTranslations();
            updateLocale();
            // Dispatched only after translations and locale are reloaded, so listeners see the new
            // language.
            EventBus.getInstance().dispatch(ManagerEvent.USER_LANGUAGE_CHANGED);
        }catch (Exception ex) {
            Logger.error("LocalizationManager", ex);
        }
    }

    private boolean use24HourFormat(){
        return android.text.format.DateFormat.is24HourFormat(InitializationManager.getInstance().getContext());
    }

    @Override
    public String formatHour(LocalTime time) {
        int hour;
        // 12-hour mode maps hours 13-23 to 1-11 and 0 to 12, and leaves 12 as noon. So 18:00 gives
        // "06" and 00:30 gives "12". Either way the hour is padded to two digits.
        if (use24HourFormat()) {
            hour = time.getHourOfDay();
        }
        else {
            hour = time.getHourOfDay();
            if (hour>=13) {
                hour-=12;
            }
            else if (hour == 0) {
                hour = 12;
            }
        }
        return String.format(locale, "%02d", hour);
    }

    @Override
    public String formatTime(LocalTime time, boolean showSuffix) {
        // 24-hour mode never appends a suffix. In 12-hour mode, time.getHourOfDay() below 12 counts as "am",
        // e.g. 11 gives "am" and 12 (noon) gives "pm".
        if (use24HourFormat()) {
            int minutes = time.getMinuteOfHour();
            return String.format(locale, "%02d", minutes);
        }
        else {
            int hour = time.getHourOfDay();
            int minutes = time.getMinuteOfHour();
            String timeFormat =  String.format(locale, "%02d", minutes);
            if (showSuffix) {
                if (hour<12) {
                    timeFormat+=" am";
                }
                else {
                    timeFormat+=" pm";
                }
            }
            return timeFormat;
        }
    }

    @Override
    public String formatRelativeDate(Date date, boolean relative) {
        if (relative) {
            final LocalDate showingDate = new LocalDate(date);
            // Both values become calendar dates in the default time zone, so a date anywhere
            // within the day before DateUtils3.now() returns the yesterday translation.
            final LocalDate today = new LocalDate(DateUtils3.now());

            if (showingDate.equals(today)) {
                return translate(TranslationKey.BEETV_CHANNEL_LIST_PROGRAM_TODAY.getKey());
            }
            if (showingDate.equals(today.minusDays(1))) {
                return translate(TranslationKey.BEETV_CHANNEL_LIST_PROGRAM_YESTERDAY.getKey());
            }
            if (showingDate.equals(today.plusDays(1))) {
                return translate(TranslationKey.BEETV_CHANNEL_LIST_PROGRAM_TOMORROW.getKey());
            }
        }
        // Non-relative calls and dates outside yesterday to tomorrow use the locale's medium date,
        // with the year removed.
        SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        dateFormat = stripYear(dateFormat, locale);
        return dateFormat.format(date);
    }

    /**
     * Removes the year from the pattern, in place, on the given format. For most locales it drops
     * each y run together with the non-letters around it, so "MMM d, y" becomes "MMM d". For pt_BR
     * it drops a run of non-M characters ending in y, so a pattern such as "d 'de' MMM 'de' y"
     * becomes "d 'de' MMM".
     */
    private SimpleDateFormat stripYear(SimpleDateFormat sdf, Locale locale) {
        if (locale.toString().equals("pt_BR")) {
            sdf.applyPattern(sdf.toPattern().replaceAll("[^M]+y", "")); // get rid of year in dd MMM yyyy
        }
        else {
            sdf.applyPattern(sdf.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "")); // in case other pattern is 'yyyy년 dd월'
        }
        return sdf;
    }


    /**
     * Looks up the given key in the bundled translations of the configured default language, falling back to
     * the English translations when there are none for that language.
     *
     * @param context
     *            Context to translate from
     * @param key
     *            The messages key
     * @return The translation for the given key or the key itself if the lookup fails
     */
    public static String lookupTranslation(final Context context, final String key) {
        String result;
        try {
            // Works without the singleton. It reads DEFAULT_LANGUAGE straight from the local
            // configuration JSON, so the user's language plays no part.
            final String configuration = ConfigurationManagerImpl.readLocalConfiguration(context);
            final JSONObject json = new JSONObject(configuration);
            final Object currentLanguage = json.get("local.DEFAULT_LANGUAGE");

            String identifier = "localization_" + currentLanguage + "_json";
            int resId = context.getResources().getIdentifier(identifier, "raw", context.getPackageName());
            if (resId == 0) {
                identifier = "localization_" + "en" + "_json";
                resId = context.getResources().getIdentifier(identifier, "raw", context.getPackageName());
            }
            final String content;
            try (InputStream stream = context.getResources().openRawResource(resId)) {
                content = DateUtils2.readStream(stream);
            }
            final JSONObject localizationJson = new JSONObject(content);
            // JSONObject.get throws JSONException for a missing key; the catch below then returns
            // the key itself.
            final Object val = localizationJson.get(key);

            if (val == null) {
                result = key;
            } else {
                result = String.valueOf(val);
            }
        } catch (Exception e) {
            Logger.error("LocalizationManager", e);
            result = key;
        }
        return result;

    }

    @Override
    public String formatPrice(final String currency, final double value) {
        // Changes the shared numberFormat: the maximum fraction digits, the '.' decimal separator
        // and the currency all stay set for later formatNumber calls. With PRICE_DECIMALS 2,
        // currency "EUR" and 3.456, it gives "EUR 3.46". An unknown currency code makes
        // Currency.getInstance throw IllegalArgumentException.
        final DecimalFormat decimalFormat = (DecimalFormat)numberFormat;
        final int priceDecimals = ConfigurationManagerImpl.getInstance().get("local.PRICE_DECIMALS", Integer.class);
        decimalFormat.setMaximumFractionDigits(priceDecimals);
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
        final boolean hasCurrency = currency != null;

        if (hasCurrency) {
            decimalFormat.setCurrency(Currency.getInstance(currency));
        }

        // The currency code is added as leading text, because the plain number pattern carries no
        // currency sign.
        return hasCurrency ? currency + " " + decimalFormat.format(value) : decimalFormat.format(value);
    }

    @Override
    public String formatNumber(int number) {
        return numberFormat.format(number);
    }

    @Override
    public String formatDate(Date date) {
        // Uses the cached long date format, which stays English until updateLocale first runs.
        return dateFormat.format(date);
    }

    @Override
    public String formatShortTime(Date date) {
        return timeFormat.format(date);
    }

    @Override
    public String formatDateTime(final Date date) {
        // A new formatter is built on each call from the current locale, not from the cached
        // formats.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale).format(date);
    }

    @Override
    public String formatTimeWithPattern(final LocalTime time, final String pattern) {
        // Arguments in order are formatHour, formatTime without suffix, and time.getSecondOfMinute(). With "06"
        // and "30", the pattern "%s:%s" gives "06:30", and the extra argument is ignored.
        return String.format(locale, pattern, formatHour(time), formatTime(time, false), time.getSecondOfMinute());
    }

    @Override
    public Locale getLocale() {
        return locale;
    }
}
