/*
 * Shows the stops of one route in route order, with an optional header row for the route name. It
 * also builds MapData with polylines and bounds so the route can be opened on a map. The line's
 * status is fetched when the view is created and cached, so later views reuse it.
 */
package com.rm20.lt.fragments.points;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.rm20.lt.BoundsBuilder;
import com.rm20.lt.LineStore;
import com.rm20.lt.MapData;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.fetch.LineStatusFetcher;
import com.rm20.lt.interop.TRoute;
import com.rm20.lt.interop.TStatus;
import com.rm20.lt.interop.TStatusEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RouteFragment extends PointListFragment {

	TRoute route;
	DBLine line;
	boolean sortable;
	TStatusEntry routeStatus;

	/**
	 * Each point is also added to bounds, so the map can fit every drawn line. The alpha is
	 * applied to the line's background colour.
	 */
	private PolylineOptions buildPolyline(DBLine line, Collection<LatLng> points, BoundsBuilder bounds, int alpha) {
		PolylineOptions pl = new PolylineOptions();
		pl.color(ColorUtils.setAlphaComponent(line.getBG(), alpha));
		pl.jointType(2);
		pl.startCap(new RoundCap());
		pl.endCap(new RoundCap());
		for (LatLng o : points) {
			bounds.include(o);
			pl.add(o);
		}
		return pl;
	}

	public RouteFragment setRoute(TRoute route, DBLine line, boolean sortable) {
		this.route = route;
		this.line = line;
		this.sortable = sortable;
		return this;
	}

	@Override
	protected List<DBPoint> queryPoints(PlaceDao database, Location location) {

		if (route == null) return null;

		// prepare route and parameters
		adapter.setDisplayOptions(false, true, line.getBG());
		// This runs on the io thread and expects setRoute to have supplied both route and line.
		List<DBPoint> list = database.findPointsByNaptanIds(route.naptanIds);
		if (!TextUtils.isEmpty(route.name)) {
			list.add(0, DBPoint.getHeader(route.name, null, line));
		}

		// Each row's sequence is its first index in route.naptanIds. For example, C in [A, B, C]
		// gets 2, and a row whose naptanId is not in the list gets -1.
		ArrayList<String> sequence = new ArrayList<>(route.naptanIds);
		for (DBPoint e : list)
			e.sequence = sequence.indexOf(e.naptanId);

		// This order is what stays on screen when the route is not sortable, because sortResults
		// then leaves the list unchanged.
		Collections.sort(list, DBPoint.sequenceComparator);

		// A new MapData is built on each load, and the map menu item passes it to
		// activity.showMap.
		mapData = new MapData();

		// add polylines to map
		DBLine lineInfo = LineStore.busLine;
		// Every bus route uses the bus line. Other modes look up their own line.
		if (!TextUtils.equals(route.mode, "bus"))
			lineInfo = LineStore.findLine(route.line, route.mode, route.name);

		BoundsBuilder bounds = new BoundsBuilder();
		if (route.lines != null && route.lines.length > 0) {
			for (TRoute.TPolyline polyline : route.lines) {
				// Real route shapes are drawn at alpha 100, while the straight-line fallback
				// through the stops uses 75.
				mapData.markers.add(buildPolyline(lineInfo, polyline.points, bounds, 100));
			}
		} else { // generate straight-line map
			ArrayList<LatLng> alp = new ArrayList<>(list.size());
			for (DBPoint e : list) {
				// The header row has no position.
				if (e.type != DBPointType.HEADER)
					alp.add(new LatLng(e.latitude, e.longitude));
			}

			mapData.markers.add(buildPolyline(lineInfo, alp, bounds, 75));
		}

		mapData.bounds = bounds.build();
		mapData.points = list;

		return DBPoint.loadDistances(list, location);
	}

	@Override
	boolean isRefreshable() {
		return false;
	}

	@Override
	boolean isSortable() {
		return sortable;
	}

	@Override
	public boolean usesGps() {
		return false;
	}


	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(line.fullName());
		setIconBitmap(line.getMarker());

		// routeStatus caches the fetched status, so a recreated view shows it again without
		// fetching. A failed or null fetch shows no status and leaves the cache empty, so the next
		// view tries again.
		if (routeStatus == null) {
			new LineStatusFetcher(route) {
				@Override
				public void onSuccess(TStatus status) {
					super.onSuccess(status);
					TStatusEntry entry = null;
					if (status != null)
						entry = routeStatus = status.status;
					showStatus(getActivity(), entry);
				}

				@Override
				public void onFetchFailed() {
					super.onFetchFailed();
					showStatus(getActivity(), null);
				}
			}.fetch();
		} else {
			showStatus(getActivity(), routeStatus);
		}
	}
}
