package stubserver;

import java.util.Map;

import org.json.JSONObject;

/**
 * One call to the stand-in: method, path, the params (query for GET, form body otherwise), the
 * path variables of the matched route, and helpers for handlers.
 */
public class Req {

    /** Thrown by a handler to answer {"ret":"KO","message":msg}; msg is one of BaseWS's texts. */
    public static class Ko extends RuntimeException {
        public Ko(String message) {
            super(message);
        }
    }

    public final String method, path;
    public final Map<String, String> params, vars;
    public final Store store;
    public final ProxServer server;

    Req(ProxServer server, String method, String path, Map<String, String> params, Map<String, String> vars) {
        this.server = server;
        this.store = server.store;
        this.method = method;
        this.path = path;
        this.params = params;
        this.vars = vars;
    }

    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    /** A param that must be there and not blank, else MISSING PARAMETERS. */
    public String need(String name) {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty())
            throw new Ko("MISSING PARAMETERS");
        return v;
    }

    /** Integer param; def when absent, BAD VALUES FOR PARAMETERS when not a number ("20000.0" is fine). */
    public int intParam(String name, int def) {
        String v = params.get(name);
        if (v == null || v.isEmpty())
            return def;
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Ko("BAD VALUES FOR PARAMETERS");
        }
    }

    /** Path variable of the route, e.g. "id" for "pubs/{id}". */
    public String var(String name) {
        return vars.get(name);
    }

    /** The "loc" param as {lng, lat}, or null. */
    public double[] loc() {
        return Store.parseLoc(params.get("loc"));
    }

    /**
     * The caller, from the "token" param: an unknown or empty token gives PLEASE LOG IN, a banned
     * account BANNED. The position and language sent with the call become the user's last known ones.
     */
    public Store.UserRec user() {
        String id = store.tokens.get(param("token", ""));
        Store.UserRec u = store.user(id);
        if (u == null)
            throw new Ko("PLEASE LOG IN");
        if (u.banned())
            throw new Ko("BANNED");
        if (loc() != null)
            u.loc = loc();
        if (param("lang") != null)
            u.lang = param("lang");
        return u;
    }

    /** The caller when a token is sent and known, else null (services callable without login). */
    public Store.UserRec userOrNull() {
        return store.tokens.containsKey(param("token", "")) ? user() : null;
    }

    /** The caller, who must be an admin (accounts named in the start options). */
    public Store.UserRec admin() {
        Store.UserRec u = user();
        if (!store.isAdmin(u))
            throw new Ko("BAD REQUEST");
        return u;
    }

    /** The user named by path variable "uid", who must be the caller. */
    public Store.UserRec self() {
        Store.UserRec u = user();
        String uid = var("uid");
        if (uid != null && !uid.equals(u.id))
            throw new Ko("PLEASE LOG IN");
        return u;
    }

    public static JSONObject ok() {
        try {
            return new JSONObject().put("ret", "OK");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Ko ko(String message) {
        return new Ko(message);
    }
}
