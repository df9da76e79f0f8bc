package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.auth.AuthorisedJsonRequest;
import video.lumi.utils.BrickUtils;

/**
 * A REST request for the the profile of an authenticated user.
 */
public class ProfileRequest extends AuthorisedJsonRequest<ProfileRequest.ProfileResult> {

    /**
     * Holds the result returned by the profile endpoint. Acts as a struct.
     */
    public static class ProfileResult {
        /**
         * Required in the response. A missing value, or one not convertible to int, turns the
         * whole response into a ParseError.
         */
        public final int id;
        public final String username;
        /**
         * username, name, email and web_url are required. A JSON null among them comes back as the
         * text "null" rather than failing.
         */
        public final String name;
        public final String email;
        public final String webUrl;
        /**
         * These four booleans are required; getBoolean also accepts the strings "true" and
         * "false".
         */
        public final boolean hasProfile;
        public final boolean hasTwitter;
        public final boolean hasTwitterWritePermission;
        public final boolean isPrivate;
        /**
         * Empty string when the response omits "location".
         */
        public final String location;
        /**
         * Whatever BrickUtils.parseDate returns for "date_joined"; the key itself must be present.
         */
        public final Date dateJoined;

        /**
         * Constructs a new {@link ProfileResult} given the details.
         *
         * @param id                       The user's ID.
         * @param username                 The username.
         * @param name                     The user's name.
         * @param email                    The user's email.
         * @param webUrl                   The user's web URL.
         * @param hasProfile               Whether or not the user has a profile.
         * @param hasTwitter               Whether or not the user has a Twitter account linked.
         * @param hasTwitterWritePermission Whether or not we have write API permissions to post to
         *                                 Twitter
         * @param isPrivate Whether or not the user is private.
         * @param location  The user's location, empty string if no location was set.
         * @param dateJoined The date the user joined.
         */
        ProfileResult(int id, String username, String name, String email, String webUrl,
                      boolean hasProfile, boolean hasTwitter, boolean hasTwitterWritePermission,
                      boolean isPrivate, String location, Date dateJoined) {
            this.id = id;
            this.username = username;
            this.name = name;
            this.email = email;
            this.webUrl = webUrl;
            this.hasProfile = hasProfile;
            this.hasTwitter = hasTwitter;
            this.hasTwitterWritePermission = hasTwitterWritePermission;
            this.isPrivate = isPrivate;
            this.location = location;
            this.dateJoined = dateJoined;
        }

    }

    /**
     * The specific HTTP request body for profile. Does nothing.
     */
    //Does nothing for us.
    private static final String requestBody = null;

    /**
     * The time that cache entries are valid for.
     */
    public static final long cacheTtl = TimeUnit.MINUTES.toMillis(10);

    /**
     * Constructs a new {@link ProfileRequest} that represents a pending GET request. Passes the
     * supplied {@code responseListener} to the superclass as a listener for the specific response
     * and also passes {@code errorListener} as a listener for erroneous responses.
     *
     * @param context          An Android Context to perform the request in
     * @param profileURL       The URL of this user's specific profile info JSON
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public ProfileRequest(Context context, final String profileURL, final Listener<ProfileResult> responseListener, final ErrorListener errorListener) {
        // profileURL is used unchanged and is also the key of the cached profile.
        super(context, Method.GET, profileURL, requestBody, responseListener, errorListener);
    }

    /**
     * Handles a response to a specific HTTP request and determines whether the request was
     * successful by checking the validity of the returned string. Converts the {@code response} into
     * a JsonObject first. Extracts the following data from the Json:
     * <ol>
     *     <li>The id of the user.</li>
     *     <li>The username of the user.</li>
     *     <li>The name of the user.</li>
     *     <li>The email address of the user.</li>
     *     <li>The web URL of the user.</li>
     *     <li>Whether or not the user has a profile.</li>
     *     <li>Whether or not the user has a Twitter account linked with this account.</li>
     *     <li>Whether or not the user has write permission on the Twitter API.</li>
     *     <li>Whether or not the user is private.</li>
     *     <li>The user's location.</li>
     *     <li>The date the user joined.</li>
     * </ol>
     * Creates a new {@link ProfileResult} with the above eleven.
     * Then constructs a new {@link Response} with the {@link ProfileResult} along with cache
     * information in the form of a {@link Cache.Entry} with a TTL of {@link #cacheTtl}.
     *
     * @param response The return value from the HTTP service
     * @return         A response containing a {@link ProfileResult} or an error
     */
    @Override
    protected Response<ProfileResult> parseNetworkResponse(NetworkResponse response) {
        // Every key except location is required. Any JSONException, or an unknown charset, gives a
        // ParseError and nothing is cached.
        Response<ProfileResult> repsonseWrapper;
        try {
            //Obtain the JSON
            String stringResponse = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonForm = new JSONObject(stringResponse);

            int id = jsonForm.getInt("id");
            String username = jsonForm.getString("username");
            String name = jsonForm.getString("name");
            String email = jsonForm.getString("email");
            String webUrl = jsonForm.getString("web_url");
            boolean hasProfile = jsonForm.getBoolean("has_profile");
            boolean hasTwitter = jsonForm.getBoolean("has_twitter");
            boolean hasTwitterWritePermission = jsonForm.getBoolean("has_twitter_write_permission");
            boolean isPrivate = jsonForm.getBoolean("is_private");
            String location = jsonForm.optString("location", "");
            Date dateJoined = BrickUtils.parseDate(jsonForm.getString("date_joined"));
            ProfileResult profile = new ProfileResult(
                    id,
                    username,
                    name,
                    email,
                    webUrl,
                    hasProfile,
                    hasTwitter,
                    hasTwitterWritePermission,
                    isPrivate,
                    location,
                    dateJoined);
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            // A no-cache or no-store answer gives no entry and is not cached.
            if (cacheEntry != null) {
                // Absolute time: a response at T expires at T + 600,000 ms.
                cacheEntry.ttl = System.currentTimeMillis() + cacheTtl;
                // A softTtl equal to ttl leaves no window for showing stale data while refreshing. For
                // ten minutes the cache answers alone; then the profile is fetched again before
                // anything is delivered.
                cacheEntry.softTtl = cacheEntry.ttl;
            }
            repsonseWrapper = Response.success(profile, cacheEntry);
        } catch (UnsupportedEncodingException e) {
          repsonseWrapper = Response.error(new ParseError(e));
        } catch (JSONException je) {
          repsonseWrapper = Response.error(new ParseError(je));
        }
        return repsonseWrapper;
    }

}
