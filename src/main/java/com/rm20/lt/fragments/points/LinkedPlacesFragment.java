/*
 * Lists the places linked to one chosen point, found through its groupId or jpReference, and sorts
 * them by distance from that point rather than from the user. setLinkedPoint must be called before
 * loading, because createSource and sortResults both read the stored point.
 */
package com.rm20.lt.fragments.points;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.rm20.lt.Logger;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LinkedPlacesFragment extends PointListFragment {

	private DBPoint linkedPoint;
	private boolean includeNaptan;

	public LinkedPlacesFragment setLinkedPoint(DBPoint point, boolean includeNaptan) {
		this.linkedPoint = point;
		// The point's own naptanId is highlighted. The singleton list is copied into an ArrayList
		// so the list is mutable, and setHighlightedIds holds it as pending until the adapter
		// exists.
		setHighlightedIds(new ArrayList<>(Collections.singletonList(point.naptanId)));
		this.includeNaptan = includeNaptan;
		return this;
	}

	@Override
	public List<DBPoint> queryPoints(PlaceDao database, Location location) {
		return null;
	}

	@Override
	boolean isRefreshable() {
		return false;
	}

	@Override
	public io.reactivex.Single<List<DBPoint>> createSource(PlaceDao database, Location location) {
		// With neither groupId nor jpReference there is nothing to link by. Returning null then
		// makes load fall back to queryPoints, which yields an empty list. includeNaptan decides
		// whether the point's own naptanId is also passed.
		if (linkedPoint != null && (!TextUtils.isEmpty(linkedPoint.groupId) || !TextUtils.isEmpty(linkedPoint.jpReference)))
			return database.findLinkedPoints(linkedPoint.groupId, linkedPoint.jpReference, includeNaptan ? linkedPoint.naptanId : null);
		else
			return null;
	}

	@Override
	public List<DBPoint> sortResults(List<DBPoint> points) {
		Logger.logDebug("DISTANCE SORT");
		return withDistances(points, linkedPoint.latitude, linkedPoint.longitude);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("Linked Places");
		setIconChar('\ue01f');
	}

	@Override
	public boolean usesGps() {
		return false;
	}
}
