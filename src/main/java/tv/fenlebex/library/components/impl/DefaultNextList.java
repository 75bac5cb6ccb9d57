package tv.fenlebex.library.components.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.DefaultNextListInterface;
import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;

/**
 * A page of a list answer: {"list": [...], "next": "link of the next page, or absent"}. The
 * entries are typed by the subclass's createFromJsonArray when the list is first read.
 */
public abstract class DefaultNextList<E> implements DefaultNextListInterface {

    @SerializedName("list")
    private JsonElement items;

    @SerializedName("next")
    private String next;

    private transient List list;

    @Override
    public List<E> getList() {
        if (list == null && items != null) {
            try {
                createFromJsonArray(items.toString());
            } catch (MethodNotSupportedException e) {
                // a subclass declaring DefaultNextList<Entry> gets its entries typed as Entry
                Type superType = getClass().getGenericSuperclass();
                Type entryType = superType instanceof ParameterizedType
                        ? ((ParameterizedType) superType).getActualTypeArguments()[0] : Object.class;
                list = new Gson().fromJson(items, TypeToken.getParameterized(List.class, entryType).getType());
            }
        }
        if (list == null) {
            list = new ArrayList();
        }
        return (List<E>) list;
    }

    public void setList(List list) {
        this.list = list;
    }

    @Override
    public void addToList(List entries) {
        if (entries != null) {
            getList().addAll(entries);
        }
    }

    @Override
    public String getNextPageLink() {
        return next;
    }

    public abstract List<Image> getImages();
}
