/*
 * Holds the selection set for the content query: every result spreads contentFields, a Video adds
 * mediaFields, and a VideoCollection repeats both for each of its videos, so both fragment
 * definitions must accompany it.
 */
package tv.fenlebex.library.managers.vod.api.query.content;

public class CollectionFieldsFragment {
    public static String text =
            "...contentFields "
                    + "... on Video {"
                    + "   ...mediaFields "
                    + "}"
                    + "... on VideoCollection { "
                    + "\t videos { "
                    + "\t\t ...contentFields "
                    + "\t\t... on Video { "
                    + "\t\t\t  ...mediaFields "
                    + "\t\t } "
                    + "\t } "
                    + "}";
}
