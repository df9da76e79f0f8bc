/*
 * Shortens strings to a length: truncate keeps the first max characters, and ellipsize keeps one
 * fewer and ends them with an ellipsis.
 */
package video.lumi;

/**
 * Shortening of texts for tweets, SMS and list rows.
 */
public class LumiTextUtils {

    /**
     * Cuts text longer than max to max characters, the last one an ellipsis. Example: ("abcdef",
     * 4) gives "abc…".
     */
    public static String ellipsize(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        // Trailing spaces and punctuation of the kept part are dropped as well, so the result can
        // be shorter than max. Example: ("ab, cd", 4) keeps "ab," and gives "ab…".
        return replaceTrailingNonLetters(text.substring(0, max - 1));
    }

    /**
     * Cuts text longer than max to its first max characters.
     */
    public static String truncate(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, max);
    }

    /**
     * Replaces the spaces and punctuation at the end with an ellipsis, marking a text that goes
     * on. Example: "Hello, " gives "Hello…". Null stays null.
     */
    public static String replaceTrailingNonLetters(String text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        // Scans back from the end. A text with no letter or digit ends up as just the ellipsis.
        while (end > 0 && !Character.isLetterOrDigit(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end) + "…";
    }
}
