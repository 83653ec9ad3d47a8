/*
 * Checks the status message and live alerts the app fetches from the stub server. The first test
 * expects the message dialog and a file under ltsc named by the message reference. It then expects
 * an ended alert to drop off a stations row, and a second start to ask again without opening a
 * second dialog. The second test changes the message's reference and validity and expects it kept
 * on disk but never shown. Each test calls TestApp.prepare and then startApp, and the helpers read
 * the result from the latest dialog or a laid-out list row. The server lives as long as the JVM,
 * so any data a test changes is put back in a finally block.
 */
package com.rm20.lt.fetch;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.AppUtils;
import com.rm20.lt.DBPointAdapter;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.rm20.lt.fragments.points.StationsFragment;
import com.rm20.lt.stubs.StubData;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The status message and live alerts fetched while MainActivity is on screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusFetcherTest
{
	/**
	 * Compared with the row's whole glyph text: the row must show it while the stop has its alert
	 * and must not once the alert ends.
	 */
	static final char URGENT = (char) 57412;

	/** Starts the app and lets the 5 s before its first status fetch pass on the looper's clock. */
	static MainActivity startApp()
	{
		// Calls launch rather than start, so the caller's prepare, and any data changed after it,
		// stay in effect.
		MainActivity activity = TestApp.launch();
		// Moves the looper's clock rather than sleeping, so the delayed first fetch falls due at
		// once; the server's answer still arrives later, and callers settle for it.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		return activity;
	}

	static AlertDialog statusDialog()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null for no dialog or for any dialog whose title does not begin with the status
		// title and a line break, so an unrelated dialog counts as not shown.
		return dialog != null && shadowOf(dialog).getTitle().toString().startsWith("Service Status Message\n") ? dialog : null;
	}

	/** The alert glyph of the stations list row of the stop. */
	static String alertGlyph(MainActivity activity, String naptanId)
	{
		StationsFragment stations = (StationsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		DBPointAdapter adapter = TestApp.field(stations, "adapter");
		RecyclerView list = TestApp.field(stations, "recyclerView");
		for (int i = 0; i < adapter.getItemCountActual(); i++)
			if (naptanId.equals(adapter.getItem(i).naptanId))
			{
				// Scrolls to the row and forces a 480 by 800 measure and layout so the
				// RecyclerView binds a holder for that position before it is looked up.
				list.scrollToPosition(i);
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 800);
				return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvIconRight)).getText().toString();
			}
		throw new AssertionError("no row " + naptanId);
	}

	@Test
	public void statusMessageIsShownOnceAndAlertsReachTheStopRows() throws Exception
	{
		TestApp.prepare();
		// Cleared so the settle below waits for this start's alerts rather than ones left in the
		// static field by an earlier test.
		LTApp.alerts = null;
		MainActivity activity = startApp();
		TestApp.settle(() -> statusDialog() != null && LTApp.alerts != null);
		StubData.StatusMessage message = TestApp.server.data().statusMessage;
		AlertDialog shown = statusDialog();
		assertEquals(message.message, shadowOf(shown).getMessage().toString());
		assertTrue(new File(TestApp.context().getFilesDir(), "ltsc/" + message.reference).exists());

		// The alert keys the app reads for stop rows and line badges.
		assertEquals("urgent", AppUtils.getLiveAlert("940GZZLUOXC", "stop"));
		assertTrue(AppUtils.hasLiveAlert("victoria", "tube"));

		activity.openScreen("stations");
		TestApp.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StationsFragment
				&& ((DBPointAdapter) TestApp.field(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame), "adapter")).getItemCountActual() > 0);
		assertEquals(String.valueOf(URGENT), alertGlyph(activity, "940GZZLUOXC"));

		// The alert ends: the next alerts fetch publishes that, and the row loses its glyph.
		List<StubData.StopAlert> alerts = TestApp.server.data().stopAlerts;
		// A copy of the server's shared list, restored in finally so later tests still see this
		// stop's alert.
		List<StubData.StopAlert> kept = new ArrayList<>(alerts);
		alerts.removeIf(a -> a.naptanId.equals("940GZZLUOXC"));
		try
		{
			// A fresh fetcher asks at once instead of waiting for the app's own next alerts fetch.
			new AlertsFetcher().fetch();
			TestApp.settle(() -> !AppUtils.hasLiveAlert("940GZZLUOXC", "stop"));
			assertNotEquals(String.valueOf(URGENT), alertGlyph(activity, "940GZZLUOXC"));
		}
		finally
		{
			alerts.clear();
			alerts.addAll(kept);
		}

		// The next start asks again but shows the same message no second time.
		shown.dismiss();
		// Cleared so the request check below can only match the second start's status fetch.
		TestApp.server.clearRequests();
		startApp();
		assertTrue(TestApp.settle(() -> TestApp.server.requests().stream().anyMatch(r -> r.path.endsWith("status.json")), 10000));
		TestApp.settle(() -> false, 500);
		// The latest dialog still being the dismissed one shows that no new dialog was built for a
		// reference already seen.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anExpiredStatusMessageIsKeptButNotShown() throws Exception
	{
		TestApp.prepare();
		StubData.StatusMessage message = TestApp.server.data().statusMessage;
		// Saved so finally can restore the shared message for later tests.
		String reference = message.reference;
		int validFor = message.validForMinutes;
		// A reference made from nanoTime cannot match a file left by an earlier test, so the file
		// found below was written by this start.
		message.reference = "expired-" + System.nanoTime();
		message.validForMinutes = 10;
		try
		{
			startApp();
			File kept = new File(TestApp.context().getFilesDir(), "ltsc/" + message.reference);
			TestApp.settle(kept::exists);
			// Extra looper time in which a dialog could still appear, so its absence is checked
			// only after it would have been shown.
			TestApp.settle(() -> false, 300);
			assertTrue(kept.exists());
			assertNull(statusDialog());
		}
		finally
		{
			message.reference = reference;
			message.validForMinutes = validFor;
		}
	}
}
