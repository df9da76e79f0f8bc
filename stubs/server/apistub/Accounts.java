// Stand-in part of the API replacement server (stubs/): sign-up, tokens, PIN recovery, profiles
// (read, edit, attached accounts), personalisation status and usage events.
package apistub;

import java.util.List;
import java.util.Map;

final class Accounts {

    private Accounts() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

        server.route("POST", "/1/user", false, call -> {
            if (!"createInstantUser".equals(call.json().get("action"))) throw new ApiServer.Failure(400, "unknown_action");
            Map<String, Object> user = store.createInstantUser();
            call.reply(Json.object("username", user.get("username"), "emailAddress", user.get("email"),
                    "password", user.get("password")));
        });

        server.route("POST", "/1/token", false, call -> {
            Map<String, String> form = call.form();
            Map<String, Object> user;
            if ("password".equals(form.get("grant_type"))) {
                user = store.userWhere("username", form.get("username"));
                if (user == null) user = store.userWhere("email", form.get("username"));
                if (user == null || !user.get("password").equals(form.get("password"))) throw new ApiServer.Failure(400, "invalid_grant");
            } else if ("pin".equals(form.get("grant_type"))) {
                user = store.userWhere("email", form.get("username"));
                if (user == null || !store.takePin(form.get("username"), form.get("pin"))) throw new ApiServer.Failure(400, "invalid_grant");
            } else {
                throw new ApiServer.Failure(400, "unsupported_grant_type");
            }
            call.reply(store.issueTokens(user));
        });

        server.route("POST", "/1/recoverPin", false, call -> {
            String email = (String) call.json().get("email");
            if (store.userWhere("email", email) == null) throw new ApiServer.Failure(404, "unknown_email");
            store.newPin(email);
            call.reply(Json.object());
        });

        server.route("GET", "/1/user/(me|\\d+)", true, call -> call.reply(profile(People.userRef(store, call, 1), call.user)));

        // By username (the profile) or a search by q (a users list).
        server.route("GET", "/1/user", true, call -> {
            Map<String, String> query = call.query();
            if (query.containsKey("username")) {
                Map<String, Object> user = store.userWhere("username", query.get("username"));
                if (user == null) throw new ApiServer.Failure(404, "unknown_user");
                call.reply(profile(user, call.user));
            } else if (query.containsKey("q")) {
                call.reply(People.search(store, call.user, query.get("q")));
            } else {
                throw new ApiServer.Failure(400, "missing_query");
            }
        });

        server.route("PUT", "/1/user/me", true, call -> {
            Map<String, Object> changes = call.json();
            Object username = changes.get("username");
            if (username != null) {
                if (!String.valueOf(username).matches("^\\w{1,30}$")) throw new ApiServer.Failure(400, "username_invalid");
                Map<String, Object> owner = store.userWhere("username", (String) username);
                if (owner != null && owner != call.user) throw new ApiServer.Failure(400, "username_not_available");
            }
            Map<String, Object> owner = store.userWhere("email", (String) changes.get("email"));
            if (owner != null && owner != call.user) throw new ApiServer.Failure(400, "email_address_not_available");
            for (String key : new String[] {"username", "name", "email", "is_private", "location"}) {
                if (changes.containsKey(key)) call.user.put(key, changes.get(key));
            }
            if (username != null || changes.get("name") != null) call.user.put("has_profile", true);
            call.reply(Json.object());
        });

        // Attached accounts: Twitter, Facebook and the GCM registration.
        server.route("POST", "/1/user/me", true, call -> {
            Map<String, Object> body = call.json();
            Object action = body.get("action");
            if ("attachTwitter".equals(action)) {
                call.user.put("twitter", Json.object("token", body.get("authToken"), "secret", body.get("authTokenSecret")));
                call.reply(Json.object("wasInvited", wasInvited(store, call.user)));
            } else if ("attachFacebook".equals(action)) {
                call.user.put("facebook", body.get("userToken"));
                call.reply(Json.object());
            } else if ("attachGcm".equals(action)) {
                call.user.put("gcm", body.get("registrationToken"));
                call.reply(Json.object());
            } else {
                throw new ApiServer.Failure(400, "unknown_action");
            }
        });

        server.route("GET", "/1/user/me/personalisation", true, call -> call.reply(Json.object("has_personalised_recs",
                !Store.listIn(call.user, "topics").isEmpty() || !Store.listIn(call.user, "sites").isEmpty()
                        || !Store.pagesOf(store.likes, Store.idOf(call.user)).isEmpty())));

        // Usage events: a shared story counts as a share of it, a read one (page_read) as a read
        // adding its readTime to the duration; the others are only accepted.
        server.route("POST", "/1/events", true, call -> {
            Object events = call.json().get("events");
            if (events instanceof List) {
                for (Object event : (List<?>) events) {
                    Map<?, ?> e = (Map<?, ?>) event;
                    if ("page_shared".equals(e.get("type")) && store.storyById((String) e.get("pageId")) != null) {
                        Store.addAction(store.shares, Store.idOf(call.user), (String) e.get("pageId"));
                    }
                    if ("page_read".equals(e.get("type")) && store.storyById((String) e.get("pageId")) != null && e.get("readTime") instanceof Number) {
                        Map<String, Object> read = Store.addAction(store.reads, Store.idOf(call.user), (String) e.get("pageId"));
                        long before = read.get("duration") instanceof Number ? ((Number) read.get("duration")).longValue() : 0;
                        read.put("duration", before + ((Number) e.get("readTime")).longValue());
                    }
                }
            }
            call.reply(Json.object());
        });
    }

    /** Whether another user has invited this one (by e-mail address). */
    private static boolean wasInvited(Store store, Map<String, Object> user) {
        for (Map<String, Object> other : store.users) {
            for (Object invite : Store.listIn(other, "invites")) {
                if (String.valueOf(user.get("email")).equalsIgnoreCase(String.valueOf(((Map<?, ?>) invite).get("email")))) return true;
            }
        }
        return false;
    }

    /** Another user's profile, as the viewer may see it: without their e-mail address. */
    static Map<String, Object> profile(Map<String, Object> user, Map<String, Object> viewer) {
        Map<String, Object> profile = profile(user);
        if (user != viewer) profile.put("email", "");
        return profile;
    }

    /** The profile as ProfileRequest reads it. */
    static Map<String, Object> profile(Map<String, Object> user) {
        return Json.object("id", user.get("id"), "username", user.get("username"), "name", user.get("name"),
                "email", user.get("email"), "web_url", "https://lumi.video/u/" + user.get("username"),
                "has_profile", !Boolean.FALSE.equals(user.get("has_profile")),
                "has_twitter", user.containsKey("twitter"), "has_twitter_write_permission", false,
                "is_private", user.get("is_private"), "location", user.get("location"),
                "date_joined", user.get("date_joined"));
    }
}
