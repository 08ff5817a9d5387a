/*
 * Runs an in-memory HTTP server on the loopback address that answers the app's
 * /sapi/{resource}?action=.. calls. parse turns each exchange into a Call: it cuts the sapi/
 * prefix and trailing slashes from the path, merges query and form fields, and keeps the body.
 * dispatch routes the Call by resource and action to a handler, and handle writes the Reply,
 * adding a session cookie when a sign-in opened one and turning any thrown exception into a 500
 * JSON error. Sign-in, sign-up, system information, link opening and the operator pages answer
 * without a session; each other call needs authenticate to name a user from the cookie, the
 * jsessionid parameter or an Authorization header, and most of them get 403 while published terms
 * are not accepted. The handlers share maps of accounts, items, content bytes, folders, labels,
 * links, families and contacts under the server's own lock, and log their changes to one list that
 * profile/changes folds into added, updated and deleted ids per type.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud server the app talks to (the maker's server cannot be had). A plain HTTP
 * server on 127.0.0.1 that serves the SAPI calls of the app's client code, /sapi/{resource}?action=..,
 * keeping in memory what it is sent (accounts, sessions, profile, items and their content, folders,
 * labels, links, families, contacts and the change log) and answering from it.
 *
 * Sign-in is a plain stand-in: any user name is accepted and gets an account on first sign-in.
 *
 * Start: {@code java stubs/server/StandInServer.java [port]} (default 8808), or from a test with
 * {@code new StandInServer(0).start()} and {@link #getPort()}.
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8808;

    /** Space of a new account, in bytes. */
    private static final long DEFAULT_QUOTA = 5L * 1024 * 1024 * 1024;

    /** How fast the server validates content once it is all in (bytes per second of real time). */
    private static final long VALIDATION_BYTES_PER_SECOND = 256 * 1024;
    /** A test's own call: while set, no scan ends (content stays "V"); cleared, each ends on its time. */
    public volatile boolean scansHeld;

    private static final List<String> MEDIA_TYPES = Arrays.asList("picture", "video", "audio", "file");

    private final int requestedPort;
    private HttpServer http;
    private int boundPort;
    private final SecureRandom random = new SecureRandom();

    // ---- state, guarded by this ----
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> items = new LinkedHashMap<>();
    private final Map<Long, byte[]> contents = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> folders = new LinkedHashMap<>();
    /**
     * The API version system/information reports; the app turns features on by it (ServerCaps.Feature).
     * 26.0.0.11 turns on every version-gated feature but PROFILE_FIELDS_API (from 27.0.0.15), which no
     * version can join to BLOGPOST (the blog, before 27.0.0).
     */
    public volatile String sapiVersion = "26.0.0.11";
    /** Features the accounts lack (a test may name some); each other feature the app asks about is listed. */
    public final java.util.Set<String> featuresNotHeld = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The features of the free plan's package ("standard"): active on every account. */
    private static final List<String> FREE_FEATURES = List.of("phonebackup", "facerecognition", "editpicture",
            "tagging", "msoffice", "pdfviewer");
    /** The features only the premium plan's package offers: active on an account on that plan. */
    private static final List<String> PREMIUM_FEATURES = List.of("montages", "securelinks", "collage");
    /** What each user sent to /client-log (Send log), in order. */
    private final Map<String, List<String>> clientLogs = new LinkedHashMap<>();
    /** After new terms are published (publishNewTerms) the server refuses other calls (403) until the user accepts them. */
    private volatile boolean termsRequired;
    private final Map<Long, Map<String, Object>> labels = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> links = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> contacts = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> families = new LinkedHashMap<>();
    /** The token of each family invite link (get-link) and its family: a link is no invitation to an address. */
    private final Map<String, Object> inviteLinks = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> blogs = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> blogPosts = new LinkedHashMap<>();
    private final List<Map<String, Object>> changes = new ArrayList<>();
    private long nextId = 1000;

    public StandInServer() {
        this(DEFAULT_PORT);
    }

    /**
     * @param port the port to listen on, 0 for any free one
     */
    public StandInServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer server = new StandInServer(port);
        server.start();
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.getPort() + "/sapi/");
    }

    /** Starts listening; after stop() (an outage) it listens again on the same port, keeping its state. */
    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), boundPort > 0 ? boundPort : requestedPort), 0);
        boundPort = http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ------------------------------------------------------------------------------------------
    // HTTP plumbing

    /** One request: its parts and the account it was made for. */
    private static final class Call {
        String method;
        String resource;
        String action;
        Map<String, String> query = new LinkedHashMap<>();
        Headers headers;
        byte[] body;
        String user;
        String setCookie;

        String param(String name) {
            return query.get(name);
        }

        /** The "data" member of the JSON body, or an empty object. */
        @SuppressWarnings("unchecked")
        Map<String, Object> data() {
            Object json = json();
            if (json instanceof Map) {
                Object data = ((Map<String, Object>) json).get("data");
                if (data instanceof Map) {
                    return (Map<String, Object>) data;
                }
                return (Map<String, Object>) json;
            }
            return new LinkedHashMap<>();
        }

        Object json() {
            if (body == null || body.length == 0) {
                return null;
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (!text.startsWith("{") && !text.startsWith("[")) {
                return null;
            }
            return Json.parse(text);
        }
    }

    /** What a handler answers. */
    private static final class Reply {
        int status = 200;
        String contentType = "application/json;charset=UTF-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(Object value) {
            Reply r = new Reply();
            r.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply status(int status) {
            Reply r = new Reply();
            r.status = status;
            return r;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = parse(exchange);
            reply = dispatch(call);
            if (call.setCookie != null) {
                reply.headers.put("Set-Cookie", call.setCookie);
            }
        } catch (Exception e) {
            reply = Reply.json(error("SRV-1000", String.valueOf(e)));
            reply.status = 500;
        }
        Headers out = exchange.getResponseHeaders();
        out.set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            out.set(h.getKey(), h.getValue());
        }
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply.body);
            }
        }
        exchange.close();
    }

    private Call parse(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.headers = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("sapi/")) {
            path = path.substring(5);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        call.resource = path;
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                call.query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        call.action = call.query.getOrDefault("action", "");
        call.body = readAll(exchange.getRequestBody());
        String contentType = call.headers.getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded") && call.body.length > 0) {
            for (String pair : new String(call.body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    call.query.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return call;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> error(String code, String message) {
        return map("error", map("code", code, "message", message));
    }

    private Reply ok(Object data) {
        return Reply.json(map("data", data, "responsetime", System.currentTimeMillis()));
    }

    private Reply sapiError(String code, String message) {
        return Reply.json(error(code, message));
    }

    // ------------------------------------------------------------------------------------------
    // Sign-in and session

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private synchronized Map<String, Object> account(String username) {
        Map<String, Object> user = users.get(username);
        if (user == null) {
            user = new LinkedHashMap<>();
            user.put("userid", username);
            user.put("generic", map("userid", username, "firstname", "", "lastname", "", "username", username));
            user.put("emails", new ArrayList<Object>());
            user.put("phones", new ArrayList<Object>());
            user.put("roles", new ArrayList<Object>(List.of(map("name", "standard"))));
            user.put("properties", new LinkedHashMap<String, Object>());
            user.put("devices", new LinkedHashMap<String, Object>());
            user.put("quota", DEFAULT_QUOTA);
            users.put(username, user);
        }
        if (user.containsKey("plancancelled") && parseDate((String) user.get("planrenewal"), 0) <= System.currentTimeMillis()) {
            // A cancelled plan ends at its end date: the account is then on the free plan.
            user.put("plan", "standard");
            user.remove("planrenewal");
            user.remove("plancancelled");
        }
        return user;
    }

    private synchronized String openSession(Call call, String username) {
        account(username);
        String sessionId = newToken();
        sessions.put(sessionId, username);
        call.user = username;
        call.setCookie = "JSESSIONID=" + sessionId + "; Path=/";
        return sessionId;
    }

    /** The account a request is made for: session cookie, jsessionid parameter, or Authorization. */
    private synchronized String authenticate(Call call) {
        String cookies = call.headers.getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String c = cookie.trim();
                if (c.startsWith("JSESSIONID=") && sessions.containsKey(c.substring(11))) {
                    return sessions.get(c.substring(11));
                }
            }
        }
        String sessionParam = call.param("jsessionid");
        if (sessionParam != null && sessions.containsKey(sessionParam)) {
            return sessions.get(sessionParam);
        }
        String authorization = call.headers.getFirst("Authorization");
        if (authorization != null) {
            if (authorization.startsWith("Bearer ")) {
                return accessTokens.get(authorization.substring(7).trim());
            }
            if (authorization.startsWith("Basic ")) {
                String[] userPass = basicCredentials(authorization);
                if (userPass != null && !userPass[0].isEmpty()) {
                    openSession(call, userPass[0]);
                    return userPass[0];
                }
            }
        }
        return null;
    }

    private static String[] basicCredentials(String authorization) {
        try {
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? new String[]{decoded, ""} : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Reply login(Call call) {
        String username = null;
        String password = null;
        String authorization = call.headers.getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] userPass = basicCredentials(authorization);
            if (userPass != null) {
                username = userPass[0];
                password = userPass[1];
            }
        }
        if (authorization != null && authorization.startsWith("Bearer ")) {
            // A token sign-in: the access token this server issued names the account.
            synchronized (this) {
                username = accessTokens.get(authorization.substring(7).trim());
            }
        }
        if (username == null) {
            username = call.param("login");
            password = call.param("password");
        }
        if (username == null) {
            Object fromBody = call.data().get("username");
            username = fromBody == null ? null : fromBody.toString();
        }
        if (username == null || username.isEmpty()) {
            Reply r = sapiError("SEC-1001", "Missing credentials");
            r.status = 401;
            return r;
        }
        synchronized (this) {
            // An account signed up here keeps its password: another one is refused.
            Map<String, Object> known = users.get(username);
            if (password != null && known != null && known.get("password") != null && !known.get("password").equals(password)) {
                Reply r = sapiError("SEC-1002", "Wrong user name or password");
                r.status = 401;
                return r;
            }
        }
        String sessionId = openSession(call, username);
        String validationKey = newToken();
        synchronized (this) {
            account(username).put("validationkey", validationKey);
        }
        return ok(map("jsessionid", sessionId, "validationkey", validationKey, "username", username));
    }

    /**
     * Sign-up (no session yet): {"data":{"user":{"phonenumber","password"}}}. validate answers PRO-1113
     * for a taken phone number; signup creates the account and keeps the password it is sent.
     */
    @SuppressWarnings("unchecked")
    private synchronized Reply signup(Call call) {
        Object sent = call.data().get("user");
        Map<String, Object> user = sent instanceof Map ? (Map<String, Object>) sent : new LinkedHashMap<>();
        String phone = String.valueOf(user.get("phonenumber"));
        if (users.containsKey(phone)) {
            return sapiError("PRO-1113", "Username already exists");
        }
        if (call.action.equals("signup")) {
            account(phone).put("password", user.get("password"));
        }
        return ok(map("success", call.action.equals("signup") ? "Signed up" : "Valid"));
    }

    /**
     * Mobile Connect, the operator sign-in the login web view opens (res mobile_connect_login_url and
     * mobile_connect_redirect_url): the authorization page sends the user back to the callback with a
     * code and a state, which the app hands to login/ralvirex?action=validate.
     */
    private Reply mobileConnect(Call call) {
        Reply r = new Reply();
        r.contentType = "text/html;charset=UTF-8";
        String page = call.resource.equals("mobileconnect/callback") ? "<html><body>Signed in</body></html>"
                : "<html><body><a href=\"" + downloadUrl(call, "mobileconnect/callback?code=" + newToken()
                + "&state=" + newToken()).replace("/sapi/", "/") + "\">Continue</a></body></html>";
        r.body = page.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** Social sign-in: the identity token names the account; new access and refresh tokens are issued. */
    private Reply validateSocialTokens(Call call) {
        Map<String, Object> data = call.data();
        Object idToken = data.containsKey("id_token") ? data.get("id_token") : data.get("idtoken");
        Object accessToken = data.containsKey("access_token") ? data.get("access_token") : data.get("accesstoken");
        Object identity = idToken != null ? idToken : accessToken;
        if (identity == null || identity.toString().isEmpty()) {
            return sapiError("SEC-1002", "Missing social credential");
        }
        String username = "social-" + Integer.toHexString(identity.toString().hashCode());
        account(username);
        String token = newToken();
        String refresh = newToken();
        synchronized (this) {
            accessTokens.put(token, username);
            accessTokens.put(refresh, username);
        }
        String sessionId = openSession(call, username);
        return ok(map("access_token", token, "refresh_token", refresh, "expires_in", "3600",
                "username", username, "jsessionid", sessionId));
    }

    // ------------------------------------------------------------------------------------------
    // Dispatch

    private Reply dispatch(Call call) {
        String resource = call.resource;
        String action = call.action;

        if (resource.equals("login") && action.equals("login")) {
            return login(call);
        }
        if ((resource.equals("login/ralvirex") || resource.equals("login/social")) && action.equals("validate")) {
            return validateSocialTokens(call);
        }
        if (resource.equals("system/information")) {
            return Reply.json(map("sapiversion", sapiVersion, "logininfo", map("type", "basic"),
                    "trash.cleanup.items-expire-time-in-minutes", "43200",
                    "folders.move-updates-limit", "100", "folders.softdelete-updates-limit", "100"));
        }
        if (resource.equals("system/manufacturer")) {
            return ok(map("manufacturers", new ArrayList<Object>()));
        }
        if (resource.equals("system/captcha") || resource.equals("captcha")) {
            // Sign-up captcha: the stand-in runs no captcha service, so it reports it as not active.
            return ok(map("captchaurl", map("active", false)));
        }
        if (resource.equals("profile") && (action.equals("signup") || action.equals("validate"))) {
            return signup(call);
        }

        if (resource.equals("link") && action.equals("open")) {
            return openLink(call);
        }
        if (resource.equals("mobileconnect/authorize") || resource.equals("mobileconnect/callback")) {
            return mobileConnect(call);
        }

        call.user = authenticate(call);
        if (call.user == null) {
            Reply r = sapiError("SEC-1000", "Not authenticated");
            r.status = 401;
            return r;
        }

        // New terms refuse the account's calls, its profile, sign-in and storage space aside.
        if (termsRequired && !resource.startsWith("profile") && !resource.startsWith("login")
                && !action.equals("get-storage-space") && !termsAccepted(call.user)) {
            Reply r = sapiError("COM-1403", "Terms and conditions not accepted");
            r.status = 403;
            r.headers.put("x-gallavio-reason", "TERMS_AND_CONDITION_NOT_ACCEPTED");
            return r;
        }
        if (resource.equals("login") || resource.equals("login/oauth")) {
            if (action.equals("logout")) {
                return logout(call);
            }
        } else if (resource.startsWith("profile")) {
            return profile(call);
        } else if (resource.startsWith("upload/")) {
            return upload(call, resource.substring(7));
        } else if (resource.startsWith("download/")) {
            return download(call, resource.substring(9));
        } else if (resource.equals("media/folder") || resource.equals("media/folder/root")) {
            return folder(call);
        } else if (resource.equals("media/set") || resource.startsWith("link")) {
            return link(call);
        } else if (resource.equals("media") || resource.startsWith("media/") || resource.equals("trash")) {
            return media(call);
        } else if (resource.equals("label")) {
            return label(call);
        } else if (resource.startsWith("family")) {
            return family(call);
        } else if (resource.startsWith("blog")) {
            return blog(call);
        } else if (resource.equals("contact")) {
            return contact(call);
        } else if (resource.startsWith("externalservice")) {
            return externalService(call);
        } else if (resource.equals("subscription/plan")) {
            boolean premium = "premium".equals(account(call.user).get("plan"));
            // The premium plan is not one to activate for a user on it. With a name, only that plan is answered.
            List<Object> plans = new ArrayList<>();
            for (Map<String, Object> plan : List.of(map("name", "standard", "quota", account(call.user).get("quota"),
                    "price", "0", "active", !premium, "displayname", "Standard", "description", "The free plan",
                    "currency", "EUR", "activateable", true, "default", true, "packages", List.of("standard")),
                    map("name", "premium", "quota", String.valueOf(100L * DEFAULT_QUOTA), "price", "2.99",
                    "active", premium, "displayname", "Premium", "description", "More space", "currency", "EUR",
                    "period", "month", "activateable", !premium, "default", false, "paymenttype", "mife",
                    "businessvalue", 10, "packages", List.of("standard", "premium")))) {
                if (call.param("name") == null || plan.get("name").equals(call.param("name"))) {
                    plans.add(plan);
                }
            }
            return ok(map("plans", plans));
        } else if (resource.equals("features")) {
            // The user's features: the free plan's are active; the premium plan's are active on that
            // plan only, else activatable by it.
            boolean premium = "premium".equals(account(call.user).get("plan"));
            List<Object> features = new ArrayList<>();
            for (String name : FREE_FEATURES) {
                if (!featuresNotHeld.contains(name)) {
                    features.add(map("name", name, "status", "active", "packages", List.of("standard"),
                            "deactivatablebyuser", false));
                }
            }
            for (String name : PREMIUM_FEATURES) {
                if (!featuresNotHeld.contains(name)) {
                    features.add(map("name", name, "status", premium ? "active" : "activatable",
                            "packages", List.of("premium"), "deactivatablebyuser", false));
                }
            }
            return ok(map("features", features));
        } else if (resource.equals("client-log") && call.method.equals("POST")) {
            // Send log: the app's log, kept for the user who sent it.
            synchronized (this) {
                clientLogs.computeIfAbsent(call.user, u -> new ArrayList<>())
                        .add(new String(call.body, StandardCharsets.UTF_8));
            }
            return ok(map("success", "Log received"));
        } else if (resource.equals("subscription")) {
            Map<String, Object> user = account(call.user);
            if (action.equals("cancel") && user.containsKey("planrenewal")) {
                // Cancelling ends the renewal: the plan stays until its end date, "canceled" on the
                // date it was cancelled ("deletedate", which the account screen counts the days from).
                user.put("plancancelled", isoDate(System.currentTimeMillis()));
            }
            if (action.equals("save")) {
                Object subscription = call.data().get("subscription");
                Object plan = subscription instanceof Map ? ((Map<?, ?>) subscription).get("plan") : null;
                // A paid plan needs a payment and this stand-in takes none: it answers unpaid.
                if (!"standard".equals(plan)) {
                    Reply r = sapiError("HTTP-402", "Payment required");
                    r.status = 402;
                    return r;
                }
                user.put("plan", plan);
                user.remove("planrenewal");
                user.remove("plancancelled");
            }
            Map<String, Object> subscription = map("plan", user.getOrDefault("plan", "standard"),
                    "status", user.containsKey("plancancelled") ? "canceled" : "active");
            if (user.containsKey("planrenewal")) {
                // A paid plan runs until its next renewal, which the user may cancel.
                subscription.put("nextrenewal", user.get("planrenewal"));
                subscription.put("isautorenewal", true);
            }
            if (user.containsKey("plancancelled")) {
                subscription.put("deletedate", user.get("plancancelled"));
            }
            return ok(map("subscription", subscription));
        } else if (resource.equals("subscription/history")) {
            // Only the current plan: this stand-in takes no payment, so no plan change is ever billed.
            return ok(map("subscriptions", List.of(map("plan", account(call.user).getOrDefault("plan", "standard"),
                    "status", "active"))));
        }
        Reply r = sapiError("COM-1004", "Unknown call " + resource + "?action=" + action);
        r.status = 404;
        return r;
    }

    private synchronized Reply logout(Call call) {
        sessions.values().removeIf(u -> u.equals(call.user));
        accessTokens.values().removeIf(u -> u.equals(call.user));
        return ok(map("success", "Logged out"));
    }

    // ------------------------------------------------------------------------------------------
    // Change log

    private synchronized void recordChange(String user, String type, Object id, String kind) {
        changes.add(map("user", user, "type", type, "id", String.valueOf(id), "kind", kind,
                "time", System.currentTimeMillis()));
    }

    /**
     * Ids added (N), updated (U) and deleted (D) since {@code from}, by type. An id's last change
     * tells its state: one deleted (to the trash or for good) is under D alone, one added or saved
     * again after its delete (a restore) is not under D.
     */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> changesSince(String user, long from, String onlyType) {
        Map<String, Object> byType = new LinkedHashMap<>();
        for (Map<String, Object> change : changes) {
            if (!user.equals(change.get("user")) || (Long) change.get("time") < from) {
                continue;
            }
            String type = (String) change.get("type");
            if (onlyType != null && !onlyType.isEmpty() && !Arrays.asList(onlyType.split(",")).contains(type)) {
                continue;
            }
            Map<String, Object> kinds = (Map<String, Object>) byType.computeIfAbsent(type, t -> new LinkedHashMap<>());
            for (Map.Entry<String, Object> other : kinds.entrySet()) {
                if ("D".equals(other.getKey()) != "D".equals(change.get("kind"))) {
                    ((List<Object>) other.getValue()).remove(change.get("id"));
                }
            }
            List<Object> ids = (List<Object>) kinds.computeIfAbsent((String) change.get("kind"), k -> new ArrayList<>());
            if (!ids.contains(change.get("id"))) {
                ids.add(change.get("id"));
            }
        }
        return byType;
    }

    // ------------------------------------------------------------------------------------------
    // Profile, account and quota

    /** The generic profile fields a save sends: data.user.generic as the app sends them, else data. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> sentGeneric(Call call) {
        Object user = call.data().get("user");
        Object generic = user instanceof Map ? ((Map<String, Object>) user).get("generic") : null;
        return generic instanceof Map ? (Map<String, Object>) generic : call.data();
    }

    /**
     * The password a profile save sends to confirm it (ProfileHelper: "oldpassword" with the generic
     * fields, "password" with a phone) is not the one the account keeps (sign-in checks it too).
     */
    private static boolean wrongPassword(Map<String, Object> user, Object sent) {
        return sent != null && user.get("password") != null && !user.get("password").equals(sent);
    }

    /**
     * A test's own call (this stand-in takes no payment, and billing answers unpaid): the user is on
     * the premium plan, renewed a month from now.
     */
    public synchronized void putOnPremiumPlan(String username) {
        Map<String, Object> user = account(username);
        user.put("plan", "premium");
        user.put("planrenewal", isoDate(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
        user.remove("plancancelled");
    }

    private static String isoDate(long millis) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(new Date(millis));
    }

    /** What the user sent to /client-log (Send log), each log a string. */
    public synchronized List<String> clientLogs(String username) {
        return new ArrayList<>(clientLogs.getOrDefault(username, List.of()));
    }

    /** A test's own call: new terms come into force; every user has to accept them before going on. */
    @SuppressWarnings("unchecked")
    public synchronized void publishNewTerms() {
        termsRequired = true;
        for (Map<String, Object> user : users.values()) {
            ((Map<String, Object>) user.get("generic")).remove("acceptedtermsandconditions");
            ((Map<String, Object>) user.get("properties")).remove("accepted-terms-and-conditions");
        }
    }

    /** The user accepted the terms: through profile/terms or the accepted-terms-and-conditions property. */
    @SuppressWarnings("unchecked")
    private synchronized boolean termsAccepted(String username) {
        Map<String, Object> user = account(username);
        return Boolean.TRUE.equals(((Map<String, Object>) user.get("generic")).get("acceptedtermsandconditions"))
                || ((Map<String, Object>) user.get("properties")).containsKey("accepted-terms-and-conditions");
    }

    @SuppressWarnings("unchecked")
    private Reply profile(Call call) {
        Map<String, Object> user = account(call.user);
        String resource = call.resource;
        String action = call.action;
        synchronized (this) {
            Map<String, Object> generic = (Map<String, Object>) user.get("generic");
            switch (resource) {
                case "profile":
                    if (action.equals("get")) {
                        generic.put("emails", user.get("emails")); // the app reads them in generic (GenericProfileInfo.emails)
                        return ok(map("user", map("generic", generic, "emails", user.get("emails"),
                                "phones", user.get("phones"), "roles", user.get("roles"))));
                    } else if (action.equals("save") || action.equals("update")) {
                        Map<String, Object> sent = sentGeneric(call);
                        if (wrongPassword(user, sent.remove("oldpassword"))) {
                            return sapiError("SEC-1002", "Wrong user name or password");
                        }
                        generic.putAll(sent);
                        recordChange(call.user, "profile", call.user, "U");
                        return ok(map("success", "Profile saved"));
                    } else if (action.equals("get-last-sync")) {
                        long last = 0;
                        for (Map<String, Object> change : changes) {
                            if (call.user.equals(change.get("user"))) {
                                last = Math.max(last, (Long) change.get("time"));
                            }
                        }
                        return ok(map("lastsync", last));
                    } else if (action.equals("validate")) {
                        return ok(map("success", "Valid"));
                    }
                    break;
                case "profile/generic":
                    if (action.equals("update") || action.equals("save")) {
                        Map<String, Object> sent = sentGeneric(call);
                        if (wrongPassword(user, sent.remove("oldpassword"))) {
                            return sapiError("SEC-1002", "Wrong user name or password");
                        }
                        generic.putAll(sent);
                        recordChange(call.user, "profile", call.user, "U");
                        return ok(map("success", "Profile saved"));
                    }
                    return ok(map("generic", generic));
                case "profile/role":
                    return ok(map("roles", user.get("roles")));
                case "profile/ssoid":
                    return ok(map("ssoid", user.get("userid")));
                case "profile/fields":
                    return ok(map("fields", new ArrayList<>(generic.keySet())));
                case "profile/properties": {
                    // The app sends and reads properties as a list of {"name", "value"} pairs.
                    Map<String, Object> properties = (Map<String, Object>) user.get("properties");
                    Object values = call.data().get("properties");
                    if (action.equals("set") || action.equals("save") || action.equals("update")) {
                        if (values instanceof List) {
                            for (Object pair : (List<Object>) values) {
                                Map<String, Object> entry = (Map<String, Object>) pair;
                                properties.put(String.valueOf(entry.get("name")), entry.get("value"));
                            }
                        } else {
                            properties.putAll(values instanceof Map ? (Map<String, Object>) values : call.data());
                        }
                        return ok(map("success", "Properties saved"));
                    }
                    List<Object> selected = new ArrayList<>();
                    for (Map.Entry<String, Object> e : properties.entrySet()) {
                        if (!(values instanceof List) || ((List<Object>) values).contains(e.getKey())) {
                            selected.add(map("name", e.getKey(), "value", String.valueOf(e.getValue())));
                        }
                    }
                    return ok(map("properties", selected));
                }
                case "profile/terms":
                    generic.put("acceptedtermsandconditions", true);
                    return Reply.json(map("success", "Terms accepted"));
                case "profile/email": {
                    List<Object> emails = (List<Object>) user.get("emails");
                    if (action.equals("save")) {
                        Object address = findValue(call.data(), "address") != null
                                ? findValue(call.data(), "address") : findValue(call.data(), "email");
                        if (address == null) {
                            return sapiError("PRO-1122", "Invalid email");
                        }
                        Map<String, Object> email = map("address", address, "status", "NOT_YET_VALIDATED",
                                "token", newToken());
                        emails.removeIf(e -> address.equals(((Map<String, Object>) e).get("address")));
                        emails.add(email);
                        return ok(map("email", publicEmail(email)));
                    }
                    if (emails.isEmpty()) {
                        return sapiError("PRO-1123", "No email");
                    }
                    Map<String, Object> email = (Map<String, Object>) emails.get(emails.size() - 1);
                    if (action.equals("confirm")) {
                        String token = call.param("token");
                        for (Object e : emails) {
                            Map<String, Object> candidate = (Map<String, Object>) e;
                            if (candidate.get("token").equals(token)) {
                                candidate.put("status", "VALID");
                                return ok(map("email", publicEmail(candidate)));
                            }
                        }
                        return sapiError("PRO-1124", "Invalid token");
                    }
                    email.put("sent", System.currentTimeMillis());
                    email.put("status", "VALIDATING");
                    return ok(map("email", publicEmail(email)));
                }
                case "profile/device": {
                    // The user's phones (ProfileHelper): add registers one and answers its deviceid in
                    // data.user.phone; update (deviceid parameter) sets its number; delete removes it.
                    List<Object> phones = (List<Object>) user.get("phones");
                    Object sent = findValue(call.data(), "phone");
                    String deviceId = call.param("deviceid");
                    Map<String, Object> phone = null;
                    for (Object p : phones) {
                        if (String.valueOf(((Map<String, Object>) p).get("deviceid")).equals(deviceId)) {
                            phone = (Map<String, Object>) p;
                        }
                    }
                    if (sent instanceof Map && wrongPassword(user, ((Map<String, Object>) sent).get("password"))) {
                        return sapiError("SEC-1002", "Wrong user name or password");
                    }
                    if (action.equals("add")) {
                        phone = map("deviceid", String.valueOf(newId()), "active", "true");
                        phones.add(phone);
                    } else if (phone == null) {
                        return sapiError("PRO-1000", "Device not found");
                    } else if (action.equals("delete")) {
                        phones.remove(phone);
                        return ok(map("success", "Device removed"));
                    }
                    if (sent instanceof Map) {
                        for (Map.Entry<String, Object> e : ((Map<String, Object>) sent).entrySet()) {
                            if (!e.getKey().equals("deviceid") && !e.getKey().equals("password")) {
                                phone.put(e.getKey(), e.getValue());
                            }
                        }
                    }
                    return ok(action.equals("add") ? map("user", map("phone", phone)) : map("success", "Device saved"));
                }
                case "profile/device/token": {
                    Map<String, Object> devices = (Map<String, Object>) user.get("devices");
                    Object deviceId = call.param("deviceid") != null ? call.param("deviceid") : findValue(call.data(), "deviceid");
                    String key = deviceId == null ? "default" : deviceId.toString();
                    if (action.equals("delete")) {
                        devices.remove(key);
                        return ok(map("success", "Device removed"));
                    }
                    Map<String, Object> device = (Map<String, Object>) devices.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
                    device.putAll(call.data());
                    return ok(map("device", device));
                }
                case "profile/changes": {
                    long from = call.param("from") == null ? 0 : Long.parseLong(call.param("from"));
                    return ok(changesSince(call.user, from, call.param("type")));
                }
                case "profile/photo":
                    if (action.equals("photosave")) {
                        byte[] picture = multipartContent(call);
                        user.put("photo", picture);
                        return ok(map("success", "Photo saved"));
                    } else {
                        String owner = call.param("familymember") != null ? call.param("familymember") : call.user;
                        Map<String, Object> member = users.get(owner);
                        byte[] photo = member == null ? null : (byte[]) member.get("photo");
                        if (photo == null) {
                            return sapiError("PRO-1200", "No photo");
                        }
                        Reply r = new Reply();
                        r.contentType = "image/jpeg";
                        r.body = photo;
                        return r;
                    }
                default:
                    break;
            }
        }
        Reply r = sapiError("COM-1004", "Unknown call " + resource + "?action=" + action);
        r.status = 404;
        return r;
    }

    private static Map<String, Object> publicEmail(Map<String, Object> email) {
        Map<String, Object> copy = new LinkedHashMap<>(email);
        copy.remove("token");
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object findValue(Object json, String key) {
        if (json instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) json;
            if (m.containsKey(key)) {
                return m.get(key);
            }
            for (Object v : m.values()) {
                Object found = findValue(v, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The content of the first part of a multipart body, or the whole body otherwise. */
    private static byte[] multipartContent(Call call) {
        String contentType = call.headers.getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("multipart/")) {
            return call.body;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] body = call.body;
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (start < 0) {
            return body;
        }
        start += 4;
        int end = indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
        return Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------
    // Items: upload, download, listing, delete

    private synchronized long newId() {
        return nextId++;
    }

    private static long toLong(Object value, long fallback) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return parseDate((String) value, fallback);
            }
        }
        return fallback;
    }

    /** Dates come as UTC "yyyyMMdd'T'HHmmss'Z'" strings or as milliseconds. */
    private static long parseDate(String value, long fallback) {
        for (String pattern : new String[]{"yyyyMMdd'T'HHmmss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(value).getTime();
            } catch (java.text.ParseException ignored) {
                // try the next pattern
            }
        }
        return fallback;
    }

    private static String mediaTypeOf(String pathType, String mime) {
        if (MEDIA_TYPES.contains(pathType)) {
            return pathType;
        }
        if (mime != null) {
            if (mime.startsWith("image/")) return "picture";
            if (mime.startsWith("video/")) return "video";
            if (mime.startsWith("audio/")) return "audio";
        }
        return "file";
    }

    private String downloadUrl(Call call, String path) {
        String host = call.headers.getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/sapi/" + path;
    }

    /**
     * Content validation: an item whose content came in is "V" (validating) while the server scans
     * it (VALIDATION_BYTES_PER_SECOND, real time, and not while scansHeld), then "U" (uploaded).
     */
    private synchronized String validationStatus(Map<String, Object> item) {
        byte[] content = contents.get((Long) item.get("id"));
        long scanMillis = content == null ? 0 : content.length * 1000L / VALIDATION_BYTES_PER_SECOND;
        if ("V".equals(item.get("status")) && !scansHeld
                && java.time.Instant.now().toEpochMilli() - toLong(item.get("contentcomplete"), 0) >= scanMillis) {
            item.put("status", "U");
            recordChange((String) item.get("user"), (String) item.get("mediatype"), item.get("id"), "U");
        }
        return (String) item.get("status");
    }

    /** The item as the app reads it, with its download and thumbnail URLs. */
    private Map<String, Object> itemJson(Call call, Map<String, Object> item) {
        validationStatus(item);
        Map<String, Object> json = new LinkedHashMap<>(item);
        json.put("owner", json.remove("user")); // the owner's user id, as the app's profile holds it
        json.remove("contentcomplete");
        long id = (Long) item.get("id");
        json.remove("originmetadata");
        Map<String, Object> origin = map("name", item.get("origin"));
        origin.putAll((Map<String, Object>) item.getOrDefault("originmetadata", Map.of()));
        json.put("origin", origin);
        String type = (String) item.get("mediatype");
        json.put("url", downloadUrl(call, "download/" + type + "?action=get&id=" + id));
        if (type.equals("picture")) {
            json.put("viewurl", json.get("url"));
        }
        byte[] content = contents.get(id);
        json.put("uploaded", content != null && content.length >= toLong(item.get("size"), 0) ? item.get("modificationdate") : 0);
        json.put("thumbnails", List.of(
                map("type", "s", "url", downloadUrl(call, "download/thumbnail?action=get&fdoid=" + id + "&type=s")),
                map("type", "l", "url", downloadUrl(call, "download/thumbnail?action=get&fdoid=" + id + "&type=l"))));
        return json;
    }

    private synchronized Map<String, Object> ownItem(Call call, long id) {
        Map<String, Object> item = items.get(id);
        if (item == null || !call.user.equals(item.get("user"))) {
            return null;
        }
        return item;
    }

    private static long firstHeaderLong(Call call, String name, long fallback) {
        String value = call.headers.getFirst(name);
        return value == null ? fallback : toLong(value.trim(), fallback);
    }

    private Reply upload(Call call, String pathType) {
        if (call.action.equals("save-metadata")) {
            return saveMetadata(call, pathType);
        }
        if (!call.action.equals("save")) {
            return sapiError("COM-1004", "Unknown upload action " + call.action);
        }
        long id = firstHeaderLong(call, "x-gallavio-id", -1);
        synchronized (this) {
            Map<String, Object> item = ownItem(call, id);
            if (item == null) {
                return sapiError("MED-1005", "Item not found: " + id);
            }
            long size = firstHeaderLong(call, "x-gallavio-file-size", toLong(item.get("size"), 0));
            byte[] stored = contents.getOrDefault(id, new byte[0]);
            String range = call.headers.getFirst("Content-Range");
            if (call.body.length == 0) {
                // "bytes */size": how much of the content the server holds
                if (stored.length >= size && size > 0) {
                    return Reply.status(200);
                }
                Reply r = Reply.status(308);
                if (stored.length > 0) {
                    r.headers.put("Range", "bytes=0-" + (stored.length - 1));
                }
                return r;
            }
            int offset = 0;
            if (range != null && range.startsWith("bytes ") && !range.startsWith("bytes *")) {
                offset = (int) toLong(range.substring(6, range.indexOf('-')), 0);
            }
            if (offset > stored.length) {
                return sapiError("MED-1010", "Upload offset " + offset + " beyond stored " + stored.length);
            }
            byte[] updated = Arrays.copyOf(stored, offset + call.body.length);
            System.arraycopy(call.body, 0, updated, offset, call.body.length);
            contents.put(id, updated);
            if (updated.length < size) {
                Reply r = Reply.status(308);
                r.headers.put("Range", "bytes=0-" + (updated.length - 1));
                return r;
            }
            long now = System.currentTimeMillis();
            item.put("size", (long) updated.length);
            // The whole content is in: it is validated ("V") before it counts as uploaded ("U").
            item.put("status", "V");
            item.put("contentcomplete", java.time.Instant.now().toEpochMilli());
            item.put("etag", Integer.toHexString(Arrays.hashCode(updated)));
            item.put("modificationdate", now);
            recordChange(call.user, (String) item.get("mediatype"), id, "U");
            return Reply.json(map("status", validationStatus(item), "etag", item.get("etag"), "lastupdate", now));
        }
    }

    private Reply saveMetadata(Call call, String pathType) {
        Map<String, Object> data = call.data();
        long now = System.currentTimeMillis();
        synchronized (this) {
            long id = toLong(data.get("id"), -1);
            Map<String, Object> item = id > 0 ? ownItem(call, id) : null;
            boolean created = item == null;
            if (created) {
                if (data.get("name") == null) {
                    return sapiError("MED-1000", "Missing name");
                }
                id = newId();
                item = new LinkedHashMap<>();
                item.put("id", id);
                item.put("user", call.user);
                item.put("userid", call.user);
                item.put("origin", "omh");
                item.put("status", "N");
                item.put("date", now);
                item.put("deleted", false);
                item.put("labels", new ArrayList<Object>());
                items.put(id, item);
            } else if (data.get("size") != null && toLong(data.get("size"), -1) != toLong(item.get("size"), -1)) {
                // New content (another size): the item's content starts afresh.
                contents.remove(id);
                item.put("status", "N");
            }
            String mime = data.get("contenttype") != null ? data.get("contenttype").toString() : (String) item.get("mime");
            for (Map.Entry<String, Object> field : data.entrySet()) {
                switch (field.getKey()) {
                    case "id":
                        break;
                    case "contenttype":
                        item.put("mime", field.getValue());
                        break;
                    case "origin":
                        // An item imported from another service (dropbox, facebook...): its name, and what
                        // the service tells of it (path, link, album...), sent back in the item's origin.
                        if (field.getValue() instanceof Map) {
                            Map<String, Object> origin = new LinkedHashMap<>((Map<String, Object>) field.getValue());
                            item.put("origin", String.valueOf(origin.remove("name")));
                            item.put("originmetadata", origin);
                        } else {
                            item.put("origin", field.getValue());
                        }
                        break;
                    case "creationdate":
                    case "modificationdate":
                        item.put(field.getKey(), toLong(field.getValue(), now));
                        break;
                    default:
                        item.put(field.getKey(), field.getValue());
                }
            }
            item.put("mediatype", mediaTypeOf(pathType, mime));
            item.putIfAbsent("folderid", rootFolder(call.user).get("id"));
            item.putIfAbsent("creationdate", now); // every stored item has its dates (MediaItemMapper reads them)
            item.putIfAbsent("modificationdate", now);
            recordChange(call.user, (String) item.get("mediatype"), id, created ? "N" : "U");
            return Reply.json(map("success", "Item saved", "id", String.valueOf(id), "status", item.get("status")));
        }
    }

    private Reply download(Call call, String type) {
        long id = type.equals("thumbnail") ? toLong(call.param("fdoid"), -1) : toLong(call.param("id"), -1);
        synchronized (this) {
            Map<String, Object> item = ownItem(call, id);
            if (item == null && (inMembersLabel(call.user, id) || sharedWithFamily(call.user, id))) {
                item = items.get(id); // an item of a label shared with the caller (a joined album) or of the caller's family
            }
            byte[] content = contents.get(id);
            if (item == null || content == null) {
                Reply r = sapiError("MED-1005", "Item not found: " + id);
                r.status = 404;
                return r;
            }
            Reply r = new Reply();
            r.contentType = item.get("mime") != null ? item.get("mime").toString() : "application/octet-stream";
            r.body = content;
            return r;
        }
    }

    /** Every id in the JSON (a list of ids, or lists under any key). */
    @SuppressWarnings("unchecked")
    private static List<Long> collectIds(Object json, String... keys) {
        List<Long> ids = new ArrayList<>();
        if (json instanceof List) {
            for (Object v : (List<Object>) json) {
                long id = toLong(v instanceof Map ? ((Map<String, Object>) v).get("id") : v, -1);
                if (id >= 0) {
                    ids.add(id);
                }
            }
        } else if (json instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) json).entrySet()) {
                if ((keys.length == 0 || Arrays.asList(keys).contains(e.getKey())) && e.getValue() instanceof List) {
                    ids.addAll(collectIds(e.getValue()));
                }
            }
        }
        return ids;
    }

    private Reply media(Call call) {
        String resource = call.resource;
        String action = call.action;
        String type = resource.startsWith("media/") ? resource.substring(6) : null;
        if ("trash".equals(resource) || "media/trash".equals(resource)) {
            if (action.equals("empty")) {
                synchronized (this) {
                    List<Long> removed = new ArrayList<>();
                    for (Map<String, Object> item : items.values()) {
                        if (call.user.equals(item.get("user")) && Boolean.TRUE.equals(item.get("deleted"))) {
                            removed.add((Long) item.get("id"));
                        }
                    }
                    for (Long id : removed) {
                        recordChange(call.user, (String) items.get(id).get("mediatype"), id, "D");
                        items.remove(id);
                        contents.remove(id);
                    }
                    return Reply.json(map("success", "Trash emptied", "count", removed.size()));
                }
            }
            return ok(map("count", select(call, null, true).size()));
        }
        switch (action) {
            case "get":
                if ("timeline".equals(type)) {
                    return timeline(call);
                }
                if ("alvelin".equals(type)) {
                    // The picture of the day: the user's newest picture, if any.
                    List<Object> day = new ArrayList<>();
                    synchronized (this) {
                        select(call, "picture", false).stream()
                                .max((a, b) -> Long.compare(toLong(a.get("creationdate"), 0), toLong(b.get("creationdate"), 0)))
                                .ifPresent(item -> day.add(itemJson(call, item)));
                    }
                    return ok(map("media", day, "more", false));
                }
                return getItems(call, MEDIA_TYPES.contains(type) ? type : null);
            case "count":
                return ok(map("count", select(call, MEDIA_TYPES.contains(type) ? type : null,
                        "true".equals(call.param("onlysoftdelete"))).size()));
            case "delete":
            case "softdelete":
                return deleteItems(call, "true".equals(call.param("softdelete")) || action.equals("softdelete"));
            case "restore":
                return restoreItems(call);
            case "save":
                return updateItems(call);
            case "get-storage-space": {
                long used = 0;
                long softDeleted = 0;
                synchronized (this) {
                    for (Map<String, Object> item : items.values()) {
                        if (call.user.equals(item.get("user"))) {
                            long size = contents.getOrDefault((Long) item.get("id"), new byte[0]).length;
                            used += size;
                            if (Boolean.TRUE.equals(item.get("deleted"))) {
                                softDeleted += size;
                            }
                        }
                    }
                }
                long quota = (Long) account(call.user).get("quota");
                return ok(map("quota", quota, "used", used, "free", Math.max(0, quota - used), "nolimit", false,
                        "softdeleted", softDeleted));
            }
            case "get-validation-status": {
                // ContentValidationTask sends {"ids":[{"id":..}]} and reads back each id's status letter.
                List<Object> statuses = new ArrayList<>();
                synchronized (this) {
                    for (Long id : collectIds(call.data())) {
                        Map<String, Object> item = ownItem(call, id);
                        if (item != null) {
                            statuses.add(map("id", id, "status", validationStatus(item)));
                        }
                    }
                }
                return ok(map("ids", statuses));
            }
            case "import": {
                // ImportToMyAccountWorker sends id=<the family item's id>: an item shared with the
                // caller's family gets a copy in the caller's library (its own id, the same content).
                long id = toLong(call.param("id"), -1);
                synchronized (this) {
                    if (!sharedWithFamily(call.user, id)) {
                        return sapiError("MED-1005", "Item not found: " + id);
                    }
                    long copyId = newId();
                    Map<String, Object> copy = new LinkedHashMap<>(items.get(id));
                    copy.put("id", copyId);
                    copy.put("user", call.user);
                    copy.put("userid", call.user);
                    copy.put("labels", new ArrayList<Object>());
                    copy.put("folderid", rootFolder(call.user).get("id"));
                    copy.remove("favorite");
                    items.put(copyId, copy);
                    if (contents.containsKey(id)) {
                        contents.put(copyId, contents.get(id));
                    }
                    recordChange(call.user, (String) copy.get("mediatype"), copyId, "N");
                    return ok(map("success", "Imported", "count", 1));
                }
            }
            case "transcode": {
                // TriggerTranscodingWorker sends {"data":{"id":..}}; the video is then being prepared ("P").
                List<Long> ids = collectIds(call.data());
                if (call.data().get("id") != null) {
                    ids.add(toLong(call.data().get("id"), -1));
                }
                List<Object> result = new ArrayList<>();
                synchronized (this) {
                    for (Long id : ids) {
                        Map<String, Object> item = ownItem(call, id);
                        if (item != null) {
                            item.put("transcodingstatus", "P");
                            result.add(map("id", id, "status", "P"));
                        }
                    }
                }
                return ok(map("items", result));
            }
            default:
                if ("twins".equals(type)) {
                    // The ids of the user's items of that name and size whose content the server holds
                    // (ItemUploadTask's twin detection).
                    List<Object> twins = new ArrayList<>();
                    synchronized (this) {
                        for (Map<String, Object> item : select(call, null, false)) {
                            if (String.valueOf(item.get("name")).equals(call.param("name"))
                                    && toLong(item.get("size"), -1) == toLong(call.param("size"), -2)
                                    && contents.getOrDefault((Long) item.get("id"), new byte[0]).length
                                            == toLong(item.get("size"), -1)) {
                                twins.add(item.get("id"));
                            }
                        }
                    }
                    return ok(map("ids", twins));
                }
                Reply r = sapiError("COM-1004", "Unknown call " + resource + "?action=" + action);
                r.status = 404;
                return r;
        }
    }

    /** The account's items of a type (all types for null), either the live ones or the trashed ones. */
    private synchronized List<Map<String, Object>> select(Call call, String type, boolean deleted) {
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> item : items.values()) {
            if (call.user.equals(item.get("user")) && (type == null || type.equals(item.get("mediatype")))
                    && deleted == Boolean.TRUE.equals(item.get("deleted"))) {
                selected.add(item);
            }
        }
        return selected;
    }

    @SuppressWarnings("unchecked")
    private Reply getItems(Call call, String type) {
        Map<String, Object> data = call.data();
        List<Long> ids = collectIds(data, "ids", "items");
        List<Map<String, Object>> selected = new ArrayList<>();
        synchronized (this) {
            if (!ids.isEmpty()) {
                // Items of a shared label the caller is a member of (LabelSapiManager asks with shared_labelid)
                Map<String, Object> sharedLabel = labels.get(toLong(call.param("shared_labelid"), -1));
                for (Long id : ids) {
                    Map<String, Object> item = ownItem(call, id);
                    if (item == null && sharedLabel != null && isMember(call.user, sharedLabel)
                            && collectIds(sharedLabel.get("items")).contains(id)) {
                        item = items.get(id);
                    }
                    if (item != null && !Boolean.TRUE.equals(item.get("deleted"))
                            && (type == null || type.equals(item.get("mediatype")))) {
                        selected.add(item);
                    }
                }
            } else {
                String folderId = call.param("folderid");
                String origins = call.param("origins");
                String types = call.param("type"); // the media types asked for, e.g. "picture,video"
                for (Map<String, Object> item : select(call, type, false)) {
                    if (folderId != null && !folderId.equals(String.valueOf(item.get("folderid")))) {
                        continue;
                    }
                    if (types != null && !Arrays.asList(types.split(",")).contains(String.valueOf(item.get("mediatype")))) {
                        continue;
                    }
                    if (origins != null && !Arrays.asList(origins.split(",")).contains(String.valueOf(item.get("origin")))) {
                        continue;
                    }
                    if ("true".equals(call.param("favorite")) && !Boolean.TRUE.equals(item.get("favorite"))) {
                        continue;
                    }
                    selected.add(item);
                }
                selected.sort((a, b) -> Long.compare(toLong(b.get("creationdate"), 0), toLong(a.get("creationdate"), 0)));
            }
        }
        int offset = (int) toLong(call.param("offset"), 0);
        int limit = (int) toLong(call.param("limit"), Integer.MAX_VALUE);
        List<Object> page = new ArrayList<>();
        Object fields = data.get("fields");
        for (int i = offset; i < selected.size() && page.size() < limit; i++) {
            Map<String, Object> json = itemJson(call, selected.get(i));
            if (fields instanceof List && !((List<Object>) fields).isEmpty()) {
                json.keySet().retainAll(new ArrayList<Object>((List<Object>) fields) {{
                    add("id");
                    add("mediatype");
                    add("status");
                    add("userid"); // the owner: MediaItemMapper reads it for every item
                    add("owner"); // the owner as the items' sync reads it (ResponseParser.getOwner)
                }});
            }
            page.add(json);
        }
        boolean more = offset + page.size() < selected.size();
        String key = type == null ? "media" : type.equals("audio") ? "audios" : type + "s";
        return ok(map(key, page, "more", more));
    }

    private Reply timeline(Call call) {
        Map<String, Object> byMonth = new LinkedHashMap<>();
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM", Locale.US);
        month.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Map<String, Object> item : select(call, null, false)) {
            String key = month.format(new Date(toLong(item.get("creationdate"), 0)));
            byMonth.put(key, toLong(byMonth.get(key), 0) + 1);
        }
        List<Object> timeline = new ArrayList<>();
        for (Map.Entry<String, Object> e : byMonth.entrySet()) {
            timeline.add(map("date", e.getKey(), "count", e.getValue()));
        }
        return ok(map("timeline", timeline));
    }

    private Reply deleteItems(Call call, boolean soft) {
        List<Long> ids = collectIds(call.data());
        if (call.param("id") != null) {
            ids.add(toLong(call.param("id"), -1));
        }
        List<Object> done = new ArrayList<>();
        synchronized (this) {
            for (Long id : ids) {
                Map<String, Object> item = ownItem(call, id);
                if (item == null) {
                    continue;
                }
                deleteItem(call.user, item, soft);
                done.add(String.valueOf(id));
            }
        }
        if (done.isEmpty() && !ids.isEmpty()) {
            return sapiError("MED-1016", "Items not found");
        }
        return ok(map("success", "Items deleted", "ids", done));
    }

    /** Moves an item to the trash (soft) or deletes it for good, and records its deletion. */
    private synchronized void deleteItem(String user, Map<String, Object> item, boolean soft) {
        Long id = (Long) item.get("id");
        if (soft) {
            item.put("deleted", true);
            recordChangeOfLabelsHolding(id); // the albums holding it no longer show it
        } else {
            items.remove(id);
            contents.remove(id);
        }
        recordChange(user, (String) item.get("mediatype"), id, "D");
    }

    private Reply restoreItems(Call call) {
        List<Object> done = new ArrayList<>();
        synchronized (this) {
            for (Long id : collectIds(call.data())) {
                Map<String, Object> item = ownItem(call, id);
                if (item != null && Boolean.TRUE.equals(item.get("deleted"))) {
                    item.put("deleted", false);
                    recordChange(call.user, (String) item.get("mediatype"), id, "N");
                    recordChangeOfLabelsHolding(id); // back in the albums holding it
                    done.add(String.valueOf(id));
                }
            }
        }
        return ok(map("success", "Items restored", "ids", done));
    }

    /** Saves fields of existing items: {"data": {"items": [{"id": .., field: value}]}} or one item. */
    @SuppressWarnings("unchecked")
    private Reply updateItems(Call call) {
        Map<String, Object> data = call.data();
        List<Object> list = data.get("items") instanceof List ? (List<Object>) data.get("items") : List.of(data);
        List<Object> saved = new ArrayList<>();
        synchronized (this) {
            for (Object o : list) {
                if (!(o instanceof Map)) {
                    continue;
                }
                Map<String, Object> fields = (Map<String, Object>) o;
                Map<String, Object> item = ownItem(call, toLong(fields.get("id"), -1));
                if (item == null || Boolean.TRUE.equals(item.get("deleted"))) { // one in the trash is not found either
                    continue;
                }
                for (Map.Entry<String, Object> f : fields.entrySet()) {
                    if (!f.getKey().equals("id") && !f.getKey().equals("user")) {
                        item.put(f.getKey(), f.getValue());
                    }
                }
                recordChange(call.user, (String) item.get("mediatype"), item.get("id"), "U");
                saved.add(String.valueOf(item.get("id")));
            }
        }
        return ok(map("success", "Items saved", "ids", saved));
    }

    // ------------------------------------------------------------------------------------------
    // Folders

    private synchronized Map<String, Object> rootFolder(String user) {
        for (Map<String, Object> folder : folders.values()) {
            if (user.equals(folder.get("user")) && folder.get("parentid") == null) {
                return folder;
            }
        }
        long id = newId();
        Map<String, Object> root = map("id", id, "user", user, "name", "", "date", System.currentTimeMillis(),
                "magic", true, "status", "N", "parentid", null);
        folders.put(id, root);
        return root;
    }

    private Map<String, Object> folderJson(Map<String, Object> folder) {
        Map<String, Object> json = new LinkedHashMap<>(folder);
        json.remove("user");
        // A shared folder names its link (FoldersViewRepository takes a folder with a linkid as shared).
        for (Map<String, Object> link : links.values()) {
            if (folder.get("id").equals(link.get("folderid"))) {
                json.put("linkid", link.get("id"));
                if (link.get("expires") != null) {
                    json.put("expires", link.get("expires"));
                }
            }
        }
        return json;
    }

    private Reply folder(Call call) {
        String action = call.action;
        Map<String, Object> data = call.data();
        synchronized (this) {
            Map<String, Object> root = rootFolder(call.user);
            if (call.resource.equals("media/folder/root")) {
                return ok(map("folders", List.of(folderJson(root))));
            }
            switch (action) {
                case "list": {
                    long parent = toLong(call.param("parentid"), (Long) root.get("id"));
                    List<Object> children = new ArrayList<>();
                    for (Map<String, Object> folder : folders.values()) {
                        if (call.user.equals(folder.get("user")) && folder.get("parentid") != null
                                && toLong(folder.get("parentid"), -1) == parent && !"D".equals(folder.get("status"))) {
                            children.add(folderJson(folder));
                        }
                    }
                    return ok(map("folders", children));
                }
                case "get": {
                    List<Object> found = new ArrayList<>();
                    List<Long> ids = collectIds(data);
                    if (ids.isEmpty()) {
                        // No ids: every folder of the user (what a full sync of the folders lists).
                        for (Map<String, Object> folder : folders.values()) {
                            if (call.user.equals(folder.get("user")) && !"D".equals(folder.get("status"))) {
                                found.add(folderJson(folder));
                            }
                        }
                    }
                    for (Long id : ids) {
                        Map<String, Object> folder = folders.get(id);
                        if (folder != null && call.user.equals(folder.get("user")) && !"D".equals(folder.get("status"))) {
                            found.add(folderJson(folder));
                        }
                    }
                    return ok(map("folders", found));
                }
                case "save": {
                    long id = toLong(data.get("id"), -1);
                    Map<String, Object> folder = folders.get(id);
                    if (folder != null && call.user.equals(folder.get("user")) && "D".equals(folder.get("status"))) {
                        // A folder deleted (on another device too) is not found, as list and get tell.
                        return Reply.json(error("MED-1005", "Folder not found"));
                    }
                    if (folder != null && call.user.equals(folder.get("user"))) {
                        if (data.get("name") != null) {
                            folder.put("name", data.get("name"));
                        }
                        if (data.get("parentid") != null) {
                            folder.put("parentid", toLong(data.get("parentid"), -1));
                        }
                        recordChange(call.user, "folder", id, "U");
                    } else {
                        if (data.get("name") == null) {
                            return Reply.json(error("MED-1000", "Missing folder name"));
                        }
                        id = newId();
                        folder = map("id", id, "user", call.user, "name", data.get("name"),
                                "date", System.currentTimeMillis(), "magic", false, "status", "N",
                                "parentid", toLong(data.get("parentid"), (Long) root.get("id")));
                        folders.put(id, folder);
                        recordChange(call.user, "folder", id, "N");
                    }
                    return Reply.json(map("id", id, "success", "Folder saved"));
                }
                case "softdelete": {
                    List<Long> ids = collectIds(data);
                    if (call.param("id") != null) {
                        ids.add(toLong(call.param("id"), -1));
                    }
                    for (int i = 0; i < ids.size(); i++) {
                        Long id = ids.get(i);
                        Map<String, Object> folder = folders.get(id);
                        if (folder != null && call.user.equals(folder.get("user")) && folder != root) {
                            folder.put("status", "D");
                            recordChange(call.user, "folder", id, "D");
                            // A folder goes with its contents: its items go to the trash, its subfolders are deleted too.
                            for (Map<String, Object> item : items.values()) {
                                if (toLong(item.get("folderid"), -1) == id) {
                                    deleteItem(call.user, item, true);
                                }
                            }
                            for (Map<String, Object> sub : folders.values()) {
                                if (id.equals(sub.get("parentid")) && !ids.contains((Long) sub.get("id"))) {
                                    ids.add((Long) sub.get("id"));
                                }
                            }
                        }
                    }
                    return Reply.json(map("success", "Folders deleted"));
                }
                case "add-item":
                case "remove-item": {
                    long folderId = toLong(data.get("folderid"), -1);
                    if (!folders.containsKey(folderId)) {
                        return Reply.json(error("MED-1005", "Folder not found"));
                    }
                    if (collectIds(data, "items", "ids").stream().map(id -> ownItem(call, id))
                            .anyMatch(item -> item != null && Boolean.TRUE.equals(item.get("deleted")))) {
                        // An item in the trash (moved there on another device too) is not found, as a get by id tells.
                        return Reply.json(error("MED-1016", "Items not found"));
                    }
                    for (Long id : collectIds(data, "items", "ids")) {
                        Map<String, Object> item = ownItem(call, id);
                        // An item is in one folder: removing it from a folder it is not in
                        // leaves it where it is.
                        if (item != null && (action.equals("add-item") || toLong(item.get("folderid"), -1) == folderId)) {
                            item.put("folderid", action.equals("add-item") ? folderId : root.get("id"));
                            recordChange(call.user, (String) item.get("mediatype"), id, "U");
                        }
                    }
                    return Reply.json(map("success", "Folder updated"));
                }
                default:
                    break;
            }
        }
        Reply r = sapiError("COM-1004", "Unknown call " + call.resource + "?action=" + action);
        r.status = 404;
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // Shared links: links to folders and media sets

    @SuppressWarnings("unchecked")
    private Reply link(Call call) {
        String action = call.action;
        Map<String, Object> data = call.data();
        synchronized (this) {
            switch (action) {
                case "save":
                case "create": {
                    Map<String, Object> shared = folders.get(toLong(data.get("folderid"), -1));
                    if (call.resource.equals("link/folder") && (shared == null || !call.user.equals(shared.get("user"))
                            || "D".equals(shared.get("status")))) {
                        // A folder the user does not have (deleted, on another device too) gets no link.
                        return sapiError("MED-1005", "Folder not found");
                    }
                    if (call.resource.equals("link/folder") && action.equals("save")) {
                        // A save sends no link id: it updates the folder's one link, with the settings sent.
                        for (Map<String, Object> link : links.values()) {
                            if (call.user.equals(link.get("user"))
                                    && Long.valueOf(toLong(data.get("folderid"), -1)).equals(link.get("folderid"))) {
                                for (String setting : List.of("password", "expires", "allowchanges")) {
                                    if (data.containsKey(setting)) {
                                        link.put(setting, data.get(setting));
                                    }
                                }
                                recordChange(call.user, "link", link.get("id"), "U");
                                return ok(map("id", String.valueOf(link.get("id")), "success", "Link saved",
                                        "url", link.get("url")));
                            }
                        }
                    }
                    long id = newId();
                    Map<String, Object> link = map("id", id, "user", call.user, "creationdate", System.currentTimeMillis(),
                            "url", downloadUrl(call, "link?action=open&id=" + id));
                    if (call.resource.equals("link/folder")) {
                        link.put("folderid", toLong(data.get("folderid"), -1));
                        link.put("password", data.get("password"));
                        link.put("expires", data.get("expires"));
                        link.put("allowchanges", data.get("allowchanges"));
                    } else {
                        Map<String, Object> set = data.get("set") instanceof Map ? (Map<String, Object>) data.get("set") : data;
                        List<Long> setItems = collectIds(set, "items", "ids");
                        Map<String, Object> label = labels.get(toLong(set.get("labelid"), -1));
                        if (label != null && isMember(call.user, label)) {
                            setItems.addAll(collectIds(label.get("items")));
                            label.put("setid", id); // the label has been shared (LabelUtils reads "setid")
                            link.put("labelid", label.get("labelid")); // the link made for the label
                            label.put("date", System.currentTimeMillis());
                            recordLabelChange(label, "U"); // a change of the label for its members, as a rename is
                        }
                        link.put("items", setItems);
                        link.put("description", set.get("description"));
                    }
                    links.put(id, link);
                    recordChange(call.user, "link", id, "N");
                    Map<String, Object> created = map("id", String.valueOf(id), "success", "Link created", "url", link.get("url"));
                    // A media set is answered unwrapped, a folder link inside "data"
                    return call.resource.equals("media/set") ? Reply.json(created) : ok(created);
                }
                case "get":
                    if (call.resource.equals("media/set")) {
                        Map<String, Object> link = links.get(toLong(call.param("id"), -1));
                        if (link == null || !link.containsKey("items")) {
                            return sapiError("MED-1005", "Link not found");
                        }
                        List<Object> media = new ArrayList<>();
                        for (Object id : (List<Object>) link.get("items")) {
                            Map<String, Object> item = items.get(toLong(id, -1));
                            if (item != null) {
                                media.add(itemJson(call, item));
                            }
                        }
                        Map<String, Object> set = linkJson(link);
                        set.put("items", media);
                        return ok(map("sets", List.of(set)));
                    } else {
                        List<Long> folderIds = collectIds(data, "folderids", "ids");
                        List<Object> found = new ArrayList<>();
                        for (Map<String, Object> link : links.values()) {
                            if (call.user.equals(link.get("user")) && link.containsKey("folderid")
                                    && (folderIds.isEmpty() || folderIds.contains((Long) link.get("folderid")))) {
                                found.add(linkJson(link));
                            }
                        }
                        return ok(map("links", found));
                    }
                case "list-media-sets": {
                    List<Map<String, Object>> own = new ArrayList<>();
                    for (Map<String, Object> link : links.values()) {
                        if (call.user.equals(link.get("user")) && link.containsKey("items")) {
                            own.add(link);
                        }
                    }
                    int start = (int) toLong(call.param("cursor"), 0);
                    int limit = (int) toLong(call.param("limit"), Integer.MAX_VALUE);
                    List<Object> page = new ArrayList<>();
                    for (int i = start; i < own.size() && page.size() < limit; i++) {
                        page.add(linkJson(own.get(i)));
                    }
                    String next = start + page.size() < own.size() ? String.valueOf(start + page.size()) : null;
                    return ok(map("links", page, "cursor", next));
                }
                case "delete": {
                    List<Long> ids = collectIds(data);
                    List<Object> deleted = new ArrayList<>();
                    links.values().removeIf(link -> {
                        boolean match = call.user.equals(link.get("user"))
                                && (ids.contains((Long) link.get("id")) || ids.contains(link.get("folderid")));
                        if (match) {
                            deleted.add(link.get("id"));
                        }
                        return match;
                    });
                    for (Object id : deleted) {
                        recordChange(call.user, "link", id, "D");
                    }
                    return ok(map("success", "Links deleted", "ids", deleted));
                }
                default:
                    break;
            }
        }
        Reply r = sapiError("COM-1004", "Unknown call " + call.resource + "?action=" + action);
        r.status = 404;
        return r;
    }

    /** A shared link opened by anyone who has it: what the link shows. */
    @SuppressWarnings("unchecked")
    private synchronized Reply openLink(Call call) {
        Map<String, Object> link = links.get(toLong(call.param("id"), -1));
        Map<String, Object> shared = link == null ? null : folders.get(link.get("folderid"));
        // A deleted folder's link opens no more.
        if (link == null || shared != null && "D".equals(shared.get("status"))) {
            Reply r = sapiError("MED-1005", "Link not found");
            r.status = 404;
            return r;
        }
        call.user = (String) link.get("user");
        List<Object> media = new ArrayList<>();
        for (Map<String, Object> item : items.values()) {
            boolean inSet = link.containsKey("items") && ((List<Object>) link.get("items")).contains(item.get("id"));
            boolean inFolder = link.containsKey("folderid") && link.get("folderid").equals(item.get("folderid"));
            if (call.user.equals(item.get("user")) && !Boolean.TRUE.equals(item.get("deleted")) && (inSet || inFolder)) {
                media.add(itemJson(call, item));
            }
        }
        return ok(map("link", linkJson(link), "media", media));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> linkJson(Map<String, Object> link) {
        Map<String, Object> json = new LinkedHashMap<>(link);
        json.remove("user");
        // The app reads only whether a link is password protected (FolderLink.password)
        json.put("password", link.get("password") != null && !"".equals(link.get("password")));
        if (link.containsKey("items")) {
            List<Object> ids = (List<Object>) link.get("items");
            long from = Long.MAX_VALUE;
            long to = 0;
            for (Object id : ids) {
                Map<String, Object> item = items.get(toLong(id, -1));
                if (item != null) {
                    from = Math.min(from, toLong(item.get("creationdate"), 0));
                    to = Math.max(to, toLong(item.get("creationdate"), 0));
                }
            }
            json.put("numberofmedia", ids.size());
            json.put("from", from == Long.MAX_VALUE ? 0 : from);
            json.put("to", to);
            Map<String, Object> first = ids.isEmpty() ? null : items.get(toLong(ids.get(0), -1));
            // The cover names its item's type and name (MediaSharedLinkCover: id, name, type)
            json.put("cover", first == null ? map() : map("id", first.get("id"), "name", first.get("name"), "type", first.get("mediatype")));
        }
        return json;
    }

    // ------------------------------------------------------------------------------------------
    // Labels

    @SuppressWarnings("unchecked")
    private Reply label(Call call) {
        String action = call.action;
        Map<String, Object> data = call.data();
        synchronized (this) {
            switch (action) {
                case "count": {
                    int count = 0;
                    for (Map<String, Object> label : labels.values()) {
                        if (isMember(call.user, label) && (call.param("origin") == null
                                || call.param("origin").equals(originFor(call.user, label)))) {
                            count++;
                        }
                    }
                    return ok(map("success", "Labels counted", "count", count));
                }
                case "get": {
                    List<Long> ids = collectIds(data, "labelids", "ids");
                    List<Object> found = new ArrayList<>();
                    for (Map<String, Object> label : labels.values()) {
                        if (isMember(call.user, label) && (ids.isEmpty() || ids.contains((Long) label.get("labelid")))) {
                            found.add(labelJson(call, label));
                        }
                    }
                    return ok(map("labels", found, "more", false));
                }
                case "save": {
                    long id = toLong(data.get("labelid"), -1);
                    Map<String, Object> label = labels.get(id);
                    String kind = "U";
                    if (!ownLiveItems(call, collectIds(data, "items"))) {
                        // As the folder add: an item in the trash, missing or another user's is not found.
                        return sapiError("MED-1016", "Items not found");
                    }
                    if (label == null) {
                        id = newId();
                        label = map("labelid", id, "owner", call.user, "name", data.getOrDefault("name", ""),
                                "origin", data.getOrDefault("origin", "omh"), "collaborative", "false",
                                "items", new ArrayList<Object>(), "members", new ArrayList<Object>(List.of(call.user)),
                                "token", newToken(), "created", System.currentTimeMillis()); // LabelUtils reads "created" and "date"
                        labels.put(id, label);
                        kind = "N";
                    } else if (!call.user.equals(label.get("owner"))) {
                        return sapiError("LAB-1003", "Not the owner of label " + id);
                    }
                    for (Map.Entry<String, Object> f : data.entrySet()) {
                        if (f.getKey().equals("items")) {
                            addLabelItems(label, collectIds(data, "items"));
                        } else if (!f.getKey().equals("labelid")) {
                            label.put(f.getKey(), f.getValue());
                        }
                    }
                    label.put("date", System.currentTimeMillis());
                    recordLabelChange(label, kind);
                    // LabelAddItemsWorker reads the cover beside the label's id (0: none set, the album keeps its own)
                    return ok(map("labelid", id, "coverid", label.getOrDefault("coverid", 0L), "success", "Label saved"));
                }
                case "add-item":
                case "remove-item": {
                    Map<String, Object> label = labels.get(toLong(data.get("labelid"), -1));
                    if (label == null || !isMember(call.user, label)) {
                        return sapiError("LAB-1001", "Label not found");
                    }
                    List<Long> ids = collectIds(data, "items", "ids");
                    if (action.equals("add-item") && !call.user.equals(label.get("owner"))
                            && !"true".equals(String.valueOf(label.get("collaborative")))) {
                        // Only the owner adds to an album that is not collaborative (LabelAddItemsWorker warns the member).
                        return sapiError("LAB-1017", "Label " + label.get("labelid") + " is not collaborative");
                    }
                    if (action.equals("add-item") && !ownLiveItems(call, ids)) {
                        return sapiError("MED-1016", "Items not found");
                    }
                    if (action.equals("add-item")) {
                        addLabelItems(label, ids);
                    } else {
                        ((List<Object>) label.get("items")).removeIf(i -> ids.contains(toLong(i, -1)));
                    }
                    label.put("date", System.currentTimeMillis());
                    recordLabelChange(label, "U");
                    return ok(map("labelid", label.get("labelid"), "success", "Label updated"));
                }
                case "remove-from-sets": {
                    // The album is no longer shared: the link (set) made for it goes.
                    Map<String, Object> label = labels.get(toLong(data.get("labelid"), -1));
                    if (label == null || !isMember(call.user, label)) {
                        return sapiError("LAB-1001", "Label not found");
                    }
                    if (!call.user.equals(label.get("owner"))) {
                        return sapiError("LAB-1003", "Not the owner of label " + label.get("labelid"));
                    }
                    label.remove("setid");
                    for (Object setId : new ArrayList<>(links.keySet())) { // every link made for the label
                        if (label.get("labelid").equals(links.get(setId).get("labelid"))) {
                            links.remove(setId);
                            recordChange(call.user, "link", setId, "D");
                        }
                    }
                    label.put("date", System.currentTimeMillis());
                    recordLabelChange(label, "U");
                    return ok(map("labelid", label.get("labelid"), "success", "Label removed from sets"));
                }
                case "join": {
                    String token = call.param("token");
                    for (Map<String, Object> label : labels.values()) {
                        if (label.get("token").equals(token)) {
                            List<Object> members = (List<Object>) label.get("members");
                            if (!members.contains(call.user)) {
                                members.add(call.user);
                                label.put("date", System.currentTimeMillis());
                            }
                            for (Object member : members) {
                                recordChange((String) member, "label", label.get("labelid"), member.equals(call.user) ? "N" : "U");
                            }
                            return ok(map("labelid", label.get("labelid")));
                        }
                    }
                    return sapiError("LAB-1002", "Invalid token");
                }
                case "merge": {
                    // LabelMergeTask names the label kept "to" and every label merged "labelids".
                    Map<String, Object> target = labels.get(toLong(data.get("to"), -1));
                    if (target == null || !isMember(call.user, target)) {
                        return sapiError("LAB-1001", "Label not found");
                    }
                    for (Long id : collectIds(data, "labelids", "sources")) {
                        Map<String, Object> source = labels.get(id);
                        if (source != null && isMember(call.user, source) && source != target) {
                            addLabelItems(target, collectIds(source.get("items")));
                            labels.remove(id);
                            recordLabelChange(source, "D");
                        }
                    }
                    target.put("date", System.currentTimeMillis());
                    recordLabelChange(target, "U");
                    // The label kept, as the server now holds it (LabelMergeTask syncs it as the kept label).
                    Map<String, Object> merged = labelJson(call, target);
                    merged.put("success", "Labels merged");
                    return ok(merged);
                }
                case "set-cover": {
                    // LabelSetCoverWorker: the item becomes the cover, as "coverid" (LabelUtils) and
                    // "cover" (LabelsSyncManager, the worker's reply) name it.
                    Map<String, Object> label = labels.get(toLong(data.get("labelid"), -1));
                    if (label == null || !call.user.equals(label.get("owner"))) {
                        return sapiError("LAB-1003", "Not the owner of label " + data.get("labelid"));
                    }
                    Map<String, Object> cover = map("id", toLong(data.get("coverid"), -1));
                    label.put("coverid", cover.get("id"));
                    label.put("cover", cover);
                    label.put("date", System.currentTimeMillis());
                    recordLabelChange(label, "U");
                    return ok(map("labelid", label.get("labelid"), "cover", cover));
                }
                case "delete": {
                    List<Long> ids = collectIds(data, "labelids", "ids");
                    if (data.get("labelid") != null) {
                        ids.add(toLong(data.get("labelid"), -1));
                    }
                    // LabelDeleteWorker names the label in the query.
                    if (call.param("labelid") != null) {
                        ids.add(toLong(call.param("labelid"), -1));
                    }
                    for (Long id : ids) {
                        Map<String, Object> label = labels.get(id);
                        if (label != null && call.user.equals(label.get("owner"))) {
                            labels.remove(id);
                            recordLabelChange(label, "D");
                        } else if (label != null && isMember(call.user, label)) {
                            // A member's delete is her leave (confirmLeaveLabel sends LabelDeleteWorker's call): the album stays the owner's.
                            ((List<Object>) label.get("members")).remove(call.user);
                            label.put("date", System.currentTimeMillis());
                            recordChange(call.user, "label", id, "D");
                            recordLabelChange(label, "U");
                        }
                    }
                    return ok(map("success", "Labels deleted"));
                }
                default:
                    break;
            }
        }
        Reply r = sapiError("COM-1004", "Unknown call label?action=" + action);
        r.status = 404;
        return r;
    }

    @SuppressWarnings("unchecked")
    private static boolean isMember(String user, Map<String, Object> label) {
        return ((List<Object>) label.get("members")).contains(user);
    }

    /** The label's origin as the user sees it: a member other than its owner joined it ("shared_label"). */
    private static Object originFor(String user, Map<String, Object> label) {
        return user.equals(label.get("owner")) ? label.get("origin") : "shared_label";
    }

    /** A label's change, for each of its members: every member's app syncs the label. */
    @SuppressWarnings("unchecked")
    private synchronized void recordLabelChange(Map<String, Object> label, String kind) {
        for (Object member : (List<Object>) label.get("members")) {
            recordChange((String) member, "label", label.get("labelid"), kind);
        }
    }

    /** A change of every label holding the item, for each of its members (the item left or came back). */
    private synchronized void recordChangeOfLabelsHolding(long id) {
        for (Map<String, Object> label : labels.values()) {
            if (collectIds(label.get("items")).contains(id)) {
                recordLabelChange(label, "U");
            }
        }
    }

    /** Whether every id is one of the caller's items not in the trash. */
    private synchronized boolean ownLiveItems(Call call, List<Long> ids) {
        return ids.stream().map(id -> ownItem(call, id)).allMatch(item -> item != null && !Boolean.TRUE.equals(item.get("deleted")));
    }

    /** Whether the item is in a label the user is a member of. */
    private synchronized boolean inMembersLabel(String user, long id) {
        for (Map<String, Object> label : labels.values()) {
            if (isMember(user, label) && collectIds(label.get("items")).contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the item, not in the trash, is shared with the family the user belongs to. */
    @SuppressWarnings("unchecked")
    private synchronized boolean sharedWithFamily(String user, long id) {
        Map<String, Object> item = items.get(id);
        for (Map<String, Object> family : families.values()) {
            if (((List<Object>) family.get("members")).contains(user) && ((List<Object>) family.get("items")).contains(id)
                    && item != null && !Boolean.TRUE.equals(item.get("deleted"))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void addLabelItems(Map<String, Object> label, List<Long> ids) {
        List<Object> labelItems = (List<Object>) label.get("items");
        for (Long id : ids) {
            if (!labelItems.contains(String.valueOf(id))) {
                labelItems.add(String.valueOf(id));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> labelJson(Call call, Map<String, Object> label) {
        Map<String, Object> json = new LinkedHashMap<>(label);
        // The label's items not in the trash (nor deleted for good): those the label shows.
        List<Long> live = new ArrayList<>(collectIds(label.get("items")));
        live.removeIf(id -> items.get(id) == null || Boolean.TRUE.equals(items.get(id).get("deleted")));
        json.put("items", live); // LabelsSyncManager.linkItems reads numbers
        json.put("origin", originFor(call.user, label));
        if ("true".equals(call.param("shared_items"))) {
            // Asked for apart (LabelsSyncManager's label sync): "items" are the caller's own, "shareditems"
            // the other members' items, whose metadata the caller fetches with the label's id.
            List<Long> own = new ArrayList<>();
            List<Long> shared = new ArrayList<>();
            for (Long id : live) {
                (call.user.equals(items.get(id).get("user")) ? own : shared).add(id);
            }
            json.put("items", own);
            json.put("shareditems", shared);
        }
        List<Object> types = new ArrayList<>();
        for (Long id : live) {
            Map<String, Object> item = items.get(id);
            if (!types.contains(item.get("mediatype"))) {
                types.add(item.get("mediatype"));
            }
        }
        json.put("types", types);
        json.put("shared", ((List<Object>) label.get("members")).size() > 1);
        // LabelsSyncManager.syncLabelUsers reads the members as "users": {userid, firstname, lastname, owner}
        List<Object> users = new ArrayList<>();
        for (Object member : (List<Object>) label.get("members")) {
            Map<String, Object> generic = (Map<String, Object>) account((String) member).get("generic");
            users.add(map("userid", member, "firstname", generic.get("firstname"), "lastname", generic.get("lastname"),
                    "owner", member.equals(label.get("owner"))));
        }
        json.put("users", users);
        return json;
    }

    // ------------------------------------------------------------------------------------------
    // Blog (com.gallavio.blog.sapi.BlogSapi): the user's blog, its posts and a post's items

    @SuppressWarnings("unchecked")
    private Reply blog(Call call) {
        Map<String, Object> data = call.data();
        synchronized (this) {
            Map<String, Object> user = account(call.user);
            switch (call.resource + "?" + call.action) {
                case "blog?save":
                    if (data.get("blog") instanceof Map) {
                        Map<String, Object> blog = blogs.computeIfAbsent(call.user, u -> map("public", false));
                        blog.putAll((Map<String, Object>) data.get("blog"));
                        // The blog's public address ends with its name.
                        blog.put("url", "http://127.0.0.1:" + getPort() + "/blog/" + blog.get("name"));
                    }
                    // fall through: the saved blog is answered
                case "blog?get": {
                    Map<String, Object> generic = (Map<String, Object>) user.get("generic");
                    Map<String, Object> author = map("firstname", generic.get("firstname"),
                            "lastname", generic.get("lastname"), "pictureurl", downloadUrl(call, "profile/photo?action=get"));
                    return ok(map("blog", blogs.get(call.user), "authorprofile", author));
                }
                case "blog/post?list": {
                    List<Object> posts = new ArrayList<>();
                    for (Map<String, Object> post : blogPosts.values()) {
                        if (call.user.equals(post.get("user"))) {
                            Map<String, Object> json = new LinkedHashMap<>(post);
                            json.remove("user");
                            posts.add(0, json);
                        }
                    }
                    return ok(map("blogposts", posts));
                }
                case "blog/post?save": {
                    Map<String, Object> sent = data.get("blogposts") instanceof Map
                            ? (Map<String, Object>) data.get("blogposts") : new LinkedHashMap<>();
                    Map<String, Object> post = blogPosts.get(toLong(sent.get("id"), -1));
                    if (post == null || !call.user.equals(post.get("user"))) {
                        long id = newId();
                        post = map("id", id, "user", call.user, "creationdate", System.currentTimeMillis());
                        blogPosts.put(id, post);
                    }
                    for (Map.Entry<String, Object> field : sent.entrySet()) {
                        if (!List.of("id", "user", "creationdate").contains(field.getKey())) {
                            post.put(field.getKey(), field.getValue());
                        }
                    }
                    Map<String, Object> json = new LinkedHashMap<>(post);
                    json.remove("user");
                    return ok(map("blogposts", json));
                }
                case "blog/post?delete":
                    for (Long id : collectIds(data, "blogposts")) {
                        Map<String, Object> post = blogPosts.get(id);
                        if (post != null && call.user.equals(post.get("user"))) {
                            blogPosts.remove(id);
                        }
                    }
                    return ok("Posts deleted");
                case "blog/post/item?list": {
                    Map<String, Object> post = blogPosts.get(toLong(call.param("postid"), -1));
                    List<Object> found = new ArrayList<>();
                    if (post != null && call.user.equals(post.get("user"))) {
                        for (Long id : collectIds(post, "items")) {
                            Map<String, Object> item = items.get(id);
                            if (item != null) {
                                found.add(itemJson(call, item));
                            }
                        }
                    }
                    return ok(map("items", found));
                }
                default:
                    Reply r = sapiError("COM-1004", "Unknown call " + call.resource + "?action=" + call.action);
                    r.status = 404;
                    return r;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Family

    /** When each item was shared with its family (its posting date): item id -> time. */
    private final Map<Long, Long> postingDates = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private Reply family(Call call) {
        String resource = call.resource;
        String action = call.action;
        Map<String, Object> data = call.data();
        synchronized (this) {
            Map<String, Object> family = null;
            for (Map<String, Object> f : families.values()) {
                if (((List<Object>) f.get("members")).contains(call.user)) {
                    family = f;
                }
            }
            if (resource.equals("family/invite") && action.equals("accept")) {
                String token = call.param("token");
                Object linked = token == null ? null : inviteLinks.remove(token);
                for (Map<String, Object> f : families.values()) {
                    List<Object> invites = (List<Object>) f.get("invites");
                    if (f.get("id").equals(linked)
                            || token != null && invites.removeIf(i -> token.equals(((Map<String, Object>) i).get("token")))) {
                        ((List<Object>) f.get("members")).add(call.user);
                        recordChange(call.user, "family", f.get("id"), "U");
                        return ok(map("family", familyJson(f)));
                    }
                }
                return sapiError("FAM-1002", "Invalid invitation");
            }
            if (resource.equals("family") && action.equals("save")) {
                if (family == null) {
                    long id = newId();
                    family = map("id", id, "owner", call.user, "members", new ArrayList<Object>(List.of(call.user)),
                            "invites", new ArrayList<Object>(), "items", new ArrayList<Object>());
                    families.put(id, family);
                }
                for (Map.Entry<String, Object> f : data.entrySet()) {
                    if (!List.of("id", "owner", "members", "invites", "items").contains(f.getKey())) {
                        family.put(f.getKey(), f.getValue());
                    }
                }
                recordChange(call.user, "family", family.get("id"), "U");
                return ok(map("family", familyJson(family)));
            }
            if (resource.equals("family") && action.equals("get")) {
                // The families the user belongs to (FamilyHelper.fetchFamily reads the first).
                return ok(map("families", family == null ? List.of() : List.of(familyJson(family))));
            }
            if (family == null) {
                return sapiError("FAM-1001", "No family");
            }
            List<Object> members = (List<Object>) family.get("members");
            switch (resource + "?" + action) {
                case "family?exit":
                    members.remove(call.user);
                    recordChange(call.user, "family", family.get("id"), "D");
                    return ok(map("success", "Left family"));
                case "family?delete":
                    if (!call.user.equals(family.get("owner"))) {
                        return sapiError("FAM-1003", "Only the owner can delete the family");
                    }
                    families.remove((Long) family.get("id"));
                    recordChange(call.user, "family", family.get("id"), "D");
                    return ok(map("success", "Family deleted"));
                case "family/user?remove":
                    members.remove(String.valueOf(data.get("userid")));
                    return ok(map("family", familyJson(family)));
                case "family/invite?send": {
                    // FamilyHelper sends {"invites":[{"email":..}]} and reads back email, status ("P"
                    // pending) and expiredate.
                    // One invitation per address: an address already invited keeps its invitation.
                    // The answer is every pending invitation (FamilyHelper.setPendingInvites takes it as the list).
                    List<Object> invites = (List<Object>) family.get("invites");
                    for (String email : inviteEmails(data)) {
                        if (invites.stream().anyMatch(i -> email.equals(((Map<String, Object>) i).get("email")))) {
                            continue;
                        }
                        Map<String, Object> invite = map("email", email, "status", "P", "token", newToken(),
                                "date", System.currentTimeMillis(),
                                "expiredate", System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
                        invites.add(invite);
                    }
                    return ok(map("invites", invites));
                }
                case "family/invite?remove": {
                    List<String> emails = inviteEmails(data);
                    ((List<Object>) family.get("invites")).removeIf(i ->
                            emails.contains(String.valueOf(((Map<String, Object>) i).get("email"))));
                    return ok(map("invites", family.get("invites"))); // the pending invitations left, as send answers
                }
                case "family/invite?get-link": {
                    String token = newToken();
                    inviteLinks.put(token, family.get("id"));
                    String host = call.headers.getFirst("Host"); // the link the app shares (FamilyHelper.getInviteLink)
                    return ok("http://" + (host != null ? host : "127.0.0.1:" + getPort())
                            + "/client-action/family/invite/?familyInvite=" + token);
                }
                case "family/media?share":
                case "family/media?unshare": {
                    List<Object> shared = (List<Object>) family.get("items");
                    for (Long id : collectIds(data)) {
                        if (ownItem(call, id) == null) {
                            continue;
                        }
                        String kind = null;
                        if (action.equals("share") && !shared.contains(id)) {
                            shared.add(id);
                            postingDates.put(id, System.currentTimeMillis());
                            kind = "N";
                        } else if (action.equals("unshare") && shared.remove(id)) {
                            kind = "D";
                        }
                        // Every member's family source sees the item come or go (its changes of type "family").
                        for (Object member : kind == null ? List.of() : members) {
                            recordChange((String) member, "family", id, kind);
                        }
                    }
                    recordChange(call.user, "family", family.get("id"), "U");
                    return ok(map("success", "Family items updated", "items", shared));
                }
                case "family/media?get": {
                    // The items shared with the family (of any member, not in the trash), or those of
                    // the ids asked for (FamilySyncSource's listing and its items).
                    List<Long> ids = collectIds(data, "ids", "items");
                    List<Object> found = new ArrayList<>();
                    for (Object id : (List<Object>) family.get("items")) {
                        Map<String, Object> item = items.get((Long) id);
                        if (item != null && !Boolean.TRUE.equals(item.get("deleted")) && (ids.isEmpty() || ids.contains(id))) {
                            Map<String, Object> json = itemJson(call, item);
                            json.put("postingdate", postingDates.get(id)); // when it was shared with the family
                            found.add(json);
                        }
                    }
                    return ok(map("media", found));
                }
                default:
                    break;
            }
        }
        Reply r = sapiError("COM-1004", "Unknown call " + resource + "?action=" + action);
        r.status = 404;
        return r;
    }

    /** The addresses of an invite request: {"invites":[{"email":..}, ..]}. */
    @SuppressWarnings("unchecked")
    private static List<String> inviteEmails(Map<String, Object> data) {
        List<String> emails = new ArrayList<>();
        Object invites = data.get("invites");
        if (invites instanceof List) {
            for (Object invite : (List<Object>) invites) {
                if (invite instanceof Map && ((Map<String, Object>) invite).get("email") != null) {
                    emails.add(String.valueOf(((Map<String, Object>) invite).get("email")));
                }
            }
        }
        return emails;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> familyJson(Map<String, Object> family) {
        Map<String, Object> json = new LinkedHashMap<>(family);
        List<Object> invites = new ArrayList<>();
        for (Object invite : (List<Object>) family.get("invites")) {
            Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) invite);
            copy.remove("token");
            invites.add(copy);
        }
        json.put("invites", invites);
        // FamilyHelper.parseFamily reads the members as "users": {userid, firstname, lastname, owner,
        // emailaddress}; the member's address names the poster in a family item's Info (Posted by)
        List<Object> members = new ArrayList<>();
        for (Object member : (List<Object>) json.remove("members")) {
            Map<String, Object> generic = (Map<String, Object>) account((String) member).get("generic");
            Map<String, Object> user = map("userid", member, "firstname", generic.get("firstname"), "lastname", generic.get("lastname"),
                    "owner", member.equals(family.get("owner")));
            List<Object> emails = (List<Object>) account((String) member).get("emails");
            if (!emails.isEmpty()) {
                user.put("emailaddress", ((Map<String, Object>) emails.get(emails.size() - 1)).get("address"));
            }
            members.add(user);
        }
        json.put("users", members);
        return json;
    }

    // ------------------------------------------------------------------------------------------
    // External services (clouds, social networks) and their import

    /**
     * The external services (clouds, social networks) the server offers: name -> display name. The
     * mail service from the start, as the server of an operator that sends the app's link and
     * invitation mails offers it.
     */
    private final Map<String, String> offeredServices = new LinkedHashMap<>(Map.of("mail", "Mail"));

    /** A test's own call: the server offers this external service to every user. */
    public synchronized void offerService(String name, String displayName) {
        offeredServices.put(name, displayName);
    }

    /**
     * A test's own call, standing for the service's own sign-in (OAuth in a web page) that the
     * stand-in can't run: the user's account at the service is now connected.
     */
    public synchronized void connectService(String username, String name, String accountName) {
        Map<String, Object> service = externalServices(username).get(name);
        service.put("authorized", true);
        service.put("accountname", accountName);
    }

    /** The user's state of each offered service: connected (authorized) and its import status. */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Map<String, Object>> externalServices(String username) {
        Map<String, Map<String, Object>> services = (Map<String, Map<String, Object>>)
                account(username).computeIfAbsent("externalservices", k -> new LinkedHashMap<String, Map<String, Object>>());
        for (Map.Entry<String, String> offered : offeredServices.entrySet()) {
            services.computeIfAbsent(offered.getKey(), name -> map("servicename", name, "displayname",
                    offered.getValue(), "available", true, "authorized", false, "importstatus", ""));
        }
        return services;
    }

    /**
     * externalservice?action=get (all, or servicename=), externalservice/NAME/import?action=activate
     * (a connected service's import starts), externalservice/NAME?action=revoke (disconnect).
     */
    private synchronized Reply externalService(Call call) {
        Map<String, Map<String, Object>> services = externalServices(call.user);
        String[] path = call.resource.split("/");
        if (path.length == 1 && call.action.equals("get")) {
            String name = call.param("servicename");
            return ok(name == null ? map("services", new ArrayList<Object>(services.values())) : services.get(name));
        }
        Map<String, Object> service = path.length > 1 ? services.get(path[1]) : null;
        if (service == null) {
            return sapiError("EXT-SRV-1000", "Unknown service " + call.resource);
        }
        if (path.length == 3 && path[2].equals("import") && call.action.equals("activate")) {
            if (!Boolean.TRUE.equals(service.get("authorized"))) {
                return sapiError("EXT-SRV-1001", "Service not connected");
            }
            service.put("importstatus", "importing");
            return ok(map("success", "Import activated"));
        }
        if (path.length == 2 && call.action.equals("revoke")) {
            service.put("authorized", false);
            service.put("importstatus", "");
            return ok(map("success", "Authorization revoked"));
        }
        return sapiError("COM-1004", "Unknown call " + call.resource + "?action=" + call.action);
    }

    // ------------------------------------------------------------------------------------------
    // Contacts backup: vCards kept per account

    @SuppressWarnings("unchecked")
    private Reply contact(Call call) {
        String action = call.action;
        Map<String, Object> data = call.data();
        synchronized (this) {
            switch (action) {
                case "save": {
                    List<Object> saved = new ArrayList<>();
                    Object list = data.get("contacts");
                    for (Object o : list instanceof List ? (List<Object>) list : List.of(data)) {
                        Map<String, Object> fields = (Map<String, Object>) o;
                        long id = toLong(fields.get("id"), -1);
                        Map<String, Object> contact = contacts.get(id);
                        // As a SyncML server keeps each device's LUID-GUID map, a contact sent again
                        // under its local id updates the one stored for it.
                        for (Map<String, Object> c : contacts.values()) {
                            if (contact == null && fields.get("luid") != null && fields.get("luid").equals(c.get("luid"))
                                    && call.user.equals(c.get("user"))) {
                                contact = c;
                                id = (Long) c.get("id");
                            }
                        }
                        String kind = "U";
                        if (contact == null || !call.user.equals(contact.get("user"))) {
                            id = newId();
                            contact = map("id", id, "user", call.user);
                            contacts.put(id, contact);
                            kind = "N";
                        }
                        for (Map.Entry<String, Object> f : fields.entrySet()) {
                            if (!f.getKey().equals("id")) {
                                contact.put(f.getKey(), f.getValue());
                            }
                        }
                        contact.put("modificationdate", System.currentTimeMillis());
                        recordChange(call.user, "contact", id, kind);
                        saved.add(map("id", id, "luid", fields.get("luid")));
                    }
                    return ok(map("contacts", saved));
                }
                case "get": {
                    List<Long> ids = collectIds(data, "ids");
                    List<Object> found = new ArrayList<>();
                    for (Map<String, Object> contact : contacts.values()) {
                        if (call.user.equals(contact.get("user")) && (ids.isEmpty() || ids.contains((Long) contact.get("id")))) {
                            Map<String, Object> json = new LinkedHashMap<>(contact);
                            json.remove("user");
                            found.add(json);
                        }
                    }
                    return ok(map("contacts", found));
                }
                case "delete": {
                    for (Long id : collectIds(data, "ids")) {
                        Map<String, Object> contact = contacts.get(id);
                        if (contact != null && call.user.equals(contact.get("user"))) {
                            contacts.remove(id);
                            recordChange(call.user, "contact", id, "D");
                        }
                    }
                    return ok(map("success", "Contacts deleted"));
                }
                case "count": {
                    int count = 0;
                    for (Map<String, Object> contact : contacts.values()) {
                        if (call.user.equals(contact.get("user"))) {
                            count++;
                        }
                    }
                    return ok(map("count", count));
                }
                default:
                    break;
            }
        }
        Reply r = sapiError("COM-1004", "Unknown call contact?action=" + action);
        r.status = 404;
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // JSON

    /** A small JSON reader and writer: objects are maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) {
                throw new IllegalArgumentException("Trailing text at " + json.i);
            }
            return value;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw new IllegalArgumentException("Unexpected end of JSON");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    m.put(key, value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("Bad JSON at " + start);
            }
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                return Double.parseDouble(number);
            }
            return Long.parseLong(number);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + i);
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            i++;
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(Object value, StringBuilder sb) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    writeString(e.getKey(), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (value instanceof Collection) {
                sb.append('[');
                boolean first = true;
                for (Object o : (Collection<Object>) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else if (value instanceof byte[]) {
                writeString(Base64.getEncoder().encodeToString((byte[]) value), sb);
            } else {
                writeString(value.toString(), sb);
            }
        }

        private static void writeString(String str, StringBuilder sb) {
            sb.append('"');
            for (int k = 0; k < str.length(); k++) {
                char c = str.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
