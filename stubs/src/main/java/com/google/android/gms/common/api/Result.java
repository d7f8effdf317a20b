// Stand-in for Google Play services' Result: the real Play services client needs the Play services
// app, which the Robolectric host lacks.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
