package com.rm20.lt.fragments;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.material.navigation.NavigationView;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.toson.londontransportfree.R;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests do as a user would: start somewhere, tap the drawer, rows and menus. */
public final class Screens
{
	/** Parliament Square, Westminster. */
	public static final double LAT = 51.5010, LNG = -0.1270;

	/** Starts the app with location permission granted and the device at lat/lng. */
	public static MainActivity startAt(double lat, double lng) throws Exception
	{
		TestApp.prepare();
		shadowOf((Application) TestApp.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		moveTo(lat, lng);
		return TestApp.launch();
	}

	/** A fresh GPS fix at lat/lng. */
	public static void moveTo(double lat, double lng)
	{
		LocationManager lm = (LocationManager) TestApp.context().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(loc);
	}

	/** Taps the drawer entry with this title. */
	public static <T extends Fragment> T openFromDrawer(MainActivity activity, String title)
	{
		NavigationView nav = activity.findViewById(R.id.nav_view);
		for (int i = 0; i < nav.getMenu().size(); i++)
			if (title.contentEquals(nav.getMenu().getItem(i).getTitle()))
				((androidx.appcompat.view.menu.MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().getItem(i), 0);
		TestApp.settle(() -> false, 100);
		return screen(activity);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T screen(MainActivity activity)
	{
		activity.getSupportFragmentManager().executePendingTransactions();
		return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The row titled text (after any glyph), or else showing text, laid out in the list. */
	public static View row(RecyclerView list, String text)
	{
		layOut(list);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			android.widget.TextView title = list.getChildAt(i).findViewById(R.id.tvTitle);
			String shown = title != null ? title.getText().toString() : TestApp.visibleText(list.getChildAt(i));
			if (shown.equals(text) || shown.endsWith(" " + text) || title == null && shown.contains(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("No row with " + text + " in\n" + TestApp.visibleText(list));
	}

	/** Lays the whole list out, tall enough for every row. */
	public static RecyclerView layOut(RecyclerView list)
	{
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 20000);
		return list;
	}

	/** A long press on row: the context menu it builds. */
	public static ContextMenuBuilder contextMenu(View row)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
		row.createContextMenu(menu);
		return menu;
	}

	/** Taps the context-menu item with this id. */
	public static void tap(ContextMenuBuilder menu, int id)
	{
		MenuItem item = menu.findItem(id);
		if (item == null || !item.isVisible())
			throw new AssertionError("No visible menu item " + id);
		menu.performItemAction(item, 0);
		TestApp.settle(() -> false, 100);
	}

	/** Taps the options-menu item with this id. */
	public static void tapMenu(MainActivity activity, int id)
	{
		shadowOf(activity).clickMenuItem(id);
		TestApp.settle(() -> false, 100);
	}

	/** A pull on the list. */
	public static void pull(SwipeRefreshLayout layout)
	{
		SwipeRefreshLayout.OnRefreshListener listener = TestApp.field(layout, "mListener");
		layout.setRefreshing(true);
		listener.onRefresh();
	}
}
