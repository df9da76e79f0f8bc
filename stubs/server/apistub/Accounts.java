// Stand-in part of the API replacement server (stubs/): sign-up, tokens, PIN recovery and profiles.
package apistub;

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

        server.route("GET", "/1/user/me", true, call -> call.reply(profile(call.user)));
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
