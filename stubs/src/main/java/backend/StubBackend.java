// Stand-in for the app's REST backend (the http://*.example hosts named in the app: users, places,
// image uploads): the real server can't be had here. A small working server on the JDK's HttpServer
// that keeps everything in memory and starts empty. The app reaches it through the JVM proxy
// properties (see useAsProxy()), so requests arrive in proxy form and are routed by path only.
// Every answer is {"success": bool, "data": ..., "desc": string}; a refusal has "data" either []
// (reason in "desc") or an object of field name -> list of messages, answered with HTTP 200 as the
// callers parse the body only on a 2xx code. An unknown path gets 404 with a refusal body.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.facebook.internal.GraphServer;
import org.json.JSONObject;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;

public final class StubBackend {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String[] PLACE_FIELDS = {"name", "type", "operate_time", "logo", "cover",
            "province", "address", "detail", "latitude", "longitude"};

    private final HttpServer server;
    private final ExecutorService executor;
    // All data below is guarded by "this".
    private final List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
    private final Map<Integer, String> passwords = new HashMap<Integer, String>();
    private final List<Map<String, Object>> places = new ArrayList<Map<String, Object>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextUserId = 1, nextPlaceId = 1, nextUploadId = 1;

    private StubBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static StubBackend start(int port) {
        try {
            return new StubBackend(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub backend cannot listen on port " + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    /** Routes all plain-http traffic of this JVM (java.net.URL, OkHttp) through this server. */
    public StubBackend useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    public static void main(String[] args) throws InterruptedException {
        StubBackend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stub backend listening on 127.0.0.1:" + b.port());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = new HashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            // Passwords count only in the request body: a URL shows them to every hop and log.
            p.remove("password");
            p.remove("password_confirmation");
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (body.length > 0 && (ctype == null || !ctype.toLowerCase().startsWith("multipart/"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            String path = ex.getRequestURI().getPath();
            if (path == null || path.isEmpty()) path = "/";
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            synchronized (this) {
                r = route(path, p);
            }
        } catch (RuntimeException e) {
            r = json(500, refusal("Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(r.body);
        out.close();
    }

    private Reply route(String path, Map<String, String> p) {
        if (path.startsWith("/upload/") && files.containsKey(path.substring(1))) {
            return new Reply(200, imageType(path), files.get(path.substring(1)));
        }
        switch (path) {
            case "/user/create": return json(200, userCreate(p));
            case "/user/login": return json(200, userLogin(p));
            case "/user/createfacebook": return json(200, userCreateFacebook(p));
            case "/user/update": return json(200, userUpdate(p));
            case "/user/resetpassword": return json(200, userResetPassword(p));
            case "/upload/imagebase64": return json(200, uploadImage(p));
            case "/place/getall": return json(200, ok(new ArrayList<Object>(places), "All places."));
            case "/place/getbytype": return json(200, placesWhere(p, "type"));
            case "/place/getbyowner": return json(200, placesWhere(p, "owner"));
            case "/place/create": return json(200, placeCreate(p));
            case "/place/update": return json(200, placeUpdate(p));
            case "/place/delete": return json(200, placeDelete(p));
            default: return json(404, refusal("Not found: " + path));
        }
    }

    // ---- users ----

    private Map<String, Object> userCreate(Map<String, String> p) {
        Errors e = new Errors();
        String email = param(p, "email");
        checkEmail(e, email, true);
        checkPassword(e, p);
        if (!e.isEmpty()) return e.answer();
        Map<String, Object> u = newUser(email, param(p, "first_name"), param(p, "last_name"), null);
        passwords.put((Integer) u.get("id"), p.get("password"));
        return ok(u, "User created.");
    }

    private Map<String, Object> userLogin(Map<String, String> p) {
        Errors e = new Errors();
        String email = param(p, "email"), password = p.get("password");
        if (email == null) e.add("email", "The email field is required.");
        if (password == null || password.isEmpty()) e.add("password", "The password field is required.");
        if (!e.isEmpty()) return e.answer();
        Map<String, Object> u = userByEmail(email);
        if (u == null || !password.equals(passwords.get((Integer) u.get("id")))) {
            return refusal("The email or password is incorrect.");
        }
        return ok(u, "Logged in.");
    }

    private Map<String, Object> userCreateFacebook(Map<String, String> p) {
        String fbId = param(p, "facebook_id"), email = param(p, "email");
        // Facebook vouches for the id: the access token must be one it issued to that account.
        JSONObject fb = GraphServer.profileFor(param(p, "access_token"));
        if (fbId != null && (fb == null || !fbId.equals(fb.optString("id")))) {
            return refusal("The Facebook access token is not valid for this account.");
        }
        for (Map<String, Object> u : users) {
            if (fbId != null && fbId.equals(u.get("facebook_id"))) return ok(u, "Logged in with Facebook.");
        }
        Errors e = new Errors();
        if (fbId == null) e.add("facebook_id", "The facebook id field is required.");
        Map<String, Object> u = email == null ? null : userByEmail(email);
        if (u == null) checkEmail(e, email, false);
        if (!e.isEmpty()) return e.answer();
        if (u != null) {
            u.put("facebook_id", fbId);
            if (u.get("first_name") == null) u.put("first_name", param(p, "first_name"));
            if (u.get("last_name") == null) u.put("last_name", param(p, "last_name"));
            return ok(u, "Facebook account linked.");
        }
        return ok(newUser(email, param(p, "first_name"), param(p, "last_name"), fbId), "User created.");
    }

    private Map<String, Object> userUpdate(Map<String, String> p) {
        Map<String, Object> u = byId(users, p.get("id"));
        if (u == null) return refusal("User not found.");
        for (String f : new String[] {"first_name", "last_name", "avatar"}) {
            if (p.containsKey(f)) u.put(f, param(p, f));
        }
        return ok(u, "Profile updated.");
    }

    private Map<String, Object> userResetPassword(Map<String, String> p) {
        Map<String, Object> u = byId(users, p.get("id"));
        if (u == null) return refusal("User not found.");
        Errors e = new Errors();
        checkPassword(e, p);
        if (!e.isEmpty()) return e.answer();
        passwords.put((Integer) u.get("id"), p.get("password"));
        return ok(u, "Password changed.");
    }

    private Map<String, Object> newUser(String email, String first, String last, String fbId) {
        Map<String, Object> u = new LinkedHashMap<String, Object>();
        u.put("id", nextUserId++);
        u.put("email", email);
        u.put("first_name", first);
        u.put("last_name", last);
        u.put("avatar", null);
        u.put("facebook_id", fbId);
        users.add(u);
        return u;
    }

    private Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users) {
            if (email.equalsIgnoreCase((String) u.get("email"))) return u;
        }
        return null;
    }

    private void checkEmail(Errors e, String email, boolean unique) {
        if (email == null) e.add("email", "The email field is required.");
        else if (!EMAIL.matcher(email).matches()) e.add("email", "The email must be a valid email address.");
        else if (unique && userByEmail(email) != null) e.add("email", "The email has already been taken.");
    }

    private static void checkPassword(Errors e, Map<String, String> p) {
        String pw = p.get("password");
        if (pw == null || pw.isEmpty()) e.add("password", "The password field is required.");
        else {
            if (pw.length() < 4) e.add("password", "The password must be at least 4 characters.");
            if (!pw.equals(p.get("password_confirmation"))) e.add("password", "The password confirmation does not match.");
        }
    }

    // ---- uploads ----

    private Map<String, Object> uploadImage(Map<String, String> p) {
        Errors e = new Errors();
        Integer owner = checkOwner(e, p);
        byte[] bytes = null;
        String image = p.get("image");
        if (image == null || image.trim().isEmpty()) e.add("image", "The image field is required.");
        else {
            try {   // a '+' sent without URL-encoding arrives as a space
                bytes = Base64.getMimeDecoder().decode(image.replace(' ', '+'));
            } catch (IllegalArgumentException ex) {
                bytes = null;
            }
            if (bytes == null || bytes.length == 0) e.add("image", "The image must be valid base64 data.");
        }
        String ext = param(p, "ext");
        ext = ext == null ? sniffExt(bytes) : ext.toLowerCase();
        if (!ext.matches("[a-z0-9]{1,5}")) e.add("ext", "The ext must be a file extension such as png or jpeg.");
        if (!e.isEmpty()) return e.answer();
        int id = nextUploadId++;
        String path = "upload/" + id + "." + ext;
        files.put(path, bytes);
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("id", id);
        d.put("owner", owner);
        d.put("path", path);
        return ok(d, "Image uploaded.");
    }

    private static String sniffExt(byte[] b) {
        return b != null && b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "png" : "jpeg";
    }

    private static String imageType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("png") || ext.equals("gif") || ext.equals("webp") || ext.equals("bmp")) return "image/" + ext;
        return "application/octet-stream";
    }

    // ---- places ----

    private Map<String, Object> placesWhere(Map<String, String> p, String field) {
        Errors e = new Errors();
        Object want = field.equals("owner") ? checkInt(e, p, "owner") : param(p, field);
        if (want == null && e.isEmpty()) e.add(field, "The " + field + " field is required.");
        if (!e.isEmpty()) return e.answer();
        List<Object> found = new ArrayList<Object>();
        for (Map<String, Object> pl : places) {
            if (want.equals(pl.get(field))) found.add(pl);
        }
        return ok(found, found.size() + " place(s).");
    }

    private Map<String, Object> placeCreate(Map<String, String> p) {
        Errors e = new Errors();
        Integer owner = checkOwner(e, p);
        Map<String, Object> pl = new LinkedHashMap<String, Object>();
        pl.put("id", null);
        pl.put("owner", owner);
        for (String f : PLACE_FIELDS) pl.put(f, null);
        for (String f : new String[] {"name", "type", "latitude", "longitude"}) {
            if (param(p, f) == null) e.add(f, "The " + f.replace('_', ' ') + " field is required.");
        }
        setPlaceFields(e, pl, p);
        if (!e.isEmpty()) return e.answer();
        pl.put("id", nextPlaceId++);
        places.add(pl);
        return ok(pl, "Place created.");
    }

    private Map<String, Object> placeUpdate(Map<String, String> p) {
        Map<String, Object> pl = byId(places, p.get("id"));
        if (pl == null) return refusal("Place not found.");
        Map<String, Object> copy = new LinkedHashMap<String, Object>(pl);
        Errors e = new Errors();
        for (String f : new String[] {"name", "type", "latitude", "longitude"}) {
            if (p.containsKey(f) && param(p, f) == null) e.add(f, "The " + f + " field is required.");
        }
        setPlaceFields(e, copy, p);
        if (!e.isEmpty()) return e.answer();
        pl.putAll(copy);
        return ok(pl, "Place updated.");
    }

    private Map<String, Object> placeDelete(Map<String, String> p) {
        Map<String, Object> pl = byId(places, p.get("id"));
        if (pl == null) return refusal("Place not found.");
        places.remove(pl);
        return ok(pl, "Place deleted.");
    }

    /** Copies the given place fields into pl (empty text becomes null), checking the coordinates. */
    private static void setPlaceFields(Errors e, Map<String, Object> pl, Map<String, String> p) {
        for (String f : PLACE_FIELDS) {
            if (!p.containsKey(f)) continue;
            String v = param(p, f);
            if (v != null && (f.equals("latitude") || f.equals("longitude"))) {
                double max = f.equals("latitude") ? 90 : 180;
                try {
                    double d = Double.parseDouble(v);
                    if (!(Math.abs(d) <= max)) throw new NumberFormatException();
                    pl.put(f, d);
                } catch (NumberFormatException ex) {
                    e.add(f, "The " + f + " must be a number between -" + (int) max + " and " + (int) max + ".");
                }
            } else {
                pl.put(f, v);
            }
        }
    }

    private Integer checkOwner(Errors e, Map<String, String> p) {
        Integer owner = checkInt(e, p, "owner");
        if (owner == null && e.isEmpty()) e.add("owner", "The owner field is required.");
        else if (owner != null && byId(users, owner.toString()) == null) e.add("owner", "The selected owner is invalid.");
        return owner;
    }

    // ---- helpers ----

    private static Integer checkInt(Errors e, Map<String, String> p, String f) {
        String v = param(p, f);
        if (v == null) return null;
        try {
            return Integer.valueOf(v);
        } catch (NumberFormatException ex) {
            e.add(f, "The " + f + " must be an integer.");
            return null;
        }
    }

    private static Map<String, Object> byId(List<Map<String, Object>> rows, String id) {
        if (id == null) return null;
        for (Map<String, Object> r : rows) {
            if (String.valueOf(r.get("id")).equals(id.trim())) return r;
        }
        return null;
    }

    /** A parameter's trimmed value, with missing or empty text as null. */
    private static String param(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static final class Errors extends LinkedHashMap<String, Object> {
        @SuppressWarnings("unchecked")
        void add(String field, String msg) {
            if (!containsKey(field)) put(field, new ArrayList<String>());
            ((List<String>) get(field)).add(msg);
        }
        Map<String, Object> answer() {
            return StubBackend.answer(false, this, "The given data was invalid.");
        }
    }

    private static Map<String, Object> ok(Object data, String desc) { return answer(true, data, desc); }

    private static Map<String, Object> refusal(String desc) { return answer(false, new ArrayList<Object>(), desc); }

    private static Map<String, Object> answer(boolean success, Object data, String desc) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", success);
        m.put("data", data);
        m.put("desc", desc);
        return m;
    }

    private static Reply json(int code, Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return new Reply(code, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> en = it.next();
                write(sb, String.valueOf(en.getKey()));
                sb.append(':');
                write(sb, en.getValue());
                if (it.hasNext()) sb.append(',');
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            Iterator<?> it = ((Collection<?>) v).iterator();
            while (it.hasNext()) {
                write(sb, it.next());
                if (it.hasNext()) sb.append(',');
            }
            sb.append(']');
        } else {
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
