/*
 * Enumerates the built-in content categories. Each pairs a negative numeric id with a localization
 * key, and fromID maps a stored id back to its constant by a linear scan.
 */
package app;

import tv.fenlebex.utils.strings.TextKey;

public enum SystemCategory {
    SYSTEM_CATEGORY_SERIES(-100L, TextKey.BEETV_MY_CONTENT_CATEGORY_SERIES),
    SYSTEM_CATEGORY_SERIES_ALL(-101L, TextKey.BEETV_MY_CONTENT_CATEGORY_ALL),
    SYSTEM_CATEGORY_SERIES_LATEST(-102L, TextKey.BEETV_MY_CONTENT_CATEGORY_LATEST),
    /**
     * Some constants share a text key (the series, movies and scheduled pairs), so only the id
     * tells them apart.
     */
    SYSTEM_CATEGORY_SERIE(-103L, TextKey.BEETV_MY_CONTENT_CATEGORY_SERIES),

    SYSTEM_CATEGORY_MOVIES(-1000L, TextKey.BEETV_MY_CONTENT_CATEGORY_MOVIES),
    SYSTEM_CATEGORY_MOVIES_PURCHASED(-1100L, TextKey.BEETV_MY_CONTENT_CATEGORY_MOVIES),

    SYSTEM_CATEGORY_RECENT(-2000L, TextKey.BEETV_MY_CONTENT_CATEGORY_RECENT),

    SYSTEM_CATEGORY_RECORDED(-3000L, TextKey.BEETV_MY_CONTENT_CATEGORY_RECORDED),

    SYSTEM_CATEGORY_SCHEDULED(-4000L, TextKey.BEETV_MY_CONTENT_CATEGORY_SCHEDULED),
    SYSTEM_CATEGORY_SCHEDULED_ALL(-4100L, TextKey.BEETV_MY_CONTENT_CATEGORY_SCHEDULED),

    SYSTEM_CATEGORY_REMINDERS(-5000L, TextKey.BEETV_MY_CONTENT_CATEGORY_REMINDERS);

    private long id;
    private TextKey localizationKey;

    SystemCategory(long id, TextKey localizationKey) {
        this.id = id;
        this.localizationKey = localizationKey;
    }

    public long getId() {
        return id;
    }

    public TextKey getLocalizationKey() {
        return localizationKey;
    }


    /**
     * Returns the first constant whose id equals the argument, or null for an unknown id, so
     * callers must check. For example, -1100 gives SYSTEM_CATEGORY_MOVIES_PURCHASED and -1 gives
     * null.
     */
    public static SystemCategory fromID(long id) {
        for (SystemCategory value : values()) {
            if (value.getId() == id) {
                return value;
            }
        }
        return null;
    }
}
