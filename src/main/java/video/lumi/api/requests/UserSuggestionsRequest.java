/*
 * Builds the suggestions request from an optional since date and a flag that picks POST or GET,
 * then parses the answer into a Result holding two lists. For a POST, getBody asks the
 * ContactGetter for every contact at send time and serialises them to UTF-8 JSON; a GET sends no
 * body. parseNetworkResponse requires both arrays and replaces the server's cache lifetime with
 * one hour, so a repeat within that hour is answered from the cache. Unknown invite sources are
 * logged and skipped, while a missing required field fails the whole response.
 */
package video.lumi.api.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.JsonParsing;
import video.lumi.api.LumiApi;
import video.lumi.api.contacts.Contact;
import video.lumi.api.data.Topic;
import video.lumi.api.data.User;
import video.lumi.api.data.UserSuggestions;
import video.lumi.api.data.UserSuggestions.EmailInviteSuggestion;
import video.lumi.api.data.UserSuggestions.FollowSuggestion;
import video.lumi.api.data.UserSuggestions.InviteSuggestion;
import video.lumi.api.data.UserSuggestions.PhoneNumberInviteSuggestion;
import video.lumi.api.data.UserSuggestions.TwitterInviteSuggestion;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * Fetches the people to follow and to invite. With suggestions enabled (the user allowed the
 * contact upload) the device contacts from the ContactGetter are POSTed, so the server can match
 * them; otherwise it is a plain GET. Both are cached under followSuggestionsUrl(), which
 * PostFollowRequest and LumiApi.sendInvites invalidate for GET and POST.
 */
public class UserSuggestionsRequest extends AuthorisedJsonRequest<UserSuggestionsRequest.Result> {

    /**
     * Supplies the contacts to upload, at most limit of them (null for all).
     */
    public interface ContactGetter {
        /**
         * getBody always passes null, asking for every contact.
         */
        List<Contact> getContacts(Integer limit);
    }

    /**
     * The two parsed lists of one response, handed to the listener together.
     */
    public static class Result {
        public final UserSuggestions<FollowSuggestion> followSuggestions;
        public final UserSuggestions<InviteSuggestion> inviteSuggestions;

        Result(UserSuggestions<FollowSuggestion> followSuggestions, UserSuggestions<InviteSuggestion> inviteSuggestions) {
            this.followSuggestions = followSuggestions;
            this.inviteSuggestions = inviteSuggestions;
        }
    }

    /**
     * The same path backs both the bare cache URL and the dated URL that carries the since query.
     */
    private static final String path = "/1/user/me/suggestions";
    private static final String noBody = null;
    /**
     * One hour, or 3600000 ms, measured from parse time.
     */
    private static final long cacheDuration = TimeUnit.HOURS.toMillis(1);

    /**
     * Read only in getBody, and only when the method is POST; a GET never touches it.
     */
    private final ContactGetter contactGetter;

    /**
     * A non-null since is sent as the query parameter since=yyyyMMddHHmmss (UTC).
     */
    public UserSuggestionsRequest(Context context, ContactGetter contactGetter, Listener<Result> listener, ErrorListener errorListener, Date since, boolean suggestionsEnabled) {
        // noBody is passed because getBody builds the POST body itself, later, when Volley asks
        // for it.
        super(context, suggestionsEnabled ? Method.POST : Method.GET, buildUrl(since), noBody, listener, errorListener);
        this.contactGetter = contactGetter;
    }

    /**
     * Only a request made without since uses exactly this URL; with since, the query string makes
     * a different URL.
     */
    public static String followSuggestionsUrl() {
        return LumiApi.buildUrl(path);
    }

    private static String buildUrl(Date since) {
        if (since == null) {
            return followSuggestionsUrl();
        }
        // Created per call, because SimpleDateFormat is not thread-safe and so is not shared; the
        // English locale keeps the digits ASCII.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        // Formatting in UTC means a time of 17:07:09 UTC always ends the value in 170709, whatever
        // the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> query = new HashMap<>();
        query.put("since", format.format(since));
        return LumiApi.buildUrlWithQuery(path, query);
    }

    /**
     * For the POST: {"contacts": [{"name": str, "emails": [str...], "phoneNumbers": [str...]}...]}.
     * The contacts are read here, on Volley's network thread.
     */
    @Override
    public byte[] getBody() {
        // A GET sends no body; returning null keeps Volley from writing one.
        if (getMethod() != Method.POST) {
            return null;
        }
        try {
            JSONArray contacts = new JSONArray();
            // Passing null asks for every contact, so the body grows with the size of the address
            // book.
            for (Contact contact : contactGetter.getContacts(null)) {
                JSONObject contactJson = new JSONObject();
                contactJson.put("name", contact.getName());
                contactJson.put("emails", new JSONArray(contact.getEmails()));
                contactJson.put("phoneNumbers", new JSONArray(contact.getPhoneNumbers()));
                contacts.put(contactJson);
            }
            JSONObject body = new JSONObject();
            body.put("contacts", contacts);
            // Encoded as UTF-8, so non-ASCII contact names survive.
            return body.toString().getBytes("utf-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            // getBody has no checked way to report a JSON or encoding failure, so the error is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Response<Result> parseNetworkResponse(NetworkResponse response) {
        Response<Result> result;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject body = new JSONObject(json);
            // Both arrays are required: a missing followSuggestions or inviteSuggestions key
            // throws, and the whole response becomes a ParseError.
            UserSuggestions<FollowSuggestion> followSuggestions = parseFollowSuggestions(body.getJSONArray("followSuggestions"));
            UserSuggestions<InviteSuggestion> inviteSuggestions = parseInviteSuggestions(body.getJSONArray("inviteSuggestions"));
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            // Kept for an hour unless a follow or an invite drops it earlier. A no-cache or
            // no-store answer gives no entry and is not cached.
            if (cacheEntry != null) {
                cacheEntry.ttl = System.currentTimeMillis() + cacheDuration;
                cacheEntry.softTtl = cacheEntry.ttl;
            }
            result = Response.success(new Result(followSuggestions, inviteSuggestions), cacheEntry);
        } catch (UnsupportedEncodingException | JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    /**
     * Each entry is {"source": str, "user": user, "topics": [topic...] (optional)}.
     */
    private static UserSuggestions<FollowSuggestion> parseFollowSuggestions(JSONArray array) throws JSONException {
        UserSuggestions<FollowSuggestion> suggestions = new UserSuggestions<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // A missing topics key gives an empty list, but a topics key holding null passes has()
            // and then makes getJSONArray throw.
            List<Topic> topics = json.has("topics") ? JsonParsing.parseTopics(json.getJSONArray("topics")) : new ArrayList<Topic>();
            // A missing source or user fails the whole response rather than just this entry.
            suggestions.add(new FollowSuggestion(User.parseSource(json.getString("source")),
                    User.parse(json.getJSONObject("user")), topics));
        }
        return suggestions;
    }

    /**
     * Each entry is {"source": "suggestion_twitter", "name", "screenName", "avatarUrl", "externalId"},
     * {"source": "suggestion_email", "name", "email"} or {"source": "suggestion_phone_number",
     * "name", "phoneNumber"}. Entries with another source are dropped.
     */
    private static UserSuggestions<InviteSuggestion> parseInviteSuggestions(JSONArray array) throws JSONException {
        UserSuggestions<InviteSuggestion> suggestions = new UserSuggestions<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Parsed with the same reader as the follow suggestions; only the three suggestion
            // sources below produce an entry.
            User.Source source = User.parseSource(json.getString("source"));
            // name is read before the source is checked, so even an entry with an unknown source
            // needs a name or the whole response fails.
            String name = json.getString("name");
            // screenName is required; a missing or null avatarUrl or externalId gives null.
            if (source == User.Source.SUGGESTION_TWITTER) {
                suggestions.add(new TwitterInviteSuggestion(name, json.getString("screenName"),
                        json.isNull("avatarUrl") ? null : json.getString("avatarUrl"),
                        json.isNull("externalId") ? null : json.getString("externalId")));
            } else if (source == User.Source.SUGGESTION_EMAIL) {
                suggestions.add(new EmailInviteSuggestion(name, json.getString("email")));
            } else if (source == User.Source.SUGGESTION_PHONE_NUMBER) {
                suggestions.add(new PhoneNumberInviteSuggestion(name, json.getString("phoneNumber")));
            } else {
                // The entry is skipped, so the list can be shorter than the array; the raw source
                // string is read again for the log.
                Log.w("UserSuggestionsRequest", "Unknown invite suggestion source: " + json.getString("source"));
            }
        }
        return suggestions;
    }
}
