package com.rm20.lt.fetch;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.rm20.lt.AppUtils;
import com.rm20.lt.ErrorReportActivity;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.rm20.lt.database.DatabaseManager;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.interop.RemoteConfig;
import com.rm20.lt.interop.TDockResult;
import com.rm20.lt.interop.TErrorReport;
import com.rm20.lt.interop.TJourneyRequest;
import com.rm20.lt.interop.TJourneyResponse;
import com.rm20.lt.interop.TPoint;
import com.rm20.lt.interop.TPredictions;
import com.rm20.lt.interop.TRoute;
import com.rm20.lt.interop.TStatus;
import com.rm20.lt.interop.TVehicle;
import com.rm20.lt.lookup.RemoteLookupTask;
import com.rm20.lt.stubs.StubServer;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every call the app makes to its server, through the app's own fetchers against the stand-in,
 * checking what the app parsed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses, so its stand-in server is shared
public class ServerCallsTest
{
	private final AtomicReference<Object> got = new AtomicReference<>();

	@SuppressWarnings("unchecked")
	private <T> T answer()
	{
		assertTrue("no answer", TestApp.settle(() -> got.get() != null, 20000));
		return (T) got.getAndSet(null);
	}

	private static long requests(String path)
	{
		return TestApp.server.requests().stream().filter(r -> r.path.equals(path)).count();
	}

	@Test
	public void arrivalsAndStopStatus() throws Exception
	{
		TestApp.prepare();
		DBPoint greenPark = new DBPoint(DBPointType.TUBESTATION, "Green Park");
		greenPark.naptanId = "940GZZLUGPK";
		greenPark.lines = "jubilee,victoria";

		new ArrivalsFetcher(greenPark, "victoria") { @Override public void onSuccess(TPoint r) { got.set(r); } }.fetch2();
		TPoint arrivals = answer();
		assertEquals("Green Park", arrivals.name);
		assertFalse(arrivals.arrivals.isEmpty());
		for (TPredictions.Vehicle v : arrivals.arrivals)
			assertEquals("victoria", v.lineId);

		new LineStatusFetcher(greenPark) { @Override public void onSuccess(TStatus r) { got.set(r); } }.fetch2();
		TStatus status = answer();
		assertEquals(2, status.statuses.size());
		assertEquals("Minor Delays", status.status.status);
		assertTrue(status.hasAlert("tube:victoria"));
	}

	@Test
	public void routeFromServerThenFromItsFileAndRouteStatus() throws Exception
	{
		TestApp.prepare();
		TestApp.server.clearRequests();
		new RouteFetcher("24", "bus") { @Override public void onSuccess(TRoute r) { got.set(r); } }.fetch2();
		TRoute route = answer();
		assertEquals("24", route.line);
		assertEquals(2, route.routes.size());
		assertTrue(new File(LTApp.instance.getCacheDir(), "route_24_bus").exists());

		new RouteFetcher("24", "bus") { @Override public void onSuccess(TRoute r) { got.set(r); } }.fetch2();
		assertEquals(route.naptanIds, ((TRoute) answer()).naptanIds);
		assertEquals(1, requests("/v1/route/24/bus"));

		new LineStatusFetcher(route) { @Override public void onSuccess(TStatus r) { got.set(r); } }.fetch2();
		TStatus status = answer();
		assertEquals("24", status.status.id);
		assertEquals("Diverted", status.status.status);
	}

	@Test
	public void networkStatusWithoutGoodService() throws Exception
	{
		TestApp.prepare();
		new LineStatusFetcher("", "24") { @Override public void onSuccess(TStatus r) { got.set(r); } }.setFilterGood(true).fetch2();
		TStatus status = answer();
		List<String> ids = status.statuses.stream().map(e -> e.id).collect(Collectors.toList());
		assertEquals(Arrays.asList("victoria", "dlr", "24"), ids);
	}

	@Test
	public void lineServicesThenOneVehicle() throws Exception
	{
		TestApp.prepare();
		new PointServicesFetcher("73", "bus") { @Override public void onSuccess(TPoint r) { got.set(r); } }.fetch2();
		TPoint services = answer();
		assertFalse(services.arrivals.isEmpty());

		TPredictions.Vehicle v = Collections.min(services.arrivals, Comparator.comparingInt(x -> x.sequence));
		new ServiceFetcher(v.type, v.trackingId, v.lineId, v.destinationId) { @Override public void onSuccess(TVehicle r) { got.set(r); } }.fetch2();
		TVehicle vehicle = answer();
		assertEquals(v.vehicleId, vehicle.vehicleId);
		assertEquals(v.destinationId, vehicle.runs.get(0).destinationNaptanId);
		assertFalse(vehicle.runs.get(0).stops.isEmpty());
	}

	@Test
	public void journeyPlan() throws Exception
	{
		TestApp.prepare();
		TJourneyRequest request = new TJourneyRequest();
		request.origin = new TJourneyRequest.JPLocation("Pimlico", "940GZZLUPCO");
		request.destination = new TJourneyRequest.JPLocation("Waterloo", "940GZZLUWLO");
		new JourneyFetcher()
		{
			@Override public void onSuccess(TJourneyResponse r) { got.set(r); }

			@Override
			protected byte[] encodeBody(String charset) throws UnsupportedEncodingException
			{
				return AppUtils.gson.toJson(new TJourneyRequest.Request(request)).getBytes(charset);
			}
		}.fetch2();
		TJourneyResponse plan = answer();
		assertNull(plan.errors);
		TJourneyResponse.TJourney first = plan.journeys.get(0);
		assertTrue(first.legs.length > 0 && first.arrive > first.depart);
	}

	@Test
	public void lookupOnAWorkerThread() throws Exception
	{
		TestApp.prepare();
		List<DBPoint> found = new ArrayList<>();
		RemoteLookupTask task = new RemoteLookupTask(TestApp.context());
		Thread worker = new Thread(() -> task.lookup("Pimlico", found));
		worker.start();
		TestApp.settle(() -> !worker.isAlive());
		assertEquals("940GZZLUPCO", found.get(0).naptanId);
	}

	/** StatusFetcher (registered by LTApp) brings alerts and the status message; DocksFetcher comes with the database. */
	@Test
	public void alertsStatusMessageAndDocks() throws Exception
	{
		LTApp.alerts = null;
		LTApp.docks = null;
		TestApp.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		TestApp.settle(() -> LTApp.alerts != null && LTApp.docks != null && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(AppUtils.hasLiveAlert("victoria", "tube"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getTitle().toString().startsWith("Service Status Message"));
		assertEquals(TestApp.server.data().statusMessage.message, shadowOf(dialog).getMessage().toString());
		assertEquals(TestApp.server.data().stop("BikePoints_101").bikes.intValue(), LTApp.docks.get("101").bikes);

		new BikePointFetcher("102") { @Override public void onSuccess(TDockResult.TDock r) { super.onSuccess(r); got.set(r); } }.fetch2();
		TDockResult.TDock dock = answer();
		assertEquals(TestApp.server.data().stop("BikePoints_102").bikes.intValue(), dock.bikes);
		assertEquals(dock, LTApp.docks.get("102"));
	}

	/** The stand-in cannot sign /GetDB, so the app refuses the answer and keeps its database. */
	@Test
	public void unsignedDatabaseAnswerIsRefused() throws Exception
	{
		MainActivity activity = TestApp.start();
		TestApp.server.clearRequests();
		List<String> messages = Collections.synchronizedList(new ArrayList<>());
		AtomicReference<Boolean> unavailable = new AtomicReference<>();
		io.reactivex.schedulers.Schedulers.io().scheduleDirect(() -> new DatabaseManager(activity, "lt.db")
		{
			@Override protected void onProgress(String message, int code, long doneSize, long total) { messages.add(message); }

			@Override protected void onDatabaseUnavailable(boolean isBlocking) { unavailable.set(isBlocking); }
		});
		TestApp.settle(() -> unavailable.get() != null);
		assertEquals(Boolean.FALSE, unavailable.get());
		assertTrue(messages.contains("Update failed"));
		assertEquals(1, requests("/v1/GetDB"));
		assertTrue(activity.getDatabasePath("lt.db").exists());
	}

	@Test
	public void unsignedRemoteConfigIsRefused() throws Exception
	{
		TestApp.prepare();
		AtomicBoolean failed = new AtomicBoolean();
		new RemoteConfigFetcher()
		{
			@Override public void onFetchFailed() { super.onFetchFailed(); failed.set(true); }
		}.fetch2();
		TestApp.settle(failed::get);
		assertTrue(requests("/content/appconfig.json") > 0);
		RemoteConfig config = LTApp.preferences.getConfig();
		assertEquals(1, config.version);
		assertArrayEquals(new String[]{TestApp.server.baseUrl()}, config.remoteEndpoints);
	}

	/** The report goes out at once (gzip-encoded); Send posts it again, with the server's id and the message. */
	@Test
	public void errorReportIsPosted() throws Exception
	{
		TestApp.prepare();
		TestApp.server.clearRequests();
		int before = TestApp.server.reports().size();
		Intent intent = new Intent(TestApp.context(), ErrorReportActivity.class)
				.putExtra("ex", new IllegalStateException("boom")).putExtra("log", "the log");
		ErrorReportActivity activity = Robolectric.buildActivity(ErrorReportActivity.class, intent).setup().get();
		TestApp.settle(() -> TestApp.server.reports().size() == before + 1);
		String first = TestApp.server.reports().get(before);
		assertTrue(first.contains("IllegalStateException: boom") && first.contains("\"log\":\"the log\""));
		StubServer.RecordedRequest post = TestApp.server.requests().stream().filter(r -> r.path.equals("/v1/reporterror")).findFirst().get();
		assertEquals("gzip", post.header("Content-Encoding"));

		((EditText) activity.findViewById(R.id.etMessage)).setText("it stopped");
		activity.findViewById(R.id.bSend).performClick();
		TestApp.settle(activity::isFinishing);
		assertTrue(activity.isFinishing());
		TErrorReport report = TestApp.field(TestApp.field(activity, "reporter"), "report");
		assertTrue(TestApp.server.reports().get(before).contains("\"id\":\"" + report.id + "\",\"description\":\"it stopped\""));
	}
}
