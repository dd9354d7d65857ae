/*
 * Routes each request by its path, with runs of slashes folded and outer slashes dropped: uploads,
 * images, video-cloud servlets, the OAuth2 pages, the web page and downloads go to their own
 * handlers, and every other path is looked up as an API in the map that register() fills before
 * the server starts. For an API, call() merges the query string with a non-multipart form body and
 * resolves the ticket (the p header first, then each p param; the first one naming an existing
 * user wins). It then runs the handler while holding the store's monitor, so API handlers never
 * run at the same time and see one consistent store. The reply always goes out with HTTP 200:
 * ApiError gives its own meta code, and any other runtime failure gives -1. While unreachable is
 * set, each exchange is closed with no answer.
 */
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's backend and image host: a small working server on 127.0.0.1 (JDK
 * HttpServer + fastjson) that the app reaches when the JVM system property {@code service.url}
 * holds {@link #baseUrl()} (ApiClient posts to service.url + "/" + api, HttpUtil uploads to
 * service.url + "/upload").
 *
 * <ul>
 * <li>API: {@code POST /<api>} with a form body (a key may repeat) and/or a query string; repeated
 *     slashes are folded, so "//unbind/weibo" is "unbind/weibo" (the JDK server itself refuses a raw
 *     request line starting "//" with 400, but the app's Apache HttpClient sends that URL as
 *     "/unbind/weibo"). Answer: HTTP 200,
 *     {"meta":{"code","desc"},"data":{..}}. Codes: 1 success, -1 fail, 401 (in meta) when an API
 *     that needs a user gets no valid ticket, the others of the app's ResultCode (50003 user not
 *     exist, 40002 already registered, 50001/50004 token invalid, 50005/50006 already bound).</li>
 * <li>Ticket: "tk:&lt;userId&gt;:&lt;random&gt;", from login/register; read from the {@code p} header,
 *     else the {@code p} param.</li>
 * <li>Accounts: a Weibo user is known by its uid (login/weibo, register/weibo, bind/weibo take
 *     access_token + uid; a blank token is invalid). A WeChat user is known by its openid, and this
 *     stand-in takes the {@code code} given to login/wechat, register/wechat, bind/wechat as the
 *     openid.</li>
 * <li>Wizard steps, in order, for a new user: "profile" (EditProfileActivity), "games"
 *     (FollowGamesActivity), "users" (FollowUsersActivity). wizard/next lists the remaining ones;
 *     wizard/done with done=&lt;step&gt; removes that step (a blank done removes the first one).</li>
 * <li>Paged lists: {@code cursor} (blank = first page) and {@code count} (default 10); answer
 *     data.&lt;listKey&gt; = {"list":[..],"nextCursor":"&lt;id of the next page's first row&gt;" ("" at the
 *     end),"hasNext":bool}. A page starts at the row with the cursor's id, so the app can also ask
 *     for the rows from one it just made (a new reply); an unknown cursor gives an empty last page.</li>
 * <li>Data: seeded from the class-path resource /stub/server/seed.json (stubs/resources), kept in
 *     {@link #store()}; every answer is computed from it and the request.</li>
 * <li>Typing: ids, cursors and strings as JSON strings; rating, ratingValue, weight as floats with a
 *     point; counts as 32-bit ints; createTime as long ms; feed row "type" as an int 1..9.</li>
 * <li>Images: {@code POST /upload} (multipart, part "image") stores the bytes under their 32-hex MD5
 *     and answers {"url":"&lt;base&gt;/image/&lt;id&gt;","id":"&lt;id&gt;"}; {@code GET /image/<id>?w=<px>}
 *     gives them back, scaled down to that width when wider (PNG/JPEG). Avatars, icons, banners
 *     and photos are full URLs of this server; a post section's image_src / video_thumbnail_src
 *     and a post's firstPhoto are the bare 32-hex ids (the app loads only 32-char ids there).
 *     {@code GET /download/<name>} serves the files named in the seed (the config's apk).</li>
 * <li>Douban's OAuth2 pages ({@code service/auth2/auth}, {@code service/auth2/token}) for the
 *     Douban bind: see {@link #douban}.</li>
 * <li>The app's web site (the phone points its host at this server): see {@link #site}.</li>
 * </ul>
 */
public final class StubServer {

    /** The wizard a new user goes through (see the class comment). */
    public static final List<String> WIZARD_STEPS = List.of("profile", "games", "users");

    /** APIs answered without a ticket; every other API answers meta 401 without one. */
    static final Set<String> PUBLIC = Set.of("login/weibo", "login/wechat", "register/weibo", "register/wechat",
            "config", "report/type", "category/common", "search/hot");

    /** One API: gets the request, returns the data object or throws {@link ApiError}. */
    interface Api {
        JSONObject handle(Req r);
    }

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    /** A request: its params (form body + query string) and the user its ticket names, if any. */
    static final class Req {
        final Map<String, List<String>> params;
        final String userId;

        Req(Map<String, List<String>> params, String userId) {
            this.params = params;
            this.userId = userId;
        }

        /** The first value of key, trimmed; null when absent or blank. */
        String get(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() || Store.isBlank(v.get(0)) ? null : v.get(0).trim();
        }

        /** The first value of key as sent (trimmed, possibly ""); null when absent. */
        String raw(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0).trim();
        }

        String need(String key) {
            String v = get(key);
            if (v == null) throw new ApiError(-1, "missing " + key);
            return v;
        }

        /** All non-blank values of key, a comma-separated value split into its parts. */
        List<String> list(String key) {
            List<String> out = new ArrayList<>();
            for (String v : params.getOrDefault(key, List.of()))
                for (String s : v.split(","))
                    if (!s.trim().isEmpty()) out.add(s.trim());
            return out;
        }

        int count() {
            try {
                int c = Integer.parseInt(get("count"));
                return c > 0 ? c : 10;
            } catch (RuntimeException e) {
                return 10;
            }
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Store store;
    private final Map<String, Api> apis = new LinkedHashMap<>();
    /** The server started last, which the device's network and tickets actions reach. */
    private static volatile StubServer last;
    /** While true the phone's network is off: a request is closed unanswered, as a dead link leaves it. */
    public volatile boolean unreachable;

    private StubServer(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new Store(baseUrl());
        register();
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
        last = this;
    }

    /** The server started last (null before any). */
    public static StubServer last() {
        return last;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stub server on port " + port, e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(s.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The server's data, for tests to read (lock on it when the app may be calling). */
    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        if (unreachable) {
            ex.close();
            return;
        }
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("upload")) {
                upload(ex, body);
            } else if (path.startsWith("image/")) {
                image(ex, path.substring(6), query(ex));
            } else if (path.startsWith("servlet/app/")) {
                cc(ex, path.substring(12), body);
            } else if (path.startsWith("service/auth2/")) {
                douban(ex, path.substring(14), body);
            } else if (path.startsWith("request_invite_code")) {
                site(ex, path, body);
            } else if (path.startsWith("download/")) {
                byte[] file;
                synchronized (store) {
                    file = store.files.get(path.substring(9));
                }
                send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
            } else {
                sendJson(ex, call(path, ex, body));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, result(-1, String.valueOf(e), null));
        } finally {
            ex.close();
        }
    }

    private JSONObject call(String api, HttpExchange ex, byte[] body) {
        Api handler = apis.get(api);
        if (handler == null) {
            System.err.println("stub server: unknown api " + api);
            return result(-1, "unknown api " + api, null);
        }
        Map<String, List<String>> params = query(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/")) parseForm(new String(body, StandardCharsets.UTF_8), params);
        synchronized (store) {
            String userId = null;
            List<String> candidates = new ArrayList<>();
            if (ex.getRequestHeaders().getFirst("p") != null) candidates.add(ex.getRequestHeaders().getFirst("p"));
            candidates.addAll(params.getOrDefault("p", List.of()));
            for (String t : candidates)
                if (userId == null && store.tickets.containsKey(t.trim()) && store.users.containsKey(store.tickets.get(t.trim())))
                    userId = store.tickets.get(t.trim());
            if (userId == null && !PUBLIC.contains(api)) return result(401, "Unauthorized", null);
            try {
                return result(1, "success", handler.handle(new Req(params, userId)));
            } catch (ApiError e) {
                return result(e.code, e.getMessage(), null);
            }
        }
    }

    static JSONObject result(int code, String desc, JSONObject data) {
        return new JSONObject(true).fluentPut("meta", new JSONObject(true).fluentPut("code", code).fluentPut("desc", desc))
                .fluentPut("data", data == null ? new JSONObject() : data);
    }

    private static Map<String, List<String>> query(HttpExchange ex) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        return m;
    }

    /** application/x-www-form-urlencoded; a bare "name" (the app's null value) reads as "". */
    static void parseForm(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static void sendJson(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8",
                JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /** multipart/form-data with a part named "image": stores its bytes. */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] image = null;
        if (b >= 0) {
            String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0 && image == null) {
                int headStart = pos + delim.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), Math.max(headEnd, 0));
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                if (head.contains("name=\"image\"")) image = Arrays.copyOfRange(body, headEnd + 4, next);
                pos = next + 2;
            }
        }
        if (image == null || image.length == 0) {
            send(ex, 400, "application/json; charset=utf-8", "{\"error\":\"no image part\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id;
        synchronized (store) {
            id = store.putImage(image);
        }
        sendJson(ex, new JSONObject(true).fluentPut("url", store.imageUrl(id)).fluentPut("id", id));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The stored bytes; with ?w= narrower than the image, scaled down to that width. */
    private void image(HttpExchange ex, String id, Map<String, List<String>> q) throws IOException {
        byte[] bytes;
        synchronized (store) {
            bytes = store.images.get(id);
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean png = bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        int w = 0;
        try {
            w = Integer.parseInt(q.getOrDefault("w", List.of("0")).get(0));
        } catch (NumberFormatException ignored) {
            // no width: the original
        }
        BufferedImage src = w > 0 ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
        if (src != null && w < src.getWidth()) {
            int h = Math.max(1, Math.round(src.getHeight() * (float) w / src.getWidth()));
            BufferedImage dst = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, png ? "png" : "jpg", out);
            bytes = out.toByteArray();
        }
        send(ex, 200, png ? "image/png" : "image/jpeg", bytes);
    }

    // ---------------------------------------------------------------- Douban OAuth2

    /** Douban authorization codes handed out and not yet exchanged: code -> Douban user id. */
    private final Map<String, String> doubanCodes = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Douban's OAuth2 pages, which the Douban bind (DoubanLoginDialog, DoubanTokenTask) reaches at
     * service.url. Client ids and secrets are taken as they come (the app's client id is null).
     * <ul>
     * <li>{@code GET service/auth2/auth?redirect_uri=URI&response_type=code&client_id=..}: answers as
     *     Douban does for a signed-in Douban user who allows the app, a 302 to URI?code=CODE. The
     *     Douban user id is the system property "stub.douban.uid" (default "db10001"); an empty
     *     one answers as a refusal, a 302 to URI?error=access_denied.</li>
     * <li>{@code POST service/auth2/token} (form: client_id, client_secret, redirect_uri,
     *     grant_type=authorization_code, code): for a code handed out and not yet used,
     *     {"access_token","douban_user_id","douban_user_name":"豆瓣用户ID","expires_in",
     *     "refresh_token"}; else 400 {"code":124,"msg":"invalid_authorization_code"}.</li>
     * </ul>
     */
    private void douban(HttpExchange ex, String api, byte[] body) throws IOException {
        Map<String, List<String>> params = query(ex);
        parseForm(new String(body, StandardCharsets.UTF_8), params);
        Req r = new Req(params, null);
        if (api.equals("auth") && r.get("redirect_uri") != null) {
            String uid = System.getProperty("stub.douban.uid", "db10001");
            String answer;
            if (uid.isEmpty()) {
                answer = "error=access_denied";
            } else {
                String code = UUID.randomUUID().toString().replace("-", "");
                doubanCodes.put(code, uid);
                answer = "code=" + code;
            }
            String uri = r.get("redirect_uri");
            ex.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + answer);
            send(ex, 302, "text/html; charset=utf-8", new byte[0]);
        } else if (api.equals("token") && r.get("code") != null && doubanCodes.containsKey(r.get("code"))) {
            String uid = doubanCodes.remove(r.get("code"));
            send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(data("access_token", "douban-token-" + uid,
                    "douban_user_id", uid, "douban_user_name", "豆瓣用户" + uid, "expires_in", 604800,
                    "refresh_token", "douban-refresh-" + uid)).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 400, "application/json; charset=utf-8",
                    "{\"code\":124,\"msg\":\"invalid_authorization_code\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- the app's web site

    /**
     * The app's web site (http://site.example): {@code GET request_invite_code.html} is a plain page
     * with a form for a contact; {@code POST request_invite_code} (form: contact) keeps the request in
     * store.inviteRequests and answers a page saying so, or the form again with a blank contact.
     */
    private void site(HttpExchange ex, String path, byte[] body) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        parseForm(new String(body, StandardCharsets.UTF_8), params);
        String contact = new Req(params, null).get("contact");
        String answer;
        if (path.equals("request_invite_code") && contact != null) {
            synchronized (store) {
                store.inviteRequests.add(data("id", store.newId(), "contact", contact, "createTime", store.now()));
                answer = "<h1>申请已收到</h1><p>第 " + store.inviteRequests.size() + " 份申请，邀请码会发到 "
                        + contact.replace("&", "&amp;").replace("<", "&lt;") + "，请留意。</p>";
            }
        } else {
            answer = "<h1>申请邀请码</h1>" + (path.equals("request_invite_code") ? "<p>请填写联系方式。</p>" : "")
                    + "<p>留下联系方式，邀请码会发给你。</p><form method=\"post\" action=\"request_invite_code\">"
                    + "<input name=\"contact\" placeholder=\"QQ、微信或邮箱\"><button type=\"submit\">提交申请</button></form>";
        }
        send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                + answer + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- CC video cloud

    /**
     * The video cloud that the CC SDK (com.bokecc.sdk.mobile) reaches at service.url:
     * <ul>
     * <li>{@code POST servlet/app/uploadinit} (signed form: userid, title, filename, filesize, time,
     *     hash; the account key is not known here, so a hash is only required, not checked):
     *     answers XML {@code <result><videoid>ID</videoid><server>URL</server></result>}, or
     *     {@code <result><error>..</error></result>} without title, size or signature. The video
     *     is "UPLOADING" in store.videos (cc/get says so) until all its bytes are in.</li>
     * <li>{@code POST servlet/app/upload?videoid=ID}: without body answers
     *     {"result":1,"received":N}, the bytes held; a body with "Content-Range: bytes
     *     FIRST-LAST/TOTAL", FIRST = N, is added. With all TOTAL bytes the video is
     *     files["ID.mp4"] (GET /download/ID.mp4) and "OK".</li>
     * <li>{@code POST servlet/app/playinfo} (signed form: videoid, userid, ...): for an "OK"
     *     video {"response":{"result":1,"videoid","defaultquality":10,"qualities":[{"quality":10,
     *     "desp":"清晰","copies":[{"priority":1,"playurl":"BASE/download/ID.mp4?videoid=ID"}]}]}},
     *     else {"response":{"result":0}}.</li>
     * </ul>
     */
    private void cc(HttpExchange ex, String api, byte[] body) throws IOException {
        Map<String, List<String>> params = query(ex);
        if (api.equals("upload")) {
            sendJson(ex, ccUpload(params, ex.getRequestHeaders().getFirst("Content-Range"), body));
            return;
        }
        parseForm(new String(body, StandardCharsets.UTF_8), params);
        Req r = new Req(params, null);
        if (api.equals("uploadinit")) {
            String xml;
            if (r.get("title") == null || r.get("filesize") == null || r.get("hash") == null) {
                xml = "<result><error>missing title, filesize or signature</error></result>";
            } else {
                String id = UUID.randomUUID().toString().replace("-", "");
                synchronized (store) {
                    store.videos.put(id, "UPLOADING");
                    store.files.put(id + ".mp4", new byte[0]);
                }
                xml = "<result><videoid>" + id + "</videoid><server>" + baseUrl() + "/servlet/app/upload?videoid="
                        + id + "</server></result>";
            }
            send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } else if (api.equals("playinfo")) {
            String id = r.get("videoid");
            JSONObject response;
            synchronized (store) {
                response = id != null && r.get("hash") != null && "OK".equals(store.videos.get(id))
                        ? data("result", 1, "videoid", id, "defaultquality", 10, "qualities", new JSONArray(List.of(
                                data("quality", 10, "desp", "清晰", "copies", new JSONArray(List.of(
                                        data("priority", 1, "playurl", baseUrl() + "/download/" + id + ".mp4?videoid=" + id)))))))
                        : data("result", 0);
            }
            sendJson(ex, data("response", response));
        } else {
            send(ex, 404, "text/plain", ("no such servlet " + api).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request to the upload address of a video (see {@link #cc}). */
    private JSONObject ccUpload(Map<String, List<String>> params, String range, byte[] body) {
        String id = params.getOrDefault("videoid", List.of("")).get(0);
        synchronized (store) {
            byte[] held = store.files.get(id + ".mp4");
            if (held == null || !store.videos.containsKey(id)) return data("result", 0, "msg", "no such video " + id);
            if (range != null && body.length > 0) {
                Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range.trim());
                if (!m.matches() || Long.parseLong(m.group(1)) != held.length
                        || Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != body.length)
                    return data("result", 0, "msg", "range " + range + " does not follow " + held.length, "received", held.length);
                byte[] joined = Arrays.copyOf(held, held.length + body.length);
                System.arraycopy(body, 0, joined, held.length, body.length);
                held = joined;
                store.files.put(id + ".mp4", held);
                if (held.length == Long.parseLong(m.group(3))) store.videos.put(id, "OK");
            }
            return data("result", 1, "received", (long) held.length);
        }
    }

    // ---------------------------------------------------------------- API helpers

    /**
     * One page of rows: those after the row whose key is the cursor (all rows when there is no
     * cursor), at most count of them. view may drop a row by returning null.
     */
    static <T> JSONObject page(List<T> rows, Req r, Function<T, String> key, Function<T, JSONObject> view) {
        String cursor = r.get("cursor");
        int start = 0;
        if (cursor != null) {
            start = rows.size();
            for (int i = 0; i < rows.size(); i++) if (cursor.equals(key.apply(rows.get(i)))) start = i;
        }
        int end = (int) Math.min(rows.size(), (long) start + r.count());
        JSONArray list = new JSONArray();
        for (T row : rows.subList(start, end)) {
            JSONObject v = view.apply(row);
            if (v != null) list.add(v);
        }
        return new JSONObject(true).fluentPut("list", list)
                .fluentPut("nextCursor", end < rows.size() ? key.apply(rows.get(end)) : "")
                .fluentPut("hasNext", end < rows.size());
    }

    /** A whole list in the paged shape, for the lists the app reads without paging. */
    static JSONObject all(List<JSONObject> views) {
        JSONArray list = new JSONArray();
        list.addAll(views);
        return new JSONObject(true).fluentPut("list", list).fluentPut("nextCursor", "").fluentPut("hasNext", false);
    }

    static JSONObject data(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private JSONObject user(String id) {
        JSONObject u = id == null ? null : store.users.get(id);
        if (u == null) throw new ApiError(50003, "user not exist");
        return u;
    }

    private JSONObject game(String id) {
        JSONObject g = id == null ? null : store.games.get(id);
        if (g == null) throw new ApiError(-1, "no such game " + id);
        return g;
    }

    private JSONObject post(String id) {
        JSONObject p = id == null ? null : store.posts.get(id);
        if (p == null) throw new ApiError(-1, "no such post " + id);
        return p;
    }

    private JSONObject userGameRec(String id) {
        JSONObject ug = id == null ? null : store.userGames.get(id);
        if (ug == null) throw new ApiError(-1, "no such user-game " + id);
        return ug;
    }

    private JSONObject newUser(String accountType, String nickName) {
        String id = store.newId();
        byte[] png = Store.drawPng(96, 96, java.awt.Color.getHSBColor((id.hashCode() % 360) / 360f, 0.5f, 0.8f));
        JSONObject u = data("id", id, "nickName", nickName, "avatar", store.imageUrl(store.putImage(png)), "gender", 0,
                "birthday", 0L, "description", "", "createTime", store.now(), "accountType", accountType,
                "wizard", new JSONArray(new ArrayList<>(WIZARD_STEPS)), "jobs", new JSONArray());
        store.users.put(id, u);
        return u;
    }

    private JSONObject userView(String id, Req r) {
        return store.userView(store.users.get(id), r.userId, true);
    }

    private List<JSONObject> gamesWhere(java.util.function.Predicate<JSONObject> p) {
        return store.games.values().stream().filter(p).collect(Collectors.toList());
    }

    private JSONObject gamePage(Req r, List<JSONObject> games) {
        return page(games, r, g -> g.getString("id"), store::gameView);
    }

    private JSONObject postPage(Req r, java.util.function.Predicate<JSONObject> p) {
        List<JSONObject> rows = store.posts.values().stream().filter(p).sorted(Store.NEWEST).collect(Collectors.toList());
        return page(rows, r, x -> x.getString("id"), x -> store.postView(x, r.userId, false));
    }

    private JSONObject userPage(Req r, List<String> ids) {
        return page(ids.stream().filter(store.users::containsKey).distinct().collect(Collectors.toList()), r, x -> x, x -> userView(x, r));
    }

    private JSONObject feedPage(Req r, java.util.function.Predicate<JSONObject> p) {
        List<JSONObject> rows = store.feedEvents.stream().filter(p).sorted(Store.NEWEST)
                .filter(e -> store.feedItem(e, r.userId) != null).collect(Collectors.toList());
        return page(rows, r, e -> e.getString("id"), e -> store.feedItem(e, r.userId));
    }

    private static boolean isTop(JSONObject p) {
        return p.getString("parentId") == null;
    }

    private static boolean containsIgnoreCase(String s, String word) {
        return s != null && s.toLowerCase().contains(word.toLowerCase());
    }

    private Set<String> pkgs(Req r) {
        return r.list("pkg").stream().collect(Collectors.toSet());
    }

    /** Creates or changes the user's user-game; records a timeline entry, and a feed event if asked. */
    private JSONObject attent(String uid, String gameId, int type, Double rating, String comment, List<String> tags, boolean feed) {
        JSONObject ug = store.userGame(uid, gameId);
        boolean isNew = ug == null;
        long now = store.now();
        if (isNew) {
            ug = data("id", store.newId(), "userId", uid, "gameId", gameId, "type", type, "rating", 0.0, "comment", "",
                    "tags", new JSONArray(), "votes", new JSONArray(), "createTime", now);
            store.userGames.put(ug.getString("id"), ug);
        }
        boolean statusChanged = isNew || ug.getIntValue("type") != type;
        boolean ratingChanged = rating != null && rating != ug.getDoubleValue("rating");
        boolean commentChanged = comment != null && !comment.equals(ug.getString("comment"));
        ug.put("type", type);
        if (rating != null) ug.put("rating", rating);
        if (comment != null) ug.put("comment", comment);
        if (tags != null) {
            ug.put("tags", new JSONArray(new ArrayList<>(tags)));
            addTags(tags);
        }
        ug.put("updateTime", now);
        if (statusChanged || ratingChanged || commentChanged) store.addHistory(ug, now, statusChanged, ratingChanged, commentChanged);
        if (feed && statusChanged)
            store.feedEvents.add(store.event(String.valueOf(type + 1), uid, now).fluentPut("userGameId", ug.getString("id")));
        return ug;
    }

    private void dropUserGame(JSONObject ug) {
        String id = ug.getString("id");
        store.userGames.remove(id);
        store.ugHistory.removeIf(h -> id.equals(h.getString("userGameId")));
        store.ugComments.values().removeIf(c -> id.equals(c.getString("userGameId")));
    }

    private void addTags(List<String> names) {
        for (String n : names)
            if (store.tags.stream().noneMatch(t -> n.equals(t.getString("name"))))
                store.tags.add(data("id", store.newId(), "name", n));
    }

    private JSONObject doubanInfo(JSONObject me) {
        JSONArray list = store.doubanGames.getOrDefault(String.valueOf(me.getString("doubanId")), new JSONArray());
        int attent = 0;
        for (Object o : list) if (store.userGame(me.getString("id"), ((JSONObject) o).getString("gameId")) != null) attent++;
        return data("count", list.size(), "attent", attent, "neverAttent", list.size() - attent);
    }

    private List<JSONObject> candidates(String viewer) {
        Set<String> following = store.followingsOf(viewer);
        return store.users.values().stream().filter(u -> !u.getString("id").equals(viewer) && !following.contains(u.getString("id")))
                .collect(Collectors.toList());
    }

    private JSONArray weiboFriendsOf(JSONObject me) {
        return store.weiboFriends.getOrDefault(String.valueOf(me.getString("weiboId")), new JSONArray());
    }

    private JSONObject vote(Req r, boolean up, boolean down) {
        JSONObject p = post(r.need("postId"));
        JSONArray votes = Store.arr(p, "votes"), devotes = Store.arr(p, "devotes");
        boolean wasUp = votes.contains(r.userId);
        votes.remove(r.userId);
        devotes.remove(r.userId);
        if (up) votes.add(r.userId);
        if (down) devotes.add(r.userId);
        if (up && !wasUp) {
            JSONObject top = store.topPost(p);
            if (isTop(p)) store.feedEvents.add(store.event("5", r.userId, store.now()).fluentPut("postId", p.getString("id")));
            store.message(p.getString("userId"), r.userId, isTop(p) ? "newPost" : "postReply",
                    p.getString("id"), isTop(p) ? "赞了你的帖子" : "赞了你的回复", top);
        }
        return data("post", store.postView(p, r.userId, false));
    }

    private JSONObject wizard(Req r) {
        return data("next", Store.arr(store.users.get(r.userId), "wizard"));
    }

    // ---------------------------------------------------------------- the APIs

    private void register() {
        Store s = store;

        // accounts and wizard
        apis.put("login/weibo", r -> {
            if (r.get("access_token") == null || r.get("uid") == null) throw new ApiError(50001, "weibo token invalid");
            JSONObject u = s.userBy("weiboId", r.get("uid"));
            if (u == null) throw new ApiError(50003, "user not exist");
            return data("ticket", s.issueTicket(u.getString("id")));
        });
        apis.put("register/weibo", r -> {
            if (r.get("access_token") == null || r.get("uid") == null) throw new ApiError(50001, "weibo token invalid");
            if (s.userBy("weiboId", r.get("uid")) != null) throw new ApiError(40002, "user already registered");
            JSONObject u = newUser("weibo", "微博用户" + r.get("uid"));
            u.put("weiboId", r.get("uid"));
            u.put("weiboName", u.getString("nickName"));
            return data("ticket", s.issueTicket(u.getString("id")));
        });
        apis.put("login/wechat", r -> {
            if (r.get("code") == null) throw new ApiError(50004, "wechat token invalid");
            JSONObject u = s.userBy("wechatOpenId", r.get("code"));
            if (u == null) throw new ApiError(50003, "user not exist");
            return data("ticket", s.issueTicket(u.getString("id")));
        });
        apis.put("register/wechat", r -> {
            if (r.get("code") == null) throw new ApiError(50004, "wechat token invalid");
            if (s.userBy("wechatOpenId", r.get("code")) != null) throw new ApiError(40002, "user already registered");
            JSONObject u = newUser("wechat", "微信用户" + r.get("code"));
            u.put("wechatOpenId", r.get("code"));
            u.put("wechatName", u.getString("nickName"));
            return data("ticket", s.issueTicket(u.getString("id")));
        });
        apis.put("bind/weibo", r -> {
            if (r.get("access_token") == null || r.get("uid") == null) throw new ApiError(50001, "weibo token invalid");
            JSONObject other = s.userBy("weiboId", r.get("uid"));
            if (other != null && !other.getString("id").equals(r.userId)) throw new ApiError(50005, "weibo already bound");
            JSONObject me = s.users.get(r.userId);
            me.put("weiboId", r.get("uid"));
            if (Store.isBlank(me.getString("weiboName"))) me.put("weiboName", "微博用户" + r.get("uid"));
            return data("user", userView(r.userId, r));
        });
        apis.put("bind/wechat", r -> {
            if (r.get("code") == null) throw new ApiError(50004, "wechat token invalid");
            JSONObject other = s.userBy("wechatOpenId", r.get("code"));
            if (other != null && !other.getString("id").equals(r.userId)) throw new ApiError(50006, "wechat already bound");
            JSONObject me = s.users.get(r.userId);
            me.put("wechatOpenId", r.get("code"));
            if (Store.isBlank(me.getString("wechatName"))) me.put("wechatName", "微信用户" + r.get("code"));
            return data("user", userView(r.userId, r));
        });
        for (String[] acc : new String[][]{{"weibo", "weiboId", "weiboName"}, {"wechat", "wechatOpenId", "wechatName"}})
            apis.put("unbind/" + acc[0], r -> {
                JSONObject me = s.users.get(r.userId);
                if (acc[0].equals(me.getString("accountType"))) throw new ApiError(-1, "the sign-in account cannot be unbound");
                me.remove(acc[1]);
                me.remove(acc[2]);
                return data("user", userView(r.userId, r));
            });
        apis.put("wizard/next", this::wizard);
        apis.put("wizard/done", r -> {
            JSONArray steps = Store.arr(s.users.get(r.userId), "wizard");
            if (r.get("done") == null) {
                if (!steps.isEmpty()) steps.remove(0);
            } else {
                steps.remove(r.get("done"));
            }
            return wizard(r);
        });
        apis.put("config", r -> s.config.clone());
        apis.put("push/getui", r -> {
            s.pushTokens.put(r.userId, r.need("token"));
            return data();
        });
        apis.put("feedback", r -> {
            s.feedbacks.add(data("id", s.newId(), "userId", r.userId, "feedback", r.need("feedback"), "createTime", s.now()));
            return data();
        });
        apis.put("job/get", r -> data("result", Store.arr(s.users.get(r.userId), "jobs").contains(r.need("action"))));
        apis.put("job", r -> {
            JSONArray jobs = Store.arr(s.users.get(r.userId), "jobs");
            if (!jobs.contains(r.need("action"))) jobs.add(r.need("action"));
            return data("result", true);
        });

        // users
        apis.put("user", r -> {
            String id = r.get("userId") != null ? r.get("userId") : r.userId;
            return data("user", s.userView(user(id), r.userId, !"true".equals(r.get("mini"))));
        });
        apis.put("user/update", r -> {
            JSONObject in = JSON.parseObject(r.need("userinfo"));
            JSONObject me = s.users.get(r.userId);
            if (!Store.isBlank(in.getString("nickName"))) me.put("nickName", in.getString("nickName").trim());
            if (!Store.isBlank(in.getString("avatar"))) me.put("avatar", in.getString("avatar"));
            if (in.containsKey("gender")) me.put("gender", in.getIntValue("gender"));
            if (in.containsKey("birthday")) me.put("birthday", in.getLongValue("birthday"));
            if (in.containsKey("description")) me.put("description", in.getString("description"));
            for (String k : List.of("doubanId", "doubanName"))
                if (in.containsKey(k)) {
                    if (Store.isBlank(in.getString(k))) me.remove(k);
                    else me.put(k, in.getString(k));
                }
            return data("user", userView(r.userId, r));
        });
        apis.put("user/search", r -> {
            String word = r.get("word");
            return data("users", userPage(r, s.users.values().stream().filter(u -> word != null && containsIgnoreCase(u.getString("nickName"), word))
                    .map(u -> u.getString("id")).collect(Collectors.toList())));
        });
        apis.put("follow", r -> {
            JSONObject target = user(r.need("userId"));
            if (target.getString("id").equals(r.userId)) throw new ApiError(-1, "cannot follow yourself");
            if (!s.follows(r.userId, target.getString("id"))) {
                s.follows.add(data("from", r.userId, "to", target.getString("id"), "createTime", s.now()));
                s.message(target.getString("id"), r.userId, "newUser", r.userId, "关注了你", null);
            }
            return data("user", userView(target.getString("id"), r));
        });
        apis.put("unfollow", r -> {
            String to = user(r.need("userId")).getString("id");
            s.follows.removeIf(f -> r.userId.equals(f.getString("from")) && to.equals(f.getString("to")));
            return data("user", userView(to, r));
        });
        apis.put("followers", r -> data("users", userPage(r, s.follows.stream()
                .filter(f -> f.getString("to").equals(r.get("userId") != null ? r.get("userId") : r.userId))
                .sorted(Store.NEWEST).map(f -> f.getString("from")).collect(Collectors.toList()))));
        apis.put("followings", r -> data("users", userPage(r, s.follows.stream()
                .filter(f -> f.getString("from").equals(r.get("userId") != null ? r.get("userId") : r.userId))
                .sorted(Store.NEWEST).map(f -> f.getString("to")).collect(Collectors.toList()))));
        apis.put("suggest/user", r -> {
            JSONObject me = s.users.get(r.userId);
            Set<String> mutual = weiboFriendsOf(me).stream().map(o -> (JSONObject) o).filter(f -> f.getBooleanValue("mutual"))
                    .map(f -> f.getString("uid")).collect(Collectors.toSet());
            Set<String> myGames = s.userGamesOf(r.userId).stream().map(ug -> ug.getString("gameId")).collect(Collectors.toSet());
            List<JSONObject> bilateral = new ArrayList<>(), similar = new ArrayList<>(), others = new ArrayList<>();
            Map<String, Long> shared = new HashMap<>();
            for (JSONObject u : candidates(r.userId)) {
                String id = u.getString("id");
                shared.put(id, s.userGamesOf(id).stream().filter(ug -> myGames.contains(ug.getString("gameId"))).count());
                if (mutual.contains(u.getString("weiboId"))) bilateral.add(u);
                else if (shared.get(id) > 0) similar.add(u);
                else others.add(u);
            }
            similar.sort(Comparator.comparingLong((JSONObject u) -> shared.get(u.getString("id"))).reversed());
            others.sort(Store.NEWEST);
            Function<List<JSONObject>, JSONObject> group = l -> all(l.stream().limit(r.count())
                    .map(u -> s.userView(u, r.userId, true)).collect(Collectors.toList()));
            return data("bilateralUsers", group.apply(bilateral), "users", group.apply(others), "similarPlayers", group.apply(similar));
        });
        apis.put("discovery/user", r -> data("users", all(candidates(r.userId).stream()
                .map(u -> s.userView(u, r.userId, true))
                .sorted(Comparator.comparingInt((JSONObject v) -> v.getIntValue("followerCount")).reversed())
                .limit(r.count()).collect(Collectors.toList()))));
        apis.put("weibo/bilateral", r -> {
            List<JSONObject> onApp = new ArrayList<>(), offApp = new ArrayList<>();
            for (Object o : weiboFriendsOf(s.users.get(r.userId))) {
                JSONObject f = (JSONObject) o;
                JSONObject u = s.userBy("weiboId", f.getString("uid"));
                if (u != null && f.getBooleanValue("mutual")) onApp.add(s.userView(u, r.userId, true));
                else if (u == null) offApp.add(data("id", f.getString("uid"), "nickName", f.getString("name"), "avatar", f.getString("avatar")));
            }
            return data("users", all(onApp), "weiboUsers", all(offApp));
        });

        // user-games
        apis.put("user/games", r -> {
            String uid = r.get("userId") != null ? r.get("userId") : r.userId;
            user(uid);
            List<JSONObject> rows = s.userGamesOf(uid).stream()
                    .filter(ug -> r.get("type") == null || String.valueOf(ug.getIntValue("type")).equals(r.get("type")))
                    .filter(ug -> s.games.containsKey(ug.getString("gameId"))).collect(Collectors.toList());
            return data("usergames", page(rows, r, ug -> ug.getString("id"), ug -> s.userGameView(ug, r.userId)));
        });
        apis.put("user/same/usergames", r -> {
            String uid = user(r.need("userId")).getString("id");
            Set<String> mine = s.userGamesOf(r.userId).stream().map(ug -> ug.getString("gameId")).collect(Collectors.toSet());
            List<JSONObject> rows = s.userGamesOf(uid).stream().filter(ug -> mine.contains(ug.getString("gameId"))
                    && s.games.containsKey(ug.getString("gameId"))).collect(Collectors.toList());
            return data("usergames", page(rows, r, ug -> ug.getString("id"), ug -> s.userGameView(ug, r.userId)));
        });
        apis.put("usergames", r -> {
            String uid = r.get("userId") != null ? r.get("userId") : r.userId;
            List<JSONObject> rows = r.list("gameId").stream().distinct().filter(s.games::containsKey).map(s.games::get).collect(Collectors.toList());
            return data("usergames", page(rows, r, g -> g.getString("id"), g -> s.userGameOrNone(uid, g, r.userId)));
        });
        apis.put("usergame/local", r -> {
            Set<String> pkgs = pkgs(r);
            List<JSONObject> rows = gamesWhere(g -> pkgs.contains(g.getString("packageName")));
            rows.sort(Comparator.comparing(g -> s.userGame(r.userId, g.getString("id")) != null));
            return data("usergames", page(rows, r, g -> g.getString("id"), g -> s.userGameOrNone(r.userId, g, r.userId)));
        });
        apis.put("usergame/votes", r -> data("votes", userPage(r, Store.strings(userGameRec(r.need("userGame")), "votes"))));
        apis.put("usergame/comment", r -> {
            JSONObject ug = userGameRec(r.need("userGame"));
            JSONObject c = data("id", s.newId(), "userGameId", ug.getString("id"), "userId", r.userId,
                    "content", r.need("comment"), "createTime", s.now());
            if (r.get("at") != null && s.users.containsKey(r.get("at"))) c.put("at", r.get("at"));
            s.ugComments.put(c.getString("id"), c);
            s.message(ug.getString("userId"), r.userId, "userGameTimeline", ug.getString("id"), "评论了你的游戏", null);
            if (c.getString("at") != null && !c.getString("at").equals(ug.getString("userId")))
                s.message(c.getString("at"), r.userId, "userGameTimeline", ug.getString("id"), "回复了你", null);
            return data("feedId", c.getString("id"));
        });
        apis.put("usergame/comment/del", r -> {
            JSONObject c = s.ugComments.get(r.need("commentId"));
            if (c == null) throw new ApiError(-1, "no such comment");
            JSONObject ug = s.userGames.get(c.getString("userGameId"));
            if (!r.userId.equals(c.getString("userId")) && (ug == null || !r.userId.equals(ug.getString("userId"))))
                throw new ApiError(-1, "not your comment");
            s.ugComments.remove(c.getString("id"));
            return data();
        });

        // games
        apis.put("game/get", r -> data("game", s.gameView(game(r.need("gameId")))));
        apis.put("game/search", r -> {
            String w = r.get("word");
            return data("games", gamePage(r, gamesWhere(g -> w != null && (containsIgnoreCase(g.getString("name"), w)
                    || containsIgnoreCase(g.getString("ename"), w) || containsIgnoreCase(g.getString("alias"), w)))));
        });
        apis.put("game/local", r -> {
            Set<String> pkgs = pkgs(r);
            return data("games", gamePage(r, gamesWhere(g -> pkgs.contains(g.getString("packageName")))));
        });
        apis.put("suggest/game", r -> {
            List<JSONObject> rows = gamesWhere(g -> s.userGame(r.userId, g.getString("id")) == null);
            rows.sort(Comparator.comparingInt((JSONObject g) -> s.playerCount(g.getString("id"))).reversed());
            return data("games", gamePage(r, rows));
        });
        apis.put("game/users", r -> {
            String gid = game(r.need("gameId")).getString("id");
            List<JSONObject> rows = s.userGames.values().stream().filter(ug -> gid.equals(ug.getString("gameId")))
                    .sorted(Comparator.comparingLong((JSONObject ug) -> ug.getLongValue("updateTime")).reversed()).collect(Collectors.toList());
            return data("usergames", page(rows, r, ug -> ug.getString("id"), ug -> s.userGameView(ug, r.userId)));
        });
        apis.put("game/create", r -> {
            JSONObject in = JSON.parseObject(r.need("data"));
            String name = in.getString("cname") != null ? in.getString("cname") : in.getString("title");
            if (Store.isBlank(name)) throw new ApiError(-1, "missing name");
            if (s.games.values().stream().anyMatch(g -> name.trim().equals(g.getString("name")))) throw new ApiError(-1, "game exists");
            JSONArray alias = in.getJSONArray("alias");
            JSONArray cats = new JSONArray();
            for (Object c : in.getJSONArray("categoryId") == null ? new JSONArray() : in.getJSONArray("categoryId"))
                if (s.categories.containsKey(String.valueOf(c))) cats.add(String.valueOf(c));
            JSONObject g = data("id", s.newId(), "name", name.trim(), "ename", in.getString("ename"),
                    "alias", alias == null ? "" : String.join(",", alias.toJavaList(String.class)), "icon", in.getString("icon"),
                    "packageName", in.getString("pkg"), "website", in.getString("website"), "developer", in.getString("developer"),
                    "desc", in.getString("desc"), "onlineDate", in.getLongValue("onlineDate"), "images", new JSONArray(),
                    "categoryIds", cats, "tags", new JSONArray(), "creatorId", r.userId, "createTime", s.now());
            s.games.put(g.getString("id"), g);
            return data("id", g.getString("id"), "game", s.gameView(g));
        });
        apis.put("game/attent", r -> {
            String gid = game(r.need("gameId")).getString("id");
            JSONObject in = r.get("data") == null ? new JSONObject() : JSON.parseObject(r.get("data"));
            int type = in.getIntValue("type");
            if (type < 0 || type > 2) throw new ApiError(-1, "bad type " + type);
            List<String> tags = r.get("tags") == null ? List.of() : Arrays.stream(r.get("tags").split("\\s+")).collect(Collectors.toList());
            JSONObject ug = attent(r.userId, gid, type, in.containsKey("rating") ? in.getDouble("rating") : null,
                    in.getString("comment") == null ? "" : in.getString("comment"), tags, true);
            if ("weibo".equals(r.get("share"))) ug.put("sharedTo", "weibo");
            return data("usergame", s.userGameView(ug, r.userId));
        });
        apis.put("game/attent/get", r -> {
            JSONObject g = game(r.need("gameId"));
            String uid = r.get("userId") != null ? r.get("userId") : r.userId;
            return data("usergame", s.userGameOrNone(uid, g, r.userId));
        });
        apis.put("game/attent/del", r -> {
            JSONObject ug = s.userGame(r.userId, game(r.need("gameId")).getString("id"));
            if (ug != null) dropUserGame(ug);
            return data();
        });
        apis.put("game/attent/batch", r -> {
            JSONArray rows = JSON.parseArray(r.need("data"));
            JSONObject me = s.users.get(r.userId);
            Map<String, String> doubanComments = new HashMap<>();
            if ("true".equals(r.get("useDoubanComment")))
                for (Object o : s.doubanGames.getOrDefault(String.valueOf(me.getString("doubanId")), new JSONArray()))
                    doubanComments.put(((JSONObject) o).getString("gameId"), ((JSONObject) o).getString("comment"));
            Map<Integer, List<String>> changedByType = new LinkedHashMap<>();
            int n = 0;
            for (Object o : rows) {
                JSONObject row = (JSONObject) o;
                String gid = row.getString("gameId");
                int type = row.getIntValue("type");
                if (!s.games.containsKey(gid)) continue;
                if (type == 3) {
                    JSONObject ug = s.userGame(r.userId, gid);
                    if (ug != null) dropUserGame(ug);
                    n++;
                } else if (type >= 0 && type <= 2) {
                    JSONObject old = s.userGame(r.userId, gid);
                    boolean statusChanged = old == null || old.getIntValue("type") != type;
                    double rating = row.getDoubleValue("rating");
                    JSONObject ug = attent(r.userId, gid, type, rating > 0 ? rating : null, doubanComments.get(gid), null, false);
                    if (statusChanged) changedByType.computeIfAbsent(type, k -> new ArrayList<>()).add(ug.getString("id"));
                    n++;
                }
            }
            changedByType.forEach((type, ids) -> {
                JSONObject e = s.event(String.valueOf(ids.size() > 1 ? 7 + type : 1 + type), r.userId, s.now());
                s.feedEvents.add(ids.size() > 1 ? e.fluentPut("userGameIds", new JSONArray(new ArrayList<>(ids))) : e.fluentPut("userGameId", ids.get(0)));
            });
            return data("count", n);
        });
        apis.put("game/douban", r -> {
            JSONObject me = s.users.get(r.userId);
            List<JSONObject> rows = s.doubanGames.getOrDefault(String.valueOf(me.getString("doubanId")), new JSONArray()).stream()
                    .map(o -> s.games.get(((JSONObject) o).getString("gameId"))).filter(java.util.Objects::nonNull)
                    .filter(g -> s.userGame(r.userId, g.getString("id")) == null).collect(Collectors.toList());
            return data("games", gamePage(r, rows), "info", doubanInfo(me));
        });
        apis.put("game/douban/info", r -> doubanInfo(s.users.get(r.userId)));
        apis.put("game/douban/crawl", r -> {
            JSONObject me = s.users.get(r.userId);
            if (Store.isBlank(me.getString("doubanId"))) throw new ApiError(-1, "douban not bound");
            me.put("doubanCrawlTime", s.now());
            return doubanInfo(me);
        });
        apis.put("category/common", r -> {
            JSONObject out = new JSONObject(true);
            for (String kind : List.of("genres", "numbers", "views", "themes", "platforms"))
                out.put(kind, s.categories.values().stream().filter(c -> kind.equals(c.getString("kind")))
                        .sorted(Comparator.comparingDouble((JSONObject c) -> c.getDoubleValue("weight")).reversed())
                        .map(s::categoryView).collect(Collectors.toCollection(JSONArray::new)));
            return out;
        });
        apis.put("category/filtering", r -> {
            List<String> ids = r.list("categoryIds");
            return data("games", gamePage(r, gamesWhere(g -> Store.strings(g, "categoryIds").stream().anyMatch(ids::contains))));
        });

        // tags and search
        apis.put("tag/search", r -> {
            String q = r.get("tag");
            List<JSONObject> rows = s.tags.stream().filter(t -> q == null || containsIgnoreCase(t.getString("name"), q))
                    .filter(t -> s.blockedTags.stream().noneMatch(b -> t.getString("name").contains(b))).collect(Collectors.toList());
            return data("tags", page(rows, r, t -> t.getString("id"), t -> data("id", t.getString("id"), "name", t.getString("name"))));
        });
        apis.put("tag/blocked", r -> data("blockedTags", r.list("tags").stream()
                .filter(t -> s.blockedTags.stream().anyMatch(t::contains)).collect(Collectors.toCollection(JSONArray::new))));
        apis.put("search/hot", r -> data("hot", s.hotSearches.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(r.count()).map(Map.Entry::getKey)
                .collect(Collectors.toCollection(JSONArray::new))));
        apis.put("search/hot/add", r -> {
            s.hotSearches.merge(r.need("word"), 1, Integer::sum);
            return data();
        });

        // feeds and discovery
        apis.put("feed", r -> {
            Set<String> following = s.followingsOf(r.userId);
            JSONObject page = feedPage(r, e -> r.userId.equals(e.getString("userId")) || following.contains(e.getString("userId")));
            if (r.get("cursor") == null) s.users.get(r.userId).put("lastFeedRead", s.now());
            return data("feeds", page);
        });
        apis.put("feed/count", r -> {
            Set<String> following = s.followingsOf(r.userId);
            long since = s.users.get(r.userId).getLongValue("lastFeedRead");
            return data("count", (int) s.feedEvents.stream().filter(e -> following.contains(e.getString("userId"))
                    && e.getLongValue("createTime") > since && s.feedItem(e, r.userId) != null).count());
        });
        apis.put("feed/mini", r -> {
            String uid = user(r.get("userId") != null ? r.get("userId") : r.userId).getString("id");
            return data("feeds", feedPage(r, e -> uid.equals(e.getString("userId"))));
        });
        apis.put("feed/game", r -> data("userGameFeeds", page(s.timeline(userGameRec(r.need("userGame")), r.userId), r,
                x -> x.getString("id"), x -> x)));
        apis.put("discovery", r -> data("discovery", page(s.discoveries.values().stream().sorted(Store.NEWEST).collect(Collectors.toList()),
                r, d -> d.getString("id"), d -> {
                    JSONObject v = d.clone();
                    v.remove("pv");
                    return v;
                })));
        apis.put("discovery/pv", r -> {
            JSONObject d = s.discoveries.get(r.need("discoveryId"));
            if (d == null) throw new ApiError(-1, "no such discovery");
            d.put("pv", d.getIntValue("pv") + 1);
            return data("pv", d.getIntValue("pv"));
        });

        // posts and replies
        apis.put("post", r -> {
            String content = r.need("content");
            JSONObject p = data("id", s.newId(), "userId", r.userId, "title", r.raw("title"), "content", content,
                    "gameIds", r.list("gamesId").stream().filter(s.games::containsKey).collect(Collectors.toCollection(JSONArray::new)),
                    "tags", new JSONArray(new ArrayList<>(r.list("tags"))), "votes", new JSONArray(), "devotes", new JSONArray(),
                    "at", new JSONArray(), "createTime", s.now());
            if ("weibo".equals(r.get("share"))) p.put("sharedTo", "weibo");
            addTags(r.list("tags"));
            s.posts.put(p.getString("id"), p);
            s.feedEvents.add(s.event("4", r.userId, p.getLongValue("createTime")).fluentPut("postId", p.getString("id")));
            return data("id", p.getString("id"), "post", s.postView(p, r.userId, false));
        });
        apis.put("post/get", r -> data("post", s.postView(post(r.need("postId")), r.userId, false)));
        apis.put("post/update", r -> {
            JSONObject p = post(r.need("postId"));
            if (!r.userId.equals(p.getString("userId"))) throw new ApiError(-1, "not your post");
            if (r.raw("title") != null) p.put("title", r.raw("title"));
            if (r.get("content") != null) p.put("content", r.get("content"));
            if (r.params.containsKey("gamesId"))
                p.put("gameIds", r.list("gamesId").stream().filter(s.games::containsKey).collect(Collectors.toCollection(JSONArray::new)));
            if (r.params.containsKey("tags")) {
                p.put("tags", new JSONArray(new ArrayList<>(r.list("tags"))));
                addTags(r.list("tags"));
            }
            p.put("updateTime", s.now());
            return data("id", p.getString("id"), "post", s.postView(p, r.userId, false));
        });
        apis.put("post/del", r -> {
            JSONObject p = post(r.need("postId"));
            if (!r.userId.equals(p.getString("userId")) && !r.userId.equals(s.topPost(p).getString("userId")))
                throw new ApiError(-1, "not your post");
            List<String> gone = new ArrayList<>(List.of(p.getString("id")));
            for (int i = 0; i < gone.size(); i++)
                for (JSONObject c : s.children(gone.get(i))) gone.add(c.getString("id"));
            gone.forEach(s.posts::remove);
            return data();
        });
        apis.put("post/replies", r -> {
            JSONObject p = post(r.need("postId"));
            return data("replies", page(s.children(p.getString("id")), r, c -> c.getString("id"),
                    c -> s.postView(c, r.userId, isTop(p))));
        });
        apis.put("reply", r -> {
            JSONObject parent = post(r.need("postId"));
            int number = s.children(parent.getString("id")).stream().mapToInt(c -> c.getIntValue("number")).max().orElse(0) + 1;
            JSONObject c = data("id", s.newId(), "parentId", parent.getString("id"), "userId", r.userId, "content", r.need("content"),
                    "number", number, "votes", new JSONArray(), "devotes", new JSONArray(), "tags", new JSONArray(),
                    "gameIds", new JSONArray(), "at", new JSONArray(), "createTime", s.now());
            String at = r.get("at") != null && s.users.containsKey(r.get("at")) ? r.get("at") : null;
            if (at != null) Store.arr(c, "at").add(at);
            s.posts.put(c.getString("id"), c);
            JSONObject top = s.topPost(parent);
            if (isTop(parent)) s.message(parent.getString("userId"), r.userId, "newPost", parent.getString("id"), "回复了你的帖子", top);
            else s.message(parent.getString("userId"), r.userId, "postReply", parent.getString("id"), "回复了你", parent);
            if (at != null && !at.equals(parent.getString("userId")))
                s.message(at, r.userId, "postReply", isTop(parent) ? c.getString("id") : parent.getString("id"), "回复了你", parent);
            return data("id", c.getString("id"), "post", s.postView(c, r.userId, false));
        });
        apis.put("post/vote", r -> vote(r, true, false));
        apis.put("post/devote", r -> vote(r, false, true));
        apis.put("post/cancel/vote", r -> vote(r, false, false));
        apis.put("post/votes", r -> data("votes", userPage(r, Store.strings(post(r.need("postId")), "votes"))));
        apis.put("post/get/by/user", r -> {
            String uid = r.get("userId") != null ? r.get("userId") : r.userId;
            return data("posts", postPage(r, p -> isTop(p) && uid.equals(p.getString("userId"))));
        });
        apis.put("post/reply/get/by/user", r -> {
            String uid = r.get("userId") != null ? r.get("userId") : r.userId;
            return data("posts", postPage(r, p -> !isTop(p) && uid.equals(p.getString("userId"))));
        });
        apis.put("post/get/by/game", r -> {
            String gid = r.need("gameId");
            return data("posts", postPage(r, p -> isTop(p) && Store.strings(p, "gameIds").contains(gid)));
        });
        apis.put("post/get/by/tag", r -> {
            String tag = r.need("tag");
            return data("posts", postPage(r, p -> isTop(p) && Store.strings(p, "tags").contains(tag)));
        });
        apis.put("post/get/by/tag/game", r -> {
            // gameId: one id or a csv of them ("12,34,"); a post of any of them counts, none given means all
            String tag = r.need("tag");
            List<String> gids = r.list("gameId");
            return data("posts", postPage(r, p -> isTop(p) && Store.strings(p, "tags").contains(tag)
                    && (gids.isEmpty() || Store.strings(p, "gameIds").stream().anyMatch(gids::contains))));
        });
        apis.put("report/type", r -> data("reporttype", new JSONArray(new ArrayList<>(s.reportTypes))));
        apis.put("report", r -> {
            post(r.need("postId"));
            s.reports.add(data("id", s.newId(), "userId", r.userId, "postId", r.get("postId"), "type", r.need("type"), "createTime", s.now()));
            return data();
        });
        apis.put("cc/get", r -> {
            String vid = r.need("videoid");
            String status = s.videos.get(vid);
            if (status == null) status = s.posts.values().stream().flatMap(p -> Store.sections(p).stream())
                    .anyMatch(o -> vid.equals(((JSONObject) o).getString("video_src"))) ? "OK" : "FAIL";
            return data("status", status);
        });

        // messages
        apis.put("message", r -> data("messages", page(s.messages.values().stream().filter(m -> r.userId.equals(m.getString("userId")))
                .sorted(Store.NEWEST).collect(Collectors.toList()), r, m -> m.getString("id"), s::messageView)));
        apis.put("message/read", r -> {
            JSONObject m = s.messages.get(r.need("msgId"));
            if (m == null || !r.userId.equals(m.getString("userId"))) throw new ApiError(-1, "no such message");
            m.put("read", true);
            return data();
        });
        apis.put("message/count", r -> data("count", (int) s.messages.values().stream()
                .filter(m -> r.userId.equals(m.getString("userId")) && !m.getBooleanValue("read")).count()));
    }
}
