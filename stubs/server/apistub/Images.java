// Stand-in part of the API replacement server (stubs/): images. Site and topic logos, story and
// video images and avatars are small PNGs of one colour per item, made with javax.imageio; an
// uploaded avatar is answered as uploaded.
package apistub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class Images {

    private static final Map<String, byte[]> made = new HashMap<>();

    private Images() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

        server.route("GET", "/1/site/(.+)/logo", false, call -> {
            if (store.siteByUrl(call.pathPart(1)) == null) throw new ApiServer.Failure(404, "unknown_site");
            call.reply(png("site:" + call.pathPart(1), 64, 64), "image/png");
        });

        server.route("GET", "/1/topic/([^/]+)/logo", false, call -> {
            if (store.topicBySlug(call.pathPart(1)) == null) throw new ApiServer.Failure(404, "unknown_topic");
            call.reply(png("topic:" + call.pathPart(1), 64, 64), "image/png");
        });

        // Story (page) and video images, at the width and height the client appends, if any.
        server.route("GET", "/1/image/(page|video)/([^/]+)", false, call -> {
            String kind = call.pathPart(1);
            String id = call.pathPart(2);
            if (store.storyWhere("page".equals(kind) ? "id" : "video", id) == null) throw new ApiServer.Failure(404, "unknown_image");
            Map<String, String> query = call.query();
            call.reply(png(kind + ":" + id, size(query.get("width"), 160), size(query.get("height"), 112)), "image/png");
        });

        server.route("GET", "/1/user/me/avatar", true, call -> call.reply(avatar(call.user), "image/png"));

        server.route("GET", "/1/user/(\\d+)/avatar", false, call -> {
            Map<String, Object> user = store.userById(Integer.parseInt(call.pathPart(1)));
            if (user == null) throw new ApiServer.Failure(404, "unknown_user");
            call.reply(avatar(user), "image/png");
        });

        server.route("GET", "/1/twitterUser/([^/]+)/avatar", false,
                call -> call.reply(png("twitter:" + call.pathPart(1).toLowerCase(java.util.Locale.ENGLISH), 64, 64), "image/png"));

        server.route("PUT", "/1/user/me/avatar", true, call -> {
            byte[] image = call.bodyBytes();
            if (image.length == 0) throw new ApiServer.Failure(400, "empty_image");
            call.user.put("avatar", image);
            call.reply(Json.object());
        });
    }

    private static byte[] avatar(Map<String, Object> user) throws IOException {
        Object uploaded = user.get("avatar");
        return uploaded instanceof byte[] ? (byte[]) uploaded : png("user:" + user.get("id"), 64, 64);
    }

    private static int size(String value, int fallback) {
        try {
            return value == null ? fallback : Math.max(1, Math.min(800, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A PNG of one colour, taken from the key, so every item keeps its own colour. */
    static synchronized byte[] png(String key, int width, int height) throws IOException {
        String name = key + "@" + width + "x" + height;
        byte[] bytes = made.get(name);
        if (bytes == null) {
            System.setProperty("java.awt.headless", "true");
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((key.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            bytes = out.toByteArray();
            made.put(name, bytes);
        }
        return bytes;
    }
}
