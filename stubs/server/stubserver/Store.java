package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory state of the back-end stand-in (see ProxServer). Every request runs on the server's
 * single dispatcher thread, so the plain public collections need no locking. Handler files may add
 * their own maps in their own classes and reach users, tokens, notifications and tags here.
 */
public class Store {

    /** One account. Sets hold user ids; loc is {lng, lat} (last position the user sent), or null. */
    public static class UserRec {
        public String id, email, hash, pseudo, bio, lang = "fr";
        public boolean enabled;             // set by the activation link the register mail carries
        public long bannedUntil;            // ms since epoch; login and calls refused before it
        public boolean premium, certified, profilePic, covPic;
        public double[] loc;
        public int prefDistance = 20000, niveauNotifs = 0;
        public Set<String> tags = new LinkedHashSet<>();      // followed tags (favored_tags)
        public Set<String> follows = new LinkedHashSet<>();   // users this one follows
        public Set<String> blocks = new LinkedHashSet<>();    // users this one blocked
        public Map<String, String> devices = new LinkedHashMap<>(); // device uuid -> push token
        public List<String> reports = new ArrayList<>();      // report reasons waiting for moderation
        public long created = System.currentTimeMillis();

        public boolean banned() {
            return bannedUntil > System.currentTimeMillis();
        }
    }

    public static class Notif {
        public String id, userId, type, targetId, message;
        public long date = System.currentTimeMillis();
    }

    /** A message of the country chatbox, or of a private conversation (idx numbers it there). */
    public static class Msg {
        public String senderId, content, urlPic;
        public long idx, date = System.currentTimeMillis();
    }

    /** A private conversation: members, messages in order, and per member the idx it was cleared up to. */
    public static class Conv {
        public String id;
        public List<String> members = new ArrayList<>();
        public List<Msg> msgs = new ArrayList<>();
        public Map<String, Long> clearedUpTo = new LinkedHashMap<>();
        public Map<String, Long> lastSeen = new LinkedHashMap<>();   // member -> date it last read
        public long updated = System.currentTimeMillis();
    }

    /** A mail the real service would send (activation, password reset, e-mail change): kept here. */
    public static class Mail {
        public String to, subject, link;
    }

    /** Lets another handler file add keys to every User JSON (e.g. nb_pubs, last_pub, nb_acts). */
    public interface UserExtra {
        void fill(UserRec u, UserRec viewer, JSONObject json) throws Exception;
    }

    public final Set<String> adminEmails = new HashSet<>();
    public final Map<String, UserRec> users = new LinkedHashMap<>();     // id -> account
    public final Map<String, String> tokens = new LinkedHashMap<>();     // token -> user id
    public final List<Notif> notifs = new ArrayList<>();
    public final Map<String, Integer> tagUses = new LinkedHashMap<>();   // tag -> times used in content
    public final Map<String, String> tagIds = new LinkedHashMap<>();     // tag -> id
    public final Map<String, byte[]> files = new LinkedHashMap<>();      // served path -> bytes
    public final Map<String, String> uploads = new LinkedHashMap<>();    // upload id -> served path
    public final Map<String, List<Msg>> chatbox = new LinkedHashMap<>(); // country -> messages
    public final Map<String, Conv> convs = new LinkedHashMap<>();
    public final List<Mail> mails = new ArrayList<>();
    public final Map<String, String[]> mailKeys = new LinkedHashMap<>(); // link key -> {kind, user id, value}
    public final List<UserExtra> userExtras = new ArrayList<>();
    private long lastId = 0;

    public synchronized String newId() {
        return String.valueOf(++lastId);
    }

    public UserRec user(String id) {
        return id == null ? null : users.get(id);
    }

    public UserRec userByEmail(String email) {
        for (UserRec u : users.values())
            if (u.email.equalsIgnoreCase(email))
                return u;
        return null;
    }

    public boolean isAdmin(UserRec u) {
        return u != null && adminEmails.contains(u.email.toLowerCase());
    }

    /** Adds an unread notification for userId; type is one the client knows (mp, pub, com, user, ...). */
    public Notif notify(String userId, String type, String targetId, String message) {
        if (user(userId) == null)
            return null;
        Notif n = new Notif();
        n.id = newId();
        n.userId = userId;
        n.type = type;
        n.targetId = targetId;
        n.message = message;
        notifs.add(n);
        return n;
    }

    /** Text in the user's language (fr or en). */
    public static String txt(UserRec u, String fr, String en) {
        return u != null && "en".equals(u.lang) ? en : fr;
    }

    /** Counts one use of a tag in a publication/story, so it can come out as popular. */
    public void useTag(String tag) {
        tagId(tag);
        tagUses.put(tag.toLowerCase(), tagUses.getOrDefault(tag.toLowerCase(), 0) + 1);
    }

    /** Id of a tag, created at first sight. */
    public String tagId(String tag) {
        return tagIds.computeIfAbsent(tag.toLowerCase(), k -> newId());
    }

    // ---- positions and distances ----

    /** "lng#lat" -> {lng, lat}, or null. */
    public static double[] parseLoc(String s) {
        if (s == null)
            return null;
        String[] p = s.split("#");
        try {
            return p.length == 2 ? new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) } : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Metres between two {lng, lat} points (haversine); MAX_VALUE when one is unknown. */
    public static double distance(double[] a, double[] b) {
        if (a == null || b == null)
            return Double.MAX_VALUE;
        double dLat = Math.toRadians(b[1] - a[1]), dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    /**
     * [lng, lat] as JSON. The client casts each entry to Double, and org.json writes 2.0 as "2",
     * which reads back as an Integer; a whole value is therefore nudged by 1e-9 degree.
     */
    public static JSONArray locJson(double[] loc) {
        JSONArray a = new JSONArray();
        for (double v : loc) {
            try {
                a.put(v == Math.rint(v) ? v + 1e-9 : v);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        return a;
    }

    // ---- dates: "yyyy-MM-dd HH:mm:ss" in UTC both ways ----

    public static String date(long ms) {
        return fmt().format(new Date(ms));
    }

    /** Parses a wire date; null when absent or malformed. */
    public static Long parseDate(String s) {
        try {
            return s == null ? null : fmt().parse(s).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    private static SimpleDateFormat fmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    // ---- JSON of a user, as User(JSONObject) reads it ----

    /**
     * A user seen by viewer (null for an anonymous caller). The own profile also carries email,
     * prefs, followed tags, counts, adm (only for the start options' accounts), to_reg and insc_ok.
     * Presence-only flags are left out when false.
     */
    public JSONObject userJson(UserRec u, UserRec viewer) {
        try {
            JSONObject j = new JSONObject();
            j.put("id", u.id);
            j.put("pseudo", u.pseudo);
            if (u.bio != null)
                j.put("bio", u.bio);
            if (u.loc != null)
                j.put("loc", locJson(u.loc));
            if (u.profilePic)
                j.put("profile_pic", 1);
            if (u.covPic)
                j.put("cov_pic", 1);
            if (u.certified)
                j.put("cert", 1);
            j.put("flwing", u.follows.size());
            j.put("flwed", followers(u.id).size());
            if (!u.reports.isEmpty())
                j.put("signalements", new JSONArray(u.reports));
            boolean own = viewer != null && viewer.id.equals(u.id);
            if (own) {
                j.put("email", u.email);
                j.put("favored_tags", new JSONArray(u.tags));
                j.put("prefs", new JSONObject().put("distance", u.prefDistance).put("niveau_notifs", u.niveauNotifs));
                if (isAdmin(u))
                    j.put("adm", 1);
                if (u.devices.isEmpty())
                    j.put("to_reg", 1);
                if (!u.tags.isEmpty())
                    j.put("insc_ok", 1);
            } else if (viewer != null) {
                j.put("is_your_friend", viewer.follows.contains(u.id) ? 1 : 0);
            }
            for (UserExtra x : userExtras)
                x.fill(u, viewer, j);
            return j;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ids of the users following userId. */
    public List<String> followers(String userId) {
        List<String> l = new ArrayList<>();
        for (UserRec o : users.values())
            if (o.follows.contains(userId))
                l.add(o.id);
        return l;
    }

    /** Whether a blocked b. */
    public boolean blocks(String a, String b) {
        UserRec ua = user(a);
        return ua != null && ua.blocks.contains(b);
    }

    /** Served path of an uploaded picture given as the "id#path" param, or null if unknown. */
    public String picPath(String picParam) {
        if (picParam == null)
            return null;
        String id = picParam.split("#", 2)[0];
        return uploads.get(id);
    }
}
