/*
 * Stand-in for the operator's middleware (a server that can't be had here): its state, in memory.
 * Seeded once from stubs/middleware-seed.json (a region, one subscriber with a main user and two
 * sub-users, channels, a programme pattern, VOD titles, subscriptions, promotions, notices);
 * changed by the requests that change it and by a test's own calls (setPaid, setSubscribed).
 * Every JSON answer is built here from that state. Callers hold the lock on this object.
 */
package stubs.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

final class State {

    static final long MINUTE = 60000L;
    static final long DAY = 24 * 60 * MINUTE;

    final JsonObject seed;
    final String base;
    final int regionId;
    final long startedAt = System.currentTimeMillis();

    /** OAuth tokens, request and access, by token. */
    final Map<String, Token> tokens = new HashMap<>();
    final Map<Long, JsonObject> profiles = new LinkedHashMap<>();
    String parentalPin;
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    final Map<String, JsonObject> channels = new LinkedHashMap<>();
    final Map<String, JsonObject> programmes = new LinkedHashMap<>();
    final Map<Long, Map<String, JsonObject>> channelChanges = new HashMap<>();
    final Map<Long, Map<Long, List<String>>> userCategories = new HashMap<>();
    final Map<Long, List<String>> hiddenChannels = new HashMap<>();
    final Map<Long, Map<String, Integer>> reminders = new HashMap<>();
    final Map<Long, Map<String, JsonObject>> recordings = new HashMap<>();
    final Map<Long, Map<String, JsonObject>> series = new HashMap<>();
    final Map<Long, Map<String, List<JsonObject>>> bookmarks = new HashMap<>();
    final Map<Long, Set<String>> favourites = new HashMap<>();
    final Map<String, JsonObject> titles = new LinkedHashMap<>();
    final Map<String, JsonObject> activeSubscriptions = new LinkedHashMap<>();
    /** The subscription id of an offer made to every subscriber (a seed title's "rentToEverySubscriber"). */
    static final String EVERY_SUBSCRIBER = "every-subscriber";
    final Map<String, JsonObject> purchases = new LinkedHashMap<>();
    final List<JsonObject> statistics = new ArrayList<>();
    private long nextId = 5000;

    static final class Token {
        final String token;
        final String secret;
        final String deviceUid;
        Long profileId;
        boolean access;

        Token(String token, String secret, String deviceUid) {
            this.token = token;
            this.secret = secret;
            this.deviceUid = deviceUid;
        }
    }

    State(JsonObject seed, String base) {
        this.seed = seed;
        this.base = base;
        this.regionId = seed.getAsJsonObject("region").get("id").getAsInt();
        this.parentalPin = seed.get("parentalPin").getAsString();
        for (JsonElement e : seed.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            d.add("tokens", new JsonArray());
            devices.put(d.get("uid").getAsString(), d);
        }
        for (JsonElement e : seed.getAsJsonArray("profiles")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("idRegion", regionId);
            p.addProperty("id", UUID.nameUUIDFromBytes(("profile" + p.get("idProfile")).getBytes(StandardCharsets.UTF_8)).toString());
            p.addProperty("status", "ACTIVE");
            profiles.put(p.get("idProfile").getAsLong(), p);
        }
        for (JsonElement e : seed.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            channels.put(c.get("id").getAsString(), c);
        }
        generateProgrammes();
        seedRecordings();
        for (JsonElement e : seed.getAsJsonObject("vod").getAsJsonArray("titles")) {
            JsonObject t = e.getAsJsonObject();
            titles.put(t.get("id").getAsString(), t);
        }
        // every subscriber holds the subscription of the offers made to every subscriber
        JsonObject every = new JsonObject();
        every.addProperty("id", EVERY_SUBSCRIBER);
        every.addProperty("activeSubscriptionId", "as-" + EVERY_SUBSCRIBER);
        every.addProperty("status", "recurring");
        every.addProperty("validFrom", startedAt - 30 * DAY);
        every.addProperty("validTo", startedAt + 365 * DAY);
        activeSubscriptions.put(EVERY_SUBSCRIBER, every);
    }

    static JsonObject loadSeed() {
        String given = System.getProperty("middleware.seed");
        List<File> candidates = new ArrayList<>();
        if (given != null) {
            candidates.add(new File(given));
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            candidates.add(new File(dir, "stubs/middleware-seed.json"));
            candidates.add(new File(dir, "main/stubs/middleware-seed.json"));
        }
        try {
            File classes = new File(State.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File dir = classes; dir != null; dir = dir.getParentFile()) {
                candidates.add(new File(dir, "stubs/middleware-seed.json"));
            }
        } catch (Exception e) {
            // no class location: the other candidates remain
        }
        for (File f : candidates) {
            if (f.isFile()) {
                try {
                    return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("stubs/middleware-seed.json not found (set -Dmiddleware.seed=PATH)");
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    // ---- profiles ----------------------------------------------------------------------------

    JsonObject mainProfile() {
        for (JsonObject p : profiles.values()) {
            if (p.get("isDefault").getAsBoolean()) {
                return p;
            }
        }
        throw new IllegalStateException("no main user");
    }

    /** The profile as the client reads it: secrets the client has no field for stay here. */
    JsonObject profileJson(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.remove("systemPin");
        long avatar = o.has("idAvatar") ? o.get("idAvatar").getAsLong() : 0;
        if (avatar > 0) {
            o.addProperty("avatarImageUid", "avatar-" + avatar);
            o.addProperty("avatarResourceLink", base + "/images/avatar/" + avatar + ".png");
        }
        JsonArray autoLogin = new JsonArray();
        for (JsonObject d : devices.values()) {
            if (d.has("profileId") && d.get("profileId").getAsLong() == p.get("idProfile").getAsLong()) {
                autoLogin.add(d.get("uid").getAsString());
            }
        }
        o.add("autoLoginDevices", autoLogin);
        return o;
    }

    JsonObject avatarJson(JsonObject a) {
        JsonObject o = a.deepCopy();
        o.addProperty("resourceLink", base + "/images/avatar/" + a.get("avatarId").getAsLong() + ".png");
        return o;
    }

    JsonObject findProfileByAuthPin(String pin) {
        for (JsonObject p : profiles.values()) {
            if (p.has("authPin") && p.get("authPin").getAsString().equals(pin)) {
                return p;
            }
        }
        return null;
    }

    JsonObject createProfile(String name, String systemPin) {
        long id = nextId++;
        JsonObject p = new JsonObject();
        p.addProperty("idProfile", id);
        p.addProperty("idRegion", regionId);
        p.addProperty("id", UUID.nameUUIDFromBytes(("profile" + id).getBytes(StandardCharsets.UTF_8)).toString());
        p.addProperty("status", "ACTIVE");
        p.addProperty("isDefault", false);
        p.addProperty("name", name);
        p.addProperty("systemPin", systemPin);
        // Its own four-digit authorization PIN, as the seed's profiles have: the next free one from its id.
        long authPin = id % 10000;
        while (findProfileByAuthPin(String.format(Locale.ROOT, "%04d", authPin)) != null) {
            authPin = (authPin + 1) % 10000;
        }
        p.addProperty("authPin", String.format(Locale.ROOT, "%04d", authPin));
        p.addProperty("ageRating", 0);
        p.addProperty("language", mainProfile().get("language").getAsString());
        profiles.put(id, p);
        return p;
    }

    // ---- channels ----------------------------------------------------------------------------

    JsonObject channelJson(JsonObject c) {
        String id = c.get("id").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("uid", "ch-" + id);
        o.addProperty("name", c.get("name").getAsString());
        o.addProperty("number", c.get("number").getAsInt());
        o.addProperty("type", c.has("type") ? c.get("type").getAsString() : "VIDEO");
        o.addProperty("hd", bool(c, "hd", false));
        o.addProperty("timeshift", bool(c, "timeshift", false));
        o.addProperty("programRecordable", bool(c, "programRecordable", true));
        o.addProperty("instantRecordable", bool(c, "instantRecordable", true));
        o.addProperty("ageRating", c.get("ageRating").getAsInt());
        o.addProperty("icon", base + "/images/channel/" + id + ".png");
        o.addProperty("poster", base + "/images/poster/ch-" + id + ".png");
        JsonArray streams = new JsonArray();
        streams.add(stream(base + "/streams/live/" + id + "/index.m3u8", "hls", "live-" + id));
        streams.add(stream(base + "/streams/live/" + id + "/stream.ts", "http", "live-http-" + id));
        o.add("streams", streams);
        JsonArray pip = new JsonArray();
        pip.add(stream(base + "/streams/live/" + id + "/pip.m3u8", "hls", "pip-" + id));
        o.add("pipStreams", pip);
        return o;
    }

    static JsonObject stream(String src, String stack, String tag) {
        JsonObject s = new JsonObject();
        s.addProperty("src", src);
        s.addProperty("provider", "loopback");
        s.addProperty("protocolStack", stack);
        s.addProperty("profiles", "STB,MOBILE,TABLET,PC_WEB");
        s.addProperty("capabilities", "");
        s.addProperty("oTag", tag);
        s.addProperty("signOauth", false);
        s.addProperty("duration", 0);
        s.addProperty("offset", 0);
        return s;
    }

    List<String> categoryChannels(JsonObject cat) {
        List<String> ids = new ArrayList<>();
        String type = cat.get("type").getAsString();
        long id = cat.get("id").getAsLong();
        for (JsonObject c : channels.values()) {
            if ("ALL".equals(type) || (c.has("category") && c.get("category").getAsLong() == id)) {
                ids.add(c.get("id").getAsString());
            }
        }
        return ids;
    }

    JsonObject category(long id) {
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    List<String> userCategory(long profileId, long categoryId) {
        Map<Long, List<String>> own = userCategories.get(profileId);
        return own == null ? null : own.get(categoryId);
    }

    JsonObject channelChange(long profileId, String channelId) {
        JsonObject c = channels.get(channelId);
        JsonObject o = new JsonObject();
        o.addProperty("id", Long.parseLong(channelId));
        o.addProperty("name", c.get("name").getAsString());
        o.addProperty("number", c.get("number").getAsInt());
        List<String> hidden = hiddenChannels.get(profileId);
        o.addProperty("parentalHidden", hidden != null && hidden.contains(channelId));
        Map<String, JsonObject> changes = channelChanges.get(profileId);
        JsonObject change = changes == null ? null : changes.get(channelId);
        o.add("audioLanguage", change == null ? null : change.get("audioLanguage"));
        o.add("subtitleLanguage", change == null ? null : change.get("subtitleLanguage"));
        return o;
    }

    /** Channel uids ordered by the live-TV events the clients reported, then the seed order. */
    List<String> topPlayed() {
        final Map<String, Integer> counts = new HashMap<>();
        for (JsonObject e : statistics) {
            if (e.has("eventId") && e.get("eventId").getAsInt() == 1 && e.has("channelUid")) {
                String uid = e.get("channelUid").getAsString();
                counts.put(uid, (counts.containsKey(uid) ? counts.get(uid) : 0) + 1);
            }
        }
        List<String> order = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("topPlayed")) {
            order.add("ch-" + e.getAsString());
        }
        final List<String> seedOrder = new ArrayList<>(order);
        for (String uid : counts.keySet()) {
            if (!order.contains(uid)) {
                order.add(uid);
            }
        }
        Collections.sort(order, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int ca = counts.containsKey(a) ? counts.get(a) : 0;
                int cb = counts.containsKey(b) ? counts.get(b) : 0;
                if (ca != cb) {
                    return cb - ca;
                }
                int ia = seedOrder.indexOf(a);
                int ib = seedOrder.indexOf(b);
                return (ia < 0 ? Integer.MAX_VALUE : ia) - (ib < 0 ? Integer.MAX_VALUE : ib);
            }
        });
        return order;
    }

    // ---- programmes --------------------------------------------------------------------------

    /** Cycles each channel's shows from midnight yesterday to midnight after tomorrow. */
    private void generateProgrammes() {
        long from = dayStart(startedAt, TimeZone.getDefault()) - DAY;
        long to = from + 3 * DAY;
        int index = 0;
        for (JsonObject c : channels.values()) {
            String channelId = c.get("id").getAsString();
            JsonArray shows = c.getAsJsonArray("shows");
            long t = from;
            int n = index;
            Map<String, Integer> episodes = new HashMap<>();
            // a channel without shows (the mosaic) has no programmes
            while (t < to && shows.size() > 0) {
                JsonObject show = shows.get(n % shows.size()).getAsJsonObject();
                long end = t + show.get("minutes").getAsLong() * MINUTE;
                String title = show.get("title").getAsString();
                JsonObject p = new JsonObject();
                p.addProperty("id", channelId + "-" + (t / MINUTE));
                p.addProperty("channelId", channelId);
                p.addProperty("title", title);
                p.addProperty("description", show.has("description") ? show.get("description").getAsString()
                        : title + " on " + c.get("name").getAsString() + ".");
                p.addProperty("duration", show.get("minutes").getAsInt());
                p.addProperty("start", t);
                p.addProperty("end", end);
                p.addProperty("imageUrl", base + "/images/program/" + slug(title) + ".png");
                p.add("genres", show.has("genres") ? show.get("genres") : new JsonArray());
                p.addProperty("recordable", bool(c, "programRecordable", true));
                p.addProperty("ageRating", show.has("ageRating") ? show.get("ageRating").getAsInt() : 0);
                p.addProperty("directors", show.has("directors") ? show.get("directors").getAsString() : "");
                p.addProperty("actors", show.has("actors") ? show.get("actors").getAsString() : "");
                JsonArray countries = new JsonArray();
                countries.add("XX");
                p.add("countries", countries);
                p.addProperty("year", show.has("year") ? show.get("year").getAsString() : "");
                p.addProperty("barred", bool(show, "barred", false));
                if (bool(show, "series", false)) {
                    int episode = episodes.containsKey(title) ? episodes.get(title) + 1 : 1;
                    episodes.put(title, episode);
                    JsonObject info = new JsonObject();
                    info.addProperty("seriesUid", "series-" + channelId + "-" + slug(title));
                    info.addProperty("episode", episode);
                    p.add("seriesInfo", info);
                }
                programmes.put(p.get("id").getAsString(), p);
                t = end;
                n++;
            }
            index++;
        }
    }

    /** The programmes airing during the day, the one that began the day before included. */
    List<JsonObject> programmesOfDay(long dayStart) {
        List<JsonObject> day = new ArrayList<>();
        for (JsonObject p : programmes.values()) {
            long start = p.get("start").getAsLong();
            if (start < dayStart + DAY && p.get("end").getAsLong() > dayStart) {
                day.add(p);
            }
        }
        return day;
    }

    JsonObject airing(String channelId, long at) {
        for (JsonObject p : programmes.values()) {
            if (p.get("channelId").getAsString().equals(channelId) && p.get("start").getAsLong() <= at && p.get("end").getAsLong() > at) {
                return p;
            }
        }
        return null;
    }

    static long dayStart(long at, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone, Locale.ROOT);
        c.setTimeInMillis(at);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ---- recordings --------------------------------------------------------------------------

    /**
     * Recordings made before the start: the programme that aired hoursAgo on the channel, or a
     * series whose episodes ended within the last hoursAgo hours.
     */
    private void seedRecordings() {
        for (JsonElement e : seed.getAsJsonArray("recordings")) {
            JsonObject made = e.getAsJsonObject();
            long profileId = made.get("profile").getAsLong();
            String channelId = made.get("channel").getAsString();
            long since = startedAt - made.get("hoursAgo").getAsLong() * 60 * MINUTE;
            if (!made.has("series")) {
                JsonObject p = airing(channelId, since);
                newRecording(profileId, p, "PROGRAM", p.get("start").getAsLong(), p.get("end").getAsLong());
                continue;
            }
            String uid = "series-" + channelId + "-" + slug(made.get("series").getAsString());
            JsonObject entry = new JsonObject();
            entry.addProperty("seriesUid", uid);
            entry.addProperty("channelId", channelId);
            entry.addProperty("recordingEnabled", true);
            seriesOf(profileId).put(uid, entry);
            for (JsonObject p : programmes.values()) {
                if (p.has("seriesInfo") && p.getAsJsonObject("seriesInfo").get("seriesUid").getAsString().equals(uid)
                        && p.get("start").getAsLong() >= since && p.get("end").getAsLong() <= startedAt) {
                    newRecording(profileId, p, "SERIES", p.get("start").getAsLong(), p.get("end").getAsLong()).addProperty("seriesUid", uid);
                }
            }
        }
    }

    Map<String, JsonObject> recordingsOf(long profileId) {
        return mapOf(recordings, profileId);
    }

    Map<String, JsonObject> seriesOf(long profileId) {
        return mapOf(series, profileId);
    }

    JsonObject newRecording(long profileId, JsonObject programme, String type, long start, long end) {
        String channelId = programme != null ? programme.get("channelId").getAsString() : null;
        JsonObject r = new JsonObject();
        String id = newId("rec-");
        r.addProperty("idRecording", id);
        r.addProperty("idProgram", programme == null ? null : programme.get("id").getAsString());
        r.addProperty("idChannel", channelId);
        r.addProperty("title", programme == null ? "" : programme.get("title").getAsString());
        r.addProperty("start", start);
        r.addProperty("end", end);
        r.addProperty("parentalRating", programme == null ? 0 : programme.get("ageRating").getAsInt());
        r.addProperty("recordingType", type);
        JsonArray media = new JsonArray();
        JsonObject recorded = stream(base + "/streams/recording/" + id + "/index.m3u8", "hls", "rec-" + id);
        recorded.addProperty("duration", end - start);
        media.add(recorded);
        r.add("mediaResources", media);
        recordingsOf(profileId).put(id, r);
        return r;
    }

    /** Seconds of recording time the profile holds: finished, running and scheduled recordings. */
    long usedSeconds(long profileId) {
        long used = 0;
        for (JsonObject r : recordingsOf(profileId).values()) {
            used += Math.max(0, r.get("end").getAsLong() - r.get("start").getAsLong()) / 1000;
        }
        return used;
    }

    long quotaSeconds() {
        return seed.get("recordingQuotaMinutes").getAsLong() * 60;
    }

    // ---- VOD and store -----------------------------------------------------------------------

    /** A title and, for a collection, its episodes: every playable video. */
    List<JsonObject> videos() {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject t : titles.values()) {
            if (t.has("videos")) {
                for (JsonElement v : t.getAsJsonArray("videos")) {
                    all.add(v.getAsJsonObject());
                }
            } else {
                all.add(t);
            }
        }
        return all;
    }

    JsonObject titleOf(String videoId) {
        for (JsonObject t : titles.values()) {
            if (t.get("id").getAsString().equals(videoId)) {
                return t;
            }
            if (t.has("videos")) {
                for (JsonElement v : t.getAsJsonArray("videos")) {
                    if (v.getAsJsonObject().get("id").getAsString().equals(videoId)) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    static List<String> mediaIds(JsonObject video) {
        List<String> ids = new ArrayList<>();
        JsonArray medias = video.getAsJsonArray("medias");
        for (int i = 0; medias != null && i < medias.size(); i++) {
            ids.add(video.get("id").getAsString() + "-m" + (i + 1));
        }
        return ids;
    }

    /** Every product of the store: one live product a channel, one on-demand product a title. */
    List<JsonObject> products() {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject c : channels.values()) {
            all.add(liveProduct(c));
        }
        for (JsonObject t : titles.values()) {
            all.add(vodProduct(t));
        }
        return all;
    }

    JsonObject product(String id) {
        for (JsonObject p : products()) {
            if (p.get("id").getAsString().equals(id)) {
                return p;
            }
        }
        return null;
    }

    private JsonObject liveProduct(JsonObject c) {
        String id = c.get("id").getAsString();
        JsonObject p = productBase("live-" + id, "live", c.get("name").getAsString(), base + "/images/channel/" + id + ".png",
                c.get("ageRating").getAsInt());
        JsonArray items = new JsonArray();
        items.add(item(id, "live"));
        p.add("items", items);
        JsonArray infos = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("subscriptions")) {
            JsonObject s = e.getAsJsonObject();
            if (contains(s.getAsJsonArray("channels"), id)) {
                infos.add(offer(s.get("id").getAsString(), priceItem("pi-live-" + id, 0, "month", 1)));
            }
        }
        p.add("purchaseInfo", infos);
        return p;
    }

    private JsonObject vodProduct(JsonObject t) {
        String id = t.get("id").getAsString();
        JsonObject p = productBase("vod-" + id, "on-demand", t.get("title").getAsString(), base + "/images/poster/" + id + ".png",
                t.get("ageRating").getAsInt());
        JsonArray items = new JsonArray();
        List<JsonObject> videos = new ArrayList<>();
        if (t.has("videos")) {
            for (JsonElement v : t.getAsJsonArray("videos")) {
                videos.add(v.getAsJsonObject());
            }
        } else {
            videos.add(t);
        }
        for (JsonObject v : videos) {
            for (String m : mediaIds(v)) {
                items.add(item(m, "on-demand"));
            }
        }
        p.add("items", items);
        JsonArray infos = new JsonArray();
        double price = t.get("price").getAsDouble();
        if (bool(t, "rentToEverySubscriber", false)) {
            infos.add(offer(EVERY_SUBSCRIBER, priceItem("pi-rent-" + id, price, "day", 2)));
            p.add("purchaseInfo", infos);
            return p;
        }
        infos.add(offer("basic", priceItem("pi-rent-" + id, price, "day", 2)));
        infos.add(offer("movies", priceItem("pi-incl-" + id, 0, "month", 1)));
        p.add("purchaseInfo", infos);
        return p;
    }

    private JsonObject productBase(String id, String type, String title, String poster, int ageRating) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("type", type);
        p.addProperty("title", title);
        p.addProperty("poster", poster);
        p.addProperty("ageRating", ageRating);
        JsonObject period = new JsonObject();
        period.addProperty("from", startedAt - 30 * DAY);
        period.addProperty("to", startedAt + 365 * DAY);
        p.add("purchasePeriod", period);
        return p;
    }

    private static JsonObject item(String id, String type) {
        JsonObject i = new JsonObject();
        i.addProperty("id", id);
        i.addProperty("type", type);
        return i;
    }

    private static JsonObject offer(String subscriptionId, JsonObject priceItem) {
        JsonObject o = new JsonObject();
        o.addProperty("subscriptionId", subscriptionId);
        o.addProperty("offerVersion", "1");
        JsonArray prices = new JsonArray();
        prices.add(priceItem);
        o.add("priceList", prices);
        o.addProperty("clientPurchaseEnabled", true);
        return o;
    }

    JsonObject priceItem(String id, double value, String unit, long count) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.add("price", price(value));
        p.addProperty("billingType", value == 0 ? "INCLUDED" : "ONE_TIME");
        p.addProperty("rentalPeriodUnit", unit);
        p.addProperty("rentalPeriodValue", count);
        return p;
    }

    JsonObject price(double value) {
        JsonObject region = seed.getAsJsonObject("region");
        JsonObject p = new JsonObject();
        p.addProperty("type", "currency");
        p.addProperty("value", value);
        p.addProperty("amount", value);
        p.addProperty("currency", region.get("currency").getAsString());
        p.addProperty("currencySymbol", region.get("currencySymbol").getAsString());
        return p;
    }

    JsonObject subscription(String id) {
        for (JsonElement e : seed.getAsJsonArray("subscriptions")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject subscriptionJson(JsonObject s) {
        JsonObject o = new JsonObject();
        String id = s.get("id").getAsString();
        o.addProperty("id", id);
        o.addProperty("title", s.get("title").getAsString());
        o.addProperty("description", s.get("description").getAsString());
        o.addProperty("isPrivate", false);
        o.addProperty("type", s.get("type").getAsString());
        o.addProperty("poster", base + "/images/subscription/" + id + ".png");
        JsonObject info = new JsonObject();
        info.addProperty("clientPurchaseEnabled", true);
        info.addProperty("offerVersion", "1");
        info.add("priceItem", priceItem("pi-sub-" + id, s.get("price").getAsDouble(), "month", 1));
        o.add("purchaseInfo", info);
        return o;
    }

    /** Unexpired purchases, as the store lists them. */
    List<JsonObject> validPurchases() {
        List<JsonObject> valid = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JsonObject p : purchases.values()) {
            if (p.getAsJsonObject("availabilityPeriod").get("to").getAsLong() > now) {
                valid.add(p);
            }
        }
        return valid;
    }

    /** Whether this subscriber may take the offer: it holds the offer's subscription (every subscriber holds EVERY_SUBSCRIBER's). */
    boolean holds(JsonObject offer) {
        return activeSubscriptions.containsKey(offer.get("subscriptionId").getAsString());
    }

    /** The purchase state of a product for this subscriber: what it holds, nothing more. */
    String productState(JsonObject product) {
        for (JsonObject p : validPurchases()) {
            if (p.get("id").getAsString().equals(product.get("id").getAsString())) {
                return "PURCHASED";
            }
        }
        boolean offered = false;
        for (JsonElement e : product.getAsJsonArray("purchaseInfo")) {
            JsonObject offer = e.getAsJsonObject();
            offered = true;
            if (holds(offer)) {
                for (JsonElement pi : offer.getAsJsonArray("priceList")) {
                    if (pi.getAsJsonObject().getAsJsonObject("price").get("value").getAsDouble() == 0) {
                        return "FREE";
                    }
                }
                return "PAYABLE";
            }
        }
        return offered ? "IN_OTHER_SUBSCRIPTION" : "UNAVAILABLE";
    }

    // ---- helpers -----------------------------------------------------------------------------

    static <V> Map<String, V> mapOf(Map<Long, Map<String, V>> all, long profileId) {
        Map<String, V> m = all.get(profileId);
        if (m == null) {
            m = new LinkedHashMap<>();
            all.put(profileId, m);
        }
        return m;
    }

    static <V> Set<V> setOf(Map<Long, Set<V>> all, long profileId) {
        Set<V> s = all.get(profileId);
        if (s == null) {
            s = new LinkedHashSet<>();
            all.put(profileId, s);
        }
        return s;
    }

    static boolean bool(JsonObject o, String key, boolean dflt) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : dflt;
    }

    static boolean contains(JsonArray a, String value) {
        for (int i = 0; a != null && i < a.size(); i++) {
            if (a.get(i).getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    static JsonArray strings(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(new JsonPrimitive(v));
        }
        return a;
    }

    static Set<String> stringSet(JsonArray a) {
        Set<String> s = new HashSet<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            s.add(a.get(i).getAsString());
        }
        return s;
    }

    static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
