/*
 * Loads the data file once, copying each user's Favorites into an in-memory map keyed by Userid,
 * so added favourites are lost when the process ends. start() must run before stop(): it binds an
 * HTTP server to a free loopback port. Paths under /files/ return the named file beside the data
 * file, or 404 with an empty body. Any other path is answered by its last segment, using query and
 * form-body parameters merged, with the body winning on duplicate keys. Replies carry Status 1, or
 * Status 0 with a Msg; news lists are sorted newest Edittime first and cut into pages of Pagesize.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's server (README, "Stand-ins"): serves the actions of the server contract
 * on 127.0.0.1, computing each answer from the classes, news, ads, users and version in
 * stubs/server/data.json; favourites are kept in memory while it runs. GET /files/NAME serves
 * the file NAME beside the data file.
 */
public class StubServer {

    private final File dir;
    private final JSONObject data;
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private HttpServer server;

    public StubServer(File dataFile) throws IOException, JSONException {
        dir = dataFile.getParentFile();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray users = data.getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            JSONArray ids = users.getJSONObject(i).getJSONArray("Favorites");
            Set<String> set = new LinkedHashSet<>();
            for (int j = 0; j < ids.length(); j++) {
                set.add(ids.getString(j));
            }
            favorites.put(users.getJSONObject(i).getString("Userid"), set);
        }
    }

    /** Starts on a free port; returns the address to which the app appends its actions. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                int status = 200;
                if (path.startsWith("/files/")) {
                    File file = new File(dir, path.substring(7));
                    body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                    status = file.isFile() ? 200 : 404;
                } else {
                    Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                    params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    try {
                        body = answer(path.substring(path.lastIndexOf('/') + 1), params, host).toString()
                                .getBytes(StandardCharsets.UTF_8);
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                }
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    synchronized JSONObject answer(String action, Map<String, String> params, String host) throws JSONException {
        JSONObject result = new JSONObject().put("Status", 1);
        String classId = params.getOrDefault("classid", "");
        int page = params.containsKey("pg") ? Integer.parseInt(params.get("pg")) : 1;
        JSONObject user = user(params.get("userid"));
        switch (action) {
            case "newsclass":
                return result.put("Newsclass", data.get("Newsclass")).put("Startad", data.get("Startad"));
            case "newslist":
                for (int i = 0; i < data.getJSONArray("Newsclass").length(); i++) {
                    JSONObject newsClass = data.getJSONArray("Newsclass").getJSONObject(i);
                    if (newsClass.getString("Id").equals(classId)) {
                        result.put("Newsclass", newsClass);
                    }
                }
                return result.put("Newslist", page(news("Classid", classId, "List"), page))
                        .put("Pagesize", data.getInt("Pagesize"))
                        .put("Blocknews", new JSONArray(news("Classid", classId, "Block")))
                        .put("Tjnews", new JSONArray(news("Classid", classId, "Top")))
                        .put("Newsad", data.get("Newsad"));
            case "ztnewslist":
                return result.put("ZtNewslist", page(news("Ztid", params.getOrDefault("ztid", ""), "List"), page))
                        .put("Pagesize", data.getInt("Pagesize"))
                        .put("Blocknews", new JSONArray(news("Ztid", params.getOrDefault("ztid", ""), "Block")));
            case "login":
                JSONArray users = data.getJSONArray("Users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    if (u.getString("Mobile").equals(params.get("mobile"))
                            && u.getString("Password").equals(params.get("password"))) {
                        return result.put("Userid", u.getString("Userid"));
                    }
                }
                return refuse("手机号或密码错误");
            case "personal":
                return user == null ? refuse("用户不存在") : result.put("Urerreg",
                        new JSONObject().put("Userlogo", user.getString("Userlogo")).put("Mobile", user.getString("Mobile")));
            case "favorite":
                if (user == null) {
                    return refuse("用户不存在");
                }
                JSONArray list = new JSONArray();
                JSONArray all = data.getJSONArray("News");
                for (int i = 0; i < all.length(); i++) {
                    if (favorites.get(user.getString("Userid")).contains(all.getJSONObject(i).getString("Id"))) {
                        list.put(all.getJSONObject(i));
                    }
                }
                return result.put("Favoritelist", list);
            case "addfavorite":
                String newsId = params.containsKey("newsid") ? params.get("newsid") : params.get("ztnewsid");
                if (user == null || newsId == null) {
                    return refuse("收藏失败");
                }
                favorites.get(user.getString("Userid")).add(newsId);
                return result.put("Msg", "收藏成功");
            case "version":
                JSONObject version = data.getJSONObject("Version");
                return result.put("Version", version.getString("Version")).put("Content", version.getString("Content"))
                        .put("Url", "http://" + host + "/files/" + version.getString("File"))
                        .put("Isforce", version.getInt("Isforce"));
            default:
                return refuse("未知接口");
        }
    }

    private static JSONObject refuse(String msg) throws JSONException {
        return new JSONObject().put("Status", 0).put("Msg", msg);
    }

    private JSONObject user(String userId) throws JSONException {
        JSONArray users = data.getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("Userid").equals(userId)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * News whose field equals value (all news for an empty value), newest first: with kind "Top"
     * the top news, "Block" the banner news, "List" every other news.
     */
    private List<JSONObject> news(String field, String value, String kind) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("News");
        for (int i = 0; i < all.length(); i++) {
            JSONObject news = all.getJSONObject(i);
            boolean top = news.optBoolean("Top");
            if ((value.isEmpty() || news.optString(field).equals(value))
                    && (kind.equals("List") ? !top : news.optBoolean(kind))) {
                list.add(news);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return o2.optString("Edittime").compareTo(o1.optString("Edittime"));
            }
        });
        return list;
    }

    private JSONArray page(List<JSONObject> list, int page) throws JSONException {
        int size = data.getInt("Pagesize");
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(list.size(), page * size); i++) {
            result.put(list.get(i));
        }
        return result;
    }
}
