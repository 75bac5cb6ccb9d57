/*
 * Static helpers that turn configuration text into typed values, copy JSON objects into maps, read
 * streams, and format dates and language codes. fillMap drives the typed parsing. With parseVal
 * set, each JSON value goes through parseValue, which tries integer, then bracketed list, then
 * boolean, unless its prefixed key is listed in skipParseKeys.
 */
package tv.fenlebex.library.messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DateUtils2 {

    /**
     * Full keys, prefix included, whose values stay raw text; without this, a value such as "0012"
     * would become the integer 12 and lose its leading zeros.
     */
    private static final Set<String> skipParseKeys = new HashSet<String>();

    static {
        skipParseKeys.add("local.NEW_USER_SYSTEM_PIN");
    }

    public static boolean isInteger(String strVal) {
        try {
            Integer.parseInt(strVal);
            return true;
        } catch (NumberFormatException e) {
        }

        return false;
    }

    public static int parseInt(String strVal) throws NumberFormatException {
        return Integer.parseInt(strVal);
    }

    public static boolean isBoolean(String strVal) {
        return "true".equals(strVal) || "false".equals(strVal);
    }

    public static boolean parseBoolean(String strVal) throws NumberFormatException {

        if (!isBoolean(strVal)) {
            throw new NumberFormatException("Value " + strVal + " cannot parse to boolean.");
        }

        return Boolean.parseBoolean(strVal);
    }

    public static boolean isArray(String strVal) {
        return strVal.indexOf("[") == 0 && strVal.indexOf("]") == strVal.length() - 1;
    }

    public static List<String> parseArray(String strVal) throws NumberFormatException {

        if (!isArray(strVal)) {
            throw new NumberFormatException("Value " + strVal + " cannot parse to array.");
        }

        // Brackets and all whitespace are stripped before splitting: "[a, b c]" gives ["a", "bc"],
        // and "[]" gives a one-element list holding an empty string. The returned list is
        // fixed-size.
        return Arrays.asList(strVal.replaceAll("\\[|\\]|\\s", "").split(","));

    }


    public static Object parseValue(Object val) {

        if (val instanceof String) {
            String strVal = (String) val;
            // Each string takes the first type that matches: "true" and "false" become Boolean,
            // while "TRUE" stays a string.
            if (isInteger(strVal)) {
                val = parseInt(strVal);
            } else if (isArray(strVal)) {
                val = parseArray(strVal);
            } else if (isBoolean(strVal)) {
                val = parseBoolean(strVal);
            }
        }

        return val;
    }

    public static String readStream(InputStream is) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();

        String line;

        // Lines are joined with no separator, so line breaks are lost; the stream is read with the
        // platform default charset and left open.
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

    public static String lastSegment(String uri) {
        // Yields the text after the last slash only if that slash is past index 0: "a/b/c" gives
        // "c" and "a/" gives "", while "/c" or a string with no slash gives null.
        return uri != null && uri.lastIndexOf("/") > 0 ? uri.substring(uri.lastIndexOf("/") + 1) : null;
    }

    public static <K, V> void fillMap(Map<K, V> map, JSONObject json, String prefix, boolean checkOverwrite, boolean parseVal) throws Exception {

        if (json == null) {
            throw new Exception("JSONObject is null!!");
        }

        if (prefix == null) {
            prefix = "";
        }

        if (map == null) {
            throw new IllegalArgumentException("Map is null!!");
        }

        for (Iterator iterator = json.keys(); iterator.hasNext(); ) {
            Object k = iterator.next();

            // existing keys are kept unless overwriting is allowed
            if (!checkOverwrite && map.containsKey(prefix + k)) {
                continue;
            }

            Object value = json.get((String) k);

            if (parseVal && !skipParseKeys.contains(prefix + k)) {
                value = parseValue(value);
            }

            // These casts are unchecked; every key is a prefix + name string, so K must accept
            // String.
            map.put((K) (prefix + k), (V) value);
        }
    }

    public static String format(String dateFormat, Date date) {
        return new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(date);
    }

    public static Date parseDate(String dateFormat, String value) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Date date = null;
        try {
            date = format.parse(value);
        } catch (Exception e) {
        }

        return date;
    }

    public static String toIso2Language(String iso3) {

        if (iso3 != null && iso3.length() == 3 && !iso3.equals("und")) {

            // Scans every ISO language in turn: "eng" maps to "en", and codes with no match come
            // back unchanged.
            for (String iso2Lang : Locale.getISOLanguages()) {
                Locale locale = new Locale(iso2Lang);
                if (iso3.equalsIgnoreCase(locale.getISO3Language())) {
                    return iso2Lang;
                }

            }

        }

        return iso3;
    }
}
