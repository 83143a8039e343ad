package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.UserRec;

/**
 * Stands in for the publication services of the app's back-end (see ProxServer): publications
 * (create, feed near a position, shares, by tag, by user, saved, top, detail, like, share, save,
 * report, delete) and their comments, kept in memory per server.
 */
class PubsHandlers {

    static final int PAGE = 20;
    private static final Map<Store, PubsHandlers> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    static class Pub {
        String id, userId, message, picPath, vdo, groupeId;
        double[] loc;
        double distance;                                  // reach asked by the author, metres
        boolean shareable = true, exactLoc, hideMap, delByModo, signalable = true;
        int csl;
        long date = System.currentTimeMillis();
        List<String> tags = new ArrayList<>();
        Set<String> likes = new LinkedHashSet<>();
        List<Share> shares = new ArrayList<>();
        List<String> reports = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }

    static class Share {
        String userId, message;
        double[] loc;
        double distance;
        long date = System.currentTimeMillis();
    }

    static class Comment {
        String id, pubId, userId, content, extUrl, picPath;
        double[] loc;
        boolean gif, sticker;
        long date = System.currentTimeMillis();
        List<String> reports = new ArrayList<>();
    }

    final Store store;
    final Map<String, Pub> pubs = new LinkedHashMap<>();
    final Map<String, Set<String>> saved = new HashMap<>();   // user id -> saved pub ids, in save order
    private boolean inPubSender;                              // stops last_pub -> sender -> last_pub

    private PubsHandlers(Store store) {
        this.store = store;
    }

    static PubsHandlers of(Store st) {
        return ALL.computeIfAbsent(st, PubsHandlers::new);
    }

    static void register(ProxServer s) {
        PubsHandlers h = of(s.store);
        s.route("POST", "pubs", h::create);
        s.route("GET", "users/{uid}/news_thread", h::feed);
        s.route("GET", "popular/pubs", h::top);
        s.route("GET", "tags/pubs/{lang}", h::byTag);
        s.route("GET", "pubs/byuser/{userId}", h::byUser);
        s.route("GET", "users/{uid}/pubs/saved", h::savedList);
        s.route("POST", "users/{uid}/pubs/saved", h::save);
        s.route("DELETE", "users/{uid}/pubs/saved/{id}", h::unsave);
        s.route("GET", "pubs/{id}", h::detail);
        s.route("POST", "pubs/{id}/like", h::like);
        s.route("POST", "pubs/{id}/share", h::share);
        s.route("PUT", "pubs/{id}/report", h::report);
        s.route("DELETE", "pubs/{id}", h::delete);
        s.route("POST", "pubs/{id}/comment", h::comment);
        s.route("GET", "pubs/{id}/comment", h::comments);
        s.route("DELETE", "pubs/{id}/comment/{cid}", h::deleteComment);
        s.route("PUT", "pubs/{id}/comment/{cid}/report", h::reportComment);
        s.store.userExtras.add(h::userExtra);
    }

    // ---- publications ----

    /** POST pubs: loc is required, some content too; answers info_pub {id, nb_people_reached}. */
    JSONObject create(Req r) throws Exception {
        UserRec me = r.user();
        Pub p = new Pub();
        p.loc = r.loc();
        if (p.loc == null)
            throw Req.ko("MISSING PARAMETERS");
        p.message = r.param("message", "");
        p.vdo = r.param("vdo");
        p.csl = r.intParam("csl", 0);
        if (r.param("pic") != null && (p.picPath = store.picPath(r.param("pic"))) == null)
            throw Req.ko("BAD VALUES FOR PARAMETERS");
        if (p.message.trim().isEmpty() && p.picPath == null && p.vdo == null && p.csl == 0)
            throw Req.ko("MISSING PARAMETERS");
        p.groupeId = r.param("groupe_id");
        if (p.groupeId != null)
            GroupesHandlers.of(store).checkPost(p.groupeId, me);
        p.userId = me.id;
        p.distance = r.param("distance") != null ? r.intParam("distance", 0) : me.prefDistance;
        p.shareable = r.param("no_share") == null;
        p.exactLoc = r.param("exact_loc") != null;
        p.hideMap = r.param("hide") != null;
        p.tags = split(r.param("tags"));
        p.tags.forEach(store::useTag);
        p.id = store.newId();
        pubs.put(p.id, p);
        int reached;
        if (p.groupeId != null) {
            reached = GroupesHandlers.of(store).notifyMembers(p.groupeId, me.id, "Nouvelle publication dans le groupe",
                    "New post in the group");
        } else {
            List<UserRec> around = around(p.loc, p.distance, me.id);
            for (UserRec u : around)
                if (u.niveauNotifs == 0 || (u.niveauNotifs == 1 && !Collections.disjoint(lower(u.tags), lower(p.tags))))
                    store.notify(u.id, "pubaround", "filactu", Store.txt(u, "Nouvelle publication près de chez vous",
                            "New post near you"));
            reached = around.size();
        }
        return Req.ok().put("info_pub", new JSONObject().put("id", p.id).put("nb_people_reached", String.valueOf(reached)));
    }

    /**
     * GET users/{uid}/news_thread: pubs.fresh = publications within rayon of loc, pubs.shared = shares
     * made within rayon; both newest first, older than from_date (the paging cursor), not older than
     * to_date (the "since" filter), with one of the search tags when given.
     */
    JSONObject feed(Req r) throws Exception {
        UserRec me = r.self();
        double[] here = here(r, me);
        double rayon = r.param("rayon") != null ? r.intParam("rayon", 0) : me.prefDistance;
        Long before = Store.parseDate(r.param("from_date")), since = Store.parseDate(r.param("to_date"));
        Set<String> search = lower(split(r.param("search")));
        List<Pub> fresh = new ArrayList<>();
        List<Object[]> shared = new ArrayList<>();   // {pub, share}
        for (Pub p : pubs.values()) {
            if (!listable(p, me) || (!search.isEmpty() && Collections.disjoint(search, lower(p.tags))))
                continue;
            if (Store.distance(here, p.loc) <= rayon && inWindow(p.date, before, since))
                fresh.add(p);
            for (Share s : p.shares)
                if (store.user(s.userId) != null && !me.blocks.contains(s.userId)
                        && Store.distance(here, s.loc) <= rayon && inWindow(s.date, before, since))
                    shared.add(new Object[] { p, s });
        }
        fresh.sort(NEWEST);
        shared.sort(Comparator.comparingLong(o -> -((Share) o[1]).date));
        JSONArray jf = json(headBySecond(fresh, p -> p.date), me), js = new JSONArray();
        for (Object[] o : headBySecond(shared, o -> ((Share) o[1]).date))
            js.put(shareJson((Pub) o[0], (Share) o[1], me));
        return Req.ok().put("pubs", new JSONObject().put("fresh", jf).put("shared", js).put("nb_real_fresh", jf.length()));
    }

    /** GET popular/pubs: within rayon (default the user's distance), most liked, shared and commented first. */
    JSONObject top(Req r) throws Exception {
        UserRec me = r.user();
        double[] here = here(r, me);
        double rayon = r.param("rayon") != null ? r.intParam("rayon", 0) : me.prefDistance;
        List<Pub> l = select(p -> listable(p, me) && Store.distance(here, p.loc) <= rayon);
        l.sort(Comparator.comparingInt((Pub p) -> -(p.likes.size() + p.shares.size() + p.comments.size())).thenComparing(NEWEST));
        return Req.ok().put("pubs", array(l, 0, me));
    }

    /** GET tags/pubs/{lang}: publications with one of the search tags (comma list), within distance when sent, page p. */
    JSONObject byTag(Req r) throws Exception {
        UserRec me = r.user();
        double[] here = here(r, me);
        double rayon = r.param("distance") != null ? r.intParam("distance", 0) : Double.MAX_VALUE;
        Set<String> search = lower(split(r.param("search")));
        List<Pub> l = select(p -> listable(p, me) && !Collections.disjoint(search, lower(p.tags))
                && (rayon == Double.MAX_VALUE || Store.distance(here, p.loc) <= rayon));
        l.sort(NEWEST);
        return Req.ok().put("pubs", array(l, r.intParam("p", 1) - 1, me));
    }

    /** GET pubs/byuser/{userId} (no token): the user's publications, newest first. */
    JSONObject byUser(Req r) throws Exception {
        UserRec viewer = r.userOrNull();
        if (store.user(r.var("userId")) == null)
            throw Req.ko("USER NOT FOUND");
        List<Pub> l = select(p -> p.userId.equals(r.var("userId")) && visible(p, viewer));
        l.sort(NEWEST);
        return Req.ok().put("pubs", json(l, viewer));
    }

    JSONObject savedList(Req r) throws Exception {
        UserRec me = r.self();
        List<String> ids = new ArrayList<>(saved.getOrDefault(me.id, Collections.emptySet()));
        Collections.reverse(ids);
        JSONArray a = new JSONArray();
        for (String id : ids)
            if (pubs.containsKey(id) && visible(pubs.get(id), me))
                a.put(pubJson(pubs.get(id), me));
        return Req.ok().put("res", a);
    }

    JSONObject save(Req r) throws Exception {
        UserRec me = r.self();
        Pub p = live(r.need("pub_id"), me);
        Set<String> s = saved.computeIfAbsent(me.id, k -> new LinkedHashSet<>());
        s.remove(p.id);
        s.add(p.id);
        return Req.ok();
    }

    JSONObject unsave(Req r) throws Exception {
        UserRec me = r.self();
        if (!saved.getOrDefault(me.id, Collections.emptySet()).remove(r.var("id")))
            throw Req.ko("NOT FOUND");
        return Req.ok();
    }

    /** GET pubs/{id}: the publication, and its group when it was posted in one. Admins also see deactivated ones. */
    JSONObject detail(Req r) throws Exception {
        UserRec me = r.user();
        Pub p = pubs.get(r.var("id"));
        if (p == null || !(visible(p, me) || (store.isAdmin(me) && store.user(p.userId) != null)))
            throw Req.ko("NOT FOUND");
        JSONObject ret = Req.ok().put("pub", pubJson(p, me));
        if (p.groupeId != null)
            ret.put("groupe", GroupesHandlers.of(store).groupeJson(p.groupeId, me));
        return ret;
    }

    JSONObject like(Req r) throws Exception {
        UserRec me = r.user();
        Pub p = live(r.var("id"), me);
        if (p.likes.add(me.id) && !p.userId.equals(me.id)) {
            UserRec author = store.user(p.userId);
            store.notify(author.id, "pub", p.id, Store.txt(author, me.pseudo + " soutient votre publication",
                    me.pseudo + " likes your post"));
        }
        return Req.ok();
    }

    /** POST pubs/{id}/share: not one's own, nor a no_share or group publication; reaches the users within distance of the sharer. */
    JSONObject share(Req r) throws Exception {
        UserRec me = r.user();
        Pub p = live(r.var("id"), me);
        if (p.userId.equals(me.id) || !p.shareable || p.groupeId != null)
            throw Req.ko("BAD VALUES FOR PARAMETERS");
        Share s = new Share();
        s.userId = me.id;
        s.message = r.param("message", "");
        s.loc = here(r, me);
        if (s.loc == null)
            throw Req.ko("MISSING PARAMETERS");
        s.distance = r.param("distance") != null ? r.intParam("distance", 0) : me.prefDistance;
        p.shares.removeIf(o -> o.userId.equals(me.id));
        p.shares.add(s);
        UserRec author = store.user(p.userId);
        store.notify(author.id, "pub", p.id, Store.txt(author, me.pseudo + " a partagé votre publication",
                me.pseudo + " shared your post"));
        int reached = around(s.loc, s.distance, me.id, p.userId).size();
        return Req.ok().put("info_share", new JSONObject().put("nb_people_reached", String.valueOf(reached)));
    }

    /** PUT pubs/{id}/report: the reason waits in the moderation queue (unless a moderator closed reports on it). */
    JSONObject report(Req r) throws Exception {
        UserRec me = r.user();
        Pub p = live(r.var("id"), me);
        if (p.signalable)
            p.reports.add(r.param("message", ""));
        return Req.ok();
    }

    /** DELETE pubs/{id}: by its author, the admin of its group, or a moderator. */
    JSONObject delete(Req r) throws Exception {
        UserRec me = r.user();
        Pub p = pubs.get(r.var("id"));
        if (p == null)
            throw Req.ko("NOT FOUND");
        if (!p.userId.equals(me.id) && !store.isAdmin(me)
                && !(p.groupeId != null && GroupesHandlers.of(store).isGroupAdmin(p.groupeId, me)))
            throw Req.ko("BAD REQUEST");
        pubs.remove(p.id);
        return Req.ok();
    }

    // ---- comments ----

    /** POST pubs/{id}/comment: refused with BLOCKED BY PUBLISHER when the author blocked the commenter. */
    JSONObject comment(Req r) throws Exception {
        UserRec me = r.user();
        Pub p = live(r.var("id"), me);
        if (store.blocks(p.userId, me.id))
            throw Req.ko("BLOCKED BY PUBLISHER");
        Comment c = new Comment();
        c.content = r.param("message", "");
        c.extUrl = r.param("external_content");
        if (r.param("pic") != null && (c.picPath = store.picPath(r.param("pic"))) == null)
            throw Req.ko("BAD VALUES FOR PARAMETERS");
        if (c.content.trim().isEmpty() && c.extUrl == null && c.picPath == null)
            throw Req.ko("MISSING PARAMETERS");
        c.gif = "1".equals(r.param("is_gif"));
        c.sticker = "1".equals(r.param("is_sticker"));
        c.loc = here(r, me);
        c.userId = me.id;
        c.pubId = p.id;
        c.id = store.newId();
        p.comments.add(c);
        Set<String> told = new LinkedHashSet<>();
        told.add(p.userId);
        told.addAll(split(r.param("cibles")));
        told.remove(me.id);
        for (String id : told) {
            UserRec u = store.user(id);
            if (u != null)
                store.notify(id, "com", p.id, Store.txt(u, me.pseudo + " a commenté : " + c.content,
                        me.pseudo + " commented: " + c.content));
        }
        return Req.ok().put("info", new JSONObject().put("id", c.id));
    }

    /** GET pubs/{id}/comment?p=n: page n of the comments, newest first. */
    JSONObject comments(Req r) throws Exception {
        UserRec me = r.user();
        Pub p = live(r.var("id"), me);
        List<Comment> l = new ArrayList<>();
        for (Comment c : p.comments)
            if (store.user(c.userId) != null && !me.blocks.contains(c.userId))
                l.add(0, c);
        int from = Math.max(0, (r.intParam("p", 1) - 1) * PAGE);
        JSONArray a = new JSONArray();
        for (Comment c : l.subList(Math.min(from, l.size()), Math.min(from + PAGE, l.size())))
            a.put(commentJson(c, me, here(r, me)));
        return Req.ok().put("comments", a);
    }

    /** DELETE pubs/{id}/comment/{cid}: by the comment's author, the publication's author or a moderator. */
    JSONObject deleteComment(Req r) throws Exception {
        UserRec me = r.user();
        Pub p = pubs.get(r.var("id"));
        Comment c = p == null ? null : findComment(p, r.var("cid"));
        if (c == null)
            throw Req.ko("NOT FOUND");
        if (!c.userId.equals(me.id) && !p.userId.equals(me.id) && !store.isAdmin(me))
            throw Req.ko("BAD REQUEST");
        p.comments.remove(c);
        return Req.ok();
    }

    JSONObject reportComment(Req r) throws Exception {
        UserRec me = r.user();
        Comment c = findComment(live(r.var("id"), me), r.var("cid"));
        if (c == null)
            throw Req.ko("NOT FOUND");
        c.reports.add(r.param("message", ""));
        return Req.ok();
    }

    // ---- JSON ----

    /** A publication as Publication(JSONObject) reads it; presence-only flags only when true. */
    JSONObject pubJson(Pub p, UserRec viewer) throws Exception {
        double reach = p.distance;
        for (Share s : p.shares)
            reach = Math.max(reach, s.distance);
        boolean was = inPubSender;
        inPubSender = true;   // the sender of a publication comes without its own last_pub
        JSONObject sender;
        try {
            sender = store.userJson(store.user(p.userId), viewer);
        } finally {
            inPubSender = was;
        }
        JSONObject j = new JSONObject().put("id", p.id).put("message", p.message).put("date", Store.date(p.date))
                .put("sender", sender).put("nb_likes", p.likes.size())
                .put("nb_comms", p.comments.stream().filter(c -> store.user(c.userId) != null).count())
                .put("shares", p.shares.size()).put("distance_partage", reach).put("exact_loc", p.exactLoc ? 1 : 0).put("tags", new JSONArray(p.tags));
        if (p.loc != null)
            j.put("loc", Store.locJson(p.loc));
        if (!p.shareable)
            j.put("no_share", 1);
        if (p.vdo != null)
            j.put("vdo", p.vdo);
        if (p.hideMap)
            j.put("hide_map", 1);
        if (viewer != null && p.likes.contains(viewer.id))
            j.put("lkd", 1);
        if (p.csl > 0)
            j.put("csl", p.csl);
        if (p.picPath != null)
            j.put("pic", new JSONObject().put("url", p.picPath));
        return j;
    }

    /** A share of p by s.userId: the publication with message_share, dated by the share. */
    private JSONObject shareJson(Pub p, Share s, UserRec viewer) throws Exception {
        UserRec sharer = store.user(s.userId);
        return pubJson(p, viewer).put("dtshrd", Store.date(s.date)).put("dt", Store.date(s.date))
                .put("message_share", new JSONObject().put("message", s.message).put("pseudo", sharer.pseudo)
                        .put("user_id", sharer.id).put("date", Store.date(s.date)).put("loc", Store.locJson(s.loc)));
    }

    /** A comment as Commentaire(JSONObject) reads it: the sender's position only in the object form. */
    JSONObject commentJson(Comment c, UserRec viewer, double[] here) throws Exception {
        UserRec u = store.user(c.userId);
        JSONObject sender = new JSONObject().put("id", u.id).put("pseudo", u.pseudo);
        if (u.profilePic)
            sender.put("profile_pic", new JSONObject().put("url", "/pics/profile/profile" + u.id + ".jpg"));
        JSONObject j = new JSONObject().put("id", c.id).put("pub_id", c.pubId).put("content", c.content)
                .put("date", Store.date(c.date)).put("is_gif", c.gif ? 1 : 0).put("is_sticker", c.sticker ? 1 : 0)
                .put("sender", sender);
        if (c.loc != null) {
            sender.put("loc", new JSONObject().put("type", "Point").put("coordinates", Store.locJson(c.loc)));
            if (here != null)
                j.put("distance", Store.distance(here, c.loc));
        }
        if (c.extUrl != null)
            j.put("ext_url", c.extUrl);
        if (c.picPath != null)
            j.put("pic", new JSONObject().put("url", c.picPath));
        if (!c.reports.isEmpty())
            j.put("modo", 1);
        return j;
    }

    /** nb_pubs and last_pub (the newest publication outside groups) of every user JSON but a publication's sender. */
    private void userExtra(UserRec u, UserRec viewer, JSONObject j) throws Exception {
        List<Pub> l = select(p -> p.userId.equals(u.id) && !p.delByModo && p.groupeId == null);
        j.put("nb_pubs", l.size());
        l.removeIf(p -> viewer != null && viewer.blocks.contains(p.userId));
        if (l.isEmpty() || inPubSender)
            return;
        l.sort(NEWEST);
        j.put("last_pub", pubJson(l.get(0), viewer));
    }

    // ---- helpers ----

    static final Comparator<Pub> NEWEST = Comparator.comparingLong((Pub p) -> -p.date)
            .thenComparing(p -> -Long.parseLong(p.id));

    /** May viewer (null = anonymous) see p: author still there, not deactivated, not blocked, readable group. */
    boolean visible(Pub p, UserRec viewer) {
        if (p.delByModo || store.user(p.userId) == null || (viewer != null && viewer.blocks.contains(p.userId)))
            return false;
        return p.groupeId == null || GroupesHandlers.of(store).canRead(p.groupeId, viewer);
    }

    /** Visible and outside any group: what the feed, top and tag lists show. */
    private boolean listable(Pub p, UserRec viewer) {
        return p.groupeId == null && visible(p, viewer);
    }

    /** The publication id when viewer may see it, else NOT FOUND. */
    Pub live(String id, UserRec viewer) {
        Pub p = pubs.get(id);
        if (p == null || !visible(p, viewer))
            throw Req.ko("NOT FOUND");
        return p;
    }

    List<Pub> select(Predicate<Pub> keep) {
        List<Pub> l = new ArrayList<>();
        for (Pub p : pubs.values())
            if (keep.test(p))
                l.add(p);
        return l;
    }

    /** Page `page` (from 0) of l as JSON. */
    JSONArray array(List<Pub> l, int page, UserRec viewer) throws Exception {
        int from = Math.max(0, page) * PAGE;
        return json(l.subList(Math.min(from, l.size()), Math.min(from + PAGE, l.size())), viewer);
    }

    JSONArray json(List<Pub> l, UserRec viewer) throws Exception {
        JSONArray a = new JSONArray();
        for (Pub p : l)
            a.put(pubJson(p, viewer));
        return a;
    }

    private static Comment findComment(Pub p, String cid) {
        for (Comment c : p.comments)
            if (c.id.equals(cid))
                return c;
        return null;
    }

    /** Users other than the given ones whose last position is within radius of loc. */
    List<UserRec> around(double[] loc, double radius, String... except) {
        List<UserRec> l = new ArrayList<>();
        for (UserRec u : store.users.values())
            if (!java.util.Arrays.asList(except).contains(u.id) && Store.distance(loc, u.loc) <= radius)
                l.add(u);
        return l;
    }

    /** The position sent with the call, else the caller's last known one. */
    static double[] here(Req r, UserRec me) {
        return r.loc() != null ? r.loc() : me == null ? null : me.loc;
    }

    /**
     * The first PAGE items of a list sorted newest first, plus those of the last one's second: wire
     * dates have whole seconds, so the next page (older than that second) then misses none.
     */
    static <T> List<T> headBySecond(List<T> l, java.util.function.ToLongFunction<T> date) {
        int n = Math.min(PAGE, l.size());
        while (n > 0 && n < l.size() && date.applyAsLong(l.get(n)) / 1000 == date.applyAsLong(l.get(n - 1)) / 1000)
            n++;
        return l.subList(0, n);
    }

    /** Wire dates have whole seconds: a date counts by its second, older than before, not older than since. */
    static boolean inWindow(long date, Long before, Long since) {
        long sec = date / 1000 * 1000;
        return (before == null || sec < before) && (since == null || sec >= since);
    }

    static List<String> split(String commaList) {
        List<String> l = new ArrayList<>();
        if (commaList != null)
            for (String s : commaList.split(","))
                if (!s.trim().isEmpty())
                    l.add(s.trim());
        return l;
    }

    /** Tags compared lower-case and without spaces (the client strips spaces from searched tags). */
    static Set<String> lower(java.util.Collection<String> c) {
        Set<String> s = new LinkedHashSet<>();
        for (String x : c)
            s.add(x.toLowerCase().replace(" ", ""));
        return s;
    }
}
