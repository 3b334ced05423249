/*
 * Stand-in for the courier app's backend API server, which can't be had.
 * A small working replacement on the JDK's com.sun.net.httpserver and Gson: state in memory, loaded
 * at start from a seed JSON file (default stubs/server/seed.json, any other by path), listening on
 * 127.0.0.1. Protocol: POST (any path) with form fields API, data (JSON object of string values),
 * TOKEN, CLIENT_API, CLIENT_OS, CITY_ID, as x-www-form-urlencoded or multipart/form-data (a file part
 * is kept by its file name). Reply {"error":"0","message":"success","data":{...}}; a rule failure
 * is another code with a Chinese message; a staff call without a known token is "101".
 * GET /attachs/<path> serves an attachment: the image files the seed's "attachs" names, and the
 * identity photo uploaded through staff/verify (404 for any other path).
 * Start: java -cp <classes>:<gson.jar> server.StaffServer [port] [seed path]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StaffServer {
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    static final int PAGE_SIZE = 10;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Set<String> TIME_KEYS = new HashSet<>(Arrays.asList("dateline", "o_time", "time", "end_time"));
    static final Pattern MOBILE = Pattern.compile("1\\d{10}");
    static final Pattern ID_NUMBER = Pattern.compile("\\d{17}[\\dX]|\\d{15}");
    static final Pattern CARD_NUMBER = Pattern.compile("\\d{8,30}");
    static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    static final Pattern NAME_PARAM = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    static final Pattern FILENAME_PARAM = Pattern.compile("(?i)[;\\s]filename=\"([^\"]*)\"");

    private final HttpServer http;
    private final List<JsonObject> staff = new ArrayList<>(), orders = new ArrayList<>(), errands = new ArrayList<>(),
            messages = new ArrayList<>(), moneyLogs = new ArrayList<>(), withdrawals = new ArrayList<>(),
            reminders = new ArrayList<>();
    private JsonObject app = new JsonObject();
    private JsonArray bankList = new JsonArray();
    private final Map<String, String> smsCodes = new HashMap<>();      // mobile -> last code sent
    private final Map<String, byte[]> attachs = new HashMap<>();       // attachment path -> image bytes
    private final Map<String, JsonObject> tokens = new HashMap<>();    // every token issued stays valid
    private final SecureRandom random = new SecureRandom();

    /** A rule failure: reply with this error code and message. */
    static class ApiError extends RuntimeException {
        final String code;
        private static final long serialVersionUID = 1L;
        ApiError(String code, String message) { super(message); this.code = code; }
    }

    static ApiError fail(String message) { return new ApiError("1", message); }

    // ---------------------------------------------------------------- start / stop

    public static StaffServer start(int port, String seedPath) throws IOException {
        StaffServer s = new StaffServer(port);
        s.load(seedPath == null ? DEFAULT_SEED : seedPath);
        s.http.start();
        return s;
    }

    private StaffServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api.php"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StaffServer s = start(port, args.length > 1 ? args[1] : null);
        System.out.println(s.url());
        System.out.flush();
    }

    // ---------------------------------------------------------------- seed

    private void load(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JsonObject seed = normalize(JsonParser.parseString(text), null, now()).getAsJsonObject();
        if (seed.has("app")) app = seed.getAsJsonObject("app");
        if (seed.has("bank_list")) bankList = seed.getAsJsonArray("bank_list");
        if (seed.has("attachs")) {
            for (Map.Entry<String, JsonElement> en : seed.getAsJsonObject("attachs").entrySet())
                attachs.put(en.getKey(), Files.readAllBytes(Paths.get(en.getValue().getAsString())));
        }
        addAll(seed, "staff", staff);
        addAll(seed, "orders", orders);
        addAll(seed, "errands", errands);
        addAll(seed, "messages", messages);
        addAll(seed, "money_logs", moneyLogs);
        addAll(seed, "withdrawals", withdrawals);
        addAll(seed, "reminders", reminders);
        for (JsonObject s : staff) if (!str(s, "token").isEmpty()) tokens.put(str(s, "token"), s);
        for (JsonObject o : orders) o.addProperty("order_status_label", orderLabel(o));
        for (JsonObject e : errands) e.addProperty("order_status_label", errandLabel(e));
    }

    private static void addAll(JsonObject seed, String key, List<JsonObject> into) {
        if (!seed.has(key)) return;
        for (JsonElement e : seed.getAsJsonArray(key)) into.add(e.getAsJsonObject());
    }

    /** Every scalar becomes a string; a time field written as "-N"/"+N" is N seconds from now. */
    private static JsonElement normalize(JsonElement e, String key, long now) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
                o.add(en.getKey(), normalize(en.getValue(), en.getKey(), now));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(normalize(x, null, now));
            return a;
        }
        if (e.isJsonNull()) return new JsonPrimitive("");
        String v = e.getAsString();
        if (key != null && TIME_KEYS.contains(key) && (v.startsWith("-") || v.startsWith("+"))) {
            try {
                v = String.valueOf(now + Long.parseLong(v.startsWith("+") ? v.substring(1) : v));
            } catch (NumberFormatException ignored) { }
        }
        return new JsonPrimitive(v);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/attachs/")) {
            serveAttach(ex, path.substring("/attachs/".length()));
            return;
        }
        JsonObject reply = new JsonObject();
        try {
            Map<String, byte[]> files = new HashMap<>();
            Map<String, String> form = readForm(ex, files);
            String api = form.getOrDefault("API", "").trim();
            Map<String, String> data = parseData(form.get("data"));
            JsonObject result;
            synchronized (this) {
                result = dispatch(api, data, form, files);
            }
            reply.addProperty("error", "0");
            reply.addProperty("message", "success");
            reply.add("data", result);
        } catch (ApiError e) {
            reply.addProperty("error", e.code);
            reply.addProperty("message", e.getMessage());
            reply.add("data", new JsonObject());
        } catch (Exception e) {
            e.printStackTrace();
            reply.addProperty("error", "500");
            reply.addProperty("message", "服务器错误");
            reply.add("data", new JsonObject());
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private void serveAttach(HttpExchange ex, String path) throws IOException {
        byte[] image;
        synchronized (this) {
            image = attachs.get(path);
        }
        if (image == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, image.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(image);
        }
    }

    private static Map<String, String> readForm(HttpExchange ex, Map<String, byte[]> files) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseUrlEncoded(query, form);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = BOUNDARY.matcher(type);
            if (!m.find()) throw fail("请求格式错误");
            parseMultipart(body, m.group(1), form, files);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String s, Map<String, String> form) throws IOException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(k, v);
        }
    }

    /** Field parts give their text; a file part gives its file name (without any directory) and its bytes in files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
        String s = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;
            if (s.startsWith("\r\n", start)) start += 2;
            int next = s.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = s.substring(start, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = utf8(part.substring(0, split));
                String name = headerParam(headers, NAME_PARAM);
                String fileName = headerParam(headers, FILENAME_PARAM);
                if (name != null) {
                    if (fileName != null) {
                        form.put(name, fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1));
                        files.put(name, part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1));
                    } else {
                        form.put(name, utf8(part.substring(split + 4)));
                    }
                }
            }
            pos = next + 2;
        }
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String headerParam(String headers, Pattern param) {
        Matcher m = param.matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> parseData(String json) {
        Map<String, String> data = new HashMap<>();
        if (json == null || json.trim().isEmpty()) return data;
        JsonElement e;
        try {
            e = JsonParser.parseString(json);
        } catch (RuntimeException ex) {
            throw fail("参数格式错误");
        }
        if (!e.isJsonObject()) throw fail("参数格式错误");
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            JsonElement v = en.getValue();
            data.put(en.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return data;
    }

    // ---------------------------------------------------------------- dispatch

    private JsonObject dispatch(String api, Map<String, String> d, Map<String, String> form, Map<String, byte[]> files) {
        switch (api) {
            case "app/checkupgrade": return checkUpgrade();
            case "magic/sendsms": return sendSms(d);
            case "staff/login": return login(d);
            case "staff/signup": return signup(d, form);
            case "staff/forgot": return forgot(d);
            default: break;
        }
        if (!api.startsWith("staff/")) throw new ApiError("404", "接口不存在");
        JsonObject me = auth(form.get("TOKEN"));
        switch (api) {
            case "staff/info": return info(me, form.get("TOKEN"));
            case "staff/verify": return verify(me, d, form, files);
            case "staff/msg": return msgList(me, d);
            case "staff/msg/read": return msgRead(me, d);
            case "staff/money/log": return moneyLog(me, d);
            case "staff/money/tixian": return tixian(me, d);
            case "staff/money/tixian/log": return tixianLog(me, d);
            case "staff/account": return account(me, d);
            case "staff/mobile": return changeMobile(me, d);
            case "staff/order": return orderList(me, d);
            case "staff/order/detail": return orderDetail(me, d);
            case "staff/order/qiang": return orderQiang(me, d);
            case "staff/order/pei": return orderPei(me, d);
            case "staff/order/delivered": return orderDelivered(me, d);
            case "staff/order/tixing": return tixing(me, d);
            case "staff/paotui/index": return errandList(me, d);
            case "staff/paotui/detail": return errandDetail(me, d);
            case "staff/paotui/set": return errandSet(me, d);
            case "staff/paotui/setprice": return errandSetPrice(me, d);
            case "staff/set_status": return setStatus(me, d);
            case "staff/location": return location(me, d);
            case "staff/tongji/money": return tongjiMoney(me);
            case "staff/tongji/order": return tongjiOrder(me);
            default: throw new ApiError("404", "接口不存在");
        }
    }

    private JsonObject auth(String token) {
        if (token == null || token.isEmpty()) throw new ApiError("101", "请先登录");
        JsonObject s = tokens.get(token);
        if (s != null) return s;
        throw new ApiError("101", "登录已失效，请重新登录");
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject checkUpgrade() {
        return copy(new JsonObject(), app, "staff_version", "staff_download", "staff_intro");
    }

    private JsonObject sendSms(Map<String, String> d) {
        String mobile = get(d, "mobile");
        checkMobile(mobile);
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(mobile, code);
        JsonObject r = new JsonObject();
        r.addProperty("mobile", mobile);
        r.addProperty("code", code);
        return r;
    }

    private static void checkMobile(String mobile) {
        if (mobile.isEmpty()) throw fail("请输入手机号");
        if (!MOBILE.matcher(mobile).matches()) throw fail("手机号格式不正确");
    }

    private void checkCode(String mobile, String code) {
        if (code.isEmpty()) throw fail("请输入验证码");
        if (!code.equals(smsCodes.get(mobile))) throw fail("验证码不正确");
    }

    private JsonObject login(Map<String, String> d) {
        String mobile = get(d, "mobile"), passwd = get(d, "passwd");
        if (mobile.isEmpty()) throw fail("请输入手机号");
        if (passwd.isEmpty()) throw fail("请输入密码");
        JsonObject s = find(staff, "mobile", mobile);
        if (s == null || !passwd.equals(str(s, "passwd"))) throw fail("账号或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        s.addProperty("token", token);
        tokens.put(token, s);
        JsonObject r = new JsonObject();
        r.addProperty("token", token);
        copy(r, s, "staff_id", "name", "face", "mobile", "money");
        JsonObject rc = new JsonObject();
        rc.addProperty("token", "rc-" + str(s, "staff_id") + "-" + token.substring(0, 12));
        rc.addProperty("appkey", str(app, "rong_appkey"));
        rc.addProperty("uuid", "staff_" + str(s, "staff_id"));
        r.add("rongcloud", rc);
        return r;
    }

    private JsonObject signup(Map<String, String> d, Map<String, String> form) {
        String name = get(d, "name"), mobile = get(d, "mobile"), code = get(d, "sms_code"), passwd = get(d, "passwd");
        if (name.isEmpty()) throw fail("请输入姓名");
        checkMobile(mobile);
        checkCode(mobile, code);
        if (passwd.isEmpty()) throw fail("请输入密码");
        if (find(staff, "mobile", mobile) != null) throw fail("该手机号已注册");
        smsCodes.remove(mobile);
        JsonObject s = new JsonObject();
        s.addProperty("staff_id", nextId(staff, "staff_id"));
        s.addProperty("mobile", mobile);
        s.addProperty("passwd", passwd);
        s.addProperty("name", name);
        s.addProperty("face", "");
        s.addProperty("money", "0.00");
        String city = form.getOrDefault("CITY_ID", "");
        s.addProperty("city_id", city.isEmpty() ? "7" : city);
        JsonObject sameCity = find(staff, "city_id", str(s, "city_id"));
        s.addProperty("city_name", sameCity == null ? "" : str(sameCity, "city_name"));
        s.addProperty("status", "1");
        for (String k : new String[]{"lat", "lng", "token", "id_name", "id_number", "id_photo", "account_type", "account_name", "account_number"})
            s.addProperty(k, "");
        s.addProperty("verify_name", "0");
        s.addProperty("verify_status", "未提交身份认证");
        staff.add(s);
        JsonObject r = new JsonObject();
        r.addProperty("staff_id", str(s, "staff_id"));
        r.addProperty("mobile", mobile);
        return r;
    }

    private JsonObject forgot(Map<String, String> d) {
        String mobile = get(d, "mobile"), code = get(d, "sms_code"), passwd = get(d, "new_passwd");
        checkMobile(mobile);
        checkCode(mobile, code);
        if (passwd.isEmpty()) throw fail("请输入新密码");
        JsonObject s = find(staff, "mobile", mobile);
        if (s == null) throw fail("该手机号未注册");
        smsCodes.remove(mobile);
        s.addProperty("passwd", passwd);
        JsonObject r = new JsonObject();
        r.addProperty("mobile", mobile);
        return r;
    }

    private JsonObject info(JsonObject me, String token) {
        JsonObject r = copy(new JsonObject(), me, "staff_id", "name", "face", "mobile", "money", "city_id", "city_name", "status",
                "verify_name", "verify_status", "id_name", "id_number", "id_photo", "account_type", "account_name", "account_number");
        r.addProperty("token", token);
        String id = str(me, "staff_id");
        r.addProperty("msg_new_count", String.valueOf(unreadCount(id)));
        r.addProperty("order_jie_count", String.valueOf(count(orders, orderFilter("1", id))));
        r.addProperty("order_pei_count", String.valueOf(count(orders, orderFilter("2", id))));
        r.addProperty("order_end_count", String.valueOf(count(orders, orderFilter("3", id))));
        r.add("bank_list", bankList.deepCopy());
        return r;
    }

    private JsonObject verify(JsonObject me, Map<String, String> d, Map<String, String> form, Map<String, byte[]> files) {
        String name = get(d, "id_name"), number = get(d, "id_number").toUpperCase();
        String photo = form.getOrDefault("id_photo", "").trim();
        if (name.isEmpty()) throw fail("请输入真实姓名");
        if (!ID_NUMBER.matcher(number).matches()) throw fail("身份证号码不正确");
        if (photo.isEmpty()) throw fail("请上传身份证照片");
        if ("1".equals(str(me, "verify_name"))) throw fail("您已通过身份认证");
        if (files.containsKey("id_photo")) {   // an uploaded photo is kept as an attachment of this courier
            photo = "staff/" + str(me, "staff_id") + "/" + photo;
            attachs.put(photo, files.get("id_photo"));
        }
        me.addProperty("id_name", name);
        me.addProperty("id_number", number);
        me.addProperty("id_photo", photo);
        me.addProperty("verify_name", "0");
        me.addProperty("verify_status", "已提交身份认证");
        JsonObject r = new JsonObject();
        r.addProperty("verify_name", "0");
        r.addProperty("verify_status", "已提交身份认证");
        r.addProperty("id_photo", photo);
        return r;
    }

    private JsonObject account(JsonObject me, Map<String, String> d) {
        String type = get(d, "account_type"), name = get(d, "account_name"), number = get(d, "account_number").replace(" ", "");
        if (type.isEmpty()) throw fail("请选择开户银行");
        if (name.isEmpty()) throw fail("请输入开户人姓名");
        if (number.isEmpty()) throw fail("请输入银行卡号");
        if (!bankList.contains(new JsonPrimitive(type))) throw fail("不支持该银行");
        if (!CARD_NUMBER.matcher(number).matches()) throw fail("银行卡号不正确");
        me.addProperty("account_type", type);
        me.addProperty("account_name", name);
        me.addProperty("account_number", number);
        return copy(new JsonObject(), me, "account_type", "account_name", "account_number");
    }

    private JsonObject changeMobile(JsonObject me, Map<String, String> d) {
        String mobile = get(d, "mobile"), code = get(d, "sms_code");
        checkMobile(mobile);
        checkCode(mobile, code);
        if (mobile.equals(str(me, "mobile"))) throw fail("新手机号与原手机号相同");
        if (find(staff, "mobile", mobile) != null) throw fail("该手机号已被使用");
        smsCodes.remove(mobile);
        me.addProperty("mobile", mobile);
        JsonObject r = new JsonObject();
        r.addProperty("mobile", mobile);
        return r;
    }

    private JsonObject setStatus(JsonObject me, Map<String, String> d) {
        String status = get(d, "status");
        if (!"0".equals(status) && !"1".equals(status)) throw fail("状态参数错误");
        me.addProperty("status", status);
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        return r;
    }

    private JsonObject location(JsonObject me, Map<String, String> d) {
        String lat = get(d, "lat"), lng = get(d, "lng");
        try {
            double a = Double.parseDouble(lat), b = Double.parseDouble(lng);
            if (Math.abs(a) > 90 || Math.abs(b) > 180) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            throw fail("坐标不正确");
        }
        me.addProperty("lat", lat);
        me.addProperty("lng", lng);
        JsonObject r = new JsonObject();
        r.addProperty("lat", lat);
        r.addProperty("lng", lng);
        return r;
    }

    // ---------------------------------------------------------------- messages

    private JsonObject msgList(JsonObject me, Map<String, String> d) {
        String id = str(me, "staff_id"), isRead = get(d, "is_read");
        boolean all = isRead.isEmpty() || "2".equals(isRead);
        List<JsonObject> mine = filter(messages, m -> id.equals(str(m, "staff_id")) && (all || isRead.equals(str(m, "is_read"))));
        JsonObject r = page(newestFirst(mine), d);
        r.addProperty("msg_new_count", String.valueOf(unreadCount(id)));
        return r;
    }

    private int unreadCount(String staffId) {
        return count(messages, m -> staffId.equals(str(m, "staff_id")) && "0".equals(str(m, "is_read")));
    }

    private JsonObject msgRead(JsonObject me, Map<String, String> d) {
        String ids = get(d, "msg_ids");
        if (ids.isEmpty()) ids = get(d, "msg_id");
        if (ids.isEmpty()) throw fail("请选择消息");
        List<JsonObject> found = new ArrayList<>();
        for (String mid : ids.split(",")) {
            JsonObject m = find(messages, "msg_id", mid.trim());
            if (m == null || !str(m, "staff_id").equals(str(me, "staff_id"))) throw fail("消息不存在");
            found.add(m);
        }
        for (JsonObject m : found) m.addProperty("is_read", "1");
        JsonObject r = new JsonObject();
        r.addProperty("msg_ids", ids);
        return r;
    }

    // ---------------------------------------------------------------- money

    private void addLog(JsonObject me, String intro, BigDecimal amount) {
        me.addProperty("money", fmt(money(str(me, "money")).add(amount)));
        JsonObject l = new JsonObject();
        l.addProperty("log_id", nextId(moneyLogs, "log_id"));
        l.addProperty("staff_id", str(me, "staff_id"));
        l.addProperty("intro", intro);
        l.addProperty("money", fmt(amount));
        l.addProperty("dateline", String.valueOf(now()));
        moneyLogs.add(l);
    }

    private JsonObject moneyLog(JsonObject me, Map<String, String> d) {
        String id = str(me, "staff_id");
        JsonObject r = page(newestFirst(filter(moneyLogs, l -> id.equals(str(l, "staff_id")))), d);
        r.addProperty("money", str(me, "money"));
        return r;
    }

    private JsonObject tixian(JsonObject me, Map<String, String> d) {
        String text = get(d, "money");
        if (text.isEmpty()) throw fail("请输入提现金额");
        BigDecimal amount;
        try {
            amount = new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw fail("提现金额不正确");
        }
        if (amount.signum() <= 0) throw fail("提现金额必须大于0");
        if (amount.scale() > 2) throw fail("提现金额最多两位小数");
        if (amount.compareTo(money(str(me, "money"))) > 0) throw fail("提现金额不能大于账户余额");
        String number = str(me, "account_number");
        if (number.isEmpty()) throw fail("请先设置提现账户");
        JsonObject w = new JsonObject();
        w.addProperty("tixian_id", nextId(withdrawals, "tixian_id"));
        w.addProperty("staff_id", str(me, "staff_id"));
        w.addProperty("account_info", str(me, "account_type") + " 尾号" + number.substring(Math.max(0, number.length() - 4)));
        w.addProperty("money", fmt(amount));
        w.addProperty("dateline", String.valueOf(now()));
        w.addProperty("status", "0");
        withdrawals.add(w);
        addLog(me, "提现", amount.negate());
        JsonObject r = new JsonObject();
        r.addProperty("money", str(me, "money"));
        r.addProperty("tixian_id", str(w, "tixian_id"));
        return r;
    }

    private JsonObject tixianLog(JsonObject me, Map<String, String> d) {
        String id = str(me, "staff_id");
        JsonObject r = page(newestFirst(filter(withdrawals, w -> id.equals(str(w, "staff_id")))), d);
        r.addProperty("money", str(me, "money"));
        return r;
    }

    /** Income per day: the positive money log records (delivery fees, errand fees, allowances). */
    private JsonObject tongjiMoney(JsonObject me) {
        String id = str(me, "staff_id");
        List<long[]> points = new ArrayList<>();   // {time, cents}
        for (JsonObject l : moneyLogs) {
            BigDecimal m = money(str(l, "money"));
            if (id.equals(str(l, "staff_id")) && m.signum() > 0)
                points.add(new long[]{num(str(l, "dateline")), m.movePointRight(2).longValue()});
        }
        return tongji(points, "money", StaffServer::cents);
    }

    private JsonObject tongjiOrder(JsonObject me) {
        String id = str(me, "staff_id");
        List<long[]> points = new ArrayList<>();
        for (JsonObject o : orders)
            if (held(o, id) && finished(o)) {
                String end = str(o, "end_time");
                points.add(new long[]{num(end.isEmpty() ? str(o, "dateline") : end), 1});
            }
        return tongji(points, "count", String::valueOf);
    }

    /** today_/week_/month_/total_ + key (periodSums), then items: the last 30 days as {date, key}. */
    private static JsonObject tongji(List<long[]> points, String key, LongFunction<String> format) {
        long[] sums = periodSums(points);
        JsonObject r = new JsonObject();
        String[] periods = {"today_", "week_", "month_", "total_"};
        for (int i = 0; i < periods.length; i++) r.addProperty(periods[i] + key, format.apply(sums[i]));
        JsonArray items = new JsonArray();
        for (Map.Entry<String, Long> day : perDay(points).entrySet()) {
            JsonObject it = new JsonObject();
            it.addProperty("date", day.getKey());
            it.addProperty(key, format.apply(day.getValue()));
            items.add(it);
        }
        r.add("items", items);
        return r;
    }

    /** Sums since today 00:00, since Monday 00:00 of this week, since the 1st of this month, all. */
    private static long[] periodSums(List<long[]> points) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long today = c.getTimeInMillis() / 1000;
        Calendar w = (Calendar) c.clone();
        while (w.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) w.add(Calendar.DAY_OF_MONTH, -1);
        Calendar m = (Calendar) c.clone();
        m.set(Calendar.DAY_OF_MONTH, 1);
        long week = w.getTimeInMillis() / 1000, month = m.getTimeInMillis() / 1000;
        long[] s = new long[4];
        for (long[] p : points) {
            if (p[0] >= today) s[0] += p[1];
            if (p[0] >= week) s[1] += p[1];
            if (p[0] >= month) s[2] += p[1];
            s[3] += p[1];
        }
        return s;
    }

    /** The last 30 days, oldest first, "yyyy-MM-dd" → sum. */
    private static Map<String, Long> perDay(List<long[]> points) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Long> days = new java.util.LinkedHashMap<>();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -29);
        for (int i = 0; i < 30; i++, c.add(Calendar.DAY_OF_MONTH, 1)) days.put(f.format(c.getTime()), 0L);
        for (long[] p : points) {
            String day = f.format(new Date(p[0] * 1000));
            if (days.containsKey(day)) days.put(day, days.get(day) + p[1]);
        }
        return days;
    }

    // ---------------------------------------------------------------- delivery orders

    static String orderLabel(JsonObject o) {
        switch (str(o, "order_status")) {
            case "-1": return "已取消";
            case "0": return "待接单";
            case "1": return "商家已接单";
            case "2": return "0".equals(str(o, "staff_id")) ? "待配送" : "已接单";
            case "3": return "配送中";
            case "4": return "已送达";
            case "8": return "已完成";
            default: return "未知状态";
        }
    }

    /** The app's grab rule (OrderDetailsActivity / ToCompleteFragment): which free orders show 接单. */
    static boolean grabbable(JsonObject o) {
        String pei = str(o, "pei_type"), st = str(o, "order_status"), op = str(o, "online_pay"), ps = str(o, "pay_status");
        if (!"0".equals(str(o, "staff_id"))) return false;
        return ("1".equals(pei) && ("1".equals(st) || "2".equals(st)))
                || ("2".equals(pei) && "0".equals(st) && "1".equals(op) && ("1".equals(ps) || "0".equals(ps)))
                || ("2".equals(pei) && "0".equals(st) && "0".equals(op));
    }

    static boolean held(JsonObject o, String staffId) { return staffId.equals(str(o, "staff_id")); }
    static boolean inProgress(JsonObject o) { String s = str(o, "order_status"); return "1".equals(s) || "2".equals(s) || "3".equals(s); }
    static boolean finished(JsonObject o) { String s = str(o, "order_status"); return "4".equals(s) || "8".equals(s); }

    private JsonObject orderList(JsonObject me, Map<String, String> d) {
        return page(newestFirst(filter(orders, orderFilter(get(d, "status"), str(me, "staff_id")))), d);
    }

    /** The orders of a list tab: 1 the grabbable ones, 2 the courier's in progress, 3 the courier's finished. */
    private static Predicate<JsonObject> orderFilter(String status, String id) {
        switch (status) {
            case "1": return StaffServer::grabbable;
            case "2": return o -> held(o, id) && inProgress(o);
            case "3": return o -> held(o, id) && finished(o);
            default: throw fail("订单状态参数错误");
        }
    }

    private JsonObject order(Map<String, String> d) {
        String orderId = get(d, "order_id");
        if (orderId.isEmpty()) throw fail("请选择订单");
        JsonObject o = find(orders, "order_id", orderId);
        if (o == null) throw fail("订单不存在");
        return o;
    }

    private JsonObject orderDetail(JsonObject me, Map<String, String> d) {
        JsonObject r = new JsonObject();
        r.add("order", notTaken(me, order(d)).deepCopy());
        return r;
    }

    private JsonObject orderQiang(JsonObject me, Map<String, String> d) {
        JsonObject o = order(d);
        claim(me, o, grabbable(o));
        return moveOrder(o, "2");
    }

    /** o (an order or errand), unless another courier holds it. */
    private static JsonObject notTaken(JsonObject me, JsonObject o) {
        if (!"0".equals(str(o, "staff_id")) && !held(o, str(me, "staff_id"))) throw fail("该订单已被其他配送员接单");
        return o;
    }

    /** Gives o (an order or errand) to me; fails if me or another courier holds it, or if it can't be taken now (!open). */
    private static void claim(JsonObject me, JsonObject o, boolean open) {
        String id = str(me, "staff_id");
        if (held(o, id)) throw fail("您已接过该订单");
        if (!"0".equals(str(o, "staff_id"))) throw fail("该订单已被抢");
        if (!open) throw fail("该订单当前不能接单");
        o.addProperty("staff_id", id);
    }

    /** o (an order or errand), if me holds it. */
    private static JsonObject holder(JsonObject me, JsonObject o) {
        if (!held(o, str(me, "staff_id"))) throw fail("您不是该订单的配送员");
        return o;
    }

    private JsonObject orderPei(JsonObject me, Map<String, String> d) {
        JsonObject o = holder(me, order(d));
        String st = str(o, "order_status");
        if (!"1".equals(st) && !"2".equals(st)) throw fail("订单当前状态不能开始配送");
        return moveOrder(o, "3");
    }

    private JsonObject orderDelivered(JsonObject me, Map<String, String> d) {
        JsonObject o = holder(me, order(d));
        if (!"3".equals(str(o, "order_status"))) throw fail("订单还未开始配送");
        o.addProperty("end_time", String.valueOf(now()));
        addLog(me, "订单" + str(o, "order_id") + "配送费", money(str(o, "pei_amount")));
        JsonObject r = moveOrder(o, "4");
        r.addProperty("money", str(me, "money"));
        return r;
    }

    private static JsonObject moveOrder(JsonObject o, String status) {
        o.addProperty("order_status", status);
        o.addProperty("order_status_label", orderLabel(o));
        return copy(new JsonObject(), o, "order_id", "order_status", "order_status_label", "staff_id");
    }

    private JsonObject tixing(JsonObject me, Map<String, String> d) {
        long since = num(get(d, "dateline"));
        String id = str(me, "staff_id");
        int newOrders = count(orders, o -> grabbable(o) && num(str(o, "dateline")) > since);
        int cui = count(reminders, c -> num(str(c, "dateline")) > since && isHeldBy(str(c, "order_id"), id));
        JsonObject r = new JsonObject();
        r.addProperty("new_order", String.valueOf(newOrders));
        r.addProperty("cui_order", String.valueOf(cui));
        r.addProperty("dateline", String.valueOf(now()));
        return r;
    }

    private boolean isHeldBy(String orderId, String staffId) {
        JsonObject o = find(orders, "order_id", orderId);
        return o != null && held(o, staffId);
    }

    // ---------------------------------------------------------------- errands (paotui)

    static String errandLabel(JsonObject e) {
        boolean song = "song".equals(str(e, "type"));
        switch (str(e, "order_status")) {
            case "-1": return "已取消";
            case "0": return "待接单";
            case "1": return "已接单";
            case "2": return song ? "取件中" : "购买中";
            case "3": return song ? "已取件" : "已购买";
            case "4": return song ? "已送达" : "待结算";
            case "8": return "已完成";
            default: return "未知状态";
        }
    }

    /** A delivered send errand (4) or a settled buy errand (8: the app offers 结算 on every buy errand at 4). */
    static boolean settled(JsonObject e) {
        return "4".equals(str(e, "order_status")) && "song".equals(str(e, "type")) || "8".equals(str(e, "order_status"));
    }

    private JsonObject errandList(JsonObject me, Map<String, String> d) {
        String id = str(me, "staff_id"), status = get(d, "status");
        Predicate<JsonObject> p;
        switch (status) {
            case "1": p = e -> "0".equals(str(e, "order_status")) && "0".equals(str(e, "staff_id")); break;
            case "2": p = e -> held(e, id) && (inProgress(e) || ("4".equals(str(e, "order_status")) && !settled(e))); break;
            case "3": p = e -> held(e, id) && settled(e); break;
            default: throw fail("订单状态参数错误");
        }
        return page(newestFirst(filter(errands, p)), d);
    }

    private JsonObject errand(Map<String, String> d) {
        String pid = get(d, "paotui_id");
        if (pid.isEmpty()) throw fail("请选择订单");
        JsonObject e = find(errands, "paotui_id", pid);
        if (e == null) throw fail("订单不存在");
        return e;
    }

    private JsonObject errandDetail(JsonObject me, Map<String, String> d) {
        return notTaken(me, errand(d)).deepCopy();
    }

    private JsonObject errandSet(JsonObject me, Map<String, String> d) {
        JsonObject e = errand(d);
        String to = get(d, "status"), st = str(e, "order_status");
        switch (to) {
            case "1":
                claim(me, e, "0".equals(st));
                break;
            case "3":
                holder(me, e);
                if (!"1".equals(st) && !"2".equals(st)) throw fail("订单当前状态不能进行此操作");
                break;
            case "4":
                holder(me, e);
                if (!"3".equals(st)) throw fail("订单当前状态不能进行此操作");
                e.addProperty("end_time", String.valueOf(now()));
                if ("song".equals(str(e, "type"))) errandFee(me, e);
                break;
            default:
                throw fail("状态参数错误");
        }
        return moveErrand(e, to, "staff_id");
    }

    private JsonObject errandSetPrice(JsonObject me, Map<String, String> d) {
        JsonObject e = holder(me, errand(d));
        if (!"buy".equals(str(e, "type"))) throw fail("只有代购订单需要结算");
        if (!str(e, "jiesuan_amount").isEmpty()) throw fail("该订单已结算");
        if (!"4".equals(str(e, "order_status"))) throw fail("订单送达后才能结算");
        String text = get(d, "jiesuan_amount");
        if (text.isEmpty()) throw fail("请输入结算金额");
        BigDecimal amount;
        try {
            amount = new BigDecimal(text);
        } catch (NumberFormatException ex) {
            throw fail("结算金额不正确");
        }
        if (amount.signum() <= 0 || amount.scale() > 2) throw fail("结算金额不正确");
        e.addProperty("jiesuan_amount", fmt(amount));
        errandFee(me, e);
        return moveErrand(e, "8", "jiesuan_amount");
    }

    private void errandFee(JsonObject me, JsonObject e) {
        addLog(me, "跑腿单" + str(e, "paotui_id") + "跑腿费", money(str(e, "paotui_amount")));
    }

    /** As moveOrder, for an errand; the reply's last field is last. */
    private static JsonObject moveErrand(JsonObject e, String status, String last) {
        e.addProperty("order_status", status);
        e.addProperty("order_status_label", errandLabel(e));
        return copy(new JsonObject(), e, "paotui_id", "order_status", "order_status_label", last);
    }

    // ---------------------------------------------------------------- helpers

    static long now() { return System.currentTimeMillis() / 1000; }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Sets each of keys on into to its value in from (as str reads it), in the order given; returns into. */
    static JsonObject copy(JsonObject into, JsonObject from, String... keys) {
        for (String k : keys) into.addProperty(k, str(from, k));
        return into;
    }

    static String get(Map<String, String> d, String key) {
        String v = d.get(key);
        return v == null ? "" : v.trim();
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static BigDecimal money(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static String fmt(BigDecimal b) { return b.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static String cents(long c) { return fmt(BigDecimal.valueOf(c, 2)); }

    static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) if (value.equals(str(o, key))) return o;
        return null;
    }

    static List<JsonObject> filter(List<JsonObject> list, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) if (p.test(o)) out.add(o);
        return out;
    }

    static int count(List<JsonObject> list, Predicate<JsonObject> p) { return filter(list, p).size(); }

    /** Newest dateline first; equal datelines: the later record first. */
    static List<JsonObject> newestFirst(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>(list);
        Collections.reverse(out);
        out.sort((a, b) -> Long.compare(num(str(b, "dateline")), num(str(a, "dateline"))));
        return out;
    }

    /** data {page, pagesize, total, items[]}: page from 1, PAGE_SIZE to a page. */
    static JsonObject page(List<JsonObject> list, Map<String, String> d) {
        long p = Math.max(1, num(get(d, "page")));
        JsonArray items = new JsonArray();
        for (long i = (p - 1) * PAGE_SIZE; i < Math.min(list.size(), p * PAGE_SIZE); i++) items.add(list.get((int) i).deepCopy());
        JsonObject r = new JsonObject();
        r.addProperty("page", String.valueOf(p));
        r.addProperty("pagesize", String.valueOf(PAGE_SIZE));
        r.addProperty("total", String.valueOf(list.size()));
        r.add("items", items);
        return r;
    }

    static String nextId(List<JsonObject> list, String key) {
        long max = 0;
        for (JsonObject o : list) max = Math.max(max, num(str(o, key)));
        return String.valueOf(max + 1);
    }
}
