/*
 * Serves the country chatbox and private conversations from the in-memory lists of the request's
 * Store, through the routes register adds to ProxServer. Posting appends a Msg: a chatbox message
 * goes to a list keyed by the upper-cased country code, and a conversation message gets an idx
 * equal to its 1-based place in its Conv, which thread reads then filter by. Reads walk a list
 * from its end, so a batch holds at most BATCH messages, newest first, after skipping by date
 * (chatbox, with the message date cut to whole seconds) or by idx (threads). Clearing a thread
 * stores the caller's message count so far, and visible then hides every message with an idx up to
 * it; reading a batch stamps the reader's lastSeen, which convJson reports as last_timestamp.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.Conv;
import stubserver.Store.Msg;
import stubserver.Store.UserRec;

/**
 * The country chatbox (chatbox_country) and private conversations (private_message) of the
 * back-end stand-in. Batches come newest first, 20 at most: the client reverses them.
 */
class MessagesHandlers {

    static final int BATCH = 20;

    static void register(ProxServer s) {
        s.route("POST", "chatbox_country", MessagesHandlers::chatPost);
        s.route("GET", "chatbox_country/{country}", MessagesHandlers::chatRead);

        s.route("POST", "private_message", MessagesHandlers::post);
        s.route("GET", "private_message/thread/latest", MessagesHandlers::latest);
        s.route("GET", "private_message/thread/{id}/info", r -> Req.ok().put("res", convJson(r, member(r, r.var("id")), r.user(), 1)));
        s.route("GET", "private_message/thread/{id}", MessagesHandlers::read);
        s.route("GET", "private_message/dest/{user}", MessagesHandlers::withUser);
        s.route("DELETE", "private_message/thread/{id}", MessagesHandlers::clear);
    }

    // ---- chatbox ----

    static JSONObject chatPost(Req r) throws Exception {
        UserRec me = r.user();
        Msg m = new Msg();
        m.senderId = me.id;
        m.content = r.param("message", "").trim();
        m.urlPic = r.param("ext_url");
        if (m.content.isEmpty() && m.urlPic == null)
            throw Req.ko("MISSING PARAMETERS");
        r.store.chatbox.computeIfAbsent(r.need("country").toUpperCase(), k -> new ArrayList<>()).add(m);
        return Req.ok();
    }

    /** Messages of a country newer than from, or older than to (wire dates), or the latest; none from users I block. */
    static JSONObject chatRead(Req r) throws Exception {
        UserRec me = r.user();
        Long from = Store.parseDate(r.param("from")), to = Store.parseDate(r.param("to"));
        List<Msg> all = r.store.chatbox.getOrDefault(r.var("country").toUpperCase(), Collections.emptyList());
        JSONArray a = new JSONArray();
        for (int i = all.size() - 1; i >= 0 && a.length() < BATCH; i--) {
            Msg m = all.get(i);
            long sec = m.date / 1000 * 1000;
            if ((from != null && sec <= from) || (to != null && sec >= to) || me.blocks.contains(m.senderId))
                continue;
            a.put(msgJson(r, m, false));
        }
        return Req.ok().put("mps", a);
    }

    // ---- private conversations ----

    /**
     * A message to thread_id, or to recipients (comma list of ids: the conversation of exactly
     * these users is reused, else created). Refused with BLOCKED BY ALL RECIPIENTS when every other
     * member blocks me. Each other member gets an "mp" notification.
     */
    static JSONObject post(Req r) throws Exception {
        UserRec me = r.user();
        Conv c;
        if (r.param("thread_id") != null) {
            c = member(r, r.param("thread_id"));
        } else {
            Set<String> ids = new LinkedHashSet<>();
            ids.add(me.id);
            for (String id : r.need("recipients").split(","))
                if (!id.trim().isEmpty()) {
                    if (r.store.user(id.trim()) == null)
                        throw Req.ko("USER NOT FOUND");
                    ids.add(id.trim());
                }
            if (ids.size() < 2)
                throw Req.ko("BAD VALUES FOR PARAMETERS");
            c = find(r, ids);
            if (c == null) {
                c = new Conv();
                c.id = r.store.newId();
                c.members.addAll(ids);
                r.store.convs.put(c.id, c);
            }
        }
        List<UserRec> others = new ArrayList<>();
        for (String id : c.members)
            if (!id.equals(me.id) && r.store.user(id) != null)
                others.add(r.store.user(id));
        if (!others.isEmpty() && others.stream().allMatch(o -> o.blocks.contains(me.id)))
            throw Req.ko("BLOCKED BY ALL RECIPIENTS");
        String text = r.param("message", "").trim();
        String pic = r.param("pic") != null ? r.store.picPath(r.param("pic")) : r.param("ext_url");
        if (r.param("pic") != null && pic == null)
            throw Req.ko("BAD VALUES FOR PARAMETERS");
        if (!text.isEmpty() || pic != null) {
            Msg m = new Msg();
            m.senderId = me.id;
            m.content = text;
            m.urlPic = pic;
            m.idx = c.msgs.size() + 1;
            c.msgs.add(m);
            c.updated = m.date;
            c.lastSeen.put(me.id, m.date);
            for (UserRec o : others)
                if (!o.blocks.contains(me.id))
                    r.store.notify(o.id, "mp", c.id, me.pseudo + " : " + (text.isEmpty() ? "(photo)" : text));
        }
        return Req.ok().put("thread_id", c.id);
    }

    /** My conversations holding a message I haven't cleared, the latest updated first. */
    static JSONObject latest(Req r) throws Exception {
        UserRec me = r.user();
        List<Conv> l = new ArrayList<>();
        for (Conv c : r.store.convs.values())
            if (c.members.contains(me.id) && !visible(c, me.id).isEmpty())
                l.add(c);
        l.sort((a, b) -> Long.compare(b.updated, a.updated));
        JSONArray a = new JSONArray();
        for (Conv c : l)
            a.put(convJson(r, c, me, 1));
        return Req.ok().put("res", a);
    }

    /** Messages of a thread: idx above from, or below to, or the latest batch. */
    static JSONObject read(Req r) throws Exception {
        Conv c = member(r, r.var("id"));
        UserRec me = r.user();
        Long from = r.param("from") == null ? null : (long) r.intParam("from", 0);
        Long to = r.param("to") == null ? null : (long) r.intParam("to", 0);
        return Req.ok().put("thread_id", c.id).put("mps", batch(r, c, me, from, to));
    }

    /** The two-person conversation with a user: thread_id and its latest messages, or no thread_id. */
    static JSONObject withUser(Req r) throws Exception {
        UserRec me = r.user();
        Set<String> ids = new LinkedHashSet<>();
        ids.add(me.id);
        ids.add(r.var("user"));
        Conv c = find(r, ids);
        if (c == null)
            return Req.ok();
        return Req.ok().put("thread_id", c.id).put("mps", batch(r, c, me, null, null));
    }

    /** Deletes the conversation for me: its messages so far are hidden from me. */
    static JSONObject clear(Req r) throws Exception {
        Conv c = member(r, r.var("id"));
        c.clearedUpTo.put(r.user().id, (long) c.msgs.size());
        return Req.ok();
    }

    // ---- helpers ----

    /** The conversation, of which the caller must be a member. */
    private static Conv member(Req r, String id) {
        UserRec me = r.user();
        Conv c = r.store.convs.get(id);
        if (c == null || !c.members.contains(me.id))
            throw Req.ko("NOT FOUND");
        return c;
    }

    private static Conv find(Req r, Set<String> ids) {
        for (Conv c : r.store.convs.values())
            if (new LinkedHashSet<>(c.members).equals(ids))
                return c;
        return null;
    }

    private static List<Msg> visible(Conv c, String uid) {
        long cleared = c.clearedUpTo.getOrDefault(uid, 0L);
        List<Msg> l = new ArrayList<>();
        for (Msg m : c.msgs)
            if (m.idx > cleared)
                l.add(m);
        return l;
    }

    private static JSONArray batch(Req r, Conv c, UserRec me, Long from, Long to) throws Exception {
        List<Msg> l = visible(c, me.id);
        JSONArray a = new JSONArray();
        for (int i = l.size() - 1; i >= 0 && a.length() < BATCH; i--)
            if ((from == null || l.get(i).idx > from) && (to == null || l.get(i).idx < to))
                a.put(msgJson(r, l.get(i), true));
        c.lastSeen.put(me.id, System.currentTimeMillis());
        return a;
    }

    /** ConversationPrivee JSON: members with last_timestamp, and the last `last` messages I can see. */
    private static JSONObject convJson(Req r, Conv c, UserRec me, int last) throws Exception {
        JSONArray users = new JSONArray();
        for (String id : c.members) {
            UserRec u = r.store.user(id);
            if (u == null)
                continue;
            JSONObject j = new JSONObject().put("id", u.id).put("pseudo", u.pseudo)
                    .put("last_timestamp", Store.date(c.lastSeen.getOrDefault(id, 0L)));
            if (u.profilePic)
                j.put("pic", "/pics/profile/profile" + u.id + ".jpg");
            users.put(j);
        }
        JSONArray msgs = new JSONArray();
        List<Msg> l = visible(c, me.id);
        for (Msg m : l.subList(Math.max(0, l.size() - last), l.size()))
            msgs.put(msgJson(r, m, true));
        return new JSONObject().put("id", c.id).put("date_update", Store.date(c.updated)).put("users", users).put("messages", msgs);
    }

    /** MessagePrive / MessageChatbox JSON. */
    private static JSONObject msgJson(Req r, Msg m, boolean withIdx) throws Exception {
        UserRec s = r.store.user(m.senderId);
        JSONObject j = new JSONObject().put("content", m.content).put("sender_id", m.senderId).put("date", Store.date(m.date));
        if (s != null)
            j.put("sender_pseudo", s.pseudo);
        if (m.urlPic != null)
            j.put("url_pic", m.urlPic);
        if (withIdx)
            j.put("idx", m.idx);
        return j;
    }
}
