/*
 * Builds a label-to-value map of a program's countries, release year, directors and actors. The
 * labels are translated from text keys, and fields that are null are left out.
 */
package tv.fenlebex.mycontent.v2.mapper;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.localization.api.LocalizationApi;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.strings.TextKey;

public class DetailsMapper {
    public HashMap<String, String> buildDetails(Program program) {
        // LinkedHashMap keeps the display order country, release date, director, cast, even though
        // callers only see the HashMap type.
        final LinkedHashMap<String, String> result = new LinkedHashMap<>();
        final LocalizationApi localization = LocalizationManager.getInstance();

        if (program.getCountries() != null) {
            // Countries are joined with ", ", so two entries "FR" and "IT" become "FR, IT".
            result.put(localization.translate(TextKey.BEETV_PROGRAM_COUNTRY.getKey()), TextUtils.join(", ", program.getCountries()));
        }

        if (program.getYear() != null) {
            result.put(localization.translate(TextKey.BEETV_PROGRAM_RELEASE_DATE.getKey()), program.getYear());
        }

        if (program.getDirectors() != null) {
            result.put(localization.translate(TextKey.BEETV_CONTENT_OPTION_DIRECTOR.getKey()), program.getDirectors());
        }

        if (program.getActors() != null) {
            result.put(localization.translate(TextKey.BEETV_CONTENT_OPTION_CASTING.getKey()), program.getActors());
        }

        return result;
    }
}
