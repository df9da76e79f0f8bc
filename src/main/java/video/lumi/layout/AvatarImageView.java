/*
 * Draws an avatar image and, when a badge is set, paints a marker over its lower-right corner.
 * LIKE and SKIP get a colored dot inside a white ring, while TWITTER, EMAIL and SMS get a white
 * icon bitmap. setBadge stores the type and color, and onDraw draws the base image first and then
 * picks the badge path. The paint and the icon cache are static, so all instances share them, and
 * each icon resource is loaded at most once.
 */
package video.lumi.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import video.lumi.R;

public class AvatarImageView extends AsyncRoundedImageView {

    /**
     * Shared by all instances, so its color is set right before each circle is drawn.
     */
    private static final Paint circlePaint = new Paint();
    /**
     * Keyed by drawable resource id; the shown code adds entries but never removes them.
     */
    private static final Map<Integer, BitmapDrawable> drawableCache;
    static {
        circlePaint.setAntiAlias(true);
        drawableCache = new HashMap<>();
    }

    public enum BadgeType { LIKE, SKIP, TWITTER, EMAIL, SMS }
    private BadgeType badgeType = null;
    private int badgeColor;

    public AvatarImageView(Context context) {
        this(context, null);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBadge(BadgeType type) {
        badgeType = type;
        if (badgeType == BadgeType.LIKE) {
            // Any type other than LIKE, including null and the icon types, gets the skip color;
            // only the circle path reads it.
            badgeColor = getResources().getColor(R.color.like);
        } else {
            badgeColor = getResources().getColor(R.color.skip);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Badge size follows the canvas: a 120 px wide canvas gives iconWidth 20 and iconPadding
        // 6.
        int iconWidth = (int) (canvas.getWidth() / 6f);
        int iconPadding = iconWidth / 3;

        // The sizes above are computed first, but with no badge only the base image is drawn.
        if (badgeType == null) {
            return;
        }

        switch (badgeType) {
            case LIKE:
            case SKIP:
                drawBadgeCircle(canvas, iconWidth, iconPadding);
                break;

            case TWITTER:
                drawBadgeIcon(canvas, iconWidth, iconPadding, R.drawable.ic_social_twitter_white);
                break;

            case EMAIL:
                drawBadgeIcon(canvas, iconWidth, iconPadding, R.drawable.ic_contact_email_white);
                break;

            case SMS:
                drawBadgeIcon(canvas, iconWidth, iconPadding, R.drawable.ic_contact_sms_white);
                break;
        }
    }

    private void drawBadgeIcon(Canvas canvas, int iconWidth, int iconPadding, int iconId) {
        BitmapDrawable drawable = loadBadgeDrawable(iconId);
        // Width over height; dividing the badge width by it gives a height that keeps the icon's
        // proportions.
        float iconAspect = drawable.getIntrinsicWidth() / ((float) drawable.getIntrinsicHeight());
        // The right and bottom edges sit iconPadding past the canvas. On a 120x120 canvas with a
        // square icon, this gives the rect (74, 74, 126, 126), 52 px wide and 6 px beyond each
        // edge.
        int rightX = canvas.getWidth() + iconPadding;
        int rightY = canvas.getHeight() + iconPadding;
        canvas.drawBitmap(drawable.getBitmap(), null, new Rect(
                rightX - 2 * (iconWidth + iconPadding),
                rightY - (int) ((2 * (iconWidth + iconPadding)) / iconAspect),
                rightX,
                rightY
        ), null);
    }

    private BitmapDrawable loadBadgeDrawable(int iconId) {
        BitmapDrawable drawable = drawableCache.get(iconId);
        if (drawable == null) {
            // Loaded through this view's resources and cached for all later instances; the cast
            // requires the resource to be a bitmap drawable.
            drawable = (BitmapDrawable) getContext().getResources().getDrawable(iconId);
            drawableCache.put(iconId, drawable);
        }
        return drawable;
    }

    private void drawBadgeCircle(Canvas canvas, int iconWidth, int iconPadding) {
        // The center is iconWidth in from the right and bottom edges. The white disc, drawn first,
        // is iconPadding larger, so it shows as a ring around the colored disc. On 120x120 the
        // center is (100, 100) with radii 26 and 20.
        int centerX = canvas.getWidth() - iconWidth;
        int centerY = canvas.getHeight() - iconWidth;

        circlePaint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, iconWidth + iconPadding, circlePaint);

        circlePaint.setColor(badgeColor);
        canvas.drawCircle(centerX, centerY, iconWidth, circlePaint);
    }
}
