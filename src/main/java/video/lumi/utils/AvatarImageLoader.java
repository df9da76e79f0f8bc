/*
 * Loads avatar images into AvatarImageView instances from three kinds of source: a user's avatar
 * fetched through LumiApi, a Twitter image URL handed to an ImageManager, and a device contact
 * found by phone number or email through ContactManager on a background task. Each public loader
 * first sets the transparent placeholder and a badge, then starts the asynchronous load and stores
 * the handle it returns as the view's tag. The user-based entry points all go through
 * loadAvatarWithAction, which picks the badge from the user's source and the reaction action.
 */
package video.lumi.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.contacts.Contact;
import video.lumi.api.contacts.ContactManager;
import video.lumi.api.data.Reaction;
import video.lumi.api.data.User;
import video.lumi.api.requests.AvatarRequest;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AsyncRoundedImageView;
import video.lumi.layout.AvatarImageView;

public class AvatarImageLoader extends AsyncImageLoader {

    /**
     * Called from the response listener; copies the decoded bitmap from the result onto the view.
     */
    private static void setAvatarBitmap(AvatarImageView avatar, AvatarRequest.AvatarResult avatarResult) {
        avatar.setImageBitmap(avatarResult.bitmap);
    }

    /**
     * Passes the reaction's action along, so the avatar gets a LIKE or SKIP badge unless the
     * reacting user came from Twitter.
     */
    public static void loadReactionAvatar(AvatarImageView avatar, Reaction reaction, LumiApi api) {
        loadAvatarWithAction(avatar, reaction.user, reaction.action, api);
    }

    /**
     * Builds a User with id 0, an empty string and true for the third constructor argument, and
     * loads it with no action, so no badge is shown.
     */
    public static void loadAnonymousAvatar(AvatarImageView avatar, LumiApi api) {
        User user = new User(0, "", true);
        loadAvatarWithAction(avatar, user, null, api);
    }

    /**
     * Wraps the bare id in a User with an empty string for the second field, so only the id is
     * known to the request.
     */
    public static void loadUserIdAvatar(AvatarImageView avatar, int userId, LumiApi api) {
        User user = new User(userId, "");
        loadAvatarWithAction(avatar, user, null, api);
    }

    public static void loadAvatarForUser(AvatarImageView avatar, User user, LumiApi api) {
        loadAvatarWithAction(avatar, user, null, api);
    }

    public static void loadAvatarWithAction(final AvatarImageView avatar, User user, Reaction.Action action, LumiApi api) {
        setPlaceholder(avatar, R.drawable.avatar_image_transparent);

        // Badge precedence: a Twitter-sourced user always gets TWITTER, whatever the action;
        // otherwise LIKE maps to LIKE, any other non-null action maps to SKIP, and no action means
        // no badge. A null badge is still passed to setBadge, which clears a badge left from the
        // view's earlier use.
        final AvatarImageView.BadgeType badge;
        if (user.source == User.Source.REACTION_EXTERNAL_TWITTER) {
            badge = AvatarImageView.BadgeType.TWITTER;
        } else {
            if (action != null) {
                if (action == Reaction.Action.LIKE) {
                    badge = AvatarImageView.BadgeType.LIKE;
                } else {
                    badge = AvatarImageView.BadgeType.SKIP;
                }
            } else {
                badge = null;
            }
        }
        avatar.setBadge(badge);

        // The value returned by getAvatar becomes the view's tag; on success the bitmap replaces
        // the placeholder, and on failure the error is only logged and the placeholder stays.
        avatar.setTag(api.getAvatar(user, new Response.Listener<AvatarRequest.AvatarResult>() {
            @Override
            public void onResponse(AvatarRequest.AvatarResult response) {
                setAvatarBitmap(avatar, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logError(error);
            }
        }));
    }

    public static void loadTwitterAvatar(AvatarImageView avatar,
                                         String avatarUrl,
                                         ImageManager imageManager) {
        setPlaceholder(avatar, R.drawable.avatar_image_transparent);
        avatar.setBadge(AvatarImageView.BadgeType.TWITTER);

        // With no URL the view keeps the placeholder and the Twitter badge, no load is started,
        // and the tag is left as it was.
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            return;
        }
        avatar.setTag(imageManager.loadImage(avatarUrl, avatar));
    }

    public static void loadPhoneContactAvatar(Context context, AvatarImageView avatar, String phoneNumber, boolean withBadge) {
        setPlaceholder(avatar, R.drawable.avatar_image_transparent);
        // Set on every call, so a badge from the view's earlier use is cleared.
        avatar.setBadge(withBadge ? AvatarImageView.BadgeType.SMS : null);
        // The contact lookup runs on the shared thread pool, so several avatars in a list can load
        // in parallel rather than one after another.
        avatar.setTag(new PhoneNumberContactAvatarLoaderTask(context, phoneNumber, avatar)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    public static void loadEmailContactAvatar(Context context, AvatarImageView avatar, String email, boolean withBadge) {
        setPlaceholder(avatar, R.drawable.avatar_image_transparent);
        // Set on every call, so a badge from the view's earlier use is cleared.
        avatar.setBadge(withBadge ? AvatarImageView.BadgeType.EMAIL : null);
        avatar.setTag(new EmailContactAvatarLoaderTask(context, email, avatar)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    /**
     * Logs at warning level under the class name as tag.
     */
    static void logError(VolleyError e) {
        Log.w("AvatarImageLoader", e);
    }

    /**
     * Base for contact lookups: subclasses only say how to find the Contact, and this class turns
     * it into a photo URI for AsyncDrawableLoaderTask. Each task builds its own ContactManager
     * from the given context.
     */
    private static abstract class ContactAvatarLoaderTask extends AsyncDrawableLoaderTask {
        protected ContactManager contactManager;

        public ContactAvatarLoaderTask(Context context, AsyncRoundedImageView imageView) {
            super(context, imageView);
            this.contactManager = new ContactManager(context);
        }

        protected abstract Contact getContact();

        /**
         * Yields null when no contact matches, when the contact reports no photo, or when its
         * photo URI is null; only a contact with both the photo flag and a URI gives a non-null
         * value.
         */
        @Override
        protected Uri getPhotoUri() {
            Contact contact = getContact();
            Uri photoUri = null;
            if (contact != null) {
                photoUri = contact.getPhotoUri();
                if (!contact.hasPhoto() || photoUri == null) {
                    photoUri = null;
                }
            }
            return photoUri;
        }
    }

    private static class PhoneNumberContactAvatarLoaderTask extends ContactAvatarLoaderTask {
        private String phoneNumber;

        public PhoneNumberContactAvatarLoaderTask(Context context, String phoneNumber, AsyncRoundedImageView imageView) {
            super(context, imageView);
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected Contact getContact() {
            // A null result, when no contact has this number, is treated by getPhotoUri as no
            // photo.
            return contactManager.findByPhoneNumber(phoneNumber);
        }
    }

    private static class EmailContactAvatarLoaderTask extends ContactAvatarLoaderTask {
        private String email;

        public EmailContactAvatarLoaderTask(Context context, String email, AsyncRoundedImageView imageView) {
            super(context, imageView);
            this.email = email;
        }

        @Override
        protected Contact getContact() {
            return contactManager.findByEmail(email);
        }
    }
}
