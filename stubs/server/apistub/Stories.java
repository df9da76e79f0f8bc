// Stand-in part of the API replacement server (stubs/): stories. The timelines (personal, topic,
// site, social, likes, digest) paged by items_per_page/page_from, single stories, page actions,
// shared URLs, comments, reactions and likers. Stories go out as the Brick JSON Brick.parse reads.
package apistub;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Stories {

    /** The cursor that tells the client the timeline has ended. */
    static final String END = "End-Of-Timeline";

    private static final Pattern YOUTUBE_ID = Pattern.compile("(?:youtube\\.com/.*[?&]v=|youtu\\.be/)([\\w-]{6,})");

    private Stories() {
    }

    /** A story in a timeline, with the reason (Brick "source" and "sourceValue") it is there. */
    private static final class Pick {
        final Map<String, Object> story;
        final String source;
        final String sourceValue;

        Pick(Map<String, Object> story, String source, String sourceValue) {
            this.story = story;
            this.source = source;
            this.sourceValue = sourceValue;
        }

        String key() {
            return story.get("dateRecommended") + "-" + story.get("id");
        }
    }

    static void register(ApiServer server) {
        Store store = server.store;

        // want_more=true fills the personal timeline with the other stories ("trending").
        server.route("GET", "/1/timeline", true, call -> page(store, call,
                personal(store, call.user, "true".equals(call.query().get("want_more"))), 20, false));

        server.route("GET", "/1/timeline/topic/([^/]+)", true, call -> {
            Map<String, Object> topic = store.topicBySlug(call.pathPart(1));
            if (topic == null) throw new ApiServer.Failure(404, "unknown_topic");
            List<Pick> picks = new ArrayList<>();
            for (Map<String, Object> story : visible(store, call.user)) {
                if (Store.listIn(story, "topics").contains(topic.get("slug"))) picks.add(new Pick(story, "personal_topic", (String) topic.get("id")));
            }
            page(store, call, picks, 20, false);
        });

        server.route("GET", "/1/timeline/site/(.+)", true, call -> {
            Map<String, Object> site = store.siteByUrl(call.pathPart(1));
            if (site == null) throw new ApiServer.Failure(404, "unknown_site");
            List<Pick> picks = new ArrayList<>();
            for (Map<String, Object> story : visible(store, call.user)) {
                if (site.get("url").equals(story.get("site"))) picks.add(new Pick(story, "personal_site", (String) site.get("url")));
            }
            page(store, call, picks, 20, false);
        });

        // Stories liked or shared by the users one follows (onlyShowMe=true: by oneself), with reactions.
        server.route("GET", "/1/timeline/social", true, call -> {
            boolean onlyMe = "true".equals(call.query().get("onlyShowMe"));
            List<Pick> picks = new ArrayList<>();
            for (Map<String, Object> story : visible(store, call.user)) {
                boolean pick = false;
                for (Map<String, Object> action : actionsOn(store, story)) {
                    int user = Store.intOf(action.get("user"));
                    pick |= onlyMe ? user == Store.idOf(call.user) : Store.containsId(Store.listIn(call.user, "follows"), user);
                }
                if (pick) picks.add(new Pick(story, "social", null));
            }
            page(store, call, picks, 20, true);
        });

        server.route("GET", "/1/timeline/likes/(me|\\d+)", true, call -> {
            List<String> liked = Store.pagesOf(store.likes, Store.idOf(People.userRef(store, call, 1)));
            List<Pick> picks = new ArrayList<>();
            for (Map<String, Object> story : store.stories) if (liked.contains(story.get("id"))) picks.add(new Pick(story, null, null));
            page(store, call, picks, 20, false);
        });

        // The personal stories not read or liked yet; without any, the other stories.
        server.route("GET", "/1/user/me/digest", true, call -> {
            int me = Store.idOf(call.user);
            List<Pick> picks = new ArrayList<>();
            for (boolean wantMore : new boolean[] {false, true}) {
                if (!picks.isEmpty()) break;
                for (Pick pick : personal(store, call.user, wantMore)) {
                    String id = (String) pick.story.get("id");
                    if (Store.actionOf(store.reads, me, id) == null && Store.actionOf(store.likes, me, id) == null) picks.add(pick);
                }
            }
            page(store, call, picks, 10, true);
        });

        server.route("GET", "/1/page/([^/]+)", true, call -> call.reply(brick(store, call, storyRef(store, call), null, null, false)));

        server.route("GET", "/1/page", true, call -> {
            Map<String, Object> story = store.storyWhere("shortId", call.query().get("shortId"));
            if (story == null) throw new ApiServer.Failure(404, "unknown_page");
            call.reply(brick(store, call, story, null, null, false));
        });

        // like / unlike / dismiss / read; a dismissed story leaves the user's timelines.
        server.route("POST", "/1/page/([^/]+)", true, call -> {
            String id = (String) storyRef(store, call).get("id");
            Map<String, Object> body = call.json();
            int me = Store.idOf(call.user);
            Object action = body.get("action");
            if ("like".equals(action)) {
                Store.removeAction(store.dismissals, me, id);
                Store.addAction(store.likes, me, id);
            } else if ("unlike".equals(action)) {
                Store.removeAction(store.likes, me, id);
            } else if ("dismiss".equals(action)) {
                Store.removeAction(store.likes, me, id);
                Store.addAction(store.dismissals, me, id);
            } else if ("read".equals(action)) {
                Map<String, Object> read = Store.addAction(store.reads, me, id);
                long before = read.get("duration") instanceof Number ? ((Number) read.get("duration")).longValue() : 0;
                if (body.get("duration") instanceof Number) read.put("duration", before + ((Number) body.get("duration")).longValue());
            } else {
                throw new ApiServer.Failure(400, "unknown_action");
            }
            call.reply(Json.object());
        });

        // Shares a URL: a new story for it (or the story already there), shared by the user; 400 when
        // this user has shared it before, 422 for a URL that cannot be taken.
        server.route("POST", "/1/page", true, call -> {
            Map<String, Object> body = call.json();
            if (!"share".equals(body.get("action"))) throw new ApiServer.Failure(400, "unknown_action");
            String url = String.valueOf(body.get("url"));
            Map<String, Object> story = store.storyWhere("url", url);
            if (story == null) {
                URI uri;
                try {
                    uri = new URI(url);
                } catch (java.net.URISyntaxException e) {
                    throw new ApiServer.Failure(422, "invalid_url");
                }
                if (uri.getHost() == null || !String.valueOf(uri.getScheme()).startsWith("http")) throw new ApiServer.Failure(422, "invalid_url");
                String host = uri.getHost().toLowerCase(Locale.ENGLISH).replaceFirst("^www\\.", "");
                Matcher video = YOUTUBE_ID.matcher(url);
                String videoId = video.find() ? video.group(1) : null;
                story = store.addStory(url, host, videoId != null ? "Video " + videoId : titleOf(uri), videoId);
            }
            if (Store.actionOf(store.shares, Store.idOf(call.user), (String) story.get("id")) != null) throw new ApiServer.Failure(400, "already_shared");
            Store.addAction(store.shares, Store.idOf(call.user), (String) story.get("id"));
            call.reply(Json.object("id", story.get("id"), "shortId", story.get("shortId")));
        });

        server.route("GET", "/1/page/([^/]+)/comments", true, call -> {
            String id = (String) storyRef(store, call).get("id");
            List<Object> comments = new ArrayList<>();
            for (Map<String, Object> comment : store.comments) {
                Map<String, Object> user = store.userById(Store.intOf(comment.get("user")));
                if (!id.equals(comment.get("page")) || user == null) continue;
                comments.add(Json.object("id", comment.get("id"), "comment", comment.get("comment"), "date", comment.get("date"),
                        "user", Json.object("id", user.get("id"), "name", user.get("name"))));
            }
            call.reply(Json.object("comments", comments));
        });

        // comment (a new comment by the user) or delete (one of the user's own comments, by id).
        server.route("POST", "/1/page/([^/]+)/comments", true, call -> {
            String id = (String) storyRef(store, call).get("id");
            Map<String, Object> body = call.json();
            if ("comment".equals(body.get("action"))) {
                Object text = body.get("comment");
                if (text == null || text.toString().trim().isEmpty()) throw new ApiServer.Failure(400, "empty_comment");
                store.comments.add(Json.object("id", store.newCommentId(), "page", id, "user", (long) Store.idOf(call.user),
                        "comment", text.toString(), "date", Store.now()));
            } else if ("delete".equals(body.get("action"))) {
                Map<String, Object> found = null;
                for (Map<String, Object> c : store.comments) {
                    if (id.equals(c.get("page")) && body.get("id") instanceof Number && Store.intOf(c.get("id")) == Store.intOf(body.get("id"))) found = c;
                }
                if (found == null) throw new ApiServer.Failure(404, "unknown_comment");
                if (Store.intOf(found.get("user")) != Store.idOf(call.user)) throw new ApiServer.Failure(403, "not_your_comment");
                store.comments.remove(found);
            } else {
                throw new ApiServer.Failure(400, "unknown_action");
            }
            call.reply(Json.object());
        });

        server.route("GET", "/1/page/([^/]+)/reactions", true, call -> {
            Map<String, Object> story = storyRef(store, call);
            String id = (String) story.get("id");
            int comments = 0;
            for (Map<String, Object> c : store.comments) if (id.equals(c.get("page"))) comments++;
            call.reply(Json.object("globalLikeCount", count(store.likes, id), "shareCount", count(store.shares, id),
                    "globalCommentCount", comments, "reactions", reactions(store, call.user, story)));
        });

        server.route("GET", "/1/page/([^/]+)/likes", true, call -> {
            String id = (String) storyRef(store, call).get("id");
            List<Object> users = new ArrayList<>();
            for (Map<String, Object> like : store.likes) {
                Map<String, Object> user = store.userById(Store.intOf(like.get("user")));
                if (id.equals(like.get("page")) && user != null) users.add(People.userJson(call.user, user));
            }
            call.reply(Json.object("users", users));
        });
    }

    private static Map<String, Object> storyRef(Store store, ApiServer.Call call) {
        Map<String, Object> story = store.storyById(call.pathPart(1));
        if (story == null) throw new ApiServer.Failure(404, "unknown_page");
        return story;
    }

    /** The stories the user has not dismissed. */
    private static List<Map<String, Object>> visible(Store store, Map<String, Object> user) {
        List<String> dismissed = Store.pagesOf(store.dismissals, Store.idOf(user));
        List<Map<String, Object>> stories = new ArrayList<>();
        for (Map<String, Object> story : store.stories) if (!dismissed.contains(story.get("id"))) stories.add(story);
        return stories;
    }

    /** The likes and shares made on a story. */
    private static List<Map<String, Object>> actionsOn(Store store, Map<String, Object> story) {
        List<Map<String, Object>> actions = new ArrayList<>();
        for (Map<String, Object> a : store.likes) if (story.get("id").equals(a.get("page"))) actions.add(a);
        for (Map<String, Object> a : store.shares) if (story.get("id").equals(a.get("page"))) actions.add(a);
        return actions;
    }

    /**
     * The user's timeline: stories the user shared, on followed topics or sites, or liked or shared
     * by followed users; with wantMore also every other story the user has not dismissed.
     */
    private static List<Pick> personal(Store store, Map<String, Object> user, boolean wantMore) {
        int me = Store.idOf(user);
        List<Pick> picks = new ArrayList<>();
        for (Map<String, Object> story : visible(store, user)) {
            String id = (String) story.get("id");
            Pick pick = null;
            if (Store.actionOf(store.shares, me, id) != null) pick = new Pick(story, "shared", null);
            for (Object slug : Store.listIn(story, "topics")) {
                Map<String, Object> topic = store.topicBySlug((String) slug);
                if (pick == null && topic != null && Store.listIn(user, "topics").contains(slug)) pick = new Pick(story, "personal_topic", (String) topic.get("id"));
            }
            if (pick == null && Store.listIn(user, "sites").contains(story.get("site"))) pick = new Pick(story, "personal_site", (String) story.get("site"));
            for (Map<String, Object> action : actionsOn(store, story)) {
                if (pick == null && Store.containsId(Store.listIn(user, "follows"), Store.intOf(action.get("user")))) pick = new Pick(story, "social", null);
            }
            if (pick == null && wantMore) pick = new Pick(story, "trending", null);
            if (pick != null) picks.add(pick);
        }
        return picks;
    }

    /**
     * Answers one page of a timeline: newest first, items_per_page at most, only stories with a video
     * when video_only=true, and only those older than page_from (the "dateRecommended-id" key of the
     * last story of the previous page). nextPage is the key of this page's last story, or
     * "End-Of-Timeline" once a page comes out empty.
     */
    private static void page(Store store, ApiServer.Call call, List<Pick> picks, int defaultSize, boolean withReactions) throws java.io.IOException {
        Map<String, String> query = call.query();
        boolean videoOnly = "true".equals(query.get("video_only"));
        int size = query.containsKey("items_per_page") ? Integer.parseInt(query.get("items_per_page")) : defaultSize;
        String from = query.get("page_from");
        picks.sort((a, b) -> b.key().compareTo(a.key()));
        List<Object> bricks = new ArrayList<>();
        String last = null;
        for (Pick pick : picks) {
            if (END.equals(from) || bricks.size() >= size) break;
            if (videoOnly && pick.story.get("video") == null) continue;
            if (from != null && pick.key().compareTo(from) >= 0) continue;
            bricks.add(brick(store, call, pick.story, pick.source, pick.sourceValue, withReactions));
            last = pick.key();
        }
        call.reply(Json.object("bricks", bricks, "nextPage", last == null ? END : last, "experiment", null));
    }

    /** A story as Brick.parse reads it. */
    static Map<String, Object> brick(Store store, ApiServer.Call call, Map<String, Object> story, String source,
                                     String sourceValue, boolean withReactions) {
        Map<String, Object> site = store.siteByUrl((String) story.get("site"));
        List<Object> topics = new ArrayList<>();
        for (Object slug : Store.listIn(story, "topics")) {
            Map<String, Object> topic = store.topicBySlug((String) slug);
            if (topic != null) topics.add(topic);
        }
        List<Object> videos = new ArrayList<>();
        Object video = story.get("video");
        if (video != null) {
            videos.add(Json.object("videoUrl", "https://www.youtube.com/watch?v=" + video, "videoSource", "youtube",
                    "videoSourceId", video, "title", story.get("title"),
                    "imageUrl", call.base() + "/1/image/video/" + video + "?format=png"));
        }
        List<Object> images = new ArrayList<>();
        images.add(Json.object("url", imageUrl(call, story), "inBodyHtml", false));
        Object extract = story.get("extract");
        Map<String, Object> brick = Json.object("id", story.get("id"), "dateRecommended", story.get("dateRecommended"),
                "site", story.get("site"), "siteName", site == null ? null : site.get("name"),
                "url", story.get("url"), "ampUrl", null, "lumiUrl", "https://lumi.video/p/" + story.get("shortId"),
                "title", story.get("title"), "extract", extract,
                "bodyHtml", "<h1>" + escape(story.get("title")) + "</h1>" + (extract == null ? "" : "<p>" + escape(extract) + "</p>"),
                "topics", topics, "source", source, "sourceValue", sourceValue, "videos", videos, "images", images,
                "globalLikeCount", count(store.likes, (String) story.get("id")));
        if (withReactions) brick.put("reactions", reactions(store, call.user, story));
        return brick;
    }

    /** The story's image; it already has a query, so the client can append "&width=..&height=..". */
    static String imageUrl(ApiServer.Call call, Map<String, Object> story) {
        return call.base() + "/1/image/page/" + story.get("id") + "?format=png";
    }

    /** Every user's like ("like") and dismissal ("skip") of the story. */
    private static List<Object> reactions(Store store, Map<String, Object> viewer, Map<String, Object> story) {
        List<Object> reactions = new ArrayList<>();
        for (String action : new String[] {"like", "skip"}) {
            for (Map<String, Object> a : "like".equals(action) ? store.likes : store.dismissals) {
                Map<String, Object> user = store.userById(Store.intOf(a.get("user")));
                if (story.get("id").equals(a.get("page")) && user != null) {
                    reactions.add(Json.object("user", People.userJson(viewer, user), "action", action, "twitterId", null));
                }
            }
        }
        return reactions;
    }

    private static int count(List<Map<String, Object>> actions, String pageId) {
        int n = 0;
        for (Map<String, Object> a : actions) if (pageId.equals(a.get("page"))) n++;
        return n;
    }

    /** A title for a shared page: its last path segment in words, else its host. */
    private static String titleOf(URI uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
        String last = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.[a-zA-Z]+$", "").replaceAll("[-_+]+", " ").trim();
        if (last.isEmpty()) return uri.getHost();
        return Character.toUpperCase(last.charAt(0)) + last.substring(1);
    }

    private static String escape(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
