// Stand-in for Google Play services' ResultCallback: the real Play services client needs the Play
// services app, which the Robolectric host lacks.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
