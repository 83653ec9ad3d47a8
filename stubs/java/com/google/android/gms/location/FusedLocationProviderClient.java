// Stand-in for the fused location API's FusedLocationProviderClient: hands requests on to
// Android's LocationManager (GPS for the app's priority 100, else network), so fixes set on the
// device reach the callbacks. getLastLocation answers as a play-services Task.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient
{
    private final LocationManager manager;
    private final Map<LocationCallback, Listener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context)
    {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the GPS and network providers; null when there is none. */
    public Task<Location> getLastLocation()
    {
        Location best = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
        {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()))
                best = location;
        }
        return Tasks.forResult(best);
    }

    /**
     * Registers the callback (replacing an earlier registration of it); fixes arrive on the main
     * thread, as the app passes no looper. After the request's number of updates it is removed.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper)
    {
        removeLocationUpdates(callback);
        Listener listener = new Listener(callback, request.numUpdates);
        // minTime 0: every fix is passed on.
        manager.requestLocationUpdates(request.priority == 100 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                0L, 0f, listener, Looper.getMainLooper());
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback)
    {
        Listener listener = listeners.remove(callback);
        if (listener != null)
            manager.removeUpdates(listener);
    }

    private class Listener implements LocationListener
    {
        private final LocationCallback callback;
        private int remaining;

        Listener(LocationCallback callback, int numUpdates)
        {
            this.callback = callback;
            this.remaining = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location)
        {
            if (--remaining == 0)
            {
                listeners.remove(callback, this);
                manager.removeUpdates(this);
            }
            callback.onLocationResult(new LocationResult(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    }
}
