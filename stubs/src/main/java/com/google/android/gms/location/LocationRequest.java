// Stand-in for Google Play services' LocationRequest: the real fused location client needs the Play
// services app, which the Robolectric host lacks. Holds the wanted priority and update interval.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Balanced power and accuracy, the service's default. */
    private int priority = 102;
    /** One hour, the service's default. */
    private long interval = 60L * 60L * 1000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Any value is kept, where Play services' setPriority throws IllegalArgumentException for a
     * value that is not one of its priority constants.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.interval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + priority + ", interval=" + interval + "ms}";
    }
}
