// Stand-in for the fused location API's LocationRequest: what FusedLocationProviderClient reads to
// deliver updates, the priority and the number of updates (0: no limit). The app's intervals are
// taken and not used, as every fix is passed on.
package com.google.android.gms.location;

public final class LocationRequest
{
    int priority;
    int numUpdates;

    private LocationRequest() { }

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis)
    {
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates)
    {
        this.numUpdates = numUpdates;
        return this;
    }
}
