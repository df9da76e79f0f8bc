// Stand-in for com.twitter.sdk.android.tweetcomposer.TweetComposer of Twitter Kit (not served by
// any registry): its Builder makes an ACTION_SEND intent carrying the tweet text.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

public class TweetComposer {

    public static class Builder {

        private String text;

        /** The context would pick the Twitter app; the stand-in leaves the choice to the system. */
        public Builder(Context context) {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Intent createIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return intent;
        }
    }
}
