/*
 * Stand-in for the co-op's order server (the GWSD API files that AppConst names), for the tests and
 * the start runner only. It listens on 127.0.0.1, loads its members, catalogues, products and
 * notices from stubs/gwsd-data.json at start, keeps every change in memory while it runs, and
 * answers the app's JSON POSTs as described in the project's notes on the API: it checks what it
 * is sent, keeps each member's cart and ordered lines per catalogue and computes counts, prices,
 * tax and totals itself.
 */
package gwsdstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderServerStub {
    public static final String DATA_FILE = "stubs/gwsd-data.json";

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> outbox = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile long lastAnswerAt = System.currentTimeMillis();
    private int loginSeq = 0;

    private OrderServerStub(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on a free port of 127.0.0.1 with a fresh copy of the data file. */
    public static OrderServerStub start() throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        return new OrderServerStub(new JSONObject(text));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The live data: settings such as minVersion, maintenance or closedMessage can be changed. */
    public JSONObject data() {
        return data;
    }

    /** Confirmation mails sent so far, each {"gcID","to"}. */
    public synchronized List<JSONObject> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The API files asked for so far, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** True while a request is being answered or was answered within the last quietMillis. */
    public boolean busy(long quietMillis) {
        return inFlight.get() > 0 || System.currentTimeMillis() - lastAnswerAt < quietMillis;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String file = ex.getRequestURI().getPath().substring(1);
            String res;
            try {
                JSONObject req = new JSONObject(body);
                synchronized (this) {
                    calls.add(file);
                    res = answer(file, req.getJSONObject("header"), req.getJSONObject("applData")).toString();
                }
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
                res = "{\"header\":{\"returnCode\":\"2\",\"errCode\":-3,\"errMsg\":\"要求の形式が正しくありません。\"}}";
            }
            byte[] out = res.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            lastAnswerAt = System.currentTimeMillis();
            inFlight.decrementAndGet();
        }
    }

    private JSONObject answer(String file, JSONObject header, JSONObject appl) throws JSONException {
        if (compareVersion(header.optString("aplVer"), data.getString("minVersion")) < 0) {
            return reply("2", -11, "新しいバージョンのアプリが必要です。",
                    new JSONObject().put("appURL", data.getString("appURL")));
        }
        if (!data.isNull("maintenance")) {
            return reply("2", -999, "ただいまメンテナンス中です。", new JSONObject()
                    .put("maintemsg", messages(new JSONArray().put(data.getString("maintenance")))));
        }
        if (file.equals("GetSystemMsg.php")) {
            return reply("0", 0, "", new JSONObject().put("maintemsg", messages(data.getJSONArray("systemMessages"))));
        }
        if (file.equals("LoginCheck.php")) {
            return login(appl);
        }

        JSONObject m = member(appl.optString("gcID"));
        if (m == null || !appl.optString("lastLogin").equals(m.optString("latestLogin"))) {
            return reply("2", -999, "別の端末でログインされたため、接続を終了しました。", null);
        }
        long now = System.currentTimeMillis();
        long idle = now - m.optLong("lastActive", now);
        m.put("lastActive", now);
        switch (file) {
            case "TimeoutCheck.php":
                if (idle > data.getLong("sessionSeconds") * 1000) {
                    return reply("2", -2, "一定時間操作がなかったため、もう一度ログインしてください。", null);
                }
                return reply("0", 0, "", null);
            case "NumberCheck.php":
                return numberCheck(m, appl);
            case "GetRecommendItem.php":
                return closedOr(catalogInfo(m));
            case "ChangePass.php":
                return changePass(m, appl);
            case "ChangeEMail.php":
                return changeEMail(m, appl);
            case "SendEMail.php":
                if (!appl.optString("currentEmail").equals(m.getString("email"))) {
                    return reply("2", -401, "現在のメールアドレスが一致しません。", null);
                }
                outbox.add(new JSONObject().put("gcID", m.getString("gcID")).put("to", m.getString("email")));
                return reply("0", 0, "", null);
            case "ChangeMailOpt.php":
                String detail = appl.optString("mailDetail");
                if (!detail.equals("0") && !detail.equals("1")) {
                    return reply("2", -3, "設定値が正しくありません。", null);
                }
                m.put("mailDetail", detail);
                return reply("0", 0, "", new JSONObject().put("mailDetail", detail));
            default:
                break;
        }

        JSONObject cat = catalog(appl.optString("nen"), appl.optString("gou"));
        if (cat == null) {
            return reply("2", -3, "カタログが見つかりません。", null);
        }
        if (!data.isNull("closedMessage") && !file.equals("GetOrderList.php")) {
            JSONObject current = file.equals("GetOrderItemV2.php") ? new JSONObject() : orderList(m, cat);
            return reply("1", -6, data.getString("closedMessage"), current);
        }
        switch (file) {
            case "GetOrderItemV2.php":
                return addToCart(m, cat, appl);
            case "GetOrderList.php":
                return listAnswer(m, cat);
            case "UpdateCart.php":
                return updateLines(m, cat, "cart", header, appl);
            case "UpdateOrder.php":
                return updateLines(m, cat, "ordered", header, appl);
            case "CommitOrder.php":
                return commit(m, cat);
            default:
                return reply("2", -4, "不明な要求です。", null);
        }
    }

    private JSONObject login(JSONObject appl) throws JSONException {
        JSONObject m = member(appl.optString("gcID"));
        if (m == null) {
            return reply("2", -101, "会員IDまたはパスワードが正しくありません。", null);
        }
        if (!m.getString("passwd").equals(appl.optString("passwd"))) {
            return reply("2", -102, "会員IDまたはパスワードが正しくありません。", null);
        }
        String lastLogin = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++loginSeq);
        m.put("latestLogin", lastLogin);
        m.put("lastActive", System.currentTimeMillis());
        JSONObject a = catalogInfo(m)
                .put("shimei", m.getString("shimei"))
                .put("lastLogin", lastLogin)
                .put("mailOk", m.getString("mailOk"))
                .put("email", m.getString("email"))
                .put("mailDetail", m.getString("mailDetail"))
                .put("syozoku", m.getString("syozoku"))
                .put("syokai", m.getInt("syokai"));
        return closedOr(a);
    }

    private JSONObject numberCheck(JSONObject m, JSONObject appl) throws JSONException {
        if (m.getInt("syokai") == 0) {
            return reply("2", -203, "登録番号はすでに登録されています。", null);
        }
        if (!m.getString("startNumber").equals(appl.optString("startNumber"))) {
            return reply("2", -201, "登録番号が正しくありません。", null);
        }
        m.put("syokai", 0);
        return reply("0", 0, "", null);
    }

    private JSONObject changePass(JSONObject m, JSONObject appl) throws JSONException {
        String cur = appl.optString("currentpasswd");
        String neu = appl.optString("newpasswd");
        if (!cur.equals(m.getString("passwd"))) {
            return reply("2", -301, "現在のパスワードが正しくありません。", null);
        }
        if (!neu.matches("[0-9a-zA-Z]{6,32}")) {
            return reply("2", -302, "新しいパスワードは半角英数字6～32文字にしてください。", null);
        }
        if (neu.equals(cur)) {
            return reply("2", -303, "現在と同じパスワードには変更できません。", null);
        }
        m.put("passwd", neu);
        return reply("0", 0, "", null);
    }

    private JSONObject changeEMail(JSONObject m, JSONObject appl) throws JSONException {
        String neu = appl.optString("newEmail");
        if (!appl.optString("currentEmail").equals(m.getString("email"))) {
            return reply("2", -401, "現在のメールアドレスが一致しません。", null);
        }
        if (!neu.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return reply("2", -402, "メールアドレスが正しくありません。", null);
        }
        if (neu.equals(m.getString("email"))) {
            return reply("2", -403, "現在と同じメールアドレスです。", null);
        }
        m.put("email", neu);
        m.put("mailOk", "1");
        outbox.add(new JSONObject().put("gcID", m.getString("gcID")).put("to", neu));
        return reply("0", 0, "", new JSONObject().put("email", neu).put("mailOk", "1"));
    }

    private JSONObject addToCart(JSONObject m, JSONObject cat, JSONObject appl) throws JSONException {
        String catno = appl.optString("catno");
        JSONObject p = product(cat, catno);
        if (p == null) {
            return reply("2", -601, "商品番号 " + catno + " の商品はこのカタログにありません。", null);
        }
        boolean set = catno.startsWith("58");
        int suu = parse(appl.optString("suu"));
        if (suu < 0 || (suu == 0 && !set)) {
            return reply("2", -602, "数量が正しくありません。", null);
        }
        if (p.optBoolean("age") && !"1".equals(appl.optString("ageok"))) {
            return reply("2", -605, "この商品は酒類です。20歳以上の方ですか？", null);
        }
        JSONArray cart = lines(m, "cart", cat);
        JSONObject line = find(cart, catno);
        int total = set || line == null ? suu : suu + line.getInt("suu");
        if (total > p.getInt("suumax")) {
            return reply("2", -603, "この商品の数量は" + p.getInt("suumax") + "までです。", null);
        }
        if (line == null) {
            line = new JSONObject().put("catno", catno).put("kappu", "0");
            cart.put(line);
        }
        line.put("suu", String.valueOf(total));
        return reply("0", 0, "", new JSONObject().put("shohinInfo", orderLine(p, line, "2")));
    }

    private JSONObject updateLines(JSONObject m, JSONObject cat, String kind, JSONObject header, JSONObject appl)
            throws JSONException {
        JSONArray target = lines(m, kind, cat);
        JSONArray order = appl.optJSONArray("order");
        if (order == null) {
            return reply("2", -3, "変更する商品がありません。", null);
        }
        if ("clear".equals(header.optString("reqid")) && order.length() == 0) {
            while (target.length() > 0) {
                target.remove(0);
            }
        }
        for (int i = 0; i < order.length(); i++) {
            JSONObject item = order.getJSONObject(i);
            String catno = item.optString("catno");
            JSONObject line = find(target, catno);
            JSONObject p = product(cat, catno);
            if (line == null || p == null) {
                return reply("2", -612, "商品番号 " + catno + " は変更できる商品にありません。", null);
            }
            int suu = parse(item.optString("suu"));
            if (suu < 0 || suu > p.getInt("suumax")) {
                return reply("2", -610, "この商品の数量は" + p.getInt("suumax") + "までです。", null);
            }
            if (catno.startsWith("58") ? suu == p.getInt("suumax") : suu == 0) {
                target.remove(indexOf(target, catno));
            } else {
                line.put("suu", String.valueOf(suu));
                if ("1".equals(p.getString("kappukbn"))) {
                    line.put("kappu", item.optString("kappu", "0"));
                }
            }
        }
        return listAnswer(m, cat);
    }

    private JSONObject commit(JSONObject m, JSONObject cat) throws JSONException {
        JSONArray cart = lines(m, "cart", cat);
        JSONArray ordered = lines(m, "ordered", cat);
        while (cart.length() > 0) {
            JSONObject line = (JSONObject) cart.remove(0);
            JSONObject done = find(ordered, line.getString("catno"));
            if (done == null) {
                ordered.put(line);
            } else {
                done.put("suu", String.valueOf(done.getInt("suu") + line.getInt("suu")));
                done.put("kappu", line.getString("kappu"));
            }
        }
        return listAnswer(m, cat);
    }

    /** The member's lines of a catalogue as GetOrderList answers them; -501 when there are none. */
    private JSONObject listAnswer(JSONObject m, JSONObject cat) throws JSONException {
        JSONObject list = orderList(m, cat);
        if (list.getJSONArray("order").length() == 0) {
            return reply("2", -501, "注文データがありません。", new JSONObject());
        }
        return reply("0", 0, "", list);
    }

    private JSONObject orderList(JSONObject m, JSONObject cat) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONArray[] totals = {new JSONArray(), new JSONArray()};
        String[] kinds = {"ordered", "cart"};
        for (int k = 0; k < 2; k++) {
            JSONArray src = lines(m, kinds[k], cat);
            for (int i = 0; i < src.length(); i++) {
                JSONObject line = orderLine(product(cat, src.getJSONObject(i).getString("catno")), src.getJSONObject(i),
                        k == 0 ? "1" : "2");
                all.add(line);
                totals[k].put(line);
            }
        }
        all.sort((a, b) -> (a.optString("catno") + a.optString("datakbn"))
                .compareTo(b.optString("catno") + b.optString("datakbn")));
        return new JSONObject().put("order", new JSONArray(all))
                .put("goukei", new JSONArray().put(totals(totals[0])).put(totals(totals[1])));
    }

    private static JSONObject totals(JSONArray lines) throws JSONException {
        long hontai = 0, hontai10 = 0, hontai8 = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            long amount = l.getLong("hontai") * l.getLong("suu");
            hontai += amount;
            if (taxed(l)) {
                if ("1".equals(l.getString("keigen"))) {
                    hontai8 += amount;
                } else {
                    hontai10 += amount;
                }
            }
        }
        long zei10 = hontai10 * 10 / 100;
        long zei8 = hontai8 * 8 / 100;
        return new JSONObject().put("sumhontai", String.valueOf(hontai))
                .put("sumzeikomi", String.valueOf(hontai + zei10 + zei8))
                .put("sumhontai10", String.valueOf(hontai10)).put("sumzei10", String.valueOf(zei10))
                .put("sumhontai8", String.valueOf(hontai8)).put("sumzei8", String.valueOf(zei8));
    }

    /** A product's fields with a stored line's quantity and instalment, its state and price with tax. */
    private static JSONObject orderLine(JSONObject p, JSONObject line, String datakbn) throws JSONException {
        JSONObject o = new JSONObject(p.toString());
        o.remove("age");
        long hontai = p.getLong("hontai");
        long zeikomi = !taxed(p) ? hontai : hontai * ("1".equals(p.getString("keigen")) ? 108 : 110) / 100;
        return o.put("datakbn", datakbn).put("suu", line.getString("suu")).put("kappu", line.getString("kappu"))
                .put("zeikomi", String.valueOf(zeikomi));
    }

    private static boolean taxed(JSONObject p) throws JSONException {
        String kbn = p.getString("zeiKbn");
        return kbn.equals("0") || kbn.equals("1");
    }

    /** {"CatalogData","OshiraseData"} with the member's cart counts. */
    private JSONObject catalogInfo(JSONObject m) throws JSONException {
        JSONArray cats = new JSONArray();
        JSONArray src = data.getJSONArray("catalogs");
        for (int i = 0; i < src.length(); i++) {
            JSONObject c = src.getJSONObject(i);
            JSONArray osusume = new JSONArray();
            JSONArray nos = c.getJSONArray("osusume");
            for (int j = 0; j < nos.length(); j++) {
                osusume.put(new JSONObject().put("osusumeNO", nos.getString(j))
                        .put("shnname", product(c, nos.getString(j)).getString("shnname")));
            }
            cats.put(new JSONObject().put("nen", c.getString("nen")).put("gou", c.getString("gou"))
                    .put("closingStr", c.getString("closingStr")).put("deliveryStr", c.getString("deliveryStr"))
                    .put("cartkensu", lines(m, "cart", c).length()).put("osusumeData", osusume));
        }
        return new JSONObject().put("CatalogData", cats).put("OshiraseData", messages(data.getJSONArray("notices")));
    }

    private JSONObject closedOr(JSONObject applData) throws JSONException {
        if (!data.isNull("closedMessage")) {
            return reply("1", -6, data.getString("closedMessage"), applData);
        }
        return reply("0", 0, "", applData);
    }

    private static JSONArray messages(JSONArray texts) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < texts.length(); i++) {
            out.put(new JSONObject().put("msg", texts.getString(i)));
        }
        return out;
    }

    private static JSONObject reply(String returnCode, int errCode, String errMsg, JSONObject applData)
            throws JSONException {
        JSONObject res = new JSONObject().put("header", new JSONObject().put("returnCode", returnCode)
                .put("errCode", errCode).put("errMsg", errMsg));
        if (applData != null || !returnCode.equals("2")) {
            res.put("applData", applData != null ? applData : new JSONObject());
        }
        return res;
    }

    public JSONObject member(String gcID) throws JSONException {
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("gcID").equals(gcID)) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject catalog(String nen, String gou) throws JSONException {
        JSONArray cats = data.getJSONArray("catalogs");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            if (c.getString("nen").equals(nen) && c.getString("gou").equals(gou)) {
                return c;
            }
        }
        return null;
    }

    private static JSONObject product(JSONObject cat, String catno) throws JSONException {
        return find(cat.getJSONArray("products"), catno);
    }

    /** The member's stored lines ("cart" or "ordered") of a catalogue, created empty when missing. */
    private static JSONArray lines(JSONObject m, String kind, JSONObject cat) throws JSONException {
        String key = cat.getString("nen") + "-" + cat.getString("gou");
        JSONObject byCat = m.getJSONObject(kind);
        if (!byCat.has(key)) {
            byCat.put(key, new JSONArray());
        }
        return byCat.getJSONArray(key);
    }

    private static JSONObject find(JSONArray arr, String catno) throws JSONException {
        int i = indexOf(arr, catno);
        return i < 0 ? null : arr.getJSONObject(i);
    }

    private static int indexOf(JSONArray arr, String catno) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            if (arr.getJSONObject(i).getString("catno").equals(catno)) {
                return i;
            }
        }
        return -1;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s, 10);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = parse(i < x.length ? x[i] : "0") - parse(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
