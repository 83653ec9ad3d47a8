/*
 * Robolectric tests drive the app's drawer lists (Nearby, Stations, Cycle Hire, Search,
 * Favourites, linked places and the stops around a point) through the real MainActivity, then
 * check what each fragment's DBPointAdapter holds and what its rows show. Most tests start the
 * activity at a fixed position with Screens.startAt, open a screen from the drawer, and wait in
 * loaded until the adapter has points before asserting. The helpers rows, names, ids and searchBox
 * turn a fragment, adapter or toolbar into values the assertions compare, and saved reads
 * favourites back from the preferences file on disk. State shared with the app lives in
 * LTApp.preferences and the database, which tests read through TestApp.field and change through
 * TestApp.sql.
 */
package com.rm20.lt.fragments.points;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.rm20.lt.AppUtils;
import com.rm20.lt.DBPointAdapter;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.fragments.MapFragment;
import com.rm20.lt.fragments.MapFragmentTest;
import com.rm20.lt.fragments.Screens;
import com.rm20.lt.interop.TPreferences;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stop lists from the drawer, on the stubs' database and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StopListsTest
{
	/**
	 * Waits until the fragment's adapter exists and holds at least one point, because lists fill
	 * after the screen opens and an earlier read would see null or an empty list. Tests keep the
	 * returned reference and see later sorts, filters and refreshes through it.
	 */
	static DBPointAdapter loaded(PointListFragment list)
	{
		// The null checks come first so that the short-circuiting && never calls getAllPoints on a
		// missing adapter or list.
		TestApp.settle(() -> list.adapter != null && list.adapter.getAllPoints() != null && !list.adapter.getAllPoints().isEmpty());
		return list.adapter;
	}

	static RecyclerView rows(PointListFragment list)
	{
		// Requires the fragment's view to exist already, since getView() is dereferenced directly.
		return list.getView().findViewById(R.id.rvPoints);
	}

	@Test
	public void nearbyListsTheStopsAroundTheDeviceNearestFirstWithTheirLiveAlerts() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		NearbyFragment nearby = Screens.openFromDrawer(activity, "Nearby");
		DBPointAdapter adapter = loaded(nearby);

		assertEquals("Nearby", activity.getTitle().toString());
		// The first row is the nearest stop; the loop below checks that distances never decrease,
		// and with a single point it does not run.
		assertEquals("490014270P", adapter.getItem(0).naptanId);
		for (int i = 1; i < adapter.getAllPoints().size(); i++)
			assertTrue(adapter.getItem(i - 1).distance <= adapter.getItem(i).distance);
		// The app fetches the live alerts 5 s after it starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Once alerts have arrived, a condition that never holds lets 300 ms of queued work run so
		// that the rows are bound again with the alert icon.
		TestApp.settle(() -> LTApp.alerts != null);
		TestApp.settle(() -> false, 300);
		TextView alert = Screens.row(rows(nearby), "Parliament Square").findViewById(R.id.tvIconRight);
		assertEquals(View.VISIBLE, alert.getVisibility());
		assertEquals("\ue04d", alert.getText().toString());
	}

	/** With direction indicators on, a bus stop with neither indicator nor direction still shows its marker. */
	@Test
	public void aBusStopWithNeitherIndicatorNorDirectionStillShowsItsMarker() throws Exception
	{
		// Uses prepare and launch instead of startAt because the database row and the preference
		// must be changed before the activity starts.
		TestApp.prepare();
		TestApp.sql("UPDATE points SET indicator = NULL, direction = NULL WHERE naptanId = '490014270P'");
		LTApp.preferences.setPreference("usebusdirectionarrowindicators", true);
		shadowOf((Application) TestApp.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Screens.moveTo(Screens.LAT, Screens.LNG);
		NearbyFragment nearby = Screens.openFromDrawer(TestApp.launch(), "Nearby");
		assertEquals("490014270P", loaded(nearby).getItem(0).naptanId);
		// layOut makes the RecyclerView create its children, so child 0 is the row of the nearest
		// stop checked just above.
		ImageView icon = Screens.layOut(rows(nearby)).getChildAt(0).findViewById(R.id.ivIcon);
		Bitmap marker = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// A non-transparent centre pixel shows that a marker bitmap was actually drawn, not an
		// empty one.
		assertTrue(Color.alpha(marker.getPixel(marker.getWidth() / 2, marker.getHeight() / 2)) > 0);
	}

	@Test
	public void stationsListsEveryStationAndNothingElse() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		StationsFragment stations = Screens.openFromDrawer(activity, "Stations");
		DBPointAdapter adapter = loaded(stations);

		assertEquals("Stations", activity.getTitle().toString());
		assertEquals(20, adapter.getAllPoints().size());
		for (DBPoint p : adapter.getAllPoints())
			assertTrue(p.getName(), p.type != DBPointType.BUSSTOP && p.type != DBPointType.CYCLEHIRE && p.type != DBPointType.JAMCAM);
		assertEquals("Westminster", adapter.getItem(0).getName().toString());
	}

	@Test
	public void cycleHireListsTheDocksWithTheirBikesAndSpaces() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		CycleHireFragment docks = Screens.openFromDrawer(activity, "Cycle Hire");
		DBPointAdapter adapter = loaded(docks);

		assertEquals(3, adapter.getAllPoints().size());
		String text = TestApp.visibleText(docks.getView());
		assertTrue(text, text.contains("Wilton Road, Victoria"));
		// Row text is read per row, so the bike and dock counts are checked against this dock and
		// not against another row.
		assertTrue(text, TestApp.visibleText(Screens.row(rows(docks), "Wilton Road, Victoria")).contains("Bikes: 12"));
		assertTrue(text, TestApp.visibleText(Screens.row(rows(docks), "Wilton Road, Victoria")).contains("Docks: 17"));
		assertTrue(text, text.contains("Last updated "));
	}

	static SearchView searchBox(MainActivity activity)
	{
		// Rebuilding the menu and then idling 100 ms means the search item is fetched fresh on
		// each call.
		activity.invalidateOptionsMenu();
		// The toolbar rebuilds its menu on the next animation frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
		// The SearchView is only usable after its action view is expanded.
		item.expandActionView();
		return (SearchView) item.getActionView();
	}

	static List<String> names(DBPointAdapter adapter)
	{
		List<String> names = new ArrayList<>();
		// Uses getItemCount and getItem, so it reflects what is currently shown, filters and
		// header rows such as "Bus Stops" included.
		for (int i = 0; i < adapter.getItemCount(); i++)
			names.add(adapter.getItem(i).getName().toString());
		return names;
	}

	@Test
	public void searchFindsStopsByNameAndByStationCode() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		SearchFragment search = Screens.openFromDrawer(activity, "Search");
		// Passing true submits the query, which also becomes the screen title checked below.
		searchBox(activity).setQuery("oxford", true);
		DBPointAdapter adapter = loaded(search);
		assertEquals("oxford", activity.getTitle().toString());
		// Compared as sets because the order of search results is not asserted.
		assertEquals(new HashSet<>(Arrays.asList("Oxford Circus", "Oxford Circus Station")), new HashSet<>(names(adapter)));

		searchBox(activity).setQuery("KXX", true);
		// The same adapter receives the new results, so the test waits on it until the
		// station-code match replaces the name results.
		TestApp.settle(() -> names(adapter).equals(Collections.singletonList("King's Cross St. Pancras")));
		assertEquals(Collections.singletonList("King's Cross St. Pancras"), names(adapter));
	}

	@Test
	public void linkedPlacesListTheStopsOfAStationComplexAndNearbyListsWhatIsAroundAStop() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		StationsFragment stations = Screens.openFromDrawer(activity, "Stations");
		loaded(stations);
		// Opens the Pimlico row's context menu and picks Nearby, which leads to a
		// PointDetailFragment for that station.
		Screens.tap(Screens.contextMenu(Screens.row(rows(stations), "Pimlico")), R.id.miNearby);
		PointDetailFragment around = Screens.screen(activity);
		DBPointAdapter nearPimlico = loaded(around);
		assertEquals("Pimlico", activity.getTitle().toString());
		// The station itself is not among the places listed around it.
		assertFalse(names(nearPimlico).contains("Pimlico"));
		assertEquals("Wilton Road, Victoria", names(nearPimlico).get(0));

		activity.onBackPressed();
		// Gives the back navigation 300 ms to complete before the current screen is fetched again
		// instead of reusing the earlier reference.
		TestApp.settle(() -> false, 300);
		stations = Screens.screen(activity);
		Screens.tap(Screens.contextMenu(Screens.row(rows(stations), "Victoria")), R.id.miLinkedPlaces);
		LinkedPlacesFragment linked = Screens.screen(activity);
		DBPointAdapter complex = loaded(linked);
		assertEquals("Linked Places", activity.getTitle().toString());
		assertFalse(TestApp.visibleText(linked.getView()).contains("Pull down to refresh"));
		// The Victoria complex must hold exactly these four ids, and no empty-list hint is shown.
		assertEquals(new HashSet<>(Arrays.asList("940GZZLUVIC", "910GVICTRIE", "490000248G", "490000248H")), ids(complex));
		// The first linked place has distance zero.
		assertEquals(0.0, complex.getItem(0).distance, 0.0);
	}

	static Set<String> ids(DBPointAdapter adapter)
	{
		// Built from getAllPoints, so header rows and any active filter do not affect it, and
		// order does not matter.
		Set<String> ids = new HashSet<>();
		for (DBPoint p : adapter.getAllPoints())
			ids.add(p.naptanId);
		return ids;
	}

	@Test
	public void aPlaceTappedOnTheMapListsTheStopsAroundItAndIsSavedAsAFavouriteUntilRemoved() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		MapFragment map = Screens.screen(activity);
		TestApp.settle(() -> TestApp.field(map, "map") != null);
		// Converts the target coordinate to a pixel on the map view so that a touch can be sent
		// there.
		Point at = MapFragmentTest.onScreen(map, new LatLng(51.5033, -0.1196));
		View mapView = ((ViewGroup) map.getView().findViewById(R.id.mapContainer)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same pixel 50 ms apart form a single tap, which should open the
		// stops around that place.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
		TestApp.settle(() -> Screens.screen(activity) instanceof PointDetailFragment);
		PointDetailFragment place = Screens.screen(activity);
		DBPointAdapter around = loaded(place);
		assertEquals("Westminster Pier", names(around).get(0));
		// A pull keeps the stops around the place.
		Screens.pull(place.getView().findViewById(R.id.srl));
		TestApp.settle(() -> false, 500);
		assertEquals("Westminster Pier", names(around).get(0));

		// Favouriting the place stores it as a PLACE point whose id also keys the preferences'
		// places map.
		Screens.tapMenu(activity, R.id.miFavourite);
		FavouritesFragment favourites = Screens.openFromDrawer(activity, "Favourites");
		DBPointAdapter adapter = loaded(favourites);
		assertEquals(1, adapter.getAllPoints().size());
		DBPoint saved = adapter.getItem(0);
		assertEquals(DBPointType.PLACE, saved.type);
		// The saved latitude matches the tapped coordinate to within 1e-4.
		assertEquals(51.5033, saved.latitude, 1e-4);
		assertTrue(TestApp.<Map<String, DBPoint>>field(LTApp.preferences, "places").containsKey(saved.naptanId));

		Screens.tap(Screens.contextMenu(Screens.row(rows(favourites), saved.getName().toString())), R.id.miFavourite);
		assertTrue(TestApp.<Map<String, DBPoint>>field(LTApp.preferences, "places").isEmpty());
		// Queries the database on the io scheduler with blockingGet, retrying for up to 5 s until
		// no row is left for the removed place's id.
		assertTrue(TestApp.settle(() -> io.reactivex.Single.fromCallable(() -> activity.database.findPointsByCodes(new String[]{saved.naptanId}))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingGet().isEmpty(), 5000));
	}

	@Test
	public void theListMenuSortsFiltersRefreshesAndShowsTheRowsOnTheMap() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		NearbyFragment nearby = Screens.openFromDrawer(activity, "Nearby");
		DBPointAdapter adapter = loaded(nearby);

		Screens.tapMenu(activity, R.id.miSortName);
		List<String> sorted = new ArrayList<>(names(adapter));
		Collections.sort(sorted);
		// Sorting by name must give the same order as natural String ordering of a copy of the
		// names.
		assertEquals(sorted, names(adapter));

		Screens.tapMenu(activity, R.id.miSortType);
		// Sorting by type puts a header row first.
		assertEquals(DBPointType.HEADER, adapter.getItem(0).type);

		// An unsubmitted query filters the list in place: two headers plus three matching stops
		// make the five rows.
		searchBox(activity).setQuery("parliament", false);
		TestApp.settle(() -> adapter.getItemCount() == 5);
		assertEquals(new HashSet<>(Arrays.asList("Bus Stops", "Parliament Square", "Parliament Street", "Jam Cams", "Parliament Square / Whitehall")),
				new HashSet<>(names(adapter)));
		// Clearing the query restores the full list before the distance sort.
		searchBox(activity).setQuery("", false);
		TestApp.settle(() -> false, 100);

		// After the device moves near Pimlico, a distance sort and refresh put Pimlico first.
		Screens.moveTo(51.4893, -0.1335);
		Screens.tapMenu(activity, R.id.miSortDistance);
		Screens.tapMenu(activity, R.id.miRefresh);
		TestApp.settle(() -> "940GZZLUPCO".equals(adapter.getItem(0).naptanId));
		assertEquals("940GZZLUPCO", adapter.getItem(0).naptanId);

		Screens.tapMenu(activity, R.id.miLoadOnMap);
		MapFragment map = Screens.screen(activity);
		Map<String, Marker> markers = TestApp.field(map, "markersById");
		TestApp.settle(() -> markers.containsKey("940GZZLUPCO"));
		// Every listed point, and nothing else, must become a map marker keyed by its id.
		assertEquals(ids(adapter), markers.keySet());
	}

	@Test
	public void nearbyAsksForTheLocationPermissionAndListsStopsOnceAllowed() throws Exception
	{
		TestApp.prepare();
		MainActivity activity = TestApp.launch();
		// Launch alone requests fine location with request code 17, the code later passed back to
		// onRequestPermissionsResult.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(17, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
		NearbyFragment nearby = Screens.openFromDrawer(activity, "Nearby");
		View window = activity.getWindow().getDecorView();
		// Without permission the window shows a location message; the wait allows up to 20 s.
		assertTrue(TestApp.settle(() -> TestApp.visibleText(window).contains("Location unavailable"), 20000));

		shadowOf((Application) TestApp.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Screens.moveTo(Screens.LAT, Screens.LNG);
		// Calls the result callback directly, as the system would after the user allows the
		// request.
		activity.onRequestPermissionsResult(17, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		// Granting alone does not fill the list; it shows the pull hint until a refresh.
		assertTrue(TestApp.visibleText(nearby.getView()).contains("Pull down to refresh"));
		Screens.pull(nearby.getView().findViewById(R.id.srl));
		assertEquals("490014270P", loaded(nearby).getItem(0).naptanId);
		assertFalse(TestApp.visibleText(nearby.getView()).contains("Pull down to refresh"));
		assertFalse(LTApp.preferences.not("dbpprompt"));
	}

	@Test
	public void withoutAFixNearbyWaitsForOneThenUsesTheSavedLocation() throws Exception
	{
		TestApp.prepare();
		// The saved location is set before launch, and the device is never moved, so no fix
		// arrives.
		LTApp.preferences.setDefaultLocation(new LatLng(51.4893, -0.1335));
		shadowOf((Application) TestApp.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = TestApp.launch();
		NearbyFragment nearby = Screens.openFromDrawer(activity, "Nearby");
		View window = activity.getWindow().getDecorView();
		assertTrue(TestApp.settle(() -> TestApp.visibleText(window).contains("Waiting for GPS signal"), 20000));

		// The snackbar action falls back to the saved location, which lies nearest Pimlico.
		window.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		assertEquals("940GZZLUPCO", loaded(nearby).getItem(0).naptanId);
	}

	@Test
	public void aFavouriteAddedFromARowMenuIsListedAndKeptInThePreferencesFileUntilRemoved() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		StationsFragment stations = Screens.openFromDrawer(activity, "Stations");
		loaded(stations);
		View westminster = Screens.row(rows(stations), "Westminster");
		// The row menu's title reflects the current favourite state, so it reads Add here and
		// Remove later.
		assertEquals("Add Favourite", Screens.contextMenu(westminster).findItem(R.id.miFavourite).getTitle().toString());
		Screens.tap(Screens.contextMenu(westminster), R.id.miFavourite);
		File file = new File(TestApp.context().getFilesDir(), "preferences.json");
		// String.valueOf keeps a null result from saved, during a write, from throwing while the
		// test waits for the id to appear.
		assertTrue(TestApp.settle(() -> String.valueOf(saved(file)).contains("940GZZLUWSM"), 10000));

		FavouritesFragment favourites = Screens.openFromDrawer(activity, "Favourites");
		DBPointAdapter adapter = loaded(favourites);
		assertEquals(1, adapter.getAllPoints().size());
		TextView title = Screens.row(rows(favourites), "Westminster").findViewById(R.id.tvTitle);
		// A favourite row's title carries the favourite symbol before the name.
		assertEquals(LTApp.preferences.getFavouriteSymbol(true) + " Westminster", title.getText().toString());
		ContextMenuBuilder menu = Screens.contextMenu(Screens.row(rows(favourites), "Westminster"));
		assertEquals("Remove Favourite", menu.findItem(R.id.miFavourite).getTitle().toString());
		Screens.tap(menu, R.id.miFavourite);
		// After removal the row stays in the open list but loses the symbol.
		assertEquals("Westminster", ((TextView) Screens.row(rows(favourites), "Westminster").findViewById(R.id.tvTitle)).getText().toString());
		// A null read does not equal the empty list, so the wait continues until a complete file
		// with no favourites is read.
		assertTrue(TestApp.settle(() -> Collections.emptyList().equals(saved(file)), 10000));
	}

	/** The favourite ids in the preferences file; null while it is being written. */
	static List<String> saved(File file)
	{
		// Parses the whole file with the app's Gson instance; a null result is taken to mean the
		// file is mid-write.
		TPreferences saved = AppUtils.gson.fromJson(AppUtils.readTextFile(file), TPreferences.class);
		if (saved == null)
			return null;
		// A file without favourite ids counts as no favourites rather than null.
		return saved.getFavouriteIds() == null ? Collections.emptyList() : Arrays.asList(saved.getFavouriteIds());
	}

	@Test
	public void aStopRenamedFromItsRowMenuShowsItsNameKeepsItAndIsFoundByIt() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		NearbyFragment nearby = Screens.openFromDrawer(activity, "Nearby");
		loaded(nearby);
		// Renaming opens an AlertDialog whose tbName field takes the new name.
		Screens.tap(Screens.contextMenu(Screens.row(rows(nearby), "Westminster Pier")), R.id.miRename);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.tbName)).setText("Boats to Greenwich");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle(() -> false, 500);
		assertTrue(TestApp.visibleText(nearby.getView()).contains("Boats to Greenwich"));
		// The custom name is stored in the preferences' customNames map under the stop's id.
		assertEquals("Boats to Greenwich", TestApp.<Map<String, String>>field(LTApp.preferences, "customNames").get("930GWMP"));

		SearchFragment search = Screens.openFromDrawer(activity, "Search");
		searchBox(activity).setQuery("greenwich", true);
		DBPointAdapter found = loaded(search);
		// Search matches the custom name, finds just this stop and shows it under that name.
		assertEquals(Collections.singletonList("930GWMP"), new ArrayList<>(ids(found)));
		assertEquals("Boats to Greenwich", found.getItem(0).getName().toString());
	}
}
