/*
 * Stand-in for the operator's middleware (a server that can't be had here): the VOD GraphQL
 * endpoint. A small GraphQL reader (selection sets, arguments, named fragments, inline fragments
 * on Video / VideoCollection) evaluated over the VOD library of the state: root fields
 * vodLibrary(contentFilter, categoryFilter){categories}, category(filter, id) and
 * content(filter, id, categoryId), with contentConnection(first: N) on categories. A field
 * the library does not have is a query error, as on a real GraphQL server.
 */
package stubs.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads a query text with a hand-written tokenizer, where next re-reads the current token through
 * peek and moves pos to the tokenEnd that peek records, and keeps each named fragment by name for
 * later spreads. For each root field it then builds the full JSON value from the state and cuts it
 * down to the selected fields through project and select. rootValue replaces the shared filter for
 * every root field, and category and resources read it while nodes are built, so category contents
 * are limited by age rating and media resources by protocol. Any error of reading or evaluating is
 * thrown as a QueryException.
 */
final class GraphQL {

    static final class QueryException extends RuntimeException {
        QueryException(String message) {
            super(message);
        }
    }

    /** A field, a fragment spread (name only) or an inline fragment (on, no name). */
    private static final class Sel {
        String name;
        String on;
        boolean spread;
        Map<String, Object> args = new LinkedHashMap<>();
        List<Sel> selections;
    }

    private static final String[][] SYSTEM = {
            {"RECOMMENDED", "recommended", "Recommended"}, {"FAVORITE", "favorite", "Favourites"}, {"MY_CONTENT", "my-content", "My films"},
            {"MOST_WATCHED", "most-watched", "Most watched"}, {"MOST_PURCHASED", "most-purchased", "Most bought"},
            {"LANGUAGE_DE", "de", "In German"}, {"LAST", "last", "Latest"}, {"NEW", "new", "New"}, {"TOP", "top", "Top rated"},
            {"ALL", "all", "All films"}};

    private final State s;
    private String text;
    private int pos;
    private final Map<String, Sel> fragments = new HashMap<>();

    GraphQL(State state) {
        this.s = state;
    }

    // ---- reading -----------------------------------------------------------------------------

    JsonObject execute(String query, JsonObject profile) {
        text = query;
        pos = 0;
        fragments.clear();
        List<Sel> operation = null;
        while (peek() != null) {
            if (peek().equals("{")) {
                operation = selectionSet();
            } else if (peek().equals("query")) {
                // Unlike a GraphQL server, only an anonymous or named query is read here: a
                // mutation or subscription keyword falls through to the error below, variable
                // definitions after the name fail to parse, and execute takes no variables at all.
                next();
                if (!peek().equals("{")) {
                    next();
                }
                operation = selectionSet();
            } else if (peek().equals("fragment")) {
                next();
                Sel f = new Sel();
                f.name = next();
                expect("on");
                f.on = next();
                f.selections = selectionSet();
                fragments.put(f.name, f);
            } else {
                throw new QueryException("Unexpected '" + peek() + "'");
            }
        }
        if (operation == null) {
            throw new QueryException("No operation");
        }
        JsonObject data = new JsonObject();
        // When the text holds several operations, only the last one read is run, where a GraphQL
        // server would require an operation name to choose between them.
        for (Sel root : operation) {
            data.add(root.name, project(rootValue(root, profile), root.selections, profile));
        }
        return data;
    }

    private List<Sel> selectionSet() {
        expect("{");
        List<Sel> list = new ArrayList<>();
        while (!peek().equals("}")) {
            Sel sel = new Sel();
            if (peek().equals("...")) {
                next();
                if (peek().equals("on")) {
                    next();
                    sel.on = next();
                    sel.selections = selectionSet();
                } else {
                    sel.spread = true;
                    sel.name = next();
                }
            } else {
                // Aliases and directives are not read as a GraphQL server reads them: an alias
                // leaves its ':' to be taken as a field name, which select later rejects, and '@'
                // stops peek as an unexpected character.
                sel.name = next();
                if (peek().equals("(")) {
                    next();
                    while (!peek().equals(")")) {
                        String arg = next();
                        expect(":");
                        sel.args.put(arg, value());
                        if (peek().equals(",")) {
                            next();
                        }
                    }
                    next();
                }
                if (peek().equals("{")) {
                    sel.selections = selectionSet();
                }
            }
            list.add(sel);
            if (peek().equals(",")) {
                next();
            }
        }
        next();
        return list;
    }

    private Object value() {
        String t = next();
        if (t.equals("[")) {
            List<Object> list = new ArrayList<>();
            while (!peek().equals("]")) {
                list.add(value());
                if (peek().equals(",")) {
                    next();
                }
            }
            next();
            return list;
        }
        if (t.equals("{")) {
            Map<String, Object> map = new LinkedHashMap<>();
            while (!peek().equals("}")) {
                String key = next();
                expect(":");
                map.put(key, value());
                if (peek().equals(",")) {
                    next();
                }
            }
            next();
            return map;
        }
        if (t.startsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        return t;
    }

    private void expect(String t) {
        String got = next();
        if (!t.equals(got)) {
            throw new QueryException("Expected '" + t + "' but found '" + got + "'");
        }
    }

    private String next() {
        String t = peek();
        if (t == null) {
            throw new QueryException("Unexpected end of query");
        }
        pos = tokenEnd;
        return t;
    }

    private int tokenEnd;

    private String peek() {
        int i = pos;
        while (i < text.length() && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '#')) {
            if (text.charAt(i) == '#') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else {
                i++;
            }
        }
        if (i >= text.length()) {
            return null;
        }
        char c = text.charAt(i);
        int end;
        if (text.startsWith("...", i)) {
            end = i + 3;
        } else if ("{}()[]:,".indexOf(c) >= 0) {
            end = i + 1;
        } else if (c == '"') {
            // A string ends at the next double quote, with neither escape sequences nor block
            // strings as the GraphQL grammar has them, and value keeps the raw characters between
            // the quotes.
            end = text.indexOf('"', i + 1) + 1;
            if (end == 0) {
                throw new QueryException("Unterminated string");
            }
        } else {
            end = i;
            while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || "_-.".indexOf(text.charAt(end)) >= 0)) {
                end++;
            }
            if (end == i) {
                throw new QueryException("Unexpected character '" + c + "'");
            }
        }
        tokenEnd = end;
        return text.substring(i, end);
    }

    // ---- evaluating --------------------------------------------------------------------------

    /** A filter argument: age rating, protocols and profiles of media resources. */
    private static final class Filter {
        int ageRating;
        List<String> protocols;

        @SuppressWarnings("unchecked")
        Filter(Object arg) {
            if (arg instanceof Map) {
                Map<String, Object> f = (Map<String, Object>) arg;
                if (f.get("ageRating") != null) {
                    ageRating = Integer.parseInt(f.get("ageRating").toString());
                }
                if (f.get("mediaResourceProtocol") instanceof List) {
                    protocols = new ArrayList<>();
                    for (Object p : (List<Object>) f.get("mediaResourceProtocol")) {
                        protocols.add(p.toString().equals("MPEG_DASH") ? "mpd" : p.toString().toLowerCase(Locale.ROOT));
                    }
                }
            }
        }

        boolean allows(JsonObject title) {
            return ageRating <= 0 || title.get("ageRating").getAsInt() <= ageRating;
        }
    }

    private Filter filter;

    @SuppressWarnings("unchecked")
    private JsonElement rootValue(Sel root, JsonObject profile) {
        Object f = root.args.containsKey("contentFilter") ? root.args.get("contentFilter") : root.args.get("filter");
        filter = new Filter(f);
        if (root.name.equals("vodLibrary")) {
            JsonArray categories = new JsonArray();
            Object wanted = root.args.get("categoryFilter");
            List<Object> names = wanted instanceof List ? (List<Object>) wanted : Collections.<Object>singletonList("ALL");
            for (Object name : names) {
                if ("STORE_CATEGORIES".equals(name)) {
                    for (JsonElement c : s.seed.getAsJsonObject("vod").getAsJsonArray("categories")) {
                        categories.add(genreCategory(c.getAsJsonObject(), profile));
                    }
                } else {
                    for (String[] sys : SYSTEM) {
                        if (sys[0].equals(name)) {
                            categories.add(systemCategory(sys, profile));
                        }
                    }
                }
            }
            JsonObject library = new JsonObject();
            library.addProperty("__typename", "VodLibrary");
            library.add("categories", categories);
            return library;
        }
        String id = (String) root.args.get("id");
        if (root.name.equals("category")) {
            for (String[] sys : SYSTEM) {
                if (sys[1].equals(id)) {
                    return systemCategory(sys, profile);
                }
            }
            JsonObject c = findGenre(s.seed.getAsJsonObject("vod").getAsJsonArray("categories"), id);
            return c == null ? JsonNull.INSTANCE : genreCategory(c, profile);
        }
        if (root.name.equals("content")) {
            JsonObject title = findTitle(id);
            if (title == null) {
                return JsonNull.INSTANCE;
            }
            String categoryId = (String) root.args.get("categoryId");
            if (categoryId != null && categoryId.startsWith("c") && !State.stringSet(title.getAsJsonArray("categories")).contains(categoryId)
                    && findGenre(s.seed.getAsJsonObject("vod").getAsJsonArray("categories"), categoryId) == null) {
                return JsonNull.INSTANCE;
            }
            return content(title, title, profile);
        }
        throw new QueryException("Cannot query field '" + root.name + "' on type 'Query'");
    }

    /** A title or episode by its id, "cm-" + a media id, or "ci-" + a content-info id. */
    private JsonObject findTitle(String id) {
        if (id == null) {
            return null;
        }
        if (id.startsWith("ci-")) {
            return s.titles.get(id.substring(3));
        }
        if (id.startsWith("cm-")) {
            for (JsonObject v : s.videos()) {
                if (State.mediaIds(v).contains(id.substring(3))) {
                    return v;
                }
            }
            return null;
        }
        for (JsonObject v : s.videos()) {
            if (v.get("id").getAsString().equals(id)) {
                return v;
            }
        }
        return s.titles.get(id);
    }

    private JsonObject findGenre(JsonArray categories, String id) {
        for (int i = 0; categories != null && i < categories.size(); i++) {
            JsonObject c = categories.get(i).getAsJsonObject();
            if (c.get("id").getAsString().equals(id)) {
                return c;
            }
            JsonObject inner = findGenre(c.getAsJsonArray("subcategories"), id);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private JsonObject genreCategory(JsonObject c, JsonObject profile) {
        Set<String> ids = new java.util.HashSet<>();
        collectIds(c, ids);
        List<JsonObject> contents = new ArrayList<>();
        for (JsonObject t : s.titles.values()) {
            for (JsonElement cat : t.getAsJsonArray("categories")) {
                if (ids.contains(cat.getAsString())) {
                    contents.add(t);
                    break;
                }
            }
        }
        JsonArray subcategories = new JsonArray();
        JsonArray subs = c.getAsJsonArray("subcategories");
        for (int i = 0; subs != null && i < subs.size(); i++) {
            subcategories.add(genreCategory(subs.get(i).getAsJsonObject(), profile));
        }
        return category(c.get("id").getAsString(), c.get("title").getAsString(), "genre", contents, subcategories, profile);
    }

    private static void collectIds(JsonObject c, Set<String> into) {
        into.add(c.get("id").getAsString());
        JsonArray subs = c.getAsJsonArray("subcategories");
        for (int i = 0; subs != null && i < subs.size(); i++) {
            collectIds(subs.get(i).getAsJsonObject(), into);
        }
    }

    private JsonObject systemCategory(String[] sys, JsonObject profile) {
        long profileId = profile.get("idProfile").getAsLong();
        List<JsonObject> contents = new ArrayList<>();
        Set<String> favourites = State.setOf(s.favourites, profileId);
        for (JsonObject t : s.titles.values()) {
            boolean in;
            switch (sys[0]) {
                case "RECOMMENDED":
                    in = State.bool(t, "recommended", false);
                    break;
                case "FAVORITE":
                    in = isFavourite(t, favourites);
                    break;
                case "MY_CONTENT":
                    in = "PURCHASED".equals(state(t)) || bookmarked(t, profileId);
                    break;
                case "NEW":
                    in = State.bool(t, "isNew", false);
                    break;
                case "LANGUAGE_DE":
                    in = audios(t).contains("de");
                    break;
                default:
                    in = true;
            }
            if (in) {
                contents.add(t);
            }
        }
        String order = sys[0].equals("MOST_WATCHED") ? "watched" : sys[0].equals("MOST_PURCHASED") ? "purchased"
                : sys[0].equals("TOP") ? "rating" : sys[0].equals("LAST") ? "year" : null;
        if (order != null) {
            Collections.sort(contents, Rest.byNumber(order));
        }
        return category(sys[1], sys[2], sys[1], contents, new JsonArray(), profile);
    }

    private JsonObject category(String id, String title, String tag, List<JsonObject> contents, JsonArray subcategories, JsonObject profile) {
        JsonObject o = new JsonObject();
        o.addProperty("__typename", "Category");
        o.addProperty("id", id);
        o.addProperty("title", title);
        o.addProperty("tag", tag);
        o.addProperty("poster", s.base + "/images/category/" + id + ".png");
        int age = 0;
        JsonArray nodes = new JsonArray();
        for (JsonObject t : contents) {
            if (filter.allows(t)) {
                nodes.add(content(t, t, profile));
                age = Math.max(age, t.get("ageRating").getAsInt());
            }
        }
        o.addProperty("ageRating", age);
        o.addProperty("isLeaf", subcategories.size() == 0);
        o.add("subcategories", subcategories);
        o.add("__contents", nodes);
        return o;
    }

    /** A content node: a video (a title or an episode of a collection) or a collection. */
    private JsonObject content(JsonObject v, JsonObject title, JsonObject profile) {
        long profileId = profile.get("idProfile").getAsLong();
        JsonObject t = s.titleOf(v.get("id").getAsString());
        if (t == null) {
            t = title;
        }
        boolean collection = v.has("videos");
        String id = v.get("id").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("__typename", collection ? "VideoCollection" : "Video");
        o.addProperty("id", id);
        o.addProperty("type", collection ? "VIDEO_COLLECTION" : "VIDEO");
        o.add("title", v.get("title"));
        o.add("ageRating", t.get("ageRating"));
        o.addProperty("isFavorite", isFavourite(v, State.setOf(s.favourites, profileId)));
        o.addProperty("isNew", State.bool(t, "isNew", false));
        o.addProperty("poster", s.base + "/images/poster/" + id + ".png");
        o.addProperty("background", s.base + "/images/background/" + id + ".png");
        o.addProperty("shareLink", s.base + "/web/vod/" + id);
        o.add("description", v.has("description") ? v.get("description") : t.get("description"));
        o.add("runtimeInMinutes", v.has("runtimeInMinutes") ? v.get("runtimeInMinutes") : JsonNull.INSTANCE);
        o.add("year", t.get("year"));
        o.addProperty("releaseDate", t.get("year").getAsString() + "-01-01");
        o.addProperty("metascore", Math.round(t.get("rating").getAsDouble() * 10));
        o.addProperty("tomatoRating", Math.round(t.get("rating").getAsDouble() * 10) + 5);
        o.add("directors", t.get("directors"));
        o.add("cast", t.get("cast"));
        o.add("writers", t.get("directors"));
        o.add("countries", t.get("countries"));
        o.add("genres", t.get("genres"));
        o.add("userRating", t.get("rating"));
        JsonObject imdb = new JsonObject();
        imdb.add("rating", t.get("rating"));
        imdb.addProperty("totalVotes", t.get("watched").getAsInt() * 97);
        o.add("imdb", imdb);
        o.addProperty("contentInfoId", Rest.contentInfoId(t));
        o.add("purchaseInfo", purchaseInfo(t));
        JsonArray medias = new JsonArray();
        if (!collection) {
            List<String> ids = State.mediaIds(v);
            for (int i = 0; i < ids.size(); i++) {
                JsonObject m = v.getAsJsonArray("medias").get(i).getAsJsonObject();
                JsonObject media = new JsonObject();
                media.addProperty("id", ids.get(i));
                media.add("purchaseInfo", purchaseInfo(t));
                media.add("audios", m.get("audios"));
                media.add("subtitles", m.get("subtitles"));
                media.add("quality", m.get("quality"));
                media.addProperty("is3D", false);
                JsonArray sources = resources(ids.get(i), "vod");
                for (JsonElement r : sources) {
                    // the film's runtime, in milliseconds
                    r.getAsJsonObject().addProperty("duration", v.has("runtimeInMinutes") ? v.get("runtimeInMinutes").getAsLong() * State.MINUTE : 0);
                }
                media.add("mediaResources", sources);
                media.add("trailerResources", resources(ids.get(i), "trailer"));
                medias.add(media);
            }
        }
        o.add("medias", medias);
        JsonArray videos = new JsonArray();
        if (collection) {
            for (JsonElement e : v.getAsJsonArray("videos")) {
                videos.add(content(e.getAsJsonObject(), t, profile));
            }
        }
        o.add("videos", videos);
        return o;
    }

    private JsonArray resources(String mediaId, String kind) {
        JsonArray all = new JsonArray();
        all.add(State.stream(s.base + "/streams/" + kind + "/" + mediaId + "/index.m3u8", "hls", kind + "-hls"));
        all.add(State.stream(s.base + "/streams/" + kind + "/" + mediaId + "/movie.ts", "http", kind + "-http"));
        JsonArray kept = new JsonArray();
        for (JsonElement r : all) {
            if (filter.protocols == null || filter.protocols.contains(r.getAsJsonObject().get("protocolStack").getAsString())) {
                kept.add(r);
            }
        }
        return kept;
    }

    private String state(JsonObject title) {
        return s.productState(s.product("vod-" + title.get("id").getAsString()));
    }

    private JsonObject purchaseInfo(JsonObject title) {
        JsonObject product = s.product("vod-" + title.get("id").getAsString());
        JsonObject info = new JsonObject();
        long validTill = 0;
        JsonObject bought = s.purchases.get(product.get("id").getAsString());
        if (bought != null) {
            validTill = bought.getAsJsonObject("availabilityPeriod").get("to").getAsLong();
        }
        info.addProperty("validTill", validTill);
        info.addProperty("status", s.productState(product));
        double min = Double.MAX_VALUE;
        double max = 0;
        JsonArray subscriptions = new JsonArray();
        for (JsonElement e : product.getAsJsonArray("purchaseInfo")) {
            JsonObject offer = e.getAsJsonObject();
            subscriptions.add(offer.get("subscriptionId"));
            for (JsonElement pi : offer.getAsJsonArray("priceList")) {
                double value = pi.getAsJsonObject().getAsJsonObject("price").get("value").getAsDouble();
                // the price this subscriber would pay: offers of what it holds only
                if (s.holds(offer)) {
                    min = Math.min(min, value);
                }
                max = Math.max(max, value);
            }
        }
        JsonObject priceInfo = new JsonObject();
        priceInfo.add("minPrice", s.price(min == Double.MAX_VALUE ? 0 : min));
        priceInfo.add("maxPrice", s.price(max));
        priceInfo.add("minPayPoints", points(min == Double.MAX_VALUE ? 0 : min));
        priceInfo.add("maxPayPoints", points(max));
        info.add("priceInfo", priceInfo);
        info.add("subscriptionIds", subscriptions);
        JsonArray products = new JsonArray();
        products.add(product.get("id"));
        info.add("productIds", products);
        JsonArray purchased = new JsonArray();
        if (bought != null && validTill > System.currentTimeMillis()) {
            purchased.add(product.get("id"));
        }
        info.add("purchasedProductIds", purchased);
        return info;
    }

    private static JsonObject points(double price) {
        JsonObject p = new JsonObject();
        p.addProperty("currency", "PTS");
        p.addProperty("currencySymbol", "pts");
        p.addProperty("value", Math.round(price * 100));
        return p;
    }

    private static boolean isFavourite(JsonObject v, Set<String> favourites) {
        if (favourites.contains(v.get("id").getAsString())) {
            return true;
        }
        List<JsonObject> videos = new ArrayList<>();
        if (v.has("videos")) {
            for (JsonElement e : v.getAsJsonArray("videos")) {
                videos.add(e.getAsJsonObject());
            }
        } else {
            videos.add(v);
        }
        for (JsonObject video : videos) {
            for (String m : State.mediaIds(video)) {
                if (favourites.contains(m)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean bookmarked(JsonObject t, long profileId) {
        Map<String, List<JsonObject>> marks = State.mapOf(s.bookmarks, profileId);
        for (JsonObject v : s.videos()) {
            if (s.titleOf(v.get("id").getAsString()) == t) {
                for (String m : State.mediaIds(v)) {
                    if (marks.containsKey("media:" + m) && !marks.get("media:" + m).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Set<String> audios(JsonObject t) {
        Set<String> all = new java.util.HashSet<>();
        JsonArray medias = t.has("medias") ? t.getAsJsonArray("medias")
                : t.getAsJsonArray("videos").get(0).getAsJsonObject().getAsJsonArray("medias");
        for (JsonElement m : medias) {
            all.addAll(State.stringSet(m.getAsJsonObject().getAsJsonArray("audios")));
        }
        return all;
    }

    /** Keeps the selected fields of a value; contentConnection(first: N) is computed here. */
    private JsonElement project(JsonElement value, List<Sel> selections, JsonObject profile) {
        if (value == null || value.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (selections == null) {
            // An object field selected without braces is copied whole here, internal keys such as
            // __contents included, whereas a GraphQL server rejects an object field that has no
            // selection set.
            return value.deepCopy();
        }
        if (value.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : value.getAsJsonArray()) {
                out.add(project(e, selections, profile));
            }
            return out;
        }
        JsonObject out = new JsonObject();
        select(value.getAsJsonObject(), selections, out, profile);
        return out;
    }

    private void select(JsonObject node, List<Sel> selections, JsonObject out, JsonObject profile) {
        String type = node.has("__typename") ? node.get("__typename").getAsString() : "Object";
        for (Sel sel : selections) {
            if (sel.spread) {
                Sel fragment = fragments.get(sel.name);
                if (fragment == null) {
                    throw new QueryException("Unknown fragment '" + sel.name + "'");
                }
                if (matches(type, fragment.on)) {
                    select(node, fragment.selections, out, profile);
                }
            } else if (sel.on != null) {
                if (matches(type, sel.on)) {
                    select(node, sel.selections, out, profile);
                }
            } else if (sel.name.equals("contentConnection") && node.has("__contents")) {
                int first = sel.args.containsKey("first") ? Integer.parseInt(sel.args.get("first").toString()) : Integer.MAX_VALUE;
                JsonArray all = node.getAsJsonArray("__contents");
                JsonArray contents = new JsonArray();
                for (int i = 0; i < Math.min(first, all.size()); i++) {
                    contents.add(all.get(i));
                }
                JsonObject connection = new JsonObject();
                connection.addProperty("__typename", "ContentConnection");
                connection.add("contents", contents);
                connection.addProperty("totalCount", all.size());
                out.add(sel.name, project(connection, sel.selections, profile));
            } else if (sel.name.equals("__typename")) {
                out.addProperty(sel.name, type);
            } else if (node.has(sel.name) && !sel.name.startsWith("__")) {
                JsonElement merged = project(node.get(sel.name), sel.selections, profile);
                if (out.has(sel.name) && out.get(sel.name).isJsonObject() && merged.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : merged.getAsJsonObject().entrySet()) {
                        out.getAsJsonObject(sel.name).add(e.getKey(), e.getValue());
                    }
                } else {
                    out.add(sel.name, merged);
                }
            } else {
                throw new QueryException("Cannot query field '" + sel.name + "' on type '" + type + "'");
            }
        }
    }

    private static boolean matches(String type, String on) {
        return on.equals(type) || on.equals("Content") && (type.equals("Video") || type.equals("VideoCollection"));
    }
}
