/*
 * Holds the bare field list, without surrounding braces, that ContentQuery puts inside its content
 * selection: basic descriptive fields, the new and favourite flags, and purchase status.
 */
package tv.fenlebex.library.managers.vod.api.query.library;

public class ContentSummaryFields {
    public static String text =
            "  id\n"
                    + "  type\n"
                    + "  title\n"
                    + "  ageRating\n"
                    + "  isFavorite\n"
                    + "  isNew\n"
                    + "  poster\n"
                    + "  background\n"
                    + "  purchaseInfo {\n"
                    + "    status\n"
                    + "  }";
}
