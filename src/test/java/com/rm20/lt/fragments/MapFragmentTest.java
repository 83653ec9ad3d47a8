/*
 * Drives MapFragment through real touch events and its map object's private state. It checks that
 * markers match the stub server's stops inside the visible bounds, that a pan adds only uncovered
 * stops, and that zoom 14.5 adds none. It also checks that the type filter persists, that a tap
 * makes a place that is draggable once saved, and that search centres on a stop. The rest covers
 * theme colours, and a location fix or saved camera choosing where the map opens. Helpers read the
 * map, markersById and mapView fields by name through TestApp.field and turn LatLng into view
 * pixels with a linear fit over the visible box. Every test begins with TestApp.start and settles
 * until markers appear.
 */
package com.rm20.lt.fragments;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.fragments.arrivals.PointFragment;
import com.rm20.lt.fragments.points.PointDetailFragment;
import com.rm20.lt.interop.TPreferences;
import com.rm20.lt.stubs.StubData;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen: stops of the visible area, opening a stop, making and moving a place. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFragmentTest
{
	/**
	 * This and the next two helpers reach MapFragment's private fields by name, so renaming those
	 * fields breaks every test here.
	 */
	static MapFragment mapScreen(MainActivity activity)
	{
		return (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static GoogleMap map(MapFragment fragment)
	{
		return TestApp.field(fragment, "map");
	}

	static Map<String, Marker> markers(MapFragment fragment)
	{
		return TestApp.field(fragment, "markersById");
	}

	/** The stand-in data's stops inside the bounds. */
	static Set<String> stopsIn(LatLngBounds bounds)
	{
		// A TreeSet, so failure messages list ids in sorted order when compared with the marker
		// keys.
		Set<String> ids = new TreeSet<>();
		for (StubData.Stop stop : TestApp.server.data().stops)
			if (inside(bounds, new LatLng(stop.lat, stop.lng)))
				ids.add(stop.naptanId);
		return ids;
	}

	static boolean inside(LatLngBounds box, LatLng point)
	{
		// Inclusive on all four edges and assumes the box does not cross the antimeridian, which
		// holds for the coordinates these tests use.
		return box.southwest.latitude <= point.latitude && point.latitude <= box.northeast.latitude
				&& box.southwest.longitude <= point.longitude && point.longitude <= box.northeast.longitude;
	}

	/**
	 * Where the point shows in the map view, placed in the visible box (near enough linearly at
	 * these zooms), 1 px above it: on the icon of a marker there, which stands on its point.
	 */
	public static Point onScreen(MapFragment fragment, LatLng position)
	{
		View view = TestApp.field(fragment, "mapView");
		LatLngBounds box = map(fragment).getProjection().getVisibleRegion().latLngBounds;
		// x is the fraction across from the west edge and y the fraction down from the north edge:
		// with longitudes -0.13 to -0.12 on a 480 px wide view, longitude -0.1275 gives x = 0.25,
		// which is 120 px.
		double x = (position.longitude - box.southwest.longitude) / (box.northeast.longitude - box.southwest.longitude);
		double y = (box.northeast.latitude - position.latitude) / (box.northeast.latitude - box.southwest.latitude);
		// The minus one lifts the touch one pixel so it falls on the marker icon drawn above its
		// anchor; the view must already be laid out for getWidth and getHeight to be non-zero.
		return new Point((int) Math.round(x * view.getWidth()), (int) Math.round(y * view.getHeight()) - 1);
	}

	static void touch(View view, long down, int action, Point at)
	{
		// Every event of one gesture shares the same down time so the view treats them as one
		// gesture; recycle returns the event to the pool obtain draws from.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(MapFragment fragment, LatLng position)
	{
		View view = TestApp.field(fragment, "mapView");
		Point at = onScreen(fragment, position);
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same point with no clock advance in between make a tap, not a
		// long press.
		touch(view, down, MotionEvent.ACTION_DOWN, at);
		touch(view, down, MotionEvent.ACTION_UP, at);
		// Lets the click handling and any fragment switch it starts run before the caller checks.
		TestApp.settle(() -> false, 200);
	}

	/** Long-presses at from, then moves the finger to to and lifts it. */
	static void drag(MapFragment fragment, LatLng from, LatLng to)
	{
		View view = TestApp.field(fragment, "mapView");
		Point start = onScreen(fragment, from), end = onScreen(fragment, to);
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, start);
		// Advances the looper clock 100 ms past the long-press timeout so the pending long-press
		// fires and starts the marker drag before the finger moves.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// A single move jumps straight to the target, and the up there ends the drag at the new
		// position.
		touch(view, down, MotionEvent.ACTION_MOVE, end);
		touch(view, down, MotionEvent.ACTION_UP, end);
		TestApp.settle(() -> false, 200);
	}

	@Test
	public void marksTheVisibleStopsAndOpensATappedOne() throws Exception
	{
		MainActivity activity = TestApp.start();
		MapFragment fragment = mapScreen(activity);
		Map<String, Marker> markers = markers(fragment);
		TestApp.settle(() -> !markers.isEmpty());
		LatLngBounds visible = map(fragment).getProjection().getVisibleRegion().latLngBounds;
		// Exact equality: no stop outside the visible region may be marked, and none inside may be
		// missing.
		assertEquals(stopsIn(visible), new TreeSet<>(markers.keySet()));

		tap(fragment, markers.get("490013767T").getPosition());
		TestApp.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PointFragment);
		DBPoint opened = TestApp.field(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame), "point");
		assertEquals("490013767T", opened.naptanId);
	}

	@Test
	public void loadsOnlyWhatAPanUncoversAndNothingBelowZoom15() throws Exception
	{
		MainActivity activity = TestApp.start();
		MapFragment fragment = mapScreen(activity);
		Map<String, Marker> markers = markers(fragment);
		TestApp.settle(() -> !markers.isEmpty());
		Set<String> before = new TreeSet<>(markers.keySet());

		GoogleMap map = map(fragment);
		// A pan at zoom 16, to where the test expects stops to load.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5010, -0.1250), 16f));
		Set<String> uncovered = stopsIn(map.getProjection().getVisibleRegion().latLngBounds);
		TestApp.settle(() -> markers.keySet().containsAll(uncovered));
		// Markers already shown stay after the pan, so the expected set is the earlier set plus
		// the newly visible stops.
		Set<String> expected = new TreeSet<>(before);
		expected.addAll(uncovered);
		assertEquals(expected, new TreeSet<>(markers.keySet()));

		// At zoom 14.5 new ground comes into view, yet the marker set must not grow; a fixed 500
		// ms settle is used as there is nothing to wait for.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5155, -0.1415), 14.5f));
		TestApp.settle(() -> false, 500);
		assertEquals(expected, new TreeSet<>(markers.keySet()));
	}

	/** Clicks the filter drawer's row for the type. */
	static void clickFilter(MapFragment fragment, DBPointType type)
	{
		androidx.recyclerview.widget.RecyclerView rows = fragment.getView().findViewById(R.id.rvFilter);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((android.widget.TextView) rows.getChildAt(i)).getText().toString().equals(type + "s"))
				rows.getChildAt(i).performClick();
	}

	@Test
	public void typeFilterLimitsTheMarkersIsKeptAndMayHideEveryType() throws Exception
	{
		MainActivity activity = TestApp.start();
		MapFragment fragment = mapScreen(activity);
		Map<String, Marker> markers = markers(fragment);
		map(fragment).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5010, -0.1250), 16f));
		TestApp.settle(() -> markers.containsKey("940GZZLUWSM"));
		assertTrue(markers.containsKey("490014270P"));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.miFilter));
		// One second on the looper clock plus computeScroll let the drawer finish opening, so its
		// visibility is checked once it has settled.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		androidx.drawerlayout.widget.DrawerLayout drawer = fragment.getView().findViewById(R.id.drawer_layout_right);
		drawer.computeScroll();
		assertTrue(drawer.isDrawerVisible(androidx.core.view.GravityCompat.END));
		clickFilter(fragment, DBPointType.BUSSTOP);
		// Clearing the map reloads markers under the new filter; the station marker's return
		// signals that the reload has finished.
		shadowOf(activity).clickMenuItem(R.id.miClearMap);
		TestApp.settle(() -> markers.containsKey("940GZZLUWSM"));
		assertFalse(markers.containsKey("490014270P"));
		assertTrue(markers.containsKey("930GWMP"));

		// commitNow flushes the delayed settings write so each freshly loaded TPreferences sees
		// the filter, which holds types by getNumVal.
		LTApp.preferences.commitNow();
		assertFalse(TPreferences.load(null).mapFilterTypes.contains(DBPointType.BUSSTOP.getNumVal()));
		assertTrue(TPreferences.load(null).mapFilterTypes.contains(DBPointType.RIVERPIER.getNumVal()));

		// With bus stops already off, these clicks toggle off the other listed types, which should
		// leave the filter empty, as the next assertion checks.
		for (DBPointType type : new DBPointType[] {DBPointType.TUBESTATION, DBPointType.DLRSTATION, DBPointType.OVERGROUNDSTATION,
				DBPointType.TFLRAILSTATION, DBPointType.TRAMSTOP, DBPointType.RIVERPIER, DBPointType.CYCLEHIRE, DBPointType.PLACE})
			clickFilter(fragment, type);
		assertTrue(LTApp.preferences.mapFilterTypes.isEmpty());
		shadowOf(activity).clickMenuItem(R.id.miClearMap);
		TestApp.settle(() -> false, 500);
		// An empty filter shows no markers at all, not every type.
		assertTrue(markers.isEmpty());
	}

	@Test
	public void aTapMakesAPlaceWhichIsSavedAndMovedByDragging() throws Exception
	{
		MainActivity activity = TestApp.start();
		MapFragment fragment = mapScreen(activity);
		Map<String, Marker> markers = markers(fragment);
		TestApp.settle(() -> !markers.isEmpty());

		// A point the test expects to miss every marker, so the tap lands on bare map and opens a
		// new place.
		LatLng tapped = new LatLng(51.5084, -0.1262);
		tap(fragment, tapped);
		TestApp.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PointDetailFragment);
		DBPoint place = TestApp.field(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame), "point");
		assertEquals(DBPointType.PLACE, place.type);
		assertTrue(place.isTransient);
		// A tolerance of 0.0002 degrees absorbs pixel rounding in onScreen and the one-pixel lift.
		assertEquals(tapped.latitude, place.latitude, 0.0002);
		assertEquals(tapped.longitude, place.longitude, 0.0002);

		// Marking it a favourite makes the place permanent and gives it the id that keys both the
		// marker map and the stored places.
		shadowOf(activity).clickMenuItem(R.id.miFavourite);
		assertFalse(place.isTransient);
		assertNotNull(place.naptanId);
		activity.onBackPressed();
		TestApp.settle(() -> mapScreen(activity) == fragment && markers.containsKey(place.naptanId));
		Marker marker = markers.get(place.naptanId);
		assertTrue(marker.isDraggable());

		LatLng moved = new LatLng(51.5060, -0.1300);
		drag(fragment, marker.getPosition(), moved);
		// The stored place is checked right after the drag; the database row is checked only after
		// a further 300 ms settle.
		Map<String, DBPoint> places = TestApp.field(LTApp.preferences, "places");
		DBPoint stored = places.get(place.naptanId);
		assertEquals(moved.latitude, stored.latitude, 0.0002);
		assertEquals(moved.longitude, stored.longitude, 0.0002);
		TestApp.settle(() -> false, 300);
		// The lookup runs on a separate single-thread executor, and the test blocks on the
		// returned future for the row.
		DBPoint row = java.util.concurrent.Executors.newSingleThreadExecutor()
				.submit(() -> activity.database.findPointsByCodes(new String[] {place.naptanId}).get(0)).get();
		assertEquals(moved.latitude, row.latitude, 0.0002);
		assertEquals(moved.longitude, row.longitude, 0.0002);
	}

	@Test
	public void menuSearchesAndOpensFavourites() throws Exception
	{
		MainActivity activity = TestApp.start();
		MapFragment fragment = mapScreen(activity);
		Map<String, Marker> markers = markers(fragment);
		TestApp.settle(() -> !markers.isEmpty());

		shadowOf(activity).clickMenuItem(R.id.miSearch);
		TestApp.settle(() -> activity.getSupportFragmentManager().findFragmentByTag("map_search") != null);
		LocationInputFragment search = (LocationInputFragment) activity.getSupportFragmentManager().findFragmentByTag("map_search");
		((android.widget.EditText) search.getView().findViewById(R.id.tbQuery)).setText("Westminster");
		androidx.recyclerview.widget.RecyclerView results = search.getView().findViewById(R.id.rvPoints);
		// Typing starts the search; the settle waits until the result row for the stop is bound.
		TestApp.settle(() -> rowOf(results, "940GZZLUWSM") != null);
		rowOf(results, "940GZZLUWSM").performClick();
		TestApp.settle(() -> activity.getSupportFragmentManager().findFragmentByTag("map_search") == null);
		// After the pick the search fragment is gone, the picked stop's marker becomes the map's
		// info marker, and the camera centres on it within 1e-4 degrees.
		assertEquals(markers.get("940GZZLUWSM"), TestApp.field(map(fragment), "infoMarker"));
		LatLng centre = map(fragment).getCameraPosition().target;
		assertEquals(51.50101, centre.latitude, 1e-4);
		assertEquals(-0.12543, centre.longitude, 1e-4);

		shadowOf(activity).clickMenuItem(R.id.miFavourites);
		TestApp.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof com.rm20.lt.fragments.points.FavouritesFragment);
		assertEquals("favourites", activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
	}

	/** The row of the results list showing the point with this id, once laid out. */
	static View rowOf(androidx.recyclerview.widget.RecyclerView list, String naptanId)
	{
		com.rm20.lt.DBPointAdapter adapter = (com.rm20.lt.DBPointAdapter) list.getAdapter();
		// Unlike alertGlyph, returns null while the adapter is unset or the row is not bound, so
		// it can be polled inside settle.
		for (int i = 0; adapter != null && i < adapter.getItemCountActual(); i++)
			if (naptanId.equals(adapter.getItem(i).naptanId))
			{
				list.scrollToPosition(i);
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 800);
				androidx.recyclerview.widget.RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
				return row != null ? row.itemView : null;
			}
		return null;
	}

	@Test
	public void mapThemeChosenInSettingsStylesTheMap() throws Exception
	{
		MainActivity activity = TestApp.start();
		MapFragment fragment = mapScreen(activity);
		TestApp.settle(() -> !markers(fragment).isEmpty());
		// The default theme's colour is checked before any change, so each later step shows a real
		// switch.
		assertEquals(android.graphics.Color.parseColor("#f5f5f5"), (int) TestApp.field(map(fragment), "backgroundColor"));

		// Each pair is the option label in the Map Theme setting and the background colour the map
		// must then take.
		String[][] themes = {{"Dark", "#242424"}, {"Night", "#1d2c4d"}, {"Standard", "#e8e4dc"}};
		for (String[] theme : themes)
		{
			activity.openScreen("settings");
			TestApp.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PreferencesFragment);
			PreferencesFragmentTest.choose(activity, "Map Theme", theme[0]);
			// Back returns to the same fragment, which must restyle the map it already holds.
			activity.onBackPressed();
			TestApp.settle(() -> mapScreen(activity) == fragment && fragment.getView() != null);
			assertEquals(android.graphics.Color.parseColor(theme[1]), (int) TestApp.field(map(fragment), "backgroundColor"));
		}
	}

	@Test
	public void opensAtMyLocationWithTheLocationLayer() throws Exception
	{
		// The permission and a location fix are set before start, so both are in place when the
		// fragment first looks for them.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		android.location.LocationManager locations = (android.location.LocationManager) TestApp.context().getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5010);
		here.setLongitude(-0.1250);
		here.setAccuracy(5f);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(here);

		MainActivity activity = TestApp.start();
		MapFragment fragment = mapScreen(activity);
		Map<String, Marker> markers = markers(fragment);
		TestApp.settle(() -> markers.containsKey("940GZZLUWSM"));
		GoogleMap map = map(fragment);
		// Read from the map object's private field, as nothing public reports whether the location
		// layer is on.
		assertTrue((boolean) TestApp.field(map, "myLocationEnabled"));
		// A 1e-6 tolerance requires the camera to open centred on the fix itself.
		assertEquals(51.5010, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(-0.1250, map.getCameraPosition().target.longitude, 1e-6);
		assertEquals(stopsIn(map.getProjection().getVisibleRegion().latLngBounds), new TreeSet<>(markers.keySet()));

		// A camera kept from the last visit is where the map opens next, wherever the device is.
		AppUtils.writeTextFile(new File(TestApp.context().getFilesDir(), "lcp"),
				AppUtils.gson.toJson(CameraPosition.fromLatLngZoom(new LatLng(51.5155, -0.1420), 16f)));
		// Uses launch, not start, so nothing is prepared between writing the saved camera and the
		// fragment reading it; the simulated fix is still present, yet the saved camera must win.
		MapFragment reopened = mapScreen(TestApp.launch());
		TestApp.settle(() -> !markers(reopened).isEmpty());
		TestApp.settle(() -> false, 300);
		assertEquals(51.5155, map(reopened).getCameraPosition().target.latitude, 1e-6);
		assertEquals(-0.1420, map(reopened).getCameraPosition().target.longitude, 1e-6);
	}
}
