/*
 * Robolectric tests that drive MainActivity's journey planner through the statically imported
 * Planner helpers. The helpers open the "jp" screen, fill origin and destination through the
 * form's lookup fragments, press Plan, and read back the POST /v1/plan bodies that TestApp.server
 * records. Each test checks both sides: what the screen shows (field text and errors, the pager
 * index, list rows) and what was posted. Planner.open clears the server's recorded requests, so
 * counts and searches see only what a test itself caused. The asserts expect pager index 2 after a
 * successful plan and index 1 while the form stays on screen.
 */
package com.rm20.lt.journey;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.ShortcutManager;
import android.text.Layout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.rm20.lt.fragments.LocationInputFragment;
import com.rm20.lt.fragments.MapFragment;
import com.rm20.lt.fragments.arrivals.ArrivalsFragment;
import com.rm20.lt.fragments.journey.JourneyPlanFragment;
import com.rm20.lt.fragments.journey.JourneyPlannerHostFragment;
import com.rm20.lt.interop.RemoteConfig;
import com.rm20.lt.interop.TJourneyRequest;
import com.rm20.lt.interop.TJourneyResponse;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static com.rm20.lt.journey.Planner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The journey planner from MainActivity's "jp" screen against the stand-in server: choosing
 * places, planning, options, results and one journey, saved plans.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerTest
{
	/**
	 * Reads the form fragment's field named "request" by name. Tests can then check what the form
	 * holds before anything is planned.
	 */
	static TJourneyRequest request(MainActivity activity)
	{
		// page() looks the form up on the planner currently in content_frame, so the planner must
		// be on screen when this is called.
		return TestApp.field(page(activity, "formFragment"), "request");
	}

	/** Victoria (from the server's lookup) to Tate Modern, planned. */
	static MainActivity planned() throws Exception
	{
		MainActivity activity = open();
		pick(activity, R.id.tvOrigin, "Vict", "Victoria");
		pick(activity, R.id.tvDestination, "Tate", "Tate Modern");
		plan(activity);
		return activity;
	}

	@Test
	public void choosesPlacesFromTheServerLookupAndFreeText() throws Exception
	{
		MainActivity activity = open();
		pick(activity, R.id.tvOrigin, "Vict", "Victoria");
		// The lookup is a GET with the typed text as its query. open() cleared earlier requests,
		// so only this test's lookup can match.
		assertTrue(TestApp.server.requests().toString().contains("GET /v1/lookup/?query=Vict"));
		TextView origin = activity.findViewById(R.id.tvOrigin);
		assertEquals("Victoria", origin.getText().toString());
		assertNull(origin.getError());
		// The picked place is stored by the id from the lookup's answer, not by its display name.
		assertEquals("1000248", request(activity).origin.location);

		// Typed text goes as it is, marked unverified until the planner resolves it.
		type(activity, R.id.tvDestination, "Tate Modern");
		TextView destination = activity.findViewById(R.id.tvDestination);
		assertEquals("Tate Modern", destination.getText().toString());
		assertEquals("Unverified location", destination.getError().toString());
		assertEquals("Tate Modern", request(activity).destination.location);
	}

	@Test
	public void plansFromMyLocationWithAFreshFix() throws Exception
	{
		// Without this grant the planner would not read the location, and the origin could not
		// resolve to the simulated position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.4965);
		here.setLongitude(-0.1447);
		// A timestamp of now makes the reading count as fresh, so planning does not wait for
		// another one; compare the minute-old reading in the next test.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		MainActivity activity = open();
		// A new plan starts from My Location.
		assertEquals("My Location", ((TextView) activity.findViewById(R.id.tvOrigin)).getText().toString());
		pick(activity, R.id.tvDestination, "Tate", "Tate Modern");
		plan(activity);

		// lastPlan() is the body of the newest POST /v1/plan. Its origin carries the GPS flag and
		// "lat,lng" built from the simulated coordinates.
		JsonObject origin = lastPlan().getAsJsonObject("request").getAsJsonObject("origin");
		assertTrue(origin.get("isGPS").getAsBoolean());
		assertEquals("51.4965,-0.1447", origin.get("locationActual").getAsString());
		// Index 2 shows the plan was answered and the results page opened.
		assertEquals(2, pageShown(activity));
	}

	/** Planning from My Location with a minute-old fix waits for a new one; a restart meanwhile ends the wait. */
	@Test
	public void aRestartWhileWaitingForAFixEndsTheWait() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Location old = new Location(LocationManager.GPS_PROVIDER);
		// 60_000_000_000 ns is 60 s, so the reading is a minute older than the clock and too old
		// to plan from.
		old.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() - 60_000_000_000L);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(old);
		MainActivity activity = open();
		pick(activity, R.id.tvDestination, "Tate", "Tate Modern");
		// The button is clicked directly because plan() waits for a posted plan, and none is
		// posted while the planner waits for a location.
		activity.findViewById(R.id.bPlan).performClick();
		// The old snackbar object is kept so it can still be checked after the activity it belongs
		// to is replaced.
		Snackbar waiting = TestApp.field(activity.locationTracker, "waitingSnackbar");
		// Waiting until the snackbar shows proves the wait for a location has begun before the
		// restart.
		TestApp.settle(waiting::isShown);
		// recreate replaces the activity. The condition below waits for a new instance and for the
		// old wait's snackbar to be gone.
		activity.recreate();
		TestApp.settle(() -> MainActivity.getInstance() != activity && MainActivity.getInstance() != null && !waiting.isShown());
		assertFalse(waiting.isShown());
	}

	/** A place lookup left open while another screen is shown still picks a place on return. */
	@Test
	public void aLookupShownAgainStillPicksAPlace() throws Exception
	{
		MainActivity activity = open();
		// Clicking the origin field opens its lookup fragment inside the form.
		activity.findViewById(R.id.tvOrigin).performClick();
		TestApp.settle(() -> lookup(activity, R.id.tvOrigin) != null && lookup(activity, R.id.tvOrigin).getView() != null);
		LocationInputFragment first = lookup(activity, R.id.tvOrigin);
		// Another screen replaces the planner, so the lookup's view is destroyed while the
		// fragment itself is kept.
		activity.openScreen("routes");
		TestApp.settle(() -> first.getView() == null);
		// Back brings the planner back, and the lookup's view must be created again before it can
		// be used.
		activity.onBackPressed();
		TestApp.settle(() -> lookup(activity, R.id.tvOrigin) != null && lookup(activity, R.id.tvOrigin).getView() != null);

		// The lookup is looked up again by its tag rather than reusing first, so the fragment
		// actually on screen is the one typed into.
		LocationInputFragment shown = lookup(activity, R.id.tvOrigin);
		((EditText) shown.getView().findViewById(R.id.tbQuery)).setText("Vict");
		RecyclerView rv = shown.getView().findViewById(R.id.rvPoints);
		// visibleText ends every text line with "\n", so this waits until a whole line reads
		// Victoria.
		TestApp.settle(() -> TestApp.visibleText(rv).contains("Victoria\n"));
		tap(rv, "Victoria");
		// The lookup removes itself once a place is picked, so the field can only be checked after
		// that.
		TestApp.settle(() -> !shown.isAdded());
		assertEquals("Victoria", ((TextView) activity.findViewById(R.id.tvOrigin)).getText().toString());
	}

	@Test
	public void choosesPlacesFromThePlacesStandInWhenTheConfigSaysSo() throws Exception
	{
		MainActivity activity = open();
		// The config is changed after open(), so it applies to the next lookup opened and not to
		// anything already loaded.
		LTApp.preferences.getConfig().locationLookupMethod = RemoteConfig.LocationLookupMethod.GooglePlaces;
		// With this method the choices are full addresses, so the whole first line must be given.
		pick(activity, R.id.tvOrigin, "Tower of", "Tower of London, Tower Hill, London EC3N 4AB, UK");
		// The chosen place is sent as "lat,lng", and its name is the part of the address before
		// the first comma.
		assertEquals("51.508112,-0.075949", request(activity).origin.location);
		assertEquals("Tower of London", request(activity).origin.name);
		// No /lookup/ request shows that the server lookup was skipped entirely.
		assertFalse(TestApp.server.requests().toString().contains("/lookup/"));
	}

	@Test
	public void plansAndShowsTheResults() throws Exception
	{
		MainActivity activity = planned();
		JsonObject request = lastPlan().getAsJsonObject("request");
		assertEquals("1000248", request.getAsJsonObject("origin").get("location").getAsString());
		// "Now" is the form's default time choice when the user picks none.
		assertEquals("Now", request.get("whenAt").getAsString());

		assertEquals(2, pageShown(activity));
		Fragment results = page(activity, "resultsFragment");
		// The results header is built as "origin name to destination name".
		assertEquals("Victoria to Tate Modern", ((TextView) results.getView().findViewById(R.id.tvHeader)).getText().toString());
		// Rows are only counted once some are laid out, so the check does not run before the
		// answer is bound.
		TestApp.settle(() -> list(results, R.id.rv).getChildCount() > 0);
		assertTrue(list(results, R.id.rv).getAdapter().getItemCount() > 0);
	}

	/** A plan answered after the planner was left is kept for the return, or dropped when the planner is closed. */
	@Test
	public void aPlanAnsweredAfterThePlannerIsLeftIsKept() throws Exception
	{
		MainActivity activity = open();
		pick(activity, R.id.tvOrigin, "Vict", "Victoria");
		pick(activity, R.id.tvDestination, "Tate", "Tate Modern");
		// The click is made without plan(), so the answer can arrive after the planner has been
		// left.
		activity.findViewById(R.id.bPlan).performClick();
		activity.openScreen("routes");
		// Running pending transactions makes the routes screen current before the plan's answer
		// comes back.
		activity.getSupportFragmentManager().executePendingTransactions();
		TestApp.settle(() -> plans().size() == 1);
		// The condition never holds, so this just lets the app run for a fixed while to handle the
		// late answer.
		TestApp.settle(() -> false, 300);
		// The late answer is written to the "jresponse" file, and the file holds the header text
		// of this plan.
		assertTrue(AppUtils.readTextFile(new File(activity.getFilesDir(), "jresponse")).contains("Victoria to Tate Modern"));
		activity.onBackPressed();
		// On return the results page is rebuilt from the kept answer and shows its header.
		TestApp.settle(() -> current(activity) instanceof JourneyPlannerHostFragment && page(activity, "resultsFragment").getView() != null);
		assertEquals("Victoria to Tate Modern", ((TextView) page(activity, "resultsFragment").getView().findViewById(R.id.tvHeader)).getText().toString());

		activity.findViewById(R.id.bPlan).performClick();
		// Back is pressed until the planner is gone, with transactions run each time, so the
		// planner is closed before the second answer arrives.
		while (current(activity) instanceof JourneyPlannerHostFragment)
		{
			activity.onBackPressed();
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		TestApp.settle(() -> plans().size() == 2);
		TestApp.settle(() -> false, 300);
		// After the second late answer the planner stays closed and does not open again.
		assertFalse(current(activity) instanceof JourneyPlannerHostFragment);
	}

	@Test
	public void optionsAreKeptAndSentWithThePlan() throws Exception
	{
		MainActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.miOptions);
		// The options dialog is a child of the planner host, tagged "jp_prefs". It is found only
		// after the menu's transaction has run.
		TestApp.settle(() -> current(activity).getChildFragmentManager().findFragmentByTag("jp_prefs") != null);
		DialogFragment options = (DialogFragment) current(activity).getChildFragmentManager().findFragmentByTag("jp_prefs");
		((EditText) options.getView().findViewById(R.id.etMaxWalkingMinutes)).setText("12");
		options.getView().findViewById(R.id.rbWalkingSpeedSlow).performClick();
		// The "No lifts" row is sent as the restriction "noElevators", as the asserts below show.
		tap(list(options, R.id.rvRestrictions), "No lifts");
		// The options are read back from preferences after the dismiss, so the dismiss is what
		// stores them.
		options.dismiss();
		TestApp.settle(() -> false, 200);

		TJourneyRequest.JPAccessibilityOptions kept = LTApp.preferences.getJPAccessibilityOptions();
		assertEquals("slow", kept.walkingSpeed);
		assertEquals(12, kept.maxWalkingMinutes);
		assertEquals("[noElevators]", kept.restrictions.toString());

		pick(activity, R.id.tvOrigin, "Vict", "Victoria");
		pick(activity, R.id.tvDestination, "Tate", "Tate Modern");
		plan(activity);
		// Options are posted as their own "options" object beside "request", and restrictions go
		// as a JSON array.
		JsonObject sent = lastPlan().getAsJsonObject("options");
		assertEquals("slow", sent.get("walkingSpeed").getAsString());
		assertEquals(12, sent.get("maxWalkingMinutes").getAsInt());
		assertEquals("[\"noElevators\"]", sent.get("restrictions").toString());
	}

	@Test
	public void showsOneJourneysLegsArrivalsAndMap() throws Exception
	{
		MainActivity activity = planned();
		RecyclerView results = list(page(activity, "resultsFragment"), R.id.rv);
		TestApp.settle(() -> results.getChildCount() > 0);
		results.getChildAt(0).performClick();
		TestApp.settle(() -> current(activity) instanceof JourneyPlanFragment && current(activity).getView() != null);
		assertEquals("Journey Plan", activity.getTitle().toString());
		// The journey shown is read from the fragment's field named "journey", so the leg count
		// and names can be compared with the rows.
		TJourneyResponse.TJourney journey = TestApp.field(current(activity), "journey");
		RecyclerView legs = list(current(activity), R.id.rv);
		// The list has exactly one row per leg.
		assertEquals(journey.legs.length, legs.getAdapter().getItemCount());
		TestApp.settle(() -> TestApp.visibleText(legs).startsWith(journey.legs[0].origin.name + "\n"));
		assertTrue(TestApp.visibleText(legs), TestApp.visibleText(legs).startsWith(journey.legs[0].origin.name + "\n"));

		// A ride's live arrivals, for its lines towards where it ends.
		int ride = 0;
		// Walking legs are skipped to reach the first ride. The answer must hold at least one
		// non-walking leg for this loop to stop inside the array.
		while ("walking".equals(journey.legs[ride].mode))
			ride++;
		TJourneyResponse.TJourneyLeg leg = journey.legs[ride];
		// The line's badge sets the height of each line of the ride's instruction, wrapped or not.
		TextView instruction = legs.findViewHolderForAdapterPosition(ride).itemView.findViewById(R.id.tvInstruction);
		// An exact 120 px width with unbounded height forces the instruction to wrap, and the
		// assert below needs more than two lines.
		instruction.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		Layout text = instruction.getLayout();
		assertTrue(text.getLineCount() > 2);
		// Each later line must be under 1.5 times the first line's height. For example, a 40 px
		// first line keeps the others below 60 px.
		for (int i = 1; i < text.getLineCount(); i++)
			assertTrue(text.getLineBottom(i) - text.getLineTop(i) < (text.getLineBottom(0) - text.getLineTop(0)) * 3 / 2);
		// The recorded requests are cleared so that the only /arrivals/ request left is the one
		// caused by tapping the ride.
		TestApp.server.clearRequests();
		legs.findViewHolderForAdapterPosition(ride).itemView.performClick();
		TestApp.settle(() -> TestApp.server.requests().toString().contains("/arrivals/"));
		// The arrivals popup is expected as the first child fragment of the journey screen.
		List<Fragment> popups = current(activity).getChildFragmentManager().getFragments();
		assertTrue(popups.get(0) instanceof ArrivalsFragment);
		String arrivals = "";
		// The loop keeps the last arrivals request that was recorded.
		for (com.rm20.lt.stubs.StubServer.RecordedRequest r : TestApp.server.requests())
			if (r.path.contains("/arrivals/"))
				arrivals = r.toString();
		// The stop comes from the leg's origin, lines from the leg's first option and towards from
		// the leg's destination.
		assertTrue(arrivals, arrivals.contains("GET /v1/arrivals/" + leg.origin.naptanId + "?")
				&& arrivals.contains("lines=" + leg.options[0].id) && arrivals.contains("towards=" + leg.destination.naptanId));
		TestApp.settle(() -> TestApp.visibleText(popups.get(0).getView()).contains(leg.options[0].name + "\n"));
		assertTrue(TestApp.visibleText(popups.get(0).getView()).contains(leg.options[0].name + "\n"));
		((DialogFragment) popups.get(0)).dismiss();

		shadowOf(activity).clickMenuItem(R.id.miPlotToMap);
		TestApp.settle(() -> current(activity) instanceof MapFragment);
		GoogleMap map = TestApp.field(current(activity), "map");
		// The polylines drawn on the map are read by field name. One line is expected for the
		// whole journey.
		List<PolylineOptions> lines = TestApp.field(map, "polylines");
		TestApp.settle(() -> !lines.isEmpty());
		assertEquals(1, lines.size());
	}

	@Test
	public void savedPlansAreSavedRenamedEditedPlannedAndDeleted() throws Exception
	{
		MainActivity activity = open();
		pick(activity, R.id.tvOrigin, "Vict", "Victoria");
		pick(activity, R.id.tvDestination, "Tate", "Tate Modern");
		// Saving happens without planning. The saved list then shows the plan's name over "origin
		// to destination".
		save(activity, "Museum trip");
		Fragment saved = page(activity, "savedPlansFragment");
		RecyclerView rv = list(saved, R.id.rv);
		TestApp.settle(() -> row(rv, "Museum trip") != null);
		assertEquals("Museum trip\nVictoria to Tate Modern\n", TestApp.visibleText(rv));

		// Rename opens a dialog with a name field, and the positive button applies the new name.
		contextMenu(row(rv, "Museum trip"), "Rename");
		androidx.appcompat.app.AlertDialog rename = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.tbName)).setText("Gallery");
		rename.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle(() -> row(rv, "Gallery") != null);
		// The count stays 1, so renaming replaces the row rather than adding a second one.
		assertEquals(1, rv.getAdapter().getItemCount());

		// Edit opens it in the form without planning; a tap plans it.
		shadowOf(activity).clickMenuItem(R.id.miReset);
		contextMenu(row(rv, "Gallery"), "Edit");
		// Edit fills the form and switches the pager to it without posting a plan, which plans()
		// confirms.
		assertEquals(1, pageShown(activity));
		assertEquals("Victoria", ((TextView) activity.findViewById(R.id.tvOrigin)).getText().toString());
		assertTrue(plans().isEmpty());
		// A plain tap on the row posts the plan and moves to the results page.
		row(rv, "Gallery").performClick();
		TestApp.settle(() -> plans().size() == 1 && pageShown(activity) == 2);
		assertEquals(2, pageShown(activity));

		contextMenu(row(rv, "Gallery"), "Delete");
		// Delete removes the row with no confirm dialog.
		assertEquals(0, rv.getAdapter().getItemCount());
	}

	@Test
	public void requestFollowsTheFormsTimeMethodModesSwapAndReset() throws Exception
	{
		MainActivity activity = open();
		pick(activity, R.id.tvOrigin, "Vict", "Victoria");
		pick(activity, R.id.tvDestination, "Tate", "Tate Modern");
		((Spinner) activity.findViewById(R.id.ddWhen)).setSelection(2);
		TestApp.settle(() -> activity.findViewById(R.id.tbTime).isShown());
		activity.findViewById(R.id.rbJourneyPreferenceLeastInterchange).performClick();
		// Tapping Bus turns that mode off, so "bus" is missing from the modes sent while "tube"
		// stays.
		tap(activity.findViewById(R.id.rvModes), "Bus");
		// Swapping exchanges the two places, so the plan goes from Tate Modern to Victoria.
		shadowOf(activity).clickMenuItem(R.id.miSwapLocations);
		plan(activity);

		JsonObject sent = lastPlan().getAsJsonObject("request");
		assertEquals("Arrive by", sent.get("whenAt").getAsString());
		// Choosing a time-based option fills "when" with a positive time.
		assertTrue(sent.get("when").getAsLong() > 0);
		assertEquals("leastInterchange", sent.get("journeyPreference").getAsString());
		assertFalse(sent.get("modes").toString(), sent.get("modes").toString().contains("\"bus\""));
		assertTrue(sent.get("modes").toString().contains("\"tube\""));
		assertEquals("Tate Modern", sent.getAsJsonObject("origin").get("name").getAsString());
		assertEquals("Victoria", sent.getAsJsonObject("destination").get("name").getAsString());

		// Reset brings back the defaults: origin My Location, an empty destination and every mode
		// on, including bus again.
		shadowOf(activity).clickMenuItem(R.id.miReset);
		assertEquals("My Location", ((TextView) activity.findViewById(R.id.tvOrigin)).getText().toString());
		assertEquals("", ((TextView) activity.findViewById(R.id.tvDestination)).getText().toString());
		assertTrue(request(activity).isModeActive("bus"));
	}

	@Test
	public void unknownPlaceIsFlaggedAndAmbiguousPlaceIsAskedFor() throws Exception
	{
		MainActivity activity = open();
		// Both places are typed, so they go unverified and the planner has to resolve them.
		type(activity, R.id.tvOrigin, "Vict");
		type(activity, R.id.tvDestination, "Nowhereville");
		plan(activity);
		// Only the place the planner cannot resolve gets "Invalid Value". The ambiguous origin
		// gets no error, and the pager stays on the form.
		assertEquals("Invalid Value", ((TextView) activity.findViewById(R.id.tvDestination)).getError().toString());
		assertNull(((TextView) activity.findViewById(R.id.tvOrigin)).getError());
		assertEquals(1, pageShown(activity));

		// "Vict" matches several places: the planner asks which one, then plans with it.
		type(activity, R.id.tvDestination, "Tate Modern");
		plan(activity);
		// The planner opens the origin's lookup itself, with the places that match.
		TestApp.settle(() -> lookup(activity, R.id.tvOrigin) != null && lookup(activity, R.id.tvOrigin).getView() != null);
		RecyclerView choices = lookup(activity, R.id.tvOrigin).getView().findViewById(R.id.rvPoints);
		tap(choices, "Victoria");
		assertEquals("Victoria", ((TextView) activity.findViewById(R.id.tvOrigin)).getText().toString());
		assertNull(((TextView) activity.findViewById(R.id.tvOrigin)).getError());
		// With both places now resolved, the plan goes through to the results page.
		plan(activity);
		assertEquals(2, pageShown(activity));
	}

	@Test
	public void savedPlanSurvivesARestart() throws Exception
	{
		MainActivity activity = open();
		pick(activity, R.id.tvOrigin, "Vict", "Victoria");
		pick(activity, R.id.tvDestination, "Tate", "Tate Modern");
		save(activity, "Museum trip");

		// A new activity is started, so the saved plan shown here must have been read back from
		// storage.
		MainActivity restarted = TestApp.launch();
		restarted.openScreen("jp");
		TestApp.settle(() -> current(restarted) instanceof com.rm20.lt.fragments.journey.JourneyPlannerHostFragment
				&& page(restarted, "savedPlansFragment").getView() != null);
		RecyclerView rv = list(page(restarted, "savedPlansFragment"), R.id.rv);
		TestApp.settle(() -> row(rv, "Museum trip") != null);
		assertEquals("Museum trip\nVictoria to Tate Modern\n", TestApp.visibleText(rv));
	}

	@Test
	public void pinnedPlanReopensAndPlansIt() throws Exception
	{
		MainActivity activity = open();
		pick(activity, R.id.tvOrigin, "Vict", "Victoria");
		pick(activity, R.id.tvDestination, "Tate", "Tate Modern");
		save(activity, "Museum trip");
		RecyclerView rv = list(page(activity, "savedPlansFragment"), R.id.rv);
		TestApp.settle(() -> row(rv, "Museum trip") != null);
		// The dialog that follows is confirmed, and then a pinned shortcut exists.
		contextMenu(row(rv, "Museum trip"), "Add to home screen");
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle(() -> false, 200);

		// The shortcut's intent carries the action com.rm20.lt.SHOWPLAN.
		Intent shortcut = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
		assertEquals("com.rm20.lt.SHOWPLAN", shortcut.getAction());
		// The recorded requests are cleared so that plans() counts only the plan posted by the
		// reopened activity.
		TestApp.server.clearRequests();
		MainActivity reopened = TestApp.launch(shortcut);
		// Launching from the shortcut plans the saved plan straight away and shows results, with
		// no tap on the form.
		TestApp.settle(() -> plans().size() == 1 && reopened.findViewById(R.id.pager) != null && pageShown(reopened) == 2);
		assertEquals("Victoria", lastPlan().getAsJsonObject("request").getAsJsonObject("origin").get("name").getAsString());
		assertEquals(2, pageShown(reopened));
	}
}
