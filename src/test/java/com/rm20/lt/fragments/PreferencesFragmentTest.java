/*
 * Robolectric tests of the settings screen. They read each row's title and current value, flip a
 * switch or pick a label in a row's radio dialog, and then tap "Restart Now" on the snackbar to
 * get a recreated MainActivity whose layout, theme and icons can be checked. The row helpers
 * measure and lay out the RecyclerView so a row's view exists before it is read or clicked.
 * restartNow recognises the new activity by MainActivity.getInstance changing and waits until its
 * database is set. One test instead commits the preferences, reloads them and launches a new
 * activity, imitating a cold start.
 */
package com.rm20.lt.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.Markers;
import com.rm20.lt.TestApp;
import com.rm20.lt.fragments.points.NearbyFragment;
import com.rm20.lt.interop.TPreferences;
import com.toson.londontransportfree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The settings screen: its rows, a change kept in preferences.json, and changes taking effect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesFragmentTest
{
	/**
	 * Robolectric never stops the activities of earlier tests, so AppCompat would recreate them
	 * too when a theme here changes the night mode; they are dropped from its started set.
	 */
	@Before
	public void forgetEarlierActivities() throws Exception
	{
		// sActiveDelegates is a private static field, so it is reached by reflection, and
		// get(null) reads it without an instance.
		java.lang.reflect.Field active = AppCompatDelegate.class.getDeclaredField("sActiveDelegates");
		active.setAccessible(true);
		((java.util.Collection<?>) active.get(null)).clear();
	}

	/**
	 * This form starts a fresh app; the overload below reuses a running activity, which the tests
	 * need after a restart.
	 */
	static MainActivity openSettings() throws Exception
	{
		return openSettings(TestApp.start());
	}

	static MainActivity openSettings(MainActivity activity)
	{
		// Screens.screen runs pending fragment transactions before it looks, so the wait sees the
		// switch as soon as it is committed.
		activity.openScreen("settings");
		TestApp.settle(() -> Screens.screen(activity) instanceof PreferencesFragment);
		return activity;
	}

	/** The laid-out row at the position. */
	static View rowAt(RecyclerView list, int position)
	{
		// RecyclerView creates child views only during layout, so after scrolling the position
		// into range, a fixed 480 by 800 measure and layout pass gives the row a bound holder; a
		// position that is still not laid out returns no holder, and the call fails.
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static RecyclerView rows(MainActivity activity)
	{
		// The settings fragment's root view is the list itself; if another screen is in
		// content_frame, this cast fails.
		return (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	static String text(View row, int id)
	{
		TextView view = row.findViewById(id);
		// A TextView that is not VISIBLE reads as null, so a row with no shown value compares
		// unequal to any label.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	static View row(MainActivity activity, String title)
	{
		RecyclerView list = rows(activity);
		// Rows are laid out one at a time by scrolling to each; the match is laid out again and
		// returned, so the view handed back is the one currently bound to that position.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			if (title.equals(text(rowAt(list, i), R.id.tvTitle)))
				return rowAt(list, i);
		throw new AssertionError("no row " + title);
	}

	/** Taps the settings row and picks the label in its choice dialog. */
	static void choose(MainActivity activity, String title, String label)
	{
		row(activity, title).performClick();
		// Every radio button whose text equals the label is clicked; an unknown label clicks
		// nothing and fails only at a later assertion. The 100 of looper time after the click lets
		// the choice apply.
		RadioGroup group = ShadowDialog.getLatestDialog().findViewById(R.id.rgItems);
		for (int i = 0; i < group.getChildCount(); i++)
			if (label.equals(((RadioButton) group.getChildAt(i)).getText().toString()))
				group.getChildAt(i).performClick();
		TestApp.settle(() -> false, 100);
	}

	public static View findText(View view, String text)
	{
		// Depth-first search in child order: a TextView matches only if its text is equal and
		// isShown is true, which excludes hidden views and views with a hidden ancestor; the first
		// match wins, and null means none.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps "Restart Now" on the restart snackbar and returns the recreated activity. */
	static MainActivity restartNow(MainActivity activity)
	{
		TestApp.settle(() -> findText(activity.getWindow().getDecorView(), "Restart Now") != null);
		findText(activity.getWindow().getDecorView(), "Restart Now").performClick();
		// The new activity is the instance MainActivity.getInstance reports once it is non-null
		// and no longer the old one; its database being set is what the helper waits for before
		// handing it back.
		TestApp.settle(() -> MainActivity.getInstance() != activity && MainActivity.getInstance() != null);
		MainActivity recreated = MainActivity.getInstance();
		assertNotSame(activity, recreated);
		TestApp.settle(() -> recreated.database != null);
		return recreated;
	}

	@Test
	public void showsEverySettingAndKeepsASwitchThatTakesEffectAfterRestart() throws Exception
	{
		MainActivity activity = openSettings();
		RecyclerView list = rows(activity);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			titles.add(text(rowAt(list, i), R.id.tvTitle));
		// All fourteen titles in their order; adding, removing or reordering a settings row
		// changes this list.
		assertEquals(Arrays.asList("App Theme", "Apply padding compensation", "Tint bottom navigation bar", "Use heart glyphs",
				"App Layout", "Default Screen", "Map Theme", "Show Direction Indicators", "Automatically refresh arrivals",
				"Countdown arrivals", "Arrivals Date Format", "Wait for GPS", "Default Journey Planner Screen", "Shake Action"), titles);
		// Defaults on a fresh start: Default Screen shows Map, App Theme shows Auto, and the
		// Countdown arrivals switch is on.
		assertEquals("Map", text(row(activity, "Default Screen"), R.id.tvSelected));
		assertEquals("Auto", text(row(activity, "App Theme"), R.id.tvSelected));
		assertTrue(((SwitchCompat) row(activity, "Countdown arrivals").findViewById(R.id.scBoolean)).isChecked());

		// Tapping the row flips its switch; by the time the restart has happened, preferences.json
		// must hold "usehearts":true.
		row(activity, "Use heart glyphs").performClick();
		assertTrue(((SwitchCompat) row(activity, "Use heart glyphs").findViewById(R.id.scBoolean)).isChecked());
		MainActivity recreated = restartNow(activity);
		String saved = AppUtils.readTextFile(new File(TestApp.context().getFilesDir(), "preferences.json"));
		assertTrue(saved, saved.contains("\"usehearts\":true"));
		// With the change applied, the favourites screen's icon character becomes 0xe033.
		assertEquals((char) 0xe033, recreated.screens.get("favourites").icon);
	}

	@Test
	public void defaultScreenChosenInSettingsOpensAtTheNextStart() throws Exception
	{
		MainActivity activity = openSettings();
		choose(activity, "Default Screen", "Nearby");
		assertEquals("Nearby", text(row(activity, "Default Screen"), R.id.tvSelected));

		// commitIfPending writes the choice out and load replaces LTApp.preferences with a newly
		// loaded instance, so launch starts from saved state as a cold start would.
		LTApp.preferences.commitIfPending();
		LTApp.preferences = TPreferences.load(null);
		MainActivity restarted = TestApp.launch();
		TestApp.settle(() -> restarted.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
		// The screen chosen as default, Nearby, is the first one the new activity shows.
		assertTrue(restarted.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NearbyFragment);
	}

	@Test
	public void appThemeIsEnforcedWhenTheAppRestarts() throws Exception
	{
		MainActivity activity = openSettings();
		choose(activity, "App Theme", "Dark");
		// Dark sets AppCompat's default night mode to MODE_NIGHT_YES and the recreated activity
		// uses the night theme.
		MainActivity dark = restartNow(activity);
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		assertTrue(dark.usesNightTheme());

		// The second change is made from the dark activity itself; Light then sets MODE_NIGHT_NO,
		// and the activity still gets its content fragment.
		openSettings(dark);
		choose(dark, "App Theme", "Light");
		MainActivity light = restartNow(dark);
		assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
		assertNotNull(light.getSupportFragmentManager().findFragmentById(R.id.content_frame));
	}

	/** App Layout: a bottom bar of the first screens (tinted by the switch), a menu beside the content, or the drawer. */
	@Test
	public void appLayoutChosenInSettingsLaysOutTheScreenMenuAfterRestart() throws Exception
	{
		MainActivity activity = openSettings();
		choose(activity, "App Layout", "Bottom Navigation Bar");
		MainActivity nav = restartNow(activity);
		// The bar holds five items, the fourth titled Stations, and its background is a
		// ColorDrawable of primaryColour while the tint switch is on.
		BottomNavigationView bar = nav.findViewById(R.id.bottom_nav);
		assertTrue(bar.isShown());
		assertEquals(5, bar.getMenu().size());
		assertEquals("Stations", bar.getMenu().getItem(3).getTitle().toString());
		assertEquals(Markers.Colours.primaryColour, ((ColorDrawable) bar.getBackground()).getColor());
		((View) findText(bar, "Nearby").getParent().getParent()).performClick();
		TestApp.settle(() -> Screens.screen(nav) instanceof NearbyFragment);
		assertTrue(Screens.screen(nav) instanceof NearbyFragment);

		openSettings(nav);
		// Tapping the tint row turns tinting off, so after the restart the bar's background is no
		// longer a plain ColorDrawable.
		row(nav, "Tint bottom navigation bar").performClick();
		MainActivity plain = restartNow(nav);
		assertFalse(((BottomNavigationView) plain.findViewById(R.id.bottom_nav)).getBackground() instanceof ColorDrawable);

		openSettings(plain);
		choose(plain, "App Layout", "Split");
		MainActivity split = restartNow(plain);
		// In Split, the menu's right edge equals the content's left edge, so the two sit side by
		// side; width is awaited first because layout runs after the restart.
		View menu = split.findViewById(R.id.nav_view), content = split.findViewById(R.id.content_frame);
		TestApp.settle(() -> content.getWidth() > 0);
		assertTrue(menu.isShown());
		assertEquals(menu.getRight(), content.getLeft());
		assertFalse(split.findViewById(R.id.bottom_nav).isShown());
		((View) findText(menu, "Routes").getParent()).performClick();
		TestApp.settle(() -> Screens.screen(split) instanceof RoutesFragment);
		assertTrue(Screens.screen(split) instanceof RoutesFragment);
		assertTrue(menu.isShown());

		openSettings(split);
		choose(split, "App Layout", "Normal");
		MainActivity normal = restartNow(split);
		// Normal shows neither the side menu nor the bottom bar.
		assertFalse(normal.findViewById(R.id.nav_view).isShown());
		assertFalse(normal.findViewById(R.id.bottom_nav).isShown());
	}
}
