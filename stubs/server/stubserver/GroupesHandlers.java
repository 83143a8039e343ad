package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.PubsHandlers.Pub;
import stubserver.Store.UserRec;

/**
 * Stands in for the group services of the app's back-end (see ProxServer): groups, events and
 * activities (create, update, delete, lists near / mine / search, publications of a group with the
 * date_min cursor), members, join requests, bans, reports and support messages; in memory per server.
 * Modes (param "event"): 0 groups, 1 events, 2 groups or events, 3 activities.
 */
class GroupesHandlers {

    private static final Map<Store, GroupesHandlers> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    static class Groupe {
        String id, ownerId, titre, desc;
        double[] loc;
        boolean open, exactLoc, event, pic, delByModo, signalable = true;
        Integer act;                                        // activity type, null for a group or event
        Long expires;                                       // event date
        long created = System.currentTimeMillis();
        Set<String> members = new LinkedHashSet<>(), banned = new HashSet<>();
        List<Demande> demandes = new ArrayList<>();
        List<String[]> soutiens = new ArrayList<>();        // {user id, message}
        List<String> reports = new ArrayList<>();
    }

    static class Demande {
        String id, userId;
        long date = System.currentTimeMillis();
    }

    final Store store;
    final Map<String, Groupe> groupes = new LinkedHashMap<>();

    private GroupesHandlers(Store store) {
        this.store = store;
    }

    static GroupesHandlers of(Store st) {
        return ALL.computeIfAbsent(st, GroupesHandlers::new);
    }

    static void register(ProxServer s) {
        GroupesHandlers h = of(s.store);
        s.route("POST", "groupes", h::create);
        s.route("PUT", "groupes/{id}", h::update);
        s.route("DELETE", "groupes/{id}", h::delete);
        s.route("GET", "groupes/latest", h::latest);
        s.route("GET", "users/{uid}/groupes", h::mine);
        s.route("GET", "groupes/search", h::search);
        s.route("GET", "groupes/{id}/pubs", h::pubs);
        s.route("GET", "users/{uid}/groupes/pubs", h::pubsOfMyGroupes);
        s.route("POST", "groupes/{id}/join", h::join);
        s.route("GET", "groupes/join", h::demandes);
        s.route("PUT", "groupes/{id}/join/{demandeId}", h::answer);
        s.route("DELETE", "users/{uid}/groupes/{id}", h::quit);
        s.route("PUT", "groupes/{id}/ban/{userId}", h::ban);
        s.route("PUT", "groupes/{id}/report", h::report);
        s.route("POST", "groupes/{id}/soutien", h::soutien);
        s.store.userExtras.add((u, viewer, j) -> j.put("nb_acts",
                h.select(g -> g.ownerId.equals(u.id) && g.act != null && !g.delByModo).size()));
    }

    /** POST groupes: answers res {groupe, groupe_id}; the creator is its admin and first member. */
    JSONObject create(Req r) throws Exception {
        UserRec me = r.user();
        Groupe g = new Groupe();
        g.titre = r.need("titre").trim();
        g.loc = r.loc();
        if (g.loc == null)
            throw Req.ko("MISSING PARAMETERS");
        g.desc = r.param("desc");
        g.open = "1".equals(r.param("open"));
        g.exactLoc = "1".equals(r.param("exact_loc"));
        g.pic = "1".equals(r.param("pic"));
        g.event = "1".equals(r.param("event"));
        if (r.param("type_activite") != null)
            g.act = r.intParam("type_activite", -1);
        if (r.param("expires") != null && (g.expires = Store.parseDate(r.param("expires"))) == null)
            throw Req.ko("BAD VALUES FOR PARAMETERS");
        g.ownerId = me.id;
        g.members.add(me.id);
        g.id = store.newId();
        groupes.put(g.id, g);
        return Req.ok().put("res", new JSONObject().put("groupe", groupeJson(g, me)).put("groupe_id", g.id));
    }

    /** PUT groupes/{id}: open, titre, desc, pic, loc, each when sent; by its admin or a moderator. */
    JSONObject update(Req r) throws Exception {
        UserRec me = r.user();
        Groupe g = administered(r.var("id"), me);
        if (r.param("open") != null)
            g.open = "1".equals(r.param("open"));
        if (r.param("titre") != null)
            g.titre = r.need("titre").trim();
        if (r.param("desc") != null)
            g.desc = r.param("desc");
        if (r.param("pic") != null)
            g.pic = "1".equals(r.param("pic"));
        if (r.loc() != null)
            g.loc = r.loc();
        return Req.ok();
    }

    /** DELETE groupes/{id}: the group and its publications. */
    JSONObject delete(Req r) throws Exception {
        Groupe g = administered(r.var("id"), r.user());
        groupes.remove(g.id);
        PubsHandlers.of(store).pubs.values().removeIf(p -> g.id.equals(p.groupeId));
        return Req.ok();
    }

    /** GET groupes/latest: the newest of the mode within the user's distance; past events left out. */
    JSONObject latest(Req r) throws Exception {
        UserRec me = r.user();
        double[] here = PubsHandlers.here(r, me);
        long now = System.currentTimeMillis();
        List<Groupe> l = select(g -> inMode(g, r.param("event")) && (g.expires == null || g.expires >= now)
                && Store.distance(here, g.loc) <= me.prefDistance);
        return Req.ok().put("res", page(l, r, me));
    }

    /** GET users/{uid}/groupes: the groups of the mode the user belongs to. */
    JSONObject mine(Req r) throws Exception {
        UserRec me = r.self();
        return Req.ok().put("res", page(select(g -> inMode(g, r.param("event")) && g.members.contains(me.id)), r, me));
    }

    /** GET groupes/search: groups of the mode whose title or description holds the text. */
    JSONObject search(Req r) throws Exception {
        UserRec me = r.user();
        String text = r.param("search", "").trim().toLowerCase();
        return Req.ok().put("res", page(select(g -> inMode(g, r.param("event"))
                && (g.titre + " " + (g.desc == null ? "" : g.desc)).toLowerCase().contains(text)), r, me));
    }

    /**
     * GET groupes/{id}/pubs: res {info, membre, admin, pubs}; pubs older than date_min (the paging
     * cursor) holding the search text, newest first; none for a non-member of a private group.
     */
    JSONObject pubs(Req r) throws Exception {
        UserRec me = r.user();
        Groupe g = live(r.var("id"));
        Long before = Store.parseDate(r.param("date_min"));
        String text = r.param("search", "").toLowerCase();
        PubsHandlers ph = PubsHandlers.of(store);
        List<Pub> l = ph.select(p -> g.id.equals(p.groupeId) && ph.visible(p, me)
                && PubsHandlers.inWindow(p.date, before, null) && p.message.toLowerCase().contains(text));
        l.sort(PubsHandlers.NEWEST);
        return Req.ok().put("res", new JSONObject().put("info", groupeJson(g, me))
                .put("membre", g.members.contains(me.id) ? 1 : 0).put("admin", g.ownerId.equals(me.id) ? 1 : 0)
                .put("pubs", ph.json(PubsHandlers.headBySecond(l, p -> p.date), me)));
    }

    /** GET users/{uid}/groupes/pubs: res {pubs} of all the user's groups, newest first, page num_page. */
    JSONObject pubsOfMyGroupes(Req r) throws Exception {
        UserRec me = r.self();
        PubsHandlers ph = PubsHandlers.of(store);
        List<Pub> l = ph.select(p -> p.groupeId != null && groupes.containsKey(p.groupeId)
                && groupes.get(p.groupeId).members.contains(me.id) && ph.visible(p, me));
        l.sort(PubsHandlers.NEWEST);
        return Req.ok().put("res", new JSONObject().put("pubs", ph.array(l, r.intParam("num_page", 1) - 1, me)));
    }

    /** POST groupes/{id}/join: a member at once in an open group, else a request to its admin. */
    JSONObject join(Req r) throws Exception {
        UserRec me = r.user();
        Groupe g = live(r.var("id"));
        if (g.banned.contains(me.id))
            throw Req.ko("BANNED");
        UserRec owner = store.user(g.ownerId);
        if (g.members.contains(me.id))
            return Req.ok();
        if (g.open) {
            g.members.add(me.id);
            store.notify(owner.id, type(g), g.id, Store.txt(owner, me.pseudo + " a rejoint " + g.titre,
                    me.pseudo + " joined " + g.titre));
        } else if (g.demandes.stream().noneMatch(d -> d.userId.equals(me.id))) {
            Demande d = new Demande();
            d.id = store.newId();
            d.userId = me.id;
            g.demandes.add(d);
            store.notify(owner.id, type(g), "join", Store.txt(owner, me.pseudo + " demande à rejoindre " + g.titre,
                    me.pseudo + " asks to join " + g.titre));
        }
        return Req.ok();
    }

    /** GET groupes/join: the pending requests to the groups the user administers, oldest first. */
    JSONObject demandes(Req r) throws Exception {
        UserRec me = r.user();
        JSONArray a = new JSONArray();
        for (Groupe g : groupes.values())
            if (g.ownerId.equals(me.id) && !g.delByModo)
                for (Demande d : g.demandes) {
                    UserRec u = store.user(d.userId);
                    if (u != null)
                        a.put(new JSONObject().put("titre", g.titre).put("demande_id", d.id).put("groupe_id", g.id)
                                .put("user_id", u.id).put("pseudo", u.pseudo).put("date", Store.date(d.date)));
                }
        return Req.ok().put("res", a);
    }

    /** PUT groupes/{id}/join/{demandeId}: accepter 1 makes the requester a member (and tells them), 0 drops the request. */
    JSONObject answer(Req r) throws Exception {
        Groupe g = administered(r.var("id"), r.user());
        Demande d = null;
        for (Demande x : g.demandes)
            if (x.id.equals(r.var("demandeId")))
                d = x;
        if (d == null)
            throw Req.ko("NOT FOUND");
        g.demandes.remove(d);
        UserRec u = store.user(d.userId);
        if ("1".equals(r.param("accepter")) && u != null) {
            g.members.add(u.id);
            store.notify(u.id, type(g), g.id, Store.txt(u, "Vous êtes membre de " + g.titre, "You are a member of " + g.titre));
        }
        return Req.ok();
    }

    /** DELETE users/{uid}/groupes/{id}: leaves the group (or withdraws the request); its admin can't. */
    JSONObject quit(Req r) throws Exception {
        UserRec me = r.self();
        Groupe g = groupes.get(r.var("id"));
        if (g == null)
            throw Req.ko("NOT FOUND");
        if (g.ownerId.equals(me.id))
            throw Req.ko("BAD REQUEST");
        g.members.remove(me.id);
        g.demandes.removeIf(d -> d.userId.equals(me.id));
        return Req.ok();
    }

    /** PUT groupes/{id}/ban/{userId}: out of the group, and refused when joining or supporting again. */
    JSONObject ban(Req r) throws Exception {
        Groupe g = administered(r.var("id"), r.user());
        String id = r.var("userId");
        if (store.user(id) == null)
            throw Req.ko("USER NOT FOUND");
        if (id.equals(g.ownerId))
            throw Req.ko("BAD VALUES FOR PARAMETERS");
        g.members.remove(id);
        g.demandes.removeIf(d -> d.userId.equals(id));
        g.banned.add(id);
        return Req.ok();
    }

    JSONObject report(Req r) throws Exception {
        r.user();
        Groupe g = live(r.var("id"));
        if (g.signalable)
            g.reports.add(r.param("message", ""));
        return Req.ok();
    }

    /** POST groupes/{id}/soutien: a support message shown in the group's msgsu; BANNED for a banned user. */
    JSONObject soutien(Req r) throws Exception {
        UserRec me = r.user();
        Groupe g = live(r.var("id"));
        if (g.banned.contains(me.id))
            throw Req.ko("BANNED");
        g.soutiens.add(0, new String[] { me.id, r.need("message").trim() });
        if (!g.ownerId.equals(me.id)) {
            UserRec owner = store.user(g.ownerId);
            store.notify(owner.id, type(g), g.id, Store.txt(owner, me.pseudo + " soutient " + g.titre, me.pseudo + " supports " + g.titre));
        }
        return Req.ok();
    }

    // ---- used by the other handler files ----

    /** May viewer (null = anonymous) read the group's publications: open group, member or moderator. */
    boolean canRead(String id, UserRec viewer) {
        Groupe g = groupes.get(id);
        return g != null && !g.delByModo && (g.open || (viewer != null && (g.members.contains(viewer.id) || store.isAdmin(viewer))));
    }

    /** Posting in a group: anyone in an open group, members only in a private one; BANNED for a banned user. */
    void checkPost(String id, UserRec u) {
        Groupe g = live(id);
        if (g.banned.contains(u.id))
            throw Req.ko("BANNED");
        if (!g.open && !g.members.contains(u.id))
            throw Req.ko("BAD REQUEST");
    }

    boolean isGroupAdmin(String id, UserRec u) {
        Groupe g = groupes.get(id);
        return g != null && g.ownerId.equals(u.id);
    }

    /** Tells the members other than except; returns how many were told. */
    int notifyMembers(String id, String except, String fr, String en) {
        Groupe g = groupes.get(id);
        int n = 0;
        for (String m : g.members)
            if (!m.equals(except) && store.notify(m, type(g), g.id, Store.txt(store.user(m), fr + " " + g.titre, en + " " + g.titre)) != null)
                n++;
        return n;
    }

    JSONObject groupeJson(String id, UserRec viewer) throws Exception {
        return groupeJson(groupes.get(id), viewer);
    }

    /** A group as Groupe(JSONObject) reads it: sender always (pic needs it), presence-only adm when true. */
    JSONObject groupeJson(Groupe g, UserRec viewer) throws Exception {
        JSONObject j = new JSONObject().put("id", g.id).put("titre", g.titre).put("loc", Store.locJson(g.loc))
                .put("exact_loc", g.exactLoc ? 1 : 0).put("open", g.open ? 1 : 0).put("event", g.event ? 1 : 0)
                .put("date_creation", Store.date(g.created)).put("sender", store.userJson(store.user(g.ownerId), viewer))
                .put("pic", g.pic ? 1 : 0).put("nb_membres", g.members.size());
        if (g.desc != null)
            j.put("desc", g.desc);
        if (g.expires != null)
            j.put("expires", Store.date(g.expires));
        if (viewer != null && g.ownerId.equals(viewer.id))
            j.put("adm", 1);
        if (g.act != null) {
            JSONArray msgs = new JSONArray();
            for (String[] m : g.soutiens)
                if (store.user(m[0]) != null)
                    msgs.put(new JSONObject().put("u", store.userJson(store.user(m[0]), viewer)).put("m", m[1]));
            j.put("act", g.act).put("msgsu", msgs);
        }
        long last = 0;
        for (Pub p : PubsHandlers.of(store).pubs.values())
            if (g.id.equals(p.groupeId))
                last = Math.max(last, p.date);
        if (last > 0)
            j.put("last_pub", Store.date(last));
        return j;
    }

    // ---- helpers ----

    /** Groups still there (admin account kept, not deactivated) matching keep. */
    List<Groupe> select(java.util.function.Predicate<Groupe> keep) {
        List<Groupe> l = new ArrayList<>();
        for (Groupe g : groupes.values())
            if (!g.delByModo && store.user(g.ownerId) != null && keep.test(g))
                l.add(g);
        return l;
    }

    /** Newest first, page num_page (from 1). */
    private JSONArray page(List<Groupe> l, Req r, UserRec viewer) throws Exception {
        l.sort(Comparator.comparingLong((Groupe g) -> -g.created).thenComparing(g -> -Long.parseLong(g.id)));
        int from = Math.max(0, r.intParam("num_page", 1) - 1) * PubsHandlers.PAGE;
        JSONArray a = new JSONArray();
        for (Groupe g : l.subList(Math.min(from, l.size()), Math.min(from + PubsHandlers.PAGE, l.size())))
            a.put(groupeJson(g, viewer));
        return a;
    }

    static boolean inMode(Groupe g, String mode) {
        if (mode == null)
            return true;
        switch (mode) {
        case "0": return !g.event && g.act == null;
        case "1": return g.event && g.act == null;
        case "2": return g.act == null;
        case "3": return g.act != null;
        default: return true;
        }
    }

    /** Notification type of a group: activite for an activity, else groupe. */
    private static String type(Groupe g) {
        return g.act != null ? "activite" : "groupe";
    }

    Groupe live(String id) {
        Groupe g = groupes.get(id);
        if (g == null || g.delByModo || store.user(g.ownerId) == null)
            throw Req.ko("NOT FOUND");
        return g;
    }

    /** The group, which u must administer (or moderate), else BAD REQUEST. */
    private Groupe administered(String id, UserRec u) {
        Groupe g = groupes.get(id);
        if (g == null)
            throw Req.ko("NOT FOUND");
        if (!g.ownerId.equals(u.id) && !store.isAdmin(u))
            throw Req.ko("BAD REQUEST");
        return g;
    }
}
