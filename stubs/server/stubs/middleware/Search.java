/*
 * Stand-in for the operator's middleware (a server that can't be had here): search. The
 * middleware's own search over channels, programmes and VOD titles, and the outside search APIs
 * the client calls (a video search, a web custom search, a film database), served on this same
 * loopback server under /youtube/v3/search, /customsearch/v1 and /omdb/. Answers are computed
 * from the query and the state.
 */
package stubs.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.middleware.Middleware.Fail;
import stubs.middleware.Middleware.Reply;
import stubs.middleware.Middleware.Req;

final class Search {

    private Search() {
    }

    /** GET search?query&search_type=LIVE_TV|EPG|VOD[&search_criteria=CAST,DESCRIPTION,GENRE,NAME]. */
    static JsonArray mw(State s, JsonObject user, String query, String type, String criteria) {
        if (query == null || query.trim().isEmpty()) {
            throw new Fail(400, 400, "query missing", "IllegalArgumentException");
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<String> by = Arrays.asList((criteria == null || criteria.isEmpty() ? "CAST,DESCRIPTION,GENRE,NAME" : criteria).split(","));
        int maxAge = user.get("ageRating").getAsInt();
        long now = System.currentTimeMillis();
        JsonArray results = new JsonArray();
        if ("LIVE_TV".equals(type) || "EPG".equals(type)) {
            boolean live = "LIVE_TV".equals(type);
            for (JsonObject p : s.programmes.values()) {
                boolean airing = p.get("start").getAsLong() <= now && p.get("end").getAsLong() > now;
                String channelName = s.channels.get(p.get("channelId").getAsString()).get("name").getAsString();
                boolean hit = by.contains("NAME") && (has(p.get("title"), q) || live && channelName.toLowerCase(Locale.ROOT).contains(q))
                        || by.contains("DESCRIPTION") && has(p.get("description"), q)
                        || by.contains("GENRE") && has(p.get("genres"), q)
                        || by.contains("CAST") && (has(p.get("actors"), q) || has(p.get("directors"), q));
                if (hit && airing == live && (live || p.get("end").getAsLong() > now - State.DAY)
                        && (maxAge == 0 || p.get("ageRating").getAsInt() <= maxAge)) {
                    JsonObject r = new JsonObject();
                    r.addProperty("type", "PROGRAM");
                    r.add(live ? "liveTv" : "program", p);
                    results.add(r);
                }
            }
        } else if ("VOD".equals(type)) {
            for (JsonObject t : s.titles.values()) {
                boolean hit = by.contains("NAME") && has(t.get("title"), q)
                        || by.contains("DESCRIPTION") && has(t.get("description"), q)
                        || by.contains("GENRE") && has(t.get("genres"), q)
                        || by.contains("CAST") && (has(t.get("cast"), q) || has(t.get("directors"), q));
                if (hit && (maxAge == 0 || t.get("ageRating").getAsInt() <= maxAge)) {
                    JsonObject r = new JsonObject();
                    r.addProperty("type", "INFO");
                    r.add("contentInfo", contentInfo(s, t));
                    results.add(r);
                }
            }
        } else {
            throw new Fail(400, 400, "search_type must be LIVE_TV, EPG or VOD", "IllegalArgumentException");
        }
        return results;
    }

    private static JsonObject contentInfo(State s, JsonObject t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Rest.contentInfoId(t));
        o.add("title", t.get("title"));
        o.addProperty("poster", s.base + "/images/poster/" + t.get("id").getAsString() + ".png");
        o.add("ageRating", t.get("ageRating"));
        JsonObject details = new JsonObject();
        details.add("description", t.get("description"));
        details.add("year", t.get("year"));
        details.add("genres", t.get("genres"));
        o.add("details", details);
        return o;
    }

    private static boolean has(JsonElement e, String q) {
        if (e == null || e.isJsonNull()) {
            return false;
        }
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (has(x, q)) {
                    return true;
                }
            }
            return false;
        }
        return e.getAsString().toLowerCase(Locale.ROOT).contains(q);
    }

    /** The outside APIs: video search, custom web search, film database, and the pages they link. */
    static Reply outside(State s, Req req) {
        String q = req.query.get(req.path.startsWith("/omdb") ? "t" : "q");
        if (req.path.startsWith("/web/")) {
            return Reply.text("<html><body><h1>" + req.path.substring(5) + "</h1></body></html>", "text/html; charset=utf-8");
        }
        if (q == null || q.trim().isEmpty()) {
            throw new Fail(400, 400, "query missing", "IllegalArgumentException");
        }
        String slug = State.slug(q);
        if (req.path.equals("/youtube/v3/search")) {
            // Only the key is checked here; the part parameter, which the real YouTube Data API
            // search requires, is neither checked nor used.
            requireKey(req);
            int max = Math.min(50, req.intParam("maxResults", 5));
            JsonArray items = new JsonArray();
            String[] kinds = {"trailer", "interview", "review", "behind the scenes", "clip", "soundtrack"};
            // At most six items come back, one for each entry in kinds, even when maxResults asks
            // for more; the real search can return up to 50.
            for (int i = 0; i < Math.min(max, kinds.length); i++) {
                JsonObject id = new JsonObject();
                id.addProperty("kind", "youtube#video");
                id.addProperty("videoId", slug + "-" + (i + 1));
                JsonObject thumbs = new JsonObject();
                for (String size : new String[] {"default", "medium", "high"}) {
                    JsonObject t = new JsonObject();
                    t.addProperty("url", s.base + "/images/video/" + slug + "-" + (i + 1) + "-" + size + ".png");
                    thumbs.add(size, t);
                }
                JsonObject snippet = new JsonObject();
                snippet.addProperty("publishedAt", "2020-01-0" + (i + 1) + "T10:00:00.000Z");
                snippet.addProperty("title", q.trim() + " - " + kinds[i]);
                snippet.addProperty("description", "A " + kinds[i] + " about " + q.trim() + ".");
                snippet.add("thumbnails", thumbs);
                JsonObject item = new JsonObject();
                item.addProperty("kind", "youtube#searchResult");
                item.add("id", id);
                item.add("snippet", snippet);
                items.add(item);
            }
            // The body holds only kind and items, without the pageInfo and paging tokens the real
            // search response carries.
            JsonObject body = new JsonObject();
            body.addProperty("kind", "youtube#searchListResponse");
            body.add("items", items);
            return Reply.json(body, 300);
        }
        if (req.path.equals("/customsearch/v1")) {
            requireKey(req);
            if (req.query.get("cx") == null || req.query.get("cx").isEmpty()) {
                throw new Fail(400, 400, "cx missing", "IllegalArgumentException");
            }
            JsonArray items = new JsonArray();
            for (int i = 1; i <= Math.min(10, req.intParam("num", 10)); i++) {
                JsonObject image = new JsonObject();
                image.addProperty("thumbnailLink", s.base + "/images/web/" + slug + "-" + i + ".png");
                JsonObject item = new JsonObject();
                item.addProperty("title", q.trim() + " - page " + i);
                item.addProperty("link", s.base + "/web/" + slug + "/" + i);
                item.add("image", image);
                items.add(item);
            }
            // The body holds only items, without the queries and searchInformation objects the
            // real Custom Search JSON API returns.
            JsonObject body = new JsonObject();
            body.add("items", items);
            return Reply.json(body, 300);
        }
        // The apikey parameter is never checked here, while the real OMDb API turns away a request
        // without one.
        for (JsonObject t : s.titles.values()) {
            if (t.get("title").getAsString().equalsIgnoreCase(q.trim())) {
                JsonObject body = new JsonObject();
                body.addProperty("Title", t.get("title").getAsString());
                body.addProperty("Year", t.get("year").getAsString());
                body.addProperty("Plot", t.get("description").getAsString());
                // The imdbID is made from a hash of the title's id, so it names no real entry.
                body.addProperty("imdbID", String.format(Locale.ROOT, "tt%07d", Math.abs(t.get("id").getAsString().hashCode()) % 10000000));
                body.addProperty("imdbRating", t.get("rating").getAsString());
                body.addProperty("Poster", s.base + "/images/poster/" + t.get("id").getAsString() + ".png");
                body.addProperty("Response", "True");
                return Reply.json(body, 3600);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("Response", "False");
        body.addProperty("Error", "Movie not found!");
        return Reply.json(body, 3600);
    }

    private static void requireKey(Req req) {
        String key = req.query.get("key");
        if (key == null || key.isEmpty()) {
            throw new Fail(403, 403, "key missing", "ForbiddenException");
        }
    }
}
