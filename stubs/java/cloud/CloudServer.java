/*
 * Replacement for the cloud server that the app talks to (http/RequestServices), which can't be had.
 * A small in-memory server on the JDK's HTTP server and fastjson, with the logic read off the app's
 * callers: accounts, sign-in sessions (cookie), cameras and their power state from the data file
 * (stubs/cameras.csv or the system property cameras.file), binding and sharing, messages,
 * notification switches, app version, banner, cloud products, cloud storage and files, bills.
 * Stand-ins inside it: the SMS and mail gateways print the codes on the console; the push gateway
 * prints each push; payment is not rebuilt, so bills stay PAYING (only a test may set a bill's
 * payStatus to PAID in the public bills map). Every API answer is HTTP 200 with a JSON object
 * holding code (0 = success), msg and message.
 * A camera (its stand-in, or a person with curl) reports an event with
 * POST /device/event {"did":"10001","password":"123456","type":"ALARM_BELL"}.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public final class CloudServer {

    static final String COOKIE = "SESSION";
    static final long CODE_LIFE = 10 * 60_000L;
    static final int MAX_FAILS = 5;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final Map<String, Integer> COLOURS = Map.of("ALARM_BELL", 0xF5A623, "ALARM_PIR", 0xD0021B,
            "ALARM_LOW_POWER", 0x9B9B9B, "ALARM_PROTECT", 0x9013FE);

    // The state. Requests are served one at a time while holding this object's lock; a test that
    // changes the state from its own thread does so inside synchronized (server) { ... }.
    /** account (phone or e-mail) → {account, password (md5 hex or null), wechat, facebook, notify, fails, tokens {xg, mi}} */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    /** did → {did, password, model, online, cloudOn, files: [{kind, date, name, url, size, snapShot}]} */
    public final Map<String, JSONObject> cameras = new LinkedHashMap<>();
    /** {id, account, did, name, isAdmin, notify, wechatNotify} */
    public final List<JSONObject> bindings = new ArrayList<>();
    /** {id, account, deviceId, type, time (epoch seconds), status, cloudPicPath} */
    public final List<JSONObject> messages = new ArrayList<>();
    /** billId → {billId, account, did, priceId, money, loopDay, fileType, days, payStatus, createTime, payChannel, cloudRegion} */
    public final Map<Integer, JSONObject> bills = new LinkedHashMap<>();
    public final JSONArray products = new JSONArray();
    public final JSONArray banners = new JSONArray();
    /** The newest app version the server offers (the app is 36); main's console changes it with "version N". */
    public volatile int appVersion = 36;

    final Map<String, JSONObject> codes = new HashMap<>();        // account → {code, expires}
    final Map<String, String> sessions = new HashMap<>();         // cookie value → account
    final Map<String, String[]> verifyTokens = new HashMap<>();   // verifyToken → {wechat|facebook, identity}
    final Map<String, String[]> shareCodes = new HashMap<>();     // share code → {did, admin account}
    final Map<String, byte[]> files = new HashMap<>();            // path under /files/ → bytes
    final Random random = new Random();
    int nextId = 1;
    private HttpServer http;

    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static CloudServer start(int port) throws IOException {
        CloudServer s = new CloudServer();
        s.loadCameras(Path.of(System.getProperty("cameras.file", "stubs/cameras.csv")));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.products.add(product(1, 9.9, 7, "PIC", 0, 9.9));
        s.products.add(product(2, 19.9, 7, "PIC_VIDEO", 1, 14.9));
        s.products.add(product(3, 29.9, 30, "PIC_VIDEO", 0, 29.9));
        s.banners.add(s.put("banner/1.jpg", jpeg(0x50E3C2)));
        s.banners.add(s.put("banner/2.jpg", jpeg(0x1F3A93)));
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last verification code sent to a phone number or e-mail address, or null. */
    public synchronized String lastCode(String account) {
        JSONObject c = codes.get(account);
        return c == null ? null : c.getString("code");
    }

    public static void main(String[] args) throws IOException {
        CloudServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("cloud server listening on http://127.0.0.1:" + s.getPort()
                + "/  (type \"version N\" to offer app version N)");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 2 && w[0].equals("version")) {
                s.appVersion = Integer.parseInt(w[1]);
                System.out.println("app version offered: " + s.appVersion);
            }
        }
    }

    private void loadCameras(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] f = line.trim().split("\\s*,\\s*");
            if (line.isBlank() || line.trim().startsWith("#") || f.length < 4) continue;
            cameras.put(f[0], new JSONObject(true).fluentPut("did", f[0]).fluentPut("password", f[1])
                    .fluentPut("model", f[2]).fluentPut("online", Integer.parseInt(f[3])).fluentPut("cloudOn", true)
                    .fluentPut("files", new JSONArray()));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (path.startsWith("/files/")) {
            synchronized (this) {
                out = files.get(path.substring(7));
            }
            type = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".mjpeg") ? "video/x-motion-jpeg"
                    : "application/vnd.android.package-archive";
            if (out == null) {
                out = new byte[0];
                status = 404;
            }
        } else {
            JSONObject res;
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object req = body.isBlank() ? new JSONObject() : JSON.parse(body);
                synchronized (this) {
                    res = dispatch(ex, path.substring(Math.max(0, path.indexOf("/bizweb/"))), req);
                }
            } catch (Refusal r) {
                res = err(r.code, r.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = err(500, "server error");
            }
            out = res.toJSONString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";\\s*"))
                if (c.startsWith(COOKIE + "=")) return c.substring(COOKIE.length() + 1);
        return null;
    }

    private JSONObject dispatch(HttpExchange ex, String path, Object raw) {
        JSONObject in = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject();
        String token = session(ex);
        String me = token == null ? null : sessions.get(token);
        if (path.equals("/bizweb/app/include/logout")) {
            if (token != null) sessions.remove(token);
            return ok();
        }
        if (path.contains("/include/") && me == null) return err(1000, "not signed in or signed in elsewhere");
        switch (path) {
            case "/device/event": return event(in);
            // codes and accounts
            case "/bizweb/app/exclude/Verifycode": // an account given as phonenumber may be an e-mail address (FindPwdActivity)
                return sendCode(in.getString("phonenumber"), isEmail(in.getString("phonenumber")));
            case "/bizweb/app/exclude/emailVerifycode": return sendCode(in.getString("email"), true);
            case "/bizweb/app/exclude/VerifycodeCheck": return codeResult(checkCode(name(in), in.getString("verifyCode")));
            case "/bizweb/app/exclude/isUserRegister":
            case "/bizweb/app/exclude/isRegister": return isRegistered(in);
            case "/bizweb/app/exclude/register": return register(in);
            case "/bizweb/app/exclude/forgetPassword": return forgetPassword(in);
            // sign-in
            case "/bizweb/app/exclude/login": return login(ex, in);
            case "/bizweb/app/exclude/verifyLogin": return verifyLogin(ex, in);
            // The WeChat code is taken as the account's identity and is never exchanged with
            // WeChat. WeChat's OAuth codes are single-use, and a fresh one comes with each
            // sign-in. So here an account linked through one code is found again only when that
            // same code string is sent.
            case "/bizweb/wechat/exclude/wechatLogin": return thirdPartyLogin(ex, "wechat", in.getString("code"));
            case "/bizweb/facebook/exclude/facebookLogin":
                // The Facebook token is only checked for being non-blank and is never verified
                // with Facebook; whatever facebookId the request names becomes the identity.
                return thirdPartyLogin(ex, "facebook", isBlank(in.getString("token")) ? null : in.getString("facebookId"));
            case "/bizweb/wechat/exclude/wechatBindPhone": return bindPhone(ex, "wechat", in);
            case "/bizweb/facebook/exclude/facebookBindPhone": return bindPhone(ex, "facebook", in);
            // devices and sharing
            case "/bizweb/app/include/deviceList": return deviceList(me);
            case "/bizweb/app/include/getDeviceStatus": return deviceStatus(me, raw);
            case "/bizweb/app/include/bindDevice": return bindDevice(me, in);
            case "/bizweb/app/include/unBindDevice": return unbindDevice(me, in);
            case "/bizweb/app/include/genDeviceVerify": return shareCode(me, in);
            case "/bizweb/app/include/bindDeviceVerify": return bindByShareCode(me, in);
            case "/bizweb/app/include/shareByadmin": return shareByAdmin(me, in);
            case "/bizweb/app/include/getDeviceBinder": return sharedUsers(me, in);
            case "/bizweb/app/include/deleteDeviceBinder": return deleteSharedUser(me, in);
            // messages and notification switches
            case "/bizweb/app/include/msgList": return msgList(me, in);
            case "/bizweb/app/include/updatePushMsgStatus": return markRead(me, in);
            case "/bizweb/app/include/updateDeletePushMsgStatus": return clearMessages(me, in);
            case "/bizweb/app/include/getSinglePushmsg/v2": return singleMessage(me, in);
            case "/bizweb/app/include/notifyConfig": return notifyConfig(me, in);
            case "/bizweb/app/include/managerNotify": return manageNotify(me, in);
            // app, banner, products, bills
            case "/bizweb/app/exclude/appUpdate": return appUpdate();
            case "/bizweb/app/exclude/advertisement": return ok().fluentPut("list", banners);
            case "/bizweb/app/exclude/cloudProduct": return ok().fluentPut("list", products);
            case "/bizweb/app/include/pay/productTranslate": return productTranslate(me, in);
            case "/bizweb/app/include/pay/prepay": return prepay(me, in);
            case "/bizweb/app/include/pay/goonPay": return goonPay(me, in);
            case "/bizweb/app/include/pay/billRecord": return billRecord(me, in);
            case "/bizweb/app/include/pay/deleteBill": return deleteBill(me, in);
            // cloud storage
            case "/bizweb/app/include/cloudDevicePreview": return cloudPreview(me);
            case "/bizweb/app/include/cloudDevice": return cloudDevices(me);
            case "/bizweb/app/include/cloudDeviceDetail": return cloudDetail(me, in);
            case "/bizweb/app/include/cloudDeviceSwitch": return cloudSwitch(me, in);
            case "/bizweb/app/include/cloudDeviceClear": return cloudClear(me, in, in.getJSONArray("list"));
            case "/bizweb/app/include/cloudDeviceClearAll": return cloudClear(me, in, null);
            case "/bizweb/realdevice/include/cloudFile": return cloudFile(me, in);
            default: return err(1, "unknown request " + path);
        }
    }

    static JSONObject ok() {
        return err(0, "success");
    }

    static JSONObject err(int code, String msg) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("msg", msg).fluentPut("message", msg);
    }

    static JSONObject said(String msg) {
        return err(0, msg);
    }

    static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    static boolean isPhone(String s) {
        return s != null && s.matches("\\+?\\d{5,15}");
    }

    static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ---------------------------------------------------------------- codes and accounts

    /** The account a request names: phonenumber (which may also hold an e-mail address) or email. */
    static String name(JSONObject in) {
        String phone = in.getString("phonenumber");
        if (!isBlank(phone)) {
            if (!isPhone(phone) && !isEmail(phone)) throw new Refusal(1002, "invalid phone number");
            return phone;
        }
        if (!isEmail(in.getString("email"))) throw new Refusal(1031, "invalid e-mail address");
        return in.getString("email");
    }

    private JSONObject sendCode(String to, boolean mail) {
        if (mail ? !isEmail(to) : !isPhone(to)) return mail ? err(1031, "invalid e-mail address") : err(1002, "invalid phone number");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(to, new JSONObject().fluentPut("code", code).fluentPut("expires", System.currentTimeMillis() + CODE_LIFE));
        System.out.println("[" + (mail ? "mail" : "sms") + "] code for " + to + ": " + code);
        return ok();
    }

    /** 0 if the code is the unexpired one last sent to the account, 1005 if there is none, 1006 if it differs. */
    private int checkCode(String to, String code) {
        JSONObject c = codes.get(to);
        if (c == null || c.getLongValue("expires") < System.currentTimeMillis()) return 1005;
        return c.getString("code").equals(code) ? 0 : 1006;
    }

    /** Checks the code and uses it up, or refuses. */
    private void useCode(String to, String code) {
        JSONObject res = codeResult(checkCode(to, code));
        if (res.getIntValue("code") != 0) throw new Refusal(res.getIntValue("code"), res.getString("msg"));
        codes.remove(to);
    }

    static JSONObject codeResult(int code) {
        return code == 0 ? ok() : err(code, code == 1005 ? "verification code expired or not sent" : "wrong verification code");
    }

    private JSONObject account(String name) {
        JSONObject a = accounts.get(name);
        if (a == null) throw new Refusal(1003, "account not registered");
        return a;
    }

    private JSONObject newAccount(String name, String password) {
        JSONObject a = new JSONObject(true).fluentPut("account", name).fluentPut("password", password)
                .fluentPut("notify", 1).fluentPut("fails", 0);
        accounts.put(name, a);
        return a;
    }

    private JSONObject isRegistered(JSONObject in) {
        String phone = in.getString("phonenumber");
        if (!isPhone(phone)) return err(1002, "invalid phone number");
        return accounts.containsKey(phone) ? err(1009, "account already registered") : ok();
    }

    private JSONObject register(JSONObject in) {
        String name = name(in);
        if (accounts.containsKey(name)) return err(1009, "account already registered");
        useCode(name, in.getString("verifyCode"));
        newAccount(name, in.getString("password"));
        return ok();
    }

    private JSONObject forgetPassword(JSONObject in) {
        String name = name(in);
        JSONObject a = accounts.get(name);
        if (a == null) return err(1002, "account not registered"); // what the reset screens show for an unknown account
        useCode(name, in.getString("verifyCode"));
        a.fluentPut("password", in.getString("password")).put("fails", 0);
        return ok();
    }

    // ---------------------------------------------------------------- sign-in

    private JSONObject signIn(HttpExchange ex, String name, JSONObject res) {
        sessions.values().removeIf(name::equals); // one session per account: an older one gets 1000
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, name);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
        return res;
    }

    private JSONObject login(HttpExchange ex, JSONObject in) {
        String name = name(in);
        JSONObject a = account(name);
        if (a.getString("password") == null) return err(1103, "account has no password");
        if (a.getIntValue("fails") >= MAX_FAILS) return err(1030, "too many failed logins");
        if (!a.getString("password").equals(in.getString("password"))) {
            a.put("fails", a.getIntValue("fails") + 1);
            return err(1029, "wrong password");
        }
        a.put("fails", 0);
        // the push tokens this phone signed in with: the push gateway stand-in addresses them
        a.put("tokens", new JSONObject(true).fluentPut("xg", in.get("deviceToken")).fluentPut("mi", in.get("miToken")));
        return signIn(ex, name, ok());
    }

    private JSONObject verifyLogin(HttpExchange ex, JSONObject in) {
        String name = name(in);
        JSONObject a = account(name);
        useCode(name, in.getString("verifyCode"));
        a.put("fails", 0);
        return signIn(ex, name, ok());
    }

    /** The wechat code or the facebook id is the third-party identity; one not linked yet gets 1101 and a verifyToken. */
    private JSONObject thirdPartyLogin(HttpExchange ex, String kind, String identity) {
        if (isBlank(identity)) return err(1026, "authorisation failed");
        for (JSONObject a : accounts.values())
            if (identity.equals(a.getString(kind)))
                return signIn(ex, a.getString("account"), ok().fluentPut("phoneNumber", a.getString("account")));
        String token = UUID.randomUUID().toString().replace("-", "");
        verifyTokens.put(token, new String[]{kind, identity});
        return err(1101, "no phone number bound").fluentPut("verifyToken", token);
    }

    private JSONObject bindPhone(HttpExchange ex, String kind, JSONObject in) {
        String[] who = verifyTokens.get(in.getString("verifyToken"));
        if (who == null || !who[0].equals(kind)) return err(1102, "verifyToken expired");
        String phone = in.getString("phoneNumber");
        if (!isPhone(phone)) return err(1002, "invalid phone number");
        int check = checkCode(phone, in.getString("verifyCode"));
        if (check != 0) return codeResult(check);
        JSONObject a = accounts.get(phone);
        if (a != null && a.getString(kind) != null) return err(1028, "phone number already bound to another account");
        codes.remove(phone);
        verifyTokens.remove(in.getString("verifyToken"));
        (a == null ? newAccount(phone, null) : a).put(kind, who[1]);
        return signIn(ex, phone, ok().fluentPut("phoneNumber", phone));
    }

    // ---------------------------------------------------------------- devices and sharing

    private JSONObject binding(String account, String did) {
        for (JSONObject b : bindings)
            if (b.getString("account").equals(account) && b.getString("did").equals(did)) return b;
        return null;
    }

    private List<JSONObject> bindingsOf(Predicate<JSONObject> which) {
        return bindings.stream().filter(which).collect(Collectors.toList());
    }

    private JSONObject admin(String did) {
        for (JSONObject b : bindings)
            if (b.getString("did").equals(did) && b.getIntValue("isAdmin") == 1) return b;
        return null;
    }

    /** The caller's binding of the camera, or a refusal: 1021 unknown or not bound, 1011 wrong password, 1020 not admin. */
    private JSONObject bound(String me, Object did, String password, boolean asAdmin) {
        JSONObject cam = cameras.get(String.valueOf(did));
        if (cam == null) throw new Refusal(1021, "device does not exist");
        if (password != null && !cam.getString("password").equals(password)) throw new Refusal(1011, "wrong device password");
        JSONObject b = binding(me, cam.getString("did"));
        if (b == null) throw new Refusal(1021, "device not bound to this account");
        if (asAdmin && b.getIntValue("isAdmin") != 1) throw new Refusal(1020, "not the device admin");
        return b;
    }

    private void bind(String account, String did, String name, int isAdmin) {
        bindings.add(new JSONObject(true).fluentPut("id", nextId++).fluentPut("account", account).fluentPut("did", did)
                .fluentPut("name", name).fluentPut("isAdmin", isAdmin).fluentPut("notify", 1).fluentPut("wechatNotify", 0));
    }

    private int unread(String account, String did) {
        return (int) messages.stream().filter(m -> m.getString("account").equals(account)
                && m.getString("deviceId").equals(did) && m.getIntValue("status") == 0).count();
    }

    private JSONObject deviceList(String me) {
        JSONArray rows = new JSONArray();
        for (JSONObject b : bindingsOf(b -> b.getString("account").equals(me))) {
            JSONObject cam = cameras.get(b.getString("did"));
            rows.add(new JSONObject(true).fluentPut("id", b.get("id")).fluentPut("did", b.get("did"))
                    .fluentPut("name", b.get("name")).fluentPut("password", cam.get("password"))
                    .fluentPut("model", cam.get("model")).fluentPut("isAdmin", b.get("isAdmin"))
                    .fluentPut("isOnline", cam.get("online")).fluentPut("cloudSwitch", cloudSwitch(cam))
                    .fluentPut("unReadCount", unread(me, b.getString("did"))));
        }
        return rows.isEmpty() ? err(1, "no devices") : ok().fluentPut("rows", rows);
    }

    private JSONObject deviceStatus(String me, Object raw) {
        JSONArray list = new JSONArray();
        for (Object did : raw instanceof JSONArray ? (JSONArray) raw : new JSONArray()) {
            if (binding(me, String.valueOf(did)) == null) continue;
            list.add(new JSONObject().fluentPut("root", new JSONObject().fluentPut("did", Integer.parseInt(String.valueOf(did)))
                    .fluentPut("online", cameras.get(String.valueOf(did)).get("online"))
                    .fluentPut("unReadCount", unread(me, String.valueOf(did)))));
        }
        return ok().fluentPut("list", list);
    }

    /** Binds the caller as admin; the same caller binding again renames its binding. */
    private JSONObject bindDevice(String me, JSONObject in) {
        String did = in.getString("did");
        JSONObject cam = cameras.get(did);
        if (cam == null) return err(1012, "device not activated");
        if (!cam.getString("password").equals(in.getString("password"))) return err(1011, "wrong device password");
        String name = Objects.toString(in.getString("name"), "");
        JSONObject mine = binding(me, did);
        if (mine != null) {
            mine.put("name", name);
            return ok();
        }
        if (admin(did) != null) return err(1013, "device already bound by another account");
        bind(me, did, name, 1);
        return ok();
    }

    /** The admin unbinding removes every binding of the camera; a shared user removes only its own. */
    private JSONObject unbindDevice(String me, JSONObject in) {
        JSONObject b = bound(me, in.getString("did"), in.getString("password"), false);
        String did = b.getString("did");
        if (b.getIntValue("isAdmin") == 1) bindings.removeIf(x -> x.getString("did").equals(did));
        else bindings.remove(b);
        messages.removeIf(m -> m.getString("deviceId").equals(did) && binding(m.getString("account"), did) == null);
        return ok();
    }

    private JSONObject shareCode(String me, JSONObject in) {
        JSONObject b = bound(me, in.getString("did"), in.getString("password"), true);
        String code = "dowell" + UUID.randomUUID().toString().replace("-", "");
        shareCodes.put(code, new String[]{b.getString("did"), me});
        return ok().fluentPut("verifyCode", code);
    }

    /** A share code binds the scanner as a shared user while the admin who made it still owns the camera. */
    private JSONObject bindByShareCode(String me, JSONObject in) {
        String[] code = shareCodes.get(in.getString("verifyCode"));
        if (code == null) return err(1022, "invalid share code");
        JSONObject admin = admin(code[0]);
        if (admin == null) return err(1021, "device does not exist");
        if (!admin.getString("account").equals(code[1])) return err(1022, "invalid share code");
        if (binding(me, code[0]) == null) bind(me, code[0], admin.getString("name"), 0);
        return ok();
    }

    private JSONObject shareByAdmin(String me, JSONObject in) {
        JSONObject b = bound(me, in.getString("did"), in.getString("password"), true);
        String target = name(in);
        account(target);
        // the caller tells these apart by the text of msg
        if (target.equals(me)) return said("您已经拥有了该设备哦");
        if (binding(target, b.getString("did")) != null) return said("设备已经分享了哦");
        bind(target, b.getString("did"), b.getString("name"), 0);
        return said("分享成功");
    }

    private JSONObject sharedUsers(String me, JSONObject in) {
        JSONObject b = bound(me, in.getString("did"), in.getString("password"), true);
        JSONArray rows = new JSONArray();
        for (JSONObject x : bindingsOf(x -> x.getString("did").equals(b.getString("did")) && x.getIntValue("isAdmin") == 0))
            rows.add(new JSONObject().fluentPut("phonenumber", x.getString("account")));
        return ok().fluentPut("rows", rows);
    }

    private JSONObject deleteSharedUser(String me, JSONObject in) {
        JSONObject b = bound(me, in.getString("did"), in.getString("password"), true);
        String target = in.getString("phonenumber");
        account(target);
        if (!target.equals(me)) {
            bindings.remove(binding(target, b.getString("did")));
            messages.removeIf(m -> m.getString("account").equals(target) && m.getString("deviceId").equals(b.getString("did")));
        }
        return ok();
    }

    // ---------------------------------------------------------------- messages and notifications

    /** A camera's event: a message for each account bound to it, a push where notifications are on, cloud files while its plan is open. */
    private JSONObject event(JSONObject in) {
        JSONObject cam = cameras.get(in.getString("did"));
        if (cam == null) return err(1021, "device does not exist");
        if (!cam.getString("password").equals(in.getString("password"))) return err(1011, "wrong device password");
        String type = Objects.toString(in.getString("type"), "ALARM_BELL");
        if (!type.startsWith("ALARM_")) type = "ALARM_" + type;
        String did = cam.getString("did");
        String pic = storeCloudFiles(cam, type);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        JSONArray pushes = new JSONArray();
        for (JSONObject b : bindingsOf(b -> b.getString("did").equals(did))) {
            int id = nextId++;
            messages.add(new JSONObject(true).fluentPut("id", id).fluentPut("account", b.getString("account"))
                    .fluentPut("deviceId", did).fluentPut("type", type).fluentPut("time", time).fluentPut("status", 0)
                    .fluentPut("cloudPicPath", pic));
            if (accounts.get(b.getString("account")).getIntValue("notify") != 1 || b.getIntValue("notify") != 1) continue;
            JSONObject body = new JSONObject(true).fluentPut("deviceId", Integer.parseInt(did)).fluentPut("isAdmin", b.get("isAdmin"))
                    .fluentPut("cloudSwitch", cloudSwitch(cam)).fluentPut("name", b.get("name"))
                    .fluentPut("password", cam.get("password")).fluentPut("type", type)
                    .fluentPut("msgID", String.valueOf(id)).fluentPut("id", id);
            String custom = new JSONObject().fluentPut("body", body.toJSONString()).toJSONString();
            Object tokens = accounts.get(b.getString("account")).get("tokens");
            System.out.println("[push] to " + b.getString("account") + " " + tokens + ": " + custom);
            pushes.add(new JSONObject(true).fluentPut("account", b.getString("account")).fluentPut("tokens", tokens).fluentPut("custom", custom));
        }
        return ok().fluentPut("pushes", pushes);
    }

    private JSONObject msgList(String me, JSONObject in) {
        String did = in.containsKey("deviceId") ? in.getString("deviceId") : null;
        String type = in.getString("type"), day = in.getString("time");
        List<JSONObject> mine = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject m = messages.get(i);
            if (!m.getString("account").equals(me) || did != null && !did.equals(m.getString("deviceId"))
                    || type != null && !type.equals(m.getString("type"))) continue;
            LocalDate date = Instant.ofEpochSecond(m.getLongValue("time")).atZone(ZoneId.systemDefault()).toLocalDate();
            if (day == null || day.equals(date.toString())) mine.add(m);
        }
        JSONArray rows = new JSONArray();
        for (JSONObject m : page(mine, in)) {
            JSONObject b = binding(me, m.getString("deviceId"));
            JSONObject cam = cameras.get(m.getString("deviceId"));
            rows.add(new JSONObject(true).fluentPutAll(m).fluentPut("name", b.get("name")).fluentPut("password", cam.get("password"))
                    .fluentPut("isAdmin", b.get("isAdmin")).fluentPut("cloudSwitch", cloudSwitch(cam)).fluentPut("model", cam.get("model")));
        }
        return ok().fluentPut("rows", rows);
    }

    static <T> List<T> page(List<T> all, JSONObject in) {
        int size = in.containsKey("pageSize") ? in.getIntValue("pageSize") : 20;
        int from = Math.max(0, (Math.max(1, in.getIntValue("pageNum")) - 1) * size);
        return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
    }

    private JSONObject message(String me, Object id) {
        for (JSONObject m : messages)
            if (m.getString("account").equals(me) && m.getString("id").equals(String.valueOf(id))) return m;
        throw new Refusal(1, "no such message");
    }

    private JSONObject markRead(String me, JSONObject in) {
        message(me, in.get("id")).put("status", in.getIntValue("status"));
        return ok();
    }

    private JSONObject clearMessages(String me, JSONObject in) {
        String did = in.getString("did");
        messages.removeIf(m -> m.getString("account").equals(me) && (isBlank(did) || did.equals(m.getString("deviceId"))));
        return ok();
    }

    private JSONObject singleMessage(String me, JSONObject in) {
        JSONObject m = message(me, in.get("msgID"));
        return ok().fluentPut("result", new JSONObject(true).fluentPut("cloudPicPath", m.get("cloudPicPath"))
                .fluentPut("model", cameras.get(m.getString("deviceId")).get("model")));
    }

    private JSONObject notifyConfig(String me, JSONObject in) {
        switch (Objects.toString(in.getString("type"), "")) {
            case "USER_NOTI":
                return ok().fluentPut("status", accounts.get(me).get("notify"));
            case "DEVICE_USER_NOTI":
                JSONObject b = bound(me, in.getString("did"), in.getString("password"), false);
                return ok().fluentPut("status", b.get("notify")).fluentPut("wechatStatus", b.get("wechatNotify"))
                        .fluentPut("isWechatUser", accounts.get(me).getString("wechat") == null ? 0 : 1);
            default:
                return err(1, "unknown notification type");
        }
    }

    private JSONObject manageNotify(String me, JSONObject in) {
        int status = in.getIntValue("status");
        switch (Objects.toString(in.getString("type"), "")) {
            case "CLOSE_ALL_NOTI":
                accounts.get(me).put("notify", status);
                return ok();
            case "CLOSE_DEVICE_NOTI":
                bound(me, in.getString("did"), in.getString("password"), false).put("notify", status);
                return ok();
            case "CLOSE_DEVICE_WECHAT_NOTI":
                bound(me, in.getString("did"), in.getString("password"), false).put("wechatNotify", status);
                return ok();
            default:
                return err(1, "unknown notification type");
        }
    }

    /** The offered version; its package is a small file the server serves, with its real md5 and size. */
    private JSONObject appUpdate() {
        int v = appVersion;
        byte[] apk = ("stand-in update package, version " + v + "\n").getBytes(StandardCharsets.UTF_8);
        return ok().fluentPut("config", new JSONObject(true).fluentPut("version", v).fluentPut("updateMode", 0)
                .fluentPut("appUrl", put("app/update-" + v + ".apk", apk)).fluentPut("md5", md5(apk))
                .fluentPut("fileSize", apk.length).fluentPut("dsp", "Version " + v + " is available."));
    }

    // ---------------------------------------------------------------- products and bills (payment is not rebuilt)

    static JSONObject product(int id, double price, int loopDay, String fileType, int isDiscount, double discountPrice) {
        return new JSONObject(true).fluentPut("price_id", id).fluentPut("price", price).fluentPut("loop_day", loopDay)
                .fluentPut("file_type", fileType).fluentPut("isDiscount", isDiscount).fluentPut("discount_price", discountPrice);
    }

    private JSONObject product(int priceId) {
        for (Object p : products)
            if (((JSONObject) p).getIntValue("price_id") == priceId) return (JSONObject) p;
        throw new Refusal(1, "no such product");
    }

    /** A camera's cloud plan from its PAID bills only: each runs for its days from when it was made, or from the end of the one before. */
    record Plan(LocalDateTime start, LocalDateTime end, JSONObject last) {
        boolean open() {
            return LocalDateTime.now().isBefore(end);
        }
    }

    Plan plan(String did) {
        LocalDateTime start = null, end = null;
        JSONObject last = null;
        List<JSONObject> paid = bills.values().stream()
                .filter(b -> b.getString("did").equals(did) && "PAID".equals(b.getString("payStatus")))
                .sorted(Comparator.comparing(b -> b.getString("createTime"))).collect(Collectors.toList());
        for (JSONObject bill : paid) {
            LocalDateTime t = LocalDateTime.parse(bill.getString("createTime"), TIME);
            if (end == null || t.isAfter(end)) start = t;
            else t = end;
            end = t.plusDays(bill.getIntValue("days"));
            last = bill;
        }
        return last == null ? null : new Plan(start, end, last);
    }

    /** 0 no plan, 1 recording, 2 expired, 3 switched off. */
    private int cloudSwitch(JSONObject cam) {
        Plan p = plan(cam.getString("did"));
        return p == null ? 0 : !p.open() ? 2 : cam.getBooleanValue("cloudOn") ? 1 : 3;
    }

    private JSONObject productTranslate(String me, JSONObject in) {
        String did = in.getString("did");
        if (!cameras.containsKey(did) || binding(me, did) == null) return err(1024, "device does not exist");
        product(in.getIntValue("price_id"));
        Plan p = plan(did);
        if (p != null && p.open() && p.last().getIntValue("priceId") != in.getIntValue("price_id"))
            return err(10007, "the device has another plan running");
        return ok();
    }

    /** Makes an unpaid bill, or reuses the caller's unpaid one for the same camera, plan and days. */
    private JSONObject prepay(String me, JSONObject in) {
        JSONObject b = bound(me, in.getString("did"), in.getString("password"), true);
        JSONObject p = product(in.getIntValue("price_id"));
        int days = in.getIntValue("days");
        if (days <= 0) return err(1, "invalid number of days");
        JSONObject bill = null;
        for (JSONObject x : bills.values())
            if (x.getString("account").equals(me) && x.getString("did").equals(b.getString("did")) && !x.containsKey("deleted")
                    && "PAYING".equals(x.getString("payStatus")) && x.getIntValue("priceId") == p.getIntValue("price_id")
                    && x.getIntValue("days") == days) bill = x;
        if (bill == null) {
            double month = p.getIntValue("isDiscount") == 1 ? p.getDoubleValue("discount_price") : p.getDoubleValue("price");
            bill = new JSONObject(true).fluentPut("billId", nextId++).fluentPut("account", me)
                    .fluentPut("did", Integer.parseInt(b.getString("did"))).fluentPut("priceId", p.get("price_id"))
                    .fluentPut("money", Math.round(month * days / 30 * 100) / 100.0).fluentPut("loopDay", p.get("loop_day"))
                    .fluentPut("fileType", p.get("file_type")).fluentPut("days", days).fluentPut("payStatus", "PAYING")
                    .fluentPut("createTime", LocalDateTime.now().format(TIME));
            bills.put(bill.getIntValue("billId"), bill);
        }
        bill.fluentPut("payChannel", in.getString("payChannel")).put("cloudRegion", Objects.toString(in.getString("cloudRegion"), "china"));
        return payOrder(bill);
    }

    private JSONObject goonPay(String me, JSONObject in) {
        JSONObject bill = bills.get(in.getIntValue("billId"));
        if (bill == null || !bill.getString("account").equals(me) || bill.containsKey("deleted") || !"PAYING".equals(bill.getString("payStatus")))
            return err(1, "this bill cannot be paid");
        bill.put("payChannel", in.getString("payChannel"));
        return payOrder(bill);
    }

    /** What the app's pay step takes; nothing here ever marks the bill paid. */
    private JSONObject payOrder(JSONObject bill) {
        JSONObject res = ok().fluentPut("billId", bill.get("billId"));
        // The Alipay order string carries only out_trade_no, total_amount and subject, with no
        // app_id, biz_content or sign. The Alipay SDK pays only from a signed order string.
        if ("ALIPAY".equals(bill.getString("payChannel")))
            return res.fluentPut("alipay", "out_trade_no=" + bill.get("billId") + "&total_amount=" + bill.get("money") + "&subject=cloud storage");
        return res.fluentPut("wechatPay", new JSONObject(true).fluentPut("appid", "wx-standin").fluentPut("mch_id", "standin")
                .fluentPut("prepay_id", "wx" + bill.get("billId")).fluentPut("nonce_str", Long.toHexString(random.nextLong())))
                .fluentPut("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    }

    private JSONObject billRecord(String me, JSONObject in) {
        String status = in.getString("status");
        List<JSONObject> mine = bills.values().stream()
                .filter(b -> b.getString("account").equals(me) && !b.containsKey("deleted")
                        && (status == null || status.equals(b.getString("payStatus"))))
                .sorted(Comparator.comparing((JSONObject b) -> b.getIntValue("billId")).reversed()).collect(Collectors.toList());
        return ok().fluentPut("rows", new JSONArray(new ArrayList<>(page(mine, in))));
    }

    /** Hides the record; a paid bill still counts for the camera's plan. */
    private JSONObject deleteBill(String me, JSONObject in) {
        JSONObject bill = bills.get(in.getIntValue("billId"));
        if (bill == null || !bill.getString("account").equals(me)) return err(1, "no such bill");
        bill.put("deleted", true);
        return ok();
    }

    // ---------------------------------------------------------------- cloud storage and files

    private String put(String path, byte[] bytes) {
        files.put(path, bytes);
        return "http://127.0.0.1:" + getPort() + "/files/" + path;
    }

    static byte[] jpeg(int rgb) {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes the camera's files that match, bytes included. */
    private void dropFiles(JSONObject cam, Predicate<JSONObject> which) {
        cam.getJSONArray("files").removeIf(o -> {
            JSONObject f = (JSONObject) o;
            if (!which.test(f)) return false;
            for (String url : new String[]{f.getString("url"), f.getString("snapShot")})
                if (url != null) files.remove(url.substring(url.indexOf("/files/") + 7));
            return true;
        });
    }

    /**
     * While the plan is open and recording on, an event leaves a picture and/or a clip (a few JPEG
     * frames) as the plan's file type says; files older than its loop days go.
     */
    private String storeCloudFiles(JSONObject cam, String type) {
        Plan p = plan(cam.getString("did"));
        if (p == null || !p.open() || !cam.getBooleanValue("cloudOn")) return "";
        LocalDateTime now = LocalDateTime.now();
        String oldest = now.toLocalDate().minusDays(p.last().getIntValue("loopDay")).toString();
        dropFiles(cam, f -> f.getString("date").compareTo(oldest) < 0);
        String stamp = now.format(STAMP) + "_" + nextId++, date = now.toLocalDate().toString();
        String fileType = p.last().getString("fileType");
        byte[] jpg = jpeg(COLOURS.getOrDefault(type, 0x4A90E2));
        String dir = cam.getString("did") + "/", pic = null;
        JSONArray stored = cam.getJSONArray("files");
        if (!fileType.equals("VIDEO")) {
            pic = put(dir + stamp + ".jpg", jpg);
            stored.add(new JSONObject(true).fluentPut("kind", "pic").fluentPut("date", date).fluentPut("name", stamp + ".jpg")
                    .fluentPut("url", pic).fluentPut("size", jpg.length));
        }
        if (fileType.contains("VIDEO")) {
            ByteArrayOutputStream clip = new ByteArrayOutputStream();
            for (int i = 0; i < 3; i++) clip.writeBytes(jpg);
            String snapShot = put(dir + stamp + "_snap.jpg", jpg);
            stored.add(new JSONObject(true).fluentPut("kind", "video").fluentPut("date", date).fluentPut("name", stamp)
                    .fluentPut("url", put(dir + stamp + ".mjpeg", clip.toByteArray()))
                    .fluentPut("size", clip.size()).fluentPut("snapShot", snapShot));
            if (pic == null) pic = snapShot;
        }
        return pic;
    }

    private long count(JSONObject cam, String kind) {
        return cam.getJSONArray("files").stream().filter(f -> ((JSONObject) f).getString("kind").equals(kind)).count();
    }

    private JSONObject cloudPreview(String me) {
        long pics = 0, videos = 0, storage = 0;
        for (JSONObject b : bindingsOf(b -> b.getString("account").equals(me))) {
            JSONObject cam = cameras.get(b.getString("did"));
            pics += count(cam, "pic");
            videos += count(cam, "video");
            for (Object f : cam.getJSONArray("files")) storage += ((JSONObject) f).getLongValue("size");
        }
        return ok().fluentPut("picNum", pics).fluentPut("videoNum", videos).fluentPut("storage", storage);
    }

    private JSONObject cloudDevices(String me) {
        JSONArray rows = new JSONArray();
        for (JSONObject b : bindingsOf(b -> b.getString("account").equals(me))) {
            JSONObject cam = cameras.get(b.getString("did"));
            if (plan(b.getString("did")) == null) continue;
            rows.add(new JSONObject(true).fluentPut("did", Integer.parseInt(b.getString("did"))).fluentPut("name", b.get("name"))
                    .fluentPut("password", cam.get("password")).fluentPut("isAdmin", b.get("isAdmin"))
                    .fluentPut("cloudMap", new JSONObject(true).fluentPut("picNumber", count(cam, "pic"))
                            .fluentPut("videoNumber", count(cam, "video"))));
        }
        return ok().fluentPut("rows", rows);
    }

    private JSONObject cloudDetail(String me, JSONObject in) {
        JSONObject cam = cameras.get(bound(me, in.get("did"), null, false).getString("did"));
        Plan p = plan(cam.getString("did"));
        if (p == null) return err(10002, "cloud storage not opened");
        long rest = p.open() ? Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), p.end().toLocalDate())) : 0;
        return ok().fluentPut("cloudStartTime", p.start().toLocalDate().toString()).fluentPut("cloudExpireTime", p.end().toLocalDate().toString())
                .fluentPut("fileType", p.last().get("fileType")).fluentPut("cloudRegion", p.last().get("cloudRegion"))
                .fluentPut("picNum", count(cam, "pic")).fluentPut("videoNum", count(cam, "video")).fluentPut("restDays", rest);
    }

    private JSONObject cloudSwitch(String me, JSONObject in) {
        JSONObject cam = cameras.get(bound(me, in.get("did"), null, true).getString("did"));
        Plan p = plan(cam.getString("did"));
        if (p == null) return err(10002, "cloud storage not opened");
        if (!p.open()) return err(10003, "cloud storage expired");
        cam.put("cloudOn", in.getIntValue("cloudSwitch") == 1);
        return ok();
    }

    private JSONObject cloudClear(String me, JSONObject in, JSONArray urls) {
        JSONObject cam = cameras.get(bound(me, in.get("did"), null, false).getString("did"));
        dropFiles(cam, f -> urls == null || urls.contains(f.getString("url")));
        return ok();
    }

    private JSONObject cloudFile(String me, JSONObject in) {
        JSONObject cam = cameras.get(bound(me, in.get("did"), in.getString("password"), false).getString("did"));
        Plan p = plan(cam.getString("did"));
        if (p == null) return err(10002, "cloud storage not opened");
        if (!p.open()) return err(10006, "cloud storage expired");
        JSONObject pic = new JSONObject(true), video = new JSONObject(true);
        for (Object o : cam.getJSONArray("files")) {
            JSONObject f = (JSONObject) o;
            JSONObject item = new JSONObject(true).fluentPut("name", f.get("name")).fluentPut("url", f.get("url"));
            if (f.getString("kind").equals("video")) item.fluentPut("size", f.get("size")).put("snapShot", f.get("snapShot"));
            JSONObject byDate = f.getString("kind").equals("video") ? video : pic;
            if (!byDate.containsKey(f.getString("date"))) byDate.put(f.getString("date"), new JSONArray());
            byDate.getJSONArray(f.getString("date")).add(item);
        }
        return ok().fluentPut("pic", pic).fluentPut("video", video);
    }
}
