// Stand-in for the fused location API's LocationServices: the entry point for a location client.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices
{
    private LocationServices() { }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
    {
        return new FusedLocationProviderClient(context);
    }
}
