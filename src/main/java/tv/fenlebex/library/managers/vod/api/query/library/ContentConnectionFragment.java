/*
 * Holds the contentConnection selection that CategoryQuery puts inside its category field,
 * fetching the summary fields and purchase status of the category's contents.
 */
package tv.fenlebex.library.managers.vod.api.query.library;

public class ContentConnectionFragment {
    /**
     * The page size is fixed at 10000 here, unlike CategoriesTemplate, whose page size comes from
     * the caller.
     */
    public static String text =
            " contentConnection(first: 10000) {\n"
                    + "      contents {\n"
                    + "        id\n"
                    + "        type\n"
                    + "        title\n"
                    + "        ageRating\n"
                    + "        isFavorite\n"
                    + "        poster\n"
                    + "        background\n"
                    + "        purchaseInfo {\n"
                    + "            status\n"
                    + "        }\n"
                    + "      }\n"
                    + "    }";
}
