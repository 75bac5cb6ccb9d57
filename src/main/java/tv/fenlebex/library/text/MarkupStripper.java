package tv.fenlebex.library.text;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarkupStripper {

    // Regex patterns and their replacements, applied in insertion order
    private static final Map<String, String> replacements
            = new LinkedHashMap<>();

    static {
        // Lazy quantifiers stop at the first closing tag. Since '.' does not match line breaks, a
        // span split across lines is left untouched.
        replacements.put("<tspan.*?>(.*?)</tspan>", "$1");
        replacements.put("<tbreak/>", "\n");
        replacements.put("<tbreak></tbreak>", "\n");
        replacements.put("<bs:br/>", "\n");
        replacements.put("&amp;", "&");
        replacements.put("&nbsp;", " ");
        replacements.put("&quot;", "'");
        replacements.put("&#xe7;", "ç");
        replacements.put("&#xe3;", "ã");
        replacements.put("&#xf3;", "ó");
        replacements.put("&#xe1;", "á");
        replacements.put("&#xe9;", "é");
        replacements.put("&#xed;", "í");
        replacements.put("&#xea;", "ê");
        replacements.put("&#xc9;", "É");
        replacements.put("<bs:.*?>(.*?)</bs.*?>", "$1");
    }

    /**
     * Null input returns null. Patterns run in insertion order, each on the previous result, so
     * "&amp;nbsp;" becomes "&nbsp;" and then a single space.
     */
    public static String stripMarkup(String s) {
        if (s == null) {
            return null;
        }

        for (String pattern : replacements.keySet()) {
            s = s.replaceAll(pattern, replacements.get(pattern));
        }
        return s;
    }
}
