/*
 * Moderation routes are wired here, and every handler first calls r.admin(). The GET queues list
 * only items that still have reports and whose author still exists. PUT decisions clear the
 * reports and then take one of two paths. Deactivation requires a message, marks the item
 * delByModo and notifies its author through tell. Otherwise the item's signalable flag follows
 * keep_signalable. Users have no such flag, so a set shared by the two user lambdas in register
 * plays that role. Each registered server gets its own set. A ban sets bannedUntil to now plus
 * duree days, three by default.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.GroupesHandlers.Groupe;
import stubserver.PubsHandlers.Comment;
import stubserver.PubsHandlers.Pub;
import stubserver.StoriesHandlers.Story;
import stubserver.Store.UserRec;

/**
 * Stands in for the moderation services of the app's back-end (see ProxServer), for admins only
 * (the accounts named in the start options): the queues of reported publications, stories, users
 * and groups, their decisions (keep, deactivate with a reason, ban), and the reported comments of a
 * publication. Keeping closes the reports; without keep_signalable later reports are not taken.
 */
class ModerationHandlers {

    static void register(ProxServer s) {
        Set<String> validatedUsers = new HashSet<>();   // users kept without keep_signalable
        Store st = s.store;
        s.route("GET", "moderate/pubs", ModerationHandlers::queuePubs);
        s.route("GET", "moderate/stories", ModerationHandlers::queueStories);
        s.route("GET", "moderate/groupes", ModerationHandlers::queueGroupes);
        s.route("GET", "moderate/users", r -> {
            UserRec me = r.admin();
            JSONArray a = new JSONArray();
            for (UserRec u : st.users.values())
                if (!u.reports.isEmpty() && !validatedUsers.contains(u.id))
                    a.put(st.userJson(u, me));
            return Req.ok().put("res", a);
        });
        s.route("GET", "pubs/{id}/comment/to_moderate", ModerationHandlers::reportedComments);
        s.route("PUT", "pubs/{id}/moderate", ModerationHandlers::moderatePub);
        s.route("PUT", "stories/{id}/moderate", ModerationHandlers::moderateStory);
        s.route("PUT", "groupes/{id}/moderate", ModerationHandlers::moderateGroupe);
        s.route("PUT", "users/{id}/moderate", r -> {
            r.admin();
            boolean off = deactivate(r);
            UserRec u = target(r);
            u.reports.clear();
            if (off)
                u.bannedUntil = Long.MAX_VALUE;
            else if (r.param("keep_signalable") == null)
                validatedUsers.add(u.id);
            else
                validatedUsers.remove(u.id);
            return Req.ok();
        });
        s.route("PUT", "users/{id}/ban", r -> {
            r.admin();
            UserRec u = target(r);
            u.bannedUntil = System.currentTimeMillis() + r.intParam("duree", 3) * 24 * 3600 * 1000L;
            u.reports.clear();
            return Req.ok();
        });
    }

    /**
     * Hook for the upload host: the "actu" pictures (news banner {lang}, blog_{lang}, mood_{lang},
     * which the feed shows from /pics/actu/) may only come from an admin.
     */
    static void checkUpload(Req r, String type) {
        if ("actu".equals(type))
            r.admin();
    }

    // ---- queues ----

    /** Publications with reports or reported comments (com_a_moderer), newest first. */
    static JSONObject queuePubs(Req r) throws Exception {
        UserRec me = r.admin();
        PubsHandlers ph = PubsHandlers.of(r.store);
        List<Pub> l = ph.select(p -> !p.delByModo && r.store.user(p.userId) != null
                && (!p.reports.isEmpty() || p.comments.stream().anyMatch(c -> !c.reports.isEmpty())));
        l.sort(PubsHandlers.NEWEST);
        JSONArray a = new JSONArray();
        for (Pub p : l) {
            JSONObject j = ph.pubJson(p, me).put("signalements", new JSONArray(p.reports));
            if (p.comments.stream().anyMatch(c -> !c.reports.isEmpty()))
                j.put("com_a_moderer", 1);
            a.put(j);
        }
        return Req.ok().put("res", a);
    }

    static JSONObject queueStories(Req r) throws Exception {
        UserRec me = r.admin();
        StoriesHandlers sh = StoriesHandlers.of(r.store);
        JSONArray a = new JSONArray();
        for (Story st : sh.stories.values())
            if (!st.delByModo && !st.reports.isEmpty() && r.store.user(st.userId) != null)
                a.put(sh.storyJson(st, me).put("signalements", new JSONArray(st.reports)));
        return Req.ok().put("res", a);
    }

    static JSONObject queueGroupes(Req r) throws Exception {
        UserRec me = r.admin();
        GroupesHandlers gh = GroupesHandlers.of(r.store);
        JSONArray a = new JSONArray();
        for (Groupe g : gh.select(g -> !g.reports.isEmpty()))
            a.put(gh.groupeJson(g, me).put("signalements", new JSONArray(g.reports)));
        return Req.ok().put("res", a);
    }

    /** GET pubs/{id}/comment/to_moderate: the reported comments, newest first, each with modo. */
    static JSONObject reportedComments(Req r) throws Exception {
        UserRec me = r.admin();
        PubsHandlers ph = PubsHandlers.of(r.store);
        Pub p = ph.pubs.get(r.var("id"));
        if (p == null)
            throw Req.ko("NOT FOUND");
        List<Comment> l = new ArrayList<>();
        for (Comment c : p.comments)
            if (!c.reports.isEmpty() && r.store.user(c.userId) != null)
                l.add(0, c);
        JSONArray a = new JSONArray();
        for (Comment c : l)
            a.put(ph.commentJson(c, me, PubsHandlers.here(r, me)));
        return Req.ok().put("comments", a);
    }

    // ---- decisions ----

    static JSONObject moderatePub(Req r) throws Exception {
        r.admin();
        boolean off = deactivate(r);
        Pub p = PubsHandlers.of(r.store).pubs.get(r.var("id"));
        if (p == null)
            throw Req.ko("NOT FOUND");
        p.reports.clear();
        p.comments.forEach(c -> c.reports.clear());
        if (off) {
            p.delByModo = true;
            tell(r, p.userId, "pub", p.id, "Votre publication a été désactivée", "Your post was deactivated");
        } else {
            p.signalable = r.param("keep_signalable") != null;
        }
        return Req.ok();
    }

    static JSONObject moderateStory(Req r) throws Exception {
        r.admin();
        boolean off = deactivate(r);
        Story st = StoriesHandlers.of(r.store).stories.get(r.var("id"));
        if (st == null)
            throw Req.ko("NOT FOUND");
        st.reports.clear();
        if (off) {
            st.delByModo = true;
            tell(r, st.userId, "story", st.id, "Votre story a été désactivée", "Your story was deactivated");
        } else {
            st.signalable = r.param("keep_signalable") != null;
        }
        return Req.ok();
    }

    static JSONObject moderateGroupe(Req r) throws Exception {
        r.admin();
        boolean off = deactivate(r);
        Groupe g = GroupesHandlers.of(r.store).groupes.get(r.var("id"));
        if (g == null)
            throw Req.ko("NOT FOUND");
        g.reports.clear();
        if (off) {
            g.delByModo = true;
            tell(r, g.ownerId, g.act != null ? "activite" : "groupe", g.id, "Votre groupe a été désactivé", "Your group was deactivated");
        } else {
            g.signalable = r.param("keep_signalable") != null;
        }
        return Req.ok();
    }

    // ---- helpers ----

    /** supprimer=1 deactivates, and then a reason is required. */
    private static boolean deactivate(Req r) {
        if (!"1".equals(r.param("supprimer")))
            return false;
        r.need("message");
        return true;
    }

    /** Tells the author of a deactivated item why. */
    private static void tell(Req r, String userId, String type, String target, String fr, String en) {
        UserRec u = r.store.user(userId);
        if (u != null)
            r.store.notify(u.id, type, target, Store.txt(u, fr + " : " + r.param("message"), en + ": " + r.param("message")));
    }

    private static UserRec target(Req r) {
        UserRec u = r.store.user(r.var("id"));
        if (u == null)
            throw Req.ko("USER NOT FOUND");
        return u;
    }
}
