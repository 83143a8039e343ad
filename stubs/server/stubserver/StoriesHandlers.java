package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.UserRec;

/**
 * Stands in for the story services of the app's back-end (see ProxServer): add with media, list
 * near a position (stories live a day), detail, like, report, delete; kept in memory per server.
 */
class StoriesHandlers {

    static final long LIFETIME = 24 * 3600 * 1000L;
    private static final Map<Store, StoriesHandlers> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    static class Story {
        String id, userId, message, extUrl, vdo;
        double[] loc;
        int csl;
        boolean delByModo, signalable = true;
        long date = System.currentTimeMillis();
        Set<String> likes = new LinkedHashSet<>();
        List<String> reports = new ArrayList<>();
    }

    final Store store;
    final Map<String, Story> stories = new LinkedHashMap<>();

    private StoriesHandlers(Store store) {
        this.store = store;
    }

    static StoriesHandlers of(Store st) {
        return ALL.computeIfAbsent(st, StoriesHandlers::new);
    }

    static void register(ProxServer s) {
        StoriesHandlers h = of(s.store);
        s.route("POST", "stories", h::create);
        s.route("GET", "users/{uid}/stories", h::near);
        s.route("GET", "stories/{id}", h::detail);
        s.route("POST", "stories/{id}/like", h::like);
        s.route("PUT", "stories/{id}/report", h::report);
        s.route("DELETE", "stories/{id}", h::delete);
    }

    /** POST stories: loc required; a message, an external content, a video or pictures; answers info_story {id}. */
    JSONObject create(Req r) throws Exception {
        UserRec me = r.user();
        Story st = new Story();
        st.loc = r.loc();
        if (st.loc == null)
            throw Req.ko("MISSING PARAMETERS");
        st.message = r.param("message", "");
        st.extUrl = r.param("external_content");
        st.vdo = r.param("vdo");
        st.csl = r.intParam("csl", 0);
        if (st.message.trim().isEmpty() && st.extUrl == null && st.vdo == null && st.csl == 0)
            throw Req.ko("MISSING PARAMETERS");
        st.userId = me.id;
        st.id = store.newId();
        stories.put(st.id, st);
        return Req.ok().put("info_story", new JSONObject().put("id", st.id));
    }

    /** GET users/{uid}/stories: the stories of the last day within rayon (default the user's distance), newest first. */
    JSONObject near(Req r) throws Exception {
        UserRec me = r.self();
        double[] here = PubsHandlers.here(r, me);
        double rayon = r.param("rayon") != null ? r.intParam("rayon", 0) : me.prefDistance;
        List<Story> l = new ArrayList<>();
        for (Story st : stories.values())
            if (visible(st, me) && st.date > System.currentTimeMillis() - LIFETIME && Store.distance(here, st.loc) <= rayon)
                l.add(0, st);
        JSONArray a = new JSONArray();
        for (Story st : l)
            a.put(storyJson(st, me));
        return Req.ok().put("stories", new JSONObject().put("fresh", a).put("nb_real_fresh", a.length()));
    }

    /** GET stories/{id}: under the key "pub"; admins also see deactivated ones. */
    JSONObject detail(Req r) throws Exception {
        UserRec me = r.user();
        Story st = stories.get(r.var("id"));
        if (st == null || !(visible(st, me) || (store.isAdmin(me) && store.user(st.userId) != null)))
            throw Req.ko("NOT FOUND");
        return Req.ok().put("pub", storyJson(st, me));
    }

    /** POST stories/{id}/like (the client sends the language as lng): the author is told once per liker. */
    JSONObject like(Req r) throws Exception {
        UserRec me = r.user();
        Story st = live(r.var("id"), me);
        if (st.likes.add(me.id) && !st.userId.equals(me.id)) {
            UserRec author = store.user(st.userId);
            String pseudo = r.param("pseudo", me.pseudo);
            store.notify(author.id, "story", st.id, Store.txt(author, pseudo + " aime votre story", pseudo + " likes your story"));
        }
        return Req.ok();
    }

    JSONObject report(Req r) throws Exception {
        Story st = live(r.var("id"), r.user());
        if (st.signalable)
            st.reports.add(r.param("message", ""));
        return Req.ok();
    }

    /** DELETE stories/{id}: by its author or a moderator. */
    JSONObject delete(Req r) throws Exception {
        UserRec me = r.user();
        Story st = stories.get(r.var("id"));
        if (st == null)
            throw Req.ko("NOT FOUND");
        if (!st.userId.equals(me.id) && !store.isAdmin(me))
            throw Req.ko("BAD REQUEST");
        stories.remove(st.id);
        return Req.ok();
    }

    /** A story as Story(JSONObject) reads it: loc and nb_likes always, presence-only flags when true. */
    JSONObject storyJson(Story st, UserRec viewer) throws Exception {
        JSONObject j = new JSONObject().put("id", st.id).put("message", st.message).put("date", Store.date(st.date))
                .put("loc", Store.locJson(st.loc)).put("nb_likes", st.likes.size())
                .put("sender", store.userJson(store.user(st.userId), viewer));
        if (st.extUrl != null)
            j.put("ext_url", st.extUrl);
        if (st.vdo != null)
            j.put("vdo", st.vdo);
        if (st.csl > 0)
            j.put("csl", st.csl);
        if (viewer != null && st.likes.contains(viewer.id))
            j.put("lkd", 1);
        return j;
    }

    boolean visible(Story st, UserRec viewer) {
        return !st.delByModo && store.user(st.userId) != null && !viewer.blocks.contains(st.userId);
    }

    private Story live(String id, UserRec viewer) {
        Story st = stories.get(id);
        if (st == null || !visible(st, viewer))
            throw Req.ko("NOT FOUND");
        return st;
    }
}
