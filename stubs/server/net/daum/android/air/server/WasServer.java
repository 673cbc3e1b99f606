/*
 * Stands in for the app's backend, which cannot be had: the WAS API under /air21/pnokeyo/ (also
 * serving the download, upload-farm and map addresses) and the TLS push channel. Users, sessions,
 * friendships, groups, messages with one sequence, read positions and media live in memory and
 * every answer comes from them. Plain JDK and zxing (QR images), no Android classes.
 * Start alone: java -cp <zxing core jar> stubs/server/net/daum/android/air/server/WasServer.java [port]
 */
package net.daum.android.air.server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WasServer implements Closeable {
    public static final String PREFIX = "/air21/pnokeyo/";
    /** Password of {@link #keyStore}. */
    public static final String STORE_PASSWORD = "changeit";
    private static final Set<String> NO_SESSION = Set.of("login", "requestAuth", "sendAuth", "requestArsAuth",
            "stat/receiveAuthSmsLog", "sendChangePnAuth", "checkDaumid", "checkPwLevel", "registDaum", "clientVer",
            "getAllUserKey", "message/getSpecialNumberList", "nonMemberTokenSave", "clientLog", "androidLog",
            "registReferrerLog", "voip/clientHangUp", "upload", "fileview", "search", "suggest", "get_address", "getRoadviewInfo.do",
            "connectionAssist", "pcLogin");
    /** The map API's places: name, address, category path, CONGNAMUL x and y. */
    private static final String[][] PLACES = {
            { "Seoul City Hall", "110 Sejong-daero, Jung-gu, Seoul", "Public:Government office", "197987", "451590" },
            { "Gwanghwamun Gate", "161 Sajik-ro, Jongno-gu, Seoul", "Travel:Landmark", "197892", "452630" } };
    private static final Set<String> ACCEPTED = Set.of("stat/receiveAuthSmsLog", "checkPwLevel",
            "nonMemberTokenSave", "clientLog", "androidLog", "statCLog", "stat/inviteResultLog", "registReferrerLog",
            "voip/clientHangUp", "theme/themeApplyLog", "font/fontApplyLog", "user/stickerPackDownLog", "invite",
            "syncGroupStatus", "message/backUpMessage",
            "inform/informList", "getPhishingURL");

    /** The memo bot: messages forwarded to it are kept as the user's memos. */
    private static final String MEMO_BOT = "PU_O8HXAvR38hQ0";
    /** Special accounts the server keeps: pkKey, name, buddyType (C channel, B bot), status (a bot's help). */
    private static final String[][] SPECIALS = { { "CU_01300001001", "Daily News", "C", "News every morning" },
            { "PU_BOT1001", "Helper Bot", "B", "Ask me: send a word and I look it up." },
            { MEMO_BOT, "Memo", "B", "Forward a message here to keep it as a memo." } };

    /** The sticker shop: pack name, title, then its stickers' keywords. */
    private static final String[][] PACKS = { { "smile", "Smiles", "hi", "thanks" } };
    /** When the shop's packs and the ring-back tone were last changed (yyyyMMddHHmmss), so the app can tell whether a download is out of date. */
    private static final String CATALOGUE_UPDATED = "20261201000000";
    /** Bytes of a long text that its message carries (C.MAX_CLOB_MESSAGE_PREVIEW_BYTE); the rest comes by getClobMessage. */
    private static final int CLOB_PREVIEW_BYTES = 1000;
    /** The font shop: key, name. */
    private static final String[][] FONTS = { { "round", "Round" } };
    /** The theme store: the theme app's package, title, version. */
    private static final String[][] THEMES = { { "net.daum.android.air.theme.night", "Night", "1.0" },
            { "net.daum.android.air.theme.forest", "Forest", "1.1" } };
    /** Chat background skins: name, and when its pictures last changed (a newer date makes the app fetch them again). */
    private static final String[][] SKINS = { { "sky", CATALOGUE_UPDATED } };
    /** Third-party apps that may ask for a token: id, secret key, description, permissions. */
    private static final String[][] APPS = { { "APP1001", "s3cret", "Photo printer", "Your name", "Your phone number" } };

    private final ServerSocket http;
    private ServerSocket push;
    /** PKCS12 store holding the push channel's self-signed certificate; the client must trust it. */
    public File keyStore;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "was-server");
        t.setDaemon(true);
        return t;
    });
    private final Random random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>(), authCodes = new HashMap<>(),
            farmTokens = new HashMap<>(), emails = new HashMap<>();
    private final Map<String, String[]> portal = new HashMap<>();
    /** E-mail ID release codes mailed, by who asked: address, code. */
    private final Map<String, String[]> mailCodes = new HashMap<>();
    private final Map<String, String> qrKeys = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, Long> read = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<String, MyPack> myPacks = new LinkedHashMap<>();
    private final Map<String, List<Conn>> online = new HashMap<>();
    /** By a sync entry's seq, the session that asked it, which doesn't get it back. */
    private final Map<Long, String> syncAskers = new HashMap<>();
    /** Open chats' private channels by room (a gid, or the two users' keys); the files' viewer addresses (token to media key). */
    private final Map<String, List<Conn>> rooms = new HashMap<>();
    private final Map<String, String> viewTokens = new HashMap<>();
    /** Vote pages' tokens (token to the user and the chat he asked it for, as his app names it); votes by their page's path. */
    private final Map<String, String[]> voteTokens = new HashMap<>();
    private final Map<String, Vote> votes = new HashMap<>();
    private long seq = 1000, ids = 100;
    /** The client version clientVer offers as a forced update; null offers none. */
    public volatile String clientVersion;
    /** The banner promotion getPromotion offers and the update popup shows (seq, position, title, ...); null offers none. */
    public volatile Map<String, Object> promotion;

    static class User {
        String pkKey, pn, uuid, name = "", pin, vrsKey, status = "", photo = "", email = "", birthday = "", daumid = "", emailId = "",
                contacts = "", type = "";
        long updatedAt;
        /** Random chat: profile (sex, intro, photo, photoList) and setting, null until set; likes given; matches and when. */
        Map<String, Object> ran, ranSetting;
        final Set<String> liked = new HashSet<>(), judged = new HashSet<>();
        final Map<String, Long> matches = new LinkedHashMap<>();
        boolean removed;
        /** Registered again on another device while the server kept messages: the next getVoipServer offers their recovery. */
        boolean recovery;
        final Map<String, Long> photos = new LinkedHashMap<>();
        final Map<String, String> settings = new HashMap<>(), nicknames = new HashMap<>();
        final Set<String> friends = new LinkedHashSet<>(), dropped = new HashSet<>(), blocked = new LinkedHashSet<>(),
                favorites = new LinkedHashSet<>(), ignored = new HashSet<>(), asked = new HashSet<>(),
                muted = new LinkedHashSet<>();
        final Map<Long, Map<String, Object>> buddyGroups = new LinkedHashMap<>();
        final Set<Long> hidden = new HashSet<>();
        /** My-sticker presents received. */
        final List<Object> gifts = new ArrayList<>();
        /** Multi-device sync entries (group title and notice changes, deletions), oldest first. */
        final List<Map<String, Object>> syncs = new ArrayList<>();

        String inviteKey() {
            return "IK_" + pkKey;
        }
    }

    static class Group {
        String gid, title = "", image = "";
        final List<String> members = new ArrayList<>();
        final Set<String> exited = new LinkedHashSet<>();
        Map<String, Object> notice;
    }

    static class Msg {
        long seq, cseq, sentAt;
        String gid, from, to, keyCseq, content, attach, type, fileName;
        List<String> rcpt;
    }

    /** A vote made on the vote page: its room (a gid, or the two users' keys), title, options and each member's choice. */
    static class Vote {
        String room, title;
        List<String> options;
        final Map<String, Integer> choices = new HashMap<>();
    }

    /** A user-made sticker pack: "P" made as a pack, "C" the single stickers one user collected. */
    static class MyPack {
        String id, name, icon, owner, type;
        boolean download;
        final List<Map<String, Object>> stickers = new ArrayList<>();
    }

    record Media(byte[] data, String type, String name) {}

    record Conn(String token, PrintWriter out) {
        void send(String line) {
            synchronized (out) {
                out.print(line + "\n");
                out.flush();
            }
        }
    }

    static class Reply {
        String status = "200 OK";
        int code = 200;
        String type = "application/json;charset=UTF-8";
        byte[] body = {};
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    public WasServer(int port) throws IOException {
        http = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (String[] a : SPECIALS) {
            User u = new User();
            u.pkKey = a[0];
            u.pn = "";
            u.pin = token();
            u.name = a[1];
            u.type = a[2];
            u.status = a[3];
            users.put(u.pkKey, u);
        }
        accept(http, this::serve);
        try {
            keyStore = File.createTempFile("was-push", ".p12");
            keyStore.delete();
            keyStore.deleteOnExit();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "push",
                    "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            // The JVM's first TLS provider: the JDK's, or Conscrypt where it is installed first (under Robolectric
            // the JDK's then fails, its EC groups being looked up in Conscrypt)
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            push = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
            accept(push, this::pushSession);
        } catch (Exception e) {
            System.err.println("push channel off: " + e);
        }
    }

    private static WasServer shared;

    /** One server for the whole test run: the app fixes its server address once per process. */
    public static synchronized WasServer shared() throws IOException {
        if (shared == null) shared = new WasServer(0);
        return shared;
    }

    public int getPort() {
        return http.getLocalPort();
    }

    /** The address for the app's WAS-server developer setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PREFIX;
    }

    /** The code the server last sent to this number, as its SMS would carry it; null if none is pending. */
    public synchronized String authCode(String pn) {
        for (Map.Entry<String, String> e : authCodes.entrySet()) if (samePn(e.getKey(), pn)) return e.getValue();
        return null;
    }

    /** The code the server last mailed to this address to release it, as the mail would carry it; null if none is pending. */
    public synchronized String mailCode(String email) {
        for (String[] sent : mailCodes.values()) if (sent[0].equals(email)) return sent[1];
        return null;
    }

    @Override
    public void close() throws IOException {
        http.close();
        if (push != null) push.close();
    }

    public static void main(String[] args) throws Exception {
        WasServer s = new WasServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("WAS server: " + s.getUrl() + " (from an emulator: http://10.0.2.2:" + s.getPort() + PREFIX + ")");
        System.out.println("push channel certificate: " + s.keyStore + " (password " + STORE_PASSWORD + ")");
        Thread.currentThread().join();
    }

    private interface SocketTask {
        void run(Socket s) throws IOException;
    }

    private void accept(ServerSocket server, SocketTask task) {
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> {
                        try (s) {
                            task.run(s);
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException ignored) {
                }
            }
        });
    }

    // ---- HTTP/1.1, one request per connection (the JDK's HttpServer changes header-name case, which the app matches exactly)

    private void serve(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String[] line = readLine(in).split(" ");
        Map<String, String> h = new HashMap<>();
        for (String l; !(l = readLine(in)).isEmpty(); ) {
            int c = l.indexOf(':');
            if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(h.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
        byte[] body;
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(in.readNBytes(n));
            while (!readLine(in).isEmpty()) ;
            body = b.toByteArray();
        } else {
            body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
        }
        String target = line.length > 1 ? line[1] : "/";
        int q = target.indexOf('?');
        Map<String, String> p = form(q < 0 ? "" : target.substring(q + 1));
        if (h.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
            p.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
        }
        String path = q < 0 ? target : target.substring(0, q);
        Reply r;
        if (!path.startsWith(PREFIX)) {
            r = err("404 Not Found");
        } else {
            path = path.substring(PREFIX.length()).replaceFirst("\\.daum$", "");
            try {
                r = handle(path, p, h, body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = err("500 " + e);
            }
        }
        // Every code other than 200 gets the reason phrase "Error" rather than a standard HTTP
        // one, which HTTP clients may ignore; the API's own outcome travels in X-AIR21-STATUS and
        // in the body's _status. err() leaves the code at 200, so only upload's 403 and file's 404
        // reach the status line as errors. Connection: close ends each exchange after one request,
        // where HTTP/1.1 otherwise keeps the connection open.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Error") + "\r\nX-AIR21-STATUS: " + r.status
                + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n");
        r.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(r.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- JSON out

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    static Reply ok(Object... kv) {
        return ok(obj(kv));
    }

    static Reply ok(Map<String, Object> m) {
        Reply r = new Reply();
        m.put("_status", "200");
        r.body = json(m).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Reply err(String status) {
        Reply r = new Reply();
        r.status = status;
        r.body = json(obj("_status", status.split(" ")[0])).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    // ---- the API

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase(Locale.ROOT);
    }

    private static long num(String s, long def) {
        try {
            return Long.parseLong(s.replaceAll("-$", "").trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Metres between a place and the WCONG point x, y of the request. */
    private static double distance(String[] place, Map<String, String> p) {
        return Math.hypot(num(place[3], 0) - Double.parseDouble(p.getOrDefault("x", "0")) / 2.5,
                num(place[4], 0) - Double.parseDouble(p.getOrDefault("y", "0")) / 2.5);
    }

    private static List<String> list(String s) {
        List<String> l = new ArrayList<>();
        if (s != null) for (String x : s.split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
        return l;
    }

    private User byPn(String pn) {
        for (User u : users.values()) if (!u.removed && u.pn.equals(pn)) return u;
        return null;
    }

    /** The active user with this number, however the client writes it (with or without the country code). */
    private User bySamePn(String pn) {
        User found = null;
        for (User u : users.values()) if (!u.removed && samePn(u.pn, pn)) found = u;
        return found;
    }

    private User byKey(String pkKey, String inviteKey) {
        for (User u : users.values()) {
            if (!u.removed && (u.pkKey.equals(pkKey) || u.inviteKey().equals(inviteKey))) return u;
        }
        return null;
    }

    /** The same phone number when one ends with the other, national trunk zeros aside. */
    private static boolean samePn(String a, String b) {
        a = a.replaceAll("\\D", "").replaceFirst("^0+", "");
        b = b.replaceAll("\\D", "").replaceFirst("^0+", "");
        return Math.min(a.length(), b.length()) >= 6 && (a.endsWith(b) || b.endsWith(a));
    }

    private Map<String, Object> userJson(User o, User viewer) {
        int flag = ("Y".equals(o.settings.get("f_hide_birth_yy")) ? 1 : 0) | ("Y".equals(o.settings.get("f_alert_pc_login")) ? 2 : 0);
        String pn = o.pn;
        // as the viewer's address book writes it: the app matches friends to contacts by this text
        for (String entry : list(viewer.contacts)) if (samePn(entry.split(":")[0], o.pn)) pn = entry.split(":")[0];
        return obj("pkKey", o.pkKey, "name", viewer.nicknames.getOrDefault(o.pkKey, o.name), "pn", pn,
                "status", o.status, "photo", o.photo, "email", o.email, "daumid", o.daumid, "flag", flag,
                "photoCnt", o.photos.size(), "profileUpdateAt", o.updatedAt, "birthdayYyyyMmDd", o.birthday,
                "block", viewer.blocked.contains(o.pkKey) ? "Y" : "N",
                "addFavorite", viewer.favorites.contains(o.pkKey) ? "Y" : "N", "buddyType", o.type.isEmpty() ? null : o.type);
    }

    /** My own profile: the number as the app keeps it, without the country code each of its requests names. */
    private Map<String, Object> myProfile(User u, Map<String, String> h) {
        Map<String, Object> j = userJson(u, u);
        String cc = h.getOrDefault("x-air21-country", "");
        if (!cc.isEmpty() && u.pn.startsWith(cc)) j.put("pn", u.pn.substring(cc.length()));
        return j;
    }

    private Map<String, Object> setting(User u) {
        // with the carrier's push (AOM) on, the TLS channel runs in half mode
        return obj("daumOnTimeOut", "300", "header_host", "", "daumOnSwift", "N", "tcpActive", "N", "active_buddy", "Y",
                "sktDaumOn", "aom".equals(u.settings.get("corp")) ? "half" : "full",
                "idSearchUse", u.settings.getOrDefault("id_search_use", "Y"),
                "buddyRecommUse", u.settings.getOrDefault("buddy_recomm_use", "Y"),
                "uploadAddress", u.settings.getOrDefault("upload_address", "N"), "flag", userJson(u, u).get("flag"));
    }

    /** The call servers' data for this user (VoipAuthDao): his key at the relay, the relay and invite servers (this
     *  machine, as the client reached it) and the ring-back tone. */
    private Map<String, Object> voip(User u, String host, Map<String, String> h) {
        if (u.vrsKey == null) u.vrsKey = token();
        String port = String.valueOf(getPort());
        return obj("extendVrsServerIp", host, "extendVrsServerPort", port, "vrsUserInfo", u.vrsKey, "colorRing", files(h) + "ring.wav",
                "colorRingDt", CATALOGUE_UPDATED, "inviteServerIP", host, "inviteServerPort", port);
    }

    private String topic(Msg m, String u) {
        return m.gid != null ? m.gid : u.equals(m.from) ? m.to : m.from;
    }

    private long read(String u, String topic) {
        return read.getOrDefault(u + " " + topic, 0L);
    }

    private boolean readByAll(Msg m) {
        for (String r : m.rcpt) if (read(r, topic(m, r)) < m.seq) return false;
        return true;
    }

    private Map<String, Object> msgJson(Msg m, String u) {
        boolean mine = u.equals(m.from);
        User me = users.get(u);
        return obj("topic", topic(m, u), "sendkey", m.from, "seq", m.seq, "sentAt", String.valueOf(m.sentAt),
                "status", mine ? (readByAll(m) ? "D" : "S") : read(u, topic(m, u)) >= m.seq ? "R" : "N",
                "cseq", mine ? m.cseq : null, "attach", m.attach, "attachType", m.type, "content", "clb".equals(m.type) ? preview(m.content) : m.content,
                "fileName", m.fileName, "allowNoti", me.muted.contains(topic(m, u)) ? "N" : "Y");
    }

    /** The start of a text that fits in CLOB_PREVIEW_BYTES, UTF-8 counted as the app counts it (ValidationUtils). */
    private static String preview(String s) {
        int n = 0, i = 0;
        for (; i < s.length() && (n += s.charAt(i) < 128 ? 1 : s.charAt(i) < 2048 ? 2 : 3) <= CLOB_PREVIEW_BYTES; i++) ;
        return s.substring(0, i);
    }

    private void push(String pkKey, String line, String exceptToken) {
        for (Conn c : online.getOrDefault(pkKey, List.of())) {
            if (c.token.equals(exceptToken)) continue;
            c.send(line);
        }
    }

    private Msg post(String from, String gid, String to, List<String> rcpt, long cseq, String keyCseq, String content,
                     String attach, String type, String fileName, String senderToken) {
        Msg m = new Msg();
        m.seq = ++seq;
        m.sentAt = System.currentTimeMillis() / 1000;
        m.from = from;
        m.gid = gid;
        m.to = to;
        m.cseq = cseq;
        m.keyCseq = keyCseq;
        m.content = content == null ? "" : content;
        m.attach = attach;
        m.type = type;
        m.fileName = fileName;
        m.rcpt = new ArrayList<>();
        for (String r : rcpt) if (!users.get(r).blocked.contains(from)) m.rcpt.add(r);
        messages.add(m);
        for (String r : m.rcpt) push(r, ":#SYSTEM MSG NOTI " + json(msgJson(m, r)), null);
        if (!"sys".equals(type)) push(from, ":#SYSTEM MSG SENTNOTI " + json(msgJson(m, from)), senderToken);
        return m;
    }

    /** Queues a multi-device sync entry for each of these users and passes it to those online, but to the session that asked (if any). */
    private void sync(List<String> to, String type, Object data, String asker) {
        Map<String, Object> s = obj("type", type, "seq", ++seq, "data", data);
        syncAskers.put(seq, asker);
        for (String k : to) {
            users.get(k).syncs.add(s);
            push(k, ":#SYSTEM MSG SYNC_MSG " + json(s), asker);
        }
    }

    private Reply sendMsg(User me, String token, Map<String, String> p) {
        String kc = p.getOrDefault("key_cseq", "");
        if (kc.contains(",")) { // a broadcast: each "<pkKey>:<cseq>" is a 1:1 message of its own
            List<Object> user = new ArrayList<>();
            long time = 0;
            for (String one : kc.split(",")) {
                Map<String, String> q = new HashMap<>(p);
                q.put("key_cseq", one);
                Reply r = sendMsg(me, token, q);
                if (!r.status.startsWith("200")) return r;
                for (Msg x : messages) {
                    if (x.from.equals(me.pkKey) && one.equals(x.keyCseq)) {
                        user.add(obj("pkKey", one.substring(0, one.lastIndexOf(':')), "seq", x.seq, "cseq", x.cseq));
                        time = x.sentAt;
                    }
                }
            }
            return ok("user", user, "time", String.valueOf(time));
        }
        int c = kc.lastIndexOf(':');
        if (c <= 0) return err("400 Invalid key_cseq");
        String gid = kc.substring(0, c);
        Msg m = null;
        for (Msg x : messages) if (x.from.equals(me.pkKey) && kc.equals(x.keyCseq)) m = x;
        List<String> to = new ArrayList<>();
        Group g = groups.get(gid);
        if (g != null) {
            if (!g.members.contains(me.pkKey)) return err("901 Not a member");
            to.addAll(g.members);
            to.remove(me.pkKey);
        } else if (byKey(gid, null) != null) {
            to.add(gid);
        } else {
            return err("404 No such user");
        }
        if (m == null) {
            String content = p.get("content"), type = p.getOrDefault("attach_type", "");
            for (Msg x : messages) if (p.containsKey("clb_seq") && x.seq == num(p.get("clb_seq"), -1)) content = x.content;
            // a text longer than a message carries goes as a long text, its messages holding the start
            if (type.isEmpty() && content != null && preview(content).length() < content.length()) type = "clb";
            m = post(me.pkKey, g == null ? null : gid, g == null ? gid : null, to, num(kc.substring(c + 1), 0), kc,
                    content, p.get("attach"), type, p.get("file_name"), token);
        }
        List<Object> user = new ArrayList<>();
        for (String r : to.isEmpty() ? List.of(me.pkKey) : to) user.add(obj("pkKey", r, "seq", m.seq, "cseq", m.cseq));
        return ok("user", user, "time", String.valueOf(m.sentAt));
    }

    private Reply regist(Map<String, String> p) {
        String pn = p.getOrDefault("pn", "");
        String key = p.getOrDefault("key", p.get("auth"));
        if (key == null || !key.equals(authCodes.get(pn))) return err("401 Invalid auth key");
        String daumid = portalId(p.get("daumid"));
        if (daumid != null) {
            String[] a = portal.get(daumid);
            if (a == null || (p.containsKey("pw") ? !a[0].equals(p.get("pw")) : !samePn(a[1], pn))) return err("403 Invalid auth key");
        }
        String email = p.get("email");
        User u = byPn(pn);
        if (email != null && emails.containsKey(email) && (u == null || !email.equals(u.emailId))) return err("403 Already used");
        if (email != null && emails.containsKey(email) && !emails.get(email).equals(p.get("pw"))) return err("403 Invalid auth key");
        boolean existed = u != null;
        if (existed) {
            push(u.pkKey, ":phone KICK", null);
            sessions.values().removeIf(u.pkKey::equals);
            boolean kept = false;
            for (Msg m : messages) kept |= !u.hidden.contains(m.seq) && (m.from.equals(u.pkKey) || m.rcpt.contains(u.pkKey));
            u.recovery = kept && !Objects.equals(u.uuid, p.get("uuid"));
        } else {
            u = new User();
            u.pkKey = "PU_" + (++ids);
            u.pn = pn;
            users.put(u.pkKey, u);
        }
        if (p.get("name") != null) u.name = p.get("name");
        if (p.get("uuid") != null) u.uuid = p.get("uuid");
        if (daumid != null) u.daumid = daumid;
        if (email != null) takeEmail(u, email, p.get("pw"));
        u.pin = token();
        u.updatedAt = System.currentTimeMillis();
        authCodes.remove(pn);
        String farm = token();
        farmTokens.put(farm, u.pkKey);
        return ok("pin", u.pin, "pkKey", u.pkKey, "daum_cookie", token(), "token", farm, "service", "myp_pub",
                "newUserStatus", existed ? "Y" : "N");
    }

    /** The user's e-mail ID becomes this address with this password; the previous address is freed, and whoever held this one loses it. */
    private void takeEmail(User u, String email, String pw) {
        emails.remove(u.emailId);
        for (User o : users.values()) if (o.emailId.equals(email)) o.emailId = "";
        emails.put(email, pw);
        u.emailId = email;
    }

    /** A portal ID, given bare or as an address at the portal's two mail domains. */
    private static String portalId(String id) {
        return id == null ? null : id.replaceFirst("@(daum\\.net|hanmail\\.net)$", "");
    }

    private Map<String, Object> buddies(User me, Map<String, String> p) {
        if (p.get("pn") != null) me.contacts = p.get("pn");
        for (User o : users.values()) {
            if (o == me || o.removed || me.dropped.contains(o.pkKey)) continue;
            for (String entry : list(me.contacts)) if (samePn(entry.split(":")[0], o.pn)) me.friends.add(o.pkKey);
        }
        List<Object> friends = new ArrayList<>(), others = new ArrayList<>(), exited = new ArrayList<>();
        for (String k : me.friends) {
            if (users.get(k).removed) exited.add(k);
            else friends.add(userJson(users.get(k), me));
        }
        for (String k : list(p.get("pkKey"))) {
            User o = users.get(k);
            if (o == null || o.removed) exited.add(k);
            else if (!me.friends.contains(k)) others.add(userJson(o, me));
        }
        me.friends.removeAll(exited);
        return obj("friends", friends, "others", others, "exited", exited, "extendList", obj("block",
                new ArrayList<>(me.blocked), "group", new ArrayList<>(me.buddyGroups.values()), "favorite", new ArrayList<>(me.favorites)));
    }

    private List<Object> recommended(User me) {
        List<Object> l = new ArrayList<>();
        for (User o : users.values()) {
            if (!o.removed && o.friends.contains(me.pkKey) && !me.friends.contains(o.pkKey)
                    && !me.ignored.contains(o.pkKey) && !me.blocked.contains(o.pkKey)) {
                l.add(obj("pkKey", o.pkKey, "inviteKey", o.inviteKey(), "daumid", o.daumid, "msg", "", "name", o.name,
                        "photo", o.photo, "pn", o.pn, "userStatus", o.status));
            }
        }
        return l;
    }

    private List<Object> specials(User me, String type) {
        List<Object> l = new ArrayList<>();
        for (User o : users.values()) {
            if (o.type.equals(type) && !me.friends.contains(o.pkKey)) l.add(obj("pkKey", o.pkKey, "inviteKey", o.inviteKey(),
                    "msg", "", "name", o.name, "photo", o.photo, "userStatus", o.status));
        }
        return l;
    }

    /** A random-chat profile as viewer sees it: with matchTime once they matched. */
    private Map<String, Object> ran(User u, User viewer) {
        Map<String, Object> j = new LinkedHashMap<>(u.ran);
        j.put("pkKey", u.pkKey);
        j.put("name", u.name);
        if (viewer.matches.containsKey(u.pkKey)) j.put("matchTime", String.valueOf(viewer.matches.get(u.pkKey)));
        return j;
    }

    /** Whether this message is one the user sent or got and hasn't deleted. */
    private static boolean holds(User me, Msg m) {
        return !me.hidden.contains(m.seq) && (m.rcpt.contains(me.pkKey) || m.from.equals(me.pkKey));
    }

    private Reply pull(User me, String cookie, long from, long sentFrom, Map<String, String> p) {
        List<Object> in = new ArrayList<>(), sent = new ArrayList<>(), missed = new ArrayList<>();
        int rows = (int) num(p.getOrDefault("rownum", "0"), 0);
        List<Msg> mine = new ArrayList<>();
        for (Msg m : messages) {
            if (holds(me, m)) mine.add(m);
        }
        for (Msg m : rows > 0 ? mine.subList(Math.max(0, mine.size() - rows), mine.size()) : mine) {
            if (m.rcpt.contains(me.pkKey) && (rows > 0 || m.seq >= from)) in.add(msgJson(m, me.pkKey));
            else if (m.from.equals(me.pkKey) && (rows > 0 || m.seq >= sentFrom && (m.seq >= from || readByAll(m)))) sent.add(msgJson(m, me.pkKey));
        }
        for (String c : list(p.get("missed_seq"))) {
            for (Msg m : mine) if (m.from.equals(me.pkKey) && m.cseq == num(c, -1)) missed.add(c + ":" + m.seq);
        }
        List<Object> syncs = new ArrayList<>();
        for (Map<String, Object> s : me.syncs) {
            if ((long) s.get("seq") > num(p.getOrDefault("last_sync_seq", "0"), 0) && !cookie.equals(syncAskers.get(s.get("seq")))) syncs.add(s);
        }
        return ok("message", in, "sentMessage", sent, "missedSeq", missed, "multiSync", syncs);
    }

    private List<Object> readSeq(User me, String topics) {
        List<Object> l = new ArrayList<>();
        for (String t : list(topics)) l.add(t + ":" + read(me.pkKey, t));
        return l;
    }

    private Map<String, Object> groupJson(Group g) {
        return obj("gid", g.gid, "pkKeyList", String.join(",", g.members), "group_status", obj("title", g.title, "image", g.image),
                "group_notice", g.notice);
    }

    private Reply download(Map<String, String> p, Map<String, String> h, boolean whole) {
        Media md = media.get(p.getOrDefault("key", ""));
        if (md == null) return err("404 Not Found");
        int from = whole ? 0 : (int) num(h.getOrDefault("x-air21-range", "bytes=0-").replaceAll("[^0-9]", ""), 0);
        Reply r = ok();
        r.type = md.type;
        r.body = Arrays.copyOfRange(md.data, Math.min(from, md.data.length), md.data.length);
        if (from > 0) r.headers.put("Content-Range", "bytes " + from + "-" + (md.data.length - 1) + "/" + md.data.length);
        if (!whole) r.headers.put("X-AIR21-FILENAME", URLEncoder.encode(md.name, StandardCharsets.UTF_8));
        return r;
    }

    /** The upload farm: multipart parts daum_cookie, service, src, type and file; answers in XML. */
    private Reply upload(Map<String, String> p, Map<String, String> h, byte[] body) {
        String owner = farmTokens.get(p.getOrDefault("token", ""));
        String boundary = h.getOrDefault("content-type", "").replaceFirst(".*boundary=", "");
        Map<String, String> parts = new HashMap<>();
        String fileName = "file";
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("\r?\n?--" + java.util.regex.Pattern.quote(boundary))) {
            int e = part.indexOf("\r\n\r\n");
            if (e < 0) continue;
            String head = part.substring(0, e);
            String name = head.replaceFirst("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) fileName = head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
            parts.put(name, part.substring(e + 4));
        }
        Reply r = new Reply();
        r.type = "text/xml;charset=UTF-8";
        if (owner == null || !parts.containsKey("file")) {
            r.code = 403;
            return r;
        }
        fileName = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        String service = parts.getOrDefault("service", "myp_moe").trim(), id = token();
        String type = URLConnection.guessContentTypeFromName(fileName);
        media.put(service + ":" + id, new Media(parts.get("file").getBytes(StandardCharsets.ISO_8859_1),
                type == null ? "application/octet-stream" : type, fileName));
        String url = "http://" + h.getOrDefault("host", "127.0.0.1") + PREFIX + "upload/" + service + "/" + id;
        r.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><response_code>200</response_code>"
                + "<property name=\"attach\">" + url + "</property></result>").getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** This server's API address as the client reached it. */
    private String base(Map<String, String> h) {
        return "http://" + h.getOrDefault("host", "127.0.0.1:" + getPort()) + PREFIX;
    }

    /** Where the shops' files are served, as the client reached this server. */
    private String files(Map<String, String> h) {
        return base(h) + "files/";
    }

    /** The shop pack with this name, or holding the sticker with this image. */
    private static String[] pack(String name, String image) {
        for (String[] pk : PACKS) if (pk[0].equals(name) || image != null && image.startsWith(pk[0] + "_")) return pk;
        return null;
    }

    private Map<String, Object> packJson(String[] pk, Map<String, String> h) {
        String f = files(h) + pk[0];
        return obj("pack", pk[0], "title", pk[1], "type", "N", "iconImage", f + "_icon.png", "listImage", f + "_list.png",
                "listImageLarge", f + "_large.png", "detailImage", f + "_detail.png", "description", pk[1], "stickerCount", pk.length - 2,
                "updateDt", CATALOGUE_UPDATED);
    }

    /** A plain PNG image (JPEG for a .jpg name), its colour taken from the name. */
    private static byte[] png(String name) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(24, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 24 * 24; i++) img.setRGB(i % 24, i / 24, name.hashCode());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, name.endsWith(".jpg") ? "jpg" : "png", b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    /** The ring-back tone: a second of 440 Hz, WAV (8 kHz, 16-bit mono). */
    private static byte[] tone() {
        byte[] pcm = new byte[16000];
        for (int i = 0; i < 8000; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new ByteArrayInputStream(pcm),
                    new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false), 8000), javax.sound.sampled.AudioFileFormat.Type.WAVE, b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    /** A font file in the package the app unpacks (AirFontManager.fontCopy): a 100-byte header "RIXF", count 1 and
     *  the font's length, then the font with its first 100 bytes masked. The font bytes are a stand-in. */
    static byte[] font(String key) {
        byte[] f = ("font " + key + " ").repeat(40).getBytes(StandardCharsets.US_ASCII), out = new byte[100 + f.length];
        System.arraycopy("RIXF".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 4);
        out[7] = 1;
        for (int i = 0; i < 4; i++) out[8 + i] = (byte) (f.length >> (24 - 8 * i));
        for (int i = 0; i < f.length; i++) out[100 + i] = (byte) (i < 100 ? f[i] ^ 0x1b : f[i]);
        return out;
    }

    /** A shop file: a font or theme package, or an image of a pack, sticker, font, theme or skin. The theme package bytes are a stand-in. */
    private Reply file(String name) {
        Reply r = new Reply();
        for (String[] f : FONTS) if (name.equals(f[0] + ".font")) r.body = font(f[0]);
        for (String[] x : PACKS) if (name.startsWith(x[0] + "_") && name.endsWith(".png")) r.body = png(name);
        for (String[] x : FONTS) if (name.startsWith(x[0] + "_") && name.endsWith(".png")) r.body = png(name);
        for (String[] x : THEMES) if (name.startsWith(x[0] + "_") && name.endsWith(".png")) r.body = png(name);
        for (String[] x : THEMES) if (name.equals(x[0] + ".apk")) r.body = ("theme " + x[0]).getBytes(StandardCharsets.US_ASCII);
        for (String[] x : SKINS) if (name.equals("skins/" + x[0] + "/screen_thumb.png") || name.equals("skins/" + x[0] + "/wallpaper.jpg")) r.body = png(name);
        if (name.equals("pr.png") && promotion != null) r.body = png(name);
        if (name.equals("ring.wav")) r.body = tone();
        r.type = name.endsWith(".png") ? "image/png" : "application/octet-stream";
        if (r.body.length == 0) r.code = 404;
        return r;
    }

    /** This user's pack of single stickers (the one given, if it is his), made when he has none. */
    private MyPack custom(User me, String id) {
        MyPack mp = myPacks.get(id == null ? "" : id);
        if (mp != null && "C".equals(mp.type) && me.pkKey.equals(mp.owner)) return mp;
        for (MyPack x : myPacks.values()) if ("C".equals(x.type) && me.pkKey.equals(x.owner)) return x;
        mp = new MyPack();
        mp.id = "MSC" + (++ids);
        mp.owner = me.pkKey;
        mp.type = "C";
        mp.name = "My stickers";
        mp.download = true;
        myPacks.put(mp.id, mp);
        return mp;
    }

    private Map<String, Object> sticker(String key) {
        for (MyPack mp : myPacks.values()) for (Map<String, Object> s : mp.stickers) if (s.get("stickerKey").equals(key)) return s;
        return null;
    }

    /** Sends a pack (type "P") or its one sticker ("C") as a present message to a user or group, and lists it as each one's present. */
    private Reply present(User me, String topic, MyPack mp, String type, String msg) {
        Group g = groups.get(topic == null ? "" : topic);
        List<String> to = new ArrayList<>();
        if (g != null) to.addAll(g.members);
        else if (byKey(topic, null) != null) to.add(topic);
        to.remove(me.pkKey);
        if (to.isEmpty() || mp.stickers.isEmpty()) return err("404 No such user");
        Map<String, Object> first = mp.stickers.get(0);
        boolean one = "C".equals(type);
        String key = one ? (String) first.get("stickerKey") : mp.id, icon = one ? key : mp.icon;
        post(me.pkKey, g == null ? null : topic, g == null ? topic : null, to, 0, null, msg, json(obj("template", "mysticker",
                "image", icon, "pack", key, "count", mp.stickers.size(), "presentMsg", msg, "content", first.get("keyword"),
                "frameCount", first.get("frameCount"), "download", mp.download ? "Y" : "N")), "myg", null, null);
        for (String k : to) users.get(k).gifts.add(obj("packageId", key, "packageIconKey", icon, "packageName", mp.name,
                "regUser", me.name, "stickerCnt", mp.stickers.size(), "type", one ? "C" : "P", "frameCount", first.get("frameCount"),
                "download", mp.download ? "Y" : "N"));
        return ok();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The vote page, plain HTML for the chat of the token: "vote" makes a vote (a title and options, one a line) and
     *  posts it to that chat as a vote message; "vote/<id>" lists its options with their counts and takes each member's one vote. */
    private Reply vote(String path, Map<String, String> p, Map<String, String> h) {
        String token = p.getOrDefault("token", "");
        String[] t = voteTokens.get(token);
        String room = t == null ? null : room(t[0], t[1]);
        Vote v = votes.get(path);
        if (t == null || !path.equals("vote") && (v == null || !v.room.equals(room))) return err("403 Invalid token");
        List<String> options = new ArrayList<>();
        for (String o : p.getOrDefault("options", "").split("\r?\n")) if (!o.isBlank()) options.add(o.trim());
        if (v == null && !p.getOrDefault("title", "").isBlank() && options.size() > 1) {
            v = new Vote();
            v.room = room;
            v.title = p.get("title").trim();
            v.options = options;
            path = "vote/" + (++ids);
            votes.put(path, v);
            Group g = groups.get(t[1]);
            List<String> to = new ArrayList<>(g == null ? List.of(t[1]) : g.members);
            to.remove(t[0]);
            String url = base(h) + path;
            post(t[0], g == null ? null : t[1], g == null ? t[1] : null, to, 0, null, v.title,
                    json(obj("title", v.title, "url", url)), "vte", null, null);
        }
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Vote</title></head><body>")
                .append("<form method=\"post\" action=\"").append(PREFIX).append(path).append("?token=").append(token).append("\">");
        if (v == null) {
            b.append("<p>Title <input name=\"title\"></p><p>Options, one a line<br><textarea name=\"options\"></textarea></p>")
                    .append("<p><input type=\"submit\" value=\"Make\"></p>");
        } else {
            int choice = (int) num(p.getOrDefault("option", ""), -1);
            if (choice >= 0 && choice < v.options.size()) v.choices.putIfAbsent(t[0], choice);
            boolean voted = v.choices.containsKey(t[0]);
            b.append("<h1>").append(html(v.title)).append("</h1><ul>");
            for (int i = 0; i < v.options.size(); i++) {
                b.append("<li>").append(voted ? "" : "<input type=\"radio\" name=\"option\" value=\"" + i + "\">")
                        .append(html(v.options.get(i))).append(" (").append(Collections.frequency(v.choices.values(), i)).append(")</li>");
            }
            b.append("</ul>").append(voted ? "" : "<p><input type=\"submit\" value=\"Vote\"></p>");
        }
        Reply r = ok();
        r.type = "text/html;charset=UTF-8";
        r.body = b.append("</form></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    synchronized Reply handle(String path, Map<String, String> p, Map<String, String> h, byte[] body) {
        String cookie = h.getOrDefault("cookie", "").replaceFirst("(?s).*AIRSID=([^;\\s]*).*", "$1");
        User me = sessions.containsKey(cookie) ? users.get(sessions.get(cookie)) : null;
        if (path.startsWith("files/")) return file(path.substring(6));
        if (path.matches("vote(/\\d+)?")) return vote(path, p, h);
        if (me == null && !NO_SESSION.contains(path) && !path.startsWith("user/registMyPeople")) return err("403 Daum Login Fail");
        if (ACCEPTED.contains(path)) return ok();
        String host = h.getOrDefault("host", "127.0.0.1").replaceFirst(":\\d+$", "");
        User o = byKey(p.getOrDefault("pkkey", p.getOrDefault("pkKey", "")), p.get("inviteKey"));
        Group g = groups.get(p.getOrDefault("gid", ""));
        long now = System.currentTimeMillis();
        return switch (path) {
            case "clientVer" -> clientVersion == null ? ok() : ok("clientVersion", clientVersion, "forceUpdate", "Y");
            // registration and account
            // the voice call reads out a new code the same way as the SMS carries one
            case "requestAuth", "requestArsAuth" -> {
                String code = String.format("%04d", random.nextInt(10000));
                authCodes.put(p.getOrDefault("pn", ""), code);
                System.out.println("auth code for " + p.get("pn") + ": " + code);
                if (path.equals("requestArsAuth")) yield ok();
                // a number already signed up from this device gets the code as "auth" (same-device re-registration)
                User known = byPn(p.getOrDefault("pn", ""));
                boolean sameDevice = known != null && known.uuid != null && known.uuid.equals(p.get("uuid"));
                yield ok("auth", sameDevice ? code : "", "reRequest", "N", "resendSec", "60");
            }
            case "sendAuth" -> {
                if (!Objects.equals(authCodes.get(p.get("pn")), p.get("key"))) yield err("401 Invalid auth key");
                yield ok("pnExist", byPn(p.get("pn")) != null ? "Y" : "N", "fbExist", "N");
            }
            case "sendChangePnAuth" -> {
                // the app sends both numbers without the country code that requestAuth and sign-up carried
                User u = bySamePn(p.getOrDefault("oldPn", ""));
                String pn = null;
                for (String k : authCodes.keySet()) if (samePn(k, p.getOrDefault("pn", ""))) pn = k;
                if (u == null || pn == null || !Objects.equals(authCodes.get(pn), p.get("key"))) yield err("401 Invalid auth key");
                // as sendAuth tells: the number of another active user is not free
                if (byPn(pn) != null && byPn(pn) != u) yield err("409 Number in use");
                authCodes.remove(pn);
                u.pn = pn;
                yield ok();
            }
            case "user/registMyPeople", "user/registMyPeopleWithDaumId", "user/registMyPeopleWithDaumIdByPn",
                 "user/registMyPeopleWithEmailId", "user/registMyPeopleWithMappingFacebook",
                 "user/registMyPeopleWithFacebook", "user/registMyPeopleSameDevice" -> regist(p);
            case "user/registMyPeopleProfile" -> {
                User u = byKey(p.getOrDefault("pkKey", ""), null);
                String photo = p.getOrDefault("photo", p.get("mediaKey"));
                if (u == null || photo == null || !media.containsKey(photo)) yield err("404 Not Found");
                u.photo = photo;
                u.photos.put(photo, now);
                yield ok();
            }
            case "login" -> {
                User u = byPn(p.getOrDefault("pn", ""));
                if (u == null || !u.pin.equals(p.get("pin"))) yield err("401 Invalid PIN");
                String t = token();
                sessions.put(t, u.pkKey);
                Reply r = ok("cid", host + ":" + (push == null ? 0 : push.getLocalPort()) + "/" + t, "setting", setting(u),
                        "myProfile", myProfile(u, h), "stat", obj("loggingUse", "N"), "daumAvailable", !u.daumid.isEmpty(),
                        "emailid", u.emailId, "emailConnect", !u.emailId.isEmpty(), "stickerDownPrefix", files(h), "plsDownPrefix", files(h),
                        "promDate", promotion == null ? null : promotion.get("seq"), "voip", voip(u, host, h),
                        "voteUse", "Y", "voteDomain", "http://" + h.getOrDefault("host", host));
                r.headers.put("Set-Cookie", "AIRSID=" + t);
                yield r;
            }
            case "getPublicChannel" -> ok("cid", host + ":" + (push == null ? 0 : push.getLocalPort()) + "/" + cookie, "daumOnTimeOut", "300");
            case "voip/getVoipServer" -> {
                boolean recovery = me.recovery;
                me.recovery = false;
                yield ok("recovery", recovery, "setting", setting(me), "myProfile", myProfile(me, h),
                        "stat", obj("loggingUse", "N"), "readSeq", readSeq(me, p.get("unread_pkKey")), "voip", voip(me, host, h));
            }
            case "checkDaumid" -> portal.containsKey(p.get("daumid")) ? err("409 Already used") : ok();
            case "registDaum" -> {
                if (portal.containsKey(p.get("daumid"))) yield err("409 Already used");
                portal.put(p.get("daumid"), new String[]{p.get("pw"), p.getOrDefault("pn", "")});
                yield ok();
            }
            case "user/mappingDaumId", "user/mappingDaumIdByPn" -> {
                String[] a = portal.get(portalId(p.getOrDefault("daumid", "")));
                boolean done = a != null && (path.endsWith("ByPn") ? samePn(a[1], me.pn) : a[0].equals(p.get("pw")));
                if (done) me.daumid = portalId(p.get("daumid"));
                if (done && !me.daumid.equals(p.get("daumid"))) takeEmail(me, p.get("daumid"), a[0]);
                yield ok("result", done, "retry", false, "msg", done ? "" : "Invalid id or password");
            }
            case "user/checkDaumidByEmail" -> {
                String id = portalId(p.getOrDefault("email", ""));
                boolean daum = !id.equals(p.get("email")) && portal.containsKey(id), used = false;
                for (User u : users.values()) used |= !u.removed && (daum ? u.daumid.equals(id) : u.emailId.equals(p.get("email")));
                yield ok("isDaum", daum, "mypeopleUse", used);
            }
            case "user/registEmailid" -> {
                boolean done = p.get("email") != null && !emails.containsKey(p.get("email"));
                if (done) takeEmail(me, p.get("email"), p.get("pw"));
                yield ok("result", done, "msg", done ? "" : "Already used");
            }
            case "user/mappingEmailid" -> {
                boolean done = emails.containsKey(p.get("email")) && Objects.equals(emails.get(p.get("email")), p.get("pw"));
                if (done) takeEmail(me, p.get("email"), p.get("pw"));
                yield ok("result", done, "retry", false, "msg", done ? "" : "Invalid id or password");
            }
            // a code mailed to a signed-up address, for whoever asks to release it
            case "user/emailidAuthSend" -> {
                boolean sent = emails.containsKey(p.get("email"));
                if (sent) {
                    String code = String.format("%06d", random.nextInt(1000000));
                    mailCodes.put(me.pkKey, new String[] { p.get("email"), code });
                    System.out.println("release code for " + p.get("email") + ": " + code);
                }
                yield ok("result", sent);
            }
            // with a code: the address it was mailed to, from whoever holds it; without: my own address
            case "user/removeEmailid" -> {
                String[] sent = mailCodes.getOrDefault(me.pkKey, new String[] { "", "" });
                String email = p.containsKey("authCode") ? sent[0] : me.emailId;
                if (email.isEmpty() || p.containsKey("authCode") && !sent[1].equals(p.get("authCode"))) {
                    yield ok("result", false, "msg", "Invalid auth number");
                }
                if (p.containsKey("authCode")) mailCodes.remove(me.pkKey);
                emails.remove(email);
                for (User u : users.values()) if (u.emailId.equals(email)) u.emailId = "";
                yield ok("result", true, "msg", "");
            }
            case "user/mappingFacebook", "updateFacebookBuddy" -> ok("result", false, "msg", "Facebook is not available");
            case "user/unmappingFacebook" -> ok("result", true, "msg", "");
            case "auth/removeMyPeopleUser", "auth/unRegist" -> {
                me.removed = true;
                emails.remove(me.emailId);
                sessions.values().removeIf(me.pkKey::equals);
                yield ok("result", true, "retry", false, "msg", "The account of " + me.name + " was removed.");
            }
            case "getLoginAuthCode" -> {
                me.settings.put("pc_auth_code", String.format("%06d", random.nextInt(1000000)));
                yield ok("result", me.settings.get("pc_auth_code"));
            }
            // the PC client's (with type web, the web client's) login with the user's number and the key getLoginAuthCode gave;
            // the phone hears of a PC's on its push channel, and getUserInfo tells when each last logged in
            case "pcLogin" -> {
                User u = bySamePn(p.getOrDefault("pn", ""));
                if (u == null || p.get("authCode") == null || !p.get("authCode").equals(u.settings.remove("pc_auth_code"))) yield err("401 Invalid auth key");
                String t = token(), type = "web".equals(p.get("type")) ? "web" : "pc";
                sessions.put(t, u.pkKey);
                u.settings.put(type + "_session", t);
                u.settings.put(type + "_login_time", new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(now)));
                if (type.equals("pc")) push(u.pkKey, ":pc JOIN", null);
                Reply r = ok();
                r.headers.put("Set-Cookie", "AIRSID=" + t);
                yield r;
            }
            case "forcePCtoLogout" -> {
                String t = me.settings.remove("pc_session");
                if (t != null) {
                    sessions.remove(t);
                    push(me.pkKey, ":pc PART", null);
                }
                yield ok();
            }
            case "user/getUserInfo" -> ok("pcAuth", me.settings.containsKey("pc_login_time") ? "Y" : "N", "pcLoginTime",
                        me.settings.get("pc_login_time"), "webAuth", me.settings.containsKey("web_login_time") ? "Y" : "N",
                        "webLoginTime", me.settings.get("web_login_time"));
            // the PC or web client's authorization is forgotten and its session ended: it shows as not used until it logs in again
            case "user/resetUserDeviceAuth" -> {
                if (List.of("pc", "web").contains(p.get("target"))) me.settings.remove(p.get("target") + "_login_time");
                if (sessions.remove(me.settings.remove(p.get("target") + "_session")) != null && "pc".equals(p.get("target"))) {
                    push(me.pkKey, ":pc PART", null);
                }
                yield ok();
            }
            // a portal session for a linked portal ID: by its password, or by the phone number it was joined with
            case "getDaumCookie" -> {
                String[] a = portal.get(me.daumid);
                if (a == null) yield err("972 No portal session");
                if (p.containsKey("pw") ? !a[0].equals(p.get("pw")) : !samePn(a[1], p.getOrDefault("pn", ""))) yield err("403 Invalid id or password");
                yield ok("cookie", token());
            }
            // profile
            case "user/getMyProfile" -> ok("profile", List.of(myProfile(me, h)), "photoCnt", me.photos.size());
            case "setMyProfile" -> {
                if (p.get("name") != null) me.name = p.get("name");
                if (p.get("email") != null) me.email = p.get("email");
                if (p.get("birthdayYyyyMmDd") != null) me.birthday = p.get("birthdayYyyyMmDd");
                if (p.get("photo") != null) {
                    me.photo = p.get("photo");
                    if (!me.photo.isEmpty()) me.photos.put(me.photo, now);
                }
                me.updatedAt = now;
                yield ok("photoCnt", me.photos.size());
            }
            case "setMyStatus" -> {
                me.status = p.getOrDefault("status", "");
                me.updatedAt = now;
                yield ok();
            }
            case "saveSetting" -> {
                me.settings.put(p.getOrDefault("key", ""), p.getOrDefault("value", ""));
                // which push service carries this user's pushes (an empty token clears it)
                if ("token".equals(p.get("key"))) me.settings.put("corp", p.getOrDefault("value", "").isEmpty() ? "" : p.get("corp"));
                yield ok();
            }
            case "getProfile" -> {
                List<Object> l = new ArrayList<>();
                for (String k : list(p.get("pkKeyList"))) {
                    User u = users.get(k);
                    if (u == null) continue;
                    Map<String, Object> j = userJson(u, me);
                    j.put("isBuddy", me.friends.contains(k) ? "Y" : "N");
                    l.add(j);
                }
                yield ok("profile", l);
            }
            case "profile/getProfileAll", "profile/getProfilePrevPhoto", "profile/getProfileCount" -> {
                if (o == null) yield err("404 No such user");
                List<String> photos = new ArrayList<>(o.photos.keySet());
                Collections.reverse(photos);
                int fresh = 0;
                for (long t : o.photos.values()) if (p.containsKey("lastGetTime") && t > num(p.get("lastGetTime"), 0)) fresh++;
                photos.remove(o.photo);
                yield ok("photoList", path.endsWith("All") ? new ArrayList<>(o.photos.keySet()) : null, "main", o.photo,
                        "prevPhoto", photos.isEmpty() ? null : photos.get(0), "photoNewCnt", fresh, "photoCnt", o.photos.size());
            }
            case "profile/updateProfileMain" -> {
                if (!me.photos.containsKey(p.get("photoKey"))) yield err("404 Not Found");
                me.photo = p.get("photoKey");
                me.updatedAt = now;
                yield ok();
            }
            case "profile/deleteProfile" -> {
                me.photos.remove(p.get("photoKey"));
                if (me.photo.equals(p.get("photoKey"))) {
                    me.photo = "";
                    for (String k : me.photos.keySet()) me.photo = k;
                    me.updatedAt = now;
                }
                yield ok("mainPhoto", me.photo);
            }
            // friends
            case "getBuddyStatus" -> {
                Map<String, Object> b = buddies(me, p);
                yield ok("syncType", "full", "sVer", String.valueOf(seq), "promoBlock", "N", "extendList", b.get("extendList"),
                        "buddyStatus", obj("modifyUserStatus", b.get("friends"), "removeUserKey", b.get("others"), "exitUserKey", b.get("exited")));
            }
            case "getUserStatus" -> {
                Map<String, Object> b = buddies(me, p);
                yield ok("status", b.get("friends"), "pkKeyUserStatusList", b.get("others"), "extendList", b.get("extendList"));
            }
            case "findUserById" -> {
                User u = null;
                for (User x : users.values()) {
                    if (!x.removed && x.daumid.equals(p.get("daumid")) && !"N".equals(x.settings.get("id_search_use"))) u = x;
                }
                if (u == null || u == me) yield err("930 No such user");
                if (me.friends.contains(u.pkKey)) yield err("932 Already a friend");
                yield ok("userInfo", obj("inviteKey", u.inviteKey(), "name", u.name, "photo", u.photo, "userStatus", u.status));
            }
            case "user/addMypeopleBuddyByKey", "acceptFriendRequest" -> {
                if (o == null || o == me) yield err("930 No such user");
                me.friends.add(o.pkKey);
                me.dropped.remove(o.pkKey);
                if (o.type.isEmpty() && !o.friends.contains(me.pkKey) && !o.ignored.contains(me.pkKey) && o.asked.add(me.pkKey)) {
                    post(me.pkKey, null, o.pkKey, List.of(o.pkKey), 0, null, "", json(obj("inviteKey", me.inviteKey(), "name", me.name)), "inv", null, null);
                }
                yield ok("result", true, "userStatus", userJson(o, me));
            }
            case "ignoreFriendRequest", "blockFriendRecommend" -> {
                if (o == null) yield err("930 No such user");
                me.ignored.add(o.pkKey);
                yield ok("result", true);
            }
            case "user/modifyMypeopleBuddy" -> {
                if (o == null) yield err("930 No such user");
                me.nicknames.put(o.pkKey, p.getOrDefault("name", o.name));
                yield ok("userStatus", userJson(o, me));
            }
            case "user/removeMypeopleBuddy" -> {
                me.friends.remove(p.get("pkkey"));
                me.dropped.add(p.get("pkkey"));
                yield ok("result", "success");
            }
            case "setMsgBlock" -> {
                String k = o != null ? o.pkKey : p.getOrDefault("pkKeyList", "");
                if ("Y".equals(p.get("block"))) me.blocked.add(k);
                else me.blocked.remove(k);
                yield ok();
            }
            case "user/getBlockBuddyList" -> {
                List<Object> l = new ArrayList<>();
                for (String k : me.blocked) if (users.containsKey(k)) l.add(userJson(users.get(k), me));
                yield ok("blockUsers", l);
            }
            case "user/modifyFavorite" -> {
                if (!"G".equals(p.get("type"))) {
                    me.favorites.add(p.getOrDefault("pkkey", ""));
                    yield ok("result", "0");
                }
                long s = p.containsKey("seq") ? num(p.get("seq"), 0) : ++ids;
                me.buddyGroups.put(s, obj("seq", s, "title", p.getOrDefault("title", ""), "image", p.getOrDefault("image", ""),
                        "pkKey", list(p.get("pkkey"))));
                yield ok("result", String.valueOf(s));
            }
            case "user/removeFavorite" -> {
                boolean done = p.containsKey("seq") ? me.buddyGroups.remove(num(p.get("seq"), 0)) != null : me.favorites.remove(p.get("pkkey"));
                yield ok("result", done);
            }
            case "getFriendRecommandList" -> ok("buddyRecommendList", recommended(me), "eventRecommendList", List.of(), "botRecommendList", specials(me, "B"),
                        "channelRecommendList", specials(me, "C"), "faceBookInviteList", List.of());
            case "getRecommandInfo" -> ok("buddyRecommendListCnt", recommended(me).size(), "faceBookInviteListCnt", 0,
                        "botRecommendListCnt", specials(me, "B").size(), "channelRecommendListCnt", specials(me, "C").size());
            case "getRecommandBuddyList" -> ok("buddyRecommendList", recommended(me));
            case "getRecommandChannelList", "getRecommandBotList", "getRecommandFacebookList" -> ok("channelRecommendList", specials(me, "C"),
                        "botRecommendList", specials(me, "B"), "faceBookInviteList", List.of());
            case "message/getSpecialNumberList" -> ok("readDate", "");
            case "getAllUserKey" -> {
                User u = byPn(p.getOrDefault("pnList", ""));
                yield ok("status", u == null ? List.of() : List.of(obj("pkKey", u.pkKey)));
            }
            case "user/pkKeyDecrypt" -> {
                User u = byKey(p.getOrDefault("encryptKey", ""), null);
                yield u == null ? err("404 No such user") : ok("pkKey", u.pkKey);
            }
            // messages
            case "sendMsg" -> sendMsg(me, cookie, p);
            case "getMessagesBySeq" -> pull(me, cookie, num(p.getOrDefault("seq", "0"), 0), num(p.getOrDefault("sent_seq", "0"), 0), p);
            case "recoveryMessage" -> {
                // a page of 20 kept messages from lastSyncSeq on; lastSeq is the next seq to ask, done on the last page
                long from = num(p.getOrDefault("lastSyncSeq", "0"), 0), next = seq + 1;
                List<Object> in = new ArrayList<>(), sent = new ArrayList<>();
                for (Msg m : messages) {
                    if (m.seq < from || !holds(me, m)) continue;
                    if (in.size() + sent.size() == 20) {
                        next = m.seq;
                        break;
                    }
                    (m.rcpt.contains(me.pkKey) ? in : sent).add(msgJson(m, me.pkKey));
                }
                yield ok("message", in, "sentMessage", sent, "lastSeq", String.valueOf(next), "done", String.valueOf(next > seq));
            }
            case "closeRecoveryMessage" -> ok("result", true);
            case "messageAck" -> {
                String t = p.getOrDefault("topic", "");
                long last = num(p.getOrDefault("last_seq", "0"), 0);
                read.merge(me.pkKey + " " + t, last, Math::max);
                Group tg = groups.get(t);
                if (tg == null) {
                    push(t, ":#SYSTEM MSG NML_ACK " + json(obj("topic", me.pkKey, "msgSeq", read(me.pkKey, t))), null);
                    yield ok("normalDeliveredSeq", read(t, me.pkKey));
                }
                Map<String, Object> seqs = new LinkedHashMap<>();
                for (String k : tg.members) seqs.put(k, read(k, t));
                for (String k : tg.members) if (!k.equals(me.pkKey)) push(k, ":#SYSTEM MSG GRP_ACK " + json(obj("gid", t, "msgSeq", seqs)), null);
                yield ok("grpReadSeq", seqs);
            }
            case "getLastReadSeq" -> ok("readSeq", readSeq(me, p.get("topic")));
            case "message/getFailedMessage" -> {
                List<Object> l = new ArrayList<>();
                for (String c : list(p.get("cSeq"))) {
                    for (Msg m : messages) {
                        if (m.from.equals(me.pkKey) && m.cseq == num(c, -1) && topic(m, me.pkKey).equals(p.get("topic"))) {
                            l.add(obj("cseq", m.cseq, "seq", m.seq, "status", readByAll(m) ? "D" : "S"));
                        }
                    }
                }
                yield ok("failedMessages", l);
            }
            case "message/getPrevMessage" -> {
                List<Object> l = new ArrayList<>();
                for (Msg m : messages) {
                    if (holds(me, m) && topic(m, me.pkKey).equals(p.get("topic"))) l.add(msgJson(m, me.pkKey));
                }
                yield ok("messageStatistics", List.of(obj("messageList", l)));
            }
            // the account's other sessions delete the same: each message, or the room's or all messages up to the last seq
            case "message/deleteMessage" -> {
                for (Msg m : messages) {
                    if ("ALL".equals(p.get("type")) || "GROUP".equals(p.get("type")) && topic(m, me.pkKey).equals(p.get("topic"))
                            || list(p.get("seq")).contains(String.valueOf(m.seq))) me.hidden.add(m.seq);
                }
                for (String s : list(p.get("seq"))) sync(List.of(me.pkKey), "DEL_MSG", obj("type", "MSG", "delMsgSeq", s), cookie);
                if (!"MSG".equals(p.get("type"))) {
                    sync(List.of(me.pkKey), "DEL_MSG", obj("type", p.get("type"), "delMsgSeq", p.getOrDefault("topic", ""), "lastMsgSeq", seq), cookie);
                }
                yield ok();
            }
            case "message/getClobMessage" -> {
                for (Msg m : messages) if (m.seq == num(p.getOrDefault("msgSeq", ""), -1)) yield ok("content", m.content);
                yield err("404 Not Found");
            }
            // whether the server keeps memos of this user (the app offers to fetch them into a new install)
            case "message/memoBotCheck" -> {
                boolean kept = false;
                for (Msg m : messages) kept |= m.from.equals(me.pkKey) && MEMO_BOT.equals(m.to) && !me.hidden.contains(m.seq);
                yield ok("isMsg", kept ? "y" : "n");
            }
            // the cloud drive of a linked portal ID keeps the option and a copy of each saved message's media
            case "message/backUpMessageCloud", "setCloudBackup" -> {
                if (me.daumid.isEmpty()) yield ok("result", "no cloud user", "url", "");
                if (path.equals("setCloudBackup")) {
                    me.settings.put("cloud_backup", p.getOrDefault("backup", "N"));
                    yield ok("result", "OK", "backup", me.settings.get("cloud_backup"));
                }
                Msg m = null;
                for (Msg x : messages) {
                    if (x.seq == num(p.getOrDefault("seq", ""), -1) && !me.hidden.contains(x.seq) && (x.rcpt.contains(me.pkKey) || x.from.equals(me.pkKey))) m = x;
                }
                if (m == null || m.attach == null || !media.containsKey(m.attach)) yield ok("result", "fail");
                media.put("cloud:" + me.daumid + ":" + m.attach, media.get(m.attach));
                yield ok("result", "success");
            }
            // groups
            case "getGroupId" -> {
                List<String> want = list(p.get("pkKeyList"));
                if (!want.contains(me.pkKey)) want.add(me.pkKey);
                Collections.sort(want);
                Group found = null;
                for (Group x : groups.values()) {
                    List<String> has = new ArrayList<>(x.members);
                    Collections.sort(has);
                    if (has.equals(want)) found = x;
                }
                if (found == null) {
                    found = new Group();
                    found.gid = "GID" + (++ids);
                    found.members.addAll(want);
                    found.title = p.getOrDefault("title", "");
                    found.image = p.getOrDefault("image", "");
                    groups.put(found.gid, found);
                }
                List<String> exited = new ArrayList<>(want);
                exited.retainAll(found.exited);
                Map<String, Object> j = groupJson(found);
                j.put("exitPkKeyList", String.join(",", exited));
                yield ok(j);
            }
            case "getGroupMember" -> {
                if (g == null || !g.members.contains(me.pkKey) && !g.exited.contains(me.pkKey)) yield err("901 Not a member");
                yield ok(groupJson(g));
            }
            case "inviteGroup", "exitGroup" -> {
                if (g == null || !g.members.contains(me.pkKey)) yield err("901 Not a member");
                List<String> moved = path.equals("exitGroup") ? List.of(me.pkKey) : list(p.get("pkKeyList"));
                List<String> done = new ArrayList<>();
                for (String k : moved) {
                    if (path.equals("exitGroup")) {
                        g.members.remove(k);
                        g.exited.add(k);
                        done.add(k);
                    } else if (byKey(k, null) != null && !g.members.contains(k)) {
                        g.members.add(k);
                        g.exited.remove(k);
                        done.add(k);
                    }
                }
                String members = String.join(",", g.members);
                Object data = path.equals("exitGroup") ? obj("gPkKey", members, "exitPkKey", me.pkKey)
                        : obj("gPkKey", members, "invitePkKey", me.pkKey, "joinPkKey", String.join(",", done));
                List<String> to = new ArrayList<>(g.members);
                to.remove(me.pkKey);
                if (!done.isEmpty()) post(me.pkKey, g.gid, null, to, 0, null, json(obj("type", path, "data", data)), null, "sys", null, null);
                yield ok();
            }
            case "setGroupStatus" -> {
                if (g == null || !g.members.contains(me.pkKey)) yield err("901 Not a member");
                g.title = p.getOrDefault("title", g.title);
                // a missing photo key comes as "null": the room keeps its image
                if (!"null".equals(p.get("image"))) g.image = p.getOrDefault("image", g.image);
                sync(g.members, "GRP_TITLE", obj("gid", g.gid, "title", g.title, "image", g.image), null);
                yield ok();
            }
            case "setGroupNotice" -> {
                if (g == null || !g.members.contains(me.pkKey)) yield err("901 Not a member");
                g.notice = obj("text", p.getOrDefault("text", ""), "writerDate", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(now)),
                        "pkkey", me.pkKey, "name", me.name, "gid", g.gid, "noticeSeq", String.valueOf(++seq), "photo", me.photo, "allowNoti", "Y");
                sync(g.members, "GRP_NOTICE", g.notice, null);
                yield ok("group_notice", g.notice);
            }
            case "setGroupMsgBlock" -> {
                if ("Y".equals(p.get("block"))) me.muted.add(p.get("gid"));
                else me.muted.remove(p.get("gid"));
                yield ok();
            }
            case "getGroupMsgBlockList" -> ok("gid", String.join(",", me.muted));
            // media
            case "getUploadFarmAuth" -> {
                String t = token();
                farmTokens.put(t, me.pkKey);
                yield ok("token", t, "daum_cookie", cookie);
            }
            case "upload" -> upload(p, h, body);
            case "download" -> download(p, h, true);
            case "downloadMedia" -> download(p, h, false);
            case "downloadFileInfo" -> media.containsKey(p.get("key")) ? ok("notice", "N", "contents", "", "download", "Y") : err("404 Not Found");
            // the in-app viewer's address for a file: this server's copy of it, opened by a token without a session
            case "downloadFileviewUrl" -> {
                if (!media.containsKey(p.getOrDefault("key", ""))) yield err("404 Not Found");
                String t = token();
                viewTokens.put(t, p.get("key"));
                yield ok("fileviewUrl", "http://" + h.getOrDefault("host", host) + PREFIX + "fileview?t=" + t);
            }
            case "fileview" -> download(Map.of("key", viewTokens.getOrDefault(p.getOrDefault("t", ""), "")), h, true);
            // the sticker and font shops; their files are served under files/
            case "sticker/list" -> {
                List<Object> l = new ArrayList<>();
                for (String[] pk : PACKS) l.add(obj(pk[0], "1"));
                yield ok("stickerHashCode", "1", "sticker", l);
            }
            case "sticker/info" -> {
                String[] pk = pack(p.get("pack"), null);
                yield pk == null ? err("404 No such pack") : ok("sticker", packJson(pk, h));
            }
            case "user/stickerPackInfo" -> {
                String[] pk = pack(p.get("pack"), p.get("image"));
                if (pk == null) yield err("404 No such pack");
                if (p.containsKey("image")) yield ok("packInfo", packJson(pk, h));
                List<Object> l = new ArrayList<>();
                for (int i = 2; i < pk.length; i++) l.add(obj("image", pk[0] + "_" + (i - 1) + ".png", "content", pk[i], "keyword", pk[i], "orders", i - 1));
                yield ok("stickerInfo", l);
            }
            case "font/fontList" -> {
                List<Object> l = new ArrayList<>();
                for (String[] f : FONTS) l.add(obj("fontKey", f[0], "fontNameKr", f[1], "downloadUrl", files(h) + f[0] + ".font",
                        "thumbImageUrl", files(h) + f[0] + "_thumb.png", "fileSize", String.valueOf(font(f[0]).length)));
                yield ok("fontHashCode", "1", "fontList", l);
            }
            case "theme/list" -> {
                List<Object> l = new ArrayList<>();
                for (String[] t : THEMES) l.add(obj(t[0], t[2]));
                yield ok("themeNPromoHashCode", String.valueOf(Arrays.deepHashCode(THEMES)), "themeNPromo", obj("theme", l));
            }
            case "theme/info" -> {
                for (String[] t : THEMES) if (t[0].equals(p.get("name"))) yield ok("theme", obj("title", t[1], "downloadUrl", files(h) + t[0] + ".apk",
                        "androidPackageName", t[0], "packageName", t[0], "version", t[2], "thumbImageUrl", files(h) + t[0] + "_thumb.png",
                        "previewImageUrl", files(h) + t[0] + "_preview.png"));
                yield err("404 No such theme");
            }
            // chat background skins; the app fetches each one's screen_thumb.png and wallpaper.jpg under downloadUrl/<name>/
            case "user/themeInfo" -> {
                List<Object> l = new ArrayList<>();
                for (String[] x : SKINS) l.add(obj("name", x[0], "date", x[1]));
                yield ok("downloadUrl", files(h) + "skins", "themeInfo", l);
            }
            // my stickers
            case "message/registMySticker", "message/presentMySticker" -> {
                MyPack mp = p.containsKey("packName") ? new MyPack() : custom(me, p.get("packageId"));
                if (mp.id == null) {
                    mp.id = "MSP" + (++ids);
                    mp.owner = me.pkKey;
                    mp.type = "P";
                    mp.name = p.get("packName");
                    mp.icon = p.get("iconPhotoKey");
                    myPacks.put(mp.id, mp);
                }
                mp.download = "Y".equals(p.get("download"));
                for (String d : p.getOrDefault("photoKeyData", "").split("\\}")) {
                    String k = d.replaceFirst("(?s).*\"stickerKey\":\"([^\"]*)\".*", "$1");
                    if (!k.equals(d)) mp.stickers.add(obj("stickerKey", k, "keyword", p.getOrDefault("keyword", ""),
                            "frameCount", num(d.replaceFirst("(?s).*\"frameCount\":(\\d+).*", "$1"), 1), "download", mp.download ? "Y" : "N"));
                }
                if (path.endsWith("presentMySticker")) yield present(me, p.get("toUserPkKeyList"), mp, mp.stickers.size() == 1 ? "C" : "P", p.get("presentMsg"));
                yield ok("packageid", mp.id, "packagename", mp.name);
            }
            case "message/dispRegistMySticker", "message/downLoadMySticker" -> {
                String key = p.getOrDefault("photoKey", p.get("downloadPackageId"));
                if ("P".equals(p.get("type"))) yield myPacks.containsKey(key) ? ok("packageid", key) : err("404 No such pack");
                Map<String, Object> found = sticker(key);
                if (found == null) yield err("404 No such sticker");
                MyPack mp = custom(me, p.get("packageId"));
                mp.stickers.add(found);
                Map<String, Object> info = obj("packageid", mp.id, "keyword", found.get("keyword"), "packagename", mp.name);
                yield path.endsWith("downLoadMySticker") ? ok(info) : ok("stickerInfo", info);
            }
            case "message/downLoadMyStickerSendFriend" -> {
                MyPack mp = myPacks.get(p.getOrDefault("downloadPackageId", ""));
                Map<String, Object> one = sticker(p.getOrDefault("downloadPackageId", ""));
                if (mp == null && one != null) {
                    mp = new MyPack();
                    mp.name = "";
                    mp.download = true;
                    mp.stickers.add(one);
                }
                yield mp == null ? err("404 No such sticker") : present(me, p.get("toUserPkKeyList"), mp, p.get("type"), p.get("presentMsg"));
            }
            case "message/removeMyStickerDispItem" -> {
                MyPack mp = myPacks.get(p.getOrDefault("packageId", ""));
                List<String> keys = list(p.get("photoKeyList"));
                if (mp != null && me.pkKey.equals(mp.owner)) mp.stickers.removeIf(s -> keys.contains(s.get("stickerKey")));
                yield ok();
            }
            case "message/removeMyStickerDisp" -> {
                myPacks.values().removeIf(mp -> me.pkKey.equals(mp.owner));
                yield ok();
            }
            case "message/myStickerDownLoadList" -> ok("hasMore", "N", "downloadList", me.gifts);
            case "message/myStickerDownLoadInfo" -> {
                MyPack mp = myPacks.get(p.getOrDefault("packageId", ""));
                yield mp == null ? err("404 No such pack") : ok("packageInfo", obj("packageName", mp.name, "packageIconKey", mp.icon, "stickerList", mp.stickers));
            }
            // channels and bots
            case "isAllowedChannel" -> {
                User c = users.get("CU_0130000" + p.get("channelid"));
                yield ok("isAllowed", c != null && c.type.equals("C"));
            }
            case "channelPushOn", "channelPushOff" -> {
                if (o == null || !o.type.equals("C")) yield err("930 No such channel");
                if (path.endsWith("Off")) me.muted.add(o.pkKey);
                else me.muted.remove(o.pkKey);
                yield ok();
            }
            // an open chat's private channel (token cookie.chat: typing and presence) and a channel's state for this user
            case "getChannelId" -> {
                Group cg = groups.get(p.getOrDefault("pkKey", ""));
                String c = cg != null && cg.members.contains(me.pkKey) ? cg.gid : o != null ? o.pkKey : null;
                yield c == null ? err("404 No private channel")
                    : ok("cids", obj("pkKey", c, "cid", host + ":" + (push == null ? 0 : push.getLocalPort()) + "/" + cookie + "." + c),
                        "isPcConnect", false, "channelActive", me.friends.contains(c) ? "Y" : "N", "channelPush", me.muted.contains(c) ? "N" : "Y");
            }
            // a channel recommended into a group chat or to each user of the list; the message links the channel's home
            case "recommendChannel" -> {
                User c = users.get("CU_0130000" + p.get("channelid"));
                if (c == null || !c.type.equals("C")) yield err("930 No such channel");
                String attach = json(obj("url", "http://" + h.getOrDefault("host", "127.0.0.1") + PREFIX + "channelHome?id=" + p.get("channelid"), "name", c.name));
                Group tg = groups.get(p.getOrDefault("topic", ""));
                if (tg == null) {
                    for (String k : list(p.get("topic"))) if (byKey(k, null) != null) post(me.pkKey, null, k, List.of(k), 0, null, "", attach, "rec", null, null);
                    yield ok();
                }
                if (!tg.members.contains(me.pkKey)) yield err("901 Not a member");
                List<String> to = new ArrayList<>(tg.members);
                to.remove(me.pkKey);
                post(me.pkKey, tg.gid, null, to, 0, null, "", attach, "rec", null, null);
                yield ok("gid", tg.gid, "gpkKey", "G" + String.join(",", tg.members));
            }
            case "promotion/getPromotion" -> ok("promotions", promotion == null ? List.of() : List.of(promotion), "promotionWebView", List.of());
            // the after-update popup's image (other page types are web pages)
            case "connectionAssist" -> "PROMOTION".equals(p.get("dType")) && promotion != null ? ok("url", files(h) + "pr.png") : err("404 Not Found");
            case "gift/generateAuthToken" -> {
                Reply r = ok("globalPkKeyList", List.of());
                r.headers.put("X-AIR21-API-TOKEN", "userToken=" + token() + ";friendsToken=" + token());
                yield r;
            }
            // a vote in a chat of this user: the vote page (on this server) and his token for that chat
            case "vote/generateAuthToken" -> {
                String t = p.getOrDefault("pkKey", "");
                Group vg = groups.get(t);
                if (vg == null ? byKey(t, null) == null : !vg.members.contains(me.pkKey)) yield err("901 Not a member");
                String token = token();
                voteTokens.put(token, new String[] { me.pkKey, t });
                yield ok("voteUrlPath", "http://" + h.getOrDefault("host", host) + PREFIX + "vote", "voteUrlParam", "pkKey=" + t + "&token=" + token);
            }
            case "thirdparty/appInfo", "thirdparty/appAuth" -> {
                String[] app = null;
                for (String[] a : APPS) if (a[0].equals(p.get("appId"))) app = a;
                if (app == null) yield err("404 No such app");
                if (path.endsWith("appInfo")) yield ok("agree", me.settings.containsKey("app:" + app[0]) ? "Y" : "N", "icon", "",
                        "desc", app[2], "useList", Arrays.asList(app).subList(3, app.length));
                if (!app[1].equals(p.get("secretKey"))) yield err("401 Invalid secret key");
                me.settings.put("app:" + app[0], "Y");
                yield ok("data", "TK_" + app[0] + "_" + me.pkKey);
            }
            case "bot/help", "bot/exitBot" -> {
                if (o == null || !o.type.equals("B")) yield err("930 No such bot");
                if (path.equals("bot/help")) {
                    post(o.pkKey, g == null ? null : g.gid, g == null ? me.pkKey : null, g == null ? List.of(me.pkKey) : g.members, 0, null, o.status, null, "", null, null);
                } else if (g == null) {
                    me.friends.remove(o.pkKey);
                } else if (g.members.remove(o.pkKey)) {
                    g.exited.add(o.pkKey);
                    post(o.pkKey, g.gid, null, g.members, 0, null, json(obj("type", "exitGroup", "data", obj("gPkKey", String.join(",", g.members), "exitPkKey", o.pkKey))), null, "sys", null, null);
                }
                yield ok("result", true);
            }
            // random chat (joining needs a Facebook token, which this server cannot check)
            case "ranchat/startRanChat" -> ok("code", 500);
            case "ranchat/setRanProfile" -> {
                me.ran = obj("sex", p.getOrDefault("sex", "M"), "intro", p.getOrDefault("intro", ""), "photo", p.get("mainPhoto"), "photoList", list(p.get("photoKeyList")));
                if (me.ranSetting == null) me.ranSetting = obj("sex", me.ran.get("sex"), "wsex", "A", "wage", "20-40", "push", "Y");
                yield ok();
            }
            case "ranchat/setRanSetting" -> {
                me.ranSetting = obj("sex", p.get("sex"), "wsex", p.get("wsex"), "wage", p.get("wage"), "push", p.get("push"));
                yield ok();
            }
            case "ranchat/getRanSetting", "ranchat/checkRanChatStatus" -> me.ran == null ? err("404 Not in random chat")
                    : ok("ranProfile", ran(me, me), "ranSetting", me.ranSetting);
            case "ranchat/getRanProfile" -> o == null || o.ran == null ? err("404 Not in random chat") : ok("ranProfile", ran(o, me));
            case "ranchat/setActiveRanChat" -> {
                if ("N".equals(p.get("active"))) {
                    me.ran = me.ranSetting = null;
                    me.matches.clear();
                }
                yield ok();
            }
            case "ranchat/getFriendList" -> {
                if (me.ran == null) yield err("404 Not in random chat");
                List<Object> l = new ArrayList<>();
                for (User u : users.values()) {
                    Object wsex = me.ranSetting.get("wsex");
                    if (u != me && u.ran != null && !me.judged.contains(u.pkKey) && ("A".equals(wsex) || u.ran.get("sex").equals(wsex))) l.add(ran(u, me));
                }
                yield ok("friendList", l);
            }
            case "ranchat/choiceFriend" -> {
                if (o == null || o.ran == null || me.ran == null) yield err("404 Not in random chat");
                me.judged.add(o.pkKey);
                if (!"L".equals(p.get("judge"))) yield ok();
                me.liked.add(o.pkKey);
                if (!o.liked.contains(me.pkKey)) yield ok();
                me.matches.put(o.pkKey, now / 1000);
                o.matches.put(me.pkKey, now / 1000);
                yield ok("friendProfile", ran(o, me));
            }
            case "ranchat/getMatchFriendList" -> {
                List<Object> l = new ArrayList<>();
                for (String k : me.matches.keySet()) if (users.get(k).ran != null) l.add(ran(users.get(k), me));
                yield ok("matchFriendList", l, "matchHash", Integer.toHexString(me.matches.hashCode()));
            }
            case "ranchat/removeMatchFriend" -> {
                me.matches.keySet().removeAll(list(p.get("pkkey")));
                yield ok();
            }
            case "ranchat/openMessageTab" -> o != null && me.matches.containsKey(o.pkKey) ? ok() : err("404 Not matched");
            // map API: places matching q (nearest first around WCONG x, y), names for suggestions; a place within 100 m of a point
            case "search", "suggest" -> {
                List<String[]> found = new ArrayList<>();
                for (String[] pl : PLACES) if ((pl[0] + " " + pl[1]).toLowerCase(Locale.ROOT).contains(p.getOrDefault("q", "").toLowerCase(Locale.ROOT))) found.add(pl);
                if (p.containsKey("x")) found.sort(Comparator.comparingDouble(pl -> distance(pl, p)));
                List<Object> l = new ArrayList<>();
                for (String[] pl : found) l.add(path.equals("suggest") ? pl[0] : obj("name", pl[0], "address", pl[1], "category", pl[2], "x", num(pl[3], 0), "y", num(pl[4], 0)));
                yield ok(path.equals("suggest") ? "items" : "place", l);
            }
            case "get_address", "getRoadviewInfo.do" -> {
                String[] near = null;
                for (String[] pl : PLACES) if (distance(pl, p) < 100) near = pl;
                yield path.equals("get_address") ? ok("address", near == null ? "" : near[1]) : ok("available", near != null);
            }
            // my QR code: a PNG of a link whose last parameter k names the user until refreshed
            case "qrcode/getQrcode" -> {
                String link = "http://" + h.getOrDefault("host", "127.0.0.1") + PREFIX + "qrcode?k=";
                if ("Y".equals(p.get("refresh")) || !qrKeys.containsValue(me.pkKey)) {
                    qrKeys.values().remove(me.pkKey);
                    qrKeys.put(qrKey(link), me.pkKey);
                }
                String k = "";
                for (Map.Entry<String, String> e : qrKeys.entrySet()) if (e.getValue().equals(me.pkKey)) k = e.getKey();
                Reply r = ok();
                r.type = "image/png";
                r.body = qrPng(link + k);
                yield r;
            }
            case "qrcode/checkQrcode" -> {
                User u = users.get(qrKeys.get(p.getOrDefault("k", "")));
                // a key the server doesn't know (an old or refreshed code) gives a profile without pkKey
                yield ok("profile", u == null || u.removed ? List.of(obj()) : List.of(obj("pkKey", u.pkKey, "inviteKey", u.inviteKey(),
                        "name", u.name, "photo", u.photo, "userStatus", u.status)));
            }
            default -> err("404 Not supported");
        };
    }

    /** A new QR key whose code zxing reads back as drawn and as a medium-density phone scales a picture down (2/3):
     *  zxing's finder misses a few drawn codes, and the app reads friends' codes from pictures. */
    private String qrKey(String link) {
        String k;
        do k = token(); while (!readable(qrPng(link + k), link + k));
        return k;
    }

    private static boolean readable(byte[] png, String text) {
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(png));
            for (int size : new int[] { img.getWidth(), img.getWidth() * 2 / 3 }) {
                java.awt.image.BufferedImage s = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = s.createGraphics();
                g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, size, size, null);
                g.dispose();
                int[] rgb = s.getRGB(0, 0, size, size, null, 0, size);
                if (!text.equals(new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                        new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(size, size, rgb)))).getText())) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] qrPng(String text) {
        try {
            com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(),
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- push channel: line protocol over TLS

    /** The room of this user's chat as his app names it (a gid, or the other user's key): the gid, or the two users' keys. */
    private String room(String pk, String chat) {
        return groups.containsKey(chat) ? chat : String.join(" ", new TreeSet<>(List.of(pk, chat)));
    }

    /** Passes what one did in an open chat (JOIN, PART, MSG TYPING) to the other users' channels of that room. */
    private void toRoom(String room, Conn from, String what) {
        String pk = sessions.get(from.token);
        for (Conn c : rooms.get(room)) {
            if (Objects.equals(sessions.get(c.token), pk)) continue;
            c.send(":" + pk + " " + what);
        }
    }

    private void pushSession(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
        Conn conn = null;
        String room = null;
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split(" ");
                String answer = "200 OK", result = null;
                synchronized (this) {
                    if (w[0].equals("USER") && conn == null) {
                        // a chat's private channel logs in with cookie.chat and gets no messages: the others in the
                        // room are told, and it learns how many are there (this one too)
                        String[] t = (w.length > 1 ? w[1] : "").split("\\.", 2);
                        String pk = sessions.get(t[0]);
                        if (pk == null) {
                            answer = "514 Invalid user";
                        } else {
                            conn = new Conn(t[0], out);
                            if (t.length == 1) online.computeIfAbsent(pk, k -> new ArrayList<>()).add(conn);
                            else {
                                room = room(pk, t[1]);
                                rooms.computeIfAbsent(room, k -> new ArrayList<>()).add(conn);
                                toRoom(room, conn, "JOIN");
                                result = "210 " + rooms.get(room).stream().map(c -> sessions.get(c.token)).distinct().count();
                            }
                        }
                    } else if (conn == null) {
                        answer = "514 Login first";
                    } else if (room != null && line.startsWith("MSG @ TYPING")) {
                        toRoom(room, conn, "MSG TYPING");
                    } else if (line.startsWith("MSG @#WAS SEND ") && w.length > 4) {
                        Reply r = sendMsg(users.get(sessions.get(conn.token)), conn.token, form(w[4]));
                        answer = r.status;
                        result = ":msggw@#WAS MSG SEND " + w[3] + " " + r.status.split(" ")[0] + " "
                                + new String(r.body, StandardCharsets.UTF_8);
                    }
                }
                synchronized (out) {
                    out.print(answer + "\n" + (result == null ? "" : result + "\n"));
                    out.flush();
                }
            }
        } finally {
            synchronized (this) {
                for (List<Conn> l : online.values()) l.remove(conn);
                if (room != null && rooms.get(room).remove(conn)) toRoom(room, conn, "PART");
            }
        }
    }
}
