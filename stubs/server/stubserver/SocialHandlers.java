package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.Notif;
import stubserver.Store.UserRec;

/**
 * Follows and blocks (webservices.relations), tags (popular, search, follow, unfollow; users by
 * pseudo) and notifications (unread list, mark read) of the back-end stand-in.
 */
class SocialHandlers {

    /** Tags refused with a "warning" (the client hides the same words in the popular list). */
    private static final String[] BAD_WORDS = { "porn", "p0rn", "sex" };

    static void register(ProxServer s) {
        s.route("POST", "users/{uid}/friends", SocialHandlers::follow);
        s.route("DELETE", "users/{uid}/friends/{friend}", SocialHandlers::unfollow);
        s.route("GET", "users/{uid}/friends", SocialHandlers::followed);
        s.route("POST", "users/{uid}/block", SocialHandlers::block);
        s.route("DELETE", "users/{uid}/block", r -> { r.self().blocks.clear(); return Req.ok(); });

        s.route("POST", "tags/{tag}/follow", SocialHandlers::followTag);
        s.route("DELETE", "tags/{tag}/unfollow", r -> { r.user().tags.remove(r.var("tag").trim().toLowerCase()); return Req.ok(); });
        s.route("GET", "tags/popular", r -> tags(r, null));
        s.route("GET", "tags/popular/{lang}", r -> tags(r, null));
        s.route("GET", "tags/search", r -> tags(r, r.param("search", "")));
        s.route("GET", "tags/search/{lang}", r -> tags(r, r.param("search", "")));
        s.route("GET", "users/search", r -> usersByPseudo(r, ""));
        s.route("GET", "users/search/{pseudo}", r -> usersByPseudo(r, r.var("pseudo")));

        s.route("GET", "users/{uid}/notifs", SocialHandlers::unread);
        s.route("DELETE", "users/{uid}/notifs", r -> markRead(r, null, null, null));
        s.route("DELETE", "users/{uid}/notifs/{id}", r -> markRead(r, r.var("id"), null, null));
        s.route("DELETE", "users/{uid}/notifsbytarget", r -> markRead(r, null, r.need("target_id"), r.need("type")));
    }

    // ---- relations ----

    /** Follows friend_id and tells them (notification "user", target = the new follower). */
    static JSONObject follow(Req r) throws Exception {
        UserRec me = r.self();
        UserRec f = r.store.user(r.need("friend_id"));
        if (f == null)
            throw Req.ko("USER NOT FOUND");
        if (f == me)
            throw Req.ko("BAD VALUES FOR PARAMETERS");
        if (me.follows.add(f.id))
            r.store.notify(f.id, "user", me.id, Store.txt(f, me.pseudo + " vous suit", me.pseudo + " follows you"));
        return Req.ok();
    }

    static JSONObject unfollow(Req r) throws Exception {
        r.self().follows.remove(r.var("friend"));
        return Req.ok();
    }

    /** The users I follow. */
    static JSONObject followed(Req r) throws Exception {
        UserRec me = r.self();
        JSONArray a = new JSONArray();
        for (String id : me.follows)
            if (r.store.user(id) != null)
                a.put(r.store.userJson(r.store.user(id), me));
        return Req.ok().put("res", a);
    }

    /** Blocks block_id; the blocker also stops following them and loses the conversations with them. */
    static JSONObject block(Req r) throws Exception {
        UserRec me = r.self();
        UserRec b = r.store.user(r.need("block_id"));
        if (b == null)
            throw Req.ko("USER NOT FOUND");
        if (b == me)
            throw Req.ko("BAD VALUES FOR PARAMETERS");
        me.blocks.add(b.id);
        me.follows.remove(b.id);
        for (Store.Conv c : r.store.convs.values())   // the blocker's conversations with them go
            if (c.members.contains(me.id) && c.members.contains(b.id))
                c.clearedUpTo.put(me.id, (long) c.msgs.size());
        return Req.ok();
    }

    // ---- tags ----

    static JSONObject followTag(Req r) throws Exception {
        UserRec me = r.user();
        String tag = r.var("tag") == null ? "" : r.var("tag").trim().toLowerCase();
        if (tag.isEmpty())
            throw Req.ko("MISSING PARAMETER TAG");
        for (String w : BAD_WORDS)
            if (tag.contains(w))
                return Req.ok().put("warning", 1);
        me.tags.add(tag);
        r.store.tagId(tag);
        return Req.ok();
    }

    /** Known tags (used in content or followed), containing search when given, most used first; max 50. */
    static JSONObject tags(Req r, String search) throws Exception {
        r.userOrNull();
        List<String> all = new ArrayList<>(r.store.tagIds.keySet());
        for (UserRec u : r.store.users.values())
            for (String t : u.tags)
                if (!all.contains(t))
                    all.add(t);
        all.removeIf(t -> search != null && !t.contains(search.trim().toLowerCase()));
        all.sort((a, b) -> popularity(r, b) - popularity(r, a));
        JSONArray a = new JSONArray();
        for (String t : all.subList(0, Math.min(50, all.size())))
            a.put(new JSONObject().put("id", r.store.tagId(t)).put("tag", t));
        return Req.ok().put("tags", a);
    }

    private static int popularity(Req r, String tag) {
        int n = r.store.tagUses.getOrDefault(tag, 0);
        for (UserRec u : r.store.users.values())
            if (u.tags.contains(tag))
                n++;
        return n;
    }

    /** Users whose pseudo contains the text (no token is sent), at most 50. */
    static JSONObject usersByPseudo(Req r, String pseudo) throws Exception {
        String s = pseudo.trim().toLowerCase();
        JSONArray a = new JSONArray();
        for (UserRec u : r.store.users.values())
            if (!s.isEmpty() && u.pseudo.toLowerCase().contains(s) && !u.banned() && a.length() < 50)
                a.put(r.store.userJson(u, null));
        return Req.ok().put("users", a);
    }

    // ---- notifications ----

    /** My notifications not yet deleted (read ones are deleted), newest first. */
    static JSONObject unread(Req r) throws Exception {
        UserRec me = r.self();
        JSONArray a = new JSONArray();
        for (int i = r.store.notifs.size() - 1; i >= 0; i--) {
            Notif n = r.store.notifs.get(i);
            if (n.userId.equals(me.id))
                a.put(new JSONObject().put("id", n.id).put("type", n.type).put("lu", 0).put("notif_id", n.targetId)
                        .put("message", n.message).put("date", Store.date(n.date)));
        }
        return Req.ok().put("res", a);
    }

    /**
     * Deletes my notifications (set_flag_lu=1, always sent, also marks them read): all of them, one
     * by id, or those of one target and type; target "filactu" (the feed) stands for every target.
     */
    static JSONObject markRead(Req r, String id, String target, String type) throws Exception {
        UserRec me = r.self();
        r.store.notifs.removeIf(n -> n.userId.equals(me.id) && (id == null || id.equals(n.id))
                && (target == null || ((target.equals("filactu") || target.equals(n.targetId)) && type.equals(n.type))));
        return Req.ok();
    }
}
