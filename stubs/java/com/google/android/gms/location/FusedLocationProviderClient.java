// Stand-in for the fused location API's FusedLocationProviderClient: hands requests on to
// Android's LocationManager (GPS for high accuracy, network for balanced or low power, passive for
// no power), so fixes set on the device reach the callbacks. Results come as play-services Tasks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient
{
    private final LocationManager manager;
    private final Map<LocationCallback, Listener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context)
    {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the GPS and network providers; null when there is none. */
    public Task<Location> getLastLocation()
    {
        try
        {
            Location best = null;
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            {
                Location location = manager.getAllProviders().contains(provider) ? manager.getLastKnownLocation(provider) : null;
                if (location != null && (best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()))
                    best = location;
            }
            return Tasks.forResult(best);
        }
        catch (SecurityException e)
        {
            return Tasks.forException(e);
        }
    }

    /**
     * Registers the callback (replacing an earlier registration of it) on the given looper, or on
     * the calling thread's, else the main one. After getNumUpdates() fixes it is removed.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper)
    {
        removeLocationUpdates(callback);
        Listener listener = new Listener(callback, request.getNumUpdates());
        if (looper == null)
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        try
        {
            // minTime 0: the request's interval is a wish, not a limit, so every fix is passed on.
            manager.requestLocationUpdates(providerFor(request.getPriority()), 0L, 0f, listener, looper);
        }
        catch (SecurityException | IllegalArgumentException e)
        {
            return Tasks.forException(e);
        }
        synchronized (listeners)
        {
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback)
    {
        Listener listener;
        synchronized (listeners)
        {
            listener = listeners.remove(callback);
        }
        if (listener != null)
            manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    private static String providerFor(int priority)
    {
        switch (priority)
        {
            case 100:
                return LocationManager.GPS_PROVIDER;
            case 105:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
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
            if (remaining <= 0)
                return;
            if (--remaining == 0)
            {
                synchronized (listeners)
                {
                    if (listeners.get(callback) == this)
                        listeners.remove(callback);
                }
                manager.removeUpdates(this);
            }
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    }
}
