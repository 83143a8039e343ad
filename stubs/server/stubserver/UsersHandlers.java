package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.UserRec;

/**
 * Accounts and profiles of the back-end stand-in (webservices.users, the heatmap of positions):
 * register, activation, login, logout, password reset, e-mail change, deletion, devices, prefs,
 * profile, premium flag, reports of users, and user lists by place.
 */
class UsersHandlers {

    static void register(ProxServer s) {
        s.route("POST", "users", UsersHandlers::registerUser);
        s.route("GET", "users/activate/{key}", r -> confirm(r, "activate"));
        s.route("POST", "users/resend_activation", UsersHandlers::resendActivation);
        s.route("PUT", "users/login", UsersHandlers::login);
        s.route("PUT", "users/{uid}/logout", UsersHandlers::logout);
        s.route("PUT", "users/request_reinit_password", UsersHandlers::requestReinit);
        s.route("GET", "users/reinit_password/{key}", r -> confirm(r, "reinit"));
        s.route("PUT", "users/{uid}/request_email_change", UsersHandlers::requestEmailChange);
        s.route("GET", "users/confirm_email/{key}", r -> confirm(r, "email"));
        s.route("DELETE", "users/{uid}", UsersHandlers::deleteAccount);
        s.route("PUT", "users/{uid}/devices", UsersHandlers::device);
        s.route("GET", "users/{uid}/prefs", UsersHandlers::getPrefs);
        s.route("PUT", "users/{uid}/prefs", UsersHandlers::setPrefs);
        s.route("GET", "users/{uid}/profile", UsersHandlers::getProfile);
        s.route("PUT", "users/{uid}/profile", UsersHandlers::setProfile);
        s.route("PUT", "users/{uid}/fl", UsersHandlers::premium);
        s.route("POST", "users/{id}/report", UsersHandlers::report);
        s.route("GET", "users/{uid}/search/around", UsersHandlers::suggest);
        s.route("GET", "users/{uid}/around", r -> Req.ok().put("res", around(r, r.self(), null, false)));
        s.route("GET", "users/top", UsersHandlers::top);
        s.route("GET", "users/locs/stats", UsersHandlers::heatmap);
    }

    // ---- account ----

    /** A new account, logged in at once; it stays "not enabled" for later logins until the mailed link is opened. */
    static JSONObject registerUser(Req r) throws Exception {
        String email = r.need("email").trim().toLowerCase();
        String hash = r.need("hash_password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw Req.ko("VALIDATION FAILED");
        if (r.store.userByEmail(email) != null)
            throw Req.ko("USER ALREADY EXISTS");
        UserRec u = new UserRec();
        u.id = r.store.newId();
        u.email = email;
        u.hash = hash;
        String pseudo = r.param("pseudo", "").trim();
        u.pseudo = pseudo.isEmpty() ? "user" + u.id : pseudo;
        u.lang = r.param("lang", "fr");
        u.loc = r.loc();
        if (r.param("push_device_uid") != null)
            u.devices.put(r.param("push_device_uid"), r.param("push_device_token", ""));
        r.store.users.put(u.id, u);
        mail(r, u, "activate", null, u.email, Store.txt(u, "Activez votre compte", "Activate your account"), "users/activate/");
        return Req.ok().put("user_id", u.id).put("username", u.pseudo).put("token", newToken(r, u));
    }

    static JSONObject resendActivation(Req r) throws Exception {
        UserRec u = r.store.userByEmail(r.need("email").trim());
        if (u == null)
            throw Req.ko("USER NOT FOUND");
        if (!u.enabled)
            mail(r, u, "activate", null, u.email, Store.txt(u, "Activez votre compte", "Activate your account"), "users/activate/");
        return Req.ok();
    }

    static JSONObject login(Req r) throws Exception {
        UserRec u = r.store.userByEmail(r.need("email").trim());
        if (u == null || !u.hash.equals(r.need("hash_password")))
            throw Req.ko("WRONG CREDENTIALS");
        if (!u.enabled)
            throw Req.ko("ACCOUNT NOT ENABLED");
        if (u.banned())
            throw Req.ko("BANNED");
        if (r.loc() != null)
            u.loc = r.loc();
        if (r.param("lang") != null)
            u.lang = r.param("lang");
        return Req.ok().put("token", newToken(r, u)).put("user_id", u.id);
    }

    static JSONObject logout(Req r) throws Exception {
        UserRec u = r.self();
        r.store.tokens.remove(r.param("token"));
        if (r.param("device_id") != null)
            u.devices.remove(r.param("device_id"));
        return Req.ok();
    }

    static JSONObject requestReinit(Req r) throws Exception {
        UserRec u = r.store.userByEmail(r.need("email").trim());
        if (u == null)
            throw Req.ko("USER NOT FOUND");
        mail(r, u, "reinit", null, u.email, Store.txt(u, "Nouveau mot de passe", "New password"), "users/reinit_password/");
        return Req.ok();
    }

    static JSONObject requestEmailChange(Req r) throws Exception {
        UserRec u = r.self();
        String email = r.need("email").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw Req.ko("VALIDATION FAILED");
        if (r.store.userByEmail(email) != null)
            throw Req.ko("USER ALREADY EXISTS");
        mail(r, u, "email", email, email, Store.txt(u, "Confirmez votre adresse", "Confirm your address"), "users/confirm_email/");
        return Req.ok();
    }

    /** GET of the links the mails carry: activation, new password (param hash_password), new e-mail. */
    static JSONObject confirm(Req r, String kind) throws Exception {
        String[] k = r.store.mailKeys.get(r.var("key"));
        UserRec u = k == null || !k[0].equals(kind) ? null : r.store.user(k[1]);
        if (u == null)
            throw Req.ko("NOT FOUND");
        if (kind.equals("activate"))
            u.enabled = true;
        else if (kind.equals("reinit"))
            u.hash = r.need("hash_password");
        else if (r.store.userByEmail(k[2]) != null)
            throw Req.ko("USER ALREADY EXISTS");
        else
            u.email = k[2];
        r.store.mailKeys.remove(r.var("key"));
        return Req.ok();
    }

    /** Removes the account, its sessions, its notifications and the links others had to it. */
    static JSONObject deleteAccount(Req r) throws Exception {
        UserRec u = r.self();
        r.store.users.remove(u.id);
        r.store.tokens.values().removeIf(u.id::equals);
        r.store.notifs.removeIf(n -> n.userId.equals(u.id));
        for (UserRec o : r.store.users.values()) {
            o.follows.remove(u.id);
            o.blocks.remove(u.id);
        }
        return Req.ok();
    }

    static JSONObject device(Req r) throws Exception {
        UserRec u = r.self();
        if (r.param("uid") != null)
            u.devices.put(r.param("uid"), r.param("token_push", ""));
        return Req.ok();
    }

    static JSONObject getPrefs(Req r) throws Exception {
        UserRec u = r.self();
        return Req.ok().put("prefs", new JSONObject().put("distance", u.prefDistance).put("niveau_notifs", u.niveauNotifs))
                .put("tags", new JSONArray(u.tags));
    }

    /** tags (comma list, replaces the followed tags), distance, niveau_notifs: each when sent. */
    static JSONObject setPrefs(Req r) throws Exception {
        UserRec u = r.self();
        if (r.param("tags") != null) {
            u.tags.clear();
            for (String t : r.param("tags").split(","))
                if (!t.trim().isEmpty())
                    u.tags.add(t.trim().toLowerCase());
        }
        u.prefDistance = r.intParam("distance", u.prefDistance);
        u.niveauNotifs = r.intParam("niveau_notifs", u.niveauNotifs);
        return Req.ok();
    }

    /** Own profile with the token; another's with user_id_demandeur (the client sends no token then). */
    static JSONObject getProfile(Req r) throws Exception {
        UserRec viewer = r.param("token") != null ? r.user() : r.store.user(r.param("user_id_demandeur"));
        UserRec u = r.store.user(r.var("uid"));
        if (u == null)
            throw Req.ko("USER NOT FOUND");
        return Req.ok().put("res", r.store.userJson(u, viewer));
    }

    /**
     * pic / cov_pic ("id#path" of an upload: the file is also put where the client looks for it),
     * pseudo, bio, new_password (stored as sent: it becomes the hash a login must give).
     */
    static JSONObject setProfile(Req r) throws Exception {
        UserRec u = r.self();
        if (r.param("pic") != null)
            u.profilePic = copyPic(r, r.param("pic"), "/pics/profile/profile" + u.id + ".jpg");
        if (r.param("cov_pic") != null)
            u.covPic = copyPic(r, r.param("cov_pic"), "/pics/cov/cov" + u.id + ".jpg");
        if (r.param("pseudo") != null) {
            if (r.param("pseudo").trim().isEmpty())
                throw Req.ko("BAD VALUES FOR PARAMETERS");
            u.pseudo = r.param("pseudo").trim();
        }
        if (r.param("bio") != null)
            u.bio = r.param("bio");
        if (r.param("new_password") != null && !r.param("new_password").isEmpty())
            u.hash = r.param("new_password");
        return Req.ok();
    }

    private static boolean copyPic(Req r, String picParam, String target) {
        String path = r.store.picPath(picParam);
        if (path == null)
            throw Req.ko("BAD VALUES FOR PARAMETERS");
        r.store.files.put(target, r.store.files.get(path));
        return true;
    }

    /** The premium flag, accepted when c = sha256(lower(uid + loc + "Log.d")) as the client signs it. */
    static JSONObject premium(Req r) throws Exception {
        UserRec u = r.self();
        String expected = sha256((u.id + r.param("loc", "null") + "Log.d").toLowerCase().trim());
        if (!expected.equals(r.param("c")))
            throw Req.ko("VALIDATION FAILED");
        u.premium = true;
        return Req.ok();
    }

    /** A report on a user, kept on the account for the moderation queue. */
    static JSONObject report(Req r) throws Exception {
        UserRec me = r.user();
        UserRec u = r.store.user(r.var("id"));
        if (u == null)
            throw Req.ko("USER NOT FOUND");
        if (me.id.equals(u.id))
            throw Req.ko("BAD VALUES FOR PARAMETERS");
        u.reports.add(r.param("message", ""));
        return Req.ok();
    }

    // ---- users by place ----

    /** @-mention suggestions: pseudos starting with s, within rayon (default: the user's distance pref). */
    static JSONObject suggest(Req r) throws Exception {
        UserRec me = r.self();
        String s = r.param("s", "").trim().toLowerCase();
        return Req.ok().put("res", around(r, me, s, false));
    }

    /** Users within rayon of the caller (all when rayon is absent), the most followed first. */
    static JSONObject top(Req r) throws Exception {
        UserRec me = r.user();
        return Req.ok().put("res", around(r, me, null, true));
    }

    /**
     * Other users with a known position within rayon of the caller (default: prefDistance, no limit
     * for users/top), nearest or most followed first, at most 50.
     */
    private static JSONArray around(Req r, UserRec me, String prefix, boolean byFollowers) {
        double[] here = r.loc() != null ? r.loc() : me.loc;
        double rayon = r.param("rayon") != null ? r.intParam("rayon", 0)
                : r.path.equals("users/top") ? Double.MAX_VALUE : me.prefDistance;
        List<UserRec> l = new ArrayList<>();
        for (UserRec o : r.store.users.values())
            if (o != me && o.loc != null && !o.banned() && Store.distance(here, o.loc) <= rayon
                    && (prefix == null || o.pseudo.toLowerCase().startsWith(prefix)) && !o.blocks.contains(me.id))
                l.add(o);
        l.sort(byFollowers ? Comparator.comparingInt(o -> -r.store.followers(o.id).size())
                : Comparator.comparingDouble(o -> Store.distance(here, o.loc)));
        JSONArray a = new JSONArray();
        for (UserRec o : l.subList(0, Math.min(50, l.size())))
            a.put(r.store.userJson(o, me));
        return a;
    }

    /** Admin heatmap: users' last positions counted per cell of 0.01 degree. */
    static JSONObject heatmap(Req r) throws Exception {
        r.admin();
        Map<String, double[]> cells = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (UserRec o : r.store.users.values()) {
            if (o.loc == null)
                continue;
            double[] c = { Math.round(o.loc[0] * 100) / 100.0, Math.round(o.loc[1] * 100) / 100.0 };
            String k = c[0] + "#" + c[1];
            cells.put(k, c);
            counts.merge(k, 1, Integer::sum);
        }
        JSONArray a = new JSONArray();
        for (String k : cells.keySet())
            a.put(new JSONObject().put("nb", counts.get(k)).put("loc", Store.locJson(cells.get(k))));
        return Req.ok().put("res", a);
    }

    // ---- helpers ----

    private static String newToken(Req r, UserRec u) {
        String t = UUID.randomUUID().toString();
        r.store.tokens.put(t, u.id);
        return t;
    }

    /** Keeps the mail the real service would send, with its one-use link http://host/ws/{path}{key}. */
    private static void mail(Req r, UserRec u, String kind, String value, String to, String subject, String link) {
        String key = UUID.randomUUID().toString().replace("-", "");
        r.store.mailKeys.put(key, new String[] { kind, u.id, value });
        Store.Mail m = new Store.Mail();
        m.to = to;
        m.subject = subject;
        m.link = r.server.base() + "/ws/" + link + key;
        r.store.mails.add(m);
        System.out.println("stubserver mail to " + to + ": " + subject + " " + m.link);
    }

    static String sha256(String s) {
        try {
            byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (byte x : h)
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
