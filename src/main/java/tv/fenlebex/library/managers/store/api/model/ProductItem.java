/*
 * A Gson model for one entry in a product's item list, identified by id and typed with
 * ProductType.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductItem implements Serializable {
    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "type")
    private ProductType type;

    public String getId() {
        return id;
    }

    public ProductType getType() {
        return type;
    }
}
