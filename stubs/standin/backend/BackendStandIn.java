// Stand-in for the e.ID backend server (the service behind NetConstants.getBaseUrl()): a small
// loopback HTTP server (JDK com.sun.net.httpserver) answering every EidApi endpoint the app calls,
// with its state kept per phone number.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;

import cn.jpush.android.api.JPushInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/*
 * Request bodies (JSON; @Encryption endpoints DES-encrypted by RetrofitUtils, keys "1","2","3") and replies
 * (always result "Y"/"N" + result_desc; PIN errors add pin_remain_cnt, 0 = locked):
 *  register/setpin, pc/register/setpin: {phone_num, terminal_id, pin_code, biz_seqid} -> registers the user
 *  forgotpin/resetpin: {pin_code, biz_seqid}    (others: as the app's callers send them)
 *  system/apkversion: any body -> top-level version, updateContent, compelUpdate (1 forced, 0 not), downloadPath
 *    (so new Gson().fromJson(reply, UpdateInfoEntity.class) reads it)
 *  getSMSCodeByPhone: {username, stage} -> sends a code by SMS (smsCode() reads it), the reply does not carry it;
 *    multiterminal/login (when sms_code is sent), changephnum/change and forgotpin/portraitcmp check the sms_code
 *  qrcode/show -> seqid; authrization/list -> data.list, data.total
 */
public final class BackendStandIn {
    public static final int PIN_TRIES = 5;
    private static final String[] KEYS = {"1", "2", "3"};
    // The endpoints whose bodies arrive DES-encrypted (EidApi's @Encryption methods)
    private static final Set<String> ENCRYPTED = new HashSet<>(Arrays.asList("system/getSMSCodeByPhone.do",
            "app/service/wangge.do", "app/changephnum/verifypin.do", "app/thirdauth/push/verifypin.do",
            "app/register/setpin.do", "app/upgrade/byeid.do", "app/pc/register/setpin.do",
            "app/forgotpin/resetpin.do", "app/activate/verifypin.do"));
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class User {
        String phone, pin, idName, idNum, terminal, grade = "";
        int remain = PIN_TRIES;
        final long since = new Date().getTime();
        final List<String[]> grants = new ArrayList<>();
    }

    private static HttpServer server;
    private static String baseUrl;
    /**
     * The service this imitates keeps its data past a restart. Here all state is static and in
     * memory only, so every test in one process shares one backend until reset or stop clears it.
     */
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> smsCodes = new HashMap<>(); // phone:stage -> code
    private static final Map<String, String[]> bizs = new HashMap<>(); // biz_seqid -> {step, phone}
    private static final Map<String, String> qrSeqids = new HashMap<>(); // phone -> last seqid
    private static final Map<String, String> pushTargets = new HashMap<>(); // seqid -> terminal_flag
    private static final Map<String, Object[]> signCmds = new HashMap<>(); // phone -> {sign_cmd, PublicKey}
    private static final Set<String> pcTokens = new HashSet<>();
    private static final Set<String> signedData = new HashSet<>();
    private static final List<X509Certificate> certs = new ArrayList<>();
    private static String apkVersion, apkContent;
    private static boolean apkForced;

    static {
        reset();
    }

    private BackendStandIn() {
    }

    /** Starts the server on a loopback ephemeral port (once) and points System property eid.base_url at it. */
    public static synchronized void start() {
        // Requests never leave the local machine. The port is chosen anew each time the server is
        // created, so a base url is only good between one start and the next stop.
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", BackendStandIn::handle);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        System.setProperty("eid.base_url", baseUrl);
    }

    /** Stops the server and clears the setting and all state. */
    public static void stop() {
        HttpServer running;
        synchronized (BackendStandIn.class) {
            running = server;
            server = null;
            baseUrl = null;
            System.clearProperty("eid.base_url");
            reset();
        }
        // Outside the lock: stopping waits for the handler thread, which may be waiting for the lock
        if (running != null) running.stop(0);
    }

    /** Forgets every user, code, grant and setting (the server keeps running). */
    public static synchronized void reset() {
        for (Map<?, ?> m : Arrays.asList(users, smsCodes, bizs, qrSeqids, pushTargets, signCmds)) m.clear();
        pcTokens.clear();
        signedData.clear();
        certs.clear();
        setApkVersion("1.0.0", "", false);
    }

    /**
     * Registers a user (as register/setpin would): PIN with PIN_TRIES tries, id name/number, id_status "00" on
     * terminalId (another terminal sees "01" until activate/doactivate), eid_grade "".
     */
    public static synchronized void registerUser(String phone, String pin, String idName, String idNum, String terminalId) {
        User u = new User();
        u.phone = phone;
        u.pin = pin;
        u.idName = idName;
        u.idNum = idNum;
        u.terminal = terminalId == null ? "" : terminalId;
        users.put(phone, u);
    }

    /** Forces the id_status the user gets on the given terminal: "00" active there, "01" must activate; "02" unregisters. */
    public static synchronized void setIdStatus(String phone, String terminalId, String idStatus) {
        if ("02".equals(idStatus)) users.remove(phone);
        else user(phone).terminal = "00".equals(idStatus) ? terminalId : "";
    }

    /** Sets a registered user's eid_grade ("" none, "C" after upgrade by e.ID). */
    public static synchronized void setEidGrade(String phone, String grade) {
        user(phone).grade = grade;
    }

    /** Sets the PIN tries left for a user (0 = locked). */
    public static synchronized void setPinRemain(String phone, int remain) {
        user(phone).remain = remain;
    }

    /** Lets upgrade/byeid accept signatures by this card certificate (matched by serial number and issuer). */
    public static synchronized void knowCardCertificate(X509Certificate cert) {
        certs.add(cert);
    }

    /** The apk system/apkversion offers (the app's own 1.0.0, not forced, at first); its file is served at the download path. */
    public static synchronized void setApkVersion(String version, String content, boolean forced) {
        apkVersion = version;
        apkContent = content;
        apkForced = forced;
    }

    /** Adds a grant record (appName, accTime "yyyy-MM-dd HH:mm:ss", or null for now) on top of a user's list. */
    public static synchronized void addGrant(String phone, String appName, String accTime) {
        user(phone).grants.add(0, new String[]{appName, accTime != null ? accTime
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
    }

    /** A fresh token as the PC browser's registration page would show it in its QR code (for pc/register/checktoken). */
    public static synchronized String issuePcToken() {
        String token = newId();
        pcTokens.add(token);
        return token;
    }

    /** The SMS code last issued for the phone and stage (1 login, 2 change phone, 3 forgot PIN) and not yet used, or null. */
    public static synchronized String smsCode(String phone, int stage) {
        return smsCodes.get(phone + ":" + stage);
    }

    /** True when the phone is a registered user. */
    public static synchronized boolean isRegistered(String phone) {
        return users.containsKey(phone);
    }

    /** id_status the user would get on that terminal ("02" unknown phone). */
    public static synchronized String idStatus(String phone, String terminalId) {
        User u = users.get(phone);
        return u == null ? "02" : u.terminal.equals(terminalId) ? "00" : "01";
    }

    /** The user's eid_grade ("" none), null for an unknown phone. */
    public static synchronized String eidGrade(String phone) {
        User u = users.get(phone);
        return u == null ? null : u.grade;
    }

    /** The user's current PIN (null for an unknown phone). */
    public static synchronized String pin(String phone) {
        User u = users.get(phone);
        return u == null ? null : u.pin;
    }

    /** PIN tries left (0 locked), -1 for an unknown phone. */
    public static synchronized int pinRemain(String phone) {
        User u = users.get(phone);
        return u == null ? -1 : u.remain;
    }

    /** The user's grant records, newest first, each {appName, accTime}. */
    public static synchronized List<String[]> grants(String phone) {
        return new ArrayList<>(user(phone).grants);
    }

    /** The seqid qrcode/show last gave the phone (until a push verification uses it), or null. */
    public static synchronized String qrSeqid(String phone) {
        return qrSeqids.get(phone);
    }

    /** A service scanned a shown QR code: the backend pushes to the install that showed it. */
    public static void scanQr(String seqid) {
        String target;
        synchronized (BackendStandIn.class) {
            target = pushTargets.get(seqid);
        }
        if (target != null) JPushInterface.deliver(target);
    }

    private static User user(String phone) {
        User u = users.get(phone);
        if (u == null) throw new IllegalArgumentException("no user " + phone);
        return u;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        if (path.startsWith("download/")) {
            synchronized (BackendStandIn.class) {
                body = path.equals(apkPath()) ? apkFile() : null;
            }
            status = body == null ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        } else {
            JsonObject reply;
            try {
                String text = new String(body, StandardCharsets.UTF_8);
                JsonObject req = ENCRYPTED.contains(path) ? JsonParser.parseString(decrypt(text)).getAsJsonObject()
                        : text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    req.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                synchronized (BackendStandIn.class) {
                    reply = answer(path, req);
                }
            } catch (RuntimeException | GeneralSecurityException e) {
                reply = fail("请求报文错误");
            }
            if (reply == null) {
                status = 404;
                reply = fail("接口不存在");
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private static JsonObject answer(String path, JsonObject req) throws GeneralSecurityException {
        String phone = s(req, "phone_num");
        User u = users.get(phone);
        // The user, registered and active on the terminal the request comes from
        User active = u != null && u.terminal.equals(s(req, "terminal_id")) ? u : null;
        String[] biz = bizs.get(s(req, "biz_seqid"));
        JsonObject r = ok();
        switch (path) {
            case "system/getSMSCodeByPhone.do": {
                String to = s(req, "username");
                int stage = req.has("stage") ? req.get("stage").getAsInt() : 0;
                if (!to.matches("1\\d{10}")) return fail("手机号码格式错误");
                if (stage < 1 || stage > 3) return fail("验证码类型错误");
                if (stage == 3 && !users.containsKey(to)) return fail("该手机号码未注册");
                // No message is sent anywhere: the six random digits are only stored under the key
                // phone:stage for smsCode to read. A new request for the same phone and stage
                // replaces the earlier code.
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                smsCodes.put(to + ":" + stage, code);
                return r;
            }
            case "app/multiterminal/login.do":
                if (phone.isEmpty()) return fail("手机号码为空");
                if (req.has("sms_code")) {
                    if (!s(req, "sms_code").equals(smsCodes.get(phone + ":1"))) return fail("验证码错误");
                    smsCodes.remove(phone + ":1");
                }
                r.addProperty("id_status", idStatus(phone, s(req, "terminal_id")));
                r.addProperty("eid_grade", u == null ? "" : u.grade);
                return r;
            case "app/qrcode/show.do": {
                if (active == null) return notActive();
                String seqid = newId();
                qrSeqids.put(phone, seqid);
                pushTargets.put(seqid, s(req, "terminal_flag"));
                r.addProperty("seqid", seqid);
                return r;
            }
            case "app/authrization/list.do": {
                if (active == null) return notActive();
                int num = Integer.parseInt(s(req, "pagenum")), size = Integer.parseInt(s(req, "pagesize"));
                if (num < 1 || size < 1) return fail("分页参数错误");
                JsonArray list = new JsonArray();
                for (int i = (num - 1) * size; i < Math.min(u.grants.size(), num * size); i++) {
                    JsonObject item = new JsonObject();
                    item.addProperty("appName", u.grants.get(i)[0]);
                    item.addProperty("accTime", u.grants.get(i)[1]);
                    list.add(item);
                }
                JsonObject data = new JsonObject();
                data.add("list", list);
                data.addProperty("total", u.grants.size());
                r.add("data", data);
                return r;
            }
            case "app/service/wangge.do":
                if (active == null) return notActive();
                if (pinWrong(u, s(req, "pin_code"))) return pinError(u);
                r.addProperty("live_time", String.valueOf((new Date().getTime() - u.since) / 86400000L + 1));
                return r;
            case "app/changephnum/verifypin.do":
                if (active == null) return notActive();
                return pinWrong(u, s(req, "pin_code")) ? pinError(u) : withBiz(r, "chg_pin", phone);
            case "app/changephnum/portraitcmp.do":
                if (!step(biz, "chg_pin")) return stale();
                if (!isImage(s(req, "portrait"))) return fail("人像比对失败");
                return next(req, r, "chg_portrait", biz[1]);
            case "app/changephnum/change.do": {
                String to = s(req, "new_phonenum");
                if (!step(biz, "chg_portrait")) return stale();
                if (users.containsKey(to)) return fail("thePhoneHadBeenRegistered");
                if (!smsCodes.containsKey(to + ":2")) return fail("请先获取新手机号码的短信验证码");
                if (!smsCodes.get(to + ":2").equals(s(req, "sms_code"))) return fail("验证码错误");
                smsCodes.remove(to + ":2");
                User moved = users.remove(biz[1]);
                moved.phone = to;
                users.put(to, moved);
                bizs.remove(s(req, "biz_seqid"));
                return r;
            }
            case "app/forgotpin/portraitcmp.do":
                if (active == null) return notActive();
                if (!smsCodes.containsKey(phone + ":3")) return fail("请先获取短信验证码");
                if (!smsCodes.get(phone + ":3").equals(s(req, "sms_code"))) return fail("验证码错误");
                if (!isImage(s(req, "portrait"))) return fail("人像比对失败");
                smsCodes.remove(phone + ":3");
                return withBiz(r, "forgot", phone);
            case "app/forgotpin/resetpin.do":
                if (!step(biz, "forgot")) return stale();
                if (!s(req, "pin_code").matches("\\d{6}")) return fail("PIN码须为6位数字");
                users.get(biz[1]).pin = s(req, "pin_code");
                users.get(biz[1]).remain = PIN_TRIES;
                bizs.remove(s(req, "biz_seqid"));
                return r;
            case "app/register/submitidinfo.do":
                if (!isImage(s(req, "card_front")) || !isImage(s(req, "card_back"))) return fail("身份证照片识别失败");
                return withBiz(r, "reg_id", "");
            case "app/register/portraitcmp.do":
                if (!step(biz, "reg_id")) return stale();
                if (!isImage(s(req, "portrait"))) return fail("人像比对失败");
                return next(req, r, "reg_portrait", "");
            case "app/pc/register/checktoken.do":
                if (!s(req, "phone_num").matches("1\\d{10}")) return fail("手机号码格式错误");
                if (u != null) return fail("thePhoneHadBeenRegistered");
                if (!pcTokens.remove(s(req, "token"))) return fail("二维码已失效");
                return withBiz(r, "pc_token", phone);
            case "app/pc/register/portraitcmp.do":
                if (!step(biz, "pc_token")) return stale();
                if (!isImage(s(req, "portrait"))) return fail("人像比对失败");
                return next(req, r, "pc_portrait", biz[1]);
            case "app/register/setpin.do":
            case "app/pc/register/setpin.do": {
                boolean pc = path.startsWith("app/pc/");
                if (!step(biz, pc ? "pc_portrait" : "reg_portrait")) return stale();
                String to = pc ? biz[1] : phone;
                if (!to.matches("1\\d{10}")) return fail("手机号码格式错误");
                if (users.containsKey(to)) return fail("thePhoneHadBeenRegistered");
                if (!s(req, "pin_code").matches("\\d{6}")) return fail("PIN码须为6位数字");
                registerUser(to, s(req, "pin_code"), "", "", s(req, "terminal_id"));
                bizs.remove(s(req, "biz_seqid"));
                return r;
            }
            case "app/activate/verifypin.do":
                if (u == null) return notActive();
                return pinWrong(u, s(req, "pin_code")) ? pinError(u) : withBiz(r, "activate", phone);
            case "app/activate/doactivate.do":
                if (!step(biz, "activate") || !biz[1].equals(phone)) return stale();
                if (!isImage(s(req, "portrait"))) return fail("人像比对失败");
                u.terminal = s(req, "terminal_id");
                bizs.remove(s(req, "biz_seqid"));
                return r;
            case "app/thirdauth/push/verifypin.do":
                if (active == null) return notActive();
                if (!s(req, "sequenceid").equals(qrSeqids.get(phone))) return fail("二维码已失效");
                if (pinWrong(u, s(req, "pin_code"))) return pinError(u);
                qrSeqids.remove(phone);
                addGrant(phone, "扫码授权", null);
                return withBiz(r, "auth", phone);
            case "app/public/service/authenticate.do":
                if (active == null) return notActive();
                if ("2".equals(s(req, "auth_type"))) {
                    if (pinWrong(u, decrypt(s(req, "pin_code")))) return pinError(u);
                } else if (!"5".equals(s(req, "auth_type"))) {
                    return fail("认证方式错误");
                } else if (!isImage(s(req, "pin_code"))) {
                    return fail("人像比对失败");
                }
                addGrant(phone, s(req, "app_id"), null);
                return withBiz(r, "auth", phone);
            case "app/upgrade/byeid.do":
                return upgrade(req, active, r);
            case "app/public/service/reqSignPacker.do": {
                r.addProperty("result_detail", "0000001");
                if (active == null) return merge(notActive(), r);
                JsonObject packet = JsonParser.parseString(s(req, "eid_req_packet")).getAsJsonObject();
                if (s(packet, "service_id").isEmpty()) return merge(fail("请求报文错误"), r);
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(s(packet, "public_key"))));
                String cmd = newId() + newId();
                signCmds.put(phone, new Object[]{cmd, key});
                r.addProperty("result_detail", "0000000");
                r.addProperty("sign_cmd", cmd);
                return r;
            }
            case "app/public/service/reqSignVerify.do": {
                r.addProperty("result_detail", "0000001");
                Object[] cmd = signCmds.get(phone);
                if (active == null || cmd == null) return merge(stale(), r);
                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify((PublicKey) cmd[1]);
                sig.update(((String) cmd[0]).getBytes(StandardCharsets.UTF_8));
                if (!sig.verify(Base64.getDecoder().decode(s(req, "eid_sign_packet")))) return merge(fail("签名验证失败"), r);
                signCmds.remove(phone);
                r.addProperty("result_detail", "0000000");
                addGrant(phone, s(req, "app_id"), null);
                return withBiz(r, "auth", phone);
            }
            case "system/apkversion.do":
                r.addProperty("version", apkVersion);
                r.addProperty("updateContent", apkContent);
                r.addProperty("compelUpdate", apkForced ? 1 : 0);
                r.addProperty("downloadPath", baseUrl + apkPath());
                return r;
            default:
                return null;
        }
    }

    // upgrade/byeid: the data the e.ID card signed (SHA1 with RSA, once only) by a certificate the server knows
    private static JsonObject upgrade(JsonObject req, User active, JsonObject r) throws GeneralSecurityException {
        if (active == null) return notActive();
        for (X509Certificate cert : certs) {
            if (!cert.getSerialNumber().toString(16).equalsIgnoreCase(s(req, "eid_sn"))) continue;
            byte[] aki = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
            BigInteger issuerSn = aki == null ? null : AuthorityKeyIdentifier.getInstance(
                    ASN1OctetString.getInstance(aki).getOctets()).getAuthorityCertSerialNumber();
            if (!cert.getIssuerX500Principal().getName().equals(s(req, "eid_issuer"))
                    || !(issuerSn == null ? "null" : issuerSn.toString(16)).equalsIgnoreCase(s(req, "eid_issuer_sn"))) {
                return fail("eID证书签发者不符");
            }
            byte[] data = Base64.getDecoder().decode(s(req, "data_to_sign"));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(cert.getPublicKey());
            sig.update(data);
            if (!sig.verify(Base64.getDecoder().decode(s(req, "eid_sign")))) return fail("eID签名验证失败");
            if (!signedData.add(s(req, "data_to_sign"))) return fail("签名数据已使用");
            active.grade = "C";
            r.addProperty("eid_grade", active.grade);
            return r;
        }
        return fail("无法识别的eID证书");
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("result", "Y");
        r.addProperty("result_desc", "成功");
        return r;
    }

    private static JsonObject fail(String desc) {
        JsonObject r = new JsonObject();
        r.addProperty("result", "N");
        r.addProperty("result_desc", desc);
        return r;
    }

    private static JsonObject merge(JsonObject failure, JsonObject r) {
        failure.add("result_detail", r.get("result_detail"));
        return failure;
    }

    private static JsonObject notActive() {
        return fail("用户未开通e身份或未在本终端激活");
    }

    private static JsonObject stale() {
        return fail("业务流水号无效或已过期");
    }

    private static boolean step(String[] biz, String step) {
        return biz != null && biz[0].equals(step);
    }

    // Uses up the request's biz_seqid and gives the next step's
    private static JsonObject next(JsonObject req, JsonObject r, String step, String phone) {
        bizs.remove(s(req, "biz_seqid"));
        return withBiz(r, step, phone);
    }

    private static JsonObject withBiz(JsonObject r, String step, String phone) {
        String id = newId();
        bizs.put(id, new String[]{step, phone});
        r.addProperty("biz_seqid", id);
        return r;
    }

    // A right PIN restores the tries; a wrong one (or any while locked) uses one up
    private static boolean pinWrong(User u, String pin) {
        if (u.remain > 0 && u.pin.equals(pin)) {
            u.remain = PIN_TRIES;
            return false;
        }
        u.remain = Math.max(0, u.remain - 1);
        return true;
    }

    private static JsonObject pinError(User u) {
        JsonObject r = fail(u.remain == 0 ? "PIN码已锁定" : "PIN码错误");
        r.addProperty("pin_remain_cnt", u.remain);
        r.addProperty("pin_total_cnt", PIN_TRIES);
        return r;
    }

    /**
     * Where the service compares faces or reads ID cards, this accepts any Base64 text, line
     * breaks allowed by the MIME decoder, that ImageIO can read as a picture. Any readable image
     * passes, whatever it shows.
     */
    private static boolean isImage(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))) != null;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private static String newId() {
        return String.format("%032x", new BigInteger(128, RANDOM));
    }

    private static String apkPath() {
        return "download/eid_" + apkVersion + ".apk";
    }

    // The offered package: 48 KB made from its version
    private static byte[] apkFile() {
        // This is no installable package: it is 48 KB from a Random seeded with the version
        // string's hashCode. The same version gives the same bytes on every download, and
        // setApkVersion changes both the path and the bytes.
        byte[] file = new byte[48 * 1024];
        new Random(apkVersion.hashCode()).nextBytes(file);
        return file;
    }

    // Undoes Des.strEnc: each 16-hex-digit block decrypted by key3, key2, key1 (their 4-character blocks in
    // reverse), four 16-bit characters a block, the zero padding dropped
    private static String decrypt(String hex) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 16) {
            byte[] block = new byte[8];
            for (int j = 0; j < 8; j++) block[j] = (byte) Integer.parseInt(hex.substring(i + 2 * j, i + 2 * j + 2), 16);
            for (int k = KEYS.length - 1; k >= 0; k--) {
                for (int from = (KEYS[k].length() - 1) / 4 * 4; from >= 0; from -= 4) {
                    byte[] key = new byte[8];
                    for (int c = 0; c < 4 && from + c < KEYS[k].length(); c++) {
                        key[2 * c] = (byte) (KEYS[k].charAt(from + c) >> 8);
                        key[2 * c + 1] = (byte) KEYS[k].charAt(from + c);
                    }
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
                    block = cipher.doFinal(block);
                }
            }
            for (int j = 0; j < 8; j += 2) {
                char c = (char) (((block[j] & 0xff) << 8) | (block[j + 1] & 0xff));
                if (c != 0) text.append(c);
            }
        }
        return text.toString();
    }
}
