/*
 * A stand-in for the app's backend: a small working replacement (JDK only) whose state lives in
 * memory, loaded at start-up from the seed file beside this source (seed.txt, format explained in
 * its header). It serves the addresses of the app's util/ApiUrls under the base path /api/.
 *
 * Run alone:  java stubs/backend/laundrybackend/LaundryBackend.java [--port 8000] [--version 43] [--seed PATH]
 * In a test:  LaundryBackend b = LaundryBackend.start(8765, seedPath); ... b.stop();
 *
 * Java 8 source (the tests compile it with --release 8).
 */
package laundrybackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Serves an in-memory backend over the JDK's HttpServer. start loads the seed records into the
 * user, order and recharge maps, then handle parses each request into a Req and, for paths under
 * /api/, calls route under this object's lock. route matches method and path segments with is and
 * hands off to one handler per address; handlers read or change the maps and sessions and answer
 * through ok, done or refused, all written by the small JSON writer at the end. Sessions map
 * random hex tokens to user ids: login creates them, boot rotates them, logout removes them. Lists
 * are cut by page into pages of ten, highest id first.
 */
public class LaundryBackend {

    /** The version reported by boot as android_delegate_version. */
    public volatile int version = 43;

    private static final int PAGE_SIZE = 10;
    /**
     * The order of this list is the lifecycle: step takes the entry before a requested state as
     * the state the order must be in, and the receivers history keeps orders whose index is past
     * to_laundry.
     */
    private static final List<String> STATES = Arrays.asList(
            "processing", "to_laundry", "at_laundry", "start_working", "finished", "to_home", "delivered");

    // ---- state --------------------------------------------------------------------------------

    private static final class User {
        int id, balance;
        /**
         * areas keeps the seed text as is and is parsed by areas() each time a route needs it;
         * title is null when the seed field is empty.
         */
        String role, mobile, password, name, areas, address, detailedAddress, title;
        double lat, lng;
    }

    private static final class Order {
        int id, customerId, area, cost;
        String type, state, createdAt, pickupTime, receiveTime;
        /**
         * Null until the step that sets them (accept sets receiverId, take sets senderId, place
         * sets laundryId), unless the seed presets them.
         */
        Integer receiverId, senderId, laundryId;
        final List<String[]> items = new ArrayList<String[]>(); // {title, count, type}
    }

    private static final class Recharge {
        int id, customerId, area;
        String createdAt, period;
        /**
         * Null while the request is open; acceptRecharge sets it once and refuses any later
         * accept.
         */
        Integer delegateId;
    }

    private static final class Session {
        final int userId;
        /**
         * Carried into the new session when boot rotates a token.
         */
        final String fcmToken;
        Session(int userId, String fcmToken) { this.userId = userId; this.fcmToken = fcmToken; }
    }

    private final Map<Integer, User> users = new TreeMap<Integer, User>();
    /**
     * Reverse key order makes values() run from the highest id down, which gives every list page
     * its newest-first order.
     */
    private final Map<Integer, Order> orders = new TreeMap<Integer, Order>(Collections.<Integer>reverseOrder());
    private final Map<Integer, Recharge> recharges = new TreeMap<Integer, Recharge>(Collections.<Integer>reverseOrder());
    /**
     * One entry per issued token; each login adds one, so a user can hold several valid tokens at
     * once.
     */
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final List<String> suggestions = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /**
     * Only start builds an instance, so the seed is always loaded before any request is served.
     */
    private LaundryBackend() { }

    // ---- public API for tests -----------------------------------------------------------------

    /** Loads the seed and serves http://localhost:PORT/api/ until stop(). */
    public static LaundryBackend start(int port, Path seed) throws IOException {
        LaundryBackend b = new LaundryBackend();
        // The seed loads before the server is created, so a bad seed fails start with an
        // IOException and no port is taken.
        b.load(seed);
        // Binds to the loopback address only; a backlog of 0 leaves the system default.
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context for every path; handle itself answers paths outside /api/ with a 404.
        b.server.createContext("/", b::handle);
        // No executor is set, so the JDK's default runs each exchange on the thread start creates.
        b.server.start();
        return b;
    }

    /**
     * A delay of 0 closes the server without waiting for exchanges in progress.
     */
    public void stop() { server.stop(0); }

    /**
     * Synchronized on the same lock route runs under, so a test reads an order's state between
     * requests, never halfway through one; null for an unknown id.
     */
    public synchronized String orderState(int orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : o.state;
    }

    /** The balance of the user with this mobile; IllegalArgumentException if there is none. */
    public synchronized int balance(String mobile) {
        User u = userByMobile(mobile);
        if (u == null) throw new IllegalArgumentException("no user with mobile " + mobile);
        return u.balance;
    }

    /**
     * A copy, so the caller can't change the stored list or see later additions.
     */
    public synchronized List<String> suggestions() { return new ArrayList<String>(suggestions); }

    /**
     * Null both for an unknown request and for an open one.
     */
    public synchronized Integer rechargeDelegate(int requestId) {
        Recharge r = recharges.get(requestId);
        return r == null ? null : r.delegateId;
    }

    public synchronized boolean hasSession(String token) { return sessions.containsKey(token); }

    public static void main(String[] args) throws IOException {
        int port = 8000, version = 43;
        Path seed = null;
        // Options are read in pairs; a lone trailing argument is ignored because i + 1 must stay
        // inside the array.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--version")) version = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--seed")) seed = Paths.get(args[i + 1]);
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        if (seed == null) {
            // Tried relative to the working directory; the first existing file wins.
            for (String c : new String[]{"stubs/backend/laundrybackend/seed.txt", "laundrybackend/seed.txt", "seed.txt"}) {
                if (Files.isRegularFile(Paths.get(c))) { seed = Paths.get(c); break; }
            }
            if (seed == null) throw new IOException("seed.txt not found; pass --seed PATH");
        }
        LaundryBackend b = start(port, seed);
        // Set after start; the field is volatile so the server thread reads this value.
        b.version = version;
        System.out.println("Backend on http://localhost:" + port + "/api/ (seed " + seed + ", version " + version + ")");
    }

    // ---- seed ---------------------------------------------------------------------------------

    private void load(Path seed) throws IOException {
        List<String> lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            // Lines are trimmed first, so indented comments and whitespace-only lines are skipped
            // as well.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The limit -1 keeps trailing empty fields, so "a|b|" gives three fields rather than
            // two and a record ending in blank fields still passes need.
            String[] f = line.split("\\|", -1);
            try {
                loadRecord(f);
            } catch (RuntimeException e) {
                // Reports the 1-based line number; records loaded before the bad one stay in this
                // instance, but start throws, so it is never served.
                throw new IOException(seed + ":" + (n + 1) + ": bad record (" + e.getMessage() + "): " + line);
            }
        }
    }

    /**
     * Records apply in file order: a user must come before the orders and recharges naming it as
     * customer, and an order before its items. A later record with the same id replaces the
     * earlier one.
     */
    private void loadRecord(String[] f) {
        if (f[0].equals("user")) {
            // Kind plus twelve fields; need wants the count exactly, not at least.
            need(f, 13);
            User u = new User();
            u.id = Integer.parseInt(f[1]); u.role = f[2]; u.mobile = f[3]; u.password = f[4]; u.name = f[5];
            u.areas = f[6]; u.lat = Double.parseDouble(f[7]); u.lng = Double.parseDouble(f[8]);
            u.address = f[9]; u.detailedAddress = f[10]; u.title = blank(f[11]); u.balance = Integer.parseInt(f[12]);
            users.put(u.id, u);
        } else if (f[0].equals("order")) {
            need(f, 13);
            Order o = new Order();
            o.id = Integer.parseInt(f[1]); o.type = f[2]; o.state = f[3]; o.customerId = Integer.parseInt(f[4]);
            o.area = Integer.parseInt(f[5]); o.cost = Integer.parseInt(f[6]); o.createdAt = f[7];
            o.pickupTime = blank(f[8]); o.receiveTime = blank(f[9]);
            // An empty field gives null, meaning no receiver, sender or laundry yet.
            o.receiverId = optInt(f[10]); o.senderId = optInt(f[11]); o.laundryId = optInt(f[12]);
            if (!STATES.contains(o.state)) throw new IllegalArgumentException("unknown state " + o.state);
            if (!users.containsKey(o.customerId)) throw new IllegalArgumentException("unknown customer");
            orders.put(o.id, o);
        } else if (f[0].equals("item")) {
            need(f, 5);
            Order o = orders.get(Integer.parseInt(f[1]));
            if (o == null) throw new IllegalArgumentException("unknown order");
            o.items.add(new String[]{f[2], f[3], f[4]});
        } else if (f[0].equals("recharge")) {
            need(f, 7);
            Recharge r = new Recharge();
            r.id = Integer.parseInt(f[1]); r.customerId = Integer.parseInt(f[2]); r.area = Integer.parseInt(f[3]);
            r.createdAt = f[4]; r.period = f[5]; r.delegateId = optInt(f[6]);
            if (!users.containsKey(r.customerId)) throw new IllegalArgumentException("unknown customer");
            recharges.put(r.id, r);
        } else {
            throw new IllegalArgumentException("unknown record kind " + f[0]);
        }
    }

    private static void need(String[] f, int n) {
        if (f.length != n) throw new IllegalArgumentException(n + " fields expected, found " + f.length);
    }

    private static String blank(String s) { return s.isEmpty() ? null : s; }

    private static Integer optInt(String s) { return s.isEmpty() ? null : Integer.valueOf(s); }

    // ---- HTTP plumbing ------------------------------------------------------------------------

    /** What a route answers: status, content type and body. */
    private static final class Reply {
        /**
         * A null type makes handle send the JSON content type.
         */
        final int status; final String type; final String body;
        Reply(int status, String type, String body) { this.status = status; this.type = type; this.body = body; }
    }

    /** The parts of a request the routes use. */
    private static final class Req {
        String method, auth, self; // self: absolute URL of this path, without query
        String[] seg;              // path segments after /api/
        /**
         * Query and body parameters share this map; the body is parsed second, so it wins on a
         * repeated key.
         */
        final Map<String, String> params = new HashMap<String, String>();
        int page = 1;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod().toUpperCase();
            q.auth = ex.getRequestHeaders().getFirst("Authorization");
            String host = ex.getRequestHeaders().getFirst("Host");
            // The fallback keeps self absolute when a client sends no Host header.
            if (host == null) host = "localhost:" + server.getAddress().getPort();
            // The raw path keeps its percent-escapes, so next_page_url repeats the path as it was
            // sent.
            q.self = "http://" + host + ex.getRequestURI().getRawPath();
            parseForm(ex.getRequestURI().getRawQuery(), q.params);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), q.params);
            Integer page = toInt(q.params.get("page"));
            // A missing, non-numeric or below-1 page becomes 1: "page=0" and "page=x" both give
            // page 1.
            q.page = page == null || page < 1 ? 1 : page;
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                // Drops "/api/" (five characters) and any trailing slashes: /api/orders/5/ gives
                // {orders, 5}. The decoded path is used here, unlike self.
                String rest = path.substring(5).replaceAll("/+$", "");
                // An empty rest gives no segments, which no pattern in route matches, so bare
                // /api/ is a 404.
                q.seg = rest.isEmpty() ? new String[0] : rest.split("/");
                // Every route and handler runs under this lock, so requests and the public query
                // methods never interleave.
                synchronized (this) { reply = route(q); }
            } else {
                reply = null;
            }
            if (reply == null) reply = new Reply(404, null, json(obj("error", true, "ar_msg", AR_NOT_FOUND,
                    "en_msg", "Unknown address: " + q.method + " " + path)));
        } catch (Exception e) {
            // Any exception, from parsing or a handler, becomes a 500 whose en_msg carries the
            // exception text.
            reply = new Reply(500, null, json(obj("error", true, "ar_msg", AR_SERVER, "en_msg", "Server error: " + e)));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type == null ? "application/json; charset=utf-8" : reply.type);
        // The length is the UTF-8 byte count, not the char count, since non-ASCII chars take more
        // than one byte.
        ex.sendResponseHeaders(reply.status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Reads until the stream ends (read returns -1).
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            // Empty pairs, as from "a=1&&b=2", are skipped; a key without "=" gets the empty
            // string.
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            // URLDecoder turns "+" into a space, so a mobile sent as "05+12" arrives as "05 12";
            // login removes spaces from the mobile.
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    // ---- routes -------------------------------------------------------------------------------

    /** Picks the handler; null means an unknown address. Calls marked * need a session. */
    private Reply route(Req q) {
        final String[] s = q.seg;
        // Resolved once before matching; null when the token is missing, unknown or its user is
        // gone.
        User me = caller(q);
        // boot needs no session here; it checks the token itself and answers an unknown one with a
        // token error plus the version.
        if (is(q, "GET", "boot")) return boot(q); // *, answered specially
        if (is(q, "POST", "login")) return login(q);
        if (is(q, "GET", "about")) return about();
        if (is(q, "GET", "charge/*")) return chargeLookup(s[1]);
        if (is(q, "POST", "orders/new")) return ordersNew(q);
        if (is(q, "POST", "orders/place")) return place(q);
        if (is(q, "GET", "orders/finished/*")) {
            final Set<Integer> areas = areas(s[2]);
            // The area segment may list several areas: orders/finished/1,2 gives finished orders
            // in area 1 or 2.
            return orderPage(q, o -> o.state.equals("finished") && areas.contains(o.area));
        }
        if (is(q, "GET", "laundries/area/*")) return laundriesIn(areas(s[2]));
        if (is(q, "GET", "orders/*")) {
            Integer id = toInt(s[1]);
            // A non-numeric id such as GET orders/abc gives null, a 404.
            return id == null ? null : orderDetails(id);
        }
        if (is(q, "GET", "receivers/*/orders") || is(q, "GET", "receivers/*/history")
                || is(q, "GET", "senders/*/orders/*") || is(q, "GET", "laundries/*/orders")
                || is(q, "GET", "laundries/*/orders/*")) {
            Integer id = toInt(s[1]);
            // Four segments carry a state: senders/7/orders/finished gives "finished";
            // laundries/3/orders gives null, which personList takes as at_laundry.
            return id == null ? refused(AR_MISSING, "Bad id: " + s[1]) : personList(q, s[0], id, s.length == 4 ? s[3] : null);
        }
        boolean starred = is(q, "POST", "logout") || is(q, "POST", "suggestions") || is(q, "POST", "charge")
                || is(q, "POST", "orders/accept") || is(q, "POST", "orders/state") || is(q, "POST", "orders/take")
                || is(q, "POST", "orders/deliver") || is(q, "GET", "recharges/new/*")
                || is(q, "POST", "recharges/accept") || is(q, "GET", "recharges/accepted");
        // An address not in the list is a 404 even without a token, as the session check comes
        // after.
        if (!starred) return null;
        // The token error is HTTP 200 with error true; clients tell it apart by token_invalid.
        if (me == null) return tokenError();
        if (is(q, "POST", "logout")) {
            // Removes only the token of this request; the user's other sessions stay.
            sessions.remove(bearer(q));
            return done("Logged out");
        }
        if (is(q, "POST", "suggestions")) {
            String content = q.params.get("content");
            if (content == null || content.trim().isEmpty()) return refused(AR_MISSING, "The suggestion is empty");
            suggestions.add(content.trim());
            return done("Thank you, your suggestion was received");
        }
        if (is(q, "POST", "charge")) return charge(q);
        if (is(q, "POST", "orders/*")) return step(q, me, s[1]);
        if (is(q, "GET", "recharges/new/*")) {
            final Set<Integer> areas = areas(s[2]);
            return rechargePage(q, r -> r.delegateId == null && areas.contains(r.area));
        }
        if (is(q, "POST", "recharges/accept")) return acceptRecharge(q, me);
        // The only starred address left is GET recharges/accepted: the requests this caller
        // accepted.
        final int myId = me.id; // GET recharges/accepted
        return rechargePage(q, r -> eq(r.delegateId, myId));
    }

    /** Whether the request has this method and path; "*" in the pattern matches any one segment. */
    private static boolean is(Req q, String method, String pattern) {
        String[] p = pattern.split("/");
        if (!q.method.equals(method) || p.length != q.seg.length) return false;
        for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(q.seg[i])) return false;
        return true;
    }

    /** receivers/{id}/orders, receivers/{id}/history, senders/{id}/orders/{state}, laundries/{id}/orders[/{state}]. */
    private Reply personList(Req q, String kind, final int id, String state) {
        if (kind.equals("receivers") && q.seg[2].equals("orders"))
            return orderPage(q, o -> o.state.equals("to_laundry") && eq(o.receiverId, id));
        if (kind.equals("receivers"))
            return orderPage(q, o -> eq(o.receiverId, id) && STATES.indexOf(o.state) > STATES.indexOf("to_laundry"));
        final String st = state == null ? "at_laundry" : state;
        // An unknown state in the path is refused as a reply with error true, not a 404.
        if (!STATES.contains(st)) return refused(AR_BAD_STATE, "Unknown state: " + st);
        if (kind.equals("senders")) return orderPage(q, o -> o.state.equals(st) && eq(o.senderId, id));
        return orderPage(q, o -> o.state.equals(st) && eq(o.laundryId, id));
    }

    private Reply boot(Req q) {
        Map<String, Object> ver = obj("android_delegate_version", version);
        String token = bearer(q);
        // The literal text "null" as the token is answered with no error and "null" echoed back,
        // and no session is looked up.
        if ("null".equals(token)) return ok(obj("error", false, "version", ver, "token", "null"));
        Session old = token == null ? null : sessions.get(token);
        if (old == null || !users.containsKey(old.userId)) {
            Map<String, Object> m = tokenBody();
            m.put("version", ver);
            return ok(m);
        }
        // Rotation: the old token stops working and a fresh one takes over the same user and FCM
        // token, so repeating boot with the old token fails the second time.
        sessions.remove(token);
        String fresh = newToken();
        sessions.put(fresh, new Session(old.userId, old.fcmToken));
        return ok(obj("error", false, "version", ver, "token", fresh));
    }

    private Reply login(Req q) {
        String mobile = q.params.get("mobile"), password = q.params.get("password");
        User u = mobile == null ? null : userByMobile(mobile.replace(" ", ""));
        // One refusal for an unknown mobile, a missing password and a wrong one alike.
        if (u == null || password == null || !u.password.equals(password))
            return refused(AR_LOGIN, "Wrong mobile number or password");
        String token = newToken();
        // Every login adds a session; earlier tokens of the same user stay valid.
        sessions.put(token, new Session(u.id, q.params.get("fcm_token")));
        Map<String, Object> user = person(u);
        // Added only when set, so users without a title get no title key; person never includes
        // it.
        if (u.title != null) user.put("title", u.title);
        return ok(obj("error", false, "user", user, "token", token));
    }

    private Reply about() {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>About us</title></head><body><h1>About us</h1>"
                + "<p>We collect your laundry, wash it with care and bring it back to your door.</p><h2>Our laundries</h2><ul>");
        for (User u : users.values())
            if (u.role.equals("laundry")) h.append("<li>").append(html(u.title == null ? u.name : u.title)).append("</li>");
        h.append("</ul></body></html>");
        return new Reply(200, "text/html; charset=utf-8", h.toString());
    }

    private Reply chargeLookup(String mobile) {
        User u = userByMobile(mobile);
        // Only customers (role "user") are found; any miss gives error true with no message.
        if (u == null || !u.role.equals("user")) return ok(obj("error", true));
        return ok(obj("error", false, "username", u.name));
    }

    private Reply charge(Req q) {
        String mobile = q.params.get("mobile");
        User u = mobile == null ? null : userByMobile(mobile);
        if (u == null || !u.role.equals("user")) return refused(AR_NO_CUSTOMER, "No customer with this mobile number");
        Integer amount = toInt(q.params.get("amount"));
        // The amount must parse as a whole number above 0: "10.5", "0" and "-3" are refused.
        if (amount == null || amount <= 0) return refused(AR_AMOUNT, "The amount must be a positive whole number");
        u.balance += amount;
        return done("The balance of " + u.name + " was increased by " + amount);
    }

    private Reply ordersNew(Req q) {
        final Set<Integer> areas = areas(q.params.get("area_id"));
        // An absent area_id, or one with no number in it, is refused instead of listing nothing.
        if (areas.isEmpty()) return refused(AR_MISSING, "area_id is required");
        return orderPage(q, o -> o.state.equals("processing") && areas.contains(o.area));
    }

    private Reply orderDetails(int id) {
        Order o = orders.get(id);
        if (o == null) return refused(AR_NO_ORDER, "Order " + id + " does not exist");
        List<Object> items = new ArrayList<Object>();
        // Each item becomes {title, pivot: {count, type}}, the shape of the app's Item and Pivot
        // fields.
        for (String[] it : o.items) items.add(obj("title", it[0], "pivot", obj("count", it[1], "type", it[2])));
        return ok(obj("error", false, "items", items));
    }

    private Reply place(Req q) {
        // Needs no session; laundry_id must name a user whose role is laundry.
        Integer lid = toInt(q.params.get("laundry_id"));
        User laundry = lid == null ? null : users.get(lid);
        if (laundry == null || !laundry.role.equals("laundry")) return refused(AR_NO_LAUNDRY, "Unknown laundry");
        Order o = orderParam(q);
        if (o == null) return refused(AR_NO_ORDER, "Unknown order");
        // Only an order in to_laundry can be placed; it moves to at_laundry with that laundry
        // recorded.
        if (!o.state.equals("to_laundry")) return wrongState(o);
        o.state = "at_laundry";
        o.laundryId = laundry.id;
        return done("Order " + o.id + " was handed to " + laundry.title);
    }

    /** POST orders/accept | state | take | deliver (the state steps that need a caller). */
    private Reply step(Req q, User me, String what) {
        Order o = orderParam(q);
        if (o == null) return refused(AR_NO_ORDER, "Unknown order");
        String from, to;
        if (what.equals("accept")) { from = "processing"; to = "to_laundry"; }
        else if (what.equals("take")) { from = "finished"; to = "to_home"; }
        else if (what.equals("deliver")) { from = "to_home"; to = "delivered"; }
        else {
            // The state branch takes the wanted state from the form and expects the one before it
            // in STATES: start_working needs at_laundry, finished needs start_working.
            to = q.params.get("state");
            int i = STATES.indexOf(to);
            // An unknown state gives index -1 and a null from, but is refused just below in any
            // case.
            from = i > 0 ? STATES.get(i - 1) : null;
            if (!"start_working".equals(to) && !"finished".equals(to))
                return refused(AR_BAD_STATE, "A laundry can only set start_working or finished");
        }
        // A mismatch refuses without change, so sending the same step twice fails the second time.
        if (!o.state.equals(from)) return wrongState(o);
        o.state = to;
        // Accept and take record the caller as receiver or sender; the other steps record no one.
        if (what.equals("accept")) o.receiverId = me.id;
        if (what.equals("take")) o.senderId = me.id;
        return done("Order " + o.id + " is now " + to);
    }

    private Reply laundriesIn(Set<Integer> areas) {
        List<Object> list = new ArrayList<Object>();
        for (User u : users.values()) {
            // Listed when its areas share at least one id with the request: asking for area 2
            // lists a laundry whose areas are "1,2".
            if (!u.role.equals("laundry") || Collections.disjoint(areas, areas(u.areas))) continue;
            list.add(obj("id", u.id, "title", u.title, "lat", u.lat, "lng", u.lng));
        }
        return ok(obj("error", false, "laundries", list));
    }

    private Reply acceptRecharge(Req q, User me) {
        Integer id = toInt(q.params.get("id"));
        Recharge r = id == null ? null : recharges.get(id);
        if (r == null) return refused(AR_NO_REQUEST, "Unknown recharge request");
        if (r.delegateId != null) return refused(AR_TAKEN, "Another delegate has already accepted this request");
        r.delegateId = me.id;
        return done("You accepted recharge request " + r.id);
    }

    // ---- lists --------------------------------------------------------------------------------

    private Reply orderPage(Req q, Predicate<Order> which) {
        List<Object> all = new ArrayList<Object>();
        // Every matching order is built in full before page slices one page out of it.
        for (Order o : orders.values()) if (which.test(o)) all.add(orderJson(o));
        return page(q, "orders", all);
    }

    private Reply rechargePage(Req q, Predicate<Recharge> which) {
        List<Object> all = new ArrayList<Object>();
        for (Recharge r : recharges.values()) {
            if (!which.test(r)) continue;
            // delegate_id stays null while the request is open.
            all.add(obj("id", r.id, "created_at", r.createdAt, "period", r.period,
                    "delegate_id", r.delegateId, "user", person(users.get(r.customerId))));
        }
        return page(q, "requests", all);
    }

    /** One page of 10 (newest first, as the maps are kept), with the URL of the next page or null. */
    private Reply page(Req q, String key, List<Object> all) {
        // With 23 matches, page 3 gives from 20 and to 23, the last three; page 5 gives from
        // min(40, 23) = 23, so data is empty while current_page still reads 5.
        int from = Math.min((q.page - 1) * PAGE_SIZE, all.size()), to = Math.min(from + PAGE_SIZE, all.size());
        // Only page is put in the next URL; other query parameters of the request are not
        // repeated.
        String next = to < all.size() ? q.self + "?page=" + (q.page + 1) : null;
        return ok(obj("error", false, key, obj("current_page", q.page, "data", new ArrayList<Object>(all.subList(from, to)),
                "next_page_url", next, "total", all.size())));
    }

    private Map<String, Object> orderJson(Order o) {
        User laundry = o.laundryId == null ? null : users.get(o.laundryId);
        // laundry is the laundry's title or null, and user is a one-element list with the
        // customer.
        return obj("id", o.id, "type", o.type, "state", o.state, "created_at", o.createdAt,
                "pickup_time", o.pickupTime, "receive_time", o.receiveTime, "cost", o.cost,
                "laundry", laundry == null ? null : laundry.title,
                "user", Collections.<Object>singletonList(person(users.get(o.customerId))));
    }

    private static Map<String, Object> person(User u) {
        // area_id is the raw areas text from the seed, such as "1,2", not a number.
        return obj("id", u.id, "name", u.name, "role", u.role, "area_id", u.areas, "mobile", u.mobile,
                "address", u.address, "detailed_address", u.detailedAddress, "lat", u.lat, "lng", u.lng);
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static String bearer(Req q) {
        // The prefix must be exactly "Bearer " with that case; anything else counts as no token.
        if (q.auth == null || !q.auth.startsWith("Bearer ")) return null;
        return q.auth.substring(7).trim();
    }

    private User caller(Req q) {
        String token = bearer(q);
        Session s = token == null ? null : sessions.get(token);
        return s == null ? null : users.get(s.userId);
    }

    private String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff keeps negative bytes at two digits: -1 gives "ff", not "ffffffff", so
        // a token is always 40 lowercase hex chars.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private User userByMobile(String mobile) {
        // Only the argument is trimmed; the first user in id order with an equal stored mobile
        // wins.
        for (User u : users.values()) if (u.mobile.equals(mobile.trim())) return u;
        return null;
    }

    private Order orderParam(Req q) {
        Integer id = toInt(q.params.get("order_id"));
        return id == null ? null : orders.get(id);
    }

    /** "1,2", "[1,2]" or "1" -> {1, 2}; anything not a number is ignored. */
    private static Set<Integer> areas(String s) {
        Set<Integer> out = new LinkedHashSet<Integer>();
        if (s == null) return out;
        // "[1, x,2]" gives {1, 2}: brackets go, each part is trimmed by toInt, non-numbers are
        // dropped, duplicates collapse and input order is kept.
        for (String p : s.replace("[", "").replace("]", "").split(",")) {
            Integer i = toInt(p);
            if (i != null) out.add(i);
        }
        return out;
    }

    private static Integer toInt(String s) {
        if (s == null) return null;
        // Trims first, so "12 " gives 12; "1.5", "" and overflow give null.
        try { return Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    /**
     * A null id never matches.
     */
    private static boolean eq(Integer a, int b) { return a != null && a == b; }

    private static String html(String s) {
        // "&" is replaced first, so the "&" of the entities added after is not escaped again;
        // quotes are left as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- replies ------------------------------------------------------------------------------

    // Arabic texts, written as escapes so the source compiles the same under any default charset.
    private static final String AR_DONE = "\u062a\u0645 \u0628\u0646\u062c\u0627\u062d";                    // done
    private static final String AR_LOGIN = "\u0631\u0642\u0645 \u0627\u0644\u062c\u0648\u0627\u0644 \u0623\u0648 \u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d\u0629"; // wrong mobile or password
    private static final String AR_NO_ORDER = "\u0627\u0644\u0637\u0644\u0628 \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f"; // order not found
    private static final String AR_NO_LAUNDRY = "\u0627\u0644\u0645\u063a\u0633\u0644\u0629 \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f\u0629"; // laundry not found
    private static final String AR_WRONG_STATE = "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u0646\u0641\u064a\u0630 \u0647\u0630\u0647 \u0627\u0644\u062e\u0637\u0648\u0629 \u0641\u064a \u062d\u0627\u0644\u0629 \u0627\u0644\u0637\u0644\u0628 \u0627\u0644\u062d\u0627\u0644\u064a\u0629"; // not possible in the order's current state
    private static final String AR_BAD_STATE = "\u062d\u0627\u0644\u0629 \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629"; // unknown state
    private static final String AR_NO_CUSTOMER = "\u0644\u0627 \u064a\u0648\u062c\u062f \u0639\u0645\u064a\u0644 \u0628\u0647\u0630\u0627 \u0627\u0644\u0631\u0642\u0645"; // no customer with this number
    private static final String AR_AMOUNT = "\u0627\u0644\u0645\u0628\u0644\u063a \u063a\u064a\u0631 \u0635\u062d\u064a\u062d"; // invalid amount
    private static final String AR_MISSING = "\u0628\u064a\u0627\u0646\u0627\u062a \u0646\u0627\u0642\u0635\u0629"; // missing data
    private static final String AR_NO_REQUEST = "\u0627\u0644\u0637\u0644\u0628 \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f"; // request not found
    private static final String AR_TAKEN = "\u062a\u0645 \u0642\u0628\u0648\u0644 \u0647\u0630\u0627 \u0627\u0644\u0637\u0644\u0628 \u0645\u0646 \u0642\u0628\u0644"; // already accepted
    private static final String AR_NOT_FOUND = "\u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f"; // address not found
    private static final String AR_SERVER = "\u062d\u062f\u062b \u062e\u0637\u0623 \u0641\u064a \u0627\u0644\u062e\u0627\u062f\u0645"; // server error

    /**
     * Every answer through ok is HTTP 200 with a JSON body.
     */
    private static Reply ok(Map<String, Object> body) { return new Reply(200, null, json(body)); }

    private static Reply done(String en) { return ok(obj("error", false, "ar_msg", AR_DONE, "en_msg", en)); }

    /**
     * Refusals are HTTP 200 as well, with error true and the English text under both en_msg and
     * msg.
     */
    private static Reply refused(String ar, String en) { return ok(obj("error", true, "ar_msg", ar, "en_msg", en, "msg", en)); }

    private static Reply wrongState(Order o) {
        return refused(AR_WRONG_STATE, "Order " + o.id + " is " + o.state + "; this step is not possible now");
    }

    private static Map<String, Object> tokenBody() {
        return obj("error", true, "token_expired", false, "token_invalid", true);
    }

    private static Reply tokenError() { return ok(tokenBody()); }

    // ---- a tiny JSON writer -------------------------------------------------------------------

    /** An ordered JSON object from alternating keys and values. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // Pairs are read two at a time, so an odd count throws; a repeated key keeps its first
        // position with the later value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else if (v instanceof Number || v instanceof Boolean) {
            // Numbers print as Java's toString, so a double like 31.5 stays 31.5 and an int has no
            // decimal point.
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys go through String.valueOf so any key type is written as a JSON string.
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) v).size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, ((List<?>) v).get(i));
            }
            sb.append(']');
        } else {
            // Any other type throws, which handle turns into a 500.
            throw new IllegalArgumentException("not JSON: " + v.getClass());
        }
    }
}
