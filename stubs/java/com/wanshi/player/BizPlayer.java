/*
 * Stand-in for the camera vendor's SDK (com.wanshi.player.BizPlayer), which can't be had. It is not
 * the SDK: there is no network, no camera and no video here. Each camera of the data file (system
 * property "cameras.file", default stubs/cameras.csv from the working directory; lines
 * "id,password,model,state" with state 0 off, 1 online, 2 sleeping, '#' comments) is a small
 * in-memory state: settings, firmware, SD card, recordings and pictures by day, clock. The calls
 * change that state, and the answers a camera would send come back from it, on the SDK's own
 * background thread, through the AppManager given to BizNetAppInit. The player calls
 * (BizPlayerInit/Foreground/Background/Finalize) render nothing.
 */
package com.wanshi.player;

import android.util.Log;
import android.view.Surface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.http.AppManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BizPlayer {
    private static final String TAG = "BizPlayer";

    /** Connect-event statuses, as the screens read them. */
    private static final int VOD_CONNECTED = 1005;
    private static final int CONNECT_FAILED = 1006;
    private static final int CLOSED = 1007;
    private static final int CONNECTED = 2011;
    private static final int NOT_ONLINE = 2014;

    /** Channel of the connect events and data: 0 the main link, 1 the VOD link. */
    private static final int CHN_MAIN = 0;
    private static final int CHN_VOD = 1;

    private static final String LATEST_CHIP = "V2.0.4";
    private static final int LATEST_MCU = 2;
    /** Days of recordings and pictures the SD card holds, today included. */
    private static final int DAYS_KEPT = 30;
    private static final int PICTURE_CHUNK = 4096;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** The SDK's network thread: every answer is delivered from it, in order. */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BizPlayer-net");
        t.setDaemon(true);
        return t;
    });

    private static volatile AppManager app;
    private static volatile Map<Long, Camera> cameras = Collections.emptyMap();
    private static volatile int talkMode = 1;

    // ---- SDK set-up ----

    /** Keeps the callback object and (re)reads the cameras, each with a fresh state. */
    public static int BizNetAppInit(String logPath, AppManager callback) {
        app = callback;
        cameras = loadCameras(System.getProperty("cameras.file", "stubs/cameras.csv"));
        Log.i(TAG, "init, log path " + logPath + ", " + cameras.size() + " camera(s)");
        return 0;
    }

    /** The signed-in user; a camera does not need it here. */
    public static int BizNetAppSetUid(String uid) {
        Log.i(TAG, "uid " + uid);
        return app == null ? -1 : 0;
    }

    /** Registers a device of the list: the SDK then reports its state (0 off, 1 online, 2 sleeping). */
    public static int BizNetAppAddDevice(long did, String pwd) {
        if (app == null) return -1;
        post(() -> app.OnBizNetAppDeviceStatus(did, matches(did, pwd) ? cameras.get(did).state : 0));
        return 0;
    }

    /** Reports each camera of the data file that is not off as found on the LAN, with its password. */
    public static int BizNetLanDetect() {
        if (app == null) return -1;
        post(() -> {
            List<Camera> found = new ArrayList<>();
            for (Camera cam : cameras.values()) if (cam.state != 0) found.add(cam);
            for (int i = 0; i < found.size(); i++) {
                Camera cam = found.get(i);
                app.OnBizNetLanDetect(found.size(), i, "127.0.0.1", 9101, cam.password, cam.id);
            }
        });
        return 0;
    }

    // ---- main link ----

    /** 0 = connect started; the result arrives as a connect event: 2011, 1006 (password), 2014 (no such camera, or off). */
    public static int BizNetAppConnect(long did, String pwd) {
        if (app == null) return -1;
        post(() -> {
            Camera cam = cameras.get(did);
            int status = cam == null || cam.state == 0 ? NOT_ONLINE : cam.password.equals(pwd) ? CONNECTED : CONNECT_FAILED;
            if (status == CONNECTED) cam.setConnected(true);
            app.OnBizNetAppConnectEvent(did, CHN_MAIN, status);
        });
        return 0;
    }

    /** Closes the link; a connected camera reports 1007. */
    public static int BizNetAppClose(long did) {
        Camera cam = camera(did);
        if (cam == null) return -1;
        post(() -> {
            if (cam.setConnected(false)) app.OnBizNetAppConnectEvent(did, CHN_MAIN, CLOSED);
        });
        return 0;
    }

    /**
     * A command to the camera; 0 = sent. The camera answers through OnBizNetAppNotify with
     * {"nCmd","nPacketType","result" (1 ok, 0 failed),"data"}; a wrong password gets result 0.
     */
    public static int BizNetAppPushCmd(long did, String pwd, String uuid, int nCmd, int nPacketType, String params) {
        Camera cam = camera(did);
        if (cam == null) return -1;
        post(() -> {
            Object data = cam.password.equals(pwd) ? cam.command(nCmd, nPacketType, params(params)) : null;
            notify(uuid, nCmd, nPacketType, data);
            if (data != null && nCmd == 9 && nPacketType == 2 && cam.setConnected(false)) {
                // A reboot drops the link.
                app.OnBizNetAppConnectEvent(did, CHN_MAIN, CLOSED);
            }
        });
        return 0;
    }

    /**
     * A raw packet made by BizNet.BizNetGenData (stubs/native/sprotocol.c: five little-endian
     * int32 - subMajor, subMinor, srcModule, dstModule, data length - then the data). The app puts
     * the module in the second int and the sub-code in the third. Answered like BizNetAppPushCmd,
     * with nCmd = module and nPacketType = sub-code.
     */
    public static int BizNetAppPush(long did, String pwd, String uuid, int flag, byte[] packet) {
        Camera cam = camera(did);
        if (cam == null || packet == null || packet.length < 20) return -1;
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        in.getInt();
        int module = in.getInt();
        int sub = in.getInt();
        in.getInt();
        int len = in.getInt();
        if (len != packet.length - 20) return -1;
        String text = new String(packet, 20, len, StandardCharsets.UTF_8);
        post(() -> notify(uuid, module, sub, cam.password.equals(pwd) ? cam.packet(module, sub, text) : null));
        return 0;
    }

    /** Audio for the camera's speaker: counted, nothing is played. */
    public static int BizMediaSendAudio(long did, int a, int b, int c, int d, int e, int f, byte[] pcm) {
        Camera cam = camera(did);
        if (cam == null || pcm == null) return -1;
        long total = cam.hear(pcm.length);
        Log.d(TAG, "camera " + did + " received " + pcm.length + " bytes of audio, " + total + " in all");
        return 0;
    }

    // ---- VOD link (firmware upgrade, SD-card pictures and playback) ----

    /** 0 = started; the camera reports 1005 on channel 1, or 1006 for a wrong password. */
    public static int BizNetAppVodConnect(long did, String pwd) {
        Camera cam = camera(did);
        if (cam == null) return -1;
        post(() -> app.OnBizNetAppConnectEvent(did, CHN_VOD, cam.password.equals(pwd) ? VOD_CONNECTED : CONNECT_FAILED));
        return 0;
    }

    public static int BizNetAppVodClose(long did) {
        return camera(did) == null ? -1 : 0;
    }

    /**
     * Data on the VOD link. Firmware: 101 check (ack 102 {"chip","mcu"}: 1 = an upgrade is there),
     * 103 chip upgrade (ack 104 {"result":"1"|"0"}), 105 MCU request (ack 106 the same), 107 MCU
     * upgrade (no ack). 201 {"filePath"}: the picture in chunks (see sendPicture).
     */
    public static int BizVodSendData(long did, int type, byte[] data) {
        Camera cam = camera(did);
        if (cam == null) return -1;
        post(() -> {
            JSONObject ack = new JSONObject(true);
            switch (type) {
                case 101:
                    ack.put("chip", cam.chipPending() ? 1 : 0);
                    ack.put("mcu", cam.mcuPending() ? 1 : 0);
                    break;
                case 103:
                    ack.put("result", cam.upgradeChip() ? "1" : "0");
                    break;
                case 105:
                    ack.put("result", cam.mcuPending() ? "1" : "0");
                    break;
                case 107:
                    cam.upgradeMcu();
                    return;
                case 201:
                    sendPicture(cam, JSON.parseObject(new String(data, StandardCharsets.UTF_8)).getString("filePath"));
                    return;
                default:
                    Log.w(TAG, "VOD data type " + type + " not known");
                    return;
            }
            app.OnBizNetAppRecvData(did, CHN_VOD, type + 1, ack.toJSONString().getBytes(StandardCharsets.UTF_8));
        });
        return 0;
    }

    /** Plays a recording of the SD card (nothing is rendered); -1 if there is no such file. */
    public static int BizVodSendPlay(long did, String path) {
        Camera cam = camera(did);
        if (cam == null || !cam.holds(path)) return -1;
        Log.i(TAG, "camera " + did + " plays " + path);
        return 0;
    }

    public static int BizVodSendStop(long did) {
        return camera(did) == null ? -1 : 0;
    }

    // ---- player: no video is decoded or drawn ----

    public static int BizPlayerInit(int n) {
        return 0;
    }

    public static int BizPlayerForeground(Surface surface) {
        return 0;
    }

    public static int BizPlayerBackground() {
        return 0;
    }

    public static int BizPlayerFinalize() {
        return 0;
    }

    /** 1 single (half duplex) or 2 double (full duplex) talk. */
    public static int BizPlayerTalkSetMode(int mode) {
        if (mode != 1 && mode != 2) return -1;
        talkMode = mode;
        Log.i(TAG, "talk mode " + talkMode);
        return 0;
    }

    // ---- helpers ----

    private static Camera camera(long did) {
        return app == null ? null : cameras.get(did);
    }

    private static boolean matches(long did, String pwd) {
        Camera cam = cameras.get(did);
        return cam != null && cam.password.equals(pwd);
    }

    private static void post(Runnable task) {
        NET.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "callback failed", e);
            }
        });
    }

    /** data null = result 0 with empty data. */
    private static void notify(String uuid, int nCmd, int nPacketType, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("nCmd", nCmd);
        reply.put("nPacketType", nPacketType);
        reply.put("result", data == null ? 0 : 1);
        reply.put("data", data == null ? "" : data);
        app.OnBizNetAppNotify(uuid, 0, reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** "k=v&k2=v2" to a map. */
    private static Map<String, String> params(String params) {
        Map<String, String> map = new LinkedHashMap<>();
        if (params == null) return map;
        for (String pair : params.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return map;
    }

    private static Map<Long, Camera> loadCameras(String file) {
        Map<Long, Camera> map = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\s*,\\s*");
                if (line.trim().isEmpty() || line.trim().startsWith("#") || f.length < 4) continue;
                try {
                    long id = Long.parseLong(f[0]);
                    map.put(id, new Camera(id, f[1], Integer.parseInt(f[3])));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "camera id or state not a number: " + line);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "no cameras: can't read " + file, e);
        }
        return map;
    }

    /**
     * Picture download: chunks of a 60-byte header (32 bytes password, 16 bytes MD5 of the whole
     * picture, then big-endian int32 chunk length, total size, bytes left after this chunk) and
     * the bytes. Nothing is sent for a picture the card does not hold.
     */
    private static void sendPicture(Camera cam, String path) {
        byte[] picture = cam.picture(path);
        if (picture == null) {
            Log.w(TAG, "no picture " + path);
            return;
        }
        byte[] md5;
        try {
            md5 = MessageDigest.getInstance("MD5").digest(picture);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] pwd = Arrays.copyOf(cam.password.getBytes(StandardCharsets.UTF_8), 32);
        for (int sent = 0; sent < picture.length; ) {
            int len = Math.min(PICTURE_CHUNK, picture.length - sent);
            ByteBuffer chunk = ByteBuffer.allocate(60 + len);
            chunk.put(pwd).put(md5).putInt(len).putInt(picture.length).putInt(picture.length - sent - len);
            chunk.put(picture, sent, len);
            sent += len;
            app.OnBizNetAppRecvData(cam.id, CHN_VOD, 202, chunk.array());
        }
    }

    /** One camera's state. Reached from the caller's thread and the network thread, so locked. */
    private static final class Camera {
        final long id;
        final String password;
        /** 0 off, 1 online, 2 sleeping. */
        final int state;
        /** The settings that base info (2/1) reports, by their reply names. */
        private final Map<String, Integer> settings = new LinkedHashMap<>();
        private String chip = "V2.0.3";
        private int mcu = 1;
        private boolean connected;
        /** SD card: 0 none, 1 unformatted, 2 full, 3 recording, 4 idle; sizes in MB. */
        private int sdStatus = 4;
        private final int sdTotal = 29824;
        private int sdUsed = 12288;
        private int sdAlarmUsed = 1536;
        /** Files up to this camera time were erased by a format. */
        private LocalDateTime formattedAt = LocalDateTime.MIN;
        private long audioBytes;
        /** Clock: network time in the camera's zone, plus a set offset. */
        private int zoneSeconds = ZoneId.systemDefault().getRules().getOffset(java.time.Instant.now()).getTotalSeconds();
        private long clockOffset;
        private int timeFormat;
        private int sntp = 1;

        Camera(long id, String password, int state) {
            this.id = id;
            this.password = password;
            this.state = state;
            settings.put("pirTime", 10);
            settings.put("nLanguage", 0);
            settings.put("friendAlarmTime", 30);
            settings.put("bFriendAlarmEnable", 0);
            settings.put("bPirEnable", 1);
            settings.put("bMDEnable", 1);
            settings.put("nMDSensitivity", 50);
        }

        /** Returns whether the state changed. */
        synchronized boolean setConnected(boolean on) {
            boolean was = connected;
            connected = on;
            return was != on;
        }

        synchronized boolean chipPending() {
            return !chip.equals(LATEST_CHIP);
        }

        synchronized boolean mcuPending() {
            return mcu != LATEST_MCU;
        }

        synchronized boolean upgradeChip() {
            if (!chipPending()) return false;
            chip = LATEST_CHIP;
            return true;
        }

        synchronized boolean upgradeMcu() {
            if (!mcuPending()) return false;
            mcu = LATEST_MCU;
            return true;
        }

        synchronized long hear(int bytes) {
            return audioBytes += bytes;
        }

        synchronized LocalDateTime now() {
            return LocalDateTime.now(ZoneOffset.ofTotalSeconds(zoneSeconds)).plusSeconds(clockOffset);
        }

        /** The answer's data of BizNetAppPushCmd, or null for result 0. */
        synchronized Object command(int nCmd, int type, Map<String, String> p) {
            switch (nCmd * 100 + type) {
                case 201: // base info
                    JSONObject info = new JSONObject(true);
                    info.putAll(settings);
                    info.put("Version", chip);
                    return info;
                case 507: // firmware check
                    return new JSONObject(true).fluentPut("chip", chipPending() ? 1 : 0).fluentPut("mcu", mcuPending() ? 1 : 0);
                case 508: // upgrade the main chip
                    return upgradeChip() ? new JSONObject(true).fluentPut("Version", chip) : null;
                case 509: // ask for an MCU upgrade
                    return mcuPending() ? "" : null;
                case 510: // upgrade the MCU
                    return upgradeMcu() ? new JSONObject(true).fluentPut("mcu", mcu) : null;
                case 601:
                    return sd();
                case 605:
                    return format() ? sd() : null;
                case 706:
                    return set(p, "nLanguage", 0, 1);
                case 803:
                case 805:
                    JSONObject detect = set(p, type == 3 ? "bPirEnable" : "bMDEnable", 0, 1);
                    if (detect != null) {
                        // A detection change turns the stay reminder off, as the screens expect.
                        settings.put("bFriendAlarmEnable", 0);
                        settings.put("friendAlarmTime", 30);
                    }
                    return detect;
                case 808:
                    return set(p, "nMDSensitivity", 0, 100);
                case 817:
                    return set(p, "bFriendAlarmEnable", 0, 1);
                case 818:
                    return set(p, "pirTime", 1, 300);
                case 819:
                    return set(p, "friendAlarmTime", 1, 600);
                case 902: // reboot
                    return "";
                case 1801:
                    return files(p.get("timeRange"), false);
                case 1802:
                    return files(p.get("timeRange"), true);
                default:
                    return null;
            }
        }

        /** The answer's data of a BizNetAppPush packet (time module 3, SD format 6/5), or null. */
        synchronized Object packet(int module, int sub, String text) {
            Map<String, String> p = params(text);
            switch (module * 100 + sub) {
                case 301:
                    return clock();
                case 302:
                    try {
                        LocalDateTime set = LocalDateTime.parse(text.trim(), TIME);
                        clockOffset = Duration.between(LocalDateTime.now(ZoneOffset.ofTotalSeconds(zoneSeconds)).withNano(0), set).getSeconds();
                        sntp = 0;
                        return clock();
                    } catch (DateTimeParseException e) {
                        return null;
                    }
                case 303:
                    Integer zone = number(p.get("nTimeZone"), -12, 14);
                    if (zone == null) return null;
                    zoneSeconds = zone * 3600;
                    return clock();
                case 304:
                    Integer format = number(p.get("nTimeFormat"), 0, 1);
                    if (format == null) return null;
                    timeFormat = format;
                    return clock();
                case 305:
                    Integer on = number(p.get("bSntp"), 0, 1);
                    if (on == null) return null;
                    sntp = on;
                    if (sntp == 1) clockOffset = 0;
                    return clock();
                case 605:
                    return format() ? sd() : null;
                default:
                    return null;
            }
        }

        private JSONObject clock() {
            return new JSONObject(true).fluentPut("time", now().format(TIME)).fluentPut("nTimeZone", zoneSeconds / 3600)
                    .fluentPut("nTimeFormat", timeFormat).fluentPut("bSntp", sntp);
        }

        private JSONObject set(Map<String, String> p, String key, int min, int max) {
            Integer value = number(p.get(key), min, max);
            if (value == null) return null;
            settings.put(key, value);
            return new JSONObject(true).fluentPut(key, value);
        }

        private Integer number(String text, int min, int max) {
            try {
                int value = Integer.parseInt(text);
                return value < min || value > max ? null : value;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private JSONObject sd() {
            return new JSONObject(true).fluentPut("nStatus", sdStatus).fluentPut("nTotalSize", sdStatus == 0 ? 0 : sdTotal)
                    .fluentPut("nUsedSize", sdUsed).fluentPut("nAlarmUsedSize", sdAlarmUsed);
        }

        private boolean format() {
            if (sdStatus == 0) return false;
            sdStatus = 4;
            sdUsed = 0;
            sdAlarmUsed = 0;
            formattedAt = now();
            return true;
        }

        /**
         * The card's files in "timeRange=<yyyyMMddHHmmss><yyyyMMddHHmmss>": entries "v_<name>" or
         * "p_<name>" joined by ';', name = HHmmss + 3-digit number. "" when there are none.
         */
        private String files(String range, boolean pictures) {
            if (range == null || range.length() != 28 || sdStatus == 0) return null;
            LocalDateTime from;
            LocalDateTime to;
            try {
                from = LocalDateTime.parse(range.substring(0, 14), STAMP);
                to = LocalDateTime.parse(range.substring(14), STAMP);
            } catch (DateTimeParseException e) {
                return null;
            }
            StringBuilder list = new StringBuilder();
            LocalDate today = now().toLocalDate();
            LocalDate first = from.toLocalDate().isBefore(today.minusDays(DAYS_KEPT - 1)) ? today.minusDays(DAYS_KEPT - 1) : from.toLocalDate();
            LocalDate last = to.toLocalDate().isAfter(today) ? today : to.toLocalDate();
            for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
                for (LocalDateTime t : stored(day, pictures)) {
                    if (t.isBefore(from) || t.isAfter(to)) continue;
                    if (list.length() > 0) list.append(';');
                    list.append(pictures ? "p_" : "v_").append(name(t));
                }
            }
            return list.toString();
        }

        /** The times of the files a day holds: three recordings or two pictures a day. */
        private List<LocalDateTime> stored(LocalDate day, boolean pictures) {
            List<LocalDateTime> times = new ArrayList<>();
            LocalDateTime now = now();
            if (day.isBefore(now.toLocalDate().minusDays(DAYS_KEPT - 1))) return times;
            int seed = (int) Math.floorMod(id * 31 + day.toEpochDay(), 997);
            for (int k = 0; k < (pictures ? 2 : 3); k++) {
                LocalDateTime t = day.atTime(6 + k * (pictures ? 8 : 5) + seed % 4, (seed + 17 * k) % 60, (seed * 7 + k) % 60);
                if (t.isAfter(formattedAt) && !t.isAfter(now)) times.add(t);
            }
            return times;
        }

        /** HHmmss and the clip's number in that second. */
        private static String name(LocalDateTime t) {
            return String.format(Locale.ROOT, "%02d%02d%02d001", t.getHour(), t.getMinute(), t.getSecond());
        }

        /** The time of the file at ".../<yyyyMMdd>/<name>.<ext>" if the card holds it. */
        private LocalDateTime find(String path, boolean pictures) {
            String[] parts = path == null ? new String[0] : path.split("/");
            if (parts.length < 2) return null;
            String file = parts[parts.length - 1];
            try {
                LocalDate day = LocalDate.parse(parts[parts.length - 2], DateTimeFormatter.BASIC_ISO_DATE);
                for (LocalDateTime t : stored(day, pictures)) {
                    if (file.equals(name(t) + (pictures ? ".jpg" : ".mp4"))) return t;
                }
            } catch (DateTimeParseException e) {
                return null;
            }
            return null;
        }

        synchronized boolean holds(String path) {
            return find(path, false) != null;
        }

        /** A small picture (a 24-bit BMP, 64x48, one colour per file), or null. */
        synchronized byte[] picture(String path) {
            LocalDateTime t = find(path, true);
            if (t == null) return null;
            int w = 64, h = 48, rgb = (name(t).hashCode() * 0x9E3779B1) & 0xFFFFFF;
            ByteBuffer bmp = ByteBuffer.allocate(54 + w * h * 3).order(ByteOrder.LITTLE_ENDIAN);
            bmp.put((byte) 'B').put((byte) 'M').putInt(54 + w * h * 3).putInt(0).putInt(54);
            bmp.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0)
                    .putInt(w * h * 3).putInt(2835).putInt(2835).putInt(0).putInt(0);
            for (int i = 0; i < w * h; i++) {
                bmp.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16));
            }
            return bmp.array();
        }
    }
}
