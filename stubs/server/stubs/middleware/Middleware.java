/*
 * Stand-in for the operator's middleware, the server the app talks to, which can't be had here.
 * A small working replacement written from what the client sends and reads: it listens on
 * 127.0.0.1 only, keeps its state in memory (State, seeded from stubs/middleware-seed.json) and
 * computes every answer from the request and that state. This class starts the HTTP server and
 * routes: OAuth1 login, the REST API (Rest), the VOD GraphQL endpoint (GraphQL), push messages
 * (Push), the theme zip, startup notices, the app update, images, streams and the outside search
 * APIs and DRM grant the client calls, all on this one server.
 *
 * Refusals that stay in force: access/features refuses every licence; the store and the
 * subscriptions answer unpaid / not subscribed, and only a test's own call (setPaid,
 * setSubscribed) changes that.
 *
 * Alone: mvn test-compile, then java -cp target/test-classes:$(cat cp) stubs.middleware.Middleware 8080
 */
package stubs.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the app's whole server side over HTTP on the loopback address, with every answer worked
 * out from the request and the shared in-memory State. Each exchange goes through handle: read
 * turns it into a Req and resolves its OAuth token, route dispatches by path to OAuth login, VOD
 * GraphQL, Rest, files, images, streams or Search, and the resulting Reply, or a Fail turned into
 * a JSON error, is written back. Routing runs while holding the lock on state, and so do the test
 * calls such as setPaid, setSubscribed and renameChannel, so requests and test changes never
 * interleave. The push stream is the one path that skips route and that lock, and writes its own
 * response through Push.
 */
public final class Middleware {

    /**
     * Densities in the same order as the scale table in themeZip, so the index found for a theme
     * name picks its scale: "xhdpi" is index 3 and gets scale 2.
     */
    private static final String[] DPIS = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

    private final HttpServer server;
    private final ExecutorService threads;
    /**
     * Package-private, unlike the other fields, so other classes in this package can reach the
     * state and the push channels.
     */
    final State state;
    final Push push;
    private final Rest rest;
    private final GraphQL graphql;

    private Middleware(HttpServer server, ExecutorService threads, State state) {
        this.server = server;
        this.threads = threads;
        this.state = state;
        // The seed's ping interval is multiplied by 1000 before Push gets it, so a value of 30
        // becomes 30000; a seed without this configuration key fails here, while the server is
        // being built.
        this.push = new Push(state.seed.getAsJsonObject("configuration").get("msgpush.nginxstream.client.PING_INTERVAL").getAsLong() * 1000);
        this.rest = new Rest(this);
        this.graphql = new GraphQL(state);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static Middleware start(int port) throws IOException {
        // Bound to the loopback address only, with a backlog of 50 pending connections.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        // The port is read back from the bound socket, so port 0 yields the port actually chosen;
        // State needs this base, which is why it is built before the Middleware.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final Middleware m = new Middleware(server, Executors.newCachedThreadPool(), new State(State.loadSeed(), base));
        // A single context on "/" takes every path; all dispatching happens in handle and route.
        server.createContext("/", exchange -> m.handle(exchange));
        // Exchanges run on a cached pool, so one slow or long-lived exchange does not hold up the
        // others; stop shuts this pool down.
        server.setExecutor(m.threads);
        server.start();
        return m;
    }

    /** For the start command: one server on the port of -Dmiddleware.port, or a free one; "127.0.0.1:PORT". */
    public static String startForRun() throws IOException {
        // Integer.getInteger gives the default 0 when the property is missing or not a number,
        // which means any free port.
        Middleware m = start(Integer.getInteger("middleware.port", 0));
        return m.address() + ":" + m.port();
    }

    public static void main(String[] args) throws IOException {
        // Without an argument the server takes 8080; an argument that is not a number throws
        // NumberFormatException before anything starts.
        Middleware m = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in middleware on " + m.base());
    }

    public String address() {
        return server.getAddress().getAddress().getHostAddress();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the value for local.MIDDLEWARE_ADDRESS. */
    public String base() {
        return state.base;
    }

    /**
     * Push is stopped first, then the server stops at once (delay 0), and shutdownNow interrupts
     * any handler still running.
     */
    public void stop() {
        push.stop();
        server.stop(0);
        threads.shutdownNow();
    }

    /** How many statistic events the clients have posted. */
    public int statisticsReceived() {
        // Takes the same lock as request handling, so the count never catches a list that a
        // handler is changing.
        synchronized (state) {
            return state.statistics.size();
        }
    }

    /** Sends a push message (one message object, or an array of them) to a device: its uid, id or channel. */
    public void postMessage(String deviceId, String json) {
        // A single message object is wrapped in an array, so Push always sends an array: {"a":1}
        // goes out as [{"a":1}].
        JsonElement parsed = JsonParser.parseString(json);
        JsonArray messages = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        if (!parsed.isJsonArray()) {
            messages.add(parsed);
        }
        synchronized (state) {
            // Each channel that rest.channelsOf gives for the id gets the same array text; an id
            // that maps to no channel sends nothing.
            for (String channel : rest.channelsOf(deviceId)) {
                push.send(channel, messages.toString());
            }
        }
    }

    /** A test's own call: the subscriber has bought this product (store answers PURCHASED). */
    public void setPaid(String productId) {
        synchronized (state) {
            JsonObject product = state.product(productId);
            if (product == null) {
                throw new IllegalArgumentException("no product " + productId);
            }
            // The bought copy is a deep copy, so adding a period and purchaseInfo leaves the
            // catalogue product unchanged.
            JsonObject bought = product.deepCopy();
            JsonObject period = new JsonObject();
            // Valid from one minute ago to thirty State.DAY steps ahead on the millisecond clock,
            // so the purchase is already active when the client asks.
            period.addProperty("from", System.currentTimeMillis() - 60000);
            period.addProperty("to", System.currentTimeMillis() + 30 * State.DAY);
            bought.add("availabilityPeriod", period);
            JsonObject info = new JsonObject();
            // The price is the first entry of the first purchaseInfo's priceList when the product
            // has one, otherwise a generated price item with id "pi-" plus the product id.
            info.add("priceItem", product.getAsJsonArray("purchaseInfo").size() > 0
                    ? product.getAsJsonArray("purchaseInfo").get(0).getAsJsonObject().getAsJsonArray("priceList").get(0)
                    : state.priceItem("pi-" + productId, 0, "fixed", 1));
            bought.add("purchaseInfo", info);
            // Keyed by product id, so paying twice for one product replaces the earlier record
            // instead of adding another.
            state.purchases.put(productId, bought);
            // Announced while the lock is still held, so any client reacting to the push sees the
            // purchase already stored.
            rest.announce("PURCHASED_PRODUCTS");
        }
    }

    /** A test's own call: the subscriber holds this subscription (active, recurring). */
    public void setSubscribed(String subscriptionId) {
        synchronized (state) {
            JsonObject s = state.subscription(subscriptionId);
            if (s == null) {
                throw new IllegalArgumentException("no subscription " + subscriptionId);
            }
            // Built from the catalogue entry through subscriptionJson, then marked recurring and
            // valid from a minute ago to thirty days ahead; a second call replaces the entry under
            // the same id.
            JsonObject active = state.subscriptionJson(s);
            active.addProperty("activeSubscriptionId", "as-" + subscriptionId);
            active.addProperty("subscriptionId", subscriptionId);
            active.addProperty("status", "recurring");
            active.addProperty("validFrom", System.currentTimeMillis() - 60000);
            active.addProperty("validTo", System.currentTimeMillis() + 30 * State.DAY);
            state.activeSubscriptions.put(subscriptionId, active);
            rest.announce("ACTIVE_SUBSCRIPTIONS");
        }
    }

    /** A test's own call: the operator renames a channel; the channel lists carry the new name from now on. */
    public void renameChannel(String channelId, String name) {
        synchronized (state) {
            state.channels.get(channelId).addProperty("name", name);
        }
    }

    // ---- HTTP plumbing -----------------------------------------------------------------------

    /** One request: method, path, query and form parameters, headers, the OAuth token it carries. */
    static final class Req {
        String method;
        String path;
        String rawQuery;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        Headers headers;
        byte[] body;
        State.Token token;

        /**
         * A form field wins over a query parameter of the same name.
         */
        String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        int intParam(String name, int dflt) {
            String v = param(name);
            // A missing or empty value gives the default; a value that is not a number throws
            // NumberFormatException, which handle answers with a 500.
            return v == null || v.isEmpty() ? dflt : Integer.parseInt(v);
        }
    }

    /** One answer: status, body, content type, max-age (-1 for none) and extra headers. */
    static final class Reply {
        int status = 200;
        byte[] body = new byte[0];
        /**
         * JSON is the default type; Reply.status clears it so that no Content-Type is sent.
         */
        String type = "application/json; charset=utf-8";
        /**
         * -1 sends no Cache-Control header at all; handle maps 0 to no-cache.
         */
        int maxAge = -1;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(JsonElement e, int maxAge) {
            Reply r = text(e.toString(), "application/json; charset=utf-8");
            r.maxAge = maxAge;
            return r;
        }

        static Reply text(String s, String type) {
            Reply r = new Reply();
            r.body = s.getBytes(StandardCharsets.UTF_8);
            r.type = type;
            return r;
        }

        static Reply bytes(byte[] b, String type, int maxAge) {
            Reply r = new Reply();
            r.body = b;
            r.type = type;
            r.maxAge = maxAge;
            return r;
        }

        static Reply status(int status) {
            Reply r = new Reply();
            r.status = status;
            r.type = null;
            return r;
        }

        /**
         * Changes this reply in place and returns it, so a call can be chained after a factory
         * method.
         */
        Reply with(int status) {
            this.status = status;
            return this;
        }
    }

    /** An error answer: {"request":..,"errors":[{"errorCode","errorMessage","exception"}]}. */
    static final class Fail extends RuntimeException {
        /**
         * status is the HTTP status; code is the errorCode in the body, so Fail(401, 15, ...)
         * gives HTTP 401 carrying errorCode 15.
         */
        final int status;
        final int code;
        final String exception;

        Fail(int status, int code, String message, String exception) {
            super(message);
            this.status = status;
            this.code = code;
            this.exception = exception;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Req req = null;
        try {
            req = read(exchange);
            // The push stream is handed straight to streamPush, which writes its own response, so
            // it bypasses the Reply path and the state lock that route takes.
            if (req.path.equals("/pn/stream")) {
                streamPush(exchange, req);
                return;
            }
            // Every route runs under the lock on state, which serialises all reads and changes of
            // the shared data.
            synchronized (state) {
                reply = route(req);
            }
        } catch (Fail f) {
            reply = failure(req, f);
        } catch (RuntimeException e) {
            // Any other runtime error, such as a bad number in a parameter, becomes a 500 whose
            // exception field is the class name.
            reply = failure(req, new Fail(500, 500, String.valueOf(e), e.getClass().getName()));
            e.printStackTrace();
        }
        try {
            if (reply.type != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.type);
            }
            if (reply.maxAge >= 0) {
                // maxAge 0 sends "no-cache, max-age=0"; 600 sends "max-age=600".
                exchange.getResponseHeaders().set("Cache-Control", reply.maxAge == 0 ? "no-cache, max-age=0" : "max-age=" + reply.maxAge);
            }
            exchange.getResponseHeaders().set("X-fenlebex-version", "10");
            // Extra headers are set last, so they can override the headers set above them.
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            // Length -1 tells HttpServer that no body follows; 204, 304 and HEAD never carry one,
            // even when a body was built.
            boolean empty = reply.body.length == 0 || reply.status == 204 || reply.status == 304 || "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            // Closed in finally, so the exchange is released even when writing the response fails.
            exchange.close();
        }
    }

    private static Reply failure(Req req, Fail f) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", f.code);
        error.addProperty("errorMessage", f.getMessage());
        error.addProperty("exception", f.exception);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        // req is null when read itself failed, and the request field is then empty.
        body.addProperty("request", req == null ? "" : req.path);
        body.add("errors", errors);
        return Reply.json(body, -1).with(f.status);
    }

    private Req read(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        // The raw path is kept undecoded, so the route patterns match on its encoded form.
        req.path = exchange.getRequestURI().getRawPath();
        req.rawQuery = exchange.getRequestURI().getRawQuery();
        req.headers = exchange.getRequestHeaders();
        parseParams(req.rawQuery, req.query);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns -1 at the end of the body, collecting it in 8 KB chunks.
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            req.body = b.toByteArray();
        }
        String type = req.headers.getFirst("Content-Type");
        // Only bodies that are form-encoded or have no Content-Type get parsed into form; a JSON
        // body stays in body, where vodQuery reads it.
        if (req.body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parseParams(new String(req.body, StandardCharsets.UTF_8), req.form);
        }
        // The token comes from the OAuth Authorization header first, then the oauth_token query
        // parameter; a token State does not know leaves req.token null.
        Map<String, String> oauth = oauthHeader(req.headers.getFirst("Authorization"));
        String token = oauth.get("oauth_token");
        if (token == null) {
            token = req.query.get("oauth_token");
        }
        req.token = token == null ? null : state.tokens.get(token);
        return req;
    }

    static void parseParams(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // Each half of a pair is decoded on its own, so an encoded %3D stays inside the value; a
        // pair without '=' maps to "", and a repeated key keeps its last value: "a=1&a=2" gives
        // a=2.
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** The key="value" pairs of an "Authorization: OAuth ..." header. */
    static Map<String, String> oauthHeader(String header) {
        Map<String, String> values = new LinkedHashMap<>();
        // The scheme check ignores case, and only key="value" pairs whose key is made of letters
        // and underscores are taken: OAuth oauth_token="at-1", oauth_nonce="x" gives both keys.
        if (header != null && header.regionMatches(true, 0, "OAuth", 0, 5)) {
            Matcher m = Pattern.compile("([A-Za-z_]+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                values.put(m.group(1), decode(m.group(2)));
            }
        }
        return values;
    }

    static String decode(String s) {
        try {
            // A malformed percent escape returns the input unchanged, so "50%" stays "50%"; a '+'
            // decodes to a space.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Cannot happen in practice, since every JVM must support UTF-8.
            throw new IllegalStateException(e);
        }
    }

    // ---- routes ------------------------------------------------------------------------------

    private Reply route(Req req) {
        String p = req.path;
        // Order matters: the VOD GraphQL path also starts with /restapi/, so it is matched before
        // the generic Rest prefix. /restapi/vod/12/345/graphql gives region 12, profile 345.
        if (p.startsWith("/restapi/oauth/")) {
            return oauth(req, p.substring("/restapi/oauth/".length()));
        }
        Matcher vod = Pattern.compile("/restapi/vod/(\\d+)/(\\d+)/graphql/?").matcher(p);
        if (vod.matches()) {
            return vodQuery(req, Integer.parseInt(vod.group(1)), Long.parseLong(vod.group(2)));
        }
        if (p.startsWith("/restapi/")) {
            return rest.route(req);
        }
        if (p.equals("/pn/options")) {
            JsonObject option = new JsonObject();
            option.addProperty("address", state.base + "/pn/stream");
            option.addProperty("type", "nginxstream");
            JsonArray options = new JsonArray();
            options.add(option);
            // The push options list a single stream address, on this server, cacheable for an
            // hour.
            return Reply.json(options, 3600);
        }
        if (p.startsWith("/files/")) {
            return files(req, p.substring("/files/".length()));
        }
        if (p.startsWith("/images/")) {
            return image(req, p.substring("/images/".length()));
        }
        if (p.startsWith("/streams/")) {
            return streams(p.substring("/streams/".length()));
        }
        if (p.equals("/youtube/v3/search") || p.equals("/customsearch/v1") || p.startsWith("/omdb") || p.startsWith("/web/")) {
            return Search.outside(state, req);
        }
        // Only POST counts here; any other method on /logs falls through to the 404 below.
        if (p.equals("/logs") && req.method.equals("POST")) {
            System.out.println("Stand-in middleware: logs posted, " + req.body.length + " bytes");
            return Reply.status(200);
        }
        throw new Fail(404, 404, "No resource at " + p, "ResourceNotFoundException");
    }

    /**
     * Login runs in three steps: request_token issues a request token, authorize binds it to a
     * profile by PIN, and access_token swaps it for an access token and registers the device.
     */
    private Reply oauth(Req req, String step) {
        if (step.equals("request_token") && req.method.equals("POST")) {
            Map<String, String> oauth = oauthHeader(req.headers.getFirst("Authorization"));
            if (oauth.get("oauth_consumer_key") == null) {
                throw new Fail(401, 15, "oauth_consumer_key missing", "OAuthException");
            }
            String uid = req.query.get("device_uid");
            // The token gets an "rt-" prefix and a 32-hex-digit secret (a UUID without dashes);
            // device_uid may be absent and stay null.
            State.Token t = new State.Token("rt-" + UUID.randomUUID(), UUID.randomUUID().toString().replace("-", ""), uid);
            state.tokens.put(t.token, t);
            return Reply.text("oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true",
                    "application/x-www-form-urlencoded");
        }
        if (step.equals("authorize") && req.method.equals("GET")) {
            State.Token t = state.tokens.get(req.query.get("oauth_token"));
            // Access tokens are refused as well, so only a pending request token can be
            // authorized; authorize errors come back as a 200 page carrying an error field, not a
            // Fail.
            if (t == null || t.access) {
                return authorizePage(603, "The request token is not known; ask for a new one.");
            }
            JsonObject profile = state.findProfileByAuthPin(req.query.get("auth_pin"));
            if (profile == null) {
                return authorizePage(53, "No user with this PIN.");
            }
            int limit = state.seed.getAsJsonObject("region").get("deviceLimit").getAsInt();
            // The limit only stops a uid that is not yet registered: with a limit of 2 and devices
            // A and B stored, a new C gets 210, while A logging in again passes, and so does a
            // token without a uid.
            if (t.deviceUid != null && !state.devices.containsKey(t.deviceUid) && state.devices.size() >= limit) {
                return authorizePage(210, "The device limit of " + limit + " is reached.");
            }
            t.profileId = profile.get("idProfile").getAsLong();
            return Reply.text("<html><body><p>Authorized " + profile.get("name").getAsString() + ".</p></body></html>", "text/html; charset=utf-8");
        }
        if (step.equals("access_token") && req.method.equals("POST")) {
            State.Token request = req.token;
            if (request == null || request.access) {
                throw new Fail(401, 603, "Unknown request token", "OAuthException");
            }
            if (request.profileId == null) {
                throw new Fail(401, 64, "The request token was not authorized with a PIN", "OAuthException");
            }
            // The request token is removed, so a second exchange with it fails with 603.
            state.tokens.remove(request.token);
            State.Token access = new State.Token("at-" + UUID.randomUUID(), UUID.randomUUID().toString().replace("-", ""), request.deviceUid);
            access.profileId = request.profileId;
            access.access = true;
            state.tokens.put(access.token, access);
            // The device is registered under the new access token, together with the client's
            // User-Agent.
            rest.registerDevice(access, req.headers.getFirst("User-Agent"));
            return Reply.text("oauth_token=" + access.token + "&oauth_token_secret=" + access.secret + "&region_id=" + state.regionId
                    + "&user_id=" + access.profileId, "application/x-www-form-urlencoded");
        }
        throw new Fail(404, 404, "No OAuth step " + step, "ResourceNotFoundException");
    }

    /** The authorize page with the hidden error field the client looks for. */
    private static Reply authorizePage(int code, String message) {
        return Reply.text("<html><body><form><input type=\"hidden\" id=\"error\" value=\"" + code + "\"/></form><p>"
                + message + "</p></body></html>", "text/html; charset=utf-8");
    }

    private Reply vodQuery(Req req, int regionId, long profileId) {
        // Region and token are checked before the profile lookup, so a wrong region or a missing
        // token fails first.
        rest.checkRegion(regionId);
        rest.requireToken(req);
        JsonObject profile = state.profiles.get(profileId);
        if (profile == null) {
            throw new Fail(404, 4, "No profile " + profileId, "ProfileNotFoundException");
        }
        // The query is taken from the form field first, then from the "query" member of a JSON
        // body starting with '{', then from the URL query.
        String query = req.form.get("query");
        if (query == null && req.body.length > 0 && req.body[0] == '{') {
            query = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject().get("query").getAsString();
        }
        if (query == null) {
            query = req.query.get("query");
        }
        if (query == null) {
            throw new Fail(400, 400, "query missing", "GraphQLException");
        }
        try {
            JsonObject body = new JsonObject();
            body.add("data", graphql.execute(query, profile));
            return Reply.json(body, -1);
        } catch (GraphQL.QueryException e) {
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(error);
            JsonObject body = new JsonObject();
            body.add("errors", errors);
            return Reply.json(body, -1).with(400);
        }
    }

    private void streamPush(HttpExchange exchange, Req req) throws IOException {
        String channel = req.query.get("channel");
        boolean known;
        synchronized (state) {
            // This request holds no lock on state, so it takes one just for the lookup; only an
            // existing access token's string is accepted as the channel.
            known = channel != null && state.tokens.containsKey(channel) && state.tokens.get(channel).access;
        }
        if (!known) {
            // A 401 with no body; the exchange is closed here because handle returns without
            // closing it on this path.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        // Takeover is on unless the parameter is exactly "false".
        push.stream(exchange, channel, !"false".equals(req.query.get("takeover")));
    }

    // ---- files, images, streams --------------------------------------------------------------

    private Reply files(Req req, String name) {
        // Accepts theme/NAME.zip and theme/REGION/NAME.zip; theme/default/xhdpi.zip gives dpi
        // index 3, and a region other than "default" or this region's id is a 404.
        Matcher theme = Pattern.compile("theme/(?:([\\w-]+)/)?(\\w+)\\.zip").matcher(name);
        if (theme.matches()) {
            int dpi = java.util.Arrays.asList(DPIS).indexOf(theme.group(2));
            String region = theme.group(1);
            if (dpi < 0 || (region != null && !region.equals("default") && !region.equals(String.valueOf(state.regionId)))) {
                throw new Fail(404, 404, "No theme " + name, "ResourceNotFoundException");
            }
            // Cut to whole seconds because HTTP dates carry no milliseconds: a start at 1234567 ms
            // gives 1234000, so the Last-Modified the client sends back compares equal and earns a
            // 304.
            long modified = state.startedAt / 1000 * 1000;
            String since = req.headers.getFirst("If-Modified-Since");
            if (since != null) {
                try {
                    if (httpDate().parse(since).getTime() >= modified) {
                        return Reply.status(304);
                    }
                } catch (java.text.ParseException e) {
                    // an unreadable date: send the zip
                }
            }
            System.out.println("Stand-in middleware: theme " + name + " sent");
            // max-age 0 makes the client revalidate every time, so If-Modified-Since above decides
            // whether the zip is sent again.
            Reply r = Reply.bytes(themeZip(dpi), "application/zip", 0);
            r.headers.put("Last-Modified", httpDate().format(new Date(modified)));
            return r;
        }
        if (name.equals("startup-notices.json")) {
            JsonArray notices = new JsonArray();
            for (JsonElement e : state.seed.getAsJsonArray("startupNotices")) {
                JsonObject n = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                // Notice times are set relative to server start, with offsets in hours:
                // startOffsetHours -1 begins an hour before the server started.
                o.addProperty("start", state.startedAt + n.get("startOffsetHours").getAsLong() * 3600000L);
                o.addProperty("end", state.startedAt + n.get("endOffsetHours").getAsLong() * 3600000L);
                o.add("oneTime", n.get("oneTime"));
                o.add("blocking", n.get("blocking"));
                o.add("content", n.get("content"));
                // Notices without Android version bounds get 0 for each bound.
                o.addProperty("versionAndroidStart", n.has("versionAndroidStart") ? n.get("versionAndroidStart").getAsInt() : 0);
                o.addProperty("versionAndroidEnd", n.has("versionAndroidEnd") ? n.get("versionAndroidEnd").getAsInt() : 0);
                notices.add(o);
            }
            return Reply.json(notices, 600);
        }
        if (name.equals("app-update.json")) {
            JsonArray config = new JsonArray();
            config.add(idValue("CURRENT_VERSION_CODE", state.seed.getAsJsonObject("app").get("versionCode")));
            config.add(idValue("DOWNLOAD_URL", new com.google.gson.JsonPrimitive(state.base + "/files/app.apk")));
            JsonObject body = new JsonObject();
            body.add("config", config);
            return Reply.json(body, 600);
        }
        if (name.equals("app.apk")) {
            return Reply.bytes(apk(), "application/vnd.android.package-archive", 600);
        }
        throw new Fail(404, 404, "No file " + name, "ResourceNotFoundException");
    }

    private static JsonObject idValue(String id, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.add("value", value);
        return o;
    }

    /**
     * A new formatter on each call, since SimpleDateFormat keeps mutable parse state.
     */
    private static SimpleDateFormat httpDate() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    /** theme.json with the keys the client reads, and placeholder images scaled for the density. */
    private byte[] themeZip(int dpi) {
        JsonObject theme = new JsonObject();
        theme.addProperty("name", "loopback-" + state.regionId);
        theme.addProperty("font-family", "roboto");
        theme.addProperty("feature-fling", "1");
        theme.addProperty("epg-images", "1");
        theme.addProperty("epg-orientation", "3");
        theme.addProperty("content-options-layout", "1");
        theme.addProperty("search-layout", "1");
        for (String tab : new String[] {"home", "whats-on", "channels", "tv-guide", "video", "my-content", "my-apps", "promotions",
                "subscriptions", "settings"}) {
            theme.addProperty("tab-" + tab, "1");
        }
        // Placeholder sizes scale with density: xhdpi (2) gives a 320x96 logo and a 640x360
        // background.
        double scale = new double[] {0.75, 1, 1.5, 2, 3, 4}[dpi];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("theme.json"));
            zip.write(theme.toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("logo.png"));
            zip.write(Png.solid((int) (160 * scale), (int) (48 * scale), 0x1e88e5));
            zip.putNextEntry(new ZipEntry("background.png"));
            zip.write(Png.solid((int) (320 * scale), (int) (180 * scale), 0x101820));
            // Closes the last entry; closing the stream at the end of the try writes the zip's
            // central directory, so the bytes are read only after that.
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private byte[] apk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // The manifest entry holds plain text with the seed's version code, and classes.dex is
            // left empty.
            zip.write(("stand-in package, version " + state.seed.getAsJsonObject("app").get("versionCode")).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** /images/KIND/NAME.png[?hN|?wN]: one solid colour a name, sized by kind or by the request. */
    private Reply image(Req req, String name) {
        Matcher m = Pattern.compile("([\\w-]+)/([\\w.-]+)\\.png").matcher(name);
        if (!m.matches()) {
            throw new Fail(404, 404, "No image " + name, "ResourceNotFoundException");
        }
        String kind = m.group(1);
        int w;
        int h;
        // Default sizes: channel and avatar 128x128, poster 200x300, any other kind 320x180.
        if (kind.equals("channel") || kind.equals("avatar")) {
            w = 128;
            h = 128;
        } else if (kind.equals("poster")) {
            w = 200;
            h = 300;
        } else {
            w = 320;
            h = 180;
        }
        String raw = req.rawQuery == null ? "" : req.rawQuery;
        Matcher size = Pattern.compile("(?:^|&)([hw])(\\d+)").matcher(raw);
        if (size.find()) {
            // The first h or w parameter, clamped to 1..1920, sets that side, and the other side
            // keeps the aspect ratio. For a poster with ?h90: w = 200*90/300 = 60, h = 90. The
            // width is computed before h is overwritten.
            int n = Math.max(1, Math.min(1920, Integer.parseInt(size.group(2))));
            if (size.group(1).equals("h")) {
                w = Math.max(1, w * n / h);
                h = n;
            } else {
                h = Math.max(1, h * n / w);
                w = n;
            }
        }
        return Reply.bytes(Png.solid(w, h, Png.colourOf(name)), "image/png", 86400);
    }

    /** HLS playlists and MPEG-TS segments of null packets for channels, VOD media and recordings. */
    private Reply streams(String path) {
        Matcher m = Pattern.compile("(live|vod|trailer|recording)/([\\w.-]+)/([\\w-]+)\\.(m3u8|ts)").matcher(path);
        // The path must be kind/id/name.m3u8 or .ts, and Rest must know the stream for that kind
        // and id.
        if (!m.matches() || !rest.streamExists(m.group(1), m.group(2))) {
            throw new Fail(404, 404, "No stream " + path, "ResourceNotFoundException");
        }
        if (m.group(4).equals("ts")) {
            // 64 packets of 188 bytes, 12032 bytes in all; each starts with the MPEG-TS sync byte
            // 0x47 and PID 0x1FFF, the null-packet PID, followed by 0xff filler. Every segment
            // name gets the same bytes.
            byte[] ts = new byte[188 * 64];
            for (int i = 0; i < ts.length; i += 188) {
                ts[i] = 0x47;
                ts[i + 1] = 0x1f;
                ts[i + 2] = (byte) 0xff;
                ts[i + 3] = 0x10;
                java.util.Arrays.fill(ts, i + 4, i + 188, (byte) 0xff);
            }
            return Reply.bytes(ts, "video/mp2t", 0);
        }
        boolean live = m.group(1).equals("live");
        // A live sequence advances every 4000 ms since server start, so 10 s in it is 2; VOD,
        // trailers and recordings always start at 0.
        long sequence = live ? (System.currentTimeMillis() - state.startedAt) / 4000 : 0;
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
        if (!live) {
            s.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        }
        // Live lists a sliding window of 3 four-second segments with no ENDLIST; the other kinds
        // list 15 segments (60 s), marked VOD and closed with ENDLIST.
        for (long i = sequence; i < sequence + (live ? 3 : 15); i++) {
            s.append("#EXTINF:4.0,\nseg-").append(i).append(".ts\n");
        }
        if (!live) {
            s.append("#EXT-X-ENDLIST\n");
        }
        return Reply.bytes(s.toString().getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl", 0);
    }
}
