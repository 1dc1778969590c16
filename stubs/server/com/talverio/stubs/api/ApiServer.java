/*
 * Test stand-in for the app's HTTP API at http://api.example (net/ApiRequests): the account service
 * ZZNAccount.asmx (Accountlogin, geclogin, getuserinfo, getappversion; JSON bodies from Volley, answered as
 * {"d": "<ResponseBean json>"}) and the app service ANAService.asmx (form posts from loopj, answered as
 * {ret_code, ret_msg, ret_map}, ret_code 1 = ok). It works on the data of stubs/data/api-data.json, loaded
 * fresh at each start: accounts are checked on login, every later call must carry the session a login
 * gave, lists are filtered and paged as asked, and writes change what later reads return. Files beside
 * the data file (answer images, attachments) are served under /files/.
 *
 * Every other path goes to the object storage stand-in (OssServer), which answers its own host names.
 * Tests use shared(): one server per JVM on port 80 of the address the JVM hosts file
 * stubs/hosts maps api.example to (127.0.0.1).
 */
package com.talverio.stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talverio.stubs.oss.OssServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class ApiServer {
    static final Gson GSON = new Gson();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    interface Handler {
        JsonElement handle(Req r);
    }

    /** A refused call: answered with its code and message. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }

        Fail(String message) {
            this(0, message);
        }
    }

    /** One call: its parameters, the data and the logged-in user. */
    static final class Req {
        final ApiServer s;
        final Map<String, String> p;
        JsonObject user;

        Req(ApiServer s, Map<String, String> p) {
            this.s = s;
            this.p = p;
        }

        String str(String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }

        int num(String key) {
            try {
                return (int) Double.parseDouble(str(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        JsonElement json(String key) {
            String v = str(key);
            return v.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(v);
        }

        /** params_json as an object; "" gives an empty object. */
        JsonObject params() {
            JsonElement e = json("params_json");
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        int uid() {
            return user.get("id").getAsInt();
        }
    }

    private static ApiServer shared;

    private final HttpServer http;
    private final Path dataDir;
    private final Map<String, Handler> handlers = new HashMap<>();
    final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    JsonObject db;

    private ApiServer(HttpServer http, Path dataDir) {
        this.http = http;
        this.dataDir = dataDir;
        this.db = load();
        on("Accountlogin", this::login);
        on("geclogin", this::login);
        on("getuserinfo", r -> arr(userInfo(r.user)));
        on("getappversion", r -> arr(appVersion()));
        on("SetZZNAccountInfo", this::setAccountInfo);
        Tasks.register(this);
        Papers.register(this);
        http.createContext("/ZZNAccount.asmx/", this::handle);
        http.createContext("/ANAService.asmx/", this::handle);
        http.createContext("/files/", this::file);
        http.createContext("/", new OssServer());
    }

    /**
     * Starts a server on port with the data of stubs/data (system property stubs.data overrides), on the
     * address api.example resolves to (the hosts file's), else on the loopback address.
     */
    public static ApiServer start(int port) {
        InetAddress address;
        try {
            address = InetAddress.getByName("api.example");
        } catch (UnknownHostException e) {
            address = InetAddress.getLoopbackAddress();
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 0);
            http.setExecutor(Executors.newCachedThreadPool(run -> {
                Thread t = new Thread(run, "api-stub");
                t.setDaemon(true);
                return t;
            }));
            ApiServer s = new ApiServer(http, Paths.get(System.getProperty("stubs.data", "stubs/data")));
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The one server of this JVM, on port 80, started at the first call. A copy of this class in another
     * class loader (e.g. Robolectric's sandbox) takes over the HTTP server the first one started.
     */
    public static synchronized ApiServer shared() {
        if (shared == null) {
            Object running = System.getProperties().get(ApiServer.class.getName());
            if (running instanceof HttpServer) {
                for (String path : new String[] {"/ZZNAccount.asmx/", "/ANAService.asmx/", "/files/", "/"}) {
                    ((HttpServer) running).removeContext(path);
                }
                shared = new ApiServer((HttpServer) running, Paths.get(System.getProperty("stubs.data", "stubs/data")));
            } else {
                shared = start(80);
                System.getProperties().put(ApiServer.class.getName(), shared.http);
            }
        }
        return shared;
    }

    /** The HTTP server, for adding more contexts. */
    public HttpServer server() {
        return http;
    }

    public void stop() {
        http.stop(0);
        System.getProperties().remove(ApiServer.class.getName(), http);
        synchronized (ApiServer.class) {
            shared = shared == this ? null : shared;
        }
    }

    /** A session for an account, as a host launcher that logged in would hand to the app. */
    public synchronized String session(String account) {
        for (JsonObject u : rows("users")) {
            if (str(u, "account").equals(account)) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, u.get("id").getAsInt());
                return session;
            }
        }
        throw new IllegalArgumentException(account);
    }

    /** Puts the start data back and forgets all sessions. */
    public synchronized void reset() {
        db = load();
        sessions.clear();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("API and storage stand-in on port " + port + " (data " + System.getProperty("stubs.data", "stubs/data") + ")");
    }

    void on(String method, Handler h) {
        handlers.put(method, h);
    }

    // ---- data ----

    /**
     * Reads the start data; day offsets in the tasks' begin/end become times around today. A task
     * begins at midnight, so one of day 0 has begun whatever the hour.
     */
    private JsonObject load() {
        try {
            JsonObject d = JsonParser.parseString(Files.readString(dataDir.resolve("api-data.json"))).getAsJsonObject();
            for (JsonObject t : rows(d, "tasks")) {
                if (t.get("begin").getAsJsonPrimitive().isNumber()) {
                    t.addProperty("begin", day(t.get("begin").getAsInt(), 0));
                    t.addProperty("end", day(t.get("end").getAsInt(), 20));
                }
            }
            return d;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String day(int offset, int hour) {
        return LocalDate.now().plusDays(offset).atTime(hour, 0).format(TIME);
    }

    static List<JsonObject> rows(JsonObject d, String table) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray(table)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    List<JsonObject> rows(String table) {
        return rows(db, table);
    }

    /** The row of table whose key equals id; refused when there is none. */
    JsonObject row(String table, String key, int id) {
        for (JsonObject o : rows(table)) {
            if (o.get(key).getAsInt() == id) {
                return o;
            }
        }
        throw new Fail("数据不存在：" + table + " " + id);
    }

    /** The next free id of a table. */
    int nextId(String table, String key) {
        int max = 0;
        for (JsonObject o : rows(table)) {
            max = Math.max(max, o.get(key).getAsInt());
        }
        return max + 1;
    }

    JsonObject user(int id) {
        return row("users", "id", id);
    }

    // ---- small JSON helpers ----

    /** An object from key, value pairs; values that are not JSON yet are converted by Gson. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonArray arr(Object... items) {
        return arr(List.of(items));
    }

    static JsonArray arr(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object v : items) {
            a.add(v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static List<Integer> ints(JsonElement a) {
        List<Integer> list = new ArrayList<>();
        if (a != null && a.isJsonArray()) {
            for (JsonElement e : a.getAsJsonArray()) {
                list.add(e.getAsInt());
            }
        }
        return list;
    }

    /** Ids sent as "1,5" or "2,3," (empty parts skipped). */
    static List<Integer> idList(String csv) {
        List<Integer> list = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(Integer.parseInt(s.trim()));
            }
        }
        return list;
    }

    /** One page of items (page_index from 1, page_size) as {key: [...], paging}. */
    static JsonObject page(Req r, List<? extends JsonElement> all, String key) {
        int size = r.num("page_size") > 0 ? r.num("page_size") : 10;
        int index = Math.max(1, r.num("page_index"));
        int from = Math.min(all.size(), (index - 1) * size);
        return obj(key, arr(all.subList(from, Math.min(all.size(), from + size))),
                "paging", obj("page_index", index, "total_pages", (all.size() + size - 1) / size));
    }

    /** A time as the app writes it: "2024-03-05 08:05:00", also with the hour space-padded. */
    static LocalDateTime time(String text) {
        return LocalDateTime.parse(text.trim().replaceAll("\\s+", " "), DateTimeFormatter.ofPattern("y-M-d H:m:s"));
    }

    // ---- accounts ----

    private JsonElement login(Req r) {
        for (JsonObject u : rows("users")) {
            if (str(u, "account").equals(r.str("account")) && str(u, "password").equals(r.str("password"))) {
                return arr(obj("session", session(str(u, "account")), "key", str(u, "account"), "role", str(u, "role")));
            }
        }
        throw new Fail(1, "用户名或密码错误");
    }

    static JsonObject userInfo(JsonObject u) {
        return obj("loginname", str(u, "account"), "realname", str(u, "realname"), "ismale", bool(u, "ismale"),
                "birthdate", str(u, "birthdate"), "school", str(u, "school"), "district", str(u, "district"),
                "phonenumber", str(u, "phonenumber"), "email", str(u, "email"), "city", str(u, "city"),
                "province", str(u, "province"), "grade", str(u, "grade"), "avatar", str(u, "avatar"),
                "period", str(u, "period"), "userid", String.valueOf(num(u, "id")));
    }

    /** The record of the app's newest version (version_code, version_name, url) that getappversion answers with. */
    public JsonObject appVersion() {
        return db.getAsJsonObject("app_version");
    }

    /** column_type bits: 2 gender, 4 birthday, 16 avatar (the columns the app changes). */
    private JsonElement setAccountInfo(Req r) {
        JsonObject in = r.json("userinfo_json").getAsJsonObject();
        JsonObject u = r.user;
        int column = r.num("column_type");
        if ((column & 2) != 0) {
            u.addProperty("ismale", bool(in, "is_male"));
        }
        if ((column & 4) != 0) {
            LocalDate.parse(str(in, "birthday"));
            u.addProperty("birthdate", str(in, "birthday"));
        }
        if ((column & 16) != 0) {
            u.addProperty("avatar", str(in, "avatar"));
        }
        return obj("account", str(u, "account"), "real_name", str(u, "realname"), "avatar", str(u, "avatar"),
                "is_male", bool(u, "ismale"), "birthday", str(u, "birthdate"), "school", str(u, "school"),
                "term", "", "period", str(u, "period"), "grade", str(u, "grade"), "email", str(u, "email"));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        boolean account = path.startsWith("/ZZNAccount.asmx/");
        Handler h = handlers.get(method);
        if (h == null) {
            send(ex, 404, "{}");
            return;
        }
        Req r = new Req(this, params(ex));
        JsonObject answer;
        synchronized (this) {
            try {
                if (!method.endsWith("login") && !method.equals("getappversion")) {
                    Integer id = sessions.get(r.str("session"));
                    if (id == null) {
                        throw new Fail(-1, "登录已失效，请重新登录");
                    }
                    r.user = user(id);
                }
                JsonElement ret = h.handle(r);
                answer = account ? accountAnswer("0", ret) : obj("ret_code", 1, "ret_msg", "", "ret_map", ret);
            } catch (Fail f) {
                answer = account ? accountAnswer("-1", arr(obj("error", f.getMessage(), "errcode", f.code)))
                        : obj("ret_code", f.code, "ret_msg", f.getMessage(), "ret_map", JsonNull.INSTANCE);
            } catch (RuntimeException e) {
                answer = account ? accountAnswer("-1", arr(obj("error", "参数错误", "errcode", 2)))
                        : obj("ret_code", 0, "ret_msg", "参数错误：" + e.getMessage(), "ret_map", JsonNull.INSTANCE);
            }
        }
        send(ex, 200, GSON.toJson(answer));
    }

    private static JsonObject accountAnswer(String retcode, JsonElement result) {
        JsonObject bean = obj("__type", "ResponseBean", "result", GSON.toJson(result), "retcode", retcode);
        return obj("d", GSON.toJson(bean));
    }

    /** Form fields of the query and a url-encoded body, or the fields of a JSON body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
            body = "";
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path f = dataDir.resolve(name).normalize();
        if (name.contains("/") || !Files.isRegularFile(f)) {
            send(ex, 404, "");
            return;
        }
        String type = Files.probeContentType(f);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        byte[] bytes = Files.readAllBytes(f);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
