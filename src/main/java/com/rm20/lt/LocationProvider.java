/*
 * Supplies the device location from the fused client when Play services are available, otherwise
 * from LocationManager, and falls back to a default location from preferences. init creates the
 * clients and starts periodic updates. UpdateCallback and onSuccess store each fix in
 * lastLocation, and the callback wakes threads blocked on lock. awaitLocation, run on an io thread
 * by fetchLocation, returns a fix under 30 seconds old, or shows a snackbar and waits up to the
 * timeout for a new one. requestLocationPermission creates that snackbar, so it must run before a
 * wait can show it.
 */
package com.rm20.lt;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.material.snackbar.Snackbar;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.reactivex.Maybe;

public class LocationProvider implements OnSuccessListener<Location>
{
	/**
	 * Null when Play services are unavailable or after release, which is why callers check it
	 * before use.
	 */
	private FusedLocationProviderClient fusedClient;

	private UpdateCallback locationCallback;
        private LocationManager locationManager;
        private Snackbar waitingSnackbar;
        private Location lastLocation;
	/**
	 * Monitor that awaitLocation waits on; UpdateCallback, notifyWaiters and dismissSnackbar
	 * signal it.
	 */
	private final Object lock = new Object();

	/**
	 * A positive numUpdates is passed through along with a fixed 10000 ms value. Zero or less sets
	 * only a 10000 ms value.
	 */
	private LocationRequest createRequest(int numUpdates)
	{
		LocationRequest locationRequest = LocationRequest.create();
		// 100 is the LocationRequest high-accuracy priority constant.
		locationRequest.setPriority(100);
                if (numUpdates > 0)
                {
                    locationRequest.setNumUpdates(numUpdates);
                    locationRequest.setFastestInterval(10000L);
                }
                else
                {
                    locationRequest.setInterval(10000L);
                }
		return locationRequest;
	}

	/**
	 * SneakyThrows lets success.accept, which declares Exception, be called without a throws
	 * clause.
	 */
	@lombok.SneakyThrows
	public void fetchLocation(io.reactivex.functions.Consumer<Optional<Location>> success)
	{
		if (null != this.fusedClient && LTApp.hasLocationPermission())
		{
			// A null result from awaitLocation is wrapped without error, and isPresent then
			// reports false. success runs in doOnSuccess, upstream of observeOn, so it is called
			// on the io scheduler thread.
			Maybe.fromCallable(() -> Optional.of(awaitLocation(10000)))
				.doOnSuccess(success)
				.onErrorReturnItem(Optional.empty())
				.defaultIfEmpty(Optional.empty())
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe();
		}
		else
		{
			// Without the fused client or permission, the consumer is called at once on the
			// caller's thread with an empty value.
			success.accept(Optional.empty());
		}
	}

	public Task<Location> getLocationStream()
	{
		// Returns null when location is unavailable, so callers must check before adding
		// listeners.
		if (LTApp.hasLocationPermission() && isLocationAvailable() && null != this.fusedClient)
		{
			return this.fusedClient.getLastLocation();
		}

		return null;
	}

	public Location awaitLocation(long timeout)
	{
		try
		{
			Logger.logDebug("LOC " + LTApp.hasLocationPermission() + " - " + isLocationAvailable());
			if (LTApp.hasLocationPermission() && isLocationAvailable())
			{
				// For example, a fix 12 seconds old is returned at once, while one 45 seconds old
				// leads to the wait below.
				Logger.logDebug("Location age: " + getLocationAgeMillis());

				// Location set by location stream within a timeframe
				if (null != lastLocation && getLocationAgeMillis() < 30 * DateUtils.SECOND_IN_MILLIS)
				{
					return lastLocation;
				}

				// Show the waiting snackbar on the main thread
				AppUtils.runOnUiThread(waitingSnackbar::show);

				// Wait for callback to be called and populate location
				synchronized (this.lock)
				{
					// wait needs the monitor held, hence the synchronized block. It returns on
					// notify, notifyAll, timeout or spuriously, and the code then uses whatever
					// lastLocation holds. A timeout of 0 waits indefinitely.
					this.lock.wait(timeout);
				}

				// Hide the waiting snackbar on the main thread
				AppUtils.runOnUiThread(waitingSnackbar::dismiss);
			}
			else
			{
				return null;
			}
		}
		catch (Exception ex)
		{
		}

		// After the wait, or after any exception above, this falls back to getLastLocation, which
		// may return the preference default.
		return this.lastLocation != null ? this.lastLocation : getLastLocation();
	}

	private void dismissSnackbar()
	{
		if (null != this.waitingSnackbar && this.waitingSnackbar.isShown())
		{
			this.waitingSnackbar.dismiss();
		}

		notifyWaiters();
	}

	private long getLocationAgeMillis()
	{
		if (null == lastLocation)
		{
			// -1 marks the absence of a fix.
			return -1;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// Elapsed realtime is monotonic and ignores wall-clock changes; for example,
			// 2,500,000,000 ns divided by 1e6 gives 2500 ms.
			return (long) ((SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000000.);
		}

		long currentTimestamp = System.currentTimeMillis();
		long locationTimestamp = lastLocation.getTime();

		// Older APIs use wall-clock time, and the absolute difference keeps the age non-negative
		// even if the fix time is ahead of the device clock.
		return Math.max(currentTimestamp, locationTimestamp) - Math.min(currentTimestamp, locationTimestamp);
	}

	public void startUpdates()
	{
		// Also asks for the last cached fix, which onSuccess stores.
		subscribeToLocationStream();
		if (null != fusedClient && LTApp.hasLocationPermission())
		{
			if (null == locationCallback)
			{
				// The same callback object is reused so that stopUpdates removes exactly the one
				// that was registered.
				locationCallback = new UpdateCallback();
			}

			fusedClient.requestLocationUpdates(createRequest(0), locationCallback, null);
		}
	}

	private void stopUpdates()
	{
		if (null != locationCallback)
		{
			fusedClient.removeLocationUpdates(locationCallback);
		}

		locationCallback = null;
	}

	private void subscribeToLocationStream()
	{
		if (LTApp.hasLocationPermission() && isLocationAvailable() && null != fusedClient)
		{
			fusedClient.getLastLocation().addOnSuccessListener(this);
		}
	}

	public Location getLastLocation()
	{
		if (null != lastLocation)
		{
			return lastLocation;
		}

		if (LTApp.hasLocationPermission() && isLocationAvailable())
		{
			// Only the GPS provider's cached fix is read; a fix found here is kept as
			// lastLocation.
			Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (null != loc)
			{
				lastLocation = loc;
			}
			else
			{
				// The default is returned but not stored, so a later call tries the providers
				// again.
				return LTApp.preferences.getDefaultLocationLocation();
			}
		}
		else
		{
			return LTApp.preferences.getDefaultLocationLocation();
		}

		return lastLocation;
	}

	public void init(Context context)
	{
		// The fused client is created only when this check returns SUCCESS. Otherwise only
		// LocationManager is available.
		if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
		{
			fusedClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context);
		}
		// Obtained in both cases; isLocationAvailable and getLastLocation rely on it.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		startUpdates();
	}

	@Override
	public void onSuccess(Location location)
	{
		lastLocation = location;
	}

	public void requestLocationPermission(MainActivity activity)
	{
		waitingSnackbar = Snackbar.make(activity.findViewById(android.R.id.content), "Waiting for GPS signal", Snackbar.LENGTH_INDEFINITE);
		// Cancel wakes the waiting thread early, and awaitLocation then returns its fallback
		// location.
		waitingSnackbar.setAction("Cancel", view -> notifyWaiters());

		// init also runs when requests are disabled and permission is missing; the permission
		// checks in each method then keep location from being read.
		if (LTApp.hasLocationPermission() || !LTApp.preferences.areLocationRequestsEnabled())
                {
                    this.init(activity);
                }
                else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    new AlertDialog.Builder(activity).setCancelable(true)
                            .setMessage("Without knowing your location, local information can't be provided.")
                            .setTitle("Location Services Permission")
                            .setPositiveButton("Retry", (dialogInterface, i) -> androidx.core.app.ActivityCompat.requestPermissions(activity,
                                            new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 17))
                            .setNeutralButton("Ignore", null)
                            .setNegativeButton("Don't ask again", (dialogInterface, i)
                                    -> LTApp.preferences.disableLocationRequests())
                            .show();
                }
                else
                {
                    // No rationale needed, request the permission directly
                    androidx.core.app.ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 17);
                }
	}

	public void notifyWaiters()
	{
		synchronized (this.lock)
		{
			// notify wakes a single waiter, unlike the notifyAll in UpdateCallback.
			this.lock.notify();
		}
	}

	public boolean isLocationAvailable()
	{
		Logger.logDebug("LL " + (null!= fusedClient) + " " + (null != locationManager));

		// && binds tighter than ||, so this is true whenever the fused client exists, and
		// otherwise only when the GPS or network provider is enabled.
		return null != fusedClient || null != locationManager && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public void release()
	{
		try
                {
                    // Wakes any thread still in awaitLocation before the fields are cleared.
                    dismissSnackbar();

                    fusedClient = null;
                    locationManager = null;
                    waitingSnackbar = null;
                }
                catch (Exception ex)
                {
                    Logger.logError("TLocationManager.onDestory", ex);
                }
	}

	public void pause()
	{
		stopUpdates();
	}

	public void resume()
	{
		startUpdates();
	}

	public void stopWaiting()
	{
		dismissSnackbar();
	}

	private class UpdateCallback extends com.google.android.gms.location.LocationCallback
	{
		@Override
		public void onLocationResult(LocationResult locationResult)
		{
			// A null fix leaves the stored location untouched, but waiters are still woken and
			// fall back.
			Location location = locationResult.getLastLocation();

			if (null != location)
			{
				lastLocation = location;
			}

			synchronized (lock)
			{
				lock.notifyAll();
			}
		}
	}
}
