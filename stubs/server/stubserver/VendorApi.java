/*
 * Stand-in for the vendor's servers (not the vendor's code): the replies of the vendor API
 * (POST /api/app/interface.user_login.php, field op and arg0..argN, user/pwd for the app's Context
 * methods), computed from the stand-in's in-memory state. Called with the VendorServer locked.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class VendorApi {
    private static final String API = "http://www.cloudvendor.example", SALT = "YOUR_AUTH_SALT";
    private static final String[] FLAT = {"serip", "uemail", "role", "regtime", "endtime", "regcloudtime",
            "state", "rdpport", "webport", "uname", "vip", "push_tag", "usetime", "config", "phone",
            "vipVersionName", "region", "deleted"};
    private static final Map<String, String> KINDS = Map.of("file_list_screen_video", "Videos",
            "file_list_screen_img", "Pictures", "file_list_screen_doc", "Documents", "file_list_screen_music", "Music");
    private final SecureRandom random = new SecureRandom();
    private final VendorServer s;

    VendorApi(VendorServer s) {
        this.s = s;
    }

    String call(String op, Map<String, String> f, String ip) {
        String a0 = f.getOrDefault("arg0", ""), a1 = f.getOrDefault("arg1", ""),
                a2 = f.getOrDefault("arg2", ""), a3 = f.getOrDefault("arg3", "");
        JsonObject me = auth(f.get("user"), f.get("pwd"));
        switch (op) {
        // ---------------------------------------------------------------- accounts
        case "userLogin": {
            JsonObject a = auth(a0, a1);
            if (a == null)
                return "CO103";
            a.addProperty("channel", a2);
            return login(a).toString();
        }
        case "getVerificationCode":
            return sendCode(a0, byPhone(a0) == null, "This phone number is already registered.");
        case "getVerificationCodeForPhone":
            return sendCode(a0, byPhone(a0) == null, "This phone number is bound to another account.");
        case "getRetrievePwdVerifyCode":
            return sendCode(a0, byPhone(a0) != null, "No account is bound to this phone number.");
        case "userMobRegister": {
            if (!codeOk(a2, a3))
                return "The verification code is wrong.";
            if (a0.isEmpty() || a1.isEmpty())
                return "Please enter a user name and a password.";
            if (s.accounts.containsKey(a0))
                return "This user name is already taken.";
            JsonObject a = s.seed.getAsJsonObject("newAccount").deepCopy();
            a.addProperty("uname", a0);
            a.addProperty("pwd", a1);
            a.addProperty("phone", a2);
            a.addProperty("regtime", today());
            s.accounts.put(a0, a);
            return s.text("register_screen_mob_regist_ok");
        }
        case "getRetrievePwdThrowMob": {
            if (!codeOk(a0, a1))
                return fail("The verification code is wrong.");
            String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            s.resetKeys.put(key, a0);
            return ok(key);
        }
        case "resetPassword": {
            JsonObject a = byPhone(a2);
            if (a == null || !a2.equals(s.resetKeys.get(a3)))
                return fail("This password reset has expired. Please ask for a new code.");
            if (a0.isEmpty() || !a0.equals(a1))
                return fail("The two passwords are not the same.");
            s.resetKeys.remove(a3);
            a.addProperty("pwd", a0);
            return ok(str(a, "uname"));
        }
        case "ActivatYunPC": {
            JsonObject a = auth(a0, a1);
            if (a == null)
                return fail("Wrong user name or password.");
            if (!str(a, "state").equals("0"))
                return fail("This cloud PC is already active.");
            a.addProperty("state", "1");
            a.addProperty("regcloudtime", today());
            return ok("Your cloud PC is active.");
        }
        case "bindingPhone": {
            JsonObject a = auth(a0, a1), other = byPhone(a2);
            if (a == null)
                return fail("Wrong user name or password.");
            if (!codeOk(a2, a3))
                return fail("The verification code is wrong.");
            if (other != null && other != a)
                return fail("This phone number is bound to another account.");
            a.addProperty("phone", a2);
            return ok("The phone number is bound.");
        }
        case "getHeadPortrait":
            return auth(a0, a1) == null ? "" : avatar(a0);
        case "getWeixinLoginQR":
            s.wxKeys.putIfAbsent(a0, "");
            return "http://qr.example/api/auth_wx/qrcode.php?action=login&key=" + a0;
        case "getWeixinLoginInfo": {
            JsonObject a = s.accounts.get(s.wxKeys.getOrDefault(a0, ""));
            if (a == null)
                return obj("success", "wait", "msg", "Waiting for the scan.").toString();
            s.wxKeys.remove(a0);
            return obj("success", "success", "uname", str(a, "uname"), "pwd", str(a, "pwd")).toString();
        }
        case "getPoint":
            return me == null ? fail("Please log in.") : obj("ext", String.valueOf(num(me, "yundou"))).toString();

        // ---------------------------------------------------------------- cloud PCs
        case "checkUserFreeTime":
        case "getFreeTime":
            if (me == null)
                return obj("success", "false", "status", "101", "msg", "Please log in.", "server", "").toString();
            if (num(me, "trial") <= 0)
                return obj("success", "false", "status", "102", "server", "",
                        "msg", "You have no trial time left. Exchange points for trial time.").toString();
            return obj("success", "true", "status", "100", "msg", num(me, "trial") + " minutes of trial time left.",
                    "server", seedStr("trialServer")).toString();
        case "isInTemporaryQueue":
        case "temporaryQueue":
            return obj("status", s.queueStatus, "msg", queueMsg()).toString();
        case "loginTemporarySer":
            if (!s.queueStatus.equals("103"))
                return obj("status", "101", "msg", "Temporary accounts are given only while the servers are full.").toString();
            return obj("status", "104", "msg", "Your temporary account is ready.", "uname", "tmp_" + a0,
                    "server", seedStr("tempServer"), "webport", "8081").toString();
        case "getConcurrentNum":
            if (s.concurrentStatus.equals("100"))
                s.powerOff.remove(a2);
            return (s.concurrentLogin == null ? obj("status", s.concurrentStatus)
                    : obj("status", s.concurrentStatus, "login", s.concurrentLogin)).toString();
        case "RecordLoginStatus":
        case "statisticsLauncherAd":
        case "StatisticCrash":
            return obj("success", "true").toString();
        case "getVdiUserState":
            return s.vdiPower.getOrDefault(a0, "");
        case "restartSystem":
            return obj("success", String.valueOf("2".equals(s.vdiPower.get(a0)))).toString();
        case "vdiBoot": {
            boolean off = "4".equals(s.vdiPower.get(a0));
            if (off)
                s.vdiPower.put(a0, "2");
            return obj("success", String.valueOf(off)).toString();
        }
        case "systemResetHaohua":
            return obj("msg", s.vdiPower.containsKey(a0) ? "The reset of your cloud PC has started."
                    : "There is no such cloud PC.").toString();
        case "getRestoreNum":
            return String.valueOf(restores(a0));
        case "systemReset": {
            int n = restores(a0);
            if (n <= 0)
                return fail("You have no system resets left.");
            s.restores.put(a0, n - 1);
            return ok("The system has been reset. Please log in again.");
        }
        case "systemOptimization":
            return ok("The system has been optimized. Please log in again.");
        case "getUserState":
            return s.powerOff.contains(a0) ? "0" : "1";
        case "logoutRemotePC":
            return s.powerOff.add(a0) ? "C0101" : "C0100";
        case "changePackageName":
        case "changeVDIPackageName": {
            boolean voi = op.equals("changePackageName");
            String name = voi ? a1 : a2;
            JsonObject pkg = voi ? find("voi", "UseName", a0) : find("vdi", "IndiesId", a1);
            if (pkg == null || name.trim().isEmpty())
                return fail(pkg == null ? "There is no such package." : "Please enter a name.");
            pkg.addProperty("Caption", name.trim());
            return ok("The package is renamed.");
        }
        case "Active":
            return fail("This code is not valid.");
        case "exchangeTime":
        case "exchangeTime1": {
            int hours = parse(a0), cost = hours * 100;
            if (me == null || hours < 1 || hours > 3)
                return obj("success", false, "msg", me == null ? "Please log in." : "Choose 1 to 3 hours.").toString();
            if (num(me, "points") < cost)
                return obj("success", false, "msg", "You do not have enough points.").toString();
            if (op.equals("exchangeTime"))
                return num(me, "trial") > 0 ? obj("success", false, "msg", "You still have " + num(me, "trial")
                        + " minutes of trial time. " + s.text("buy") + " " + hours + " more hours?").toString()
                        : obj("success", true).toString();
            me.addProperty("points", num(me, "points") - cost);
            me.addProperty("trial", num(me, "trial") + 60 * hours);
            s.trialPolls.remove(str(me, "uname"));
            return obj("success", true, "points", String.valueOf(num(me, "points"))).toString();
        }

        // ---------------------------------------------------------------- payments: never paid here
        case "buyOrRenewal": {
            String order = order(op + "-" + a0);
            return me == null ? fail("Please log in.") : obj("success", "true", "paid", "0", "order", order,
                    "url", "http://pay.example/api/WxpayAPI/example/qrcode_box.php?type=wx&data=" + order,
                    "msg", "The order waits for its payment.").toString();
        }
        case "getWeixinRechargeQR":
        case "getAliRechargeQR":
        case "getWeixinPayQR":
        case "getAliPayQR":
            return s.accounts.containsKey(a0) ? order(op.contains("Weixin") ? "wx" : "ali") : "";
        case "getProjectList": {
            JsonArray list = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("products")) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                p.addProperty("name", s.text(str(p, "name")));
                list.add(p);
            }
            return list.toString();
        }
        case "payByYundou": {
            JsonObject a = s.accounts.get(a0), p = null;
            for (JsonElement e : s.seed.getAsJsonArray("products"))
                if (str(e.getAsJsonObject(), "productId").equals(a2))
                    p = e.getAsJsonObject();
            int cost = p == null ? 0 : parse(a1) * parse(str(p, "price"));
            if (a == null || cost <= 0 || num(a, "yundou") < cost)
                return s.text("vip_screen_return_faile");
            a.addProperty("yundou", num(a, "yundou") - cost);
            a.addProperty("vip", "1");
            return s.text("vip_screen_return_success");
        }
        case "getRegionList":
            return s.seed.get("regions").toString();
        case "RechageByRedeemCards":
            return fail("This card is not valid.");
        case "getTVShopInfo":
            return s.seed.get("shop").toString();

        // ---------------------------------------------------------------- cloud PC files
        case "getFilesInfo": {
            String dir = a0.isEmpty() ? "VMDIR/" + a1 : a0.replaceAll("/+$", "");
            return me == null || !(dir + "/").startsWith("VMDIR/" + str(me, "uname") + "/") ? "" : list(dir, a0.isEmpty());
        }
        case "getMyFilesInfo": {
            String folder = null;
            for (Map.Entry<String, String> k : KINDS.entrySet())
                if (a3.equals(s.text(k.getKey())) || a3.equals(k.getKey()))
                    folder = k.getValue();
            JsonArray out = new JsonArray();
            for (String base : new String[] {"VMDIR/" + a0 + "/C/Users/" + a0, "VMDIR/" + a0 + "/C/Users/Public"})
                if (folder != null && s.files.containsKey(base + "/" + folder))
                    out.add(entry(base, folder, null));
            return out.toString();
        }

        // ---------------------------------------------------------------- apps, updates, ads, texts
        case "getAPPs": {
            Map<String, String> old = new HashMap<>();
            for (String item : a0.split("#"))
                if (item.contains("@"))
                    old.put(item.substring(0, item.indexOf('@')), item.substring(item.indexOf('@') + 1));
            JsonArray offline = new JsonArray(), refresh = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("apps")) {
                JsonObject app = app(e.getAsJsonObject());
                if (!e.getAsJsonObject().get("online").getAsBoolean()) {
                    if (old.containsKey(str(app, "id")))
                        offline.add(app);
                } else if (!str(app, "ctime").equals(old.get(str(app, "id")))) {
                    refresh.add(app);
                }
            }
            JsonObject r = new JsonObject();
            r.add("offline", offline);
            r.add("refresh", refresh);
            return r.toString();
        }
        case "isUpdateAPK":
            if (s.newerVersion <= parse(f.get("version")))
                return obj("success", "false", "msg", "This is the latest version.", "path", "", "must", "0").toString();
            return obj("success", "true", "path", URLEncoder.encode("http://apps.example"
                    + updatePath(s.newerVersion), StandardCharsets.UTF_8), "msg", "Version " + s.newerVersion
                    + " is available.", "must", s.newerMust ? "1" : "0").toString();
        case "getADZip": {
            JsonObject ad = s.seed.getAsJsonObject("ad");
            return obj("url", API + "/media/ad_" + str(ad, "rtime") + ".zip", "rtime", str(ad, "rtime")).toString();
        }
        case "getUserAddressIP":
            return ip;
        case "getMainAdInfo": {
            JsonArray ads = s.seed.getAsJsonArray("mainAds");
            return obj("url1", str(ads.get(0).getAsJsonObject(), "url"), "img1", API + "/media/main1.jpg",
                    "url2", str(ads.get(1).getAsJsonObject(), "url"), "img2", API + "/media/main2.jpg").toString();
        }
        case "getTextValue":
            return s.seed.get("textValue").toString();

        // ---------------------------------------------------------------- ExperienceProcessApi
        case "get_status":
            return status(f.getOrDefault("uname", ""), f.getOrDefault("auth", "")).toString();
        default:
            System.out.println("[stub] unknown op " + op);
            return "";
        }
    }

    /** The trial PC: 103 while it is being prepared (first poll), then 100 with its account. */
    private JsonObject status(String uname, String auth) {
        JsonObject a = s.accounts.get(uname);
        if (a == null || !auth.equals(Media.md5(uname + "2" + SALT)))
            return obj("success", false, "status", 101, "msg", "Unknown user.");
        if (num(a, "trial") <= 0)
            return obj("success", false, "status", 102, "msg", "You have no trial time left.");
        if (s.trialPolls.merge(uname, 1, Integer::sum) < 2)
            return obj("success", false, "status", 103, "msg", "Preparing your trial PC... ");
        if (!a.has("trialName")) {
            a.addProperty("trialName", "trial_" + uname);
            a.addProperty("trialPwd", "Tr" + Long.toHexString(random.nextLong() & 0xffffffL));
        }
        return obj("success", true, "status", 100, "msg", "Your trial PC is ready.", "data", obj("uname",
                str(a, "trialName"), "pwd", Media.encrypt(str(a, "trialPwd")), "domain", seedStr("trialServer")));
    }

    /** The points reply of https://userinfo.example/api/tech/userinfo.php. */
    JsonObject userInfo(Map<String, String> f) {
        JsonObject a = auth(f.get("uname"), f.get("pwd"));
        if (a == null)
            return obj("success", false, "msg", "Wrong user name or password.");
        return obj("points", String.valueOf(num(a, "points")), "avatar", avatar(str(a, "uname")));
    }

    /** The banner of ExperienceProcessActivity (banner.cloudvendor.example). */
    JsonObject banner() {
        JsonArray data = new JsonArray();
        JsonArray titles = s.seed.getAsJsonArray("banner");
        for (int i = 0; i < titles.size(); i++)
            data.add(obj("picurl", "http://banner.cloudvendor.example/media/banner" + (i + 1) + ".png",
                    "title", titles.get(i).getAsString()));
        return obj("success", true, "data", data);
    }

    /** The bytes of a /media/ path or an APK, made when first asked for; null if none. */
    byte[] makeMedia(String path) {
        JsonObject ad = s.seed.getAsJsonObject("ad");
        if (path.startsWith("/media/avatar/") && path.endsWith(".jpg"))
            return Media.image(path.substring(14, path.length() - 4), 120, 120, "jpg");
        if (path.matches("/media/main[12]\\.jpg"))
            return Media.image(str(s.seed.getAsJsonArray("mainAds").get(path.charAt(11) - '1').getAsJsonObject(),
                    "text"), 400, 300, "jpg", false);
        if (path.matches("/media/banner\\d+\\.png") && parse(path.replaceAll("\\D", "")) <= s.seed.getAsJsonArray("banner").size())
            return Media.image(s.seed.getAsJsonArray("banner").get(parse(path.replaceAll("\\D", "")) - 1).getAsString(),
                    960, 360, "png");
        if (path.equals("/media/ad_" + str(ad, "rtime") + ".zip")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><launcher><index id=\"")
                    .append(str(ad, "id")).append("\" rtime=\"").append(str(ad, "rtime")).append("\" etime=\"")
                    .append(str(ad, "etime")).append("\" action=\"").append(str(ad, "action"))
                    .append("\" actionUrl=\"").append(str(ad, "actionUrl").replace("&", "&amp;")).append("\">");
            Map<String, byte[]> zip = new LinkedHashMap<>();
            zip.put("info.xml", null);
            for (JsonElement e : ad.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                xml.append("<item type=\"").append(str(it, "type")).append("\" showtime=\"").append(str(it, "showtime"))
                        .append("\" skip=\"").append(str(it, "skip")).append("\">").append(str(it, "name")).append("</item>");
                zip.put(str(it, "name"), str(it, "type").equals("jpg") ? Media.image(str(it, "text"), 1280, 720, "jpg")
                        : Media.filler(str(it, "name"), 64 * 1024));
            }
            zip.put("info.xml", xml.append("</index></launcher>").toString().getBytes(StandardCharsets.UTF_8));
            return Media.zip(zip);
        }
        if (path.endsWith(".apk")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            return Media.zip(Map.of("AndroidManifest.xml", ("stand-in package " + name).getBytes(StandardCharsets.UTF_8),
                    "assets/data.bin", Media.filler(name, 48 * 1024)));
        }
        return null;
    }

    static String updatePath(int versionCode) {
        return "/androidclient/tv/update-" + versionCode + ".apk";
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject auth(String user, String pwd) {
        JsonObject a = user == null ? null : s.accounts.get(user);
        return a != null && str(a, "pwd").equals(pwd) ? a : null;
    }

    private JsonObject byPhone(String phone) {
        for (JsonObject a : s.accounts.values())
            if (!phone.isEmpty() && str(a, "phone").equals(phone))
                return a;
        return null;
    }

    /** The userLogin reply: the flat account fields and its packages. */
    private JsonObject login(JsonObject a) {
        JsonObject r = new JsonObject();
        for (String k : FLAT)
            r.addProperty(k, str(a, k));
        r.addProperty("upasswd", Media.encrypt(str(a, "pwd")));
        r.add("voi", a.has("voi") ? a.get("voi").deepCopy() : new JsonArray());
        r.add("vdi", a.has("vdi") ? a.get("vdi").deepCopy() : new JsonArray());
        r.add("testaccount", obj("package_name", seedStr("trialName"), "have", a.has("trialName") ? "1" : "0",
                "name", str(a, "trialName"), "server", a.has("trialName") ? seedStr("trialServer") : "",
                "webport", "8081"));
        return r;
    }

    private String sendCode(String phone, boolean allowed, String refusal) {
        if (!phone.matches("\\d{11}"))
            return fail("Please enter an 11-digit phone number.");
        if (!allowed)
            return fail(refusal);
        String code = String.format("%06d", random.nextInt(1000000));
        s.smsCodes.put(phone, code);
        System.out.println("[stub] SMS to " + phone + ": " + code);
        return ok("The code has been sent to " + phone + ".");
    }

    private boolean codeOk(String phone, String code) {
        boolean ok = !code.isEmpty() && code.equals(s.smsCodes.get(phone));
        if (ok)
            s.smsCodes.remove(phone);
        return ok;
    }

    private String queueMsg() {
        switch (s.queueStatus) {
        case "101": return "You cannot connect now. Please try again later.";
        case "103": return "All servers are full. Use a temporary account?";
        default: return "";
        }
    }

    private int restores(String user) {
        return s.restores.computeIfAbsent(user, k -> s.seed.get("restores").getAsInt());
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonObject a : s.accounts.values())
            if (a.has(list))
                for (JsonElement e : a.getAsJsonArray(list))
                    if (str(e.getAsJsonObject(), key).equals(value))
                        return e.getAsJsonObject();
        return null;
    }

    /** A payment order: its id is the QR payload. It stays unpaid. */
    private String order(String kind) {
        return kind + "-" + (1000 + ++s.orders);
    }

    /** The folder's content (or the user's trays), as getFilesInfo replies. */
    private String list(String dir, boolean roots) {
        JsonArray out = new JsonArray();
        for (int pass = 0; pass < 2; pass++)
            for (Map.Entry<String, byte[]> e : s.files.entrySet()) {
                String p = e.getKey();
                if (p.startsWith(dir + "/") && p.indexOf('/', dir.length() + 1) < 0 && (e.getValue() == null) == (pass == 0)) {
                    String name = p.substring(dir.length() + 1);
                    JsonObject entry = entry(dir, name, e.getValue());
                    if (roots)
                        entry.addProperty("kind", name.length() == 1 ? "tray" : "share");
                    out.add(entry);
                }
            }
        return out.toString();
    }

    private JsonObject entry(String dir, String name, byte[] content) {
        return obj("name", name, "path", dir, "isdir", content == null, "size", content == null ? 0 : content.length,
                "time", seedStr("fileTime"));
    }

    private JsonObject app(JsonObject seedApp) {
        JsonObject a = seedApp.deepCopy();
        a.remove("online");
        String path = "/androidclient/tv/" + str(a, "package") + "-" + str(a, "versionName") + ".apk";
        a.addProperty("apppath", "http://apps.example" + path);
        a.addProperty("appsize", String.valueOf(s.media.computeIfAbsent(path, this::makeMedia).length));
        a.addProperty("icodata", Media.base64(Media.image(str(a, "name"), 96, 96, "png")));
        return a;
    }

    private static String avatar(String user) {
        return API + "/media/avatar/" + user + ".jpg";
    }

    private String seedStr(String key) {
        return s.seed.get(key).getAsString();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String ok(String msg) {
        return obj("success", "true", "msg", msg).toString();
    }

    private static String fail(String msg) {
        return obj("success", "false", "msg", msg).toString();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** A JSON object from key, value pairs (String, Number, Boolean or JsonElement values). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement)
                o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number)
                o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean)
                o.addProperty((String) kv[i], (Boolean) v);
            else
                o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }
}
