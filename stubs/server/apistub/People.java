// Stand-in part of the API replacement server (stubs/): people. Follows, user search, follow and
// invite suggestions (from the users and from the contacts the app uploads), invites and the
// notifications made from other users' likes, skips and comments.
package apistub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class People {

    private People() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

        server.route("GET", "/1/user/(me|\\d+)/follows", true, call -> {
            Map<String, Object> user = userRef(store, call, 1);
            List<Object> following = new ArrayList<>();
            List<Object> followers = new ArrayList<>();
            for (Object id : Store.listIn(user, "follows")) {
                Map<String, Object> followed = store.userById(Store.intOf(id));
                if (followed != null) following.add(Json.object("id", followed.get("id"), "name", followed.get("name")));
            }
            for (Map<String, Object> other : store.users) {
                if (Store.containsId(Store.listIn(other, "follows"), Store.idOf(user))) {
                    followers.add(Json.object("id", other.get("id"), "name", other.get("name")));
                }
            }
            call.reply(Json.object("following", following, "followers", followers));
        });

        server.route("POST", "/1/user/me/follows", true, call -> {
            Map<String, Object> body = call.json();
            Object userId = body.get("userId");
            if (!(userId instanceof Number) || store.userById(Store.intOf(userId)) == null) throw new ApiServer.Failure(404, "unknown_user");
            int id = Store.intOf(userId);
            List<Object> follows = Store.listIn(call.user, "follows");
            if ("follow".equals(body.get("action"))) {
                if (id != Store.idOf(call.user) && !Store.containsId(follows, id)) follows.add((long) id);
            } else if ("unfollow".equals(body.get("action"))) {
                follows.removeIf(o -> Store.intOf(o) == id);
            } else {
                throw new ApiServer.Failure(400, "unknown_action");
            }
            call.reply(Json.object());
        });

        // GET: suggestions from the users alone; POST: the device contacts are matched too.
        server.route("GET", "/1/user/me/suggestions", true, call -> call.reply(suggestions(store, call, null)));
        server.route("POST", "/1/user/me/suggestions", true, call -> {
            Object contacts = call.json().get("contacts");
            call.reply(suggestions(store, call, contacts instanceof List ? (List<?>) contacts : new ArrayList<>()));
        });

        server.route("POST", "/1/user/me/invites", true, call -> {
            Map<String, Object> body = call.json();
            List<Object> invites = Store.listIn(call.user, "invites");
            for (String kind : new String[] {"email", "twitter"}) {
                Object list = body.get(kind);
                if (!(list instanceof List)) continue;
                for (Object o : (List<?>) list) {
                    Map<?, ?> invite = (Map<?, ?>) o;
                    invites.add(Json.object("name", invite.get("name"), "email", invite.get("email"),
                            "screenName", invite.get("screenName"), "date", Store.now()));
                }
            }
            call.reply(Json.object());
        });

        server.route("GET", "/1/user/me/notifications", true, call -> call.reply(Json.object("notifications", notifications(store, call))));
    }

    /** The user a path part names ("me" or an id); unknown ids answer 404. */
    static Map<String, Object> userRef(Store store, ApiServer.Call call, int group) {
        String ref = call.pathPart(group);
        Map<String, Object> user = "me".equals(ref) ? call.user : store.userById(Integer.parseInt(ref));
        if (user == null) throw new ApiServer.Failure(404, "unknown_user");
        return user;
    }

    /** A user object as User.parse reads it, seen by the viewer. */
    static Map<String, Object> userJson(Map<String, Object> viewer, Map<String, Object> user) {
        return Json.object("id", user.get("id"), "name", user.get("name"), "username", user.get("username"),
                "screenName", null, "externalId", null, "source", null, "verified", false, "registered", true,
                "following", Store.containsId(Store.listIn(viewer, "follows"), Store.idOf(user)),
                "isMe", user == viewer, "partial", false);
    }

    /** Users whose username or name holds the query, ignoring case. */
    static Map<String, Object> search(Store store, Map<String, Object> viewer, String q) {
        String needle = q.toLowerCase(Locale.ENGLISH);
        List<Object> users = new ArrayList<>();
        for (Map<String, Object> user : store.users) {
            if (String.valueOf(user.get("username")).toLowerCase(Locale.ENGLISH).contains(needle)
                    || String.valueOf(user.get("name")).toLowerCase(Locale.ENGLISH).contains(needle)) {
                users.add(userJson(viewer, user));
            }
        }
        return Json.object("users", users);
    }

    /**
     * Follow suggestions: users matched by an uploaded contact's e-mail address or phone number
     * first, then the other users with a profile whom the viewer does not follow yet (joined since
     * "since" if given), each with the topics they follow. Invite suggestions: uploaded contacts who
     * are no users and were not invited yet.
     */
    private static Map<String, Object> suggestions(Store store, ApiServer.Call call, List<?> contacts) {
        Map<String, Object> me = call.user;
        String since = call.query().get("since");
        List<Object> follow = new ArrayList<>();
        List<Object> invite = new ArrayList<>();
        List<Map<String, Object>> suggested = new ArrayList<>();
        if (contacts != null) {
            for (Object o : contacts) {
                Map<?, ?> contact = (Map<?, ?>) o;
                List<?> emails = contact.get("emails") instanceof List ? (List<?>) contact.get("emails") : new ArrayList<>();
                List<?> phones = contact.get("phoneNumbers") instanceof List ? (List<?>) contact.get("phoneNumbers") : new ArrayList<>();
                Map<String, Object> user = null;
                String source = null;
                for (Object email : emails) {
                    if (user == null && (user = store.userWhere("email", String.valueOf(email))) != null) source = "suggestion_email";
                }
                for (Object phone : phones) {
                    if (user == null && (user = userByPhone(store, String.valueOf(phone))) != null) source = "suggestion_phone_number";
                }
                String name = contact.get("name") == null ? "" : String.valueOf(contact.get("name"));
                if (user != null) {
                    if (user != me && !suggested.contains(user) && !Store.containsId(Store.listIn(me, "follows"), Store.idOf(user))) {
                        suggested.add(user);
                        follow.add(followSuggestion(store, me, user, source));
                    }
                } else if (!emails.isEmpty() && !invited(me, String.valueOf(emails.get(0)))) {
                    invite.add(Json.object("source", "suggestion_email", "name", name, "email", emails.get(0)));
                } else if (emails.isEmpty() && !phones.isEmpty()) {
                    invite.add(Json.object("source", "suggestion_phone_number", "name", name, "phoneNumber", phones.get(0)));
                }
            }
        }
        for (Map<String, Object> user : store.users) {
            if (user == me || suggested.contains(user) || Store.containsId(Store.listIn(me, "follows"), Store.idOf(user))) continue;
            if (Boolean.FALSE.equals(user.get("has_profile"))) continue;
            if (since != null && String.valueOf(user.get("date_joined")).compareTo(since) < 0) continue;
            follow.add(followSuggestion(store, me, user, "suggestion_lumi"));
        }
        return Json.object("followSuggestions", follow, "inviteSuggestions", invite);
    }

    private static Map<String, Object> followSuggestion(Store store, Map<String, Object> me, Map<String, Object> user, String source) {
        List<Object> topics = new ArrayList<>();
        for (Object slug : Store.listIn(user, "topics")) {
            Map<String, Object> topic = store.topicBySlug((String) slug);
            if (topic != null) topics.add(topic);
        }
        return Json.object("source", source, "user", userJson(me, user), "topics", topics);
    }

    private static Map<String, Object> userByPhone(Store store, String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        for (Map<String, Object> user : store.users) {
            Object own = user.get("phone");
            if (own != null && !digits.isEmpty() && own.toString().replaceAll("[^0-9]", "").equals(digits)) return user;
        }
        return null;
    }

    private static boolean invited(Map<String, Object> me, String email) {
        for (Object invite : Store.listIn(me, "invites")) {
            if (email.equalsIgnoreCase(String.valueOf(((Map<?, ?>) invite).get("email")))) return true;
        }
        return false;
    }

    /**
     * Newest first: other users' likes and skips of stories the user likes, and other users'
     * comments on stories the user likes ("like"), commented on ("comment"), or by users the user
     * follows ("following").
     */
    private static List<Object> notifications(Store store, ApiServer.Call call) {
        int me = Store.idOf(call.user);
        List<String> liked = Store.pagesOf(store.likes, me);
        List<String> commented = Store.pagesOf(store.comments, me);
        List<Map<String, Object>> found = new ArrayList<>();
        for (String type : new String[] {"like", "skip"}) {
            for (Map<String, Object> action : "like".equals(type) ? store.likes : store.dismissals) {
                if (Store.intOf(action.get("user")) != me && liked.contains(action.get("page"))) {
                    addNotification(store, call, found, type, action, null);
                }
            }
        }
        for (Map<String, Object> comment : store.comments) {
            if (Store.intOf(comment.get("user")) == me) continue;
            String source = liked.contains(comment.get("page")) ? "like" : commented.contains(comment.get("page")) ? "comment"
                    : Store.containsId(Store.listIn(call.user, "follows"), Store.intOf(comment.get("user"))) ? "following" : null;
            if (source != null) addNotification(store, call, found, "comment", comment, source);
        }
        found.sort((a, b) -> String.valueOf(b.get("date")).compareTo(String.valueOf(a.get("date"))));
        return new ArrayList<Object>(found.subList(0, Math.min(50, found.size())));
    }

    private static void addNotification(Store store, ApiServer.Call call, List<Map<String, Object>> found,
                                        String type, Map<String, Object> action, String source) {
        Map<String, Object> user = store.userById(Store.intOf(action.get("user")));
        Map<String, Object> story = store.storyById((String) action.get("page"));
        if (user == null || story == null) return;
        Map<String, Object> notification = Json.object("type", type,
                "user", Json.object("id", user.get("id"), "name", user.get("name")), "date", action.get("date"),
                "page", Json.object("id", story.get("id"), "title", story.get("title"), "imageUrl", Stories.imageUrl(call, story)));
        if (source != null) {
            notification.put("comment", action.get("comment"));
            notification.put("source", source);
        }
        found.add(notification);
    }
}
