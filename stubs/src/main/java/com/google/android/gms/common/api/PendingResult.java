// Stand-in for Google Play services' PendingResult: the real Play services client needs the Play
// services app, which the Robolectric host lacks. In this stand-in every call completes at once, so a
// PendingResult already holds its result and hands it to a callback as soon as one is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Calls the callback with the result, straight away (the result is already there). */
    public void setResultCallback(ResultCallback<? super R> callback) {
        // The callback runs on the calling thread before this method returns, whereas Play
        // services delivers the result through a Handler on a looper.
        callback.onResult(result);
    }
}
