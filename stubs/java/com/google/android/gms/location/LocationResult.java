// Stand-in for the fused location API's LocationResult: the fix delivered in one callback.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult
{
    private final Location location;

    LocationResult(Location location)
    {
        this.location = location;
    }

    public Location getLastLocation()
    {
        return location;
    }
}
