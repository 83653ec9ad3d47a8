/*
 * Lists the points whose codes are stored as favourites in preferences, with distances from the
 * current location.
 */
package com.rm20.lt.fragments.points;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.rm20.lt.LTApp;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBPoint;

import java.util.List;

public class FavouritesFragment extends PointListFragment {

	@Override
	public List<DBPoint> queryPoints(PlaceDao database, Location location) {
		String[] ids = LTApp.preferences.getFavouriteIds();
		// With no favourites this returns null, which load turns into an empty list, so the rows are
		// cleared.
		if (ids == null || ids.length == 0) return null;
		List<DBPoint> points = database.findPointsByCodes(ids);
		return DBPoint.loadDistances(points, location);
	}

	@Override
	public boolean usesGps() {
		// Returning false leaves waitForGps off, so load uses the tracker's last known location
		// instead of calling awaitLocation.
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("Favourites");
		// The title icon is the favourite symbol taken from preferences.
		setIconChar(LTApp.preferences.getFavouriteSymbol(true));
	}
}
