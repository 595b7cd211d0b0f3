/*
 * Stands in for the market's servers, which cannot be had: a small replacement that computes each
 * reply from the data set in stubs/server/data (market.json and the files it names). One port
 * (8765 on 127.0.0.1) serves every host that the HOST_* strings name:
 *   /ty/api, /ty/account, /ty/log, /ty/update  POST form; the JSON request is the last form field,
 *                                     and its "type" names the action
 *   /ty/detail/<package>, /ty/umdetail/<package>  GET, app detail
 *   /anzhi/search?act=search|detail|perm&..  GET, the "anzhi" search source
 *   /weldarix/search?keyword=..       POST, the default search source
 *   /qihu/search/                     POST, the "qihu" search source
 *   /files/<name>                     icons, screenshots and apks
 *   /down.ashx?type=down&package=..   GET, the apk of that package (the favourites' download link)
 *   /ty/update/icu/..                 incremental updates: POST form with a raw "data" field
 *                                     (patchfiles, record, report), GET patch/<name>.diff
 *   /trace/a/ping|dns|netmeter|e      GET, network trace reports (HOST_TRACE_URI), kept in traces
 *   /hj/strategy/list|detail?..       GET, an app's guides (the HjDataClient replacement)
 * An action is one method named after its type with '.' written '_' (path actions: detail,
 * anzhi_<act>, weldarix_search, qihu_search, hj_list, hj_detail), taking the request and returning the reply.
 * A request that no method answers gets no response: the connection is closed, which the client
 * counts as a failed request.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketServer {

    public static final int PORT = 8765;

    /**
     * All three orders are reversed, so the largest value comes first; BY_DATE compares date
     * strings, which is chronological for the yyyy-MM-dd form that pushId expects.
     */
    private static final Comparator<JSONObject> BY_DOWNLOADS =
            Comparator.comparingInt((JSONObject a) -> a.optInt("downloads")).reversed();
    private static final Comparator<JSONObject> BY_DATE =
            Comparator.comparing((JSONObject a) -> a.optString("date")).reversed();
    private static final Comparator<JSONObject> BY_SCORE =
            Comparator.comparingInt((JSONObject a) -> a.optInt("score")).reversed();

    private final HttpServer mServer;
    private final File mFiles;
    private final JSONObject mData;
    /**
     * Filled once from market.json and never changed; lists that pass no order keep this data
     * order.
     */
    private final List<JSONObject> mApps = new ArrayList<JSONObject>();
    /** The network trace reports received, each with its "track" (the last path segment). */
    public final List<JSONObject> traces = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The app reports received (report.illegalApp requests). */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** One request: its parameters (JSON keys, or query and form pairs) and the base of file URLs. */
    static class Req {
        final JSONObject q;
        final String files;

        Req(JSONObject q, String files) {
            this.q = q;
            this.files = files;
        }

        int i(String key, int def) {
            return q.optInt(key, def);
        }

        /**
         * Missing keys give "", so callers test isEmpty rather than null.
         */
        String s(String key) {
            return q.optString(key, "");
        }
    }

    /**
     * Serving starts before the constructor returns, so every field initialised in its declaration
     * is ready by then.
     */
    public MarketServer(int port, File dataDir) throws IOException, JSONException {
        mFiles = new File(dataDir, "files");
        mData = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "market.json").toPath()), "UTF-8"));
        JSONArray apps = mData.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            mApps.add(apps.getJSONObject(i));
        }
        mServer = bind(port);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Waits up to a minute for the port while another run (a parallel test) holds it. */
    private static HttpServer bind(int port) throws IOException {
        // Up to 121 attempts with 120 sleeps of 500 ms between them, about 60 s, before the
        // BindException is thrown.
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (tries == 120) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new MarketServer(port, new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Replacement server on http://127.0.0.1:" + port + "/");
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        // The package value is cut out of the raw query, so "type=down&package=com.a&version=1" is
        // served as /files/com.a.apk.
        if (path.equals("/down.ashx")) {
            // The favourites' download link: /down.ashx?type=down&package=<package>&version=<name>.
            path = "/files/" + URLDecoder.decode(x.getRequestURI().getRawQuery().replaceAll(".*package=([^&]*).*", "$1"),
                    "UTF-8") + ".apk";
        }
        if (path.startsWith("/files/")) {
            // Only the last name segment is kept, so /files/a/b.png reads b.png from the files
            // folder.
            File f = new File(mFiles, new File(path.substring(7)).getName());
            // Pictures uploaded in memory are checked first and win over a file with the same
            // name.
            byte[] picture = mPictures.get(f.getName());
            if (picture == null && !f.isFile()) {
                throw new IOException("no file " + f);
            }
            // Anything that is not .png, including .xpk packs, goes out with the apk content type.
            send(x, path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive",
                    picture != null ? picture : Files.readAllBytes(f.toPath()));
            return;
        }
        try {
            JSONObject q = new JSONObject();
            // Body pairs go in first and query pairs second, so a query value replaces a body
            // value with the same key; last holds the body's final value, which is the JSON
            // request for the /ty/ form endpoints.
            String last = pairs(q, new String(readAll(x.getRequestBody()), "UTF-8"));
            pairs(q, x.getRequestURI().getRawQuery());
            String action;
            if (path.startsWith("/ty/detail/") || path.startsWith("/ty/umdetail/")) {
                // indexOf finds "detail/" in both prefixes, so "/ty/umdetail/com.a" also yields
                // apkid "com.a".
                q.put("apkid", URLDecoder.decode(path.substring(path.indexOf("detail/") + 7), "UTF-8"));
                action = "detail";
            } else if (path.startsWith("/anzhi/")) {
                action = "anzhi_" + q.optString("act");
            } else if (path.startsWith("/weldarix/")) {
                action = "weldarix_search";
            } else if (path.startsWith("/qihu/")) {
                action = "qihu_search";
            } else if (path.startsWith("/ty/update/icu/")) {
                // A raw "data" form field, no JSON; the action is the first segment: patchfiles,
                // record, report, or patch (GET /ty/update/icu/patch/<name>.diff, kept in "file").
                String rest = path.substring(15);
                // The last segment, for example "abcd-com.a.diff" for a patch request.
                q.put("file", rest.substring(rest.lastIndexOf('/') + 1));
                // Everything from the first slash or dot is dropped: "patch/x.diff" selects
                // icu_patch and "record" selects icu_record.
                action = "icu_" + rest.replaceAll("[/.].*", "");
            } else if (path.startsWith("/hj/strategy/")) {
                // "/hj/strategy/" is 13 characters long, so "/hj/strategy/list" selects hj_list.
                action = "hj_" + path.substring(13);
            } else if (path.startsWith("/trace/a/")) {
                q.put("track", path.substring(9));
                action = "trace";
            } else {
                // The query and the other form pairs are discarded here; type "app.list.featured"
                // selects app_list_featured.
                q = new JSONObject(last);
                action = q.optString("type").replace('.', '_');
            }
            Method m = MarketServer.class.getDeclaredMethod(action, Req.class);
            // File URLs are built from the Host header, so they point back at whatever host and
            // port the client used.
            Object reply = m.invoke(this, new Req(q, "http://" + x.getRequestHeaders().getFirst("Host") + "/files/"));
            // Only icu_patch returns bytes; every other action returns JSON.
            if (reply instanceof byte[]) {
                send(x, "application/octet-stream", (byte[]) reply);
                return;
            }
            send(x, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | JSONException
                | RuntimeException e) {
            // Can't answer: closing without a response makes the client count a failure.
            throw new IOException("no answer for " + path, e);
        }
    }

    /** Adds the url-encoded pairs of s to q and returns the last value (null if none). */
    private static String pairs(JSONObject q, String s) throws IOException, JSONException {
        // A pair without '=' gets the value "": "a=1&b" puts a="1" and b="" and returns "".
        String last = null;
        if (s != null && s.length() > 0) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                last = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                q.put(k, last);
            }
        }
        return last;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // HttpExchange takes a length of 0 to mean an unknown length, so an empty body goes out
        // chunked.
        x.sendResponseHeaders(200, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---------------------------------------------------------------- data helpers

    private List<JSONObject> apps(Predicate<JSONObject> filter, Comparator<JSONObject> order) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : mApps) {
            if (filter.test(a)) {
                list.add(a);
            }
        }
        if (order != null) {
            Collections.sort(list, order);
        }
        return list;
    }

    /**
     * Matches on either key; callers pass -1 or null for the key they don't use. An unknown app
     * throws, and the request gets no answer.
     */
    private JSONObject app(int id, String pkg) {
        for (JSONObject a : mApps) {
            if (a.optInt("id") == id || a.optString("package").equals(pkg)) {
                return a;
            }
        }
        throw new IllegalArgumentException("no app " + id + " " + pkg);
    }

    /** The group (game, app, entertainment) that holds category id, or the group itself. */
    private JSONObject group(int id) {
        JSONArray groups = mData.optJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g.optInt("id") == id || category(g, id) != null) {
                return g;
            }
        }
        return null;
    }

    private static JSONObject category(JSONObject group, int id) {
        JSONArray children = group.optJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            if (children.optJSONObject(i).optInt("id") == id) {
                return children.optJSONObject(i);
            }
        }
        return null;
    }

    private String categoryName(int id) {
        JSONObject g = group(id);
        if (g == null) {
            return "All";
        }
        JSONObject c = category(g, id);
        return (c != null ? c : g).optString("name");
    }

    /**
     * The kind comes from the group that holds the app's category.
     */
    private boolean isGame(JSONObject a) {
        return "game".equals(group(a.optInt("cat")).optString("kind"));
    }

    /** Category 1 (and any unknown id) is "all"; a group id takes in its children. */
    private boolean inCategory(JSONObject a, int id) {
        JSONObject g = group(id);
        return g == null || a.optInt("cat") == id || g.optInt("id") == id && group(a.optInt("cat")) == g;
    }

    /**
     * An empty or blank query matches nothing; otherwise this is a case-insensitive substring test
     * on name or package.
     */
    private static boolean matches(JSONObject a, String query) {
        String q = query.trim().toLowerCase();
        return q.length() > 0 && (a.optString("name").toLowerCase().contains(q)
                || a.optString("package").toLowerCase().contains(q));
    }

    private static Comparator<JSONObject> order(String sort) {
        return "time".equals(sort) ? BY_DATE : "rating".equals(sort) ? BY_SCORE : BY_DOWNLOADS;
    }

    /** A list item with the keys of every list parser (show list, asset list, search). */
    private JSONObject item(JSONObject a, Req r) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", a.optInt("id"));
        o.put("name", a.optString("name"));
        o.put("packageName", a.optString("package"));
        o.put("size", (int) new File(mFiles, a.optString("package") + ".apk").length());
        o.put("versionName", a.optString("version"));
        o.put("versionCode", a.optInt("code"));
        o.put("shorDesc", a.optString("short"));
        o.put("iconUrl", r.files + a.optString("icon"));
        o.put("apkUrl", r.files + a.optString("package") + ".apk");
        o.put("score", a.optInt("score"));
        o.put("rating", (double) a.optInt("score"));
        o.put("downloadCount", a.optInt("downloads"));
        o.put("lastUpdate", a.optString("date"));
        o.put("categoryName", categoryName(a.optInt("cat")));
        o.put("isFeatured", a.optBoolean("featured"));
        for (JSONObject g : list("gifts")) {
            if (g.optInt("app") == a.optInt("id")) {
                o.put("markurl", r.files + "gift.png"); // the gift badge
            }
        }
        xpk(o, a, r);
        return o;
    }

    private JSONObject detail(JSONObject a, Req r) throws JSONException {
        JSONObject o = item(a, r);
        o.put("pkg", a.optString("package"));
        o.put("categoryId", a.optInt("cat"));
        o.put("developer", a.optString("developer"));
        o.put("developerNickName", a.optString("developer"));
        o.put("description", a.optString("desc"));
        o.put("updateMsg", a.optString("update"));
        o.put("downloadMin", a.optInt("downloads"));
        o.put("downloadMax", a.optInt("downloads"));
        o.put("permissions", a.optJSONArray("permissions"));
        JSONArray shots = new JSONArray();
        JSONArray names = a.optJSONArray("shots");
        for (int i = 0; i < names.length(); i++) {
            shots.put(new JSONObject().put("url", r.files + names.optString(i)));
        }
        o.put("snapshotUrls", shots);
        // apptype 9 marks apps that have at least one guide in the data set.
        if (guides(a.optString("package")).size() > 0) {
            o.put("apptype", 9);
        }
        return o;
    }

    /** {total, nextStart, listSize, listname, list} for the page [start, start + size). */
    private JSONObject page(List<JSONObject> apps, int start, int size, String name, Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = Math.max(start, 0); i < apps.size() && i < start + size; i++) {
            list.put(item(apps.get(i), r));
        }
        return new JSONObject().put("total", apps.size()).put("nextStart", start + list.length())
                .put("listSize", list.length()).put("listname", name).put("name", name).put("list", list);
    }

    private JSONObject page(List<JSONObject> apps, Req r, String name) throws JSONException {
        return page(apps, r.i("start", 0), r.i("size", 20), name, r);
    }

    private List<JSONObject> topics(Boolean game) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray topics = mData.optJSONArray("topics");
        for (int i = 0; i < topics.length(); i++) {
            JSONObject t = topics.optJSONObject(i);
            // A topic counts as a game topic when its first app is a game.
            if (game == null || game == isGame(app(t.optJSONArray("apps").optInt(0), null))) {
                list.add(t);
            }
        }
        return list;
    }

    private JSONObject topic(int id) {
        for (JSONObject t : topics(null)) {
            if (t.optInt("id") == id) {
                return t;
            }
        }
        throw new IllegalArgumentException("no topic " + id);
    }

    private List<JSONObject> topicApps(JSONObject t) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray ids = t.optJSONArray("apps");
        for (int i = 0; i < ids.length(); i++) {
            list.add(app(ids.optInt(i), null));
        }
        return list;
    }

    private JSONObject topicEntries(List<JSONObject> topics, int start, int size, int appNum, Req r)
            throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = Math.max(start, 0); i < topics.size() && i < start + size; i++) {
            JSONObject t = topics.get(i);
            JSONObject o = new JSONObject().put("id", t.optInt("id")).put("name", t.optString("name"))
                    .put("desc", t.optString("desc")).put("imgUrl", r.files + t.optString("img"))
                    .put("gap", t.optInt("gap")).put("date", t.optString("date"));
            // appNum 0 leaves out the "lists" key entirely.
            if (appNum > 0) {
                o.put("lists", page(topicApps(t), 0, appNum, null, r).getJSONArray("list"));
            }
            list.put(o);
        }
        return new JSONObject().put("total", topics.size()).put("list", list);
    }

    private JSONObject banners(boolean game, Req r) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray banners = mData.optJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            JSONObject b = banners.optJSONObject(i);
            JSONObject o = new JSONObject().put("imgUrl", r.files + "banner.png")
                    .put("bigiconUrl", r.files + "banner.png");
            JSONObject a;
            // A topic banner (type 0) is classed by its first app; an app banner (type 1) carries
            // that app's package and apk link.
            if (b.has("topic")) {
                JSONObject t = topic(b.optInt("topic"));
                a = topicApps(t).get(0);
                o.put("id", t.optInt("id")).put("type", 0).put("name", t.optString("name")).put("pkgName", "");
            } else {
                a = app(b.optInt("app"), null);
                o.put("id", a.optInt("id")).put("type", 1).put("name", a.optString("name"))
                        .put("pkgName", a.optString("package")).put("apkUrl", item(a, r).optString("apkUrl"));
            }
            if (isGame(a) == game) {
                list.put(o);
            }
        }
        // total counts every banner of the chosen kind, while listsize counts only the page:
        // defaults start 0 and size 5.
        JSONObject page = new JSONObject().put("total", list.length());
        JSONArray part = new JSONArray();
        for (int i = r.i("start", 0); i < list.length() && part.length() < r.i("size", 5); i++) {
            part.put(list.get(i));
        }
        return page.put("listsize", part.length()).put("list", part);
    }

    private JSONObject search(String query, int sortType, int minSize, int maxSize, int start, int size, Req r)
            throws JSONException {
        // sortType 1 sorts by downloads, 2 by date, and any other value keeps data order.
        List<JSONObject> found = apps(a -> matches(a, query), sortType == 1 ? BY_DOWNLOADS : sortType == 2 ? BY_DATE : null);
        for (int i = found.size() - 1; i >= 0; i--) {
            int s = item(found.get(i), r).optInt("size");
            // The size filter applies only when maxSize > 0; removing from the end keeps the
            // remaining indexes valid.
            if (maxSize > 0 && (s < minSize || s > maxSize)) {
                found.remove(i);
            }
        }
        return page(found, start, size, query, r);
    }

    /** The search filter's size bounds for sizeType 1..4 (as JsonParams.getSearchFilterParams sends them). */
    private static int[] sizeBounds(int sizeType) {
        // sizeType 1 gives 0 to 3 MiB, 2 gives 3 to 10 MiB, 3 gives 10 to 50 MiB and 4 gives 50
        // MiB up; any other value gives {0, 0}, which turns the filter off.
        int[] max = {0, 3 << 20, 10 << 20, 50 << 20, Integer.MAX_VALUE};
        return sizeType <= 0 || sizeType > 4 ? new int[] {0, 0} : new int[] {sizeType == 1 ? 0 : max[sizeType - 1], max[sizeType]};
    }

    // ---------------------------------------------------------------- actions: lists

    Object showlist(Req r) throws JSONException {
        JSONObject p = r.q.getJSONObject("params");
        // The rank place lists every app, newest first.
        boolean rank = "rank".equals(p.optString("showPlace"));
        // distinctId 9301 is the featured page's game tab.
        boolean games = p.optInt("distinctId") == 9301;
        return page(rank ? apps(a -> true, BY_DATE) : games ? apps(this::isGame, BY_DOWNLOADS)
                : apps(a -> a.optBoolean("featured"), null),
                p.optInt("indexStart"), p.optInt("size", 20), rank ? "Latest" : games ? "Games" : "Featured", r);
    }

    Object app_list_featured(Req r) throws JSONException {
        return page(apps(a -> a.optBoolean("featured"), null), r, "Featured");
    }

    Object app_list_tygame(Req r) throws JSONException {
        return page(apps(this::isGame, BY_DOWNLOADS), r, "Games");
    }

    Object app_list_rank(Req r) throws JSONException {
        String cat = r.q.optString("cat", "all");
        return page(apps(a -> "all".equals(cat) || isGame(a) == "game".equals(cat), BY_DOWNLOADS), r, "Top");
    }

    Object app_list_category(Req r) throws JSONException {
        int id = r.i("id", 1);
        return page(apps(a -> inCategory(a, id), order(r.s("sort"))), r, categoryName(id));
    }

    Object app_list_catfeatured(Req r) throws JSONException {
        int id = r.i("id", 1);
        return page(apps(a -> inCategory(a, id) && a.optBoolean("featured"), null), r, categoryName(id));
    }

    Object app_list_newrecommend(Req r) throws JSONException {
        return page(apps(a -> a.optBoolean("featured"), Comparator.comparingInt(a -> a.optInt("cat"))), r, "New phone");
    }

    Object appbycategory(Req r) throws JSONException {
        int id = r.i("categoryId", 1);
        return page(apps(a -> inCategory(a, id), r.i("sortType", 0) == 1 ? BY_DATE : BY_DOWNLOADS), r, categoryName(id));
    }

    Object app_list_guess(Req r) throws JSONException {
        String sent = r.q.optJSONArray("packages") == null ? "" : r.q.optJSONArray("packages").toString();
        // The quotes force a whole-name match against the sent array's JSON text, so ["com.a"]
        // excludes com.a but not com.ab.
        return page(apps(a -> !sent.contains("\"" + a.optString("package") + "\""), BY_DOWNLOADS), r, "You may like");
    }

    Object app_list_randapp(Req r) throws JSONException {
        List<JSONObject> list = apps(a -> true, null);
        // A fresh Random on each call gives a new order every time.
        Collections.shuffle(list, new Random());
        return page(list, r, null);
    }

    Object app_list_recommended(Req r) throws JSONException {
        JSONObject self = app(-1, r.s("packageName"));
        JSONObject g = group(self.optInt("cat"));
        // The app itself is excluded by identity; only apps in the same group are offered.
        JSONObject page = page(apps(a -> a != self && group(a.optInt("cat")) == g, BY_DOWNLOADS), 0, r.i("size", 4), null, r);
        JSONArray list = page.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            // Each row carries the package and icon under a second set of key names as well.
            o.put("pakgName", o.get("packageName")).put("iconURL", o.get("iconUrl"));
        }
        // The detail page draws "total" rows from the list.
        return page.put("total", list.length());
    }

    /** Update check: the apps whose version code is above the one sent for their package. */
    Object client_currentApk(Req r) throws JSONException {
        JSONArray sent = r.q.getJSONArray("packages");
        return page(apps(a -> {
            for (int i = 0; i < sent.length(); i++) {
                JSONObject p = sent.optJSONObject(i);
                // A sent entry without versionCode reads as 0, so any app of that package with a
                // code above 0 is listed.
                if (p.optString("package").equals(a.optString("package")) && p.optInt("versionCode") < a.optInt("code")) {
                    return true;
                }
            }
            return false;
        }, null), 0, mApps.size(), "Updates", r);
    }

    // ---------------------------------------------------------------- actions: topics and banners

    Object topic_applist_insert(Req r) throws JSONException {
        // App topics go out without their apps; game topics carry up to appNum apps, 4 by default.
        return topicEntries(topics(false), 0, 99, 0, r);
    }

    Object topicgame_applist_insert(Req r) throws JSONException {
        return topicEntries(topics(true), 0, 99, r.i("appNum", 4), r);
    }

    Object topic_list_history(Req r) throws JSONException {
        return topicEntries(topics(null), r.i("start", 0), r.i("size", 20), 0, r);
    }

    Object app_detail_topic(Req r) throws JSONException {
        JSONObject t = topic(r.i("id", 0));
        JSONObject page = page(topicApps(t), 0, 99, t.optString("name"), r);
        return page.put("imgUrl", r.files + t.optString("img")).put("desc", t.optString("desc"));
    }

    Object app_detail_topicgame(Req r) throws JSONException {
        return app_detail_topic(r);
    }

    Object app_list_topic(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject t : topics(null)) {
            String img = r.files + t.optString("img");
            list.put(new JSONObject().put("id", t.optInt("id")).put("name", t.optString("name")).put("imgUrl", img)
                    .put("imgUrl3", img).put("newimgUrl", img).put("icon2", img));
        }
        return new JSONObject().put("total", list.length()).put("cushotAppsId", mData.optInt("essential"))
                .put("list", list);
    }

    Object app_list_tybanner(Req r) throws JSONException {
        return banners(false, r);
    }

    Object app_list_tygamebanner(Req r) throws JSONException {
        return banners(true, r);
    }

    // ---------------------------------------------------------------- actions: categories

    /** TY form: groups in data order (game, app, entertainment); legacy form (isNew): groups by id (app, game, ...). */
    Object category_list(Req r) throws JSONException {
        // The presence of isNew picks the legacy form, whatever its value.
        boolean legacy = r.q.has("isNew");
        List<JSONObject> groups = new ArrayList<JSONObject>();
        JSONArray data = mData.getJSONArray("groups");
        for (int i = 0; i < data.length(); i++) {
            groups.add(data.getJSONObject(i));
        }
        if (legacy) {
            Collections.sort(groups, Comparator.comparingInt(g -> g.optInt("id")));
        }
        JSONArray cats = new JSONArray();
        for (JSONObject g : groups) {
            JSONArray children = new JSONArray();
            JSONArray c = g.getJSONArray("children");
            for (int i = 0; i < c.length(); i++) {
                children.put(cat(c.getJSONObject(i), legacy, r));
            }
            cats.put(cat(g, legacy, r).put("children", children));
        }
        return new JSONObject().put("cats", cats);
    }

    private static JSONObject cat(JSONObject c, boolean legacy, Req r) throws JSONException {
        return new JSONObject().put("id", c.optInt("id")).put("name", c.optString("name"))
                .put(legacy ? "iconUrl" : "iconurl", r.files + c.optString("icon"))
                .put("description", c.optString("desc", c.optString("name")));
    }

    // ---------------------------------------------------------------- actions: search

    Object app_list_search(Req r) throws JSONException {
        JSONObject f = r.q.optJSONObject("filter");
        return search(r.s("query"), r.i("sortType", 0), f == null ? 0 : f.optInt("minSize"),
                f == null ? 0 : f.optInt("maxSize"), r.i("indexStart", 0), r.i("size", 20), r);
    }

    Object weldarix_search(Req r) throws JSONException {
        int[] b = sizeBounds(r.i("sizeType", 0));
        return search(r.s("keyword"), 0, b[0], b[1], r.i("start", 0), r.i("size", 20), r);
    }

    Object qihu_search(Req r) throws JSONException {
        return weldarix_search(r);
    }

    Object app_autocomplete(Req r) throws JSONException {
        String q = r.s("query").toLowerCase();
        JSONArray list = new JSONArray();
        for (JSONObject a : apps(a -> true, BY_DOWNLOADS)) {
            for (String word : new String[] {a.optString("name"), a.optString("package")}) {
                // Name and package count as separate suggestions; once size is reached, the loops
                // go on but add nothing.
                if (q.length() > 0 && word.toLowerCase().startsWith(q) && list.length() < r.i("size", 5)) {
                    list.put(word);
                }
            }
        }
        return new JSONObject().put("list", list);
    }

    Object app_hotSearchWords_new(Req r) throws JSONException {
        JSONArray words = mData.getJSONArray("hotwords");
        JSONArray rows = new JSONArray();
        // Hot words are split into rows of four: 10 words give rows of 4, 4 and 2.
        for (int i = 0; i < words.length(); i += 4) {
            JSONArray row = new JSONArray();
            for (int j = i; j < i + 4 && j < words.length(); j++) {
                row.put(words.get(j));
            }
            rows.put(new JSONObject().put("rowlists", row));
        }
        JSONArray hints = new JSONArray();
        // subList(0, 3) needs at least three apps in the data set; with fewer, it throws and no
        // answer is sent.
        for (JSONObject a : apps(a -> true, BY_DOWNLOADS).subList(0, 3)) {
            hints.put(a.optString("name"));
        }
        return new JSONObject().put("hotlists", rows).put("applists", hints);
    }

    Object anzhi_search(Req r) throws JSONException {
        int size = r.i("size", 20);
        // Pages count from 0 here: page 2 with size 20 starts at 40. Each hit is then looked up
        // again by id to build the anzhi row.
        JSONObject page = search(r.s("keyword"), r.i("sort", 0), 0, 0, r.i("page", 0) * size, size, r);
        JSONArray data = new JSONArray();
        JSONArray list = page.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            data.put(anzhi(app(list.getJSONObject(i).getInt("id"), null), r));
        }
        return new JSONObject().put("TOTAL", page.getInt("total")).put("DATA", data);
    }

    private JSONObject anzhi(JSONObject a, Req r) throws JSONException {
        JSONObject o = item(a, r);
        return new JSONObject().put("softid", a.optInt("id")).put("package", a.optString("package"))
                .put("icon", o.get("iconUrl")).put("name", a.optString("name")).put("version", a.optString("version"))
                .put("version_code", a.optInt("code")).put("apksize", o.get("size")).put("downloaded", a.optInt("downloads"))
                .put("type", o.get("categoryName"));
    }

    // ---------------------------------------------------------------- actions: detail

    Object app_detail(Req r) throws JSONException {
        return detail(app(r.i("id", -1), r.s("packagename")), r);
    }

    Object detail(Req r) throws JSONException {
        return detail(app(-1, r.s("apkid")), r);
    }

    Object anzhi_detail(Req r) throws JSONException {
        JSONObject a = app(r.i("softid", -1), r.s("package"));
        JSONObject d = detail(a, r);
        JSONArray thumbs = new JSONArray();
        JSONArray shots = d.getJSONArray("snapshotUrls");
        for (int i = 0; i < shots.length(); i++) {
            // Keys are numbered from 1: thumb_1_url, thumb_2_url, and so on.
            thumbs.put(new JSONObject().put("thumb_" + (i + 1) + "_url", shots.getJSONObject(i).get("url")));
        }
        return anzhi(a, r).put("upload_tm", a.optString("date")).put("developer", a.optString("developer"))
                .put("desc", a.optString("desc")).put("thumb", thumbs);
    }

    Object anzhi_perm(Req r) throws JSONException {
        return new JSONObject().put("DATA", app(r.i("softid", -1), r.s("package")).getJSONArray("permissions"));
    }

    Object report_illegalApp(Req r) throws JSONException {
        // Looked up only to reject an unknown package, which throws before the report is stored.
        app(-1, r.s("package"));
        reports.add(r.q);
        return new JSONObject().put("result", 0).put("message", "Report sent, thank you");
    }

    // ---------------------------------------------------------------- actions: guides (HjDataClient)

    private List<JSONObject> guides(String pkg) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray guides = mData.optJSONArray("guides");
        for (int i = 0; guides != null && i < guides.length(); i++) {
            if (guides.optJSONObject(i).optString("package").equals(pkg)) {
                list.add(guides.optJSONObject(i));
            }
        }
        return list;
    }

    /** Pages count from 1. */
    Object hj_list(Req r) throws JSONException {
        List<JSONObject> all = guides(r.s("pkg"));
        int size = r.i("size", 10);
        // Page 1 starts at 0; with size 10 and 25 guides, page 2 has has_more true (20 < 25) and
        // page 3 has it false (30 >= 25).
        int start = (r.i("page", 1) - 1) * size;
        JSONArray list = new JSONArray();
        for (int i = Math.max(start, 0); i < all.size() && i < start + size; i++) {
            JSONObject g = all.get(i);
            list.put(new JSONObject().put("id", g.optString("id")).put("title", g.optString("title"))
                    .put("author", g.optString("author")).put("keywords", g.optString("keywords"))
                    .put("ctime", java.sql.Date.valueOf(g.optString("date")).getTime()).put("vcount", g.optInt("views")));
        }
        return new JSONObject().put("total", all.size()).put("has_more", start + size < all.size()).put("list", list);
    }

    Object hj_detail(Req r) throws JSONException {
        JSONArray guides = mData.getJSONArray("guides");
        for (int i = 0; i < guides.length(); i++) {
            JSONObject g = guides.getJSONObject(i);
            // Ids are matched across every package's guides.
            if (g.optString("id").equals(r.s("id"))) {
                return new JSONObject().put("id", g.optString("id")).put("content", g.optString("content"));
            }
        }
        throw new IllegalArgumentException("no guide " + r.s("id"));
    }

    // ---------------------------------------------------------------- actions: accounts, notices, likes, installs
    // (kept in memory: accounts by "<type>:<uid or login>", the tickets issued to them, captchas sent,
    // notices (system ones have no "tyid"), and per ticket the liked packages and install records)

    private final java.util.Map<String, JSONObject> mAccounts = new java.util.HashMap<String, JSONObject>();
    /**
     * Maps each issued ticket to its account object; account entries live in both maps.
     */
    private final java.util.Map<String, JSONObject> mTickets = new java.util.HashMap<String, JSONObject>();
    /** The account last signed in by account.login, by "<type>:<guid of the device>". */
    private final java.util.Map<String, JSONObject> mSignedIn = new java.util.HashMap<String, JSONObject>();
    private final java.util.Map<String, String> mCaptchas = new java.util.HashMap<String, String>();
    private final List<JSONObject> mNotices = new ArrayList<JSONObject>();
    private final java.util.Map<String, JSONObject> mLikes = new java.util.HashMap<String, JSONObject>();
    private final java.util.Map<String, JSONArray> mInstalls = new java.util.HashMap<String, JSONArray>();
    private final Random mRandom = new Random();
    /** The uploaded account pictures by file name, served under /files/ like the data set's files. */
    private final java.util.Map<String, byte[]> mPictures = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

    /** The captcha last sent to login (what its owner reads off the SMS or mail), or null. */
    public synchronized String captcha(String login) {
        // Lets a test read the code that the client would receive by SMS or mail.
        return mCaptchas.get(login);
    }

    /** Posts a notice to one TY account (its tyid) or, with tyid null, to everyone; returns its id. */
    public synchronized int notice(String tyid, String title, String details) throws JSONException {
        // Ids run 1..n in list order, which noticeRead and notice_private_callback rely on when
        // they index mNotices with id - 1.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy/MM/dd");
        long now = System.currentTimeMillis();
        JSONObject n = new JSONObject().put("id", mNotices.size() + 1).put("title", title).put("details", details)
                .put("start", day.format(new java.util.Date(now)))
                .put("end", day.format(new java.util.Date(now + 30L * 24 * 3600 * 1000)));
        if (tyid != null) {
            n.put("tyid", tyid);
        }
        mNotices.add(n);
        return n.getInt("id");
    }

    /** Whether the notice with this id was reported read (notice.private.callback). */
    public synchronized boolean noticeRead(int id) {
        // An id outside 1..n throws IndexOutOfBoundsException.
        return mNotices.get(id - 1).optBoolean("read");
    }

    private JSONObject newAccount(String key, String type, String nickname) throws JSONException {
        // The first account gets uid 1 and tyid "100001"; the ticket is a random hex long.
        JSONObject a = new JSONObject().put("uid", mAccounts.size() + 1).put("type", type).put("nickname", nickname)
                .put("headImage", "").put("ticket", Long.toHexString(mRandom.nextLong()))
                .put("tyid", String.valueOf(100000 + mAccounts.size() + 1));
        mAccounts.put(key, a);
        mTickets.put(a.getString("ticket"), a);
        return a;
    }

    private static JSONObject result(int result, String message) throws JSONException {
        return new JSONObject().put("result", result).put("message", message);
    }

    /** The market login after a third-party sign-in: keeps the account, issues tyid and token. */
    synchronized Object account_login(Req r) throws JSONException {
        String key = r.s("logintype") + ":" + r.s("uid");
        JSONObject a = mAccounts.get(key);
        if (a == null) {
            a = newAccount(key, r.s("logintype"), r.s("nickName"));
        }
        // Every login issues a new token, so tyAccount stops matching the old one.
        a.put("nickname", r.s("nickName")).put("token", Long.toHexString(mRandom.nextLong()));
        mSignedIn.put(r.s("logintype") + ":" + r.s("guid"), a);
        return new JSONObject().put("tyid", a.getString("tyid")).put("token", a.getString("token"))
                .put("logindate", new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date()))
                .put("QQ", "").put("nickname", a.getString("nickname")).put("email", a.optString("email"));
    }

    synchronized Object account_getCaptcha(Req r) throws JSONException {
        if (mAccounts.containsKey("tyaccount:" + r.s("login"))) {
            return result(1, "This " + r.s("captcha_type") + " is already registered");
        }
        // Four digits, zero-padded (42 becomes "0042"); a later request for the same login
        // replaces the earlier code.
        mCaptchas.put(r.s("login"), String.format("%04d", mRandom.nextInt(10000)));
        return result(0, "The captcha was sent to " + r.s("login"));
    }

    synchronized Object account_phoneEmailRegister(Req r) throws JSONException {
        String login = r.s("login");
        if (mAccounts.containsKey("tyaccount:" + login)) {
            return result(1, "This " + r.s("register_type") + " is already registered");
        }
        if (!r.s("captcha").equals(mCaptchas.get(login))) {
            return result(2, "Wrong captcha");
        }
        // The captcha is removed once used, so it works for one registration only.
        mCaptchas.remove(login);
        JSONObject a = newAccount("tyaccount:" + login, "tyaccount", r.s("nickname"))
                .put("password", r.s("password")).put(login.contains("@") ? "email" : "phone", login);
        return result(0, "Registered").put("ticket", a.getString("ticket")).put("name", a.getString("nickname"))
                .put("headImage", "").put("uid", a.getInt("uid"));
    }

    synchronized Object account_changepassword(Req r) throws JSONException {
        JSONObject a = mTickets.get(r.s("ticket"));
        // Third-party accounts have no password, so only an empty oldpassword matches theirs.
        if (a == null || !a.optString("password").equals(r.s("oldpassword"))) {
            return result(1, a == null ? "Please sign in again" : "Wrong password");
        }
        a.put("password", r.s("newpassword"));
        return result(0, "Password changed");
    }

    synchronized Object account_changeNickname(Req r) throws JSONException {
        JSONObject a = mTickets.get(r.s("ticket"));
        if (a == null) {
            return result(-1002, "Please sign in again");
        }
        a.put("nickname", r.s("nickname"));
        return result(0, "Nickname changed");
    }

    synchronized Object account_emailphone_bindcheck(Req r) throws JSONException {
        JSONObject a = mAccounts.get("tyaccount:" + r.s("login"));
        if (a == null) {
            return result(1, "No such account");
        }
        return result(0, "").put("emailBound", a.has("email")).put("phoneBound", a.has("phone"))
                .put("email", a.optString("email")).put("phone", a.optString("phone"));
    }

    synchronized Object account_post_passwdrecover_url(Req r) throws JSONException {
        JSONObject a = mAccounts.get("tyaccount:" + r.s("login"));
        // access names the field to look up, such as "email" or "phone".
        if (a == null || !a.has(r.s("access"))) {
            return result(1, "No " + r.s("access") + " bound to this account");
        }
        return result(0, "A reset link was sent to " + a.getString(r.s("access")));
    }

    synchronized Object account_changePicture(Req r) throws JSONException {
        JSONObject a = mTickets.get(r.s("ticket"));
        if (a == null || r.s("picture").isEmpty()) {
            return new JSONObject().put("resultid", 0).put("message", "Upload failed");
        }
        String name = "head_" + a.getInt("uid") + "_" + mRandom.nextInt(1000000);
        // The MIME decoder accepts line breaks inside the Base64 text; both images are then served
        // from mPictures.
        mPictures.put(name + ".png", java.util.Base64.getMimeDecoder().decode(r.s("picture")));
        mPictures.put(name + "_s.png", java.util.Base64.getMimeDecoder().decode(r.s("small_picture")));
        String big = r.files + name + ".png";
        String small = r.files + name + "_s.png";
        a.put("headImage", small);
        return new JSONObject().put("resultid", 1).put("message", "Picture changed").put("picture_path", big)
                .put("small_picture_path", small);
    }

    /** The notices above maxid for tyid (system ones when tyid is null). */
    private JSONObject notices(String tyid, int maxid) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject n : mNotices) {
            if (n.getInt("id") > maxid && (tyid == null ? !n.has("tyid") : tyid.equals(n.optString("tyid")))) {
                // Only the listed keys are copied, so "read" and "tyid" are never sent.
                list.put(new JSONObject(n, new String[] {"id", "title", "details", "start", "end"}));
            }
        }
        return new JSONObject().put("total", list.length()).put("lastupdate", String.valueOf(System.currentTimeMillis()))
                .put("list", list);
    }

    /** The TY account a tyid/token pair names, or null. */
    private JSONObject tyAccount(Req r) {
        for (JSONObject a : mAccounts.values()) {
            // Both the tyid and the current token must match.
            if (a.optString("tyid").equals(r.s("tyid")) && a.optString("token").equals(r.s("token"))) {
                return a;
            }
        }
        return null;
    }

    synchronized Object account_notice_systemnew(Req r) throws JSONException {
        return notices(null, r.i("maxid", 0));
    }

    synchronized Object account_notice_private(Req r) throws JSONException {
        return tyAccount(r) == null ? new JSONObject().put("success", false) : notices(r.s("tyid"), r.i("maxid", 0));
    }

    synchronized Object account_notice_count(Req r) throws JSONException {
        if (tyAccount(r) == null) {
            return new JSONObject().put("success", false);
        }
        return new JSONObject().put("system", notices(null, r.i("smaxid", 0)).getInt("total"))
                .put("private", notices(r.s("tyid"), r.i("pmaxid", 0)).getInt("total"))
                .put("lastupdate", String.valueOf(System.currentTimeMillis()));
    }

    synchronized Object notice_private_callback(Req r) throws JSONException {
        int id = r.i("id", 0);
        // Ids outside 1..n are ignored, and the reply is still empty JSON.
        if (id > 0 && id <= mNotices.size()) {
            mNotices.get(id - 1).put("read", true);
        }
        return new JSONObject();
    }

    synchronized Object like_app(Req r) throws JSONException {
        if (!mTickets.containsKey(r.s("ticket"))) {
            return new JSONObject().put("resultid", -1002).put("message", "Please sign in again");
        }
        JSONObject likes = mLikes.computeIfAbsent(r.s("ticket"), t -> new JSONObject());
        app(-1, r.s("packagename"));
        // actiontype 1, the default, likes the app; any other value unlikes it.
        if (r.i("actiontype", 1) == 1) {
            likes.put(r.s("packagename"), new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        } else {
            likes.remove(r.s("packagename"));
        }
        return new JSONObject().put("resultid", 1).put("message", r.i("actiontype", 1) == 1 ? "Liked" : "Unliked");
    }

    synchronized Object like_check_if_app_liked(Req r) throws JSONException {
        JSONObject likes = mLikes.get(r.s("ticket"));
        return new JSONObject().put("action_type", likes != null && likes.has(r.s("packagename")) ? 1 : 0);
    }

    synchronized Object like_apps_list(Req r) throws JSONException {
        JSONObject likes = mLikes.containsKey(r.s("ticket")) ? mLikes.get(r.s("ticket")) : new JSONObject();
        JSONObject a = mTickets.get(r.s("ticket"));
        // Liked apps come out in data order, not like order.
        List<JSONObject> apps = apps(x -> likes.has(x.optString("package")), null);
        JSONObject page = page(apps, r, null);
        JSONArray list = page.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            o.put("block_id", 0).put("likeTime", likes.optString(o.getString("packageName")))
                    .put("userId", a == null ? 0 : a.getInt("uid")).put("bothLike", false)
                    .put("apkSize", (long) o.getInt("size"));
        }
        return page.put("bothLikeCount", 0).put("size", list.length());
    }

    synchronized Object install_operation(Req r) throws JSONException {
        if (!mTickets.containsKey(r.s("ticket"))) {
            return new JSONObject().put("ticketStatus", false);
        }
        JSONArray records = mInstalls.computeIfAbsent(r.s("ticket"), t -> new JSONArray());
        JSONArray actions = r.q.getJSONArray("actions");
        JSONArray known = new JSONArray();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject act = actions.getJSONObject(i);
            // Every action is recorded, even for unknown packages; appList holds only the packages
            // found in the data set.
            records.put(act);
            for (JSONObject a : apps(x -> x.optString("package").equals(act.optString("package")), null)) {
                known.put(new JSONObject().put("id", a.optInt("id")).put("packageName", a.optString("package"))
                        .put("iconUrl", r.files + a.optString("icon")));
            }
        }
        return new JSONObject().put("ticketStatus", true).put("appList", known);
    }

    synchronized Object install_list(Req r) throws JSONException {
        if (!mTickets.containsKey(r.s("ticket"))) {
            return new JSONObject().put("ticketStatus", false);
        }
        JSONArray records = mInstalls.containsKey(r.s("ticket")) ? mInstalls.get(r.s("ticket")) : new JSONArray();
        JSONArray list = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject act = records.getJSONObject(i);
            for (JSONObject a : apps(x -> x.optString("package").equals(act.optString("package")), null)) {
                list.put(new JSONObject().put("id", a.optInt("id")).put("name", a.optString("name"))
                        .put("packageName", a.optString("package")).put("version", act.optString("version"))
                        .put("iconUrl", r.files + a.optString("icon")).put("installTime", act.optLong("installTime")));
            }
        }
        return new JSONObject().put("ticketStatus", true).put("appList", list);
    }

    // ---------------------------------------------------------------- actions: push tasks
    // (the push message tells of the newest app; its id and notifyid are the app's date as yyyymmdd,
    // so a client, which keeps the last one shown, shows each newer app once; the latest news task
    // answers the news list, whose first item the client shows when it is newer than the last one)

    private static int pushId(JSONObject a) {
        // "2014-05-20" becomes 20140520, which fits in an int.
        return Integer.parseInt(a.optString("date").replace("-", ""));
    }

    /** The push tasks: one push message (type 4) about the newest app. */
    Object client_dumb(Req r) throws JSONException {
        int id = pushId(apps(a -> true, BY_DATE).get(0));
        JSONObject task = new JSONObject().put("type", 4).put("id", id).put("notifyid", id);
        JSONObject news = new JSONObject().put("type", 3).put("id", 0).put("notifyid", 0);
        return new JSONObject().put("result", 0).put("tasks", new JSONArray().put(task).put(news));
    }

    /** A push message: the name and summary of the app of that date; the latest news: the news list. */
    Object client_task(Req r) throws JSONException {
        if (r.i("taskType", 0) == 3) {
            return news_list(r);
        }
        // The first app in data order with that date answers; if none has it, get(0) throws and no
        // answer is sent.
        JSONObject a = apps(x -> pushId(x) == r.i("id", 0), null).get(0);
        return new JSONObject().put("result", 0).put("id", r.i("id", 0)).put("notifyid", r.i("notifyid", 0))
                .put("notifyTitle", a.optString("name")).put("notifyDescription", a.optString("short"));
    }

    // ---------------------------------------------------------------- actions: network trace

    Object trace(Req r) {
        traces.add(r.q);
        return new JSONObject();
    }

    // ---------------------------------------------------------------- actions: comments, replies and news
    // (kept in memory: the comments and replies of each app and news item, each with its author's ticket or
    // TY id and rating; the news items each ticket subscribed to. The news items are in the data set.)

    private final List<JSONObject> mComments = new ArrayList<JSONObject>();
    private final java.util.Map<String, java.util.Set<Integer>> mSubscribed = new java.util.HashMap<String, java.util.Set<Integer>>();

    /** A comment (parent 0) or reply on app or news item "on" ("app"/"news"), newest first; returns its id. */
    private JSONObject addComment(String on, int target, int parent, String author, int rating, String content,
            String device, String version) throws JSONException {
        // A reply to a root gets that root; a reply to a reply inherits its root: 2 replying to 1
        // and 3 replying to 2 both get root 1.
        JSONObject p = parent > 0 ? comment(parent) : null;
        JSONObject c = new JSONObject().put("id", mComments.size() + 1).put(on, target).put("parent", parent)
                .put("root", p == null ? 0 : p.optInt("root") > 0 ? p.optInt("root") : parent)
                .put("author", author).put("rating", rating).put("content", content).put("device", device)
                .put("version", version).put("time", System.currentTimeMillis()).put("up", 0).put("down", 0);
        // Ids are size + 1 and comments are never removed, so ids stay unique; inserting at 0
        // keeps the list newest first.
        mComments.add(0, c);
        return c;
    }

    private JSONObject comment(int id) {
        for (JSONObject c : mComments) {
            if (c.optInt("id") == id) {
                return c;
            }
        }
        throw new IllegalArgumentException("no comment " + id);
    }

    /** The comments on one app or news item (roots only, or replies under root when root > 0). */
    private List<JSONObject> comments(String on, int target, int root) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : mComments) {
            // With root > 0, every reply under that root is returned whatever "on" says; otherwise
            // only root comments on the target.
            if ((root > 0 ? c.optInt("root") == root : c.optInt(on, -1) == target && c.optInt("parent") == 0)) {
                list.add(c);
            }
        }
        return list;
    }

    /** The parsers' Comment (root) and Reply shapes, in one object. */
    private JSONObject v1(JSONObject c) throws JSONException {
        JSONObject p = c.optInt("parent") > 0 ? comment(c.optInt("parent")) : null;
        // Comments hold either "app" or "news", so the fallback yields whichever is set.
        return new JSONObject().put("application_id", c.optInt("app", c.optInt("news")))
                .put("id", c.optInt("id")).put("parentCommentId", c.optInt("parent"))
                .put("rootId", c.optInt("root") > 0 ? c.optInt("root") : c.optInt("id"))
                .put("commentContent", c.optString("content")).put("time", c.optLong("time"))
                .put("deviceName", c.optString("device")).put("rating", c.optInt("rating"))
                .put("account_userid", account(c.optString("author")) == null ? c.optString("author")
                        : account(c.optString("author")).optString("uid"))
                .put("account_name", nickname(c.optString("author")))
                .put("account_login", c.optString("author")).put("account_type", "YYH_ACCOUNT")
                .put("account_profileImgUrl", "").put("guid", "").put("imei_hashcode", 0)
                .put("versionName", c.optString("version")).put("up", c.optInt("up")).put("down", c.optInt("down"))
                .put("replyCount", comments(null, 0, c.optInt("id")).size())
                .put("p_account_name", p == null ? "" : nickname(p.optString("author")))
                .put("p_comment_content", p == null ? "" : p.optString("content"));
    }

    /** The rounded mean of the app's ratings; the data's score while it has none. */
    private int score(JSONObject a) {
        int sum = 0;
        int n = 0;
        for (JSONObject c : comments("app", a.optInt("id"), 0)) {
            // Replies are stored with rating 0 and are skipped here; ratings 5 and 4 average 4.5,
            // which rounds to 5.
            if (c.optInt("rating") > 0) {
                sum += c.optInt("rating");
                n++;
            }
        }
        return n == 0 ? a.optInt("score") : Math.round((float) sum / n);
    }

    /** The server's account that holds this ticket, TY id or third-party ticket, or null (a login kept only on the device). */
    private JSONObject account(String key) {
        for (JSONObject a : mAccounts.values()) {
            if (key.equals(a.optString("ticket")) || key.equals(a.optString("tyid"))
                    || key.equals(a.optString("thirdPartyTicket", null))) {
                return a;
            }
        }
        return null;
    }

    private String nickname(String key) {
        JSONObject a = account(key);
        return a == null ? "Anonymous" : a.optString("nickname");
    }

    /** The ticket of the account with this user id (as the visitor screens send it), or "". */
    private String ticketOf(String userid) {
        for (JSONObject a : mAccounts.values()) {
            if (userid.equals(a.optString("uid"))) {
                return a.optString("ticket");
            }
        }
        return "";
    }

    private static JSONObject resultid(int id, String message) throws JSONException {
        return new JSONObject().put("resultid", id).put("message", message);
    }

    /** TY form (packageName): {size, start, end = total, score, list}; legacy form (appid): v1 comments. */
    synchronized Object accountcomment_list(Req r) throws JSONException {
        JSONObject a = app(r.i("appid", -1), r.s("packageName"));
        // The presence of appid picks the legacy v1 form.
        if (r.q.has("appid")) {
            return v1List(comments("app", a.optInt("id"), 0), r);
        }
        List<JSONObject> all = comments("app", a.optInt("id"), 0);
        JSONArray list = new JSONArray();
        int start = r.i("start", 0);
        for (int i = start; i < all.size() && list.length() < r.i("size", 10); i++) {
            JSONObject c = all.get(i);
            list.put(new JSONObject().put("id", c.optInt("id")).put("acount_name", nickname(c.optString("author")))
                    .put("commentcontent", c.optString("content")).put("time", c.optLong("time"))
                    .put("deviceName", c.optString("device")));
        }
        return new JSONObject().put("size", list.length()).put("start", start).put("end", all.size())
                .put("score", score(a)).put("list", list);
    }

    private JSONObject v1List(List<JSONObject> all, Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = r.i("start", 0); i < all.size() && list.length() < r.i("size", 10); i++) {
            JSONArray latest = new JSONArray();
            for (JSONObject reply : comments(null, 0, all.get(i).optInt("id"))) {
                if (latest.length() < 2) {
                    latest.put(v1(reply));
                }
            }
            list.put(new JSONObject().put("comment", v1(all.get(i))).put("latestReplys", latest)
                    .put("replyCount", comments(null, 0, all.get(i).optInt("id")).size()));
        }
        return new JSONObject().put("size", list.length()).put("version", 1).put("list", list);
    }

    synchronized Object news_accountcomment_list(Req r) throws JSONException {
        return v1List(comments("news", r.i("newsid", 0), 0), r);
    }

    /** TY comment with a score of 1..5; needs the TY id of a signed-in user and some text. */
    synchronized Object accountcomment_add_score(Req r) throws JSONException {
        if (r.s("tyid").isEmpty()) {
            return resultid(-1, "Please sign in to comment");
        }
        if (r.s("commentContent").trim().isEmpty()) {
            return resultid(-1, "Please write a comment");
        }
        JSONObject a = app(-1, r.s("packagename"));
        // The score is clamped to 1..5: 0 becomes 1, 9 becomes 5, and a missing score is 5.
        addComment("app", a.optInt("id"), 0, r.s("tyid"), Math.max(1, Math.min(5, r.i("score", 5))),
                r.s("commentContent"), r.s("phonetype"), String.valueOf(r.i("appversion", 0)));
        return resultid(1, "Comment sent");
    }

    /** Legacy comment (parentId 0, rating > 0 optional) or reply; answers the new id (> 0) or an error. */
    synchronized Object accountcomment_add(Req r) throws JSONException {
        return add("app", r.i("appid", 0), r.s("ticket"), r);
    }

    synchronized Object news_accountcomment_add(Req r) throws JSONException {
        return add("news", r.i("newsid", 0), r.s("yyhTicket"), r);
    }

    private JSONObject add(String on, int target, String ticket, Req r) throws JSONException {
        if (ticket.isEmpty()) {
            return resultid(-1002, "Please sign in again");
        }
        if (r.s("commentContent").trim().isEmpty()) {
            return resultid(0, "Please write a comment");
        }
        // A third-party sign-in keeps the provider's token as its ticket, which account.login never
        // sees: it belongs to the account last signed in with that type on the sending device.
        JSONObject signedIn = mSignedIn.get(r.s("accountType") + ":" + r.s("guid"));
        // The link is made only for a ticket that no account holds yet.
        if (account(ticket) == null && signedIn != null) {
            signedIn.put("thirdPartyTicket", ticket);
        }
        int parent = r.i("parentId", 0);
        if (parent > 0) {
            // A reply takes its target from the comment it answers; only root comments on apps are
            // checked against the data set.
            target = comment(parent).optInt(on);
        } else if ("app".equals(on)) {
            app(target, null);
        }
        JSONObject c = addComment(on, target, parent, ticket, parent > 0 ? 0 : Math.max(0, r.i("rating", 0)),
                r.s("commentContent"), r.s("deviceName"), r.s("versionName"));
        return resultid(c.optInt("id"), parent > 0 ? "Reply sent" : "Comment sent");
    }

    /** One comment's thread: {comment, totalReply, replys} (oldest reply first). */
    synchronized Object accountcomment_replys(Req r) throws JSONException {
        JSONObject root = comment(r.i("commentid", 0));
        List<JSONObject> all = comments(null, 0, root.optInt("id"));
        // comments() lists newest first; reversing gives oldest first for paging.
        Collections.reverse(all);
        JSONArray replys = new JSONArray();
        for (int i = r.i("replyStart", 0); i < all.size() && replys.length() < r.i("replySize", 10); i++) {
            replys.put(v1(all.get(i)));
        }
        return new JSONObject().put("comment", v1(root)).put("totalReply", all.size()).put("replys", replys);
    }

    synchronized Object news_accountcomment_replys(Req r) throws JSONException {
        return accountcomment_replys(r);
    }

    synchronized Object accountcomment_attitude(Req r) throws JSONException {
        JSONObject c = comment(r.i("commentid", 0));
        // A positive attitude counts up; zero or negative counts down.
        String key = r.i("attitude", 0) > 0 ? "up" : "down";
        c.put(key, c.optInt(key) + 1);
        return resultid(0, "Thanks");
    }

    synchronized Object news_accountcomment_attitude(Req r) throws JSONException {
        return accountcomment_attitude(r);
    }

    /** The signed-in user's comments and replies, grouped by app (newest app first). */
    synchronized Object accountcomment_list_byuser(Req r) throws JSONException {
        return byUser(r.s("ticket"), r);
    }

    /** Another user's comments, by the user id the visitor screen shows. */
    synchronized Object accountcomment_list_byuserid(Req r) throws JSONException {
        return byUser(ticketOf(r.s("userid")), r);
    }

    private JSONObject byUser(String ticket, Req r) throws JSONException {
        // LinkedHashMap keeps first-seen order, and mComments is newest first, so the app with the
        // newest comment leads; commenttype 1 keeps rated comments only.
        java.util.Map<Integer, JSONArray> byApp = new java.util.LinkedHashMap<Integer, JSONArray>();
        for (JSONObject c : mComments) {
            if (c.has("app") && !ticket.isEmpty() && c.optString("author").equals(ticket)
                    && (r.i("commenttype", 0) != 1 || c.optInt("rating") > 0)) {
                if (!byApp.containsKey(c.optInt("app"))) {
                    byApp.put(c.optInt("app"), new JSONArray());
                }
                byApp.get(c.optInt("app")).put(v1(c));
            }
        }
        JSONArray comments = new JSONArray();
        int skip = r.i("start", 0);
        for (java.util.Map.Entry<Integer, JSONArray> e : byApp.entrySet()) {
            // start and size page whole app groups, not single comments.
            if (skip-- > 0 || comments.length() == r.i("size", 15)) {
                continue;
            }
            JSONObject a = app(e.getKey(), null);
            JSONObject o = item(a, r);
            comments.put(new JSONObject().put("appid", a.optInt("id")).put("title", a.optString("name"))
                    .put("size", o.optInt("size")).put("version_name", a.optString("version"))
                    .put("version_code", a.optInt("code")).put("rating", score(a)).put("icon_url", o.optString("iconUrl"))
                    .put("package_name", a.optString("package")).put("list", e.getValue()));
        }
        JSONObject a = account(ticket);
        return new JSONObject().put("userid", a == null ? ticket : a.optString("uid")).put("comments", comments);
    }

    /** The replies to the signed-in user's comments, newest first: one entry each, [reply, the comment it answers]. */
    synchronized Object accountcomment_replyme(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : mComments) {
            // Replies by someone else to a comment written under this ticket; the user's own
            // replies are left out.
            if (c.has("app") && c.optInt("parent") > 0 && !c.optString("author").equals(r.s("ticket"))
                    && comment(c.optInt("parent")).optString("author").equals(r.s("ticket"))) {
                JSONObject a = app(c.optInt("app"), null);
                list.put(new JSONObject().put("appInfo", new JSONObject().put("id", a.optInt("id"))
                        .put("name", a.optString("name")).put("iconUrl", item(a, r).optString("iconUrl")))
                        .put("comments", new JSONArray().put(v1(c)).put(v1(comment(c.optInt("parent"))))));
            }
        }
        JSONArray part = new JSONArray();
        for (int i = r.i("start", 0); i < list.length() && part.length() < r.i("size", 10); i++) {
            part.put(list.get(i));
        }
        return new JSONObject().put("size", part.length()).put("list", part);
    }

    private JSONObject newsItem(int id) {
        JSONArray news = mData.optJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            if (news.optJSONObject(i).optInt("id") == id) {
                return news.optJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no news " + id);
    }

    private JSONObject newsPage(List<JSONObject> all, Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = r.i("start", 0); i < all.size() && list.length() < r.i("size", 15); i++) {
            JSONObject n = all.get(i);
            // news_url carries the id as text, which news_content parses back.
            list.put(new JSONObject().put("news_url", String.valueOf(n.optInt("id"))).put("title", n.optString("title"))
                    .put("visit", n.optInt("visit")).put("icon_url", r.files + n.optString("icon"))
                    .put("big_img_url", r.files + n.optString("img")).put("is_update", false));
        }
        return new JSONObject().put("news", list);
    }

    synchronized Object news_list(Req r) throws JSONException {
        List<JSONObject> all = new ArrayList<JSONObject>();
        JSONArray news = mData.optJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            all.add(news.optJSONObject(i));
        }
        return newsPage(all, r);
    }

    /**
     * A TreeSet, so subscriptions are listed by ascending news id.
     */
    private java.util.Set<Integer> subscribed(String ticket) {
        if (!mSubscribed.containsKey(ticket)) {
            mSubscribed.put(ticket, new java.util.TreeSet<Integer>());
        }
        return mSubscribed.get(ticket);
    }

    synchronized Object news_get_subscribe_news(Req r) throws JSONException {
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (int id : subscribed(r.s("ticket"))) {
            all.add(newsItem(id));
        }
        return newsPage(all, r);
    }

    /** Another user's subscribed news, marking those the asking user (myuserid) subscribed to as well. */
    synchronized Object news_get_news_byuserid(Req r) throws JSONException {
        java.util.Set<Integer> mine = subscribed(ticketOf(r.s("myuserid")));
        List<JSONObject> all = new ArrayList<JSONObject>();
        int both = 0;
        for (int id : subscribed(ticketOf(r.s("userid")))) {
            all.add(newsItem(id));
            both += mine.contains(id) ? 1 : 0;
        }
        JSONObject page = newsPage(all, r);
        JSONArray list = page.getJSONArray("news");
        for (int i = 0; i < list.length(); i++) {
            list.getJSONObject(i).put("both_like", mine.contains(Integer.parseInt(list.getJSONObject(i).getString("news_url"))));
        }
        return page.put("both_like_count", both);
    }

    /** An article: its header and one sub-news per part, each with its text, image and app. */
    synchronized Object news_content(Req r) throws JSONException {
        JSONObject n = newsItem(Integer.parseInt(r.s("newsUrl")));
        JSONArray subnews = new JSONArray();
        JSONArray parts = n.optJSONArray("parts");
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            JSONArray blocks = new JSONArray().put(new JSONObject().put("type", "text").put("content", p.optString("text")));
            if (p.has("app")) {
                blocks.put(new JSONObject().put("type", "package_id").put("content", p.optInt("app")));
            }
            subnews.put(new JSONObject().put("subtitle", p.optString("title")).put("blocks", blocks));
        }
        JSONObject header = new JSONObject().put("author", n.optString("author")).put("big_img_url", r.files + n.optString("img"))
                .put("news_url", String.valueOf(n.optInt("id"))).put("hot", false).put("highlight", false).put("new", true)
                .put("date", n.optString("date")).put("description", n.optString("description"))
                .put("title", n.optString("title")).put("visit", n.optInt("visit")).put("icon_url", r.files + n.optString("icon"));
        return new JSONObject().put("newsheader", header).put("subnews", subnews);
    }

    synchronized Object news_check_if_subscribe(Req r) throws JSONException {
        return new JSONObject().put("uid", r.s("ticket")).put("result", subscribed(r.s("ticket")).contains(r.i("newsid", 0)));
    }

    synchronized Object news_subscribe(Req r) throws JSONException {
        if (r.s("ticket").isEmpty()) {
            return resultid(-1002, "Please sign in again");
        }
        // newsItem throws for an unknown id, so only existing news can be subscribed.
        subscribed(r.s("ticket")).add(newsItem(r.i("newsid", 0)).optInt("id"));
        return resultid(0, "Subscribed");
    }

    synchronized Object news_unsubscribe(Req r) throws JSONException {
        subscribed(r.s("ticket")).remove(r.i("newsid", 0));
        return resultid(0, "Unsubscribed");
    }

    // ---------------------------------------------------------------- actions: gift bags and events

    /** Gift codes handed out: gift id -> (uid -> code); each gift's codes go out in data order. */
    private final java.util.Map<Integer, java.util.Map<String, String>> mDrawn = new java.util.HashMap<>();
    /** Packages each user has reported with an event's effect state (log.add): uid -> packages. */
    private final java.util.Map<String, java.util.Set<String>> mEffects = new java.util.HashMap<>();

    private List<JSONObject> list(String key) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray data = mData.optJSONArray(key);
        for (int i = 0; data != null && i < data.length(); i++) {
            list.add(data.optJSONObject(i));
        }
        return list;
    }

    private synchronized java.util.Map<String, String> drawn(JSONObject gift) {
        return mDrawn.computeIfAbsent(gift.optInt("id"), k -> new java.util.HashMap<String, String>());
    }

    /** One gift row as the gift list parser reads it: the app, the gift, and the user's code if drawn. */
    private JSONObject gift(JSONObject g, String uid, Req r) throws JSONException {
        JSONObject a = app(g.optInt("app"), null);
        JSONObject it = item(a, r);
        JSONObject o = new JSONObject().put("appname", a.optString("name")).put("package", a.optString("package"))
                .put("icon", it.get("iconUrl")).put("appurl", it.get("apkUrl")).put("size", it.get("size"))
                .put("score", a.optInt("score")).put("versionCode", a.optInt("code"))
                .put("downloadCount", a.optInt("downloads")).put("apptype", isGame(a) ? 9 : 2)
                .put("shorDesc", a.optString("short")).put("giftid", g.optInt("id")).put("giftname", g.optString("name"))
                .put("giftdetails", g.optString("details")).put("start", g.optString("start")).put("end", g.optString("end"));
        int total = g.optJSONArray("codes").length();
        java.util.Map<String, String> drawn = drawn(g);
        o.put("gifttotal", String.valueOf(total)).put("giftleft", String.valueOf(total - drawn.size()));
        if (drawn.containsKey(uid)) {
            o.put("giftcode", drawn.get(uid));
        }
        return o;
    }

    private JSONObject gifts(Predicate<JSONObject> filter, Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject g : list("gifts")) {
            if (filter.test(g)) {
                list.put(gift(g, r.s("uid"), r));
            }
        }
        return new JSONObject().put("total", list.length()).put("list", list);
    }

    Object app_list_gift(Req r) throws JSONException {
        return gifts(g -> true, r);
    }

    Object app_list_mygift(Req r) throws JSONException {
        return gifts(g -> drawn(g).containsKey(r.s("uid")), r);
    }

    Object app_info_gift(Req r) throws JSONException {
        return gifts(g -> app(g.optInt("app"), null).optString("package").equals(r.s("package")), r);
    }

    /** Draw: one code per user; a second try gets the same code back as a failure; none left: no code. */
    Object app_list_getgift(Req r) throws JSONException {
        JSONObject reply = new JSONObject().put("giftid", r.i("giftid", -1)).put("package", r.s("package"));
        String uid = r.s("uid");
        if (uid.isEmpty()) {
            return reply.put("success", false).put("errors", "not signed in");
        }
        for (JSONObject g : list("gifts")) {
            if (g.optInt("id") == r.i("giftid", -1)) {
                // The check and the draw happen under one lock, so codes go out in order: with [A,
                // B, C], the first two users get A and B.
                synchronized (this) {
                    java.util.Map<String, String> drawn = drawn(g);
                    JSONArray codes = g.optJSONArray("codes");
                    if (drawn.containsKey(uid)) {
                        return reply.put("success", false).put("giftcode", drawn.get(uid)).put("errors", "已领取过该礼包");
                    }
                    if (drawn.size() >= codes.length()) {
                        return reply.put("success", false).put("giftcode", "").put("errors", "礼包已领完");
                    }
                    drawn.put(uid, codes.optString(drawn.size()));
                    return reply.put("success", true).put("giftcode", drawn.get(uid));
                }
            }
        }
        throw new IllegalArgumentException("no gift " + r.i("giftid", -1));
    }

    /** An event as the event parser reads it; effectNum counts the user's reported apps of the event. */
    private JSONObject event(JSONObject e, String uid, Req r) throws JSONException {
        JSONArray apps = e.optJSONArray("apps");
        java.util.Set<String> done;
        synchronized (this) {
            // Copied under the lock so the loop below can read without holding it.
            done = new java.util.HashSet<String>(mEffects.getOrDefault(uid, Collections.<String>emptySet()));
        }
        int effect = 0;
        for (int i = 0; i < apps.length(); i++) {
            effect += done.contains(app(apps.optInt(i), null).optString("package")) ? 1 : 0;
        }
        return new JSONObject().put("mkid", e.optInt("mkid")).put("title", e.optString("title"))
                .put("icon", r.files + e.optString("icon")).put("awards", e.optString("awards"))
                .put("jnum", e.optInt("joined")).put("targetNum", e.optInt("target")).put("effectNum", effect)
                .put("activityType", 1).put("effectType", 4).put("start", e.optString("start"))
                .put("end", e.optString("end")).put("mkstate", e.optInt("state"));
    }

    Object marking_list(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        List<JSONObject> events = list("events");
        // listsize is the total number of events, not the page size.
        for (int i = Math.max(r.i("start", 0), 0); i < events.size() && i < r.i("start", 0) + r.i("size", 20); i++) {
            list.put(event(events.get(i), r.s("uid"), r));
        }
        return new JSONObject().put("listsize", events.size()).put("list", list);
    }

    /** The latest event that is still running (the featured header and the account center show it). */
    Object marking_last(Req r) throws JSONException {
        for (JSONObject e : list("events")) {
            // State 0 means running; the first such event in data order is returned.
            if (e.optInt("state") == 0) {
                return event(e, r.s("uid"), r);
            }
        }
        return new JSONObject();
    }

    Object marking_one(Req r) throws JSONException {
        for (JSONObject e : list("events")) {
            if (e.optInt("mkid") == r.i("mkid", -1)) {
                JSONObject o = event(e, r.s("uid"), r).put("html", e.optString("html"))
                        .put("awardList", e.optString("winners"));
                // Events list their apps under "apps" just as topics do, so topicApps works for
                // them too.
                JSONArray list = page(topicApps(e), 0, 99, null, r).getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject a = list.getJSONObject(i);
                    synchronized (this) {
                        a.put("isEffect", mEffects.getOrDefault(r.s("uid"), Collections.<String>emptySet())
                                .contains(a.optString("packageName")) ? 1 : 0);
                    }
                }
                return o.put("list", list);
            }
        }
        throw new IllegalArgumentException("no event " + r.i("mkid", -1));
    }

    /** Download state log: a signed-in user's effect state for an event's app counts for each event that lists it. */
    Object log_add(Req r) throws JSONException {
        StringBuilder mkids = new StringBuilder();
        StringBuilder effects = new StringBuilder();
        for (JSONObject e : list("events")) {
            for (JSONObject a : topicApps(e)) {
                if (a.optString("package").equals(r.s("package")) && e.optInt("state") == 0) {
                    // An effect counts only for a signed-in uid with state 4; a package in running
                    // events 7 and 9 yields mkid "7,9" and effect "1,1".
                    boolean effect = !r.s("uid").isEmpty() && r.i("state", 0) == 4;
                    mkids.append(mkids.length() > 0 ? "," : "").append(e.optInt("mkid"));
                    effects.append(effects.length() > 0 ? "," : "").append(effect ? "1" : "0");
                    if (effect) {
                        synchronized (this) {
                            mEffects.computeIfAbsent(r.s("uid"), k -> new java.util.HashSet<String>()).add(r.s("package"));
                        }
                    }
                }
            }
        }
        JSONObject o = new JSONObject().put("success", true).put("state", r.i("state", 0)).put("package", r.s("package"))
                .put("uid", r.s("uid"));
        return mkids.length() == 0 ? o : o.put("mkid", mkids.toString()).put("effect", effects.toString());
    }

    // ---------------------------------------------------------------- data packs (xpk)

    /**
     * An app marked "xpk" downloads as files/<package>.xpk, a zip of the app's apk, a manifest.xml
     * naming the data folder (<destination>) and that folder's files; "sizeExtracted" is their
     * unpacked size.
     */
    private void xpk(JSONObject o, JSONObject a, Req r) throws JSONException {
        if (!a.optBoolean("xpk")) {
            return;
        }
        File f = new File(mFiles, a.optString("package") + ".xpk");
        long extracted = 0;
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(f)) {
            for (java.util.Enumeration<? extends java.util.zip.ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                // Entries of unknown size report -1 and are counted as 0; a missing or unreadable
                // pack throws, so the request gets no answer.
                extracted += Math.max(e.nextElement().getSize(), 0);
            }
        } catch (IOException e) {
            throw new JSONException("no data pack " + f);
        }
        o.put("xpk", true).put("sizeExtracted", extracted);
        // The pack's own length and URL replace the apk's.
        o.put("size", (int) f.length()).put("apkUrl", r.files + f.getName());
    }

    // ---------------------------------------------------------------- actions: self-update and incremental updates
    // (the market's own version is "market" in market.json; an older version of an apk is kept as
    // files/<package>-<version code>.apk, and a patch turns it into files/<package>.apk)

    /** The entry MD5 lists (icu record) and the failed-merge reports (icu report) received. */
    public final List<JSONObject> entryMd5s = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> mergeFailures = Collections.synchronizedList(new ArrayList<String>());

    /** The session: a newer market version (with a patch from the client's version, when kept), splash, lead and trace flags. */
    Object client_launch(Req r) throws JSONException, IOException {
        JSONObject m = mData.getJSONObject("market");
        int client = r.i("clientVersionCode", 0);

        File apk = new File(mFiles, m.getString("package") + ".apk");
        File old = new File(mFiles, m.getString("package") + "-" + client + ".apk");
        boolean newer = m.getInt("code") > client;
        String splash = m.optString("splash");
        JSONObject o = new JSONObject().put("selfUpdate", newer).put("selfUpdateMust", false)
                .put("selfUpdateMessage", m.getString("update")).put("selfUpdateUrl", r.files + apk.getName())
                .put("versionCode", m.getInt("code")).put("version_name", m.getString("version"))
                .put("last_modify_time", java.sql.Date.valueOf(m.getString("date")).getTime()).put("apk_size", apk.length())
                .put("imgUrl", splash.isEmpty() ? "" : r.files + splash)
                .put("endTime", splash.isEmpty() ? "" : String.valueOf(System.currentTimeMillis() + 7L * 24 * 3600 * 1000))
                .put("allowedLead", m.optString("lead", "no")).put("enableTrace1", m.optBoolean("trace"))
                .put("servertime", System.currentTimeMillis()).put("detailsurl", r.files.replace("/files/", "/ty/detail/"));
        // A patch is offered only when the market is newer and an apk kept under the client's
        // version code exists.
        if (newer && old.isFile()) {
            o.put("patch_size", patch(old, apk).length).put("patch_url", patchUrl(old, apk, r)).put("to_md5", md5(apk));
        }
        return o;
    }

    /** data "md5,appid,md5,appid,": a patch for each installed apk the server keeps; sendCrc asks for the others' entry MD5s. */
    Object icu_patchfiles(Req r) throws JSONException, IOException {
        String[] sent = r.s("data").split(",");
        JSONArray values = new JSONArray();
        boolean unknown = false;
        // Entries are read in pairs, and split drops the trailing empty field: "abc,3,def,5,"
        // gives two pairs.
        for (int i = 0; i + 1 < sent.length; i += 2) {
            int id = Integer.parseInt(sent[i + 1]);
            for (JSONObject a : apps(x -> x.optInt("id") == id, null)) {
                File apk = new File(mFiles, a.optString("package") + ".apk");
                File old = olderApk(sent[i], a.optString("package"));
                if (old == null) {
                    unknown = true;
                } else {
                    values.put(new JSONObject().put("id", id).put("size", patch(old, apk).length)
                            .put("url", patchUrl(old, apk, r)).put("md5", md5(apk)));
                }
            }
        }
        return new JSONObject().put("status", 0).put("message", "")
                .put("data", new JSONObject().put("sendCrc", unknown).put("values", values));
    }

    /** data "from_md5^v^to_id^v^name|^|md5|^|...^v^": kept in entryMd5s. */
    Object icu_record(Req r) throws JSONException {
        String[] parts = r.s("data").split("\\^v\\^");
        entryMd5s.add(new JSONObject().put("from_md5", parts[0]).put("to_id", Integer.parseInt(parts[1]))
                .put("entries", parts.length > 2 ? parts[2] : ""));
        return new JSONObject().put("status", 0).put("message", "");
    }

    /** data: the URL of the patch whose merge failed; kept in mergeFailures. */
    Object icu_report(Req r) throws JSONException {
        mergeFailures.add(r.s("data"));
        return new JSONObject().put("status", 0).put("message", "");
    }

    /** GET patch/<from md5>-<package>.diff: the patch from the kept older apk to the current one. */
    Object icu_patch(Req r) throws IOException {
        String name = r.s("file");
        // In "abcd-com.a.diff", the MD5 comes before the first '-', and the package runs from
        // there to before the 5-character ".diff".
        String pkg = name.substring(name.indexOf('-') + 1, name.length() - 5);
        return patch(olderApk(name.substring(0, name.indexOf('-')), pkg), new File(mFiles, pkg + ".apk"));
    }

    /** The kept older apk of the package with this MD5, or null. */
    private File olderApk(String md5, String pkg) throws IOException {
        File[] files = mFiles.listFiles();
        for (File f : files) {
            // Pattern.quote makes the package's dots literal; every candidate file is read in full
            // to compute its MD5.
            if (f.getName().matches(java.util.regex.Pattern.quote(pkg) + "-\\d+\\.apk") && md5(f).equals(md5)) {
                return f;
            }
        }
        return null;
    }

    private String patchUrl(File old, File apk, Req r) throws IOException {
        return r.files.replace("/files/", "/ty/update/icu/patch/") + md5(old) + "-"
                + apk.getName().replace(".apk", ".diff");
    }

    private static String md5(File f) throws IOException {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            // %032x keeps the leading zeros that BigInteger would drop.
            return String.format("%032x", new java.math.BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static byte[] patch(File old, File apk) throws IOException {
        return diff(Files.readAllBytes(old.toPath()), Files.readAllBytes(apk.toPath()));
    }

    /**
     * The bsdiff-style patch that JBPatch applies: a header of four big-endian longs (the mark
     * "BSDIFF40", control length, diff length, new size), the control triples as plain big-endian
     * ints (bytes to add to old, bytes taken from extra, then a seek in old), the gzipped diff block
     * (new minus old bytes) and the gzipped extra block. Matches are runs of 8 or more equal bytes,
     * found from an index of old's 8-byte runs; the bytes between matches go to extra.
     */
    static byte[] diff(byte[] old, byte[] neu) throws IOException {
        java.util.Map<Long, Integer> runs = new java.util.HashMap<Long, Integer>();
        for (int i = 0; i + 8 <= old.length; i++) {
            // putIfAbsent keeps the first old offset of each 8-byte value.
            runs.putIfAbsent(java.nio.ByteBuffer.wrap(old, i, 8).getLong(), i);
        }
        List<int[]> matches = new ArrayList<int[]>(); // {new position, old position, length}
        // Greedy scan: each match is only extended forward, and the scan resumes right after it.
        for (int pos = 0; pos + 8 <= neu.length; ) {
            Integer at = runs.get(java.nio.ByteBuffer.wrap(neu, pos, 8).getLong());
            if (at == null) {
                pos++;
                continue;
            }
            int len = 8;
            while (pos + len < neu.length && at + len < old.length && neu[pos + len] == old[at + len]) {
                len++;
            }
            matches.add(new int[] {pos, at, len});
            pos += len;
        }
        ByteArrayOutputStream ctrl = new ByteArrayOutputStream();
        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        java.io.DataOutputStream c = new java.io.DataOutputStream(ctrl);
        // Starting from a zero-length match at 0 makes the first triple just the bytes before the
        // first match plus a seek to that match's old position.
        int[] cur = {0, 0, 0};
        for (int i = 0; i <= matches.size(); i++) {
            int[] next = i < matches.size() ? matches.get(i) : null;
            for (int k = 0; k < cur[2]; k++) {
                // write keeps only the low 8 bits, so the difference wraps: new 0x10 against old
                // 0xF0 stores 0x20, and 0xF0 + 0x20 wraps back to 0x10.
                diff.write(neu[cur[0] + k] - old[cur[1] + k]);
            }
            int end = next != null ? next[0] : neu.length;
            extra.write(neu, cur[0] + cur[2], end - cur[0] - cur[2]);
            c.writeInt(cur[2]);
            c.writeInt(end - cur[0] - cur[2]);
            // The seek is relative to where the copy ended in old and can be negative: a match
            // ending at old offset 120 followed by one at 50 writes -70.
            c.writeInt(next != null ? next[1] - cur[1] - cur[2] : 0);
            cur = next;
        }
        byte[] gzDiff = gzip(diff.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        java.io.DataOutputStream o = new java.io.DataOutputStream(out);
        o.writeLong(0x4253444946463430L);
        o.writeLong(ctrl.size());
        o.writeLong(gzDiff.length);
        o.writeLong(neu.length);
        o.write(ctrl.toByteArray());
        o.write(gzDiff);
        o.write(gzip(extra.toByteArray()));
        return out.toByteArray();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(out);
        gz.write(data);
        gz.close();
        return out.toByteArray();
    }
}
