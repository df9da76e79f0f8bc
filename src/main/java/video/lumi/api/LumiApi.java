/*
 * Gathers the client's calls to a remote HTTP API behind one class. Most public methods build a
 * URL from the configured base address plus a versioned path, wrap it with any JSON body or query
 * parameters in a Volley request, and hand it to sendRequest, which tags the request and adds it
 * to the injected RequestQueue. Results reach the caller through the supplied Listener and
 * ErrorListener, except attachGcm and postEvents, which return a RequestFuture instead. Each
 * request from one instance carries that instance's tag, so cancelRequests can drop them as a
 * group. Some calls also clear cached responses before queueing, so a later read does not reuse
 * data from before a refresh or update.
 */
package video.lumi.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView.ScaleType;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.LumiApplication;
import video.lumi.api.contacts.ContactManager;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Comment;
import video.lumi.api.data.LumiNotification;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.api.data.User;
import video.lumi.api.data.User.Source;
import video.lumi.api.data.UserRef;
import video.lumi.api.data.UserSuggestions;
import video.lumi.api.data.UserSuggestions.EmailInviteSuggestion;
import video.lumi.api.data.UserSuggestions.InviteSuggestion;
import video.lumi.api.data.UserSuggestions.TwitterInviteSuggestion;
import video.lumi.api.requests.AttachTwitterRequest;
import video.lumi.api.requests.AvatarRequest;
import video.lumi.api.requests.AvatarRequest.AvatarResult;
import video.lumi.api.requests.BrickRequest;
import video.lumi.api.requests.BricksRequest;
import video.lumi.api.requests.BricksRequest.BricksResult;
import video.lumi.api.requests.CommentsRequest;
import video.lumi.api.requests.DeleteCommentRequest;
import video.lumi.api.requests.FollowsRequest;
import video.lumi.api.requests.FollowsRequest.FollowsResult;
import video.lumi.api.requests.GenericAuthorisedPostRequest;
import video.lumi.api.requests.GenericPutRequest;
import video.lumi.api.requests.InstantSignUpRequest;
import video.lumi.api.requests.InstantSignUpRequest.InstantSignupResult;
import video.lumi.api.requests.InterestsRequest;
import video.lumi.api.requests.InterestsRequest.InterestsResult;
import video.lumi.api.requests.LikesRequest;
import video.lumi.api.requests.NotificationsRequest;
import video.lumi.api.requests.PasswordResetRequest;
import video.lumi.api.requests.PersonalisationStatusRequest;
import video.lumi.api.requests.PersonalisationStatusRequest.PersonalisationStatusResult;
import video.lumi.api.requests.PinTokenRequest;
import video.lumi.api.requests.PostCommentRequest;
import video.lumi.api.requests.PostFollowRequest;
import video.lumi.api.requests.PostSiteFollowRequest;
import video.lumi.api.requests.PostTopicFollowRequest;
import video.lumi.api.requests.ProfileRequest;
import video.lumi.api.requests.ProfileRequest.ProfileResult;
import video.lumi.api.requests.PutAvatarRequest;
import video.lumi.api.requests.ReactionsRequest;
import video.lumi.api.requests.ReactionsRequest.ReactionsData;
import video.lumi.api.requests.SitesRequest;
import video.lumi.api.requests.TokenRequest;
import video.lumi.api.requests.TokenRequest.AuthDetails;
import video.lumi.api.requests.TopicsRequest;
import video.lumi.api.requests.UserSuggestionsRequest;
import video.lumi.api.requests.UserSuggestionsRequest.ContactGetter;
import video.lumi.api.requests.UserSuggestionsRequest.Result;
import video.lumi.api.requests.UsersRequest;
import video.lumi.api.requests.UsersRequest.UsersResult;
import video.lumi.preferences.LumiPreferences;
import video.lumi.utils.StringUtils;

/**
 * Holds no per-call state; an instance only bundles the queue, context and tag that every request
 * it sends will use.
 */
public class LumiApi {

	/**
	 * Six hours, 6 × 3,600,000 = 21,600,000 ms; the timeline calls that take a refresh flag pass
	 * it to fetchBricks as the soft-expiry offset.
	 */
	public static final long CACHE_DURATION = TimeUnit.HOURS.toMillis(6);
	
	private final RequestQueue requestQueue;
	/**
	 * Handed to most request constructors; getLikesTimeline is the one method that uses a
	 * caller-supplied context instead.
	 */
	private final Context mContext;
	/**
	 * Attached to every request in sendRequest; cancelRequests cancels by this value, so instances
	 * built with the same tag also cancel each other's requests.
	 */
	private final Object mTag;
	
	public LumiApi(RequestQueue requestQueue, Context context, Object tag) {
		super();
		this.requestQueue = requestQueue;
		this.mContext = context;
		this.mTag = tag;
	}

	// Auth endpoints
	
	public Request requestAuthToken(String email, String password,
			Listener<AuthDetails> listener, ErrorListener error)
	{
		// Gives the same string as buildUrl("/1/token"); the base address is read from preferences
		// at the moment of the call, not cached.
		String url = getBaseUrl() + "/1/token";
		TokenRequest request = new TokenRequest(url, email, password, listener, error);
		sendRequest(request);
		return request;
	}
	
	public Request requestPinToken(String email, String pin,
			Listener<AuthDetails> listener, ErrorListener error)
	{
		// Same endpoint as requestAuthToken; only the request type and the credential it carries
		// (pin instead of password) differ.
		String url = buildUrl("/1/token");
		PinTokenRequest request = new PinTokenRequest(url, email, pin, listener, error);
		sendRequest(request);
		return request;
	}

	public void signUpInstantly(Listener<InstantSignupResult> listener,
			ErrorListener error) {
		// With null parameters no query string is added, so this yields the plain base URL plus
		// path after a round trip through Uri parsing.
		final String url = LumiApi.buildUrlWithQuery("/1/user", null);
		InstantSignUpRequest request = new InstantSignUpRequest(url, listener, error);
		sendRequest(request);
	}
	
	public void requestPasswordReset(String email, Listener<Boolean> listener,
			ErrorListener error) {
		String url = buildUrl("/1/recoverPin");
		
		PasswordResetRequest request = new PasswordResetRequest(url, email, listener, error);
		sendRequest(request);
	}
	
	public void attachTwitter(String authToken, String authTokenSecret,
			Listener<Boolean> listener, ErrorListener error) {
		// No URL is built here; the request receives only the context and the two tokens.
		AttachTwitterRequest request = new AttachTwitterRequest(mContext, authToken, authTokenSecret, listener, error);
		sendRequest(request);
	}

	public void attachFacebook(String userToken,
			Listener<Boolean> listener, ErrorListener error) {
		JSONObject data = new JSONObject();
		try {
			data.put("action", "attachFacebook");
			data.put("userToken", userToken);
		} catch (JSONException e) {
			// A JSONException here is rethrown unchecked, so a failure to build the body surfaces
			// to the caller instead of silently skipping the request.
			throw new RuntimeException(e);
		}
		GenericAuthorisedPostRequest request = new GenericAuthorisedPostRequest(mContext, buildUrl("/1/user/me"), data, listener, error);
		sendRequest(request);
	}
	
	public RequestFuture<Boolean> attachGcm(String token) {
		// The future serves as both success and error listener, so it completes either with the
		// Boolean result or with the Volley error.
		RequestFuture<Boolean> future = RequestFuture.<Boolean>newFuture();
		JSONObject data = new JSONObject();
		try {
			data.put("action", "attachGcm");
			data.put("registrationToken", token);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		GenericAuthorisedPostRequest request = new GenericAuthorisedPostRequest(mContext, buildUrl("/1/user/me"), data, future, future);
		sendRequest(request);
		// The caller is expected to call get() on the returned future; Volley delivers results on
		// the main thread by default, so waiting on it from that thread would never return.
		return future;
	}

	public RequestFuture<Boolean> postEvents(JSONArray events) {
		
		final JSONObject body = new JSONObject();
		try {
			// The events array is nested under one key, giving a body of the form {"events":
			// [...]}.
			body.put("events", events);
		} catch (JSONException e) {
			throw new RuntimeException("Cannot build API request body.", e);
		}
		
		final RequestFuture<Boolean> future = RequestFuture.<Boolean>newFuture();
		GenericAuthorisedPostRequest req = new GenericAuthorisedPostRequest(mContext, buildUrl("/1/events"), body, future, future);
		sendRequest(req);
		return future;
	}
	
	public void getPersonalisationStatus(Listener<PersonalisationStatusResult> listener,
			ErrorListener error) {
		// No URL is built here; the request gets only the context and the listeners.
		sendRequest(new PersonalisationStatusRequest(mContext, listener, error));
	}
	
	// Bricks endpoints
	
	private Request fetchBricks(String path, Map<String, String> parameters, boolean includeReactions, boolean refresh, long cacheDuration, Listener<BricksResult> listener, ErrorListener errorListener) {
		// When refresh is true, the cached entry for this request is invalidated before it is
		// queued, so the response cannot come from that entry.
		BricksRequest request = new BricksRequest(mContext, path, includeReactions, parameters, listener, errorListener);
		// Both the offset and the invalidation happen before sendRequest, because once queued the
		// request may already be picked up by Volley's dispatcher threads.
		request.setSoftExpiryOffset(cacheDuration);
		if (refresh) VolleyCacheUtils.invalidateRequest(request);
		sendRequest(request);
		return request;
	}
	
	/**
	 * This overload sets no soft-expiry offset, invalidates nothing and always passes false for
	 * includeReactions.
	 */
	private Request fetchBricks(String path, Map<String, String> parameters, Listener<BricksResult> listener, ErrorListener errorListener) {
		BricksRequest request = new BricksRequest(mContext, path, false, parameters, listener, errorListener);
		sendRequest(request);
		return request;
	}
	
	public Request getTimeline(Map<String, String> parameters, Listener<BricksResult> listener, ErrorListener errorListener) {
		// Goes through the simpler overload, so unlike the deprecated variant it applies no
		// six-hour offset and never invalidates the cache.
		return fetchBricks("/1/timeline", parameters, listener, errorListener);
	}
	
	@Deprecated
	public Request getTimeline(Map<String, String> parameters,
			boolean refresh, Listener<BricksResult> listener, ErrorListener errorListener) {
		// Passes CACHE_DURATION and the caller's refresh flag to the full fetchBricks, with
		// reactions not requested.
		return fetchBricks("/1/timeline", parameters, false, refresh, CACHE_DURATION, listener, errorListener);
	}

	@Deprecated
	public Request getTopicTimeline(Topic topic,
			Map<String, String> parameters, boolean refresh,
			Listener<BricksResult> listener, ErrorListener errorListener) {
		try {
			// URLEncoder form-encodes, turning spaces into "+", so they are rewritten as "%20" for
			// use in a path segment; for example a slug "world news" becomes "world%20news", while
			// a literal "+" in the slug was already encoded as "%2B" and is left alone.
			final String timelinePath = "/1/timeline/topic/" +
				URLEncoder.encode(topic.getSlug(), "utf-8").replace("+", "%20");
			return fetchBricks(timelinePath, parameters, false, refresh, CACHE_DURATION, listener, errorListener);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Request getTopicTimeline(Topic topic,
			Map<String, String> parameters,
			Listener<BricksResult> listener, ErrorListener errorListener) {
		try {
			final String timelinePath = "/1/timeline/topic/" +
				URLEncoder.encode(topic.getSlug(), "utf-8").replace("+", "%20");
			// Builds the same encoded path as the deprecated overload but calls the simpler
			// fetchBricks, so no refresh or cache offset applies.
			return fetchBricks(timelinePath, parameters, listener, errorListener);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public Request getSiteTimeline(String siteUrl,
			boolean refresh,
			Map<String, String> parameters,
			Listener<BricksResult> listener, ErrorListener errorListener) {
		// siteUrl is appended without encoding, so any slash inside it produces extra path
		// segments.
		return fetchBricks("/1/timeline/site/" + siteUrl, parameters, false, refresh, CACHE_DURATION, listener, errorListener);
	}

	public Request getSocialTimeline(boolean refresh,
			Map<String, String> parameters,
			Listener<BricksResult> listener, ErrorListener errorListener) {
		// A null map is replaced with a fresh one; a non-null map belongs to the caller and is
		// modified in place, overwriting any existing "onlyShowMe" value.
		if (parameters == null) parameters = new HashMap<String, String>();
		// When refresh is true, the cached social timeline is invalidated before the fetch;
		// see fetchBricks.
		parameters.put("onlyShowMe", "false");
		// Among the timeline calls only this one passes true for includeReactions.
		return fetchBricks("/1/timeline/social", parameters, true, refresh, CACHE_DURATION, listener, errorListener);
	}
	
	public Request getLikesTimeline(Context context, UserRef user, Map<String, String> parameters,
			Listener<BricksResult> listener, ErrorListener error) {
		// Uses the context argument rather than mContext, and gives the request a relative path
		// rather than a full URL.
		BricksRequest request = new BricksRequest(context, "/1/timeline/likes/" + user.getIdString(), false, parameters, listener, error);
		sendRequest(request);
		return request;
	}
	
	public void getPageLikes(String pageId, Listener<UsersResult> listener, ErrorListener error) {
		// The path is relative and no query parameters are passed.
		final String url = "/1/page/" + pageId + "/likes";
		sendRequest(new LikesRequest(mContext, url, null, listener, error));
	}
	
	public Request postBrickAction(Brick brick, String type, long timestamp, Long duration, Listener<Boolean> listener, ErrorListener error) {

		// The brick's id forms the endpoint; the action type travels in the body, so every action
		// on one brick goes to the same URL.
		final String url = buildUrl("/1/page/" + brick.getId());
		try {
			final JSONObject body = new JSONObject();
			body.put("action", type);
			// The uuid depends only on type, brick id and timestamp, so repeating a call with the
			// same three values yields the same uuid.
			body.put("uuid", brickActionUuid(brick, type, timestamp));
			// source and duration are optional: each is added only when non-null, which is why
			// duration is a boxed Long rather than a long.
			if (brick.getSource() != null) {
				body.put("source", brick.getSource());
			}
			if (duration != null) {
				body.put("duration", duration);
			}
			final GenericAuthorisedPostRequest request = new GenericAuthorisedPostRequest(mContext, url, body, listener, error);
			sendRequest(request);
			return request;
		} catch (JSONException e) {
			// JSONException is wrapped unchecked, so nothing is queued and the exception reaches
			// the caller.
			throw new RuntimeException(e);
		}
	}

	private static String brickActionUuid(Brick brick, String type, long timestamp) {
		// Hashes the plain concatenation; for example type "view", id "abc" and timestamp 1000
		// hash the string "viewabc1000".
		return StringUtils.sha1Hex(type + brick.getId() + Long.toString(timestamp));
	}
	
	public void followUser(int userId,
			Listener<Boolean> listener, ErrorListener error) {
		try {
			JSONObject data = new JSONObject();
			data.put("action", "follow");
			data.put("userId", userId);
			// No URL is built here; the request receives the body with the action and userId.
			PostFollowRequest request = new PostFollowRequest(mContext, data, listener, error);
			sendRequest(request);
		} catch (JSONException e) {
			// On a JSONException the stack trace is printed and nothing is queued, so neither
			// listener is ever called.
			e.printStackTrace();
		}
	}

	public void unfollowUser(int userId,
			Listener<Boolean> listener, ErrorListener error) {
		try {
			JSONObject data = new JSONObject();
			// Identical to followUser except for the action value "unfollow".
			data.put("action", "unfollow");
			data.put("userId", userId);
			PostFollowRequest request = new PostFollowRequest(mContext, data, listener, error);
			sendRequest(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateProfile(String username, String name, String email,
			Listener<Boolean> listener, ErrorListener error) {
		// Leaves isPrivate and location null, so this overload never sends those two fields.
		updateProfile(username, name, email, null, null, listener, error);
	}
	
	public void updateProfile(String username, String name, String email,
			Boolean isPrivate, String location,
			Listener<Boolean> listener, ErrorListener error) {
		String url = buildUrl("/1/user/me");
		// The ProfileRequest is built only to identify the cached entry for this URL and is never
		// queued, which is why its listeners are null; clearing it before the PUT keeps a later
		// profile read from returning the old data.
		VolleyCacheUtils.invalidateRequest(new ProfileRequest(mContext, url, null, null));
		try {
			JSONObject data = new JSONObject();
			// Only non-null fields are sent; if all five are null the body is an empty JSON
			// object.
			if (username != null) data.put("username", username);
			if (name != null) data.put("name", name);
			if (email != null) data.put("email", email);
			if (isPrivate != null) data.put("is_private", isPrivate);
			if (location != null) data.put("location", location);
			GenericPutRequest request = new GenericPutRequest(mContext, url, data, listener, error);
			sendRequest(request);
		} catch (JSONException e) {
			// As in followUser, a JSONException leaves the update unsent and both listeners
			// uncalled.
			e.printStackTrace();
		}
	}

	public void uploadAvatar(byte[] avatarCompressed,
			Listener<Boolean> listener, ErrorListener error) {
		// The compressed bytes are handed over unchanged; the request builds its own target.
		PutAvatarRequest request = new PutAvatarRequest(mContext, avatarCompressed, listener, error);
		sendRequest(request);
	}
	
	public void getUserProfile(UserRef userRef, Listener<ProfileResult> listener, ErrorListener error) {
		// The path uses the reference's id string, so it differs from the "/1/user/me" URL whose
		// cache updateProfile clears.
		final String path = "/1/user/" + userRef.getIdString();
		String url = buildUrl(path);
		sendRequest(new ProfileRequest(mContext, url, listener, error));
	}

	public void getUserProfileByName(
			String username, Listener<ProfileResult> listener, ErrorListener error) {
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("username", username);
		// appendQueryParameter percent-encodes the value, so a username "a b" is sent as
		// username=a%20b.
		String url = LumiApi.buildUrlWithQuery("/1/user", parameters);
		
		sendRequest(new ProfileRequest(mContext, url, listener, error));
	}
	
	public void getFollows(UserRef userRef,
			Listener<FollowsResult> listener, ErrorListener error) {
		String url = buildUrl("/1/user/" + userRef.getIdString() + "/follows");
		sendRequest(new FollowsRequest(mContext, url, listener, error));
	}

	public void searchUsers(String query, Listener<UsersResult> listener, ErrorListener error) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("q", query);
		// Like the likes and timeline calls, this passes a relative path together with the
		// parameter map instead of a built URL.
		String url = "/1/user";
		sendRequest(new UsersRequest(mContext, url, parameters, listener, error));
	}
	
	public void getContactSuggestions(Listener<Result> listener, ErrorListener error) {
		final ContactManager contactManager = new ContactManager(mContext);
		// The three suggestion calls differ only in which ContactManager method supplies contacts
		// and, for the Since variant, the date; the other two pass null for it.
		ContactGetter getter = contactManager::getContacts;
		// The suggestions setting is read from preferences on each call, so a change takes effect
		// on the next request.
		boolean suggestionsEnabled = LumiPreferences.getInstance(mContext).isSuggestionsEnabled();
		UserSuggestionsRequest req = new UserSuggestionsRequest(mContext, getter, listener, error, null, suggestionsEnabled);
		sendRequest(req);
	}
	
	public void getEmailSuggestions(Listener<Result> listener, ErrorListener error) {
		final ContactManager contactManager = new ContactManager(mContext);
		ContactGetter getter = contactManager::getEmailContacts;
		boolean suggestionsEnabled = LumiPreferences.getInstance(mContext).isSuggestionsEnabled();
		UserSuggestionsRequest req = new UserSuggestionsRequest(mContext, getter, listener, error, null, suggestionsEnabled);
		sendRequest(req);
	}
	
	public void getContactSuggestionsSince(Listener<Result> listener, ErrorListener error, final Date since) {
		final ContactManager contactManager = new ContactManager(mContext);
		ContactGetter getter = contactManager::getRecentContacts;
		final boolean suggestionsEnabled = LumiPreferences.getInstance(mContext).isSuggestionsEnabled();
		// The since date is the one argument the other two suggestion calls leave null.
		final UserSuggestionsRequest req = new UserSuggestionsRequest(mContext, getter, listener, error, since, suggestionsEnabled);
		sendRequest(req);
	}

	public Request getAvatar(UserRef userRef, Listener<AvatarResult> listener, ErrorListener error) {
		// Converts the reference into a placeholder User with an empty name so the other overload
		// can pick the endpoint.
		if (userRef.isMe()) {
			// The -1 id is never used, because the other overload tests isMe before looking at the
			// id.
			return getAvatar(new User(-1, "", true), listener, error);	
		} else {
			return getAvatar(new User(userRef.getId(), "", false), listener, error);	
		}
	}
	
	public Request getAvatar(User user, Listener<AvatarResult> listener, ErrorListener error) {
		String url;
		// Branches are tried in order: the current user, then a numeric id, then a screen name; a
		// user matching none of them throws IllegalStateException before any request is made.
		if (user.isMe) {
			url = buildUrl("/1/user/me/avatar");
		} else if (user.hasId()) {
			url = buildUrl("/1/user/" + user.id + "/avatar");
		} else if (user.twitterScreenName != null) {
			try {
				// URLEncoder form-encodes the screen name before it is placed in the path.
				url = buildUrl("/1/twitterUser/" + URLEncoder.encode(user.twitterScreenName, "UTF-8") + "/avatar");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e); // UTF-8 is guaranteed to be supported.
			}
		} else {
			throw new IllegalStateException("User without id or twitterScreenName.");
		}
		AvatarRequest req = new AvatarRequest(mContext, url, listener, error);
		sendRequest(req);
		return req;
	}
	
	public Request getSiteLogo(Site site, Listener<Bitmap> listener, ErrorListener error) {
		String url = getSiteLogoUrl(site);
		// Goes through loadImage, so the logo is fetched as a plain bitmap with no authorised
		// request type.
		return loadImage(url, listener, error);
	}

	public static String getSiteLogoUrl(Site site) {
		// Static so a logo URL can be built without an instance; the site URL is appended as-is,
		// without encoding.
		return buildUrl("/1/site/" + site.getUrl() + "/logo");
	}
	
	public static String getTopicLogoUrl(Topic topic) {
		// The topic slug is appended as-is, without encoding.
		return buildUrl("/1/topic/" + topic.getSlug() + "/logo");
	}

	public Request loadImage(String url, Listener<Bitmap> listener, ErrorListener error) {
		// A max width and height of 0 tell Volley not to scale the image, so it is decoded at full
		// size at 4 bytes per pixel; a 200×200 logo takes 200 × 200 × 4 = 160,000 bytes.
		ImageRequest request = new ImageRequest(url, listener, 0, 0, ScaleType.CENTER, Config.ARGB_8888, error);
		sendRequest(request);
		return request;
	}

	public void getDigest(Map<String, String> parameter,
			Listener<BricksResult> listener, ErrorListener error) {
		// The path is relative and reactions are requested, as with the social timeline.
		BricksRequest request = new BricksRequest(mContext, "/1/user/me/digest", true, parameter, listener, error);
		// Both the expiry delay and the soft-expiry offset are zero, in contrast to the six-hour
		// offset the timeline calls use.
		request.setExpiryDelay(0);
		request.setSoftExpiryOffset(0);
		sendRequest(request);
	}	
	
	// Interests

	public void getInterests(Listener<InterestsResult> listener, ErrorListener error) {
		sendRequest(new InterestsRequest(mContext, listener, error));
	}
	
	// Topics
	
	public void getMyTopics(Listener<List<Topic>> listener, ErrorListener error) {
		sendRequest(new TopicsRequest(mContext, buildUrl("/1/user/me/topics"), listener, error));
	}
	
	public TopicsRequest getPopularTopics(Listener<List<Topic>> listener, ErrorListener error) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("popular", "true");
		// The result is capped at this many items.
		parameters.put("max_items", "38");
		
		// Query parameters are appended in HashMap iteration order, not in insertion order.
		TopicsRequest request = new TopicsRequest(mContext, buildUrlWithQuery("/1/topic", parameters), listener, error);
		sendRequest(request);
		return request;
	}
	
	public TopicsRequest searchTopics(String query, Listener<List<Topic>> listener, ErrorListener error) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("q", query);
		// Both searches set video_only to "true"; the popular listings do not.
		parameters.put("video_only", "true");
		
		TopicsRequest request = new TopicsRequest(mContext, buildUrlWithQuery("/1/topic", parameters), listener, error);
		sendRequest(request);
		return request;
	}

	public void getMySites(Listener<List<Site>> listener, ErrorListener error) {
		sendRequest(new SitesRequest(mContext, buildUrl("/1/user/me/sites"), listener, error));
	}

	public SitesRequest getPopularSites(Listener<List<Site>> listener, ErrorListener error) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("popular", "true");
		
		SitesRequest request = new SitesRequest(mContext, buildUrlWithQuery("/1/site", parameters), listener, error);
		sendRequest(request);
		return request;
	}

	public SitesRequest searchSites(String query, Listener<List<Site>> listener, ErrorListener error) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("q", query);
		parameters.put("video_only", "true");
		
		SitesRequest request = new SitesRequest(mContext, buildUrlWithQuery("/1/site", parameters), listener, error);
		sendRequest(request);
		return request;
	}

	public void followSites(List<Site> site, Listener<Boolean> listener,
			ErrorListener error) {
		// The whole list goes in one request; the boolean selects follow (true) or unfollow
		// (false).
		sendRequest(new PostSiteFollowRequest(mContext, true, site, listener, error));
	}
	
	public void unfollowSites(List<Site> site, Listener<Boolean> listener,
			ErrorListener error) {
		sendRequest(new PostSiteFollowRequest(mContext, false, site, listener, error));
	}
	
	public void followTopics(List<Topic> topics, Listener<Boolean> listener,
			ErrorListener error) {
		sendRequest(new PostTopicFollowRequest(mContext, true, topics, listener, error));
	}
	
	public void unfollowTopics(List<Topic> topics, Listener<Boolean> listener,
			ErrorListener error) {
		sendRequest(new PostTopicFollowRequest(mContext, false, topics, listener, error));
	}
	
	// Comments

	public void postComment(String brickId, String message,
			Listener<Boolean> listener, ErrorListener error) {
		// The brick id and the message go to the request; no URL is built here.
		sendRequest(new PostCommentRequest(mContext, brickId, message, listener, error));
	}
	
	public void deleteComment(String brickId, int commentId,
			Listener<Boolean> listener, ErrorListener error) {
		// A comment is addressed by its brick id together with its numeric comment id.
		sendRequest(new DeleteCommentRequest(mContext, brickId, commentId, listener, error));
	}
	
	public void getComments(String brickId, Listener<List<Comment>> listener,
			ErrorListener error) {
		sendRequest(new CommentsRequest(mContext, brickId, listener, error));
	}
	
	// Notifications
	
	public void getNotifications(Listener<List<LumiNotification>> listener, ErrorListener error) {
		sendRequest(new NotificationsRequest(mContext, listener, error));
	}
	
	// Invites and suggestions
	
	public void sendInvites(UserSuggestions<InviteSuggestion> users, boolean unsubscribeOnTwitterPing, Listener<Boolean> listener, ErrorListener error) {
		final String url = buildUrl("/1/user/me/invites");
		final JSONObject data = new JSONObject();
		final JSONArray twitter = new JSONArray();
		final JSONArray email = new JSONArray();
		
		// Only Twitter and email suggestions are sent; suggestions from any other source are
		// dropped here.
		final UserSuggestions<TwitterInviteSuggestion> twitterSuggestions =
				users.filterBySource(Source.SUGGESTION_TWITTER);
		final UserSuggestions<EmailInviteSuggestion> emailSuggestions =
				users.filterBySource(Source.SUGGESTION_EMAIL);
		
		try {
			// Each Twitter entry becomes {name, screenName} and each email entry {name, email},
			// collected into two separate arrays.
			for (TwitterInviteSuggestion user : twitterSuggestions) {
				JSONObject userData = new JSONObject();
				userData.put("name", user.getName());
				userData.put("screenName", user.twitterScreenName);
				twitter.put(userData);
			}
			for (EmailInviteSuggestion user : emailSuggestions) {
				JSONObject userData = new JSONObject();
				userData.put("name", user.getName());
				userData.put("email", user.email);
				email.put(userData);
			}
			// The current session count from preferences goes with the invites, alongside the
			// caller's flag under "dmOnlyForTwitter".
			long session = LumiPreferences.getInstance(mContext).getSessionCount();
			data.put("email", email);
			data.put("twitter", twitter);
			data.put("sessionCount", session);
			data.put("dmOnlyForTwitter", unsubscribeOnTwitterPing);
		} catch (JSONException e) {
			Log.e("LumiApi", "Failed to post invites.", e);
			// The failure is logged and then rethrown, so no invites are sent and no cache is
			// cleared.
			throw new RuntimeException(e);
		}
		
		// Cached follow suggestions are cleared under both GET and POST before sending, so the
		// next suggestions fetch does not reuse the list from before the invites.
		VolleyCacheUtils.invalidateCache(Method.GET, UserSuggestionsRequest.followSuggestionsUrl());
		VolleyCacheUtils.invalidateCache(Method.POST, UserSuggestionsRequest.followSuggestionsUrl());
		sendRequest(new GenericAuthorisedPostRequest(mContext, url, data, listener, error));
	}
	
	// Sharing
	
	public void sharePage(String url, Listener<Boolean> listener, ErrorListener error) {
		final JSONObject body = new JSONObject();
		try {
			// The page to share travels in the body; the endpoint is the general "/1/page" path,
			// not a per-brick one.
			body.put("action", "share");
			body.put("url", url);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		final String requestUrl = buildUrl("/1/page");
		sendRequest(new GenericAuthorisedPostRequest(mContext, requestUrl, body, listener, error));
	}

	public void getBrick(String id, Listener<Brick> listener, ErrorListener error) {
		// getBrick and getBrickByLink differ only in the factory used: lookup by full id or by
		// short id.
		sendRequest(BrickRequest.byId(mContext, id, listener, error));
	}
	
	public void getBrickByLink(String shortId, Listener<Brick> listener, ErrorListener error) {
		sendRequest(BrickRequest.byShortId(mContext, shortId, listener, error));
	}

	public void getReactions(Brick brick, Listener<ReactionsData> listener, ErrorListener error) {
		// Like postBrickAction, the URL is built from the brick's id.
		final String url = buildUrl("/1/page/" + brick.getId() + "/reactions");
		sendRequest(new ReactionsRequest(mContext, url, listener, error));
	}

	// Helpers
	
	private void sendRequest(Request<?> request) {
		// The tag is set before the request is queued, so cancelAll(mTag) matches it from the
		// moment it enters the queue.
		request.setTag(mTag);
		requestQueue.add(request);
	}
	
	public static String buildUrl(String path) {
		// Plain concatenation, so path must begin with "/"; for example buildUrl("/1/topic")
		// yields the base address followed by "/1/topic".
		return getBaseUrl() + path;
	}
	
	public static String buildUrlWithQuery(String path, Map<String, String> parameters) {
		// Parsing the built URL and calling buildUpon keeps the base and path, so only the query
		// parameters are added on top.
		Uri.Builder builder = Uri.parse(buildUrl(path)).buildUpon();
		if (parameters != null) {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		return builder.toString();
	}
	
	private static String getBaseUrl() {
		// The "api_url" preference is read on every call, so changing it affects the next URL
		// built without a restart; when the key is missing the fixed default address is used.
		return PreferenceManager.getDefaultSharedPreferences(LumiApplication.getContext()).getString("api_url", "https://api.videofeed.example");
	}
	
	public void cancelRequests() {
		cancelRequestsForTag(mTag);
	}
	
	public static void cancelRequestsForTag(Object tag) {
		// Cancels on the application-wide queue from LumiApplication; requests sent through an
		// instance are reached only when that same queue was passed to its constructor.
		LumiApplication.getApplicationInstance().getRequestQueue().cancelAll(tag);
	}
}
