// Stand-in part of the API replacement server (stubs/): its in-memory state, seeded from seed.json
// (users, topics, sites, stories). Records are JSON-like maps; the issued tokens and PINs live here.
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
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    private Store(Map<String, Object> seed) {
        users = (List<Map<String, Object>>) seed.get("users");
        topics = (List<Map<String, Object>>) seed.get("topics");
        sites = (List<Map<String, Object>>) seed.get("sites");
        stories = (List<Map<String, Object>>) seed.get("stories");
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

    public static int intOf(Object number) {
        return ((Number) number).intValue();
    }

    public Map<String, Object> userById(int id) {
        for (Map<String, Object> user : users) if (intOf(user.get("id")) == id) return user;
        return null;
    }

    public Map<String, Object> userWhere(String key, String value) {
        for (Map<String, Object> user : users) if (value != null && value.equalsIgnoreCase((String) user.get(key))) return user;
        return null;
    }

    /** A new user with an instant username, e-mail address and password. */
    public Map<String, Object> createInstantUser() {
        int id = users.size() + 1;
        while (userById(id) != null) id++;
        String username = "user" + id + "_" + Integer.toString(random.nextInt(1 << 20), 36);
        Map<String, Object> user = Json.object(
                "id", (long) id, "username", username, "name", username,
                "email", username + "@instant.lumi.invalid", "password", secret(),
                "location", "", "is_private", false, "has_profile", false, "date_joined", formatDate(new Date()),
                "follows", new ArrayList<Object>(), "topics", new ArrayList<Object>(),
                "sites", new ArrayList<Object>(), "likes", new ArrayList<Object>());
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
