/*
 * Middle layer of a category reply, holding the single VodCategory under the category key.
 */
package tv.fenlebex.library.managers.vod.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CategoryData implements Serializable {
    @SerializedName("category")
    private VodCategory category;

    public VodCategory getCategory() {
        return category;
    }
}
