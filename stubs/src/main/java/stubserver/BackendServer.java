// Stands in for the app's backend (login, user, task, POI and upload hosts): one in-memory HTTP server on 127.0.0.1.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Settings (system properties): stub.port (main only, default 8080), stub.lat / stub.lng (where tasks are seeded),
 * stub.dir (upload folder, default a temp folder), stub.version (latest app version code, default 44).
 * Every path is matched after the host, with any leading "bs-mgr-app/" dropped; the token comes in header "token".
 */
public class BackendServer {
    static final Gson GSON = new Gson();
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] USER_TEXT = {"avatar", "btId", "certificate", "email", "gender", "idCard", "idCardBackend",
            "idCardFrontend", "idCardInhand", "jobKind", "level", "nativePlace", "pcc", "pccCode", "phone", "qq",
            "realName", "registerTime", "roleCode", "roleTitle", "userName", "userType"}; // wxName only once bound
    static final String[] ID_CARD = {"idCard", "realName", "idCardBackend", "idCardFrontend", "idCardInhand"};

    static class Task {
        String pid, name, boundary = "", deadline;
        int type, price, cycle = 3;
        double lat, lng;
        List<String> links = new ArrayList<>();
        Order order;
    }

    static class Order {
        long id;
        Task task;
        Map<String, Object> user;
        int status = 39, settlePrice;
        String takeTime, endTime, commitTime;
        List<String> tracks = new ArrayList<>();
        JsonElement fees;
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File dir;
    private final String base, version;
    private String apkMd5;
    private final Random rnd = new Random();
    private final Map<String, String> codes = new HashMap<>(), sms = new HashMap<>();
    /**
     * All users, tokens and WeChat bindings live only in these maps and are lost when the server
     * stops. A user's map is shared, so an edit made through one token shows through every token
     * and wx entry for that user.
     */
    private final Map<String, Map<String, Object>> users = new HashMap<>(), tokens = new HashMap<>(), wx = new HashMap<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private int nextUser = 1001, nextFile = 1;
    private long nextOrder = 100001;

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("stub.port", 8080));
        Thread.currentThread().join();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        String d = System.getProperty("stub.dir");
        dir = d != null ? new File(d) : Files.createTempDirectory("stubserver").toFile();
        version = System.getProperty("stub.version", "44"); // 44 = the app's BuildConfig.VERSION_CODE
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        base = "http://127.0.0.1:" + getPort() + "/";
        seed(Double.parseDouble(System.getProperty("stub.lat", "39.9087")), Double.parseDouble(System.getProperty("stub.lng", "116.3975")));
        // The served app package is this short text, not an installable APK; apkMd5 is taken over
        // the same bytes, so a checksum of the download matches.
        byte[] apk = ("crowdsourcing app, version code " + version).getBytes(UTF_8);
        save("app/crowdsourcing-" + version + ".apk", apk);
        try {
            apkMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        System.out.println("BackendServer listening on " + base + " (uploads in " + dir + ")");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    /** The last code sent to this phone, as the SMS would show it. */
    public synchronized String lastCode(String phone) {
        return sms.get(phone);
    }

    /** Logs the phone in (creating the user on first use) as the app's code login does; returns the token. */
    public synchronized String login(String phone) {
        return newToken(users.computeIfAbsent(phone, this::newUser));
    }

    /** A copy of the user's profile as users/self answers it, or null. */
    public synchronized Map<String, Object> user(String phone) {
        return users.containsKey(phone) ? new LinkedHashMap<>(users.get(phone)) : null;
    }

    /** The order's status (39 claimed, 40 committed, 70 settled), or null when there is no such order (released). */
    public synchronized Integer orderStatus(long orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : o.status;
    }

    /** Audits and pays the user's committed orders (40 -> 70, task price plus receipts); returns how many. */
    public synchronized int settle(String phone) {
        int n = 0;
        for (Order o : orders.values()) {
            if (o.status != 40 || !o.user.get("phone").equals(phone)) continue;
            double fees = 0;
            if (o.fees != null && o.fees.isJsonArray()) for (JsonElement f : o.fees.getAsJsonArray()) fees += num(f.getAsJsonObject(), "reimbursementAmount");
            // reimbursementAmount is scaled by 100 before it is added: price 1500 with receipts
            // 12.5 and 3 gives 1500 + round(15.5 × 100) = 3050.
            o.settlePrice = o.task.price + (int) Math.round(fees * 100);
            o.status = 70;
            n++;
        }
        return n;
    }

    /** The folder uploads are kept in (served under /stub-files/). */
    public File getDir() {
        return dir;
    }

    // ---- seed: road tasks (boundary + links inside it) and POI tasks within 150 m of the place

    private void seed(double lat, double lng) throws IOException {
        double[][] road = {{0.010, 0.010}, {-0.010, 0.012}, {0.015, -0.010}};
        for (int i = 0; i < road.length; i++) {
            Task t = task("R" + (1001 + i), "道路任务" + (i + 1), i == 1 ? 2 : 1, lat + road[i][0], lng + road[i][1], 1500 + 500 * i);
            double a = t.lat, o = t.lng, d = 0.004;
            t.boundary = pts(o - d, a - d, o + d, a - d, o + d, a + d, o - d, a + d);
            t.links.add(pts(o - 0.003, a, o - 0.001, a + 0.0002, o + 0.001, a, o + 0.003, a - 0.0002));
            t.links.add(pts(o, a - 0.003, o + 0.0002, a, o, a + 0.003));
        }
        double[][] poi = {{0.0005, 0.0003}, {-0.0004, 0.0006}, {0.0002, -0.0007}};
        for (int i = 0; i < poi.length; i++) {
            task("P" + (2001 + i), "POI任务" + (i + 1), 100, lat + poi[i][0], lng + poi[i][1], 300 + 100 * i);
            // Each POI task's earlier photo is a 64×48 JPEG of one fixed colour.
            save("poi/P" + (2001 + i) + ".jpg", photo(0x406080 * (i + 1))); // its earlier photo (picUrl)
        }
    }

    // a small JPEG of one colour
    static byte[] photo(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private Task task(String pid, String name, int type, double lat, double lng, int price) {
        Task t = new Task();
        t.pid = pid; t.name = name; t.type = type; t.lat = Math.round(lat * 1e6) / 1e6; t.lng = Math.round(lng * 1e6) / 1e6; t.price = price;
        t.deadline = time(7);
        tasks.put(pid, t);
        return t;
    }

    static String pts(double... v) {
        StringJoiner j = new StringJoiner(";");
        for (int i = 0; i < v.length; i += 2) j.add(String.format(Locale.ROOT, "%.6f,%.6f", v[i], v[i + 1]));
        return j.toString();
    }

    // metres between two points (equirectangular, good enough at city scale)
    static double dist(double lat1, double lng1, double lat2, double lng2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    static String time(int plusDays) {
        return LocalDateTime.now().plusDays(plusDays).format(FMT);
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String p = ex.getRequestURI().getPath().replaceFirst("^/+", "").replaceFirst("^(bs-mgr-app/)+", "");
            int f = p.indexOf("stub-files/");
            if (f >= 0) {
                serve(ex, p.substring(f + 11));
                return;
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            Object out;
            // All routing runs under the server's single lock, so requests touch the maps one at a
            // time even on the cached pool; body reading and file serving stay outside it.
            synchronized (this) {
                try {
                    out = route(p, ex, raw, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
                } catch (Exception e) {
                    e.printStackTrace();
                    out = res(500, "服务器错误：" + e, null);
                }
            }
            // Errors also go out as HTTP 200; only the envelope's code and success fields tell
            // them apart.
            send(ex, 200, "application/json;charset=utf-8", GSON.toJson(out).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void serve(HttpExchange ex, String rel) throws IOException {
        if (rel.startsWith("links/")) {
            Task t;
            synchronized (this) {
                t = tasks.get(rel.substring(6).replace(".json", ""));
            }
            if (t != null) {
                send(ex, 200, "application/json;charset=utf-8", GSON.toJson(linkPackage(t)).getBytes(UTF_8));
                return;
            }
        }
        File file = new File(dir, rel);
        // A rel containing ".." gets 404, as does a folder or a missing file.
        if (rel.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            return;
        }
        String type = rel.endsWith(".jpg") ? "image/jpeg" : rel.endsWith(".json") || rel.endsWith(".txt") ? "text/plain;charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** One envelope for every dialect: login/user readers take code 0 + message, task readers code 200 + success + desc. */
    static Map<String, Object> res(int code, String desc, Object data) {
        String now = time(0);
        return m("code", code, "success", code == 0 || code == 200, "desc", desc, "message", desc, "data", data,
                "errTrace", "", "timeStamp", now, "timestamp", now);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private Object route(String p, HttpExchange ex, byte[] raw, String ct) throws IOException {
        JsonObject b = params(ex.getRequestURI().getRawQuery(), raw, ct);
        // Tokens never expire here: userCheck accepts any token still in the map, and only
        // user/logout removes one.
        String token = ex.getRequestHeaders().getFirst("token");
        // paths that need no token
        if (p.startsWith("bs-login/access/userCheck/"))
            return tokens.containsKey(p.substring(26)) ? res(0, "ok", "ok") : res(401, "登录失效，请重新登录", null);
        if (p.startsWith("bs-login/login/app/wxLogin/")) {
            Map<String, Object> u = wx.get(p.substring(27));
            return u == null ? res(1005, "微信未绑定手机号", null) : res(0, "ok", newToken(u));
        }
        switch (p) {
            case "bs-login/access/code": {
                String phone = str(b, "phone");
                if (!phone.matches("\\d{11}")) return res(400, "手机号格式错误", null);
                // Any six-digit code, zero-padded. It has no expiry and no attempt limit, and a
                // new request replaces the old one.
                String code = String.format("%06d", rnd.nextInt(1000000));
                codes.put(phone, code);
                sms.put(phone, code);
                System.out.println("[SMS] " + phone + " 验证码 " + code);
                return res(0, "验证码已发送", null);
            }
            case "bs-login/login/app/verify": {
                String phone = str(b, "phone"), code = str(b, "code");
                // An empty code never matches. The code is removed only after it succeeds, so each
                // code logs in once.
                if (code.isEmpty() || !code.equals(codes.get(phone))) return res(1001, "验证码错误", null);
                codes.remove(phone);
                return res(0, "ok", login(phone));
            }
            case "bs-store/stores/files": {
                Map<String, Object> parts = multipart(raw, ct);
                if (!(parts.get("file") instanceof Object[])) return res(400, "缺少文件", null);
                Object[] file = (Object[]) parts.get("file");
                return res(200, "ok", List.of(save("store/" + nextFile++ + "/" + seg((String) file[0]), (byte[]) file[1])));
            }
            case "bs-mgr-web/files": {
                Map<String, Object> parts = multipart(raw, ct);
                if (!(parts.get("image") instanceof Object[])) return res(400, "缺少文件", null);
                Object[] file = (Object[]) parts.get("image");
                String name = (String) parts.getOrDefault("fileName", ""), type = (String) parts.getOrDefault("fileType", "");
                // Example: fileName "a" and fileType "jpg" give "a.jpg"; an empty fileName falls
                // back to the upload's own filename and ignores fileType.
                name = name.isEmpty() ? (String) file[0] : type.isEmpty() ? name : name + "." + type;
                String rel = "files/" + seg((String) parts.get("taskID")) + "/" + seg((String) parts.get("orderID")) + "/"
                        + seg((String) parts.get("groupID")) + "/" + seg(name);
                return res(200, "ok", save(rel, (byte[]) file[1]));
            }
        }
        Map<String, Object> user = token == null ? null : tokens.get(token);
        if (user == null) return res(401, "登录失效，请重新登录", null);
        switch (p) {
            case "bs-user/users/self":
                return res(0, "ok", user);
            case "bs-user/users/idCard":
                // Only emptiness is checked: any idCard text is accepted, and all five fields are
                // copied, blanks included.
                if (str(b, "idCard").isEmpty() || str(b, "realName").isEmpty()) return res(400, "请填写姓名和身份证号", null);
                for (String k : ID_CARD) user.put(k, str(b, k));
                return res(0, "认证成功", "ok");
            case "bs-user/wx/app/wxBinding": {
                String union = str(b, "unionid");
                if (union.isEmpty()) return res(400, "缺少unionid", null);
                if (wx.containsKey(union) && wx.get(union) != user) return res(1006, "该微信已绑定其他账号", null);
                wx.values().remove(user);
                wx.put(union, user);
                user.put("wxName", str(b, "nickname").isEmpty() ? "微信用户" : str(b, "nickname"));
                return res(0, "绑定成功", "ok");
            }
            case "user/logout":
                tokens.remove(token);
                return res(0, "ok", null);
            case "user/finish_count": {
                int n = 0, sum = 0;
                for (Order o : orders.values()) if (o.user == user && o.status == 70) { n++; sum += o.settlePrice; }
                return res(200, "ok", m("finish_count", n, "price_sum", sum));
            }
            case "app/appVersion":
                return res(200, "ok", m("id", 1, "version", version, "content", "版本 " + version, "md5", apkMd5,
                        "url", base + "stub-files/app/crowdsourcing-" + version + ".apk", "createTime", time(0), "updateTime", time(0)));
            case "app/taskHall":
                return res(200, "ok", hall(b, false));
            case "api/bqx/taskHall":
                return res(200, "ok", hall(b, true));
            case "app/taskDetail": {
                Task t = tasks.get(str(b, "pid"));
                if (t == null || t.type == 100) return res(400, "任务不存在", null);
                // Example: 2,345 m away gives emptyPrice 234; with no lat sent, the distance is 0.
                double away = b.has("lat") ? dist(num(b, "lat"), num(b, "lng"), t.lat, t.lng) : 0;
                return res(200, "ok", m("pid", t.pid, "boundary", t.boundary, "taskPrice", t.price, "taskLevelPrice", t.price / 5,
                        "rewardPrice", t.price / 10, "emptyPrice", (int) (away / 10), "endTime", t.deadline)); // empty run: 1 fen per 10 m
            }
            case "app/acceptTask":
            case "api/bqx/took": {
                boolean poi = p.startsWith("api");
                Task t = tasks.get(str(b, "pid"));
                // The POI dialect reports these failures as 500 and the road dialect as 400; a
                // task of the other kind counts as missing.
                if (t == null || (t.type == 100) != poi) return res(poi ? 500 : 400, "任务不存在", null);
                if (t.order != null) return res(poi ? 500 : 400, "任务已被领取", null);
                Order o = new Order();
                // The end time is the task's cycle in days after the claim, which is 3 days for
                // every seeded task.
                o.id = nextOrder++; o.task = t; o.user = user; o.takeTime = time(0); o.endTime = time(t.cycle);
                t.order = o;
                orders.put(o.id, o);
                if (poi) return res(200, "领取成功", m("orderId", o.id, "retCode", 0, "msg", "ok"));
                return res(200, "领取成功", m("pid", t.pid, "pkgOrderId", o.id, "pkgUrl", base + "stub-files/links/" + t.pid + ".json",
                        "endTime", o.endTime, "linkInfoTrackList", t.links, "result", true, "retCode", 0, "userMsg", "领取成功", "debugMsg", ""));
            }
            case "api/bqx/taskDetail": {
                Task t = tasks.get(str(b, "pid"));
                if (t == null || t.type != 100) return res(400, "任务不存在", null);
                // orderId and takeTime are shown only to the user holding the claim; others see
                // null, but still see state 10.
                Order o = t.order != null && t.order.user == user ? t.order : null;
                return res(200, "ok", m("id", Integer.parseInt(t.pid.substring(1)), "pid", t.pid, "sourceId", t.pid, "packageName", t.name,
                        "state", t.order == null ? 2 : 10, "taskType", t.type, "planName", "", "province", "", "city", "", "adCode", "",
                        "taskPrice", t.price, "lng", t.lng, "lat", t.lat, "picUrl", base + "stub-files/poi/" + t.pid + ".jpg", "collectCycle", t.cycle, "deadLine", t.deadline,
                        "userList", "", "awardReason", "", "awardOperator", "", "releaseReason", "", "uid", String.valueOf(user.get("id")),
                        "orderId", o == null ? null : String.valueOf(o.id), "takeTime", o == null ? null : o.takeTime));
            }
            case "app/userTaskList":
            case "api/bqx/userTaskList": {
                boolean poi = p.startsWith("api");
                List<Object> list = new ArrayList<>();
                for (Order o : orders.values()) {
                    if (o.user != user || (o.task.type == 100) != poi || b.has("orderStatus") && num(b, "orderStatus") != o.status) continue;
                    list.add(m("pkgName", o.task.name, "orderId", o.id, "orderStatus", o.status, "orderTime", o.takeTime, "pid", o.task.pid,
                            "taskPrice", o.task.price, "taskType", o.task.type, "validTime", o.endTime, "settlePrice", o.settlePrice));
                }
                int size = b.has("pageSize") ? (int) num(b, "pageSize") : 10, page = b.has("pageNum") ? (int) num(b, "pageNum") : 1;
                // Example: with 12 orders and pageSize 10, pageNum 2 gives the last two; pageNum 3
                // gives an empty page, not an error.
                int from = Math.min(list.size(), Math.max(0, (page - 1) * size));
                return res(200, "ok", list.subList(from, Math.min(list.size(), from + size)));
            }
            case "app/startRecord": // the app names no order: the token's user starts recording on a claimed order of theirs
                for (Order o : orders.values()) if (o.user == user && o.status == 39) return res(200, "ok", true);
                return res(400, "订单不存在", false);
            case "app/uploadTrack":
            case "app/orderCommit":
            case "app/cancelTask":
            case "api/bqx/commit":
            case "api/bqx/cancel": {
                // A missing orderId gives NaN, which casts to 0. No order has id 0, so the request
                // reads as not found.
                Order o = orders.get((long) num(b, "orderId"));
                if (o == null || o.user != user || b.has("pid") && !o.task.pid.equals(str(b, "pid"))) return res(400, "订单不存在", false);
                if (o.status != 39) return res(400, "订单已提交", false);
                if (p.endsWith("cancel") || p.endsWith("cancelTask")) {
                    orders.remove(o.id);
                    o.task.order = null;
                    return res(200, "任务释放成功", true);
                }
                // Track URLs are only recorded; nothing fetches or checks them.
                if (b.has("trackUrl")) o.tracks.add(str(b, "trackUrl"));
                if (p.endsWith("ommit")) { // orderCommit, commit
                    o.status = 40;
                    o.commitTime = time(0);
                    o.fees = b.get("reimbursementList");
                }
                return res(200, "ok", true);
            }
        }
        return res(404, "未知接口 " + p, null);
    }

    private List<Object> hall(JsonObject b, boolean poi) {
        double x1 = num(b, "top_left_loc_x", "topLeftLocX"), x2 = num(b, "bottom_right_loc_x", "bottomRightLocX"),
                y1 = num(b, "top_left_loc_y", "topLeftLocY"), y2 = num(b, "bottom_right_loc_y", "bottomRightLocY");
        Set<Integer> types = new HashSet<>();
        if (b.has("taskTypeList") && b.get("taskTypeList").isJsonArray()) for (JsonElement e : b.getAsJsonArray("taskTypeList")) types.add(e.getAsInt());
        List<Object> out = new ArrayList<>();
        for (Task t : tasks.values()) {
            // a claimed road task leaves the hall; a claimed POI task stays as state 10 (the app hides it unless "show claimed")
            if ((t.type == 100) != poi || t.order != null && !poi || !types.isEmpty() && !types.contains(t.type)) continue;
            // If any corner is missing, the sum is NaN and every task passes the box test.
            if (!Double.isNaN(x1 + x2 + y1 + y2) && (t.lng < Math.min(x1, x2) || t.lng > Math.max(x1, x2) || t.lat < Math.min(y1, y2) || t.lat > Math.max(y1, y2)))
                continue;
            out.add(m("pid", t.pid, "pkgName", t.name, "taskPosX", t.lng, "taskPosY", t.lat, "taskPrice", t.price, "taskType", t.type,
                    "state", t.order == null ? 2 : 10, "endTime", t.deadline, "description", "", "collectCycle", t.cycle,
                    "boundary", poi ? null : t.boundary));
        }
        return out;
    }

    // the road link package, as LinkDownloadService reads it (TaskLinkData)
    private Map<String, Object> linkPackage(Task t) {
        List<Object> bound = new ArrayList<>(), info = new ArrayList<>();
        for (String pt : t.boundary.split(";")) {
            String[] v = pt.split(",");
            bound.add(m("lat", Double.valueOf(v[1]), "lng", Double.valueOf(v[0])));
        }
        double mile = 0;
        for (int i = 0; i < t.links.size(); i++) {
            String[] pts = t.links.get(i).split(";");
            for (int j = 1; j < pts.length; j++) {
                String[] a = pts[j - 1].split(","), c = pts[j].split(",");
                mile += dist(Double.parseDouble(a[1]), Double.parseDouble(a[0]), Double.parseDouble(c[1]), Double.parseDouble(c[0]));
            }
            info.add(m("ext_id", t.pid + "-" + (i + 1), "task_id", t.pid, "is_collect", 0, "lane_num", "2", "link_attributes", "",
                    "link_id", t.pid + "L" + (i + 1), "link_level", "4", "road_id", t.pid + "R" + (i + 1), "track", t.links.get(i),
                    "maxLat", 0, "maxLng", 0, "minLat", 0, "minLng", 0, "uflag", "0"));
        }
        return m("boundary", bound, "city", "", "collect_standard", "", "lat", t.lat, "lng", t.lng, "name", t.name, "pid", t.pid,
                "province", "", "task_info", info, "task_mile", (int) mile);
    }

    private Map<String, Object> newUser(String phone) {
        Map<String, Object> u = new LinkedHashMap<>();
        for (String k : USER_TEXT) u.put(k, "");
        u.put("id", nextUser++);
        u.put("age", 0);
        u.put("phone", phone);
        u.put("userName", phone);
        u.put("registerTime", time(0));
        return u;
    }

    private String newToken(Map<String, Object> user) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, user);
        return t;
    }

    private String save(String rel, byte[] data) throws IOException {
        File f = new File(dir, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return base + "stub-files/" + rel;
    }

    static String seg(String s) {
        // Example: "../a b.jpg" becomes ".._a_b.jpg" and then "__a_b.jpg"; null or empty gives
        // "_".
        return s == null || s.isEmpty() ? "_" : s.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "_");
    }

    // ---- request parsing: query + form or JSON body; multipart parts (name -> text, or {filename, bytes})

    static JsonObject params(String query, byte[] raw, String ct) {
        JsonObject o = new JsonObject();
        String s = new String(raw, UTF_8).trim();
        // A JSON body wins over a form body. Query parameters are added last and overwrite body
        // keys of the same name.
        if (s.startsWith("{")) o = JsonParser.parseString(s).getAsJsonObject();
        else if (!ct.contains("multipart")) form(s, o);
        form(query, o);
        return o;
    }

    static void form(String s, JsonObject o) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            o.addProperty(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
    }

    static String str(JsonObject b, String k) {
        return b.has(k) && !b.get(k).isJsonNull() ? b.get(k).getAsString() : "";
    }

    static double num(JsonObject b, String... keys) {
        for (String k : keys) if (!str(b, k).isEmpty()) return Double.parseDouble(str(b, k));
        return Double.NaN;
    }

    static Map<String, Object> multipart(byte[] raw, String ct) {
        Map<String, Object> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) return parts;
        byte[] sep = ("--" + bm.group(1)).getBytes(UTF_8), end = "\r\n\r\n".getBytes(UTF_8);
        int i = indexOf(raw, sep, 0);
        while (i >= 0) {
            // h skips the CRLF after the boundary line; the part body ends two bytes before the
            // next boundary, which drops the CRLF in front of it.
            int h = i + sep.length + 2, e = indexOf(raw, end, h), n = e < 0 ? -1 : indexOf(raw, sep, e);
            if (n < 0) break;
            String head = new String(raw, h, e - h, UTF_8), name = attr(head, "name"), file = attr(head, "filename");
            byte[] data = Arrays.copyOfRange(raw, e + 4, n - 2);
            if (name != null) parts.put(name, file == null ? new String(data, UTF_8) : new Object[]{file, data});
            i = n;
        }
        return parts;
    }

    static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
