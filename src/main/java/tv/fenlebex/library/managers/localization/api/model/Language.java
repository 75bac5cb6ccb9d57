package tv.fenlebex.library.managers.localization.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;

/**
 * Represents an application language by its name and language code.
 */
@SuppressWarnings("serial")
public class Language implements Serializable {

    /**
     * Splits on '_' into language, country and variant, e.g. "pt_BR" gives language "pt" and
     * country "BR". More than three parts throws IllegalArgumentException.
     */
    public static Locale toLocale(String localeString) {
        String[] parts = localeString.split("_");
        switch (parts.length) {
            case 1:
                return new Locale(parts[0]);
            case 2:
                return new Locale(parts[0], parts[1]);
            case 3:
                return new Locale(parts[0], parts[1], parts[2]);
            default:
                throw new IllegalArgumentException("Invalid locale: " + localeString);
        }
    }


    /** The language name */
    @SerializedName("name")
    private String name;

    /** The language code */
    @SerializedName("isoCode")
    private String isoCode;

    @SerializedName("label")
    private String label;



    /**
     * Instantiates a new language from its code, named in the current locale
     *
     * @param isoCode
     *         The language code, optionally followed by country and variant separated by '_'
     */
    public Language(final String isoCode) {
        // The name is the display name in the manager's locale at construction and does not follow
        // later language changes. The label starts as the same text.
        name = toLocale(isoCode).getDisplayName(LocalizationManager.getInstance().getLocale());
        this.isoCode = isoCode;
        this.label = name;
    }

    /**
     * @return The language name
     */
    public String getName() {
        return name;
    }


    /**
     * @return The language code
     */
    public String getIsoCode() {
        return isoCode;
    }
}
