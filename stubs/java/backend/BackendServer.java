// Stands in for the app's backend: an in-memory JSON API over HTTP on 127.0.0.1, with generated images.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Every path of SabApiClient, answered from memory. The start data (catalogue, users and a few acts
 * replayed through the same routes) comes from /backend/data.json. Images live under img/.
 */
public class BackendServer implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";
    private static final String COOKIE = "sab_session";
    // Reads that need no signed-in user.
    private static final Set<String> OPEN = new HashSet<String>(Arrays.asList("login", "register_user",
            "login_facebook", "register_facebook", "logout", "is_authenticated", "reset_password", "user/name",
            "get_products", "search", "product/get_default_dresses", "labels", "product/{id}", "collection/{id}",
            "top", "product/{id}/comments", "collection/{id}/comments", "user/search", "user/add_product_stat",
            "user/add_collection_stat", "register_token", "notification/action", "recommended_to_friend"));
    // Lists that are the signed-in user's without a username, and that user's with one.
    private static final Set<String> USER_LISTS = new HashSet<String>(Arrays.asList("user/collections",
            "user/followers", "user/following", "user/timeline"));

    static class User {
        int id;
        String username, email, password, avatar;
        boolean emailVerified;
        Set<String> following = new LinkedHashSet<String>();
        Set<Integer> watchlist = new LinkedHashSet<Integer>();
    }

    static class Coll {
        int id, revision;
        String owner, name, modelType;
        boolean isPublic, isWild, isActive = true;
        JsonArray products = new JsonArray();
        Set<String> likes = new LinkedHashSet<String>();
        List<Note> comments = new ArrayList<Note>();
    }

    static class Note {
        String username, text;
        long time;
    }

    static class Event {
        String action, actor, user;
        int id;
        long time;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String url;
    private final JsonObject categories, subcategories, labels;
    private final Map<Integer, JsonObject> products = new LinkedHashMap<Integer, JsonObject>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> facebookTokens = new HashMap<String, String>();
    private final Map<Integer, Coll> collections = new LinkedHashMap<Integer, Coll>();
    private final Map<Integer, Set<String>> productLikes = new HashMap<Integer, Set<String>>();
    private final Map<Integer, List<Note>> productComments = new HashMap<Integer, List<Note>>();
    private final List<Event> events = new ArrayList<Event>();
    private final List<byte[]> uploads = new ArrayList<byte[]>();
    // Registrations, stats, push tokens, notification reports, recommendations, reset and verification requests.
    private final List<JsonObject> records = new ArrayList<JsonObject>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

    public static BackendServer start() throws IOException {
        return start(0);
    }

    public static BackendServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.url());
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        InputStream in = BackendServer.class.getResourceAsStream("/backend/data.json");
        JsonObject data = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
        in.close();
        categories = data.getAsJsonObject("categories");
        subcategories = data.getAsJsonObject("subcategories");
        labels = data.getAsJsonObject("labels");
        for (JsonElement e : data.getAsJsonArray("products")) {
            products.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            addUser(str(u, "username"), str(u, "email"), str(u, "password")).emailVerified = bool(u, "email_verified", false);
        }
        for (JsonElement e : data.getAsJsonArray("seed")) {
            JsonArray act = e.getAsJsonArray();
            route(act.get(1).getAsString(), act.get(2).getAsJsonObject(), new String[] {act.get(0).getAsString()});
        }
        server.start();
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** What the record-only paths received, oldest first, each with its "path" and "username". */
    public synchronized List<JsonObject> records() {
        return new ArrayList<JsonObject>(records);
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("img/")) {
                image(x, path.substring(4));
                return;
            }
            JsonObject p = "GET".equals(x.getRequestMethod()) ? query(x.getRequestURI().getRawQuery()) : body(x);
            Object result;
            synchronized (this) {
                String sid = null;
                for (String header : x.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
                    for (String cookie : header.split(";")) {
                        if (cookie.trim().startsWith(COOKIE + "=")) sid = cookie.trim().substring(COOKIE.length() + 1);
                    }
                }
                String[] who = {sid == null ? null : sessions.get(sid)};
                String before = who[0];
                result = route(path, p, who);
                if (who[0] == null && before != null) sessions.remove(sid);
                if (who[0] != null && !who[0].equals(before)) {
                    sid = UUID.randomUUID().toString();
                    sessions.put(sid, who[0]);
                    x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
                }
            }
            if (result == null) {
                send(x, 401, "text/plain", "Unauthorized".getBytes("UTF-8"));
            } else if (result instanceof String) {
                send(x, 404, JSON, error((String) result).toString().getBytes("UTF-8"));
            } else {
                send(x, 200, JSON, GSON.toJson((JsonElement) result).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /**
     * Answers a JsonObject, a String (404 with that message) or null (401). who[0] is the signed-in
     * username; a route that signs in or out changes it.
     */
    private Object route(String path, JsonObject p, String[] who) {
        User me = who[0] == null ? null : users.get(who[0]);
        String[] parts = path.split("/");
        int id = -1;
        if (parts.length > 1 && parts[1].matches("\\d+")) {
            id = Integer.parseInt(parts[1]);
            parts[1] = "{id}";
            path = String.join("/", parts);
        }
        if (me == null && !OPEN.contains(path) && !(USER_LISTS.contains(path) && p.has("username"))) return null;
        if (path.startsWith("product/{id}") && !products.containsKey(id)) return "No such product";
        Coll coll = collections.get(id);
        if (path.startsWith("collection/{id}") && (coll == null || !visible(coll, me))) return "No such collection";
        User target = p.has("username") ? named(str(p, "username")) : me;
        if (USER_LISTS.contains(path) && target == null) return "No such user";
        List<JsonElement> list = new ArrayList<JsonElement>();

        switch (path) {
            case "login": {
                User u = users.get(str(p, "username"));
                if (u == null || u.password == null || !u.password.equals(str(p, "password"))) {
                    return error("Wrong username or password");
                }
                who[0] = u.username;
                return ok();
            }
            case "register_user":
            case "register_facebook": {
                String name = str(p, "username");
                if (users.containsKey(name)) return error("Username already registered");
                addUser(name, str(p, "email"), str(p, "password"));
                if (path.equals("register_facebook")) facebookTokens.put(str(p, "access_token"), name);
                who[0] = name;
                return record(path, users.get(name), p);
            }
            case "login_facebook": {
                String name = facebookTokens.get(str(p, "access_token"));
                if (name == null) return error("Unknown Facebook account");
                who[0] = name;
                return ok();
            }
            case "logout":
                who[0] = null;
                return ok();
            case "is_authenticated": {
                JsonObject o = ok();
                o.addProperty("is_authenticated", me != null);
                return o;
            }
            case "reset_password":
                for (User u : users.values()) {
                    if (u.username.equals(str(p, "email_username")) || str(p, "email_username").equalsIgnoreCase(u.email)) {
                        return record(path, u, p);
                    }
                }
                return error("No account with that email or username");
            case "validate_email":
                return record(path, me, p);
            case "change_password":
                if (!Objects.equals(me.password, str(p, "old_password"))) return error("Old password is incorrect");
                me.password = str(p, "password");
                return ok();
            case "user/profile":
                return user(me, me, true);
            case "user/name":
                return target == null ? "No such user" : user(target, me, false);
            case "user/avatar/add":
                uploads.add(Base64.getMimeDecoder().decode(str(p, "file")));
                me.avatar = "img/a" + (uploads.size() - 1) + ".jpg";
                return ok();
            case "user/avatar/add/facebook":
                me.avatar = "img/fb-" + str(p, "facebook_id") + ".png";
                return ok();

            case "get_products": {
                Set<Integer> cats = ints(p, "filter_category");
                Set<Integer> subs = ints(p, "filter_sub_category");
                Set<Integer> labs = ints(p, "filter_label");
                boolean sale = bool(p, "sale", false);
                for (JsonObject r : products.values()) {
                    if ((cats.isEmpty() || cats.contains(r.get("category").getAsInt()))
                            && (subs.isEmpty() || subs.contains(r.get("subcategory").getAsInt()))
                            && (labs.isEmpty() || labs.contains(r.get("label").getAsInt()))
                            && (!sale || bool(r, "sale", false))) {
                        list.add(wrap("product", product(r.get("id").getAsInt(), me)));
                    }
                }
                return page(list, p, "products");
            }
            case "search": {
                String q = str(p, "search").toLowerCase();
                for (JsonObject r : products.values()) {
                    if (str(r, "product_name").toLowerCase().contains(q)
                            || str(labels, r.get("label").getAsString()).toLowerCase().contains(q)) {
                        list.add(wrap("product", product(r.get("id").getAsInt(), me)));
                    }
                }
                return page(list, p, "products");
            }
            case "product/get_default_dresses": {
                JsonArray items = new JsonArray();
                for (JsonObject r : products.values()) {
                    if (r.get("category").getAsInt() == 6 || r.get("category").getAsInt() == 14) {
                        items.add(wrap("product", product(r.get("id").getAsInt(), me)));
                    }
                }
                return wrap("products", items);
            }
            case "labels": {
                JsonArray items = new JsonArray();
                for (Map.Entry<String, JsonElement> e : labels.entrySet()) {
                    JsonObject label = new JsonObject();
                    label.addProperty("id", Integer.parseInt(e.getKey()));
                    label.addProperty("name", e.getValue().getAsString());
                    items.add(label);
                }
                return wrap("labels", items);
            }
            case "product/{id}":
                return wrap("product", product(id, me));
            case "collection/{id}":
                return wrap("collection", collection(coll, me));

            case "top": {
                List<Coll> top = new ArrayList<Coll>(collections.values());
                Collections.reverse(top);
                // Stable sort: most liked first, newest first among equals.
                Collections.sort(top, (a, b) -> b.likes.size() - a.likes.size());
                for (Coll c : top) {
                    if (visible(c, me)) list.add(wrap("collection", collection(c, me)));
                }
                return page(list, p, "items");
            }
            case "user/collections":
                for (Coll c : collections.values()) {
                    if (c.owner.equals(target.username) && visible(c, me)) list.add(0, wrap("collection", collection(c, me)));
                }
                return page(list, p, "collections");
            case "watchlist":
                for (Integer productId : me.watchlist) list.add(0, wrap("product", product(productId, me)));
                return page(list, p, "products");
            case "product/{id}/comments":
                return comments(productComments(id), p);
            case "collection/{id}/comments":
                return comments(coll.comments, p);
            case "user/followers":
                for (User u : users.values()) {
                    if (u.following.contains(target.username)) list.add(person(u, "avatar"));
                }
                return page(list, p, "users");
            case "user/following":
                for (String name : target.following) list.add(person(users.get(name), "avatar"));
                return page(list, p, "users");
            case "user/search":
                for (User u : users.values()) {
                    if (u.username.toLowerCase().contains(str(p, "username").toLowerCase())) list.add(person(u, "avatar"));
                }
                return page(list, p, "users");
            case "user/timeline":
            case "following/timeline":
                for (Event e : events) {
                    boolean mine = path.equals("user/timeline") ? e.actor.equals(target.username)
                            : me.following.contains(e.actor) && !e.action.equals("FOLLOW_USER");
                    JsonObject item = mine ? event(e, me) : null;
                    if (item != null) list.add(0, item);
                }
                return page(list, p, "timeline");

            case "collection/add/full": {
                Coll c = new Coll();
                c.id = collections.size() + 1;
                c.owner = me.username;
                collections.put(c.id, c);
                event("COLLECTION_ADD", me, c.id, null);
                return save(c, p);
            }
            case "collection/{id}/update/full":
                if (!coll.owner.equals(me.username)) return error("Only the owner can change this collection");
                return save(coll, p);
            case "collection/{id}/like":
                if (coll.likes.add(me.username)) event("COLLECTION_LIKE", me, id, null);
                return ok();
            case "collection/{id}/unlike":
                coll.likes.remove(me.username);
                return unevent("COLLECTION_LIKE", me, id, null);
            case "product/{id}/like":
                if (productLikes(id).add(me.username)) event("PRODUCT_LIKE", me, id, null);
                return ok();
            case "product/{id}/unlike":
                productLikes(id).remove(me.username);
                return unevent("PRODUCT_LIKE", me, id, null);
            case "product/{id}/comments/add":
                productComments(id).add(note(me, p));
                event("PRODUCT_COMMENT", me, id, null);
                return ok();
            case "collection/{id}/comments/add":
                coll.comments.add(note(me, p));
                event("COLLECTION_COMMENT", me, id, null);
                return ok();
            case "watchlist/add":
                for (JsonElement e : p.getAsJsonArray("products")) {
                    if (products.containsKey(e.getAsInt())) me.watchlist.add(e.getAsInt());
                }
                return ok();
            case "watchlist/{id}/add":
                if (products.containsKey(id)) me.watchlist.add(id);
                return ok();
            case "watchlist/{id}/remove":
                me.watchlist.remove(id);
                return ok();
            case "watchlist/clear":
                me.watchlist.clear();
                return ok();
            case "user/follow":
                if (target == null) return error("No such user");
                if (me.following.add(target.username)) event("FOLLOW_USER", me, 0, target.username);
                return ok();
            case "user/unfollow":
                if (target == null) return error("No such user");
                me.following.remove(target.username);
                return unevent("FOLLOW_USER", me, 0, target.username);
            case "user/add_product_stat":
            case "user/add_collection_stat":
            case "register_token":
            case "notification/action":
            case "recommended_to_friend":
                return record(path, me, p);
            default:
                return "No such path";
        }
    }

    // A follow push names its user by id, and the app sends that id as the username.
    private User named(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username) || String.valueOf(u.id).equals(username)) return u;
        }
        return null;
    }

    private User addUser(String username, String email, String password) {
        User u = new User();
        u.id = users.size() + 1;
        u.username = username;
        u.email = email;
        u.password = password;
        u.avatar = "img/u" + u.id + ".png";
        users.put(username, u);
        return u;
    }

    private JsonObject save(Coll c, JsonObject p) {
        c.name = str(p, "collection_name");
        c.modelType = str(p, "model_type");
        c.isPublic = bool(p, "is_public", true);
        c.isWild = bool(p, "is_wild", false);
        c.isActive = bool(p, "is_active", c.isActive);
        c.revision++;
        c.products = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("products")) {
            if (products.containsKey(e.getAsJsonObject().get("id").getAsInt())) c.products.add(e);
        }
        JsonObject o = ok();
        o.addProperty("collection_id", c.id);
        return o;
    }

    private boolean visible(Coll c, User me) {
        return c.isActive && (c.isPublic || me != null && me.username.equals(c.owner));
    }

    private void event(String action, User actor, int id, String user) {
        Event e = new Event();
        e.action = action;
        e.actor = actor.username;
        e.id = id;
        e.user = user;
        e.time = System.currentTimeMillis();
        events.add(e);
    }

    private JsonObject unevent(String action, User actor, int id, String user) {
        for (int i = events.size() - 1; i >= 0; i--) {
            Event e = events.get(i);
            if (e.action.equals(action) && e.actor.equals(actor.username) && e.id == id && Objects.equals(e.user, user)) {
                events.remove(i);
            }
        }
        return ok();
    }

    private JsonObject record(String path, User me, JsonObject p) {
        JsonObject r = p.deepCopy();
        r.addProperty("path", path);
        r.addProperty("username", me == null ? null : me.username);
        records.add(r);
        return ok();
    }

    private Note note(User me, JsonObject p) {
        Note n = new Note();
        n.username = me.username;
        n.text = str(p, "comment");
        n.time = System.currentTimeMillis();
        return n;
    }

    private Set<String> productLikes(int id) {
        if (!productLikes.containsKey(id)) productLikes.put(id, new LinkedHashSet<String>());
        return productLikes.get(id);
    }

    private List<Note> productComments(int id) {
        if (!productComments.containsKey(id)) productComments.put(id, new ArrayList<Note>());
        return productComments.get(id);
    }

    private JsonObject comments(List<Note> notes, JsonObject p) {
        List<JsonElement> list = new ArrayList<JsonElement>();
        for (Note n : notes) {
            JsonObject o = new JsonObject();
            o.addProperty("comment", n.text);
            o.addProperty("username", n.username);
            o.addProperty("avatar", url + users.get(n.username).avatar);
            o.addProperty("date_updated", dateFormat.format(new Date(n.time)));
            list.add(0, wrap("comment", o));
        }
        return page(list, p, "runway");
    }

    private JsonObject product(int id, User me) {
        JsonObject r = products.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("product_name", str(r, "product_name"));
        o.addProperty("product_description", str(r, "product_description"));
        o.addProperty("product_detail", str(r, "product_detail"));
        o.addProperty("label_name", str(labels, r.get("label").getAsString()));
        o.addProperty("product_link", "https://shop.example/products/" + id);
        o.add("category", category(r.get("category").getAsString(), categories));
        o.add("subcategory", category(r.get("subcategory").getAsString(), subcategories));
        JsonObject price = new JsonObject();
        price.addProperty("value", r.get("price").getAsFloat());
        price.addProperty("currency", "USD");
        JsonArray prices = new JsonArray();
        prices.add(price);
        o.add("price", prices);
        JsonArray size = r.getAsJsonArray("image");
        JsonArray images = new JsonArray();
        images.add(image("clean_front", "p" + id + "-0", size.get(0).getAsInt(), size.get(1).getAsInt(),
                size.get(2).getAsInt(), size.get(3).getAsInt()));
        images.add(image("front", "p" + id + "-1", 300, 400, 0, 0));
        o.add("images", images);
        o.addProperty("sale", bool(r, "sale", false));
        o.addProperty("sold_out", bool(r, "sold_out", false));
        o.addProperty("like_count", productLikes(id).size());
        o.addProperty("comment_count", productComments(id).size());
        o.addProperty("is_like", me != null && productLikes(id).contains(me.username));
        o.addProperty("is_in_watchlist", me != null && me.watchlist.contains(id));
        return o;
    }

    private JsonObject category(String id, JsonObject names) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(id));
        o.addProperty("category_name", str(names, id));
        return o;
    }

    private JsonObject image(String type, String key, int w, int h, int x, int y) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("url", url + "img/" + key + ".png");
        o.addProperty("w", w);
        o.addProperty("h", h);
        o.addProperty("x", x);
        o.addProperty("y", y);
        return o;
    }

    private JsonObject collection(Coll c, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("username", c.owner);
        o.addProperty("collection_name", c.name);
        o.addProperty("image", url + "img/c" + c.id + "-" + c.revision + ".png");
        o.addProperty("avatar", url + users.get(c.owner).avatar);
        o.addProperty("like_count", c.likes.size());
        o.addProperty("comment_count", c.comments.size());
        o.addProperty("is_like", me != null && c.likes.contains(me.username));
        o.addProperty("is_follow", me != null && (me.username.equals(c.owner) || me.following.contains(c.owner)));
        o.addProperty("is_public", c.isPublic);
        o.addProperty("is_active", c.isActive);
        o.addProperty("is_wild", c.isWild);
        o.addProperty("model_type", c.modelType);
        o.addProperty("revision", c.revision);
        JsonArray items = new JsonArray();
        for (JsonElement e : c.products) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.add("product", product(item.remove("id").getAsInt(), me));
            items.add(item);
        }
        o.add("products", items);
        return o;
    }

    private JsonObject person(User u, String avatarKey) {
        JsonObject o = new JsonObject();
        o.addProperty("username", u.username);
        o.addProperty(avatarKey, url + u.avatar);
        return o;
    }

    private JsonObject user(User u, User me, boolean own) {
        JsonObject o = person(u, "avatar");
        if (own) {
            o.addProperty("email", u.email);
            o.addProperty("email_verified", u.emailVerified);
        }
        int count = 0;
        for (Coll c : collections.values()) {
            if (c.owner.equals(u.username) && visible(c, me)) count++;
        }
        int followers = 0;
        for (User v : users.values()) {
            if (v.following.contains(u.username)) followers++;
        }
        o.addProperty("collections", count);
        o.addProperty("followers", followers);
        o.addProperty("following", u.following.size());
        o.addProperty("is_follow", me != null && me.following.contains(u.username));
        return o;
    }

    /**
     * One timeline row; null when its collection is deleted or hidden from the viewer.
     */
    private JsonObject event(Event e, User me) {
        JsonElement data;
        String author = null;
        if (e.action.startsWith("COLLECTION")) {
            Coll c = collections.get(e.id);
            if (!visible(c, me)) return null;
            data = wrap("collection", collection(c, me));
            author = c.owner;
        } else if (e.action.startsWith("PRODUCT")) {
            data = product(e.id, me);
        } else {
            data = person(users.get(e.user), "avatar");
        }
        JsonObject o = new JsonObject();
        o.addProperty("action", e.action);
        o.addProperty("data", GSON.toJson(data));
        o.add("action_by", person(users.get(e.actor), "avatar_url"));
        if (author != null && !author.equals(e.actor)) o.add("author", person(users.get(author), "avatar_url"));
        o.addProperty("date", e.time / 1000);
        return o;
    }

    private static JsonObject page(List<JsonElement> all, JsonObject p, String key) {
        int page = num(p, "page", 0);
        int size = num(p, "page_size", 20);
        JsonArray items = new JsonArray();
        for (int i = page * size; i < all.size() && i < (page + 1) * size; i++) items.add(all.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("page_count", (all.size() + size - 1) / size);
        o.add(key, items);
        return o;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "OK");
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "ERROR");
        o.addProperty("message", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key, int fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : fallback;
    }

    private static Set<Integer> ints(JsonObject o, String key) {
        Set<Integer> set = new HashSet<Integer>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement i : e.getAsJsonArray()) set.add(i.getAsInt());
        } else if (e != null) {
            set.add(e.getAsInt());
        }
        return set;
    }

    /**
     * Query string to JSON: "a[]=1&a[]=2" and "a=1&a=2" give arrays, "a=1" a single value.
     */
    private static JsonObject query(String query) throws IOException {
        JsonObject o = new JsonObject();
        if (query == null) return o;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            boolean many = key.contains("[");
            if (many) key = key.substring(0, key.indexOf('['));
            JsonElement old = o.get(key);
            if (old == null && !many) {
                o.addProperty(key, value);
            } else {
                JsonArray values = old != null && old.isJsonArray() ? old.getAsJsonArray() : new JsonArray();
                if (old != null && !old.isJsonArray()) values.add(old);
                values.add(value);
                o.add(key, values);
            }
        }
        return o;
    }

    /**
     * The app sends UTF-8 JSON and names no charset, so that is the default here.
     */
    private static JsonObject body(HttpExchange x) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "UTF-8";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = x.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        JsonElement e = out.size() == 0 ? null : JsonParser.parseString(out.toString(charset));
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /**
     * img/KEY.png or img/KEY.WxH.png: a solid PNG in a colour per product, collection or user, or an
     * uploaded avatar (img/aN.jpg) as sent.
     */
    private void image(HttpExchange x, String name) throws IOException {
        String key = name.substring(0, name.lastIndexOf('.'));
        int w = 200;
        int h = 200;
        Matcher m = Pattern.compile("(.*)\\.(\\d+)x(\\d+)").matcher(key);
        boolean sized = m.matches();
        if (sized) {
            key = m.group(1);
            w = Integer.parseInt(m.group(2));
            h = Integer.parseInt(m.group(3));
        }
        String seed = key;
        synchronized (this) {
            if (key.matches("a\\d+") && Integer.parseInt(key.substring(1)) < uploads.size()) {
                send(x, 200, "image/jpeg", uploads.get(Integer.parseInt(key.substring(1))));
                return;
            } else if (key.matches("p\\d+-[01]") && products.containsKey(Integer.parseInt(key.substring(1, key.indexOf('-'))))) {
                seed = key.substring(0, key.indexOf('-'));
                JsonArray size = products.get(Integer.parseInt(seed.substring(1))).getAsJsonArray("image");
                if (!sized) {
                    w = key.endsWith("-0") ? size.get(0).getAsInt() : 300;
                    h = key.endsWith("-0") ? size.get(1).getAsInt() : 400;
                }
            } else if (key.matches("c\\d+-\\d+")) {
                if (!sized) w = h = 600;
            } else if (!key.matches("u\\d+|fb-.*")) {
                send(x, 404, "text/plain", "Not found".getBytes("UTF-8"));
                return;
            }
        }
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, Color.HSBtoRGB((float) ((Math.abs((long) seed.hashCode()) * 0.618034) % 1), 0.45f, 0.9f));
        picture.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        send(x, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange x, int status, String type, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        OutputStream out = x.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
