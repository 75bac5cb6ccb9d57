/*
 * Holds a GraphQL selection that requests categories with id, title, tag, poster, ageRating and
 * isLeaf, nested through six subcategories levels for seven levels in all; the deepest level asks
 * for no subcategories, so categories below it are not returned.
 */
package tv.fenlebex.library.managers.vod.graphql.query.library;

public class CategoriesFragment {
    /**
     * The tabs and spaces are only whitespace to GraphQL. Fetching one more level needs another
     * subcategories block and one more closing brace, keeping the braces balanced.
     */
    public static String categoriesFragment = "categories { " +
            "\t\t\tid \t\t\ttitle \t\t\ttag \t\t\tposter \t\t\tageRating \t\t\tisLeaf \t\t\tsubcategories { " +
            "\t\t\t\tid \t\t\t\ttitle \t\t\t\ttag \t\t\t\tposter \t\t\t\tageRating \t\t\t\tisLeaf \t\t\t\tsubcategories { " +
            "\t\t\t\t\tid \t\t\t\t\ttitle \t\t\t\t\ttag \t\t\t\t\tposter \t\t\t\t\tageRating \t\t\t\t\tisLeaf \t\t\t\t\tsubcategories { " +
            "\t\t\t\t\t\tid \t\t\t\t\t\ttitle \t\t\t\t\t\ttag \t\t\t\t\t\tposter \t\t\t\t\t\tageRating \t\t\t\t\t\tisLeaf \t\t\t\t\t\tsubcategories { " +
            "\t\t\t\t\t\t\tid \t\t\t\t\t\t\ttitle \t\t\t\t\t\t\ttag \t\t\t\t\t\t\tposter \t\t\t\t\t\t\tageRating \t\t\t\t\t\t\tisLeaf \t\t\t\t\t\t\tsubcategories { " +
            "\t\t\t\t\t\t\t\tid \t\t\t\t\t\t\t\ttitle \t\t\t\t\t\t\t\ttag \t\t\t\t\t\t\t\tposter \t\t\t\t\t\t\t\tageRating \t\t\t\t\t\t\t\tisLeaf \t\t\t\t\t\t\t\tsubcategories { " +
            "\t\t\t\t\t\t\t\t\tid \t\t\t\t\t\t\t\t\ttitle \t\t\t\t\t\t\t\t\ttag \t\t\t\t\t\t\t\t\tposter \t\t\t\t\t\t\t\t\tageRating \t\t\t\t\t\t\t\t\tisLeaf " +
            "\t\t\t\t\t\t\t\t} " +
            "\t\t\t\t\t\t\t} " +
            "\t\t\t\t\t\t} " +
            "\t\t\t\t\t} " +
            "\t\t\t\t} " +
            "\t\t\t} " +
            "\t\t}";
}
