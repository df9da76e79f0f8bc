/*
 * Composes a tweet of at most 140 counted characters from a title, a link, optional hashtags and
 * an optional tweet link. Each link counts as 24 characters, and the title is shortened first.
 */
package video.lumi.sharing;

public class TweetBuilder {

    public static String buildTweet(String title, String url, String hashtags, String tweetUrl) {
        final int maxLength = 140;

        final int urlLength = 24;
        int suffixLength = urlLength;
        if (tweetUrl != null) {
            suffixLength += urlLength;
        }

        // Example: with a tweetUrl the budget is 140 - 48 = 92, so a 100-character title becomes
        // its first 91 characters plus an ellipsis.
        int maxTitleLength = maxLength - suffixLength;

        final StringBuilder sb = new StringBuilder();

        // title
        if (title.length() > maxTitleLength) {
            sb.append(title.substring(0, maxTitleLength - 1)).append('…');
        } else {
            sb.append(title);
        }

        sb.append(' ');
        sb.append(url);

        // length of the title as it was written
        if (title.length() <= maxTitleLength) {
            maxTitleLength = title.length();
        }

        int tailLength = maxTitleLength + suffixLength;

        // Hashtags are added only if they fit with a leading space. When the title was cut, the
        // counted tail is already 140, so none fit.
        if (tailLength + hashtags.length() + 1 <= maxLength) {
            sb.append(' ').append(hashtags);
        }

        if (tweetUrl != null) {
            sb.append(' ').append(tweetUrl);
        }

        return sb.toString();
    }
}
