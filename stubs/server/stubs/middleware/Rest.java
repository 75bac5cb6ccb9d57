/*
 * Stand-in for the operator's middleware (a server that can't be had here): the REST API under
 * /restapi/rest, /restapi/stag and /restapi/statistics, the local.* paths the client calls.
 * Lists that the client reads page by page come as {"list":[...],"next":"/restapi/..."}
 * ("next" only while more pages follow; page_size and page parameters); the others are bare
 * JSON arrays or objects. State in memory (State); callers hold its lock.
 */
package stubs.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.middleware.Middleware.Fail;
import stubs.middleware.Middleware.Reply;
import stubs.middleware.Middleware.Req;

final class Rest {

    /** max-age of what changes only with the seed, and of what a request or a test may change. */
    private static final int STATIC = 3600;
    private static final int CHANGING = 0;

    private final Middleware server;
    private final State s;
    private Matcher m;

    Rest(Middleware server) {
        this.server = server;
        this.s = server.state;
    }

    private boolean is(String regex, String path) {
        m = Pattern.compile(regex).matcher(path);
        return m.matches();
    }

    private String g(int i) {
        return m.group(i);
    }

    Reply route(Req req) {
        String p = req.path;
        String method = req.method;
        if (is("/restapi/(rest|stag|statistics)/(\\d+)/(.*)", p)) {
            String api = g(1);
            checkRegion(Integer.parseInt(g(2)));
            requireToken(req);
            String rest = g(3);
            if (is("(\\d+)/(.*)", rest)) {
                long userId = Long.parseLong(g(1));
                JsonObject user = s.profiles.get(userId);
                if (user == null) {
                    throw new Fail(404, 4, "No profile " + userId, "ProfileNotFoundException");
                }
                String sub = g(2);
                if (api.equals("statistics") && sub.equals("events") && method.equals("POST")) {
                    return statistics(req);
                }
                return user(req, method, user, sub);
            }
            if (api.equals("statistics") && rest.equals("live/channels")) {
                return Reply.json(State.strings(s.topPlayed()), 300);
            }
            return region(req, method, rest);
        }
        throw new Fail(404, 404, "No resource at " + p, "ResourceNotFoundException");
    }

    void checkRegion(int regionId) {
        if (regionId != s.regionId) {
            throw new Fail(451, 451, "Region " + regionId + " is not served here", "GeoBlockingException");
        }
    }

    void requireToken(Req req) {
        if (req.token == null || !req.token.access) {
            throw new Fail(401, 1, "The access token is not valid", "InvalidTokenException");
        }
    }

    // ---- region-wide resources ---------------------------------------------------------------

    private Reply region(Req req, String method, String p) {
        if (p.equals("system/configuration")) {
            JsonObject config = s.seed.getAsJsonObject("configuration").deepCopy();
            config.addProperty("region.ID", s.regionId);
            config.addProperty("region.NAME", s.seed.getAsJsonObject("region").get("name").getAsString());
            // the client's file addresses, absolute at this server's own address
            config.addProperty("local.THEME_PACKAGE_LOCATION", s.base + "/files/theme/");
            config.addProperty("local.STARTUP_NOTIFICATIONS_URL", s.base + "/files/startup-notices.json");
            config.addProperty("local.APP_UPDATE_PACKAGE_LOCATION", s.base + "/files/app-update.json");
            config.addProperty("local.LOG_SENDER_ADDRESS", s.base + "/logs");
            return Reply.json(config, STATIC);
        }
        if (p.equals("avatars")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("avatars")) {
                a.add(s.avatarJson(e.getAsJsonObject()));
            }
            return Reply.json(a, STATIC);
        }
        if (p.equals("channels")) {
            List<JsonObject> list = new ArrayList<>();
            String type = req.param("channel_type");
            for (JsonObject c : s.channels.values()) {
                String kind = c.has("type") ? c.get("type").getAsString() : "VIDEO";
                if (type == null || type.equalsIgnoreCase("all") || type.equalsIgnoreCase(kind)) {
                    list.add(s.channelJson(c));
                }
            }
            return paged(req, list, STATIC);
        }
        if (p.equals("channel-mosaics")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : s.seed.getAsJsonArray("mosaics")) {
                JsonObject mosaic = e.getAsJsonObject();
                JsonObject o = mosaic.deepCopy();
                o.addProperty("type", "MOSAIC");
                int age = 0;
                for (JsonElement id : mosaic.getAsJsonArray("channelIds")) {
                    age = Math.max(age, s.channels.get(id.getAsString()).get("ageRating").getAsInt());
                }
                o.addProperty("ageRating", age);
                JsonArray streams = new JsonArray();
                streams.add(State.stream(s.base + "/streams/live/" + mosaic.get("id").getAsString() + "/index.m3u8", "hls",
                        "mosaic-" + mosaic.get("id").getAsString()));
                o.add("streams", streams);
                list.add(o);
            }
            return paged(req, list, STATIC);
        }
        if (p.equals("channels/categories")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                boolean user = State.bool(c, "user", false);
                JsonObject o = new JsonObject();
                o.add("id", c.get("id"));
                o.add("name", c.get("name"));
                o.add("parentId", null);
                o.addProperty("reorderable", user);
                o.addProperty("resizable", user);
                o.add("channelIds", State.strings(user ? new ArrayList<String>() : s.categoryChannels(c)));
                o.addProperty("leaf", true);
                o.add("type", c.get("type"));
                a.add(o);
            }
            return Reply.json(a, STATIC);
        }
        if (p.equals("promotions")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("promotions")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                String id = o.get("id").getAsString();
                o.addProperty("picture", s.base + "/images/promotion/" + id + ".png");
                o.addProperty("hiResPicture", s.base + "/images/promotion/" + id + "-hires.png?w1280");
                o.addProperty("bannerWide", s.base + "/images/promotion/" + id + "-wide.png");
                o.addProperty("bannerNarrow", s.base + "/images/promotion/" + id + "-narrow.png");
                if (o.has("webPage")) {
                    o.addProperty("webPage", s.base + o.get("webPage").getAsString());
                }
                a.add(o);
            }
            return Reply.json(a, STATIC);
        }
        if (p.equals("tvprogram")) {
            String date = req.param("date");
            TimeZone zone = zone(req.param("time_zone"));
            long day;
            try {
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
                f.setTimeZone(zone);
                day = date == null ? State.dayStart(System.currentTimeMillis(), zone) : f.parse(date).getTime();
            } catch (java.text.ParseException e) {
                throw new Fail(400, 400, "date must be yyyy-MM-dd", "IllegalArgumentException");
            }
            return paged(req, s.programmesOfDay(day), 1800);
        }
        if (is("tvprogram/([\\w-]+)", p)) {
            JsonObject programme = s.programmes.get(g(1));
            if (programme == null) {
                // the client's current-programme call names the channel: its programme airing now
                programme = s.airing(g(1), System.currentTimeMillis());
                if (programme == null) {
                    throw new Fail(404, 404, "No programme " + g(1), "ProgramNotFoundException");
                }
                return Reply.json(programme, 60);
            }
            return Reply.json(programme, 1800);
        }
        if (p.equals("target-advertising/blocks") || p.equals("target-advertising/ads")) {
            boolean blocks = p.endsWith("blocks");
            JsonArray a = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonObject("advertising").getAsJsonArray(blocks ? "blocks" : "ads")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                if (blocks) {
                    o.add("blockId", o.get("id"));
                } else {
                    JsonArray media = new JsonArray();
                    media.add(State.stream(s.base + "/streams/vod/ad-" + o.get("id").getAsString() + "/index.m3u8", "hls", "ad"));
                    o.add("mediaResources", media);
                }
                a.add(o);
            }
            JsonObject body = new JsonObject();
            body.add(blocks ? "blocks" : "ads", a);
            return Reply.json(body, STATIC);
        }
        if (p.equals("store/subscriptions")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : s.seed.getAsJsonArray("subscriptions")) {
                list.add(s.subscriptionJson(e.getAsJsonObject()));
            }
            return paged(req, list, STATIC);
        }
        if (is("store/subscriptions/([\\w-]+)/products", p)) {
            String sid = g(1);
            boolean onlyFree = "true".equals(req.param("is_free"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject product : s.products()) {
                for (JsonElement offer : product.getAsJsonArray("purchaseInfo")) {
                    JsonObject o = offer.getAsJsonObject();
                    boolean free = o.getAsJsonArray("priceList").get(0).getAsJsonObject().getAsJsonObject("price").get("value").getAsDouble() == 0;
                    if (o.get("subscriptionId").getAsString().equals(sid) && (!onlyFree || free)) {
                        list.add(product);
                        break;
                    }
                }
            }
            return paged(req, list, STATIC);
        }
        if (p.equals("store/products") || p.equals("store/visible-products")) {
            String type = p.endsWith("visible-products") && req.param("purchase_item_type") == null ? "on-demand" : req.param("purchase_item_type");
            Set<String> ids = req.param("purchase_group_id_list") == null ? null
                    : new LinkedHashSet<>(Arrays.asList(req.param("purchase_group_id_list").split(",")));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject product : s.products()) {
                if ((type == null || product.get("type").getAsString().equals(type)) && (ids == null || ids.contains(product.get("id").getAsString()))) {
                    list.add(product);
                }
            }
            return paged(req, list, STATIC);
        }
        if (is("content/info/([\\w-]+)", p)) {
            for (JsonObject t : s.titles.values()) {
                if (contentInfoId(t).equals(g(1))) {
                    return Reply.json(contentInfo(t), STATIC);
                }
            }
            throw new Fail(404, 404, "No content info " + g(1), "ContentNotFoundException");
        }
        if (p.equals("content/media")) {
            Set<String> wanted = req.param("content_media_id_list") == null ? null
                    : new LinkedHashSet<>(Arrays.asList(req.param("content_media_id_list").split(",")));
            boolean resources = "true".equals(req.param("include_media_resources"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject v : s.videos()) {
                List<String> ids = State.mediaIds(v);
                for (int i = 0; i < ids.size(); i++) {
                    if (wanted == null || wanted.contains(ids.get(i))) {
                        JsonObject media = v.getAsJsonArray("medias").get(i).getAsJsonObject();
                        JsonObject o = new JsonObject();
                        o.addProperty("id", ids.get(i));
                        o.addProperty("contentInfoId", contentInfoId(s.titleOf(v.get("id").getAsString())));
                        o.addProperty("name", v.get("title").getAsString() + " (" + media.get("quality").getAsString() + ")");
                        o.add("quality", media.get("quality"));
                        if (resources) {
                            o.add("mediaResources", vodStreams(ids.get(i), "vod"));
                        }
                        list.add(o);
                    }
                }
            }
            return paged(req, list, STATIC);
        }
        if (p.equals("content/content-infos")) {
            List<JsonObject> sorted = new ArrayList<>(s.titles.values());
            Collections.sort(sorted, byNumber("watched"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : sorted) {
                list.add(contentInfo(t));
            }
            return paged(req, list, 600);
        }
        throw new Fail(404, 404, "No resource " + p, "ResourceNotFoundException");
    }

    // ---- resources of one profile ------------------------------------------------------------

    private Reply user(Req req, String method, JsonObject user, String p) {
        long userId = user.get("idProfile").getAsLong();
        boolean main = user.get("isDefault").getAsBoolean();
        if (p.equals("profiles")) {
            if (method.equals("POST")) {
                requireMain(main);
                String name = req.param("name");
                if (name == null || name.trim().isEmpty()) {
                    throw new Fail(400, 400, "name missing", "IllegalArgumentException");
                }
                String pin = req.param("system_pin") == null ? "0000" : req.param("system_pin");
                return Reply.json(s.profileJson(s.createProfile(name.trim(), pin)), -1).with(201);
            }
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject profile : s.profiles.values()) {
                list.add(s.profileJson(profile));
            }
            return paged(req, list, CHANGING);
        }
        if (is("profiles/(\\d+)", p)) {
            long targetId = Long.parseLong(g(1));
            JsonObject target = s.profiles.get(targetId);
            if (target == null) {
                throw new Fail(404, 4, "No profile " + targetId, "ProfileNotFoundException");
            }
            if (targetId != userId) {
                requireMain(main);
            }
            if (method.equals("DELETE")) {
                if (target.get("isDefault").getAsBoolean()) {
                    throw new Fail(403, 8, "The main user cannot be deleted", "SubUserPermissionException");
                }
                s.profiles.remove(targetId);
                for (Iterator<State.Token> it = s.tokens.values().iterator(); it.hasNext(); ) {
                    State.Token t = it.next();
                    if (t.profileId != null && t.profileId == targetId) {
                        it.remove();
                    }
                }
                return Reply.status(204);
            }
            if (method.equals("PUT")) {
                updateProfile(req, target);
                return Reply.json(s.profileJson(target), -1);
            }
            JsonObject body = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(s.profileJson(target));
            body.add("list", list);
            return Reply.json(body, CHANGING);
        }
        if (p.equals("validate-access")) {
            String type = req.param("pin_type") == null ? "system" : req.param("pin_type");
            String pin = req.param("pin");
            String expected = type.equals("parental") ? s.parentalPin : user.get("systemPin").getAsString();
            JsonObject body = new JsonObject();
            body.addProperty("state", expected.equals(pin) ? "success" : "failure");
            return Reply.json(body, -1);
        }
        if (p.equals("access/features")) {
            JsonObject features = new JsonObject();
            for (JsonElement e : s.seed.getAsJsonArray("licences")) {
                features.addProperty(e.getAsString(), false);
            }
            return Reply.json(features, STATIC);
        }
        if (p.equals("profiles/channel-changes")) {
            List<JsonObject> list = new ArrayList<>();
            for (String id : s.channels.keySet()) {
                list.add(s.channelChange(userId, id));
            }
            return paged(req, list, CHANGING);
        }
        if (is("profiles/channel-changes/(\\d+)", p) && method.equals("PUT")) {
            String channelId = channel(g(1));
            JsonObject change = State.mapOf(s.channelChanges, userId).get(channelId);
            if (change == null) {
                change = new JsonObject();
                State.mapOf(s.channelChanges, userId).put(channelId, change);
            }
            if (req.param("audio_language") != null) {
                change.addProperty("audioLanguage", req.param("audio_language"));
            }
            if (req.param("subtitle_language") != null) {
                change.addProperty("subtitleLanguage", req.param("subtitle_language"));
            }
            return Reply.json(s.channelChange(userId, channelId), -1);
        }
        if (p.equals("profiles/channels/categories")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                List<String> own = s.userCategory(userId, c.get("id").getAsLong());
                if (own != null || State.bool(c, "user", false)) {
                    JsonObject o = new JsonObject();
                    o.add("id", c.get("id"));
                    o.add("name", c.get("name"));
                    o.add("channelIds", State.strings(own != null ? own : new ArrayList<String>()));
                    a.add(o);
                }
            }
            return Reply.json(a, CHANGING);
        }
        if (is("profiles/channels/categories/(\\d+)", p) && method.equals("POST")) {
            long categoryId = Long.parseLong(g(1));
            JsonObject category = s.category(categoryId);
            if (category == null) {
                throw new Fail(404, 404, "No category " + categoryId, "CategoryNotFoundException");
            }
            List<String> ids = idList(req.param("list"));
            if (!State.bool(category, "user", false) && !new LinkedHashSet<>(ids).equals(new LinkedHashSet<>(s.categoryChannels(category)))) {
                throw new Fail(409, 409, "Category " + categoryId + " can be reordered, not resized", "CategoryNotResizableException");
            }
            Map<Long, List<String>> own = s.userCategories.get(userId);
            if (own == null) {
                own = new java.util.HashMap<>();
                s.userCategories.put(userId, own);
            }
            own.put(categoryId, ids);
            JsonObject o = new JsonObject();
            o.addProperty("id", categoryId);
            o.add("name", category.get("name"));
            o.add("channelIds", State.strings(ids));
            return Reply.json(o, -1);
        }
        if (is("profiles/channels/hidden/(\\d+)", p)) {
            long targetId = Long.parseLong(g(1));
            if (!s.profiles.containsKey(targetId)) {
                throw new Fail(404, 4, "No profile " + targetId, "ProfileNotFoundException");
            }
            if (method.equals("POST")) {
                requireMain(main);
                s.hiddenChannels.put(targetId, idList(req.param("list")));
            }
            JsonObject body = new JsonObject();
            List<String> hidden = s.hiddenChannels.get(targetId);
            body.add("hiddenChannels", State.strings(hidden == null ? new ArrayList<String>() : hidden));
            return Reply.json(body, method.equals("POST") ? -1 : CHANGING);
        }
        if (p.equals("devices")) {
            JsonArray a = new JsonArray();
            for (JsonObject d : s.devices.values()) {
                JsonObject o = d.deepCopy();
                o.remove("tokens");
                o.remove("profileId");
                a.add(o);
            }
            return Reply.json(a, CHANGING);
        }
        if (is("devices/(\\d+)", p)) {
            JsonObject device = deviceById(Long.parseLong(g(1)));
            if (method.equals("DELETE")) {
                if (!device.get("removable").getAsBoolean()) {
                    throw new Fail(403, 403, "The device cannot be removed", "DeviceNotRemovableException");
                }
                s.devices.remove(device.get("uid").getAsString());
                for (JsonElement t : device.getAsJsonArray("tokens")) {
                    s.tokens.remove(t.getAsString());
                }
                return Reply.status(204);
            }
            if (method.equals("PUT") && req.param("device_desc") != null) {
                device.addProperty("name", req.param("device_desc"));
                return Reply.status(201);
            }
            throw new Fail(405, 405, method + " not allowed", "MethodNotAllowedException");
        }
        if (p.equals("stb/invoke")) {
            return invoke(req, userId);
        }
        if (is("([0-9a-fA-F-]{8,})/access/drm/([^/]+)", p) && method.equals("POST")) {
            return drmGrant(req, g(1), Middleware.decode(g(2)));
        }
        if (p.equals("tvprogram/reminders")) {
            JsonArray a = new JsonArray();
            for (Map.Entry<String, Integer> r : State.mapOf(s.reminders, userId).entrySet()) {
                JsonObject programme = s.programmes.get(r.getKey());
                JsonObject o = new JsonObject();
                o.addProperty("idProgram", r.getKey());
                o.add("idChannel", programme.get("channelId"));
                o.add("start", programme.get("start"));
                o.addProperty("activationTime", r.getValue()); // the offset as the client set it
                a.add(o);
            }
            return Reply.json(a, CHANGING);
        }
        if (is("tvprogram/reminders/([\\w-]+)", p)) {
            String programmeId = programme(g(1)).get("id").getAsString();
            if (method.equals("POST")) {
                int offset = req.intParam("reminder_offset", user.has("autoReminderTime") ? user.get("autoReminderTime").getAsInt() : 5);
                State.mapOf(s.reminders, userId).put(programmeId, offset);
                return Reply.status(201);
            }
            if (method.equals("DELETE")) {
                if (State.mapOf(s.reminders, userId).remove(programmeId) == null) {
                    throw new Fail(404, 404, "No reminder for " + programmeId, "ReminderNotFoundException");
                }
                return Reply.status(204);
            }
        }
        if (p.equals("system-recommendations/tv")) {
            return recommendations(req, user);
        }
        if (p.startsWith("recordings")) {
            return recordings(req, method, user, p);
        }
        if (is("content/media/bookmarks(?:/([\\w-]+)(?:/(\\d+))?)?", p)) {
            return bookmarks(req, method, userId, "media", g(1), g(2));
        }
        if (is("content/media/favourites/([\\w-]+)", p)) {
            Set<String> favourites = State.setOf(s.favourites, userId);
            if (method.equals("POST")) {
                favourites.add(g(1));
                return Reply.status(201);
            }
            if (method.equals("DELETE")) {
                favourites.remove(g(1));
                return Reply.status(204);
            }
        }
        if (p.equals("search")) {
            return Reply.json(Search.mw(s, user, req.param("query"), req.param("search_type"), req.param("search_criteria")), CHANGING);
        }
        if (p.equals("store/active-subscriptions")) {
            if (method.equals("POST")) {
                throw refused("subscription " + req.param("subscription_id"));
            }
            JsonArray a = new JsonArray();
            for (JsonObject active : s.activeSubscriptions.values()) {
                a.add(active);
            }
            return Reply.json(a, CHANGING);
        }
        if (is("store/active-subscriptions/([\\w-]+)", p) && method.equals("PUT")) {
            for (JsonObject active : s.activeSubscriptions.values()) {
                if (active.get("activeSubscriptionId").getAsString().equals(g(1))) {
                    String status = req.param("status");
                    if (!"recurring".equals(status) && !"canceled".equals(status)) {
                        throw new Fail(400, 400, "status must be recurring or canceled", "IllegalArgumentException");
                    }
                    active.addProperty("status", status);
                    return Reply.json(active, -1);
                }
            }
            throw new Fail(404, 404, "No active subscription " + g(1), "SubscriptionNotFoundException");
        }
        if (p.equals("store/purchased-products")) {
            if (method.equals("PUT")) {
                String id = req.param("purchase_group_id");
                for (JsonObject bought : s.validPurchases()) {
                    if (bought.get("id").getAsString().equals(id)) {
                        throw new Fail(409, 303, "Product " + id + " is already purchased", "ProductAlreadyPurchasedException");
                    }
                }
                throw refused("product " + id);
            }
            return paged(req, s.validPurchases(), CHANGING);
        }
        if (p.equals("content/mr-orchestration")) {
            JsonObject rules = new JsonObject();
            for (String kind : new String[] {"channel", "other"}) {
                JsonObject body = new JsonObject();
                JsonArray order = new JsonArray();
                order.add(kind.equals("channel") ? "live-" : "vod-");
                body.add("prefer-order", order);
                body.addProperty("orchestration-enabled", false);
                body.add("ignore", new JsonArray());
                rules.add(kind, body);
            }
            return Reply.json(rules, STATIC);
        }
        throw new Fail(404, 404, "No resource " + p, "ResourceNotFoundException");
    }

    private void updateProfile(Req req, JsonObject target) {
        String[][] fields = {{"name", "name"}, {"birth_date", "birthDate"}, {"email", "email"}, {"nickname", "nickname"},
                {"phone_num", "phoneNum"}, {"p_message", "pMessage"}, {"address", "address"}, {"login_pin", "loginPin"},
                {"language", "language"}};
        for (String[] f : fields) {
            if (req.param(f[0]) != null) {
                target.addProperty(f[1], req.param(f[0]));
            }
        }
        String[][] numbers = {{"age_rating", "ageRating"}, {"auto_reminder_time", "autoReminderTime"}, {"id_avatar", "idAvatar"}};
        for (String[] f : numbers) {
            if (req.param(f[0]) != null && !req.param(f[0]).isEmpty()) {
                target.addProperty(f[1], Long.parseLong(req.param(f[0])));
            }
        }
        String[][] flags = {{"auto_sub", "autoSub"}, {"auto_audio", "autoAudio"}, {"tv_recommend", "tvRecommend"}, {"vod_recommend", "vodRecommend"}};
        for (String[] f : flags) {
            if (req.param(f[0]) != null) {
                target.addProperty(f[1], Boolean.parseBoolean(req.param(f[0])));
            }
        }
        if (req.param("gender") != null) {
            target.addProperty("gender", req.param("gender").toLowerCase(Locale.ROOT).startsWith("f") ? "FEMALE" : "MALE");
        }
        if (req.param("system_pin") != null) {
            target.addProperty("systemPin", pin(req.param("system_pin")));
        }
        if (req.param("parental_pin") != null) {
            s.parentalPin = pin(req.param("parental_pin"));
        }
    }

    private String pin(String pin) {
        JsonObject config = s.seed.getAsJsonObject("configuration");
        if (!pin.matches("\\d+") || pin.length() < config.get("user.MIN_PIN_SIZE").getAsInt() || pin.length() > config.get("user.MAX_PIN_SIZE").getAsInt()) {
            throw new Fail(400, 400, "A PIN has " + config.get("user.MIN_PIN_SIZE") + " to " + config.get("user.MAX_PIN_SIZE") + " digits", "InvalidPinException");
        }
        return pin;
    }

    private static void requireMain(boolean main) {
        if (!main) {
            throw new Fail(403, 8, "Only the main user may do this", "SubUserPermissionException");
        }
    }

    private static Fail refused(String what) {
        return new Fail(403, 302, "Purchases are not possible here: " + what + " stays unpaid", "PurchaseNotAllowedException");
    }

    // ---- devices, push, DRM ------------------------------------------------------------------

    void registerDevice(State.Token access, String userAgent) {
        String uid = access.deviceUid == null ? "unknown-" + access.token : access.deviceUid;
        JsonObject device = s.devices.get(uid);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("id", Long.parseLong(s.newId("")));
            device.addProperty("uid", uid);
            device.addProperty("name", "Set-top box " + (s.devices.size() + 1));
            device.addProperty("type", userAgent != null && userAgent.contains("Mobile") ? "MOBILE" : "STB");
            device.addProperty("removable", true);
            device.add("tokens", new JsonArray());
            s.devices.put(uid, device);
        }
        device.addProperty("profileId", access.profileId);
        device.addProperty("authentication_time", System.currentTimeMillis());
        device.getAsJsonArray("tokens").add(access.token);
    }

    private JsonObject deviceById(long id) {
        for (JsonObject d : s.devices.values()) {
            if (d.get("id").getAsLong() == id) {
                return d;
            }
        }
        throw new Fail(404, 404, "No device " + id, "DeviceNotFoundException");
    }

    /** The push channels (access tokens) of a device given by uid, id, or a channel itself. */
    List<String> channelsOf(String device) {
        List<String> channels = new ArrayList<>();
        for (JsonObject d : s.devices.values()) {
            if (d.get("uid").getAsString().equalsIgnoreCase(device) || d.get("id").getAsString().equals(device)) {
                for (JsonElement t : d.getAsJsonArray("tokens")) {
                    channels.add(t.getAsString());
                }
            }
        }
        if (channels.isEmpty() && s.tokens.containsKey(device)) {
            channels.add(device);
        }
        if (channels.isEmpty()) {
            throw new IllegalArgumentException("no device " + device);
        }
        return channels;
    }

    /** Tells every device of the subscriber that a resource changed. */
    void announce(String resource) {
        JsonObject body = new JsonObject();
        body.addProperty("resource", resource);
        JsonArray messages = new JsonArray();
        messages.add(message("RESOURCE_CHANGED", "middleware", body));
        for (JsonObject d : s.devices.values()) {
            for (JsonElement t : d.getAsJsonArray("tokens")) {
                if (server.push.isOpen(t.getAsString())) {
                    server.push.send(t.getAsString(), messages.toString());
                }
            }
        }
    }

    static JsonObject message(String type, String sender, JsonObject body) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("senderId", sender);
        m.addProperty("id", UUID.randomUUID().toString());
        m.add("body", body);
        return m;
    }

    private Reply invoke(Req req, long userId) {
        String command = req.param("command");
        List<String> known = Arrays.asList("live-channel-change", "vod-movie-playout", "timeshift-program-playout", "recording-playout");
        if (command == null || !known.contains(command)) {
            throw new Fail(400, 400, "Unknown command " + command, "IllegalArgumentException");
        }
        JsonObject device = deviceById(Long.parseLong(req.param("device_id")));
        JsonObject body = new JsonObject();
        body.addProperty("type", command.toUpperCase(Locale.ROOT).replace('-', '_'));
        body.addProperty("command", command);
        body.add("arguments", State.strings(idList(req.param("arguments"))));
        JsonArray messages = new JsonArray();
        messages.add(message("COMMAND_INVOKE", req.token.deviceUid == null ? String.valueOf(userId) : req.token.deviceUid, body));
        for (JsonElement t : device.getAsJsonArray("tokens")) {
            server.push.send(t.getAsString(), messages.toString());
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("state", "success");
        return Reply.json(reply, -1);
    }

    private Reply drmGrant(Req req, String deviceUid, String clientId) {
        String technology = req.param("drm_technology");
        if (!"VMX_OTT".equals(technology) && !"VMX_IPTV".equals(technology)) {
            throw new Fail(400, 250, "DRM " + technology + " is not enabled", "DrmDisabledException");
        }
        if (!s.devices.containsKey(deviceUid)) {
            throw new Fail(404, 404, "No device " + deviceUid, "DeviceNotFoundException");
        }
        JsonObject drm = s.seed.getAsJsonObject("drm");
        JsonObject grant = new JsonObject();
        grant.addProperty("keyServer", s.base.replace("http://", "") + "/drm/" + technology.toLowerCase(Locale.ROOT));
        grant.add("companyName", drm.get("companyName"));
        grant.addProperty("vUid", clientId);
        grant.addProperty("validPeriod", System.currentTimeMillis() + drm.get("validHours").getAsLong() * 3600000L);
        JsonObject item = new JsonObject();
        item.add("DRM_VERIMATRIX", grant);
        JsonArray data = new JsonArray();
        data.add(item);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Reply.json(body, -1);
    }

    private Reply statistics(Req req) {
        String data = req.param("data");
        if (data == null) {
            throw new Fail(400, 400, "data missing", "IllegalArgumentException");
        }
        JsonElement events = JsonParser.parseString(data);
        if (!events.isJsonArray()) {
            throw new Fail(400, 400, "data must be a JSON array", "IllegalArgumentException");
        }
        for (JsonElement e : events.getAsJsonArray()) {
            s.statistics.add(e.getAsJsonObject());
        }
        return Reply.status(202);
    }

    // ---- EPG recommendations, recordings, bookmarks ------------------------------------------

    private Reply recommendations(Req req, JsonObject user) {
        final List<String> top = s.topPlayed();
        int maxAge = user.get("ageRating").getAsInt();
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : s.programmes.values()) {
            long start = p.get("start").getAsLong();
            if (start > now && start < now + 6 * 3600000L && (maxAge == 0 || p.get("ageRating").getAsInt() <= maxAge)) {
                list.add(p);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int ra = rank(top, a);
                int rb = rank(top, b);
                return ra != rb ? ra - rb : Long.compare(a.get("start").getAsLong(), b.get("start").getAsLong());
            }
        });
        return paged(req, list, 600);
    }

    private static int rank(List<String> top, JsonObject programme) {
        int i = top.indexOf("ch-" + programme.get("channelId").getAsString());
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    private Reply recordings(Req req, String method, JsonObject user, String p) {
        long userId = user.get("idProfile").getAsLong();
        Map<String, JsonObject> own = s.recordingsOf(userId);
        long now = System.currentTimeMillis();
        if (p.equals("recordings")) {
            if (method.equals("POST")) {
                String type = req.param("recording_type");
                JsonObject r;
                if ("epg".equals(type)) {
                    JsonObject programme = programme(req.param("program_id"));
                    for (JsonObject existing : own.values()) {
                        if (programme.get("id").getAsString().equals(existing.get("idProgram").getAsString())) {
                            throw new Fail(409, 158, "The programme is already recorded", "RecordingExistsException");
                        }
                    }
                    checkQuota(userId, programme.get("end").getAsLong() - programme.get("start").getAsLong());
                    r = s.newRecording(userId, programme, "PROGRAM", programme.get("start").getAsLong(), programme.get("end").getAsLong());
                } else if ("in".equals(type)) {
                    String channelId = channel(req.param("channel_id"));
                    if (!State.bool(s.channels.get(channelId), "instantRecordable", true)) {
                        throw new Fail(409, 160, "Channel " + channelId + " cannot be recorded now", "RecordingNotAllowedException");
                    }
                    JsonObject programme = s.airing(channelId, now);
                    long end = programme == null ? now + 3600000L : programme.get("end").getAsLong();
                    checkQuota(userId, end - now);
                    r = s.newRecording(userId, programme, "INSTANT", now, end);
                    r.addProperty("idChannel", channelId);
                } else {
                    throw new Fail(400, 400, "recording_type must be epg or in", "IllegalArgumentException");
                }
                JsonObject body = new JsonObject();
                body.add("idRecording", r.get("idRecording"));
                return Reply.json(body, -1).with(201);
            }
            String recordingId = req.param("recording_id");
            String channelId = req.param("channel_id");
            String programmeId = req.param("program_id");
            List<JsonObject> list = new ArrayList<>();
            if (channelId != null && programmeId != null && recordingId == null) {
                JsonObject programme = programme(programmeId);
                JsonObject timeshift = timeshiftOf(programme, now);
                if (timeshift != null) {
                    list.add(timeshift);
                }
            } else {
                for (JsonObject r : own.values()) {
                    if (recordingId == null || r.get("idRecording").getAsString().equals(recordingId)) {
                        list.add(r);
                    }
                }
            }
            return paged(req, list, CHANGING);
        }
        if (p.equals("recordings/quota")) {
            JsonObject quota = new JsonObject();
            quota.addProperty("limit", s.quotaSeconds());
            quota.addProperty("free", Math.max(0, s.quotaSeconds() - s.usedSeconds(userId)));
            return Reply.json(quota, CHANGING);
        }
        if (p.equals("recordings/timeshift")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : s.channels.values()) {
                if (State.bool(c, "timeshift", false)) {
                    JsonObject o = new JsonObject();
                    o.add("channelId", c.get("id"));
                    o.addProperty("timeshiftMinutes", 24 * 60);
                    o.addProperty("start", now - State.DAY);
                    o.addProperty("end", now);
                    list.add(o);
                }
            }
            return paged(req, list, 600);
        }
        if (is("recordings/id-([\\w-]+)(/stop)?", p)) {
            JsonObject r = own.get(g(1));
            if (r == null) {
                throw new Fail(404, 404, "No recording " + g(1), "RecordingNotFoundException");
            }
            if (g(2) != null && method.equals("PUT")) {
                if (r.get("end").getAsLong() > now) {
                    r.addProperty("end", Math.max(now, r.get("start").getAsLong()));
                }
                return Reply.json(r, -1);
            }
            if (g(2) == null && method.equals("DELETE")) {
                own.remove(g(1));
                return Reply.status(204);
            }
        }
        if (p.equals("recordings/series")) {
            Map<String, JsonObject> series = s.seriesOf(userId);
            if (method.equals("POST")) {
                JsonObject programme = programme(req.param("program_id"));
                if (!programme.has("seriesInfo")) {
                    throw new Fail(409, 161, "Programme " + programme.get("id").getAsString() + " is not part of a series", "NotASeriesException");
                }
                String uid = programme.getAsJsonObject("seriesInfo").get("seriesUid").getAsString();
                JsonObject entry = series.get(uid);
                if (entry == null) {
                    entry = new JsonObject();
                    entry.addProperty("seriesUid", uid);
                    entry.add("channelId", programme.get("channelId"));
                    entry.addProperty("recordingEnabled", true);
                    series.put(uid, entry);
                }
                scheduleEpisodes(userId, entry);
                return Reply.json(seriesJson(userId, entry), -1).with(201);
            }
            if (method.equals("DELETE")) {
                JsonObject entry = series.remove(req.param("series_uid"));
                if (entry == null) {
                    throw new Fail(404, 404, "No series " + req.param("series_uid"), "SeriesNotFoundException");
                }
                for (Iterator<JsonObject> it = own.values().iterator(); it.hasNext(); ) {
                    JsonObject r = it.next();
                    if (entry.get("seriesUid").getAsString().equals(string(r, "seriesUid")) && r.get("start").getAsLong() > now) {
                        it.remove();
                    }
                }
                return Reply.status(204);
            }
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject entry : series.values()) {
                list.add(seriesJson(userId, entry));
            }
            return paged(req, list, CHANGING);
        }
        if (p.equals("recordings/series/set-recording") && method.equals("PUT")) {
            JsonObject entry = s.seriesOf(userId).get(req.param("series_uid"));
            if (entry == null) {
                throw new Fail(404, 404, "No series " + req.param("series_uid"), "SeriesNotFoundException");
            }
            boolean enabled = Boolean.parseBoolean(req.param("recording_enabled"));
            entry.addProperty("recordingEnabled", enabled);
            if (enabled) {
                scheduleEpisodes(userId, entry);
            } else {
                for (Iterator<JsonObject> it = own.values().iterator(); it.hasNext(); ) {
                    JsonObject r = it.next();
                    if (entry.get("seriesUid").getAsString().equals(string(r, "seriesUid")) && r.get("start").getAsLong() > now) {
                        it.remove();
                    }
                }
            }
            return Reply.json(seriesJson(userId, entry), -1);
        }
        if (p.equals("recordings/series/adopt-episode") && method.equals("POST")) {
            JsonObject r = own.get(req.param("recording_id"));
            if (r == null || !r.has("seriesUid")) {
                throw new Fail(404, 404, "No series episode " + req.param("recording_id"), "RecordingNotFoundException");
            }
            r.remove("seriesUid");
            r.addProperty("recordingType", "PROGRAM");
            return Reply.json(r, -1);
        }
        if (is("recordings/series/id-([\\w-]+)", p) && method.equals("DELETE")) {
            JsonObject r = own.get(g(1));
            if (r == null || !r.has("seriesUid")) {
                throw new Fail(404, 404, "No series episode " + g(1), "RecordingNotFoundException");
            }
            own.remove(g(1));
            return Reply.status(204);
        }
        if (is("recordings/bookmarks(?:/([\\w-]+)(?:/(\\d+))?)?", p)) {
            return bookmarks(req, method, userId, "recording", g(1), g(2));
        }
        throw new Fail(404, 404, "No resource " + p, "ResourceNotFoundException");
    }

    /** Records every coming episode of an enabled series that is not recorded yet. */
    private void scheduleEpisodes(long userId, JsonObject entry) {
        String uid = entry.get("seriesUid").getAsString();
        Map<String, JsonObject> own = s.recordingsOf(userId);
        long now = System.currentTimeMillis();
        for (JsonObject p : s.programmes.values()) {
            if (p.has("seriesInfo") && p.getAsJsonObject("seriesInfo").get("seriesUid").getAsString().equals(uid)
                    && p.get("end").getAsLong() > now) {
                boolean recorded = false;
                for (JsonObject r : own.values()) {
                    recorded |= p.get("id").getAsString().equals(string(r, "idProgram"));
                }
                if (!recorded && s.usedSeconds(userId) + p.get("duration").getAsLong() * 60 <= s.quotaSeconds()) {
                    JsonObject r = s.newRecording(userId, p, "SERIES", p.get("start").getAsLong(), p.get("end").getAsLong());
                    r.addProperty("seriesUid", uid);
                }
            }
        }
    }

    private JsonObject seriesJson(long userId, JsonObject entry) {
        JsonObject o = entry.deepCopy();
        JsonArray episodes = new JsonArray();
        for (JsonObject r : s.recordingsOf(userId).values()) {
            if (entry.get("seriesUid").getAsString().equals(string(r, "seriesUid"))) {
                episodes.add(r);
            }
        }
        o.add("episodes", episodes);
        return o;
    }

    private void checkQuota(long userId, long millis) {
        if (s.usedSeconds(userId) + millis / 1000 > s.quotaSeconds()) {
            throw new Fail(409, 159, "The recording quota is exceeded", "QuotaExceededException");
        }
    }

    /** A past programme on a timeshift channel, within the last day, as a recording to play. */
    private JsonObject timeshiftOf(JsonObject programme, long now) {
        JsonObject channel = s.channels.get(programme.get("channelId").getAsString());
        long start = programme.get("start").getAsLong();
        if (!State.bool(channel, "timeshift", false) || start > now || start < now - State.DAY) {
            return null;
        }
        JsonObject r = new JsonObject();
        String id = "ts-" + programme.get("id").getAsString();
        r.addProperty("idRecording", id);
        r.add("idProgram", programme.get("id"));
        r.add("idChannel", programme.get("channelId"));
        r.add("title", programme.get("title"));
        r.add("start", programme.get("start"));
        r.addProperty("end", Math.min(now, programme.get("end").getAsLong()));
        r.add("parentalRating", programme.get("ageRating"));
        r.addProperty("recordingType", "TIMESHIFT");
        JsonArray media = new JsonArray();
        media.add(State.stream(s.base + "/streams/recording/" + id + "/index.m3u8", "hls", "ts-" + id));
        r.add("mediaResources", media);
        return r;
    }

    private Reply bookmarks(Req req, String method, long userId, String kind, String uid, String offset) {
        Map<String, List<JsonObject>> all = State.mapOf(s.bookmarks, userId);
        if (uid != null && offset != null) {
            String type = req.param("bookmark_type") == null ? "MANUAL" : req.param("bookmark_type").toUpperCase(Locale.ROOT);
            List<JsonObject> list = all.get(kind + ":" + uid);
            if (method.equals("POST")) {
                if (kind.equals("media") && !mediaExists(uid) || kind.equals("recording") && !s.recordingsOf(userId).containsKey(uid)) {
                    throw new Fail(404, 404, "No " + kind + " " + uid, "ContentNotFoundException");
                }
                if (list == null) {
                    list = new ArrayList<>();
                    all.put(kind + ":" + uid, list);
                }
                int max = s.seed.getAsJsonObject("configuration").get("vod.MAX_BOOKMARKS_PER_CONTENT").getAsInt();
                for (Iterator<JsonObject> it = list.iterator(); type.equals("AUTO") && it.hasNext(); ) {
                    if (it.next().get("bookmarkType").getAsString().equals("AUTO")) {
                        it.remove();
                    }
                }
                if (list.size() >= max) {
                    list.remove(0);
                }
                JsonObject b = new JsonObject();
                b.addProperty("contentUid", uid);
                b.addProperty("contentType", kind.equals("media") ? "MOVIE" : "RECORDING");
                b.addProperty("offset", Long.parseLong(offset));
                b.addProperty("bookmarkType", type);
                b.addProperty("created", System.currentTimeMillis());
                list.add(b);
                return Reply.json(b, -1).with(201);
            }
            if (method.equals("DELETE")) {
                boolean removed = false;
                for (Iterator<JsonObject> it = list == null ? Collections.<JsonObject>emptyIterator() : list.iterator(); it.hasNext(); ) {
                    JsonObject b = it.next();
                    if (b.get("offset").getAsString().equals(offset) && (req.param("bookmark_type") == null || b.get("bookmarkType").getAsString().equals(type))) {
                        it.remove();
                        removed = true;
                    }
                }
                if (!removed) {
                    throw new Fail(404, 404, "No bookmark at " + offset, "BookmarkNotFoundException");
                }
                return Reply.status(204);
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> e : all.entrySet()) {
            if (e.getKey().startsWith(kind + ":") && (uid == null || e.getKey().equals(kind + ":" + uid))) {
                list.addAll(e.getValue());
            }
        }
        return paged(req, list, CHANGING);
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** {"list":[...],"next":...}: page (from 1) of page_size items (100 unless given). */
    private Reply paged(Req req, List<JsonObject> all, int maxAge) {
        int size = Math.max(1, req.intParam("page_size", 100));
        int page = Math.max(1, req.intParam("page", 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            list.add(all.get(i));
        }
        JsonObject body = new JsonObject();
        body.add("list", list);
        body.addProperty("page", page);
        body.addProperty("pageSize", size);
        body.addProperty("total", all.size());
        if (page * size < all.size()) {
            StringBuilder next = new StringBuilder(req.path).append("?page=").append(page + 1);
            for (Map.Entry<String, String> q : req.query.entrySet()) {
                if (!q.getKey().equals("page")) {
                    next.append('&').append(Middleware.encode(q.getKey())).append('=').append(Middleware.encode(q.getValue()));
                }
            }
            body.addProperty("next", next.toString());
        }
        return Reply.json(body, maxAge);
    }

    private static TimeZone zone(String offset) {
        if (offset == null || !offset.matches("[+-]?\\d{4}")) {
            return TimeZone.getDefault();
        }
        String o = offset.matches("\\d{4}") ? "+" + offset : offset;
        return TimeZone.getTimeZone("GMT" + o.substring(0, 3) + ":" + o.substring(3));
    }

    private String channel(String id) {
        if (id == null || !s.channels.containsKey(id)) {
            throw new Fail(404, 404, "No channel " + id, "ChannelNotFoundException");
        }
        return id;
    }

    private JsonObject programme(String id) {
        JsonObject p = id == null ? null : s.programmes.get(id);
        if (p == null) {
            throw new Fail(404, 404, "No programme " + id, "ProgramNotFoundException");
        }
        return p;
    }

    private static List<String> idList(String list) {
        List<String> ids = new ArrayList<>();
        if (list != null) {
            for (String id : list.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static Comparator<JsonObject> byNumber(final String key) {
        return new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble());
            }
        };
    }

    /** The content-info id is the title's id: the app itself marks it "ci-" when it asks for the title. */
    static String contentInfoId(JsonObject title) {
        return title.get("id").getAsString();
    }

    JsonObject contentInfo(JsonObject t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", contentInfoId(t));
        o.add("title", t.get("title"));
        o.addProperty("poster", s.base + "/images/poster/" + t.get("id").getAsString() + ".png");
        o.add("ageRating", t.get("ageRating"));
        JsonObject d = new JsonObject();
        d.addProperty("id", contentInfoId(t));
        d.add("description", t.get("description"));
        d.addProperty("year", t.get("year").getAsInt());
        d.addProperty("director", join(t.getAsJsonArray("directors")));
        d.addProperty("actors", join(t.getAsJsonArray("cast")));
        d.addProperty("producer", "");
        d.add("genres", t.get("genres"));
        d.addProperty("countries", join(t.getAsJsonArray("countries")));
        d.addProperty("imdbRating", t.get("rating").getAsDouble());
        d.addProperty("ageRatingDescription", t.get("ageRating").getAsInt() == 0 ? "All ages" : t.get("ageRating").getAsInt() + "+");
        JsonArray languages = new JsonArray();
        JsonObject first = t.has("medias") ? t.getAsJsonArray("medias").get(0).getAsJsonObject()
                : t.getAsJsonArray("videos").get(0).getAsJsonObject().getAsJsonArray("medias").get(0).getAsJsonObject();
        languages.addAll(first.getAsJsonArray("audios"));
        d.add("languages", languages);
        o.add("details", d);
        return o;
    }

    private static String join(JsonArray a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; a != null && i < a.size(); i++) {
            b.append(i > 0 ? ", " : "").append(a.get(i).getAsString());
        }
        return b.toString();
    }

    JsonArray vodStreams(String mediaId, String kind) {
        JsonArray a = new JsonArray();
        a.add(State.stream(s.base + "/streams/" + kind + "/" + mediaId + "/index.m3u8", "hls", kind + "-hls"));
        a.add(State.stream(s.base + "/streams/" + kind + "/" + mediaId + "/movie.ts", "http", kind + "-http"));
        return a;
    }

    private boolean mediaExists(String mediaId) {
        for (JsonObject v : s.videos()) {
            if (State.mediaIds(v).contains(mediaId)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a stream path names something that exists: a channel, mosaic, media, ad or recording. */
    boolean streamExists(String kind, String id) {
        if (kind.equals("live")) {
            if (s.channels.containsKey(id)) {
                return true;
            }
            for (JsonElement e : s.seed.getAsJsonArray("mosaics")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return true;
                }
            }
            return false;
        }
        if (kind.equals("vod") || kind.equals("trailer")) {
            return mediaExists(id) || id.startsWith("ad-");
        }
        if (id.startsWith("ts-")) {
            return s.programmes.containsKey(id.substring(3));
        }
        for (Map<String, JsonObject> own : s.recordings.values()) {
            if (own.containsKey(id)) {
                return true;
            }
        }
        return false;
    }
}
