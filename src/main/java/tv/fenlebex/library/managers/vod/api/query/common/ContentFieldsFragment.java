/*
 * Holds the GraphQL fragment definition contentFields on the Content type. ContentCollectionQuery
 * appends it after its operation so that the ...contentFields spreads in CollectionFieldsFragment
 * can resolve.
 */
package tv.fenlebex.library.managers.vod.api.query.common;

public class ContentFieldsFragment {
    /**
     * Besides the plain fields, it asks for the imdb rating pair and for purchase info whose four
     * price entries each return currency, currencySymbol and value. The text ends at the
     * fragment's closing brace with no trailing newline.
     */
    public static String text =
            "fragment contentFields on Content {\n" + "  id\n" + "  type\n" + "  title\n" + "  ageRating\n" + "  isFavorite\n" + "  isNew\n" + "  poster\n" + "  background\n" + "  shareLink\n" + "  description\n" + "  runtimeInMinutes\n" + "  year\n" + "  releaseDate\n" + "  metascore\n" + "  tomatoRating\n" + "  directors\n" + "  cast\n" + "  writers\n" + "  countries\n" + "  genres\n" + "  userRating\n" + "  imdb {\n" + "    rating\n" + "    totalVotes\n" + "  }\n" + "  contentInfoId\n" + "  purchaseInfo {\n" + "    validTill\n" + "    status\n" + "    priceInfo {\n" + "      minPrice {\n" + "        currency\n" + "        currencySymbol\n" + "        value\n" + "      }\n" + "      maxPrice {\n" + "        currency\n" + "        currencySymbol\n" + "        value\n" + "      }\n" + "      minPayPoints {\n" + "        currency\n" + "        currencySymbol\n" + "        value\n" + "      }\n" + "      maxPayPoints {\n" + "        currency\n" + "        currencySymbol\n" + "        value\n" + "      }\n" + "    }\n" + "    subscriptionIds\n" + "    productIds\n" + "    purchasedProductIds\n" + "  }\n" + "}";
}
