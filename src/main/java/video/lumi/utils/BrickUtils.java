/*
 * Formats times and labels for bricks. formatRelativeTime picks the finest unit (seconds, minutes,
 * hours) that both the elapsed time and a minimum resolution allow, falls back to calendar-day
 * wording within a week through formatDayDifference, and to an absolute date beyond that.
 * formatTimeAgo applies it to a Date against the current clock at minute resolution, and parseDate
 * produces such Dates from compact UTC strings. getBrickTitle and getBrickLabel map a brick's
 * source type to display text, using the uppercased site or topic name for personal site and topic
 * bricks.
 */
package video.lumi.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import video.lumi.R;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;

public class BrickUtils {

    /**
     * Formats the time passed since startTime as "X units ago" (seconds, minutes, hours),
     * as a day difference within a week, or as a date beyond that.
     */
    public static CharSequence formatRelativeTime(Context context, long startTime,
                                                  long endTime, long minResolution) {
        final Resources r = context.getResources();
        // Absolute value, so the result reads the same whichever of the two times is later.
        long diff = Math.abs(endTime - startTime);
        long count;
        int id;

        // Branches are tried in order and the first whose unit fits both the gap and minResolution
        // wins, so a minResolution of a minute skips seconds entirely. Example: a diff of 90000 ms
        // with minResolution one minute fails the first test, passes the second, and gives count 1
        // with minutes_ago.
        if (diff < DateUtils.MINUTE_IN_MILLIS && minResolution < DateUtils.MINUTE_IN_MILLIS) {
            count = diff / DateUtils.SECOND_IN_MILLIS;
            id = R.plurals.seconds_ago;
        } else if (diff < DateUtils.HOUR_IN_MILLIS && minResolution < DateUtils.HOUR_IN_MILLIS) {
            count = diff / DateUtils.MINUTE_IN_MILLIS;
            id = R.plurals.minutes_ago;
        } else if (diff < DateUtils.DAY_IN_MILLIS && minResolution < DateUtils.DAY_IN_MILLIS) {
            count = diff / DateUtils.HOUR_IN_MILLIS;
            id = R.plurals.hours_ago;
        } else if (diff < DateUtils.WEEK_IN_MILLIS && minResolution < DateUtils.WEEK_IN_MILLIS) {
            // Reached for gaps of at least a day but under seven days, or for shorter gaps when
            // minResolution rules out hours.
            return formatDayDifference(r, startTime, endTime);
        } else {
            // Seven days or more: only startTime is shown, as a date with abbreviated month and
            // year.
            return DateUtils.formatDateRange(null, startTime, startTime,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }

        // The long count is cast to int only to choose the plural form; the number printed comes
        // from the long itself.
        return String.format(r.getQuantityString(id, (int) count), count);
    }

    /**
     * Compares calendar days rather than 24-hour spans: each time is turned into a Julian day
     * using its own UTC offset, so a daylight-saving change between them does not shift the count.
     * Example: 22:00 on one day to 04:00 two days later is 30 hours but a Julian difference of 2,
     * giving the days_ago plural with 2.
     */
    private static final String formatDayDifference(Resources r, long startTime, long endTime) {
        Time t = new Time();

        // Find the Julian date for the target time
        t.set(startTime);
        final int thenRelative = Time.getJulianDay(startTime, t.gmtoff);

        // Find the Julian date for the end time
        t.set(endTime);
        final int nowRelative = Time.getJulianDay(endTime, t.gmtoff);

        final int diffDays = Math.abs(thenRelative - nowRelative);
        // Differences of 0 and 1 get fixed words; larger ones use the days_ago plural.
        if (diffDays == 0) {
            return r.getString(R.string.today);
        } else if (diffDays == 1) {
            return r.getString(R.string.yesterday);
        }
        return String.format(r.getQuantityString(R.plurals.days_ago, diffDays), diffDays);
    }

    /**
     * Parses a 14-digit UTC timestamp laid out as year, month, day, hour, minute and second with
     * no separators, and returns null when the text cannot be parsed. A new formatter is built on
     * every call.
     */
    public static Date parseDate(String input) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = format.parse(input);
        } catch (ParseException e) {
        }
        return date;
    }

    public static CharSequence formatTimeAgo(Context context, Date date) {
        long time = date.getTime();
        long now = System.currentTimeMillis();
        // Minute resolution means a gap under a minute is reported as 0 minutes ago rather than in
        // seconds.
        return formatRelativeTime(context, time, now, DateUtils.MINUTE_IN_MILLIS);
    }

    public static CharSequence getBrickTitle(Context context, Brick brick) {
        final CharSequence title;
        switch (brick.getSourceType()) {
            case SHARED:
                title = context.getString(R.string.brick_title_shared);
                break;
            case TWITTER:
                title = context.getString(R.string.brick_title_twitter);
                break;
            case FACEBOOK:
                title = context.getString(R.string.brick_title_facebook);
                break;
            case PERSONAL:
                title = context.getString(R.string.brick_title_for_you);
                break;
            case PERSONAL_VISITS:
                title = context.getString(R.string.brick_title_personal_visits);
                break;
            case PERSONAL_POSACTION:
                title = context.getString(R.string.brick_title_personal_posaction);
                break;
            case PERSONAL_READTIME:
                title = context.getString(R.string.brick_title_personal_readtime);
                break;
            case PERSONAL_TWITTER:
                title = context.getString(R.string.brick_title_personal_twitter);
                break;
            case PERSONAL_FACEBOOK:
                title = context.getString(R.string.brick_title_personal_facebook);
                break;
            // Uses the matching topic's name in the shared personal title when one is found,
            // otherwise a fixed topic title.
            case PERSONAL_TOPIC: {
                final CharSequence topicName = getTopicName(brick);
                if (topicName == null) {
                    title = context.getString(R.string.brick_title_personal_topic);
                } else {
                    title = context.getString(R.string.brick_title_personal, topicName);
                }
                break;
            }
            // Unlike the topic case there is no fallback string; the site name always fills the
            // personal title.
            case PERSONAL_SITE: {
                final CharSequence siteName = getSiteName(brick);
                title = context.getString(R.string.brick_title_personal, siteName);
                break;
            }
            case SOCIAL:
                title = context.getString(R.string.brick_title_social);
                break;
            case TRENDING:
                title = context.getString(R.string.brick_title_trending);
                break;
            // Source types not listed give null, so the caller receives no title.
            default:
                title = null;
                break;
        }
        return title;
    }

    /**
     * Labels match titles for the fixed-text types, but site and topic bricks get the bare
     * uppercased name instead of the templated title; a topic brick with no matching topic gives
     * null.
     */
    public static CharSequence getBrickLabel(Context context, Brick brick) {
        final CharSequence label;
        switch (brick.getSourceType()) {
            case SHARED:
            case TWITTER:
            case FACEBOOK:
            case PERSONAL:
            case PERSONAL_VISITS:
            case PERSONAL_POSACTION:
            case PERSONAL_READTIME:
            case PERSONAL_TWITTER:
            case PERSONAL_FACEBOOK:
            case SOCIAL:
            case TRENDING:
                label = getBrickTitle(context, brick);
                break;
            case PERSONAL_SITE:
                label = getSiteName(brick);
                break;
            case PERSONAL_TOPIC:
                label = getTopicName(brick);
                break;
            default:
                label = null;
                break;
        }
        return label;
    }

    /**
     * Prefers the site's name and falls back to its URL, uppercased in the default locale.
     */
    private static CharSequence getSiteName(Brick brick) {
        Site site = brick.getSite();
        String siteName = site.getName();
        if (siteName == null) {
            siteName = site.getUrl();
        }
        siteName = siteName.toUpperCase(Locale.getDefault());
        return siteName;
    }

    /**
     * Returns the display name of the first topic whose id equals the brick's source value,
     * uppercased; null when none matches or the topic list is empty.
     */
    private static CharSequence getTopicName(Brick brick) {
        String name = null;
        for (Topic topic : brick.getTopics()) {
            if (topic.getId().equals(brick.getSourceValue())) {
                name = topic.getDisplayName().toUpperCase(Locale.getDefault());
                break;
            }
        }
        return name;
    }
}
