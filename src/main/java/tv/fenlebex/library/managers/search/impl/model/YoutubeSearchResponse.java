package tv.fenlebex.library.managers.search.impl.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of the YouTube Data API search.
 */
public class YoutubeSearchResponse {

    @SerializedName("items")
    private ArrayList<YoutubeSearchItem> items;

    public ArrayList<YoutubeSearchItem> getItems() {
        return items;
    }
}
