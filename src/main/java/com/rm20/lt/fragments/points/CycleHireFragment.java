/*
 * Lists cycle hire points from the database, sorted by distance from the current location, with a
 * footer showing when the dock data was last updated. Each query first copies the session's dock
 * result into LTApp.docks and only then reads the points.
 */
package com.rm20.lt.fragments.points;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.rm20.lt.AppUtils;
import com.rm20.lt.Constants;
import com.rm20.lt.LTApp;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.interop.TDockResult;

import java.util.List;

public class CycleHireFragment extends PointListFragment {

	/**
	 * This runs inside queryPoints on the background thread; setFooter posts its view change to
	 * the UI thread, so calling showLastUpdated from here works.
	 */
	private void loadDocks() {
		TDockResult result = activity.getSessionState().getDockResult();
		showLastUpdated();
		if (result != null) {
			LTApp.docks = result.docks;
		}
	}

	private void showLastUpdated() {
		long millis = activity.getSessionState().getLastUpdated();
		// A value of zero or less means no update time is known, and the footer is left as it was.
		if (millis > 0)
			setFooter("Last updated " + AppUtils.formatMillis(millis, Constants.DATE_TIME_SHORT_FORMAT));
	}

	@Override
	public List<DBPoint> queryPoints(PlaceDao database, Location location) {

		loadDocks();

		List<DBPoint> points = database.findPointsByType(DBPointType.CYCLEHIRE.getNumVal());
		return DBPoint.loadDistances(points, location);
	}

	@Override
	public boolean usesGps() {
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("Santander Docks");
		setIconChar('\ue052');

		showLastUpdated();
	}
}
