// Stand-in part of the API replacement server (stubs/): interests. The user's topics and sites,
// popular and searched topics and sites, following and unfollowing them.
package apistub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Interests {

    private Interests() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

        // The user's interests: the followed topics and sites and those of the stories the user read
        // or liked, each with "priority" = milliseconds read on its stories (the dashboard shows it
        // as time spent and suggests the ones not followed). readDuration: milliseconds read in all;
        // readCountMonth: stories read in the last 30 days.
        server.route("GET", "/1/user/me/interests", true, call -> {
            long millis = 0;
            int month = 0;
            String monthAgo = Store.formatDate(new java.util.Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000));
            Map<String, Long> topicMillis = new LinkedHashMap<>();
            Map<String, Long> siteMillis = new LinkedHashMap<>();
            for (Object slug : Store.listIn(call.user, "topics")) topicMillis.put((String) slug, 0L);
            for (Object url : Store.listIn(call.user, "sites")) siteMillis.put((String) url, 0L);
            List<Map<String, Object>> actions = new ArrayList<>(store.reads);
            actions.addAll(store.likes);
            for (int i = 0; i < actions.size(); i++) {
                Map<String, Object> action = actions.get(i);
                Map<String, Object> story = store.storyById((String) action.get("page"));
                if (Store.intOf(action.get("user")) != Store.idOf(call.user) || story == null) continue;
                long duration = action.get("duration") instanceof Number ? ((Number) action.get("duration")).longValue() : 0;
                if (i < store.reads.size()) {
                    millis += duration;
                    if (String.valueOf(action.get("date")).compareTo(monthAgo) >= 0) month++;
                }
                for (Object slug : Store.listIn(story, "topics")) topicMillis.merge((String) slug, duration, Long::sum);
                siteMillis.merge((String) story.get("site"), duration, Long::sum);
            }
            call.reply(Json.object("topics", withMillis(topicMillis, store::topicBySlug), "sites", withMillis(siteMillis, store::siteByUrl),
                    "readDuration", (int) millis, "readCountMonth", month));
        });

        server.route("GET", "/1/user/me/topics", true, call -> call.reply(Json.object("topics", myTopics(store, call.user))));
        server.route("GET", "/1/user/me/sites", true, call -> call.reply(Json.object("sites", mySites(store, call.user))));

        server.route("GET", "/1/topic", true, call -> call.reply(Json.object("topics", list(store, store.topics, call, "slug"))));
        server.route("GET", "/1/site", true, call -> call.reply(Json.object("sites", list(store, store.sites, call, "url"))));

        // The topics are sent by id and kept by slug; the sites are sent and kept by URL.
        server.route("POST", "/1/user/me/topics", true, call -> {
            Map<String, Object> body = call.json();
            List<Object> slugs = new ArrayList<>();
            for (Object id : items(body, "topics")) {
                Map<String, Object> topic = store.topicById(String.valueOf(id));
                if (topic == null) throw new ApiServer.Failure(404, "unknown_topic");
                slugs.add(topic.get("slug"));
            }
            follow(call.user, "topics", body.get("action"), slugs);
            call.reply(Json.object());
        });

        server.route("POST", "/1/user/me/sites", true, call -> {
            Map<String, Object> body = call.json();
            List<Object> urls = new ArrayList<>();
            for (Object url : items(body, "sites")) {
                if (store.siteByUrl(String.valueOf(url)) == null) throw new ApiServer.Failure(404, "unknown_site");
                urls.add(String.valueOf(url));
            }
            follow(call.user, "sites", body.get("action"), urls);
            call.reply(Json.object());
        });
    }

    private static List<?> items(Map<String, Object> body, String key) {
        if (!(body.get(key) instanceof List)) throw new ApiServer.Failure(400, "missing_" + key);
        return (List<?>) body.get(key);
    }

    private static void follow(Map<String, Object> user, String key, Object action, List<Object> items) {
        List<Object> followed = Store.listIn(user, key);
        if ("follow".equals(action)) {
            for (Object item : items) if (!followed.contains(item)) followed.add(item);
        } else if ("unfollow".equals(action)) {
            followed.removeAll(items);
        } else {
            throw new ApiServer.Failure(400, "unknown_action");
        }
    }

    /** The topics or sites with these keys, each a copy whose "priority" is its milliseconds read. */
    private static List<Object> withMillis(Map<String, Long> millis, java.util.function.Function<String, Map<String, Object>> byKey) {
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Long> entry : millis.entrySet()) {
            Map<String, Object> item = byKey.apply(entry.getKey());
            if (item == null) continue;
            Map<String, Object> copy = new LinkedHashMap<>(item);
            copy.put("priority", entry.getValue());
            items.add(copy);
        }
        return items;
    }

    static List<Object> myTopics(Store store, Map<String, Object> user) {
        List<Object> topics = new ArrayList<>();
        for (Object slug : Store.listIn(user, "topics")) {
            Map<String, Object> topic = store.topicBySlug((String) slug);
            if (topic != null) topics.add(topic);
        }
        return topics;
    }

    static List<Object> mySites(Store store, Map<String, Object> user) {
        List<Object> sites = new ArrayList<>();
        for (Object url : Store.listIn(user, "sites")) {
            Map<String, Object> site = store.siteByUrl((String) url);
            if (site != null) sites.add(site);
        }
        return sites;
    }

    /**
     * Topics or sites by priority, highest first: those whose name or key (slug, URL) holds q, only
     * those with a video story when video_only=true, at most max_items.
     */
    private static List<Object> list(Store store, List<Map<String, Object>> items, ApiServer.Call call, String key) {
        Map<String, String> query = call.query();
        String q = query.get("q") == null ? null : query.get("q").toLowerCase(Locale.ENGLISH);
        boolean videoOnly = "true".equals(query.get("video_only"));
        int max = query.containsKey("max_items") ? Integer.parseInt(query.get("max_items")) : Integer.MAX_VALUE;
        List<Map<String, Object>> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> Integer.compare(priority(b), priority(a)));
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> item : sorted) {
            if (result.size() >= max) break;
            if (q != null && !String.valueOf(item.get("name")).toLowerCase(Locale.ENGLISH).contains(q)
                    && !String.valueOf(item.get(key)).toLowerCase(Locale.ENGLISH).contains(q)) continue;
            if (videoOnly && !hasVideoStory(store, item, key)) continue;
            result.add(item);
        }
        return result;
    }

    private static int priority(Map<String, Object> item) {
        return item.get("priority") instanceof Number ? Store.intOf(item.get("priority")) : 0;
    }

    private static boolean hasVideoStory(Store store, Map<String, Object> item, String key) {
        for (Map<String, Object> story : store.stories) {
            if (story.get("video") == null) continue;
            if ("slug".equals(key) ? Store.listIn(story, "topics").contains(item.get("slug")) : item.get("url").equals(story.get("site"))) return true;
        }
        return false;
    }
}
