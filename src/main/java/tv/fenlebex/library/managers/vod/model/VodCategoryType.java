/*
 * Names the built-in VOD category kinds, each paired with a lowercase string, and finds a kind
 * again from that string.
 */
package tv.fenlebex.library.managers.vod.model;

public enum VodCategoryType {
    RECOMMENDED("recommended"),
    FAVORITE("favorite"),
    MY_CONTENT("my-content"),
    MOST_WATCHED("most-watched"),
    MOST_PURCHASED("most-purchased"),
    LANGUAGE_DE("de"),
    LAST("last"),
    NEW("new"),
    TOP("top"),
    ALL("all"),
    STORE_CATEGORIES("store-categories"),;
    private final String type;

    public final String getAsString() {
        return type;
    }

    VodCategoryType(String type) {
        this.type = type;
    }

    /**
     * Case-sensitive linear search over all constants: "my-content" returns MY_CONTENT, while
     * "My-Content", an unknown string or null all return null.
     */
    public static VodCategoryType getTypeForName(String name) {
        for (VodCategoryType type : values()) {
            if(type.getAsString().equals(name)) return type;
        }
        return null;
    }
}
