/*
 * Builds a one-line metadata string from a MetadataSource and an optional list of labels. The
 * caller's labels come first, then the duration with a localized short minutes unit, then the age
 * rating with a localized prefix, then the comma-joined genres. The locale and texts come from the
 * LocalizationManager singleton.
 */
package tv.fenlebex.video.detail.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.strings.TextKey;

public class MetadataFormatter {

    public MetadataFormatter() {
    }

    /**
     * Parts that come out empty are skipped, so separators never double up. For example, labels
     * ["HD"], duration 95, rating 12 and genres [Drama, Crime] give "HD", "95 <unit>",
     * "<prefix>12" and "Drama, Crime", joined by the bold middle dot.
     */
    public static String formatMetadata(ArrayList<String> labels, MetadataSource data) {
        // StringUtils.join returns null for a null list, and isNotEmpty(null) is false, so a null
        // genre list simply drops that part.
        String genres = StringUtils.join(data.getGenres(), ", ");
        int minutes = data.getDuration();
        Locale locale = LocalizationManager.getInstance().getLocale();
        String duration = "";
        if(minutes > 0) {
            duration = String.format(locale, "%d %s", new Object[]{ Integer.valueOf(minutes), 
            		LocalizationManager.getInstance().get(TextKey.BEETV_TIME_MINUTES_SHORT, String.class) });
        }

        String ageRating = "";
        if(data.getAgeRating() != null && data.getAgeRating().intValue() > 0) {
            ageRating = String.format(locale, "%s%d", 
            		LocalizationManager.getInstance().get(TextKey.BEETV_AGE_RATING_PREFIX, String.class), data.getAgeRating());
        }

        ArrayList<String> parts = new ArrayList<String>();
        if(labels != null && labels.size() > 0) {
            parts.addAll(labels);
        }

        if(StringUtils.isNotEmpty(duration)) {
            parts.add(duration);
        }

        if(StringUtils.isNotEmpty(ageRating)) {
            parts.add(ageRating);
        }

        if(StringUtils.isNotEmpty(genres)) {
            parts.add(genres);
        }

        // The separator is HTML markup, so the dot only shows where the text is rendered as HTML.
        return StringUtils.join(parts, " <b>&middot;</b> ");
    }

    public interface MetadataSource {
        int getDuration();

        Integer getAgeRating();

        List<String> getGenres();
    }
}
