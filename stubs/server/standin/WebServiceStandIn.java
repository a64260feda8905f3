// Stand-in for the company's JSON web service, which can't be had here: this project's own small
// replacement on the JDK's HTTP server. State is seeded from seed.json beside this file, and every
// answer is computed from the request and that state. Tests and StartApp start it in-process; run
// alone with: mvn -q test-compile exec:java -Dexec.mainClass=standin.WebServiceStandIn -Dexec.classpathScope=test
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class WebServiceStandIn {

    /** The port that wcf_url names. */
    public static final int PORT = 18080;
    static final String SERVICE = "/MobileService/";
    static final String ENTRY_KEY_PATH = "EntryKey/";
    static final int PAGE = 10;

    private final JSONObject seed;
    private final Map<String, PrivateKey> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    /** A method whose replies are held back, and whether a request to it has come in. */
    private String heldMethod;
    private boolean heldRequestWaiting;

    public WebServiceStandIn() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/standin/seed.json")), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        new WebServiceStandIn().start();
        System.out.println("Stand-in web service on http://localhost:" + PORT + SERVICE);
    }

    public WebServiceStandIn start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds back replies to the method until release(); other methods are still served. */
    public synchronized void hold(String method) {
        heldMethod = method;
        heldRequestWaiting = false;
    }

    /** Waits, at most 15 s, until a request to the held method has come in. */
    public synchronized boolean awaitHeldRequest() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!heldRequestWaiting && System.currentTimeMillis() < end) {
            wait(100);
        }
        return heldRequestWaiting;
    }

    public synchronized void release() {
        heldMethod = null;
        notifyAll();
    }

    /** A seeded user by name, with the state the service keeps for it (bound, PushToken, EntryKey, WebToken, Read). */
    public synchronized JSONObject user(String username) throws Exception {
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The service's state as seeded, which news and history entries can be added to. */
    public synchronized JSONObject seed() {
        return seed;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        int status = 200;
        try {
            Object result = null;
            synchronized (this) {
                while (heldMethod != null && path.equals(SERVICE + heldMethod)) {
                    heldRequestWaiting = true;
                    notifyAll();
                    wait();
                }
                if (path.startsWith(SERVICE + ENTRY_KEY_PATH)) {
                    result = entryKey(path.substring((SERVICE + ENTRY_KEY_PATH).length()).split("/"));
                } else if (path.startsWith(SERVICE)) {
                    result = call(path.substring(SERVICE.length()), body.trim().isEmpty() ? new JSONObject() : new JSONObject(body), exchange);
                }
            }
            if (result == null) {
                status = 404;
            }
            reply = result == null ? "{\"Message\":" + JSONObject.quote("No such method: " + path) + "}" : result.toString();
        } catch (Exception e) {
            status = 400;
            reply = "{\"Message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object call(String method, JSONObject in, HttpExchange exchange) throws Exception {
        switch (method) {
            case "Presession":
                return new JSONObject().put("E2EEPresessionResult", presession());
            case "Login":
                return new JSONObject().put("LoginResult", login(in.getJSONObject("MobileAppUser"), exchange));
            case "insUpdPushN": {
                JSONObject req = in.has("PushNotification") ? in.getJSONObject("PushNotification") : in;
                JSONObject user = bound(req.optString("username"), req.optString("RegisterKey"), null);
                if (user != null && req.has("PushToken")) {
                    user.put("PushToken", req.getString("PushToken"));
                }
                return new JSONObject().put("insUpdPushNResult", user != null && req.has("PushToken"));
            }
            case "ValidateTfaUser":
                return result(method, userOf(in) != null ? 0 : 1, null);
            case "GetApplicationIdByUsername": {
                JSONObject user = bound(in.optString("Username"), in.optString("RegisterKey"), null);
                return user == null ? new JSONObject() : new JSONObject().put("GetApplicationIdByUsernameResult", user.getString("AppID"));
            }
            case "GetApplication": {
                JSONObject app = find("applications", "AppID", in.optString("ApplicationId"));
                JSONObject reply = result(method, app != null ? 0 : 1, null);
                if (app != null) {
                    reply.getJSONObject(method + "Result").put("TradingPlatformDomain", app.getString("TradingPlatformDomain"));
                }
                return reply;
            }
            case "HasUnreadAnnouncement": {
                JSONObject user = userOf(in);
                int unread = 0;
                for (JSONObject a : user == null ? new ArrayList<JSONObject>() : announcements(user)) {
                    unread = a.getBoolean("Read") ? unread : 1;
                }
                return result(method, user == null ? -1 : unread, null);
            }
            case "GetHistory":
                return history(in);
            case "GetNewsCategory": {
                JSONArray categories = new JSONArray();
                for (JSONObject category : list("newsCategories")) {
                    categories.put(new JSONObject().put("CategoryId", category.getInt("CategoryId")).put("Name", category.getString("Name")));
                }
                return result(method, 0, "NewsCategories", categories);
            }
            case "GetUserNewsSubscription": {
                JSONObject user = userOf(in);
                JSONArray categories = new JSONArray();
                for (JSONObject category : list("newsCategories")) {
                    if (user != null && contains(user.getJSONArray("subscriptions"), category.getInt("CategoryId"))) {
                        categories.put(category);
                    }
                }
                return result(method, user != null ? 0 : 1, "NewsCategories", categories);
            }
            case "SubscribeNewsCategory": {
                JSONObject user = userOf(in);
                JSONArray ids = new JSONArray();
                for (String id : in.optString("CategoryIds").split(",")) {
                    if (!id.trim().isEmpty()) {
                        if (find("newsCategories", "CategoryId", id.trim()) == null) {
                            return result(method, 2, null);
                        }
                        ids.put(Integer.parseInt(id.trim()));
                    }
                }
                if (user != null) {
                    user.put("subscriptions", ids);
                }
                return result(method, user != null ? 0 : 1, null);
            }
            case "GetNewsHeadline":
            case "GetNextNewsHeadline":
                return headlines(method, in);
            case "GetNewsDetail":
                return newsDetail(in);
            case "GetAnnouncement": {
                JSONObject user = userOf(in);
                JSONArray out = new JSONArray();
                if (user != null) {
                    for (JSONObject a : announcements(user)) {
                        a.put("ReadStatus", a.getBoolean("Read") ? "True" : "False").remove("Read");
                        out.put(a);
                    }
                }
                return result(method, user != null ? 0 : 1, "Announcements", out);
            }
            case "InsertAnnouncementReadStatus": {
                JSONObject user = userOf(in);
                JSONObject announcement = find("announcements", "AnnouncementId", in.optString("AnnouncementId"));
                if (user != null && announcement != null) {
                    readSet(user).put(announcement.getString("AnnouncementId"), true);
                }
                return result(method, user == null ? 1 : announcement == null ? 2 : 0, null);
            }
            case "GetPushNotificationSetting": {
                JSONObject user = userOf(in);
                JSONObject reply = result(method, user != null ? 0 : 1, null);
                if (user != null) {
                    reply.getJSONObject(method + "Result").put("PushNotification", new JSONObject()
                            .put("HistoryEnable", user.getBoolean("HistoryEnable"))
                            .put("AnnouncementEnable", user.getBoolean("AnnouncementEnable")));
                }
                return reply;
            }
            case "UpdatePushNotificationSetting": {
                JSONObject req = in.getJSONObject("PushNotification");
                JSONObject user = bound(req.optString("username"), req.optString("RegisterKey"), req.optString("AppID"));
                if (user != null) {
                    user.put("HistoryEnable", req.getBoolean("HistoryEnable"));
                    user.put("AnnouncementEnable", req.getBoolean("AnnouncementEnable"));
                }
                return result(method, user != null ? 0 : 1, null);
            }
            case "UnbindUser": {
                JSONObject user = userOf(in);
                if (user != null) {
                    user.put("bound", false);
                }
                return result(method, user != null ? 0 : 1, null);
            }
            case "ValidateNovaLogin": {
                JSONObject req = in.getJSONObject("MobileAppUser");
                JSONObject user = bound(req.optString("username"), req.optString("RegisterKey"), req.optString("AppId"));
                String pin = decrypt(req.optString("password"), req.optString("randomKey"));
                return result(method, user == null ? 1 : pin == null ? 4 : pin.equals(user.getString("password")) ? 0 : 3, null);
            }
            case "GetWebViewLoginToken": {
                JSONObject req = in.getJSONObject("MobileAppUser");
                JSONObject user = bound(req.optString("username"), req.optString("RegisterKey"), req.optString("AppId"));
                if (user == null) {
                    return result(method, 1, null);
                }
                user.put("WebToken", UUID.randomUUID().toString());
                return new JSONObject().put(method + "Result", new JSONObject().put("Code", 0).put("Message", user.getString("WebToken")));
            }
            default:
                return null;
        }
    }

    private JSONObject presession() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String randomNumber = String.valueOf(100000 + random.nextInt(900000));
        sessions.put(randomNumber, pair.getPrivate());
        return new JSONObject()
                .put("PublicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()))
                .put("RandomNumber", randomNumber)
                .put("SessionID", UUID.randomUUID().toString());
    }

    /** The PIN sealed under the session of randomNumber, or null when the session or its number don't match. A session is used once. */
    private String decrypt(String sealed, String randomNumber) throws Exception {
        PrivateKey key = sessions.remove(randomNumber);
        if (key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8);
            return plain.startsWith(randomNumber + ":") ? plain.substring(randomNumber.length() + 1) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject login(JSONObject in, HttpExchange exchange) throws Exception {
        // The registration screen sends username/password/randomKey, loginFunction Username/Password/RandomNo.
        JSONObject user = user(in.optString("username", in.optString("Username")));
        String pin = decrypt(in.optString("password", in.optString("Password")), in.optString("randomKey", in.optString("RandomNo")));
        int code = user == null ? 1
                : !user.getString("registerKey").equals(in.optString("RegisterKey")) ? 2
                : pin == null ? 4
                : !pin.equals(user.getString("password")) ? 3 : 0;
        JSONObject app = user == null ? null : find("applications", "AppID", user.getString("AppID"));
        if (code == 0) {
            user.put("bound", true);
        }
        String[] messages = {"Registered", "Unknown user", "Wrong register key", "Wrong password", "Invalid session"};
        return new JSONObject()
                .put("ResultCode", code)
                .put("Msg", messages[code])
                .put("AppName", code == 0 ? app.getString("AppName") : "")
                .put("AppID", code == 0 ? app.getString("AppID") : "")
                .put("RegisterKey", code == 0 ? user.getString("registerKey") : "")
                .put("ServiceHost", code == 0 ? "http://" + exchange.getRequestHeaders().getFirst("Host") + SERVICE : "")
                .put("ServiceNamePath", code == 0 ? ENTRY_KEY_PATH : "")
                .put("TradingPlatformDomain", code == 0 ? app.getString("TradingPlatformDomain") : "");
    }

    /** GET registerKey/androidId/username: the user's TOTP secret in Base32, made once and kept. */
    private JSONObject entryKey(String[] parts) throws Exception {
        JSONObject user = parts.length == 3 ? bound(parts[2], parts[0], null) : null;
        if (user == null) {
            return new JSONObject().put("GetEntryKeyResult", new JSONObject().put("Code", 1).put("Message", "Invalid user"));
        }
        if (!user.has("EntryKey")) {
            byte[] secret = new byte[20];
            random.nextBytes(secret);
            user.put("EntryKey", new Base32().encodeAsString(secret));
        }
        return new JSONObject().put("GetEntryKeyResult", new JSONObject().put("EntryKey", user.getString("EntryKey")));
    }

    private JSONObject history(JSONObject in) throws Exception {
        JSONObject user = userOf(in);
        JSONObject reply = new JSONObject().put("status", user != null ? 0 : -1);
        if (user == null) {
            return new JSONObject().put("GetHistoryResult", reply.put("message", JSONObject.NULL));
        }
        List<JSONObject> entries = sortedNewestFirst(items(seed.getJSONObject("history").getJSONArray(user.getString("username"))), "NotificationDt");
        String filter = in.optString("FilterDate");
        JSONArray message = new JSONArray();
        for (JSONObject entry : entries) {
            if (filter.isEmpty() || time(entry.getString("NotificationDt")) > time(filter)) {
                message.put(entry);
            }
        }
        return new JSONObject().put("GetHistoryResult", reply.put("message", message));
    }

    private JSONObject headlines(String method, JSONObject in) throws Exception {
        String categoryId = String.valueOf(in.opt("CategoryId"));
        if (find("newsCategories", "CategoryId", categoryId) == null) {
            return result(method, 1, null);
        }
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject headline : list("newsHeadlines")) {
            if (String.valueOf(headline.getInt("CategoryId")).equals(categoryId)) {
                all.add(headline);
            }
        }
        all = sortedNewestFirst(all, "PublishedTime");
        int from = 0;
        if (method.equals("GetNextNewsHeadline")) {
            from = -1;
            for (int i = 0; i < all.size(); i++) {
                if (String.valueOf(all.get(i).getInt("Id")).equals(in.optString("NewsId"))
                        && all.get(i).getString("ResourceId").equals(in.optString("ResourceId"))) {
                    from = i + 1;
                }
            }
            if (from < 0) {
                return result(method, 2, null);
            }
        }
        JSONArray page = new JSONArray();
        for (JSONObject headline : all.subList(from, Math.min(all.size(), from + PAGE))) {
            page.put(new JSONObject()
                    .put("CategoryId", headline.getInt("CategoryId"))
                    .put("ContentURI", "/news/" + headline.getString("ResourceId"))
                    .put("Id", headline.getInt("Id"))
                    .put("PublishedTime", headline.getString("PublishedTime"))
                    .put("ResourceId", headline.getString("ResourceId"))
                    .put("Title", headline.getString("Title")));
        }
        return result(method, 0, "NewsHeadlines", page);
    }

    private JSONObject newsDetail(JSONObject in) throws Exception {
        String method = "GetNewsDetail";
        for (JSONObject headline : list("newsHeadlines")) {
            boolean sameNews = in.optString("NewsId").equals("0") || String.valueOf(headline.getInt("Id")).equals(in.optString("NewsId"));
            if (sameNews && headline.getString("ResourceId").equals(in.optString("ResourceId"))
                    && String.valueOf(headline.getInt("CategoryId")).equals(in.optString("CategoryId"))) {
                String text = headline.getString("HTMLContent").replaceAll("<[^>]*>", "");
                return result(method, 0, "NewsDetail", new JSONObject()
                        .put("CategoryId", headline.getInt("CategoryId"))
                        .put("Content", text)
                        .put("HTMLContent", headline.getString("HTMLContent"))
                        .put("Id", headline.getInt("Id"))
                        .put("PublicationTime", headline.getString("PublishedTime"))
                        .put("PublishedTime", headline.getString("PublishedTime"))
                        .put("ResourceId", headline.getString("ResourceId"))
                        .put("Title", headline.getString("Title")));
            }
        }
        return result(method, 1, null);
    }

    /** The announcements with this user's read mark in "Read". */
    private List<JSONObject> announcements(JSONObject user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : list("announcements")) {
            out.add(new JSONObject(a.toString()).put("Read", readSet(user).optBoolean(a.getString("AnnouncementId"))));
        }
        return out;
    }

    private JSONObject readSet(JSONObject user) throws Exception {
        if (!user.has("Read")) {
            user.put("Read", new JSONObject());
        }
        return user.getJSONObject("Read");
    }

    /** The bound user that a request names with Username/username, RegisterKey and ApplicationId/AppID, or null. */
    private JSONObject userOf(JSONObject in) throws Exception {
        return bound(in.has("Username") ? in.optString("Username") : in.optString("username"),
                in.optString("RegisterKey"), in.has("ApplicationId") ? in.optString("ApplicationId") : null);
    }

    private JSONObject bound(String username, String registerKey, String appId) throws Exception {
        JSONObject user = user(username);
        boolean ok = user != null && user.optBoolean("bound") && user.getString("registerKey").equals(registerKey)
                && (appId == null || appId.isEmpty() || appId.equals(user.getString("AppID")));
        return ok ? user : null;
    }

    private JSONObject result(String method, int code, String key, Object value) throws Exception {
        JSONObject result = new JSONObject().put("Code", code).put("Message", code == 0 ? "Success" : "Failed with code " + code);
        if (key != null) {
            result.put(key, value);
        }
        return new JSONObject().put(method + "Result", result);
    }

    private JSONObject result(String method, int code, String key) throws Exception {
        return result(method, code, key, null);
    }

    private List<JSONObject> list(String name) throws Exception {
        return items(seed.getJSONArray(name));
    }

    private static List<JSONObject> items(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    private JSONObject find(String listName, String key, String value) throws Exception {
        for (JSONObject item : list(listName)) {
            if (String.valueOf(item.get(key)).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, int value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    private List<JSONObject> sortedNewestFirst(List<JSONObject> items, String timeKey) throws Exception {
        List<JSONObject> out = new ArrayList<>(items);
        Map<JSONObject, Long> times = new HashMap<>();
        for (JSONObject item : out) {
            times.put(item, time(item.getString(timeKey)));
        }
        out.sort(Comparator.comparing((JSONObject item) -> times.get(item)).reversed());
        return out;
    }

    static long time(String text) throws Exception {
        return new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa", Locale.US).parse(text).getTime();
    }
}
