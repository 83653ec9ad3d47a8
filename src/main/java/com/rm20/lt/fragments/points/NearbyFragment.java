/*
 * Lists points near either a fixed location passed in the arguments or, without one, the current
 * location. For a fixed location it geocodes an address once and shows it as the header, with the
 * coordinates as the title. The title and header are refreshed after each load.
 */
package com.rm20.lt.fragments.points;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.rm20.lt.AppUtils;
import com.rm20.lt.Logger;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBPoint;

import java.util.List;
import java.util.Locale;

public class NearbyFragment extends PointListFragment {


	private String address = "";
	private Location lastLocation = null;

	private void readArguments(Bundle args) {
		// A LOCATION argument pins the list to that spot instead of the tracked location.
		if (args == null) return;
		if (args.containsKey("LOCATION"))
			lastLocation = args.getParcelable("LOCATION");
	}

	private void showLocationTitle() {
		// Locale.UK keeps a dot as the decimal separator, so latitude 51.5074 and longitude
		// -0.1278 show as "51.507400, -0.127800".
		setTitle((lastLocation != null) ? String.format(Locale.UK, "%.6f, %.6f",
			lastLocation.getLatitude(), lastLocation.getLongitude()) : "Nearby");

		setHeader(address);
	}

	@Override
	public List<DBPoint> queryPoints(PlaceDao database, Location location) {

		if (lastLocation != null) {
			if (adapter.hasPoints())
				return null;
			// Geocoding runs only while address is still empty, so a failed lookup is tried again
			// on the next load. Only the first result is used.
			if (TextUtils.isEmpty(address)) {
				Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
				try {
					List<Address> list = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
					if (!list.isEmpty()) {
						Address a = list.get(0);
						// Fetch the address lines using getAddressLine and join them.
						int c = a.getMaxAddressLineIndex() + 1;
						String[] lines = new String[c];
						for (int i = 0; i < c; i++)
							lines[i] = a.getAddressLine(i);

						address = TextUtils.join(", ", lines);
					}
				} catch (Exception e) {
					Logger.logError("GeoCoder failed", e);
				}
			}
			location = lastLocation;

		}

		// Without any location no query is made, and the snackbar is shown only while the fragment
		// is active.
		if (location == null && lastLocation == null) {
			if (isActive())
				Snackbar.make(getView(), "Location unavailable", Snackbar.LENGTH_SHORT).show();
			return null;
		}

		double lat = location.getLatitude();
		double lng = location.getLongitude();

		List<DBPoint> points =
			AppUtils.queryPointsNear(database, lat, lng, 1000.0);
		return DBPoint.loadDistances(points, location);
	}


	@Override
	public void onLoaded() {
		showLocationTitle();
	}


	@Override
	public boolean usesGps() {
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The arguments are read before super.onViewCreated, which may start the load that reads
		// lastLocation.
		readArguments(getArguments());
		setIconChar('\ue028');
		super.onViewCreated(view, savedInstanceState);
		showLocationTitle();
	}
}
