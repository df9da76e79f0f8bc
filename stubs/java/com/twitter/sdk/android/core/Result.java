// Stand-in for com.twitter.sdk.android.core.Result of Twitter Kit (not served by any registry):
// the value a successful Callback receives.
package com.twitter.sdk.android.core;

public class Result<T> {

    /**
     * The library's Result also carries the HTTP response; here there is only data.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
