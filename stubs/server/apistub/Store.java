// Stand-in part of the API replacement server (stubs/): its in-memory state, seeded from seed.json
// (users, topics, sites, stories, and the likes, dismissals, comments, shares and reads made on the
// stories). Records are JSON-like maps; the issued tokens and PINs live here.
package apistub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class Store {

    public final List<Map<String, Object>> users;
    public final List<Map<String, Object>> topics;
    public final List<Map<String, Object>> sites;
    public final List<Map<String, Object>> stories;
    /** Page actions and comments: {"user": id, "page": story id, "date": yyyyMMddHHmmss, ...}. */
    public final List<Map<String, Object>> likes;
    public final List<Map<String, Object>> dismissals;
    public final List<Map<String, Object>> comments;
    public final List<Map<String, Object>> shares;
    public final List<Map<String, Object>> reads;
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    private Store(Map<String, Object> seed) {
        users = (List<Map<String, Object>>) seed.get("users");
        topics = (List<Map<String, Object>>) seed.get("topics");
        sites = (List<Map<String, Object>>) seed.get("sites");
        stories = (List<Map<String, Object>>) seed.get("stories");
        likes = listOf(seed, "likes");
        dismissals = listOf(seed, "dismissals");
        comments = listOf(seed, "comments");
        shares = listOf(seed, "shares");
        reads = listOf(seed, "reads");
        for (Map<String, Object> story : stories) completeStory(story);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listOf(Map<String, Object> seed, String key) {
        Object list = seed.get(key);
        return list == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) list;
    }

    /** Fills the keys a seeded story may leave out: its page URL, its short id and its topics. */
    private static void completeStory(Map<String, Object> story) {
        if (!story.containsKey("url")) story.put("url", "https://" + story.get("site") + "/story/" + story.get("id"));
        if (!story.containsKey("shortId")) story.put("shortId", Integer.toString(story.get("id").hashCode() & 0xfffffff, 36));
        if (!story.containsKey("topics")) story.put("topics", new ArrayList<Object>());
    }

    static Store seeded() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new Store(Json.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        }
    }

    /** The server's date format: yyyyMMddHHmmss in UTC. */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String now() {
        return formatDate(new Date());
    }

    public static int intOf(Object number) {
        return ((Number) number).intValue();
    }

    /** Whether a list of numeric ids (a user's "follows") holds this id. */
    public static boolean containsId(Object ids, int id) {
        for (Object o : (List<?>) ids) if (intOf(o) == id) return true;
        return false;
    }

    /** A list kept in a record (a user's "follows", "topics", "sites", "invites"), made empty if missing. */
    @SuppressWarnings("unchecked")
    public static List<Object> listIn(Map<String, Object> record, String key) {
        return (List<Object>) record.computeIfAbsent(key, k -> new ArrayList<Object>());
    }

    public static int idOf(Map<String, Object> record) {
        return intOf(record.get("id"));
    }

    private static Map<String, Object> find(List<Map<String, Object>> records, String key, String value) {
        for (Map<String, Object> r : records) if (value != null && value.equals(String.valueOf(r.get(key)))) return r;
        return null;
    }

    public Map<String, Object> topicBySlug(String slug) {
        return find(topics, "slug", slug);
    }

    public Map<String, Object> topicById(String id) {
        return find(topics, "id", id);
    }

    public Map<String, Object> siteByUrl(String url) {
        return find(sites, "url", url);
    }

    public Map<String, Object> storyById(String id) {
        return find(stories, "id", id);
    }

    public Map<String, Object> storyWhere(String key, String value) {
        return find(stories, key, value);
    }

    /** The record of this user on this story in a list of page actions, or null. */
    public static Map<String, Object> actionOf(List<Map<String, Object>> actions, int userId, String pageId) {
        for (Map<String, Object> a : actions) if (intOf(a.get("user")) == userId && pageId.equals(a.get("page"))) return a;
        return null;
    }

    /** Records a page action once per user and story; returns the record. */
    public static Map<String, Object> addAction(List<Map<String, Object>> actions, int userId, String pageId) {
        Map<String, Object> action = actionOf(actions, userId, pageId);
        if (action == null) {
            action = Json.object("user", (long) userId, "page", pageId, "date", now());
            actions.add(action);
        }
        return action;
    }

    public static void removeAction(List<Map<String, Object>> actions, int userId, String pageId) {
        Map<String, Object> action = actionOf(actions, userId, pageId);
        if (action != null) actions.remove(action);
    }

    /** The ids of the stories this user has an action on in the list. */
    public static List<String> pagesOf(List<Map<String, Object>> actions, int userId) {
        List<String> pages = new ArrayList<>();
        for (Map<String, Object> a : actions) if (intOf(a.get("user")) == userId) pages.add((String) a.get("page"));
        return pages;
    }

    public long newCommentId() {
        long id = 0;
        for (Map<String, Object> c : comments) id = Math.max(id, ((Number) c.get("id")).longValue());
        return id + 1;
    }

    /** A new story for a page URL shared into the app, recommended now; its site joins the sites. */
    public Map<String, Object> addStory(String url, String host, String title, String videoId) {
        int n = stories.size() + 1;
        while (storyById("p" + n) != null) n++;
        if (siteByUrl(host) == null) sites.add(Json.object("url", host, "name", null, "priority", 0L));
        Map<String, Object> story = Json.object("id", "p" + n, "dateRecommended", now(), "site", host,
                "title", title, "extract", null, "topics", new ArrayList<Object>(), "video", videoId, "url", url);
        completeStory(story);
        stories.add(story);
        return story;
    }

    public Map<String, Object> userById(int id) {
        for (Map<String, Object> user : users) if (intOf(user.get("id")) == id) return user;
        return null;
    }

    public Map<String, Object> userWhere(String key, String value) {
        for (Map<String, Object> user : users) if (value != null && !value.isEmpty() && value.equalsIgnoreCase((String) user.get(key))) return user;
        return null;
    }

    /** A new user with an instant username and password, and no name or e-mail address yet. */
    public Map<String, Object> createInstantUser() {
        int id = users.size() + 1;
        while (userById(id) != null) id++;
        String username = "user" + id + "_" + Integer.toString(random.nextInt(1 << 20), 36);
        Map<String, Object> user = Json.object(
                "id", (long) id, "username", username, "name", "",
                "email", "", "password", secret(),
                "location", "", "is_private", false, "has_profile", false, "date_joined", formatDate(new Date()),
                "follows", new ArrayList<Object>(), "topics", new ArrayList<Object>(),
                "sites", new ArrayList<Object>(), "invites", new ArrayList<Object>());
        users.add(user);
        return user;
    }

    /** Issues an access token and a ghost (refresh) token that stay valid while the server runs. */
    public Map<String, Object> issueTokens(Map<String, Object> user) {
        String access = secret();
        String ghost = secret();
        tokens.put(access, user);
        tokens.put(ghost, user);
        return Json.object("access_token", access, "ghost_token", ghost, "token_type", "bearer",
                "username", user.get("username"), "id", user.get("id"));
    }

    public Map<String, Object> userForToken(String token) {
        Map<String, Object> user = tokens.get(token);
        if (user == null) throw new ApiServer.Failure(401, "invalid_token");
        return user;
    }

    /** A one-time PIN for the user with this e-mail address; the real server mails it. */
    public String newPin(String email) {
        String pin = String.format(Locale.ENGLISH, "%04d", random.nextInt(10000));
        pins.put(email.toLowerCase(Locale.ENGLISH), pin);
        System.out.println("[api stub] PIN for " + email + ": " + pin);
        return pin;
    }

    /** The PIN last sent to this address, or null. */
    public String pinFor(String email) {
        return pins.get(email.toLowerCase(Locale.ENGLISH));
    }

    public boolean takePin(String email, String pin) {
        String key = email == null ? "" : email.toLowerCase(Locale.ENGLISH);
        if (pin == null || !pin.equals(pins.get(key))) return false;
        pins.remove(key);
        return true;
    }

    private String secret() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
