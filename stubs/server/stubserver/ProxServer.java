/*
 * All traffic on one loopback port is served by one handler here. Paths under /pics/ read stored
 * files, with a generated grey PNG for the default avatar. Every other request first has its query
 * and then its body parsed, either as multipart or as a URL-encoded form. /up/picts goes to
 * Uploads; /ws/ paths go to the registered route with the highest literal-segment score. Handler
 * failures come back as HTTP 200 with ret KO, and only a failure while answering yields a bare
 * 500. Handlers are registered in a fixed order, so a later group replaces an earlier route with
 * the same method and pattern.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * Stands in for the app's back-end, which can't be had: the web service (BaseWS.getBaseUrl(),
 * here /ws/), the upload host (getBaseUrlUpload(), here /up/picts) and the pictures host
 * (ProxApplication.baseUrlPics, here /pics/...), on one loopback port. State lives in memory
 * (Store); every answer is computed from what earlier calls stored. Handlers register routes
 * "METHOD path/{var}"; all answers are HTTP 200 with the JSON envelope BaseWS reads.
 */
public class ProxServer {

    /** A web-service handler: returns the answer (built from Req.ok()) or throws Req.Ko. */
    public interface Handler {
        JSONObject handle(Req r) throws Exception;
    }

    private static class Route {
        String method;
        String[] parts;
        Handler handler;
    }

    public final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;

    /** Starts on 127.0.0.1:port (0 = a free port); adminEmails get the "adm" key in their own profile. */
    public static ProxServer start(int port, String... adminEmails) {
        ProxServer s = new ProxServer();
        for (String e : adminEmails)
            s.store.adminEmails.add(e.trim().toLowerCase());
        UsersHandlers.register(s);
        SocialHandlers.register(s);
        MessagesHandlers.register(s);
        PubsHandlers.register(s);
        StoriesHandlers.register(s);
        GroupesHandlers.register(s);
        ModerationHandlers.register(s);
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.http.createContext("/", s::serve);
        s.http.start(); // default executor: one thread, so handlers never run at the same time
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Points the app's three back-end settings at this server. */
    public void pointApp() {
        System.setProperty("proxima.ws", base() + "/ws/");
        System.setProperty("proxima.upload", base() + "/up/");
        System.setProperty("proxima.pics", base());
    }

    /** "http://127.0.0.1:PORT", e.g. for links in mails. */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Registers a handler for e.g. ("GET", "pubs/{id}/comment"); a later route for the same pattern wins. */
    public void route(String method, String pattern, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.parts = split(pattern);
        r.handler = handler;
        routes.removeIf(o -> o.method.equals(method) && Arrays.equals(o.parts, r.parts));
        routes.add(r);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ProxServer s = start(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        System.out.println("proxima.ws=" + s.base() + "/ws/");
        System.out.println("proxima.upload=" + s.base() + "/up/");
        System.out.println("proxima.pics=" + s.base());
    }

    // ---- dispatch ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/pics/")) {
                servePic(ex, URLDecoder.decode(path, "UTF-8"));
                return;
            }
            JSONObject answer;
            try {
                answer = dispatch(ex, path);
            } catch (Req.Ko k) {
                answer = new JSONObject().put("ret", "KO").put("message", k.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                answer = new JSONObject().put("ret", "KO").put("message", "SERVER ERROR " + e);
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private JSONObject dispatch(HttpExchange ex, String rawPath) throws Exception {
        String method = ex.getRequestMethod();
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> files = new LinkedHashMap<>();   // multipart field -> file bytes
        Map<String, String> names = new LinkedHashMap<>();   // multipart field -> file name
        if (type != null && type.startsWith("multipart/form-data"))
            Uploads.parseMultipart(body, type, params, files, names);
        else if (!method.equals("GET"))
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        if (rawPath.replaceAll("/+", "/").equals("/up/picts"))
            return Uploads.upload(new Req(this, method, "picts", params, new LinkedHashMap<>()), files, names);
        if (!rawPath.startsWith("/ws/"))
            throw new Req.Ko("BAD REQUEST");
        String[] parts = split(rawPath.substring(4));
        for (int i = 0; i < parts.length; i++)
            parts[i] = URLDecoder.decode(parts[i], "UTF-8");
        Route best = null;
        int bestScore = -1;
        for (Route r : routes) {
            int score = match(r, method, parts);
            if (score > bestScore) {
                best = r;
                bestScore = score;
            }
        }
        if (best == null)
            throw new Req.Ko("BAD REQUEST");
        Map<String, String> vars = new LinkedHashMap<>();
        for (int i = 0; i < parts.length; i++)
            if (best.parts[i].startsWith("{"))
                vars.put(best.parts[i].substring(1, best.parts[i].length() - 1), parts[i]);
        return best.handler.handle(new Req(this, method, String.join("/", parts), params, vars));
    }

    /**
     * -1 when the route doesn't match, else a score where literal segments count, the earlier the
     * more: "users/search/profile" goes to users/search/{pseudo}, not users/{uid}/profile.
     */
    private static int match(Route r, String method, String[] parts) {
        if (!r.method.equals(method) || r.parts.length != parts.length)
            return -1;
        int score = 0;
        for (int i = 0; i < parts.length; i++) {
            if (r.parts[i].startsWith("{"))
                continue;
            if (!r.parts[i].equals(parts[i]))
                return -1;
            score += 1 << (parts.length - i);
        }
        return score;
    }

    /** "//users/locs/stats/" -> [users, locs, stats]: duplicate and edge slashes dropped. */
    private static String[] split(String path) {
        String p = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null)
            return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    // ---- pictures ----

    private void servePic(HttpExchange ex, String path) throws IOException {
        byte[] data = store.files.get(path);
        if (data == null && path.equals("/pics/default.png"))
            data = grayPng();
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif"
                : ext.equals("mp4") ? "video/mp4" : ext.equals("3gp") ? "video/3gpp" : "image/jpeg";
        send(ex, 200, type, data);
    }

    /** A 1x1 grey PNG, built here (the default avatar). */
    static byte[] grayPng() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        chunk(out, "IHDR", new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0 }); // 1x1, 8-bit grey
        Deflater d = new Deflater();
        d.setInput(new byte[] { 0, (byte) 0x99 }); // filter 0, grey level
        d.finish();
        byte[] buf = new byte[64];
        chunk(out, "IDAT", Arrays.copyOf(buf, d.deflate(buf)));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] len = { (byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length };
        out.write(len);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[] { (byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c });
    }

    // ---- io ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
