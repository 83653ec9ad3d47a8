/*
 * Shows a list of points handed in by the caller, titled with the query text, and never queries
 * the database itself.
 */
package com.rm20.lt.fragments.points;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.rm20.lt.Logger;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBPoint;

import java.util.List;

public class PlainListFragment extends PointListFragment {
	String query;

	/**
	 * Before the view exists the adapter is null, so onResults holds these points in pendingPoints
	 * until onViewCreated applies them. The method returns this for chaining.
	 */
	public PlainListFragment showPoints(List<DBPoint> points, String query) {
		onResults(points);
		this.query = query;
		return this;
	}

	@Override
	protected List<DBPoint> queryPoints(PlaceDao database, Location location) {
		return null;
	}

	@Override
	public boolean usesGps() {
		return false;
	}

	@Override
	boolean loadOnViewCreated() {
		return false;
	}

	@Override
	boolean isRefreshable() {
		return false;
	}

	@Override
	void load() {
		Logger.logDebug("Fetch Called");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(query);
		setIconChar('\ue005');
	}
}
