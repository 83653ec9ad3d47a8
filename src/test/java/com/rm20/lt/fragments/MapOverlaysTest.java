/*
 * Robolectric tests that hand the map three kinds of overlay through each screen's options menu: a
 * route's shape and stops, one planned journey, and a stations list's points. After each
 * hand-over, backOnTheMap waits until the map fragment is back in content_frame and has finished
 * loading. The tests then read the map's private polylines and markers by reflection, using
 * helpers from MapFragmentTest, and compare them with what was handed over. They also check the
 * projection's visible region to confirm that the camera framed every plotted point. Each test
 * starts its own activity with TestApp.start.
 */
package com.rm20.lt.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.MapData;
import com.rm20.lt.TestApp;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fetch.JourneyFetcher;
import com.rm20.lt.fragments.journey.JourneyPlanFragment;
import com.rm20.lt.interop.TJourneyRequest;
import com.rm20.lt.interop.TJourneyResponse;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Overlays other screens hand to the map: a route, a journey, a list's points, framed by their bounds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapOverlaysTest
{
	/**
	 * Reads content_frame without running pending fragment transactions, unlike Screens.screen, so
	 * callers poll it inside settle until a transaction has landed.
	 */
	static Fragment screen(MainActivity activity)
	{
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Reads the private "polylines" field of the object MapFragmentTest.map returns; its size is
	 * the number of drawn shapes, and clearing the map empties it.
	 */
	static List<?> polylines(MapFragment fragment)
	{
		return TestApp.field(MapFragmentTest.map(fragment), "polylines");
	}

	/**
	 * The corner bounds of the area the camera currently shows; an overlay counts as framed when
	 * its points fall inside these bounds.
	 */
	static LatLngBounds visible(MapFragment fragment)
	{
		return MapFragmentTest.map(fragment).getProjection().getVisibleRegion().latLngBounds;
	}

	/** Waits for the map to be back on screen, showing what it was handed. */
	static MapFragment backOnTheMap(MainActivity activity)
	{
		// All three conditions must hold: the content is a MapFragment, its view exists, and its
		// private mapLoaded flag is true; before that, the projection and overlays are not ready
		// to read.
		TestApp.settle(() -> screen(activity) instanceof MapFragment && screen(activity).getView() != null
				&& (boolean) TestApp.field(screen(activity), "mapLoaded"));
		// The condition never holds, so settle just keeps the main looper running for 300 more,
		// letting work posted after the load run before callers inspect markers or bounds.
		TestApp.settle(() -> false, 300);
		return (MapFragment) screen(activity);
	}

	@Test
	public void routeShapeAndStopsAreDrawnFramedAndCleared() throws Exception
	{
		MainActivity activity = TestApp.start();
		// Opens the routes screen for mode "tube" and id "victoria", then waits until its services
		// list has at least one row to tap.
		activity.showRouteFragment("tube", "victoria", "Victoria", "");
		TestApp.settle(() -> screen(activity) instanceof RouteFragment && screen(activity).getView() != null
				&& ((RecyclerView) screen(activity).getView().findViewById(R.id.rvServices)).getAdapter() != null
				&& ((RecyclerView) screen(activity).getView().findViewById(R.id.rvServices)).getAdapter().getItemCount() > 0);
		// rowAt lays the list out so the first row has a view that can take the click.
		PreferencesFragmentTest.rowAt(screen(activity).getView().findViewById(R.id.rvServices), 0).performClick();
		// This is the points.RouteFragment, a different class from the fragments.RouteFragment
		// waited for above; its mapData field being set is what the test takes as the route being
		// ready to hand over.
		TestApp.settle(() -> screen(activity) instanceof com.rm20.lt.fragments.points.RouteFragment
				&& TestApp.field(screen(activity), "mapData") != null);
		MapData route = TestApp.field(screen(activity), "mapData");

		// Loading on the map passes this mapData to the map screen, which replaces the route
		// screen in content_frame.
		shadowOf(activity).clickMenuItem(R.id.miLoadOnMap);
		MapFragment map = backOnTheMap(activity);
		// The number of drawn shapes must equal the size of route.markers, not the number of
		// stops.
		assertEquals(route.markers.size(), polylines(map).size());
		Map<String, Marker> markers = MapFragmentTest.markers(map);
		int stops = 0;
		// Only points with a naptanId and a non-negative type number count as stops; each must be
		// marked under its id and lie in view, and the count check below rules out extra markers.
		for (DBPoint stop : route.points)
			if (stop.naptanId != null && stop.type.getNumVal() >= 0)
			{
				stops++;
				assertTrue(stop.naptanId, markers.containsKey(stop.naptanId));
				assertTrue(stop.naptanId, MapFragmentTest.inside(visible(map), new LatLng(stop.latitude, stop.longitude)));
			}
		assertEquals(stops, markers.size());
		// Both corners of the route's bounds in view means the camera framed the whole route, not
		// just its stops.
		assertTrue(MapFragmentTest.inside(visible(map), route.bounds.northeast) && MapFragmentTest.inside(visible(map), route.bounds.southwest));

		// After clearing, the map is expected to show the stops in its visible area again, so the
		// wait ends when the marker keys equal MapFragmentTest.stopsIn for the current bounds; no
		// shapes may remain.
		shadowOf(activity).clickMenuItem(R.id.miClearMap);
		TestApp.settle(() -> markers.keySet().equals(MapFragmentTest.stopsIn(visible(map))));
		assertTrue(polylines(map).isEmpty());
	}

	@Test
	public void journeyLegsAreDrawnAlongItsPath() throws Exception
	{
		MainActivity activity = TestApp.start();
		// A journey from Pimlico to Oxford Circus, each given by name and stop id.
		TJourneyRequest request = new TJourneyRequest();
		request.origin = new TJourneyRequest.JPLocation("Pimlico", "940GZZLUPCO");
		request.destination = new TJourneyRequest.JPLocation("Oxford Circus", "940GZZLUOXC");
		// The fetcher's body is the request wrapped in TJourneyRequest.Request, serialized with
		// the app's gson, then encoded in whatever charset the caller asks for.
		JourneyFetcher fetcher = new JourneyFetcher()
		{
			@Override
			public byte[] encodeBody(String charset) throws java.io.UnsupportedEncodingException
			{
				return AppUtils.gson.toJson(new TJourneyRequest.Request(request)).getBytes(charset);
			}
		};
		// fetchNow waits for an answer Volley delivers on the main looper, which settle runs.
		java.util.concurrent.Future<TJourneyResponse> answer = Executors.newSingleThreadExecutor().submit(fetcher::fetchNow);
		// fetchNow blocks on its own thread while settle keeps the main looper turning; get below
		// returns at once because the future is already done.
		TestApp.settle(answer::isDone);
		TJourneyResponse response = answer.get();
		// Only the first journey in the response is shown and plotted.
		TJourneyResponse.TJourney journey = response.journeys.get(0);
		activity.showJourney(journey);
		TestApp.settle(() -> screen(activity) instanceof JourneyPlanFragment && screen(activity).getView() != null);

		shadowOf(activity).clickMenuItem(R.id.miPlotToMap);
		MapFragment map = backOnTheMap(activity);
		// A plotted journey draws exactly one shape, and every point of its polyline must lie
		// inside the visible bounds.
		assertEquals(1, polylines(map).size());
		for (LatLng point : journey.polyline)
			assertTrue(MapFragmentTest.inside(visible(map), point));
		Map<String, Marker> markers = MapFragmentTest.markers(map);
		assertTrue(markers.containsKey("940GZZLUPCO"));
		// The marker at the origin stop carries a DBPoint tag whose name is the first leg's
		// summary text.
		assertEquals(journey.legs[0].summary, ((DBPoint) markers.get("940GZZLUPCO").getTag()).name);

		// A plotted journey's markers show their text instead of opening the stop.
		MapFragmentTest.tap(map, markers.get("940GZZLUPCO").getPosition());
		assertTrue(screen(activity) instanceof MapFragment);
		// The tap leaves the map on screen and sets the map's infoMarker field to the tapped
		// marker.
		assertEquals(markers.get("940GZZLUPCO"), TestApp.field(MapFragmentTest.map(map), "infoMarker"));
	}

	@Test
	public void aListsPointsAreMarkedAndFramed() throws Exception
	{
		MainActivity activity = TestApp.start();
		// Waits until the stations adapter reports that it holds points, so getAllPoints below
		// returns the full list.
		activity.openScreen("stations");
		TestApp.settle(() -> screen(activity) instanceof com.rm20.lt.fragments.points.StationsFragment
				&& ((com.rm20.lt.DBPointAdapter) TestApp.field(screen(activity), "adapter")).hasPoints());
		List<DBPoint> listed = ((com.rm20.lt.DBPointAdapter) TestApp.field(screen(activity), "adapter")).getAllPoints();
		assertFalse(listed.isEmpty());

		shadowOf(activity).clickMenuItem(R.id.miLoadOnMap);
		MapFragment map = backOnTheMap(activity);
		Map<String, Marker> markers = MapFragmentTest.markers(map);
		// Points with a negative type number are skipped; each other listed point must be marked
		// under its naptanId and lie in view, and a list draws no shapes.
		for (DBPoint point : listed)
			if (point.type.getNumVal() >= 0)
			{
				assertTrue(point.naptanId, markers.containsKey(point.naptanId));
				assertTrue(point.naptanId, MapFragmentTest.inside(visible(map), new LatLng(point.latitude, point.longitude)));
			}
		assertTrue(polylines(map).isEmpty());
	}
}
