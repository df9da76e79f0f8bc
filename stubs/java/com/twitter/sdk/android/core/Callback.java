// Stand-in for com.twitter.sdk.android.core.Callback of Twitter Kit (not served by any registry):
// the answer to a login, success with a Result or failure with a TwitterException.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
