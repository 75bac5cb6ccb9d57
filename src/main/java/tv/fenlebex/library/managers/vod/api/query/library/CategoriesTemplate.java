/*
 * Supplies the categories selection that VodLibraryQuery places inside vodLibrary. It asks for
 * each category's metadata and a first page of its contents, with a brief set of content fields
 * and purchase status.
 */
package tv.fenlebex.library.managers.vod.api.query.library;

// %COUNT% is replaced with the number of contents requested per category.
public class CategoriesTemplate {
    /**
     * VodLibraryQuery substitutes the placeholder with String.valueOf(count), so setCount(20)
     * yields contentConnection(first: 20).
     */
    public static String text = "" +
            "categories { " +
            "\t\t\tid " +
            "\t\t\ttitle " +
            "\t\t\ttag " +
            "\t\t\tposter " +
            "\t\t\tageRating " +
            "\t\t\tisLeaf " +
            "\t\t\tcontentConnection(first: %COUNT%) { " +
            "\t\t\tcontents {\n" +
            "\t\t\t\tid " +
            "\t\t\t\ttype " +
            "\t\t\t\ttitle " +
            "\t\t\t\tageRating " +
            "\t\t\t\tisFavorite " +
            "\t\t\t\tposter " +
            "\t\t\t\tbackground " +
            "\t\t\t\tcontentInfoId " +
            "\t\t\t\tpurchaseInfo { " +
            "\t\t\t\t    status " +
            "\t\t\t\t} " +
            "\t\t\t} " +
            "\t\t}" +
            "\t}";
}
