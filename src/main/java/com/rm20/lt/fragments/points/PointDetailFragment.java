/*
 * Shows a detail screen for one point: its name and marker as the title, and the points near it
 * sorted by distance from that point. An unnamed point gets a name from its geocoded address, and
 * that name is saved back to preferences if the point is a favourite. Menu actions go to the
 * activity with this fragment as the callback, and onDone then refreshes the menu and title.
 */
package com.rm20.lt.fragments.points;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.MainActivity;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBPoint;
import com.toson.londontransportfree.R;

import java.util.List;
import java.util.Locale;

public class PointDetailFragment extends PointListFragment implements MainActivity.ActionCallback {

	private DBPoint point;


	private void showPointTitle() {
		if (point == null) return;
		setIconBitmap(point.getListMarker());
		setTitle(point.getName());
	}

	@Override
	public List<DBPoint> queryPoints(PlaceDao database, Location location) {
		// If the adapter already has rows, they are given back as they are, which also avoids
		// geocoding again.
		if (point == null || adapter.hasPoints())
			return adapter.getAllPoints();
		// Only an empty name triggers geocoding, so a point that already has a name is not looked
		// up again. If the lookup fails, the name stays empty and the error is logged.
		if (TextUtils.isEmpty(point.name)) {
			Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
			try {
				List<Address> list = geocoder.getFromLocation(point.latitude, point.longitude, 1);
				if (!list.isEmpty()) {
					Address a = list.get(0);
					// Fetch the address lines using getAddressLine and join them.
					int c = a.getMaxAddressLineIndex() + 1;
					String[] lines = new String[c];
					for (int i = 0; i < c; i++)
						lines[i] = a.getAddressLine(i);

					point.name = TextUtils.join(", ", lines);
					if (point.isFavourite())
						LTApp.preferences.updatePlace(database, point);
				}
			} catch (Exception e) {
				Logger.logError("GeoCoder failed", e);
			}
		}
		List<DBPoint> points =
			AppUtils.queryPointsNear(database, point.latitude, point.longitude, 1000.0, point.naptanId);
		// Distances are measured from the point itself, not from the user, which is why usesGps
		// returns false.
		return DBPoint.loadDistances(points, point.latitude, point.longitude);
	}

	@Override
	public void onDone(int request) {
		getActivity().invalidateOptionsMenu();
		showPointTitle();
	}

	public PointDetailFragment setPoint(DBPoint point) {
		this.point = point;
		return this;
	}

	@Override
	public void onLoaded() {
		// The title is redrawn after each load because geocoding may have just set the name.
		showPointTitle();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.dbp, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The activity gets the first chance to handle the item. Otherwise the base class handles
		// the map, refresh and sort items.
		return activity.onPointMenuItem(item, point, this)
			|| super.onOptionsItemSelected(item);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		activity.prepareContextMenu(menu, point);
	}

	@Override
	public boolean usesGps() {
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showPointTitle();
	}
}
