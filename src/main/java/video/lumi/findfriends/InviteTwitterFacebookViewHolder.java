/*
 * Binds the list row that holds the Twitter and Facebook share buttons. The constructor wires each
 * button to a static handler, which starts the share through MassInviter and then records a
 * virality event with the button's label and a value of 1.
 */
package video.lumi.findfriends;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.view.viewholder.RecyclingViewHolder;

public class InviteTwitterFacebookViewHolder extends RecyclingViewHolder<Void> {

    public static View inflate(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.invite_facebook_twitter_item, parent, false);
    }

    public InviteTwitterFacebookViewHolder(View view, Activity activity) {
        super(view, activity);

        Button twitterBtn = view.findViewById(R.id.twitter_share_btn);
        Button facebookBtn = view.findViewById(R.id.facebook_share_btn);
        // The tracker is fetched once per holder and shared by both click lambdas.
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        twitterBtn.setOnClickListener((v) -> onTwitterClicked(activity, tracker, v));
        facebookBtn.setOnClickListener((v) -> onFacebookClicked(activity, tracker, v));
    }

    static void onTwitterClicked(Activity activity, Tracker tracker, View v) {
        MassInviter.shareOnTwitter(activity);
        Analytics.event(tracker, Analytics.Category.Virality, Analytics.Action.InviteAll,
                "twitter-button", 1L).send();
    }

    static void onFacebookClicked(Activity activity, Tracker tracker, View v) {
        MassInviter.shareOnFacebook(activity);
        Analytics.event(tracker, Analytics.Category.Virality, Analytics.Action.InviteAll,
                "facebook-button", 1L).send();
    }

    /**
     * The row carries no data (its list item value is null), so binding has nothing to update.
     */
    @Override
    public void bind(Void value) {
        // No action here
    }
}
