/*
 * Stand-in for the outside services the app calls (shared/SERVER.md A-E), for tests on this machine.
 * Plain JDK HTTP servers on 127.0.0.1: port 80 (http hosts), 443 (https hosts, key from
 * -Dstub.keystore) and 8181 (address service); the services' host names resolve here through
 * -Djdk.net.hosts.file=stubs/hosts. State lives in memory, seeded from seed.json (-Dstub.seed):
 * what is submitted is stored and returned, searches filter the seeded data.
 */
package dk.evbefen.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements AutoCloseable {

    /** A submitted tip as the server holds it (field names as in GetTips' TipInfo). */
    public static final class Tip {
        public int TipId, DataDictionaryId, FeatureId;
        public String UniqueId, Feature, Status, Address, Timestamp, Accuracy, RegistrationSource;
        public double X, Y;
        public List<Attribute> Attributes = new ArrayList<>();
        public List<LogEntry> TipLog = new ArrayList<>();
    }

    /** A tip's attribute value; Name comes from the category's definition. */
    public static final class Attribute {
        public int AttributeId;
        public String Name, AttributeNameMapped, Value, Type;
    }

    public static final class LogEntry {
        public int Id, TipId;
        public String Log, Timestamp;
    }

    public static final String IMAGE_URL = "http://mobile.service.example/BorgerTipServiceV2/imageServer.ashx?id=";
    private static final String TOKEN_KEY = "stub.server.token";
    private static final String TIP_PATH = "/BorgerTipServiceV2/GIS34BorgerTipService.svc/json/";
    private static final String API_PATH = "/TipServiceV2/TipService.svc/json/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, String> HOST_SERVICE = Map.of(
            "api.citizen-tips.example", "api", "mobile.tipservice.example", "api",
            "mobile.service.example", "tip", "address.service.example", "address",
            "mobile.mapservice.example", "mapservice", "feeds.service.example", "feeds",
            "timeline.service.example", "timeline", "tiles.service.example", "tiles");
    private static final Map<String, List<String>> OPS = Map.of(
            "api.citizen-tips.example", List.of("RegisterApp", "GetAppConfig", "SubmitTip"),
            "mobile.tipservice.example", List.of("GetMapInfo"),
            "mobile.service.example", List.of("UpdateUserIdentity", "VerifyCode", "GetTips", "DeleteTip", "GetFeatures", "RegisterDeviceToken"));
    private static StubServer running;

    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> daemon(r, "stub-server"));
    private final String token = UUID.randomUUID().toString();
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
    private volatile boolean failing;

    // state, guarded by this
    private JsonObject seed;
    private final Map<String, String> devices = new LinkedHashMap<>(); // unique id -> registration time
    private final Map<String, Map<String, String>> identities = new HashMap<>();
    private final Map<String, Map<String, String>> tokens = new HashMap<>();
    private final Map<Integer, Tip> tips = new TreeMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private int nextTipId, nextFileId, nextLogId;

    private StubServer() { reset(); }

    // ------------------------------------------------------------------ lifecycle

    /** Starts the server once (later calls return the running one). A server that another class
     *  loader of this JVM started (e.g. another Robolectric sandbox) is asked to stop first. */
    public static synchronized StubServer start() {
        if (running != null) return running;
        StubServer s = new StubServer();
        String address = address();
        for (int attempt = 0; ; attempt++) {
            try {
                s.bind(HttpServer.create(new InetSocketAddress(address, 80), 50), 80);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                s.bind(https, 443);
                s.bind(HttpServer.create(new InetSocketAddress(address, 8181), 50), 8181);
                break;
            } catch (BindException e) {
                s.servers.forEach(server -> server.stop(0));
                s.servers.clear();
                if (attempt == 0) stopOther();
                if (attempt >= 30) { s.stop(); throw new IllegalStateException("stub server ports are taken: " + e, e); }
                try { Thread.sleep(100); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            } catch (Exception e) {
                s.stop();
                throw new IllegalStateException("stub server could not start: " + e, e);
            }
        }
        System.setProperty(TOKEN_KEY, s.token);
        return running = s;
    }

    /** Where the hosts file (-Djdk.net.hosts.file) puts the services: a loopback address. */
    private static String address() {
        try {
            return InetAddress.getByName("api.citizen-tips.example").getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    /** Asks the stub server of another class loader in this JVM (it holds the token) to stop. */
    private static void stopOther() {
        String token = System.getProperty(TOKEN_KEY);
        if (token == null) return;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + address() + ":8181/__stub/stop?token=" + token).openConnection(Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            c.getResponseCode();
            c.disconnect();
        } catch (Exception ignored) {
            // nothing of ours listens there
        }
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
        servers.clear();
        executor.shutdownNow();
        synchronized (StubServer.class) {
            if (running == this) running = null;
        }
    }

    @Override public void close() { stop(); }

    private void bind(HttpServer server, int port) {
        server.createContext("/", ex -> handle(ex, port));
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ------------------------------------------------------------------ hooks for tests

    /** Clears all state and reloads the seed file. */
    public synchronized void reset() {
        String path = System.getProperty("stub.seed", "stubs/server/dk/evbefen/stubserver/seed.json");
        File f = new File(path);
        if (!f.exists() && System.getProperty("basedir") != null) f = new File(System.getProperty("basedir"), path);
        try (InputStream in = new FileInputStream(f)) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stub server seed " + f.getAbsolutePath() + ": " + e, e);
        }
        devices.clear(); identities.clear(); tokens.clear(); tips.clear(); files.clear(); calls.clear();
        nextTipId = 1001; nextFileId = 1; nextLogId = 1;
    }

    /** While true every request is answered with HTTP 500. */
    public void setFailing(boolean failing) { this.failing = failing; }
    /** Requests an operation got: "RegisterApp", "GetFeatures", ..., "FileUpload", "search", "searchsv", "rss", "timeline", "tile". */
    public int calls(String operation) { return calls.getOrDefault(operation, 0); }
    public synchronized boolean isRegistered(String uniqueId) { return devices.containsKey(uniqueId); }

    /** Registers a device as RegisterApp does and returns its new unique id. */
    public synchronized String registerDevice() {
        String id = UUID.randomUUID().toString();
        devices.put(id, now());
        return id;
    }

    /** Copies of the device's tips, newest first. */
    public synchronized List<Tip> tipsOf(String uniqueId) {
        List<Tip> list = new ArrayList<>();
        for (Tip t : tips.values()) if (t.UniqueId.equals(uniqueId)) list.add(0, GSON.fromJson(GSON.toJson(t), Tip.class));
        return list;
    }

    /** The identity last stored by UpdateUserIdentity (keys as sent; absent values as ""), or null. */
    public synchronized Map<String, String> identityOf(String uniqueId) {
        return identities.containsKey(uniqueId) ? new LinkedHashMap<>(identities.get(uniqueId)) : null;
    }

    /** The device token last stored by RegisterDeviceToken, or null. */
    public synchronized String tokenOf(String uniqueId) {
        return tokens.containsKey(uniqueId) ? tokens.get(uniqueId).get("device_token") : null;
    }

    /** All that RegisterDeviceToken stored (device_token, device_os, os_version, app_version, device_model), or null. */
    public synchronized Map<String, String> deviceInfoOf(String uniqueId) {
        return tokens.containsKey(uniqueId) ? new LinkedHashMap<>(tokens.get(uniqueId)) : null;
    }

    /** An uploaded file's bytes (the id of its imageServer.ashx URL), or null. */
    public synchronized byte[] file(int id) { return files.get(id); }

    /** Changes a tip's status as a case worker would (null keeps it) and adds a message (null: none) to its TipLog. */
    public synchronized void updateTip(int tipId, String status, String message) {
        Tip t = tips.get(tipId);
        if (t == null) throw new IllegalArgumentException("no tip " + tipId);
        if (status != null) t.Status = status;
        if (message != null) addLog(t, message);
    }

    public synchronized void setVersionNumber(int version) { customer().addProperty("VersionNumber", version); }
    public synchronized int versionNumber() { return customer().get("VersionNumber").getAsInt(); }
    /** GetAppConfig's ExtendedUser: the app then shows the profile with the address fields. */
    public synchronized void setExtendedUser(boolean extended) { customer().addProperty("ExtendedUser", extended); }

    /** Adds an item at the end of the RSS feed. */
    public synchronized void addRssItem(String title, String link) {
        seed.getAsJsonArray("rss").add(obj("title", title, "description", "", "link", link, "image", "", "pubDate", now()));
    }

    /** Adds a tweet (now, so the newest) to a user's timeline and returns its id. */
    public synchronized long addTweet(String screenName, String text) {
        JsonObject all = seed.getAsJsonObject("tweets");
        long id = 1;
        for (String user : all.keySet())
            for (JsonElement e : all.getAsJsonArray(user)) id = Math.max(id, e.getAsJsonObject().get("id").getAsLong() + 1);
        if (!all.has(screenName)) all.add(screenName, new JsonArray());
        all.getAsJsonArray(screenName).add(obj("id", id, "text", text, "created_at", now()));
        return id;
    }

    // ------------------------------------------------------------------ dispatch

    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        static Reply json(JsonElement e) { return text(200, "application/json; charset=utf-8", GSON.toJson(e)); }
        static Reply text(int code, String type, String s) { return new Reply(code, type, s.getBytes(StandardCharsets.UTF_8)); }
        static Reply notFound() { return text(404, "text/plain; charset=utf-8", "Not found"); }
    }

    private void handle(HttpExchange ex, int port) {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply reply;
            if (ex.getRequestURI().getPath().equals("/__stub/stop") && ("token=" + token).equals(ex.getRequestURI().getRawQuery())) {
                daemon(this::stop, "stub-server-stop").start();
                reply = Reply.text(200, "text/plain; charset=utf-8", "stopping");
            } else try {
                reply = failing ? Reply.text(500, "text/plain; charset=utf-8", "Stub server is set to fail") : route(ex, port, body);
            } catch (Exception e) {
                reply = Reply.text(500, "text/plain; charset=utf-8", e.toString());
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private Reply route(HttpExchange ex, int port, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String service = HOST_SERVICE.get(host); // unknown host (localhost): by port and path
        if (service == null) service = port == 443 ? "api" : port == 8181 ? "address" : path.startsWith("/BorgerTipServiceV2/") ? "tip"
                : path.startsWith("/MobileService/") ? "mapservice" : path.startsWith("/timeline") ? "timeline" : "feeds";
        // the tip service takes the profile calls over https and the rest over http
        if (port != (service.equals("api") ? 443 : service.equals("address") ? 8181 : 80) && !(service.equals("tip") && port == 443)) return Reply.notFound();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        switch (service) {
            case "api":
                return path.startsWith(API_PATH) && method.equals("POST") ? op(path.substring(API_PATH.length()), body, host) : Reply.notFound();
            case "tip":
                if (path.startsWith(TIP_PATH) && method.equals("POST")) return op(path.substring(TIP_PATH.length()), body, "mobile.service.example");
                if (path.equalsIgnoreCase("/BorgerTipServiceV2/GIS34BorgerTipFileUpload.aspx") && method.equals("POST"))
                    return Reply.json(obj("BorgerTipFileUploadResult", upload(query, body)));
                return path.equalsIgnoreCase("/BorgerTipServiceV2/imageServer.ashx") ? image(query.get("id")) : Reply.notFound();
            case "address":
                return method.equals("POST") ? address(path.toLowerCase(Locale.ROOT), json(body)) : Reply.notFound();
            case "mapservice":
                if (!path.matches("/MobileService/Gismo[23]Service\\.svc/json/GetMapInfo") || !method.equals("POST")) return Reply.notFound();
                count("GetMapInfo");
                return Reply.json(obj("GetMapInfoResult", mapInfo(json(body))));
            case "timeline":
                return path.equals("/timeline") ? timeline(query.get("screen_name")) : Reply.notFound();
            case "tiles":
                count("tile");
                // Each tile request gets one flat 256-pixel square, coloured only by the LAYERS
                // value (or the path when LAYERS is absent). BBOX, WIDTH, HEIGHT and FORMAT are
                // ignored, unlike a WMS server answering GetMap, which draws the requested area at
                // the requested size and format.
                return new Reply(200, "image/png", png(query.getOrDefault("LAYERS", query.getOrDefault("layers", path)), 256));
            default:
                if (path.equals("/rss")) { count("rss"); return Reply.text(200, "application/rss+xml; charset=utf-8", rss()); }
                if (path.equals("/info.html")) { count("info"); return Reply.text(200, "text/html; charset=utf-8", infoPage()); }
                return path.startsWith("/images/") ? new Reply(200, "image/png", png(path, 320)) : Reply.notFound();
        }
    }

    /** The JSON operations of hosts A, B and D; the reply is {"<Op>Result":{...}}. */
    private Reply op(String name, byte[] body, String host) {
        List<String> served = OPS.get(host);
        if (served != null && !served.contains(name)) return Reply.notFound();
        JsonObject req = json(body), result;
        count(name);
        switch (name) {
            case "RegisterApp": result = registerApp(req); break;
            case "GetAppConfig": result = appConfig(); break;
            case "SubmitTip": result = submitTip(req); break;
            case "GetMapInfo": return Reply.json(obj("GetMapInfoBorgertipResult", mapInfo(req)));
            case "UpdateUserIdentity": result = updateIdentity(req); break;
            case "VerifyCode": result = isEmployeeCode(str(req, "code")) ? status(0, "OK") : status(110, "Ugyldig medarbejderkode"); break;
            case "GetTips": result = getTips(str(req, "unique_id")); break;
            case "DeleteTip": result = deleteTip(str(req, "unique_id"), intOf(req, "tip_id")); break;
            case "GetFeatures": result = features(intOf(req, "data_dictionary_id")); break;
            case "RegisterDeviceToken": result = registerToken(req); break;
            default: return Reply.notFound();
        }
        return Reply.json(obj(name + "Result", result));
    }

    // ------------------------------------------------------------------ A: api host

    private synchronized JsonObject registerApp(JsonObject req) {
        if (intOf(req, "app_id") != seed.get("appId").getAsInt()) return status(101, "Ukendt app_id");
        String id = str(req, "unique_id");
        return status(0, "OK", "UniqueId", id != null && devices.containsKey(id) ? id : registerDevice());
    }

    private synchronized JsonObject appConfig() {
        JsonObject c = customer();
        JsonArray dds = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("dataDictionaries"))
            dds.add(obj("DataDictionaryId", e.getAsJsonObject().get("DataDictionaryId"), "RequiresCode", e.getAsJsonObject().get("RequiresCode")));
        return status(0, "OK", "ExtendedUser", c.get("ExtendedUser"), "MedarbejderKode", c.get("MedarbejderKode"),
                "Customer", obj("CustomerLink", c.get("CustomerLink"), "VersionNumber", c.get("VersionNumber"), "DataDictionaries", dds));
    }

    private synchronized JsonObject submitTip(JsonObject req) {
        String uid = str(req, "unique_id");
        if (uid == null || uid.isEmpty()) return status(100, "unique_id mangler");
        JsonObject in = req.has("tip") && req.get("tip").isJsonObject() ? req.getAsJsonObject("tip") : new JsonObject();
        int dd = intOf(in, "DataDictionaryId"), fid = intOf(in, "FeatureId");
        JsonObject feature = feature(dd, fid);
        if (feature == null) return status(104, "Ukendt kategori " + fid + " i datadictionary " + dd);
        Tip t = new Tip();
        t.TipId = nextTipId++;
        t.UniqueId = uid;
        t.DataDictionaryId = dd;
        t.FeatureId = fid;
        t.Feature = feature.get("Name").getAsString();
        t.Status = "Registreret";
        String ts = str(in, "Timestamp");
        t.Timestamp = ts != null && ts.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") ? ts : now();
        t.Accuracy = orEmpty(str(in, "Accuracy"));
        t.RegistrationSource = orEmpty(str(in, "RegistrationSource"));
        t.X = in.has("X") ? in.get("X").getAsDouble() : 0;
        t.Y = in.has("Y") ? in.get("Y").getAsDouble() : 0;
        t.Address = nearestAddress(t.X, t.Y);
        if (in.has("Attributes") && in.get("Attributes").isJsonArray())
            for (JsonElement e : in.getAsJsonArray("Attributes")) {
                JsonObject a = e.getAsJsonObject();
                setAttribute(t, feature, intOf(a, "AttributeId"), str(a, "AttributeNameMapped"), orEmpty(str(a, "Value")), orEmpty(str(a, "Type")));
            }
        addLog(t, "Dit tip er modtaget og registreret. Tak for hj\u00e6lpen.");
        tips.put(t.TipId, t);
        return status(0, "OK", "TipId", t.TipId);
    }

    /** Sets (or adds) an attribute's value on a tip, naming it from the category's definition. */
    private static void setAttribute(Tip t, JsonObject feature, int id, String mapped, String value, String type) {
        Attribute a = null;
        for (Attribute old : t.Attributes) if ((id != 0 && old.AttributeId == id) || old.AttributeNameMapped.equals(mapped)) a = old;
        if (a == null) {
            t.Attributes.add(a = new Attribute());
            a.AttributeId = id;
            a.Name = a.AttributeNameMapped = orEmpty(mapped);
            for (JsonElement e : feature.getAsJsonArray("Attributes")) {
                JsonObject def = e.getAsJsonObject();
                if (def.get("AttributeId").getAsInt() == id || def.get("AttributeNameMapped").getAsString().equals(mapped)) {
                    a.AttributeId = def.get("AttributeId").getAsInt();
                    a.AttributeNameMapped = def.get("AttributeNameMapped").getAsString();
                    a.Name = def.get("Name").getAsString();
                }
            }
        }
        a.Value = value;
        a.Type = type;
    }

    private void addLog(Tip t, String text) {
        LogEntry l = new LogEntry();
        l.Id = nextLogId++;
        l.TipId = t.TipId;
        l.Log = text;
        l.Timestamp = now();
        t.TipLog.add(l);
    }

    // ------------------------------------------------------------------ B: tip service

    private synchronized JsonObject updateIdentity(JsonObject req) {
        String uid = str(req, "unique_id");
        if (uid == null || uid.isEmpty()) return status(100, "unique_id mangler");
        JsonObject u = req.has("user_identity") && req.get("user_identity").isJsonObject() ? req.getAsJsonObject("user_identity") : new JsonObject();
        Map<String, String> id = new LinkedHashMap<>();
        for (String key : List.of("FirstName", "LastName", "Phone", "Email", "Code", "VejNavn", "HusNr", "PostNr", "City")) {
            String v = str(u, key);
            id.put(key, v == null || v.equals("null") ? "" : v.trim());
        }
        if (id.get("FirstName").isEmpty()) return status(120, "Fornavn skal udfyldes.");
        if (!id.get("Email").isEmpty() && !id.get("Email").matches("[^@\\s]+@[^@\\s]+")) return status(120, "E-mailadressen er ikke gyldig.");
        if (!id.get("Phone").isEmpty() && !id.get("Phone").matches("\\+?[0-9 ]+")) return status(120, "Telefonnummeret m\u00e5 kun indeholde tal.");
        if (!id.get("Code").isEmpty() && !isEmployeeCode(id.get("Code"))) return status(120, "Medarbejderkoden er ikke gyldig.");
        identities.put(uid, id);
        return status(0, "OK");
    }

    private synchronized boolean isEmployeeCode(String code) {
        for (JsonElement e : seed.getAsJsonArray("employeeCodes")) if (code != null && e.getAsString().equals(code.trim())) return true;
        return false;
    }

    private synchronized JsonObject getTips(String uid) {
        JsonArray list = new JsonArray();
        for (Tip t : tipsOf(orEmpty(uid))) {
            JsonObject o = GSON.toJsonTree(t).getAsJsonObject();
            o.remove("UniqueId");
            o.addProperty("CustomerId", 1);
            o.addProperty("Attributes", GSON.toJson(t.Attributes)); // both are JSON array texts
            o.addProperty("TipLog", GSON.toJson(t.TipLog));
            list.add(o);
        }
        return status(0, "OK", "Tips", list);
    }

    private synchronized JsonObject deleteTip(String uid, int tipId) {
        Tip t = tips.get(tipId);
        if (t == null || !t.UniqueId.equals(uid)) return status(102, "Tip " + tipId + " findes ikke");
        for (Attribute a : t.Attributes) if (a.Value.startsWith(IMAGE_URL)) files.remove(parseInt(a.Value.substring(IMAGE_URL.length())));
        tips.remove(tipId);
        return status(0, "OK");
    }

    private synchronized JsonObject features(int dd) {
        JsonObject d = dictionary(dd);
        JsonArray out = new JsonArray();
        if (d != null)
            for (JsonElement e : d.getAsJsonArray("Features")) {
                JsonObject f = e.getAsJsonObject().deepCopy();
                for (JsonElement a : f.getAsJsonArray("Attributes")) // ListValues: a JSON array text
                    a.getAsJsonObject().addProperty("ListValues", GSON.toJson(a.getAsJsonObject().get("ListValues")));
                out.add(f);
            }
        return status(d == null ? 105 : 0, d == null ? "Ukendt datadictionary " + dd : "OK", "Features", out);
    }

    private synchronized JsonObject registerToken(JsonObject req) {
        String uid = str(req, "unique_id");
        if (uid == null || uid.isEmpty()) return status(100, "unique_id mangler");
        Map<String, String> m = new LinkedHashMap<>();
        for (String key : List.of("device_token", "device_os", "os_version", "app_version", "device_model")) m.put(key, orEmpty(str(req, key)));
        tokens.put(uid, m);
        return status(0, "OK");
    }

    private synchronized JsonObject upload(Map<String, String> q, byte[] body) {
        count("FileUpload");
        Tip t = tips.get(parseInt(q.get("tip_id")));
        if (t == null || !t.UniqueId.equals(q.get("unique_id"))) return status(102, "Tip " + q.get("tip_id") + " findes ikke");
        if (orEmpty(q.get("attribute_mapped_name")).isEmpty()) return status(103, "attribute_mapped_name mangler");
        if (body.length == 0) return status(103, "Filen er tom");
        files.put(nextFileId, body);
        setAttribute(t, feature(t.DataDictionaryId, t.FeatureId), 0, q.get("attribute_mapped_name"), IMAGE_URL + nextFileId++, orEmpty(q.get("file_type")));
        return status(0, "OK");
    }

    private synchronized Reply image(String id) {
        byte[] b = files.get(parseInt(id));
        return b == null ? Reply.notFound() : new Reply(200, "image/jpeg", b);
    }

    // ------------------------------------------------------------------ C: address service

    private synchronized Reply address(String path, JsonObject req) {
        String key;
        List<JsonObject> result = new ArrayList<>();
        int code = 0;
        JsonArray streets = seed.getAsJsonArray("streets");
        if (path.equals("/addressservice.svc/json/search") || path.equals("/addressservice.svc/json/searchsv")) {
            key = path.endsWith("sv") ? "SearchSVResult" : "SearchResult";
            count(path.endsWith("sv") ? "searchsv" : "search");
            String q = orEmpty(str(req, "query")).trim().toLowerCase(Locale.ROOT);
            int limit = req.has("limit") ? intOf(req, "limit") : 30;
            if (q.length() < 2) code = 101;
            else {
                String[] words = q.split("[\\s,]+"); // every word must occur in the text
                for (JsonElement s : streets)
                    if (matches(streetText(s.getAsJsonObject()), words)) result.add(streetItem(s.getAsJsonObject()));
                for (JsonElement s : streets)
                    for (JsonElement n : s.getAsJsonObject().getAsJsonArray("numbers"))
                        if (matches(addressText(s.getAsJsonObject(), n.getAsJsonObject()), words)) result.add(addressItem(s.getAsJsonObject(), n.getAsJsonObject()));
                if (limit > 0 && result.size() > limit) result = result.subList(0, limit);
            }
        } else if (path.equals("/addressservice.svc/json/searchhousenumbers")) {
            key = "SearchHouseNumbersResult";
            count("SearchHouseNumbers");
            for (JsonElement e : streets) {
                JsonObject s = e.getAsJsonObject();
                if (s.get("municipality").getAsInt() == intOf(req, "municipality_code") && s.get("street").getAsInt() == intOf(req, "street_code"))
                    for (JsonElement n : s.getAsJsonArray("numbers")) result.add(addressItem(s, n.getAsJsonObject()));
            }
        } else return Reply.notFound();
        JsonArray arr = new JsonArray();
        result.forEach(arr::add);
        return Reply.json(obj(key, obj("StatusCode", code, "StatusText", code == 101 ? "S\u00f8geteksten er for kort" : "OK", "Count", result.size(), "Result", arr)));
    }

    private static boolean matches(String text, String[] words) {
        for (String w : words) if (!text.toLowerCase(Locale.ROOT).contains(w)) return false;
        return true;
    }

    private static String streetText(JsonObject s) {
        return s.get("name").getAsString() + ", " + s.get("postcode").getAsString() + " " + s.get("city").getAsString();
    }

    private static String addressText(JsonObject s, JsonObject n) {
        return s.get("name").getAsString() + " " + n.get("no").getAsString() + ", " + s.get("postcode").getAsString() + " " + s.get("city").getAsString();
    }

    /** A street: Type 1, Id "<municipality>_<street>". */
    private static JsonObject streetItem(JsonObject s) {
        return obj("Id", s.get("municipality").getAsInt() + "_" + s.get("street").getAsInt(), "Identification", streetText(s), "Type", 1, "Geometry", "");
    }

    /** An address: Type 0, Geometry a GeoJSON point text in EPSG:4326. */
    private static JsonObject addressItem(JsonObject s, JsonObject n) {
        JsonArray c = new JsonArray();
        c.add(n.get("lon"));
        c.add(n.get("lat"));
        return obj("Id", s.get("municipality").getAsInt() + "_" + s.get("street").getAsInt() + "_" + n.get("no").getAsString(),
                "Identification", addressText(s, n), "Type", 0, "Geometry", GSON.toJson(obj("type", "Point", "coordinates", c)));
    }

    private synchronized String nearestAddress(double lon, double lat) {
        String best = "Ukendt adresse";
        double bestD = Double.MAX_VALUE;
        for (JsonElement e : seed.getAsJsonArray("streets"))
            for (JsonElement n : e.getAsJsonObject().getAsJsonArray("numbers")) {
                JsonObject no = n.getAsJsonObject();
                double dx = (no.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat)), dy = no.get("lat").getAsDouble() - lat;
                if (dx * dx + dy * dy < bestD) { bestD = dx * dx + dy * dy; best = addressText(e.getAsJsonObject(), no); }
            }
        return best;
    }

    // ------------------------------------------------------------------ D: map info

    /** The seeded layers as OpenLayers 2 code (EPSG:25832); the "tips" layer shows the device's tips of the category. */
    private synchronized JsonObject mapInfo(JsonObject req) {
        JsonObject map = seed.getAsJsonObject("map");
        JsonArray layers = new JsonArray();
        for (JsonElement e : map.getAsJsonArray("layers")) {
            JsonObject l = e.getAsJsonObject();
            String name = l.get("Name").getAsString(), title = l.get("DisplayName").getAsString().replace("'", "\\'"), js, url = "";
            boolean base = l.get("IsBaseLayer").getAsBoolean(), visible = l.get("Visible").getAsBoolean();
            if (l.get("Kind").getAsString().equals("wms")) {
                url = l.get("Url").getAsString();
                js = "var " + name + " = new OpenLayers.Layer.WMS('" + title + "', '" + url + "', {layers: '" + l.get("WmsLayers").getAsString()
                        + "', format: 'image/png', transparent: " + !base + ", srs: 'EPSG:25832', version: '1.1.1'}, {isBaseLayer: " + base + ", visibility: "
                        + visible + ", buffer: 1, displayInLayerSwitcher: true, displayOutsideMaxExtent: true, projection: new OpenLayers.Projection('EPSG:25832')});";
            } else {
                StringBuilder points = new StringBuilder();
                for (Tip t : tips.values())
                    if (t.UniqueId.equals(str(req, "unique_id")) && t.FeatureId == intOf(req, "feature_id"))
                        points.append(points.length() == 0 ? "" : ", ").append("new OpenLayers.Feature.Vector(new OpenLayers.Geometry.Point(").append(t.X).append(", ").append(t.Y)
                                .append(").transform(new OpenLayers.Projection('EPSG:4326'), new OpenLayers.Projection('EPSG:25832')), {tipId: ").append(t.TipId).append("})");
                js = "var " + name + " = new OpenLayers.Layer.Vector('" + title + "', {isBaseLayer: false, visibility: " + visible
                        + ", displayInLayerSwitcher: true});\n" + name + ".addFeatures([" + points + "]);";
            }
            layers.add(obj("Name", name, "DisplayName", l.get("DisplayName"), "JavaScript", js, "IsBaseLayer", base, "Visible", visible,
                    "WFSServiceFeatureType", -1, "URL", url));
        }
        JsonArray ext = map.getAsJsonArray("extent"), controls = new JsonArray();
        String bounds = "new OpenLayers.Bounds(" + ext.get(0) + "," + ext.get(1) + "," + ext.get(2) + "," + ext.get(3) + ")";
        controls.add(obj("JavaScript", "var mapOptions = {projection: 'EPSG:25832', units: 'm', maxExtent: " + bounds + ", restrictedExtent: " + bounds
                + ", minResolution: " + map.get("minResolution") + ", maxResolution: " + map.get("maxResolution") + ", controls: [new OpenLayers.Control.Attribution(), "
                + "new OpenLayers.Control.TouchNavigation({dragPanOptions: {enableKinetic: true}})]};\nmap = new OpenLayers.Map('', mapOptions);"));
        return status(0, "OK", "Layers", layers, "Controls", controls);
    }

    // ------------------------------------------------------------------ E: feeds, timeline, tiles

    private synchronized String rss() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n<title>")
                .append(xml(customer().get("Name").getAsString())).append("</title>\n<link>").append(xml(customer().get("CustomerLink").getAsString()))
                .append("</link>\n<description>Nyheder fra kommunen</description>\n<language>da</language>\n");
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT), out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        for (JsonElement e : seed.getAsJsonArray("rss")) {
            JsonObject i = e.getAsJsonObject();
            String pub = i.get("pubDate").getAsString();
            try { pub = out.format(in.parse(pub)); } catch (Exception ignored) { }
            // Each enclosure is written with a fixed length of 0 and type image/png, whatever the
            // image URL is and even when it is empty. An RSS 2.0 enclosure's length is meant to
            // give the file's size in bytes.
            sb.append("<item>\n<title>").append(xml(i.get("title").getAsString())).append("</title>\n<description>").append(xml(i.get("description").getAsString()))
                    .append("</description>\n<link>").append(xml(i.get("link").getAsString())).append("</link>\n<guid>").append(xml(i.get("link").getAsString()))
                    .append("</guid>\n<pubDate>").append(pub).append("</pubDate>\n<enclosure url=\"").append(xml(i.get("image").getAsString()))
                    .append("\" type=\"image/png\" length=\"0\"/>\n</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    private synchronized String infoPage() {
        JsonObject c = customer();
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html lang=\"da\"><head><meta charset=\"utf-8\"><title>").append(xml(c.get("Name").getAsString()))
                .append("</title></head>\n<body>\n<h1>").append(xml(c.get("InfoTitle").getAsString())).append("</h1>\n");
        for (JsonElement p : c.getAsJsonArray("InfoText")) sb.append("<p>").append(xml(p.getAsString())).append("</p>\n");
        return sb.append("</body></html>\n").toString();
    }

    /** A user's tweets, newest first; an unknown user has none. */
    private synchronized Reply timeline(String screenName) {
        count("timeline");
        if (screenName == null || screenName.isBlank()) return Reply.text(400, "application/json; charset=utf-8", "{\"error\":\"screen_name mangler\"}");
        List<JsonObject> list = new ArrayList<>();
        JsonObject all = seed.getAsJsonObject("tweets");
        for (String user : all.keySet())
            if (user.equalsIgnoreCase(screenName.trim()))
                for (JsonElement e : all.getAsJsonArray(user)) {
                    JsonObject t = e.getAsJsonObject().deepCopy();
                    t.addProperty("screen_name", user);
                    list.add(t);
                }
        list.sort((a, b) -> {
            int c = b.get("created_at").getAsString().compareTo(a.get("created_at").getAsString());
            return c != 0 ? c : Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong());
        });
        JsonArray arr = new JsonArray();
        list.forEach(arr::add);
        return Reply.json(arr);
    }

    /** A generated PNG (cached per key): a plain colour taken from the key, with a grey border. */
    private byte[] png(String key, int size) {
        return pngs.computeIfAbsent(key + "@" + size, k -> {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            int h = key.hashCode();
            g.setColor(new Color(150 + (h & 0x5f), 150 + ((h >> 8) & 0x5f), 150 + ((h >> 16) & 0x5f)));
            g.fillRect(0, 0, size, size);
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, size - 1, size - 1);
            g.dispose();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    private JsonObject customer() { return seed.getAsJsonObject("customer"); }

    private JsonObject dictionary(int dd) {
        for (JsonElement e : seed.getAsJsonArray("dataDictionaries"))
            if (e.getAsJsonObject().get("DataDictionaryId").getAsInt() == dd) return e.getAsJsonObject();
        return null;
    }

    private JsonObject feature(int dd, int fid) {
        JsonObject d = dictionary(dd);
        if (d != null) for (JsonElement e : d.getAsJsonArray("Features")) if (e.getAsJsonObject().get("ID").getAsInt() == fid) return e.getAsJsonObject();
        return null;
    }

    private void count(String op) { calls.merge(op, 1, Integer::sum); }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** A JSON object from key, value pairs (values: JsonElement or anything Gson writes). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonObject status(int code, String text, Object... more) {
        JsonObject o = obj("StatusKode", code, "StatusTekst", text);
        obj(more).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        JsonElement e = s.isEmpty() ? new JsonObject() : JsonParser.parseString(s);
        if (!e.isJsonObject()) throw new IllegalArgumentException("request body is not a JSON object");
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int intOf(JsonObject o, String key) { return parseInt(str(o, key)); }

    private static int parseInt(String s) {
        try { return s == null ? 0 : (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()); }
}
