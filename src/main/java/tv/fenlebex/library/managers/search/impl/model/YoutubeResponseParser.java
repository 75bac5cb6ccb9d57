package tv.fenlebex.library.managers.search.impl.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import tv.fenlebex.library.messages.Logger;

/**
 * Reads the body of a YouTube Data API search; a body that is no such answer gives null.
 */
public class YoutubeResponseParser {

    public static YoutubeSearchResponse parse(String json) {
        try {
            return new Gson().fromJson(json, YoutubeSearchResponse.class);
        } catch (JsonParseException e) {
            Logger.error("YoutubeResponseParser", "Cannot parse youtube search response", e);
            return null;
        }
    }
}
