/*
 * Outermost wrapper of a category reply, shaped as data, then category, then the category tree.
 */
package tv.fenlebex.library.managers.vod.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CategoryResponse implements Serializable {
    @SerializedName("data")
    private CategoryData data;

    public CategoryData getData() {
        return data;
    }
}
