/*
 * Static helpers shared by the journey planner tests through static import. They find the screen
 * in content_frame and read the planner host's pages by field name. They drive the form: pick and
 * type through the LocationInputFragment tagged "jplookup_" plus the field's id, and plan by
 * waiting for a new POST /v1/plan. Posted bodies are read back from TestApp.server. Nearly every
 * step ends in TestApp.settle, waiting either for a condition or, with a condition that never
 * holds, for a fixed run, so the app catches up before the next step. open() comes first, and its
 * clearing of requests lets plans() count only what a test posts.
 */
package com.rm20.lt.journey;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.rm20.lt.fragments.LocationInputFragment;
import com.rm20.lt.fragments.journey.JourneyPlannerHostFragment;
import com.rm20.lt.stubs.StubServer;
import com.toson.londontransportfree.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the journey planner tests share: reaching the planner's pages and working its form. */
final class Planner
{
	static Fragment current(MainActivity activity)
	{
		// The fragment in content_frame is the screen currently shown. It is null before any
		// screen opens.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static MainActivity open() throws Exception
	{
		// The planner is opened fresh on a started activity, and the wait lasts until the form's
		// view exists so fields can be clicked.
		MainActivity activity = TestApp.start();
		activity.openScreen("jp");
		TestApp.settle(() -> current(activity) instanceof JourneyPlannerHostFragment && page(activity, "formFragment").getView() != null);
		// Requests made while opening are dropped, so later counts and lastPlan() see only the
		// test's own requests.
		TestApp.server.clearRequests();
		return activity;
	}

	/** formFragment, resultsFragment or savedPlansFragment of the planner on screen. */
	static Fragment page(MainActivity activity, String name)
	{
		// The page is read by field name from the host on screen, so the host must be current.
		return TestApp.field(current(activity), name);
	}

	static int pageShown(MainActivity activity)
	{
		// This is the pager's current index, not a page name.
		return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
	}

	static LocationInputFragment lookup(MainActivity activity, int field)
	{
		// The tag joins "jplookup_" with the field's resource id, so each field has its own
		// lookup. The result is null when that lookup is not open.
		return (LocationInputFragment) page(activity, "formFragment").getChildFragmentManager().findFragmentByTag("jplookup_" + field);
	}

	/** Taps the field, types the query and taps the suggestion whose first line is choice. */
	static void pick(MainActivity activity, int field, String query, String choice)
	{
		activity.findViewById(field).performClick();
		// Clicking opens the lookup through a fragment transaction, so its view exists only after
		// the app has run.
		TestApp.settle(() -> lookup(activity, field) != null && lookup(activity, field).getView() != null);
		LocationInputFragment lookup = lookup(activity, field);
		((EditText) lookup.getView().findViewById(R.id.tbQuery)).setText(query);
		RecyclerView rv = lookup.getView().findViewById(R.id.rvPoints);
		// The trailing "\n" makes the choice match only at the end of a line, so a longer name
		// that starts with it does not count.
		TestApp.settle(() -> TestApp.visibleText(rv).contains(choice + "\n"));
		tap(rv, choice);
		// The lookup removes itself once the choice is applied to the form, so callers see the
		// updated field.
		TestApp.settle(() -> !lookup.isAdded());
	}

	/** Taps the field, types text and presses Done. */
	static void type(MainActivity activity, int field, String text)
	{
		activity.findViewById(field).performClick();
		TestApp.settle(() -> lookup(activity, field) != null && lookup(activity, field).getView() != null);
		LocationInputFragment lookup = lookup(activity, field);
		EditText query = lookup.getView().findViewById(R.id.tbQuery);
		query.setText(text);
		// Done sends the text as typed, without choosing from the suggestions.
		query.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestApp.settle(() -> !lookup.isAdded());
	}

	/** Presses Plan and waits for the stand-in's answer to be handled. */
	static void plan(MainActivity activity)
	{
		// The count before the click lets the wait see a new post even when earlier plans exist.
		int before = plans().size();
		activity.findViewById(R.id.bPlan).performClick();
		// Both a new post and a re-enabled Plan button are awaited, so the answer has been handled
		// and not just sent.
		TestApp.settle(() -> plans().size() > before && activity.findViewById(R.id.bPlan).isEnabled());
		// A short extra run lets the result page or the field errors finish updating.
		TestApp.settle(() -> false, 200);
	}

	/** The bodies posted to /plan, oldest first. */
	static List<JsonObject> plans()
	{
		// Only recorded requests whose text starts "POST /v1/plan" are kept, each body parsed as a
		// JSON object, in recorded order.
		List<JsonObject> out = new ArrayList<>();
		for (StubServer.RecordedRequest r : TestApp.server.requests())
			if (r.toString().startsWith("POST /v1/plan"))
				out.add(JsonParser.parseString(r.body).getAsJsonObject());
		return out;
	}

	static JsonObject lastPlan()
	{
		List<JsonObject> plans = plans();
		// This throws when nothing was posted, so it is only called after a plan.
		return plans.get(plans.size() - 1);
	}

	/** Taps the row of rv whose first line is text. */
	static View tap(RecyclerView rv, String text)
	{
		// The wait ends once the row is on screen. If it is still missing, the throw below lists
		// the visible text to help diagnose.
		TestApp.settle(() -> row(rv, text) != null);
		View row = row(rv, text);
		if (row == null)
			throw new AssertionError("no row " + text + " in\n" + TestApp.visibleText(rv));
		row.performClick();
		// The fixed run after the click lets whatever the tap starts take effect.
		TestApp.settle(() -> false, 200);
		return row;
	}

	static View row(RecyclerView rv, String text)
	{
		// Only attached children are searched, so the row must be on screen. Matching the first
		// line whole keeps "Victoria" from matching "Victoria Coach Station".
		for (int i = 0; i < rv.getChildCount(); i++)
			if (TestApp.visibleText(rv.getChildAt(i)).startsWith(text + "\n"))
				return rv.getChildAt(i);
		return null;
	}

	/** Opens the row's context menu and picks the item titled title. */
	static void contextMenu(View row, String title)
	{
		row.showContextMenu();
		TestApp.settle(() -> false, 200);
		// The context menu appears as an AlertDialog list, so items are matched by their text.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getItemAtPosition(i).toString().equals(title))
			{
				shadowOf(menu.getListView()).performItemClick(i);
				TestApp.settle(() -> false, 200);
				return;
			}
		// Reached only when no item has that exact title.
		throw new AssertionError("no menu item " + title);
	}

	/** Saves the form's request under name through the menu's Save plan. */
	static void save(MainActivity activity, String name)
	{
		shadowOf(activity).clickMenuItem(R.id.miSavePlan);
		TestApp.settle(() -> false, 200);
		// The name dialog is the latest dialog, opened by the menu item above.
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.tbName)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle(() -> false, 200);
	}

	static RecyclerView list(Fragment fragment, int id)
	{
		// The fragment's view must exist, or this throws.
		return fragment.getView().findViewById(id);
	}
}
