/*
 * Robolectric tests that start the app at Screens.LAT and Screens.LNG with location allowed, open
 * a stop by tapping its row in a drawer list, and check its child tabs: arrivals, status, linked
 * stops, jam camera and dock. tab finds a tab among the stop's child fragments by class, arrivals
 * waits for a non-empty ArrivalsAdapter, and texts reads one TextView per laid-out row. requests
 * counts the server's recorded requests by prefix, which lets tests show that a pull, a timer, a
 * menu item or a line choice really fetched data. Time moves by idling the main looper, and one
 * test also sleeps in real time because due times are compared with the wall clock.
 */
package com.rm20.lt.fragments.arrivals;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.Marker;
import com.rm20.lt.AppUtils;
import com.rm20.lt.Constants;
import com.rm20.lt.DBPointAdapter;
import com.rm20.lt.LTApp;
import com.rm20.lt.LineStore;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fragments.MapFragment;
import com.rm20.lt.fragments.Screens;
import com.rm20.lt.fragments.ServicesFragment;
import com.rm20.lt.fragments.points.PointListFragment;
import com.rm20.lt.fragments.points.VehicleRouteFragment;
import com.rm20.lt.interop.TPreferences;
import com.rm20.lt.interop.TPredictions;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stop screen, opened from a stop row, with its tabs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StopScreenTest
{
	/** Starts the app and opens the stop from the Stations or Nearby list, as a tap on its row. */
	static PointFragment open(MainActivity activity, String screen, String name)
	{
		// openFromDrawer taps the drawer entry and returns whatever sits in content_frame, cast
		// here to a PointListFragment.
		PointListFragment list = Screens.openFromDrawer(activity, screen);
		RecyclerView rows = list.getView().findViewById(R.id.rvPoints);
		// The list must hold more than one item before the row is searched for.
		TestApp.settle(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1);
		Screens.row(rows, name).performClick();
		// 100 of looper time lets the stop's fragment transaction run; Screens.screen then flushes
		// any that remain before returning the stop.
		TestApp.settle(() -> false, 100);
		return Screens.screen(activity);
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T tab(PointFragment stop, Class<T> type)
	{
		// The first child fragment of the requested class wins; if there is none, the test fails
		// naming the class.
		for (Fragment f : stop.getChildFragmentManager().getFragments())
			if (type.isInstance(f))
				return (T) f;
		throw new AssertionError("No tab " + type.getSimpleName());
	}

	static RecyclerView arrivals(PointFragment stop)
	{
		RecyclerView list = tab(stop, PointArrivalsFragment.class).getView().findViewById(R.id.rvArrivals);
		// Ready only once the adapter is set and ArrivalsAdapter.isEmpty is false, so rows exist
		// to read.
		TestApp.settle(() -> list.getAdapter() != null && !((PointArrivalsFragment.ArrivalsAdapter) list.getAdapter()).isEmpty());
		return list;
	}

	static int requests(String prefix)
	{
		int n = 0;
		// Each recorded request's text is matched by prefix; for example, "GET
		// /v1/arrivals/940GZZLUOXC" also counts any of those requests that carry a query string.
		for (Object r : TestApp.server.requests())
			if (r.toString().startsWith(prefix))
				n++;
		return n;
	}

	static List<String> texts(RecyclerView list, int id)
	{
		// The tall layout gives every row a view; a row with no such TextView, or a hidden one,
		// adds "" so list positions stay aligned with rows.
		Screens.layOut(list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView t = list.getChildAt(i).findViewById(id);
			out.add(t != null && t.getVisibility() == View.VISIBLE ? t.getText().toString() : "");
		}
		return out;
	}

	@Test
	public void liveArrivalsShowAndRefreshOnAPullAndOnTheTimer() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		// Auto-refresh is switched on before the stop opens, so its arrivals loader sets up timed
		// refreshes.
		LTApp.preferences.setPreference("autorefresh", true);
		PointFragment stop = open(activity, "Stations", "Oxford Circus");
		RecyclerView list = arrivals(stop);
		assertEquals("Oxford Circus", activity.getTitle().toString());
		String text = TestApp.visibleText(stop.getView());
		assertTrue(text, text.contains("Powered by Stub transport data."));
		assertTrue(text, texts(list, R.id.tvTitle).contains("Brixton"));
		assertTrue(text, texts(list, R.id.tvLine).contains("Victoria"));
		// Opening the stop makes exactly one arrivals request.
		assertEquals(1, requests("GET /v1/arrivals/940GZZLUOXC"));

		// The pull sets the refreshing state and calls the listener directly, which must make a
		// second request.
		Screens.pull(tab(stop, PointArrivalsFragment.class).getView().findViewById(R.id.srl));
		TestApp.settle(() -> requests("GET /v1/arrivals/940GZZLUOXC") == 2);
		assertEquals(2, requests("GET /v1/arrivals/940GZZLUOXC"));
		// The next refresh is timed once the answer has arrived.
		Object loader = TestApp.field(tab(stop, PointArrivalsFragment.class), "loader");
		// A live scheduledRefresh disposable on the loader means the timer is armed; idling the
		// looper 30 seconds must then fire a third request.
		TestApp.settle(() -> TestApp.<io.reactivex.disposables.Disposable>field(loader, "scheduledRefresh") != null
				&& !TestApp.<io.reactivex.disposables.Disposable>field(loader, "scheduledRefresh").isDisposed());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		TestApp.settle(() -> requests("GET /v1/arrivals/940GZZLUOXC") == 3);
		assertEquals(3, requests("GET /v1/arrivals/940GZZLUOXC"));
	}

	static DBPointAdapter rowsOf(PointListFragment list)
	{
		// Ready once the adapter field is set and getAllPoints no longer returns null.
		TestApp.settle(() -> TestApp.field(list, "adapter") != null && ((DBPointAdapter) TestApp.field(list, "adapter")).getAllPoints() != null);
		return TestApp.field(list, "adapter");
	}

	@Test
	public void anArrivalOpensItsVehicleOnATapAndItsRouteFromItsMenu() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		PointFragment stop = open(activity, "Stations", "Oxford Circus");
		View brixton = Screens.row(arrivals(stop), "Brixton");
		// The vehicle id shown on the arrival row becomes the title of the vehicle screen that
		// opens on the tap.
		String vehicleId = ((TextView) brixton.findViewById(R.id.tvVehicleIdNoIcon)).getText().toString();
		brixton.performClick();

		VehicleRouteFragment vehicle = Screens.screen(activity);
		DBPointAdapter run = rowsOf(vehicle);
		assertEquals(vehicleId, activity.getTitle().toString());
		// Row 0 is a header named for the run; row 1 is Oxford Circus, highlighted as the stop
		// just left; row 2 is Green Park.
		assertEquals("Victoria to Brixton", run.getItem(0).getName());
		assertEquals("940GZZLUOXC", run.getItem(1).naptanId);
		assertTrue(run.getItem(1).highlighted);
		assertEquals("940GZZLUGPK", run.getItem(2).naptanId);
		View greenPark = Screens.row(vehicle.getView().findViewById(R.id.rvPoints), "Green Park");
		// Green Park's ETA is its due time in TIME_LONG_FORMAT, and its left bar takes the
		// Victoria line's background colour.
		assertEquals(AppUtils.formatMillis(run.getItem(2).due, Constants.TIME_LONG_FORMAT), ((TextView) greenPark.findViewById(R.id.tvETA)).getText().toString());
		assertEquals(LineStore.getLine("victoria").getBG(), ((ColorDrawable) greenPark.findViewById(R.id.vLeftBar).getBackground()).getColor());

		activity.onBackPressed();
		TestApp.settle(() -> false, 300);
		// The stop is read again from content_frame after going back, since the earlier reference
		// may no longer be the fragment on screen.
		stop = Screens.screen(activity);
		// The row's long-press menu offers route lookup, which opens the routes screen with ID
		// "victoria" and MODE "tube" as arguments.
		Screens.tap(Screens.contextMenu(Screens.row(arrivals(stop), "Brixton")), R.id.miLookupRoute);
		com.rm20.lt.fragments.RouteFragment route = Screens.screen(activity);
		assertEquals("victoria", route.getArguments().getString("ID"));
		assertEquals("tube", route.getArguments().getString("MODE"));
	}

	@Test
	public void theStatusTabListsTheStopAndLineStatuses() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		PointFragment stop = open(activity, "Stations", "Oxford Circus");
		StatusFragment status = tab(stop, StatusFragment.class);
		RecyclerView list = status.getView().findViewById(R.id.rvStatuses);
		// Oxford Circus has two statuses, a station one and a line one; its pager's second title
		// carries the alert glyph, and its closed banner stays hidden.
		TestApp.settle(() -> list.getAdapter().getItemCount() == 2);
		String text = TestApp.visibleText(Screens.layOut(list));
		assertTrue(text, text.contains("Station closed at times"));
		assertTrue(text, text.contains("Minor Delays"));
		ViewPager pager = stop.getView().findViewById(R.id.pager);
		assertEquals("\ue04a STATUS", pager.getAdapter().getPageTitle(1).toString());
		assertEquals(View.GONE, stop.getView().findViewById(R.id.tvClosed).getVisibility());
	}

	@Test
	public void aClosureInTheStatusShowsTheClosedBannerAndTheAlertLeadsToIt() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		PointFragment stop = open(activity, "Nearby", "Parliament Square");
		View closed = stop.getView().findViewById(R.id.tvClosed);
		// Parliament Square's status reports a closure, so the banner appears with the closure
		// text.
		TestApp.settle(() -> closed.getVisibility() == View.VISIBLE);
		assertTrue(TestApp.visibleText(closed).contains("Stop P (Parliament Square) is closed."));
		// The banner is declared in XML, where it fits its content.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, closed.findViewById(R.id.tvText).getLayoutParams().width);
		MenuItem alert = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miAlert);
		// The toolbar's alert item appears only for this closed stop, titled with the glyph.
		assertTrue(alert.isVisible());
		assertEquals("\ue04a", alert.getTitle().toString());

		Screens.tapMenu(activity, R.id.miAlert);
		// The alert item switches the pager to the status page; after moving back to page 0,
		// tapping the banner switches to it again.
		assertEquals(1, ((ViewPager) stop.getView().findViewById(R.id.pager)).getCurrentItem());
		((ViewPager) stop.getView().findViewById(R.id.pager)).setCurrentItem(0);
		closed.performClick();
		assertEquals(1, ((ViewPager) stop.getView().findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void theLinkedStopsTabListsTheComplexAndOpensAStop() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		PointFragment stop = open(activity, "Stations", "Victoria");
		// Victoria resolves to 940GZZLUVIC, and its linked tab lists three stops, compared as a
		// set so order does not matter.
		assertEquals("940GZZLUVIC", stop.point.naptanId);
		LinkedPointsFragment linked = tab(stop, LinkedPointsFragment.class);
		RecyclerView list = linked.getView().findViewById(R.id.rv);
		TestApp.settle(() -> list.getAdapter().getItemCount() == 3);
		DBPointAdapter adapter = (DBPointAdapter) list.getAdapter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			ids.add(adapter.getItem(i).naptanId);
		assertEquals(new HashSet<>(Arrays.asList("910GVICTRIE", "490000248G", "490000248H")), new HashSet<>(ids));

		// Screens.row returns the first laid-out row titled "Victoria" or ending in " Victoria";
		// its tap opens the stop 910GVICTRIE.
		Screens.row(list, "Victoria").performClick();
		TestApp.settle(() -> false, 300);
		assertEquals("910GVICTRIE", ((PointFragment) Screens.screen(activity)).point.naptanId);
	}

	@Test
	public void jamCamAndDockPointsShowTheirCameraAndTheirBikes() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		PointFragment cam = open(activity, "Nearby", "Parliament Square / Whitehall");
		ImageView image = tab(cam, JamCamFragment.class).getView().findViewById(R.id.ivImage);
		TestApp.settle(() -> image.getDrawable() instanceof BitmapDrawable);
		// The jam camera image arrives as a bitmap 352 wide after exactly one request for its
		// JPEG.
		assertEquals(352, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(1, requests("GET /content/jamcams/00001.01251.jpg"));

		// The same activity then opens a dock through the Cycle Hire list; its info shows bikes,
		// spaces and capacity after one dock request.
		PointFragment dock = open(activity, "Cycle Hire", "Wilton Road, Victoria");
		TextView info = tab(dock, DockFragment.class).getView().findViewById(R.id.tvInfo);
		TestApp.settle(() -> info.getText().length() > 0);
		assertEquals("Bikes: 12\nSpaces: 17\nCapacity: 30", info.getText().toString());
		assertEquals(1, requests("GET /v1/Dock/BikePoints_102"));
	}

	static List<String> lines(RecyclerView arrivals)
	{
		// Rows without a shown line are dropped, so only lines that appear count.
		List<String> lines = texts(arrivals, R.id.tvLine);
		lines.removeIf(String::isEmpty);
		return lines;
	}

	@Test
	public void hidingALineInTheDrawerNarrowsTheArrivalsAndIsKept() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		PointFragment stop = open(activity, "Nearby", "Parliament Square");
		RecyclerView list = arrivals(stop);
		assertTrue(lines(list).contains("11"));
		assertTrue(lines(list).contains("24"));

		// The filter item opens the route drawer sRoutes inside the stop screen.
		Screens.tapMenu(activity, R.id.miFilterRoutes);
		RecyclerView drawer = stop.getView().findViewById(R.id.sRoutes);
		// Opened or opening (DrawerLayout.LayoutParams FLAG_IS_OPENED 1, FLAG_IS_OPENING 2): the slide runs as the view draws.
		assertTrue((TestApp.<Integer>field(drawer.getLayoutParams(), "openState") & 3) != 0);
		Screens.row(drawer, "24").performClick();
		TestApp.settle(() -> false, 100);
		assertEquals(0.4f, Screens.row(drawer, "24").getAlpha(), 0.001);
		assertTrue(lines(list).contains("11"));
		assertFalse(lines(list).contains("24"));

		activity.onBackPressed();
		TestApp.settle(() -> false, 300);
		// Reopening the stop keeps 24 hidden; up to 10000 is allowed for the stop's saved
		// preference, loaded afresh, to list exactly ["24"] as disabled.
		stop = open(activity, "Nearby", "Parliament Square");
		list = arrivals(stop);
		assertFalse(lines(list).contains("24"));
		assertTrue(TestApp.settle(() -> Collections.singletonList("24").equals(TPreferences.load(null).getPointPreference("490014270P").getDisabledLines()), 10000));
	}

	@Test
	public void choosingTheLineOfAStationFetchesItsArrivals() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		PointFragment stop = open(activity, "Stations", "Green Park");
		RecyclerView list = arrivals(stop);
		// Green Park first fetches jubilee arrivals; choosing the Victoria Line row makes a single
		// lines=victoria request, after which every shown line is Victoria.
		assertEquals(1, requests("GET /v1/arrivals/940GZZLUGPK?type=TUBESTATION&lines=jubilee"));
		Screens.row(stop.getView().findViewById(R.id.sRoutes), "Victoria Line").performClick();
		TestApp.settle(() -> requests("GET /v1/arrivals/940GZZLUGPK?type=TUBESTATION&lines=victoria") == 1 && lines(list).contains("Victoria"));
		assertEquals(Collections.singleton("Victoria"), new HashSet<>(lines(list)));
		assertTrue(TestApp.visibleText(stop.getView()).contains("Victoria line"));
	}

	@Test
	public void theStopMenuFavouritesRenamesRefreshesAndShowsTheStopOnTheMap() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		PointFragment stop = open(activity, "Stations", "Oxford Circus");
		arrivals(stop);
		// The favourite item adds the stop to the favourites and its title becomes Remove
		// Favourite.
		Screens.tapMenu(activity, R.id.miFavourite);
		assertTrue(LTApp.preferences.isFavourite(stop.point));
		assertEquals("Remove Favourite", ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miFavourite).getTitle().toString());

		Screens.tapMenu(activity, R.id.miRename);
		// The rename dialog's name field is set to Work and confirmed, and the activity title
		// follows.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.tbName)).setText("Work");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle(() -> false, 100);
		assertEquals("Work", activity.getTitle().toString());

		// The count before Refresh is kept so the check needs exactly one more request, whatever
		// came earlier.
		int before = requests("GET /v1/arrivals/940GZZLUOXC");
		Screens.tapMenu(activity, R.id.miRefresh);
		TestApp.settle(() -> requests("GET /v1/arrivals/940GZZLUOXC") == before + 1);
		assertEquals(before + 1, requests("GET /v1/arrivals/940GZZLUOXC"));

		// Show on map opens the map, whose markersById gains the stop's id once markers are drawn.
		Screens.tapMenu(activity, R.id.miShowOnMap);
		MapFragment map = Screens.screen(activity);
		Map<String, Marker> markers = TestApp.field(map, "markersById");
		TestApp.settle(() -> markers.containsKey("940GZZLUOXC"));
		assertTrue(markers.containsKey("940GZZLUOXC"));

		// Back on the stop, Refresh still reloads its arrivals.
		activity.onBackPressed();
		TestApp.settle(() -> Screens.screen(activity) instanceof PointFragment && Screens.screen(activity).getView() != null);
		TestApp.settle(() -> false, 300);
		// The count is rebased after returning from the map, so this Refresh must again add
		// exactly one request.
		int back = requests("GET /v1/arrivals/940GZZLUOXC");
		Screens.tapMenu(activity, R.id.miRefresh);
		TestApp.settle(() -> requests("GET /v1/arrivals/940GZZLUOXC") == back + 1);
		assertEquals(back + 1, requests("GET /v1/arrivals/940GZZLUOXC"));
	}

	@Test
	public void lineServicesListTheVehiclesOnALineAndOpenOne() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		// Victoria line services: the title is the line's full name, one services request is made,
		// and destinations include both ends of the line.
		activity.showLineServices(LineStore.getLine("victoria"));
		ServicesFragment services = Screens.screen(activity);
		RecyclerView list = services.getView().findViewById(R.id.rvServices);
		TestApp.settle(() -> list.getAdapter().getItemCount() > 1);
		assertEquals(LineStore.getLine("victoria").fullName(), activity.getTitle().toString());
		assertEquals(1, requests("GET /v1/services/victoria/tube"));
		List<String> destinations = texts(list, R.id.tvTitle);
		assertTrue(destinations.toString(), destinations.contains("Brixton") && destinations.contains("Walthamstow Central"));

		// Tapping the Brixton service opens the same vehicle route screen, headed Victoria to
		// Brixton.
		Screens.row(list, "Brixton").performClick();
		VehicleRouteFragment vehicle = Screens.screen(activity);
		assertEquals("Victoria to Brixton", rowsOf(vehicle).getItem(0).getName());
	}

	@Test
	public void etasCountDownToTheDueTimesShownInTheChosenFormat() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		// With date format id 1 set, each due text after its first two characters must match
		// formatMillis with DATE_TIME_SHORT_FORMAT for the row's vehicle in visibleVehicles.
		LTApp.preferences.setDateFormatId(1);
		PointFragment stop = open(activity, "Stations", "Oxford Circus");
		RecyclerView list = arrivals(stop);
		List<TPredictions.Vehicle> vehicles = TestApp.field(list.getAdapter(), "visibleVehicles");
		List<String> due = texts(list, R.id.tvDue);
		for (int i = 0; i < due.size(); i++)
			assertEquals(AppUtils.formatMillis(vehicles.get(i).due, Constants.DATE_TIME_SHORT_FORMAT), due.get(i).substring(2));

		// Waits for the next row whose rounded minutes change, then for the 10 s countdown.
		long now = System.currentTimeMillis(), wait = Long.MAX_VALUE;
		int row = -1, minutes = 0;
		for (int i = 0; i < vehicles.size(); i++)
		{
			// The shown minutes round left to the nearest minute and drop by one once left falls
			// below m minutes minus 30 s; for example, left 200000 gives m = 3 and a change in
			// 50000 ms, and m = 0 changes at left = -30000.
			long left = vehicles.get(i).due - now;
			int m = Math.round(left / 60000f);
			long change = m > 0 ? left - (m * 60000L - 30000L) : left + 30000L;
			// The earliest such change among vehicles that are not already here is chosen.
			if (change < wait && !vehicles.get(i).isHere)
			{
				wait = change;
				row = i;
				minutes = m;
			}
		}
		List<String> eta = texts(list, R.id.tvETA);
		// Due times are compared with the wall clock, so the test really sleeps until the change,
		// plus a 200 ms margin, before idling the looper.
		Thread.sleep(Math.max(0, wait) + 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The row shows one minute less than before: m = 3 expects "2 mins", 2 gives "1 min", 1
		// gives "due", and 0 gives an empty text, with that row faded to 0.5 alpha.
		String expected = minutes > 2 ? (minutes - 1) + " mins" : minutes == 2 ? "1 min" : minutes == 1 ? "due" : "";
		assertEquals(eta.toString(), expected, texts(list, R.id.tvETA).get(row));
		if (minutes == 0)
			assertEquals(0.5f, Screens.layOut(list).getChildAt(row).getAlpha(), 0.001);
	}

	@Test
	public void aFailedFetchSaysSoAndRetries() throws Exception
	{
		MainActivity activity = Screens.startAt(Screens.LAT, Screens.LNG);
		// A stop built from JSON with an id the server does not serve, opened directly rather than
		// from a list.
		DBPoint gone = AppUtils.gson.fromJson("{\"naptanId\":\"490099999Z\",\"name\":\"Removed Stop\",\"type\":\"1\",\"lines\":\"11\"}", DBPoint.class);
		activity.openPoint(gone);
		View window = activity.getWindow().getDecorView();
		// Up to 20000 is allowed for "Update failed." to show and for the status tab to say no
		// status is available.
		assertTrue(TestApp.settle(() -> TestApp.visibleText(window).contains("Update failed."), 20000));
		RecyclerView statuses = tab(Screens.screen(activity), StatusFragment.class).getView().findViewById(R.id.rvStatuses);
		assertTrue(TestApp.settle(() -> TestApp.visibleText(Screens.layOut(statuses)).contains("No status available"), 20000));
		int tries = requests("GET /v1/arrivals/490099999Z");
		// The snackbar's action retries, which must add an arrivals request beyond the count taken
		// before the tap.
		window.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		assertTrue(TestApp.settle(() -> requests("GET /v1/arrivals/490099999Z") > tries, 20000));
	}
}
