/*
 * Robolectric tests for the routes list, one route's overview and stops, and the service status
 * board, run from MainActivity against TestApp.server. The helpers find the current screen, read a
 * list's rows as text, tap rows by title with one scroll to the list's end, and gather recorded
 * requests by substring. holdIo and release swap RxJava's io scheduler for one whose tasks wait on
 * a latch, so a test can act before background reads finish. Tests call release from a finally
 * block, so the handler is reset and the held tasks run.
 */
package com.rm20.lt.routes;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.rm20.lt.fragments.MapFragment;
import com.rm20.lt.fragments.RouteFragment;
import com.rm20.lt.fragments.RoutesFragment;
import com.rm20.lt.fragments.ServiceStatusFragment;
import com.rm20.lt.fragments.ServicesFragment;
import com.rm20.lt.stubs.StubServer;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Routes and line status: the routes list, one route's overview, a route's stops and the network
 * status board, from MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest
{
	static Fragment current(MainActivity activity)
	{
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The rows' text of the current screen's list, once it has some, without the '\0' marks of non-favourites. */
	static String rows(MainActivity activity, int listId)
	{
		// The wait lasts until the screen's view exists and the list has at least one bound row,
		// so an empty text never comes back early.
		TestApp.settle(() -> current(activity).getView() != null && list(activity, listId).getChildCount() > 0);
		// For example, "Victoria\n\0\n" reads as "Victoria\n", so asserts can compare titles
		// without the marks.
		return TestApp.visibleText(list(activity, listId)).replace("\0\n", "");
	}

	static RecyclerView list(MainActivity activity, int listId)
	{
		return current(activity).getView().findViewById(listId);
	}

	/** Taps the row whose title is text, scrolling to the list's end when it is not on screen. */
	static void tap(MainActivity activity, int listId, String text, boolean longPress)
	{
		// There are two passes: the first searches the rows on screen, and the second searches
		// again after scrolling to the last item. A row that is neither near the top nor near the
		// end is not found.
		RecyclerView rv = list(activity, listId);
		for (int pass = 0; pass < 2; pass++)
		{
			for (int i = 0; i < rv.getChildCount(); i++)
				if (TestApp.visibleText(rv.getChildAt(i)).startsWith(text + "\n"))
				{
					// A long press is used by the tests to toggle a favourite, and a click to open
					// the row.
					if (longPress)
						rv.getChildAt(i).performLongClick();
					else
						rv.getChildAt(i).performClick();
					TestApp.settle(() -> false, 300);
					return;
				}
			// Scrolling to the last adapter position and waiting lets the end of the list be bound
			// before the second pass.
			rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
			TestApp.settle(() -> false, 300);
		}
		throw new AssertionError("no row " + text + " in\n" + TestApp.visibleText(rv));
	}

	static List<String> requests(String part)
	{
		List<String> out = new ArrayList<>();
		for (StubServer.RecordedRequest r : TestApp.server.requests())
			if (r.toString().contains(part))
				out.add(r.toString());
		return out;
	}

	/** Holds what the app runs on the io scheduler from now until release. */
	static CountDownLatch holdIo()
	{
		// A count of 1 means one countDown releases every held task at once.
		CountDownLatch held = new CountDownLatch(1);
		// Each task gets its own thread, which blocks on the latch and then runs the task. An
		// interrupted thread drops its task.
		io.reactivex.Scheduler waiting = io.reactivex.schedulers.Schedulers.from(task -> new Thread(() -> {
			try { held.await(); } catch (InterruptedException e) { return; }
			task.run();
		}).start());
		// The handler replaces the io scheduler the app asks for, so work scheduled after this
		// point is held.
		io.reactivex.plugins.RxJavaPlugins.setIoSchedulerHandler(scheduler -> waiting);
		return held;
	}

	static void release(CountDownLatch held)
	{
		// The handler is reset before the latch opens, so work scheduled afterwards runs on the
		// normal io scheduler rather than being held again.
		io.reactivex.plugins.RxJavaPlugins.setIoSchedulerHandler(null);
		held.countDown();
	}

	static MainActivity openRoute(String row) throws Exception
	{
		MainActivity activity = TestApp.start();
		activity.openScreen("routes");
		// The wait for the rows means the list has loaded before the requests are cleared.
		rows(activity, R.id.rvRoutes);
		// Only the opened route's own requests are counted after this point.
		TestApp.server.clearRequests();
		tap(activity, R.id.rvRoutes, row, false);
		TestApp.settle(() -> current(activity) instanceof RouteFragment);
		return activity;
	}

	@Test
	public void routesListGroupsRoutesAndOpensOne() throws Exception
	{
		MainActivity activity = TestApp.start();
		activity.openScreen("routes");
		String rows = rows(activity, R.id.rvRoutes);
		// Group headers come before their lines, so the Underground group lists Jubilee and
		// Victoria before the next header.
		assertTrue(rows, rows.startsWith("London Underground Lines\nJubilee\nVictoria\nOther TfL Lines\n"));

		TestApp.server.clearRequests();
		tap(activity, R.id.rvRoutes, "Victoria", false);
		TestApp.settle(() -> current(activity) instanceof RouteFragment);
		assertEquals("Victoria", activity.getTitle().toString());
		String overview = rows(activity, R.id.rvServices);
		// Opening a route makes exactly one GET for it, by id and mode.
		assertEquals(1, requests("GET /v1/route/victoria/tube").size());
		assertTrue(overview, overview.contains("Pimlico to King's Cross St. Pancras"));
	}

	@Test
	public void routeOverviewListsSubRoutesStatusAndServices() throws Exception
	{
		MainActivity activity = openRoute("Bus Route 24");
		String text = rows(activity, R.id.rvServices);
		assertEquals(1, requests("GET /v1/route/24/bus").size());
		// The overview's first row is the route's full stop list.
		assertTrue(text, text.startsWith("All Stops and Stations ("));
		assertTrue(text, text.contains("Regular Service"));
		// The line's status replaces the route's own alert in the banner.
		TestApp.settle(() -> !requests("/status/route/ROUTE").isEmpty());
		TestApp.settle(() -> TestApp.visibleText(current(activity).getView().findViewById(R.id.avAlert)).contains("Diverted"));
		assertTrue(requests("/status/route/ROUTE").get(0).contains("lines=24"));

		shadowOf(activity).clickMenuItem(R.id.miShowServices);
		TestApp.settle(() -> current(activity) instanceof ServicesFragment);
		assertTrue(current(activity) instanceof ServicesFragment);
	}

	@Test
	public void routeStopsInOrderWithTheirShapeOnTheMap() throws Exception
	{
		MainActivity activity = openRoute("River Bus RB1");
		rows(activity, R.id.rvServices);
		tap(activity, R.id.rvServices, "Westminster to London Bridge City", false);
		// The stops screen is the RouteFragment in the points package, a different class from the
		// overview's RouteFragment.
		TestApp.settle(() -> current(activity) instanceof com.rm20.lt.fragments.points.RouteFragment);
		TestApp.settle(() -> rows(activity, R.id.rvPoints).contains("London Bridge City Pier"));
		String stops = rows(activity, R.id.rvPoints);
		// Stops are listed in travel order, so each earlier pier's text comes before the later
		// pier's.
		assertTrue(stops, stops.indexOf("Westminster Pier") < stops.indexOf("Embankment Pier"));
		assertTrue(stops, stops.indexOf("Bankside Pier") < stops.indexOf("London Bridge City Pier"));

		shadowOf(activity).clickMenuItem(R.id.miLoadOnMap);
		TestApp.settle(() -> current(activity) instanceof MapFragment);
		GoogleMap map = TestApp.field(current(activity), "map");
		List<PolylineOptions> lines = TestApp.field(map, "polylines");
		TestApp.settle(() -> !lines.isEmpty());
		assertEquals(1, lines.size());
		// One polyline is drawn for the route, and its shape has at least four points.
		assertTrue(lines.get(0).getPoints().size() >= 4);
	}

	@Test
	public void statusBoardListsLinesAndOpensOne() throws Exception
	{
		MainActivity activity = TestApp.start();
		activity.openScreen("status");
		// The wait for a delayed line's text proves the statuses have loaded and not just the
		// screen.
		TestApp.settle(() -> current(activity) instanceof ServiceStatusFragment && rows(activity, R.id.rvStatuses).contains("Minor Delays"));
		String text = rows(activity, R.id.rvStatuses);
		assertTrue(text, text.contains("Victoria\nMinor Delays\n"));
		assertTrue(text, text.contains("Jubilee\nGood Service\n"));
		assertEquals("Service Status", activity.getTitle().toString());

		// Tapping a line opens a dialog with the line's status detail.
		tap(activity, R.id.rvStatuses, "Victoria", false);
		Dialog detail = ShadowDialog.getLatestDialog();
		assertTrue(TestApp.visibleText(detail.getWindow().getDecorView()).contains("signal failure at Green Park"));
	}

	@Test
	public void routeFilterMatchesFullNames() throws Exception
	{
		MainActivity activity = TestApp.start();
		activity.openScreen("routes");
		rows(activity, R.id.rvRoutes);
		SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
				.getMenu().findItem(R.id.search).getActionView();
		// "route 7" matches "Bus Route 73" through its full name. The group header stays above the
		// single match.
		search.setQuery("route 7", false);
		TestApp.settle(() -> rows(activity, R.id.rvRoutes).equals("Bus Routes\nBus Route 73\n"));
		assertEquals("Bus Routes\nBus Route 73\n", rows(activity, R.id.rvRoutes));

		search.setQuery("", false);
		// An empty query brings back all 14 adapter items.
		assertEquals(14, list(activity, R.id.rvRoutes).getAdapter().getItemCount());
	}

	/** A filter typed before the routes are read applies once they are; leaving first is no fault. */
	@Test
	public void routesReadLateTakeTheTypedFilterOrWaitForTheScreen() throws Exception
	{
		MainActivity activity = TestApp.start();
		// io work is held before the screen opens, so the routes are not read until release.
		CountDownLatch held = holdIo();
		try
		{
			activity.openScreen("routes");
			TestApp.settle(() -> current(activity) instanceof RoutesFragment && current(activity).getView() != null);
			// The toolbar rebuilds its menu on the next animation frame.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
					.getMenu().findItem(R.id.search).getActionView();
			// The filter is typed while the routes are still unread.
			search.setQuery("route 7", false);
		}
		finally
		{
			release(held);
		}
		// After release the routes arrive, and the list shows only what the earlier filter
		// matches.
		TestApp.settle(() -> rows(activity, R.id.rvRoutes).equals("Bus Routes\nBus Route 73\n"));
		assertEquals("Bus Routes\nBus Route 73\n", rows(activity, R.id.rvRoutes));

		MainActivity again = TestApp.start();
		// Old logs are cleared, so the check below sees only this second part's logs.
		ShadowLog.clear();
		held = holdIo();
		try
		{
			again.openScreen("routes");
			TestApp.settle(() -> current(again) instanceof RoutesFragment && current(again).getView() != null);
			// The routes screen is left before its held read is released.
			again.openScreen("status");
			TestApp.settle(() -> current(again) instanceof ServiceStatusFragment);
		}
		finally
		{
			release(held);
		}
		// The fixed run lets the released read finish after its screen has gone.
		TestApp.settle(() -> false, 500);
		// A late read that reached the screen's missing view would log a NullPointerException
		// under the "LT" tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LT"))
			assertFalse(item.msg, item.throwable instanceof NullPointerException);
		again.onBackPressed();
		// Back returns to a routes list that has loaded.
		assertTrue(rows(again, R.id.rvRoutes).startsWith("London Underground Lines\n"));
	}

	/** Services left before their answer arrives: the answer is kept for the next view. */
	@Test
	public void servicesLeftBeforeTheirAnswerKeepIt() throws Exception
	{
		MainActivity activity = openRoute("Bus Route 24");
		rows(activity, R.id.rvServices);
		shadowOf(activity).clickMenuItem(R.id.miShowServices);
		// Running pending transactions makes the services screen current at once, so back is
		// pressed before its answer arrives.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(current(activity) instanceof ServicesFragment);
		activity.onBackPressed();
		TestApp.settle(() -> !requests("/services/").isEmpty());
		TestApp.settle(() -> false, 300);
		// The late answer does not move the app away from the route overview.
		assertTrue(current(activity) instanceof RouteFragment);
	}

	@Test
	public void favouriteRouteTogglesFromListAndOverview() throws Exception
	{
		MainActivity activity = TestApp.start();
		TestApp.server.clearRequests();
		activity.openScreen("routes");
		rows(activity, R.id.rvRoutes);
		// The long press stores the route as favourite under "bus:73", its mode and id.
		tap(activity, R.id.rvRoutes, "Bus Route 73", true);
		assertTrue(LTApp.preferences.isRouteFavourite("bus:73"));

		// Listed first under Favourites when the list is shown again.
		activity.openScreen("routes");
		TestApp.settle(() -> rows(activity, R.id.rvRoutes).startsWith("Favourites\n"));
		assertTrue(rows(activity, R.id.rvRoutes).startsWith("Favourites\nBus Route 73\n"));

		// The status board asks for the favourite buses.
		activity.openScreen("status");
		TestApp.settle(() -> !requests("/ServiceStatus/").isEmpty());
		// The status board sends favourite bus routes as buses=73.
		assertTrue(requests("/ServiceStatus/").get(0), requests("/ServiceStatus/").get(0).contains("buses=73"));

		// The overview's menu turns it off again.
		activity.openScreen("routes");
		rows(activity, R.id.rvRoutes);
		tap(activity, R.id.rvRoutes, "Bus Route 73", false);
		TestApp.settle(() -> current(activity) instanceof RouteFragment);
		// The overview's favourite menu item toggles the stored flag back off.
		shadowOf(activity).clickMenuItem(R.id.miFavourite);
		assertFalse(LTApp.preferences.isRouteFavourite("bus:73"));
	}

	@Test
	public void statusBoardHidesGoodServiceAndShowsTheWeekend() throws Exception
	{
		MainActivity activity = TestApp.start();
		TestApp.server.clearRequests();
		activity.openScreen("status");
		TestApp.settle(() -> current(activity) instanceof ServiceStatusFragment && rows(activity, R.id.rvStatuses).contains("Good Service"));

		// The hide option is stored as the "hidegoodservice" preference and filters the shown
		// rows.
		shadowOf(activity).clickMenuItem(R.id.miHideGoodService);
		assertTrue(LTApp.preferences.getBooleanPreference("hidegoodservice"));
		TestApp.settle(() -> !rows(activity, R.id.rvStatuses).contains("Good Service"));
		// With good service hidden, the first row is the delayed line.
		assertTrue(rows(activity, R.id.rvStatuses).startsWith("Victoria\nMinor Delays\n"));

		shadowOf(activity).clickMenuItem(R.id.miWeekend);
		TestApp.settle(() -> rows(activity, R.id.rvStatuses).contains("Part Closure"));
		// The weekend list comes from its own GET, changes the title, and keeps the hide filter.
		assertEquals(1, requests("GET /v1/ServiceStatus/weekend").size());
		assertEquals("This Weekend", activity.getTitle().toString());
		assertFalse(rows(activity, R.id.rvStatuses).contains("Good Service"));
	}

	/** With auto refresh on, the board's timer refreshes the list chosen last, here the weekend's. */
	@Test
	public void statusBoardRefreshesTheChosenListOnItsTimer() throws Exception
	{
		MainActivity activity = TestApp.start();
		// Auto refresh is turned on before the board opens, so its timer is running.
		LTApp.preferences.setPreference("autorefresh", true);
		activity.openScreen("status");
		TestApp.settle(() -> current(activity) instanceof ServiceStatusFragment && rows(activity, R.id.rvStatuses).contains("Good Service"));
		shadowOf(activity).clickMenuItem(R.id.miWeekend);
		TestApp.settle(() -> rows(activity, R.id.rvStatuses).contains("Part Closure"));
		TestApp.settle(() -> false, 300);
		// The recorded requests are cleared after the weekend list settles, so only the timer's
		// requests are counted.
		TestApp.server.clearRequests();

		// Main-looper time moves 125 s on, so the board's timer fires. The asserts expect exactly
		// one refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
		TestApp.settle(() -> !requests("/ServiceStatus/").isEmpty());
		TestApp.settle(() -> false, 300);
		// Equal lists mean every status request after the timer fired was for the weekend, the
		// list chosen last.
		assertEquals(requests("GET /v1/ServiceStatus/weekend"), requests("/ServiceStatus/"));
		assertEquals(1, requests("/ServiceStatus/").size());
		assertTrue(rows(activity, R.id.rvStatuses).contains("Part Closure"));
	}

	@Test
	public void routeIsCachedUntilHardRefresh() throws Exception
	{
		MainActivity activity = openRoute("Bus Route 11");
		rows(activity, R.id.rvServices);
		// The first view of the route makes one fetch.
		assertEquals(1, requests("GET /v1/route/11/bus").size());

		// A plain refresh is served from the cache, so the count stays at one.
		shadowOf(activity).clickMenuItem(R.id.miRefresh);
		TestApp.settle(() -> false, 500);
		assertEquals(1, requests("GET /v1/route/11/bus").size());

		// A hard refresh skips the cache and fetches the route again, and the overview is rebuilt
		// from the new answer.
		shadowOf(activity).clickMenuItem(R.id.miHardRefresh);
		TestApp.settle(() -> requests("GET /v1/route/11/bus").size() == 2);
		assertEquals(2, requests("GET /v1/route/11/bus").size());
		assertTrue(rows(activity, R.id.rvServices).startsWith("All Stops and Stations ("));
	}
}
