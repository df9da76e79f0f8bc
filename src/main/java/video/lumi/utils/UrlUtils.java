/*
 * Recognizes links to the app's web hosts and custom scheme: it pulls the first URL out of free
 * text and reads a story ID or a user name from a Uri's path segments. Web links count only for
 * hosts listed in knownLumiHosts.
 */
package video.lumi.utils;

import android.net.Uri;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    private static final String[] knownLumiHosts = new String[] {"lumi.do", "www.lumi.do", "lumi.news", "www.lumi.news", "lumi.video", "www.lumi.video"};
    /**
     * The lookarounds require whitespace or a text boundary on both sides, so only a whole
     * whitespace-separated token matches: a URL right after an opening parenthesis is missed, and
     * a comma just before the next space stays in the match.
     */
    private static final Pattern urlPattern = Pattern.compile("(?<=(\\s|^))http(s)?://\\S+(?=(\\s|$))", Pattern.CASE_INSENSITIVE);

    public static String extractFirstUrl(String text) {
        final Matcher matcher = urlPattern.matcher(text);
        if (matcher.find())
            return matcher.group();
        else
            return null;
    }

    // Only returns path segments when the parameter has a known Lumi host.
    private static List<String> getPathSegmentsIfKnownHost(Uri uri) {
        boolean knownLumiHost = false;

        // Lowercasing with Locale.US keeps the check independent of the device locale, and the
        // host must then equal a listed entry exactly.
        final String host = uri.getHost().toLowerCase(Locale.US);
        for (String knownHost : knownLumiHosts) {
            if (host.equals(knownHost)) {
                knownLumiHost = true;
                break;
            }
        }

        return knownLumiHost ? uri.getPathSegments() : null;
    }

    // Extracts resource ID for all known URI types
    public static String extractResourceId(Uri uri) {
        // The URI must have a scheme. Any casing of "lumi" is treated as a story link, and every
        // other scheme is treated as a web story link.
        return uri.getScheme().equalsIgnoreCase("lumi") ? extractStoryId(uri) : extractWebStoryId(uri);
    }

    private static String extractStoryId(Uri uri) {
        String storyId = null;

        // For the custom scheme the host must be exactly "story", and the first path segment is
        // the ID.
        if (uri.getHost() != null && uri.getHost().equals("story")) {
            final List<String> parts = uri.getPathSegments();
            final String maybeId = parts.isEmpty() ? "" : parts.get(0);
            storyId = maybeId.isEmpty() ? null : maybeId;
        }

        return storyId;
    }

    private static String extractWebStoryId(Uri uri) {
        String storyId = null;

        final List<String> parts = getPathSegmentsIfKnownHost(uri);

        // Segments "p" followed by a non-empty ID give that ID, and later segments are ignored:
        // ["p", "abc", "x"] yields "abc".
        if (parts != null && parts.size() >= 2 && parts.get(0).equals("p")) {
            final String maybeId = parts.get(1);
            storyId = maybeId.isEmpty() ? null : maybeId;
        }

        return storyId;

    }


    public static String extractUserName(Uri uri) {
        final List<String> parts = getPathSegmentsIfKnownHost(uri);
        // Exactly two segments are required, so ["u", "name"] yields "name" but ["u", "name", "x"]
        // yields null.
        if (parts != null && parts.size() == 2) {
            final String keyPart = parts.get(0);
            if (keyPart.equals("user") || keyPart.equals("u")) {
                final String maybeValue = parts.get(1);
                return maybeValue.isEmpty() ? null : maybeValue;
            }
        }
        return null;
    }

}
