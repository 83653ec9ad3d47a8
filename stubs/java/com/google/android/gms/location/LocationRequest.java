// Stand-in for the fused location API's LocationRequest: the priority, intervals and update count
// asked for. As in the real one, the fastest interval follows interval / 6 until set itself.
package com.google.android.gms.location;

public final class LocationRequest
{
    private int priority = 102;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private boolean fastestIntervalSet;
    private int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() { }

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    /** 100 high accuracy, 102 balanced, 104 low power, 105 no power. */
    public LocationRequest setPriority(int priority)
    {
        if (priority != 100 && priority != 102 && priority != 104 && priority != 105)
            throw new IllegalArgumentException("invalid quality: " + priority);
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis)
    {
        if (millis < 0)
            throw new IllegalArgumentException("invalid interval: " + millis);
        interval = millis;
        if (!fastestIntervalSet)
            fastestInterval = (long) (millis / 6.0);
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        if (millis < 0)
            throw new IllegalArgumentException("invalid interval: " + millis);
        fastestIntervalSet = true;
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates)
    {
        if (numUpdates <= 0)
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        this.numUpdates = numUpdates;
        return this;
    }

    public int getPriority() { return priority; }

    public long getInterval() { return interval; }

    public long getFastestInterval() { return fastestInterval; }

    public int getNumUpdates() { return numUpdates; }
}
