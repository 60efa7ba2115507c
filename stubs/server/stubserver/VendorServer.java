/*
 * Stand-in for the vendor's servers (not the vendor's code): one small local server for the API,
 * sign-in, billing, cloud PC control and the cloud PC file server, so that the app's code can run.
 * It keeps its state in memory, seeded from stubs/data/seed.json. Payments stay unpaid, codes are
 * refused, a WeChat scan is never confirmed: only the Java control methods below, which tests call,
 * change those. Hosts: stubs/hosts (-Djdk.net.hosts.file). Ports on 127.0.0.1: 80 (http), 443
 * (https, self-signed key made with keytool) and 8081 (cloud PC files).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class VendorServer {
    static final String SEED = "stubs/data/seed.json", STRINGS = "res/values/strings.xml";
    private static VendorServer instance;

    // The state, seeded by reset(). files: "VMDIR/<user>/..." to content, null for a folder.
    JsonObject seed;
    final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    final Map<String, byte[]> files = new TreeMap<>();
    final Map<String, String> smsCodes = new HashMap<>(), resetKeys = new HashMap<>(),
            wxKeys = new LinkedHashMap<>(), vdiPower = new HashMap<>(), answers = new HashMap<>();
    final Map<String, Integer> restores = new HashMap<>(), trialPolls = new HashMap<>();
    final Set<String> powerOff = new HashSet<>();
    final Map<String, List<Map<String, String>>> calls = new HashMap<>();
    final Map<String, byte[]> media = new ConcurrentHashMap<>();
    String queueStatus, concurrentStatus, concurrentLogin;
    int newerVersion, orders;
    boolean newerMust;
    private Map<String, String> texts;
    private final VendorApi api = new VendorApi(this);

    private VendorServer() {
    }

    /** Starts the stand-in once per class loader; later calls return the running one. */
    public static synchronized VendorServer start() {
        if (instance != null)
            return instance;
        try {
            System.setProperty("java.awt.headless", "true");
            VendorServer s = new VendorServer();
            s.reset();
            File ks = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12"));
            Media.keystore(ks, hostNames());
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(ks)) {
                store.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer pc = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 50);
            http.createContext("/", s::serve);
            https.createContext("/", s::serve);
            pc.createContext("/", s::serve);
            // Started from a daemon thread, so that their dispatcher threads are daemons too.
            Thread starter = new Thread(() -> {
                for (HttpServer h : new HttpServer[] {http, https, pc}) {
                    h.setExecutor(pool);
                    h.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.out.println("[stub] vendor stand-in listening on 127.0.0.1:80, :443, :8081");
            return instance = s;
        } catch (Exception e) {
            throw new IllegalStateException("vendor stand-in did not start", e);
        }
    }

    private static List<String> hostNames() throws Exception {
        List<String> names = new ArrayList<>(List.of("userinfo.example"));
        File hosts = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
        if (hosts.exists())
            for (String line : Files.readAllLines(hosts.toPath())) {
                String[] p = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < p.length; i++)
                    if (!names.contains(p[i]))
                        names.add(p[i]);
            }
        return names;
    }

    // ---------------------------------------------------------------- control (tests only)

    /** Forgets every change and reloads the seed. */
    public synchronized void reset() {
        try {
            seed = JsonParser.parseString(Files.readString(new File(SEED).toPath())).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
        accounts.clear();
        files.clear();
        for (JsonElement a : seed.getAsJsonArray("accounts"))
            accounts.put(a.getAsJsonObject().get("uname").getAsString(), a.getAsJsonObject().deepCopy());
        for (Map.Entry<String, JsonElement> u : seed.getAsJsonObject("files").entrySet())
            for (Map.Entry<String, JsonElement> f : u.getValue().getAsJsonObject().entrySet())
                addFile("VMDIR/" + u.getKey() + "/" + f.getKey(), f.getValue());
        smsCodes.clear();
        resetKeys.clear();
        wxKeys.clear();
        vdiPower.clear();
        for (Map.Entry<String, JsonElement> v : seed.getAsJsonObject("vdiPower").entrySet())
            vdiPower.put(v.getKey(), v.getValue().getAsString());
        restores.clear();
        trialPolls.clear();
        answers.clear();
        powerOff.clear();
        calls.clear();
        media.clear();
        queueStatus = concurrentStatus = "100";
        concurrentLogin = "ok";
        newerVersion = 0;
        newerMust = false;
    }

    private void addFile(String path, JsonElement v) {
        boolean dir = path.endsWith("/");
        path = dir ? path.substring(0, path.length() - 1) : path;
        for (int i = path.indexOf('/', "VMDIR/".length()); (i = path.indexOf('/', i + 1)) > 0; )
            files.putIfAbsent(path.substring(0, i), null);
        if (dir) {
            files.putIfAbsent(path, null);
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1), ext = name.replaceAll(".*\\.", "").toLowerCase();
        byte[] b;
        if (v.getAsJsonPrimitive().isNumber())
            b = Media.filler(name, v.getAsInt());
        else if (ext.equals("jpg") || ext.equals("png"))
            b = Media.image(v.getAsString(), 320, 240, ext);
        else if (ext.equals("zip"))
            b = Media.zip(Map.of("readme.txt", v.getAsString().getBytes(StandardCharsets.UTF_8)));
        else
            b = v.getAsString().getBytes(StandardCharsets.UTF_8);
        files.put(path, b);
    }

    private synchronized JsonObject account(String user) {
        JsonObject a = accounts.get(user);
        if (a == null)
            throw new IllegalArgumentException("no account " + user);
        return a;
    }

    /** Gives the user trial time (minutes) that checkUserFreeTime and get_status then see. */
    public synchronized void grantTrial(String user, int minutes) {
        account(user).addProperty("trial", minutes);
        trialPolls.remove(user);
    }

    /** Sets the user's points (userinfo.example, exchangeTime). */
    public synchronized void setPoints(String user, int points) {
        account(user).addProperty("points", points);
    }

    /** Sets the user's yundou (getPoint's ext, payByYundou). */
    public synchronized void setYundou(String user, int yundou) {
        account(user).addProperty("yundou", yundou);
    }

    /** Confirms the newest WeChat QR key that was asked for, as a scan by this user would. */
    public synchronized void confirmWeixinLogin(String user) {
        account(user);
        String key = null;
        for (String k : wxKeys.keySet())
            key = k;
        if (key == null)
            throw new IllegalStateException("no WeChat QR key was asked for");
        wxKeys.put(key, user);
    }

    /** Offers a newer app version to isUpdateAPK; apk is served as its file (null: a made-up one). */
    public synchronized void setNewerVersion(int versionCode, boolean must, byte[] apk) {
        newerVersion = versionCode;
        newerMust = must;
        media.remove(VendorApi.updatePath(versionCode));
        if (apk != null)
            media.put(VendorApi.updatePath(versionCode), apk);
    }

    /** The last code "sent by SMS" to the phone and not yet used, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The forms the app posted for this op (op=...), oldest first. */
    public synchronized List<Map<String, String>> calls(String op) {
        return new ArrayList<>(calls.getOrDefault(op, List.of()));
    }

    /** The queue state that isInTemporaryQueue and temporaryQueue report: "100" to "103". */
    public synchronized void setQueueStatus(String status) {
        queueStatus = status;
    }

    /** What getConcurrentNum reports: status "100" (free) or "102" to "104", and login (null: none). */
    public synchronized void setConcurrentStatus(String status, String login) {
        concurrentStatus = status;
        concurrentLogin = login;
    }

    /** Puts a VDI cloud PC into a state code of getVdiUserState ("2" on, "4" off, ...). */
    public synchronized void setVdiState(String indiesId, String state) {
        vdiPower.put(indiesId, state);
    }

    /** Answers op with body instead of its own reply, as a failing server would; null: its own again. */
    public synchronized void answer(String op, String body) {
        if (body == null)
            answers.remove(op);
        else
            answers.put(op, body);
    }

    // ---------------------------------------------------------------- texts of the app

    /** A string of res/values/strings.xml, as Android reads it; "" while the file is missing. */
    synchronized String text(String name) {
        if (texts == null) {
            File f = new File(STRINGS);
            if (!f.exists()) {
                System.out.println("[stub] " + STRINGS + " is missing: text " + name + " is empty");
                return "";
            }
            try {
                Map<String, String> t = new HashMap<>();
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
                        .getElementsByTagName("string");
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);
                    t.put(e.getAttribute("name"), unescape(e.getTextContent()));
                }
                texts = t;
            } catch (Exception e) {
                System.out.println("[stub] cannot read " + STRINGS + ": " + e);
                return "";
            }
        }
        String s = texts.get(name);
        if (s == null)
            System.out.println("[stub] " + STRINGS + " has no string " + name);
        return s == null ? "" : s;
    }

    /** Android's reading of a string resource: escapes, quotes, whitespace runs outside quotes. */
    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        boolean quoted = false, space = false;
        int end = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (!space && b.length() > 0)
                    b.append(' ');
                space = true;
            } else {
                char n = c == '\\' && i + 1 < s.length() ? s.charAt(++i) : 0;
                b.append(n == 0 ? c : n == 'n' ? '\n' : n == 't' ? '\t' : n);
                end = b.length();
                space = false;
            }
        }
        return b.substring(0, end);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath(), note = "";
        int port = ex.getLocalAddress().getPort(), code = 500;
        try {
            Map<String, String> f = form(ex);
            byte[] body;
            String type = "text/plain; charset=utf-8";
            if (port == 8081) {
                body = files.get(path.substring(1));
            } else if (path.equals("/api/app/interface.user_login.php")) {
                note = " op=" + f.get("op");
                String op = String.valueOf(f.get("op"));
                synchronized (this) {
                    calls.computeIfAbsent(op, k -> new ArrayList<>()).add(f);
                    body = (answers.containsKey(op) ? answers.get(op)
                            : api.call(op, f, ex.getRemoteAddress().getAddress().getHostAddress()))
                            .getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.equals("/api/apk/load_server.php")) {
                body = api.banner().toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/tech/userinfo.php")) {
                synchronized (this) {
                    body = api.userInfo(f).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.equals("/api/WxpayAPI/example/qrcode_box.php") && f.get("data") != null
                    && !f.get("data").isEmpty()) {
                type = "image/png";
                body = Media.qr(f.get("type") + ":" + f.get("data"), 300);
            } else if (path.equals("/api/auth_wx/qrcode.php") && f.get("key") != null) {
                synchronized (this) {
                    wxKeys.putIfAbsent(f.get("key"), "");
                }
                type = "image/png";
                body = Media.qr("wxlogin:" + f.get("key"), 300);
            } else if (seed.getAsJsonObject("pages").has(host)) {
                type = "text/html; charset=utf-8";
                String title = seed.getAsJsonObject("pages").get(host).getAsString();
                body = ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                        + path + " " + f + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            } else {
                body = media.computeIfAbsent(path, api::makeMedia);
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
                        : "application/octet-stream";
            }
            if (body == null) {
                code = 404;
                send(ex, code, type, "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                code = send(ex, 200, port == 8081 ? "application/octet-stream" : type, body);
            }
        } catch (Exception e) {
            note += " " + e;
            try {
                send(ex, 500, "text/plain", new byte[0]);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
            System.out.println("[stub] " + ex.getRequestMethod() + " " + (port == 443 ? "https://" : "http://")
                    + host + (port == 8081 ? ":8081" : "") + path + note + " -> " + code);
        }
    }

    /** The query and the url-encoded body, as one map. */
    private static Map<String, String> form(HttpExchange ex) throws Exception {
        Map<String, String> f = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int i = part.indexOf('=');
            if (i > 0)
                f.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    /** Sends the body, or the part a "Range: bytes=a-b" header asks for (206). */
    private static int send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = body.length - 1;
        if (code == 200 && range != null && range.matches("bytes=\\d*-\\d*")) {
            String[] p = range.substring(6).split("-", -1);
            from = p[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(p[1])) : Integer.parseInt(p[0]);
            to = p[0].isEmpty() || p[1].isEmpty() ? to : Math.min(to, Integer.parseInt(p[1]));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return 416;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        int len = to - from + 1;
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
        ex.sendResponseHeaders(code, head || len == 0 ? -1 : len);
        if (!head && len > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, len);
            }
        return code;
    }
}
