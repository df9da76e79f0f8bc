// Stand-in for com.twitter.sdk.android.core.TwitterException of Twitter Kit (not served by any
// registry): the reason a Callback fails.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
