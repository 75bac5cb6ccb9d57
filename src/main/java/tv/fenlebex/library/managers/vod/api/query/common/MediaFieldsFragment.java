/*
 * Holds the GraphQL fragment definition mediaFields on the Video type. CollectionFieldsFragment
 * spreads it for single videos and for each video in a collection, and ContentCollectionQuery
 * appends it after the content fragment.
 */
package tv.fenlebex.library.managers.vod.api.query.common;

public class MediaFieldsFragment {
    /**
     * For each media it requests purchase info with the same price layout as contentFields, plus
     * the audio, subtitle, quality and 3D fields. It also asks for two resource lists,
     * mediaResources and trailerResources, which request the identical set of playback fields.
     */
    public static String text =
            "fragment mediaFields on Video {\n" + "  medias {\n" + "    id\n" + "    purchaseInfo {\n" + "      validTill\n" + "      status\n" + "      priceInfo {\n" + "        minPrice {\n" + "          currency\n" + "          currencySymbol\n" + "          value\n" + "        }\n" + "        maxPrice {\n" + "          currency\n" + "          currencySymbol\n" + "          value\n" + "        }\n" + "        minPayPoints {\n" + "          currency\n" + "          currencySymbol\n" + "          value\n" + "        }\n" + "        maxPayPoints {\n" + "          currency\n" + "          currencySymbol\n" + "          value\n" + "        }\n" + "      }\n" + "      subscriptionIds\n" + "      productIds\n" + "      purchasedProductIds\n" + "    }\n" + "    audios\n" + "    subtitles\n" + "    quality\n" + "    is3D\n" + "    mediaResources {\n" + "      src\n" + "      profiles\n" + "      protocolStack\n" + "      signOauth\n" + "      duration\n" + "      offset\n" + "      capabilities\n" + "      oTag\n" + "    }\n" + "    trailerResources {\n" + "      src\n" + "      profiles\n" + "      protocolStack\n" + "      signOauth\n" + "      duration\n" + "      offset\n" + "      capabilities\n" + "      oTag\n" + "    }\n" + "  }\n" + "}";
}
