package tv.fenlebex.library.managers.vod.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the single root category under the data object.
 */
public class CategoryData {
    @SerializedName("category")
    private VodCategory category;

    public VodCategory getCategory() {
        return category;
    }
}
