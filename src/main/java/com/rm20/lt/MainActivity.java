/*
 * onCreate registers the activity as the shared instance and preferences observer, builds the
 * screen list and menus, starts location and shake handling, and opens the database on an io
 * thread. Until the database arrives, the launching intent waits in pendingIntent. onDatabaseReady
 * then handles it, or opens the default screen, once only. Screen changes pass through openScreen
 * and replaceFragment, which swap the content frame and push later screens onto the back stack.
 * RxJava work started through addDisposable lives only as long as the activity.
 */
package com.rm20.lt;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.rm20.lt.controls.RenamePointDialog;
import com.rm20.lt.controls.ShakeDetector;
import com.rm20.lt.controls.ShortcutDialog;
import com.rm20.lt.database.DatabaseManager;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.database.entities.DBRoute;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.rm20.lt.fragments.MapFragment;
import com.rm20.lt.fragments.PreferencesFragment;
import com.rm20.lt.fragments.RouteFragment;
import com.rm20.lt.fragments.RoutesFragment;
import com.rm20.lt.fragments.ServiceStatusFragment;
import com.rm20.lt.fragments.ServicesFragment;
import com.rm20.lt.fragments.TubeMapFragment;
import com.rm20.lt.fragments.arrivals.PointFragment;
import com.rm20.lt.fragments.journey.JourneyPlanFragment;
import com.rm20.lt.fragments.journey.JourneyPlannerHostFragment;
import com.rm20.lt.fragments.points.CycleHireFragment;
import com.rm20.lt.fragments.points.FavouritesFragment;
import com.rm20.lt.fragments.points.LinkedPlacesFragment;
import com.rm20.lt.fragments.points.NearbyFragment;
import com.rm20.lt.fragments.points.PointDetailFragment;
import com.rm20.lt.fragments.points.SearchFragment;
import com.rm20.lt.fragments.points.StationsFragment;
import com.rm20.lt.fragments.points.VehicleRouteFragment;
import com.rm20.lt.interop.TJourneyResponse;
import com.rm20.lt.interop.TPreferences;
import com.toson.londontransportfree.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The main screen: opens the database, the location provider and the crash reporter, lists the
 * top-level screens in its drawer (and, by the Layout setting, in a bottom bar or a menu beside the
 * content) and hosts every screen fragment.
 */
public class MainActivity extends AppCompatActivity implements ShakeDetector.ShakeListener, TPreferences.PreferencesObserver
{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this activity, so a
	 * newer activity created before an old one is destroyed keeps its place.
	 */
	private static MainActivity instance;
	/**
	 * Null until the database loader delivers its DAO; onDatabaseReady uses that null to spot the
	 * first delivery, and onNewIntent uses it to defer intents.
	 */
	public PlaceDao database;
	public LocationProvider locationTracker;
	/**
	 * Keyed by screen id; insertion order sets the order of the drawer and bottom bar items.
	 */
	public final LinkedHashMap<String, MenuEntry> screens = new LinkedHashMap<>();
	/**
	 * Collects every subscription passed to addDisposable; all are disposed together in onDestroy.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();
	private final ShakeDetector shakeDetector = new ShakeDetector(this);
	private DrawerLayout drawerLayout;
	private Toolbar toolbar;
	private MapFragment mapFragment;
	/**
	 * The launching or latest intent waiting for the database; cleared after the first database
	 * delivery has handled it.
	 */
	private Intent pendingIntent;

	public static MainActivity getInstance()
	{
		return instance;
	}

	public interface ActionCallback
	{
		/**
		 * code is the menu item id after a point menu action, or 0 after a rename is saved.
		 */
		void onDone(int code);
	}

	public static class MenuEntry
	{
		public final String title;
		public final String screenId;
		public final char icon;
		/**
		 * false for Search, Settings and Help, true for every other screen.
		 */
		public final boolean canSetDefault;

		MenuEntry(String title, String screenId, char icon, boolean canSetDefault)
		{
			this.title = title;
			this.screenId = screenId;
			this.icon = icon;
			this.canSetDefault = canSetDefault;
		}
	}

	/**
	 * A repeated screen id replaces the earlier entry but keeps its first position in the map.
	 */
	private void addScreen(String title, String screenId, char icon, boolean canSetDefault)
	{
		screens.put(screenId, new MenuEntry(title, screenId, icon, canSetDefault));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so code run during it, such as restored fragments, can
		// already reach the instance.
		instance = this;
		LTApp.preferencesObserver = this;
		LTApp.preferences.enforce(this, null);
		super.onCreate(savedInstanceState);
		// The handler installed before is handed to CrashReporter along with this activity.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(Thread.getDefaultUncaughtExceptionHandler(), this));
		setContentView(R.layout.activity_main);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawerLayout = findViewById(R.id.drawer_layout);
		toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

		addScreen("Map", "map", '\ue006', true);
		addScreen("Nearby", "nearby", '\ue028', true);
		// The favourite icon comes from the preferences rather than a fixed glyph like the other
		// screens.
		addScreen("Favourites", "favourites", LTApp.preferences.getFavouriteSymbol(true), true);
		addScreen("Stations", "stations", '\ue057', true);
		addScreen("Search", "search", '\ue005', false);
		addScreen("Cycle Hire", "cyclehire", '\ue052', true);
		addScreen("Routes", "routes", '\ue008', true);
		addScreen("Service Status", "status", '\ue043', true);
		addScreen("Tube Map", "tubemap", '\ue100', true);
		addScreen("Journey Planner", "jp", '\ue007', true);
		addScreen("Settings", "settings", '\ue004', false);
		addScreen("Help", "help", '\ue012', false);
		NavigationView navigation = findViewById(R.id.nav_view);
		BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
		String layout = LTApp.preferences.getLayout();
		// Every entry goes into the drawer, and the bottom bar takes entries in the same order
		// until it holds getMaxItemCount items; with the usual limit of five, only Map, Nearby,
		// Favourites, Stations and Search appear there.
		for (MenuEntry entry : screens.values())
		{
			navigation.getMenu().add(entry.title).setOnMenuItemClickListener(item -> {
				// Closes the drawer before switching, so the new screen is not left behind an open
				// drawer.
				drawerLayout.closeDrawers();
				openScreen(entry.screenId);
				return true;
			});
			// false lets the bottom bar mark the tapped item as selected
			if ("nav".equals(layout) && bottomNav.getMenu().size() < bottomNav.getMaxItemCount())
				bottomNav.getMenu().add(entry.title).setOnMenuItemClickListener(item -> {
					openScreen(entry.screenId);
					return false;
				});
		}
		if ("nav".equals(layout))
		{
			bottomNav.setVisibility(View.VISIBLE);
			if (LTApp.preferences.getBooleanPreference("tintbottomnav"))
			{
				bottomNav.setBackgroundColor(Markers.Colours.primaryColour);
				bottomNav.setItemTextColor(getResources().getColorStateList(R.color.mtrl_bottom_nav_colored_item_tint, getTheme()));
			}
		}
		else if ("split".equals(layout))
		{
			// The screen menu leaves the drawer and stays beside the content.
			drawerLayout.removeView(navigation);
			((ViewGroup) findViewById(R.id.content_row)).addView(navigation, 0, new LinearLayout.LayoutParams(Markers.dpToPx(140), ViewGroup.LayoutParams.MATCH_PARENT));
			// With the menu always visible, the toolbar needs no button to open the drawer.
			toolbar.setNavigationIcon(null);
		}

		locationTracker = new LocationProvider();
		// Starting the tracker is left to onRequestPermissionsResult once request 17 is granted.
		locationTracker.requestLocationPermission(this);
		if (LTApp.isFeatureEnabled(LTApp.AppFeature.SHOWADS))
			LTApp.defaultStore.setup(this);
		// The detector runs unless the shake action is "disabled"; onShake decides what a shake
		// does.
		if (!"disabled".equals(LTApp.preferences.getShakeAction()))
			shakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE));

		new com.rm20.lt.fetch.RemoteConfigFetcher().fetch();
		// Held until the database is ready, because handling it can open screens that query the
		// database.
		pendingIntent = getIntent();
		final MainActivity activity = this;
		// Room refuses queries on the main thread, so the database is opened on an io thread.
		addDisposable(io.reactivex.Completable.fromAction(() -> new DatabaseManager(activity, "lt.db")
		{
			@Override
			protected void onDatabaseLoaded(PlaceDao dao)
			{
				// The loader calls back on the io thread, so the DAO is handed to the UI thread
				// before fragments are touched.
				AppUtils.runOnUiThread(() -> onDatabaseReady(dao));
			}

			@Override
			protected void onDatabaseUnavailable(boolean isBlocking)
			{
				AppUtils.runOnUiThread(() -> {
					// The dialog shows only for a blocking failure while no database has been
					// loaded yet; with a database already in use nothing is shown.
					if (isBlocking && database == null)
						new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle("Database unavailable")
								.setMessage("The stop database could not be loaded. Check your connection and try again.")
								.setPositiveButton("Close", null).show();
				});
			}

			@Override
			protected void onProgress(String message, int code, long doneSize, long total)
			{
				// The subtitle shows the loader's message while loading, and clears when code is
				// -2 or a database is already present.
				if (toolbar != null)
					toolbar.setSubtitle(code == -2 || database != null ? null : message);
			}
		}).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(() -> { }, Logger.errorHandler));
	}

	private void onDatabaseReady(PlaceDao dao)
	{
		// Later deliveries only swap the DAO and inform the store; the intent and default screen
		// are handled on the first one only.
		boolean first = database == null;
		database = dao;
		LTApp.defaultStore.onDatabaseReady(dao.database, dao);
		if (first)
		{
			// Skipped when the content frame already holds a fragment, e.g. one restored after a
			// configuration change, so that screen is not replaced.
			if (!handleIntent(pendingIntent) && getSupportFragmentManager().findFragmentById(R.id.content_frame) == null)
				openScreen(LTApp.preferences.getDefaultScreen("map"));
			pendingIntent = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Before the database exists the intent is stored, replacing any earlier pending one, and
		// onDatabaseReady handles it.
		if (database != null)
			handleIntent(intent);
		else
			pendingIntent = intent;
	}

	private boolean handleIntent(Intent intent)
	{
		if (intent == null)
			return false;
		// The store sees every intent first, whether or not it names a screen or a plan.
		LTApp.defaultStore.handleIntent(this, intent);
		// SHOWSCREEN without the SCREENID extra falls through and returns false, so the default
		// screen still opens on first load.
		if ("com.rm20.lt.SHOWSCREEN".equals(intent.getAction()) && intent.hasExtra("com.rm20.lt.SCREENID"))
		{
			openScreen(intent.getStringExtra("com.rm20.lt.SCREENID"));
			return true;
		}
		if ("com.rm20.lt.SHOWPLAN".equals(intent.getAction()))
		{
			Bundle args = new Bundle();
			// A missing PLANID extra puts a null PlanID into the arguments.
			args.putString("PlanID", intent.getStringExtra("com.rm20.lt.PLANID"));
			JourneyPlannerHostFragment planner = new JourneyPlannerHostFragment();
			planner.setArguments(args);
			replaceFragment(planner, "jp");
			return true;
		}
		return false;
	}

	public void openScreen(String screenId)
	{
		Fragment fragment;
		switch (screenId)
		{
			// The map fragment is created once and reused, so its map and state survive switching
			// to other screens.
			case "map": fragment = mapFragment != null ? mapFragment : (mapFragment = new MapFragment()); break;
			case "nearby": fragment = new NearbyFragment(); break;
			case "favourites": fragment = new FavouritesFragment(); break;
			case "stations": fragment = new StationsFragment(); break;
			case "search": fragment = new SearchFragment(); break;
			case "cyclehire": fragment = new CycleHireFragment(); break;
			case "routes": fragment = new RoutesFragment(); break;
			case "status": fragment = new ServiceStatusFragment(); break;
			case "tubemap": fragment = new TubeMapFragment(); break;
			case "jp": fragment = new JourneyPlannerHostFragment(); break;
			case "settings": fragment = new PreferencesFragment(); break;
			// Help is a separate activity and leaves the fragment stack as it is.
			case "help": startActivity(new Intent(this, HelpActivity.class)); return;
			// Unknown ids open nothing.
			default: return;
		}
		replaceFragment(fragment, screenId);
	}

	public void replaceFragment(Fragment fragment, String tag)
	{
		// The first screen is the root; every later one goes on the back stack.
		boolean root = getSupportFragmentManager().findFragmentById(R.id.content_frame) == null;
		androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment, tag);
		// E.g. opening Map at start and then Nearby makes Map the root, pushes Nearby under tag
		// "nearby", and Back returns to Map.
		if (!root)
			transaction.addToBackStack(tag);
		transaction.commit();
	}

	public void setToolbarIcon(char iconChar, int iconResId, Drawable drawable, Bitmap bitmap)
	{
		int size = Markers.dpToPx(32);
		// A bitmap wins over a passed drawable, a drawable over a resource id, and a resource id
		// over a glyph; with none given the logo is set to null and cleared.
		if (bitmap != null)
			drawable = new BitmapDrawable(getResources(), bitmap);
		else if (drawable == null && iconResId != 0)
			drawable = getResources().getDrawable(iconResId, getTheme());
		else if (drawable == null && iconChar != '\0')
			drawable = new BitmapDrawable(getResources(), ShortcutDialog.iconForSymbol(iconChar, size, Markers.Colours.primaryColour, Color.WHITE));
		toolbar.setLogo(drawable);
	}

	public void addDisposable(Disposable disposable)
	{
		disposables.add(disposable);
	}

	public SessionState getSessionState()
	{
		return LTApp.dataCache;
	}

	public boolean usesNightTheme()
	{
		// True when the app forces night mode or when the current configuration is in night mode,
		// e.g. when following the system setting.
		return AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
				|| (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
	}

	public void refreshMapFragment()
	{
		// The map keeps its GoogleMap while another screen is shown, so a style set from Settings
		// is there when the map comes back.
		if (mapFragment != null)
			mapFragment.applyMapStyle();
	}

	public void openPoint(DBPoint point)
	{
		// Stops with live information open the stop screen; other points list what is near them.
		if (point.type != null && (point.type.hasNaptan() || point.type == DBPointType.CYCLEHIRE || point.type == DBPointType.JAMCAM))
			replaceFragment(PointFragment.newFragmentInstance(point, PointFragment.class), "point");
		else
			replaceFragment(new PointDetailFragment().setPoint(point), "pointdetail");
	}

	public void openPointById(String naptanId)
	{
		// The lookup runs on an io thread and the result arrives on the main thread; no match
		// opens nothing, and only the first match is opened.
		addDisposable(io.reactivex.Single.fromCallable(() -> database.findPointsByCodes(new String[]{naptanId}))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(points -> {
					if (!points.isEmpty())
						openPoint(points.get(0));
				}, Logger.errorHandler));
	}

	public void showRoute(DBRoute route)
	{
		// Routes opened this way pass an empty origin.
		showRouteFragment(route.mode, route.id, route.name, "");
	}

	public void showRouteFragment(String mode, String routeId, String name, String origin)
	{
		Bundle args = new Bundle();
		args.putString("ID", routeId);
		args.putString("MODE", mode);
		args.putString("NAME", name);
		RouteFragment fragment = new RouteFragment();
		fragment.setArguments(args);
		replaceFragment(fragment, "route");
	}

	public void showLineServices(DBLine line)
	{
		replaceFragment(new ServicesFragment().setLine(line), "services");
	}

	public void showVehicle(String type, String trackingId, String lineId, String stopNaptanId, String destinationId)
	{
		Bundle args = new Bundle();
		args.putString("TYPE", type);
		args.putString("ROUTE", lineId);
		args.putString("VEHICLEID", trackingId);
		args.putString("STOPID", stopNaptanId);
		args.putString("DESTINATIONID", destinationId);
		VehicleRouteFragment fragment = new VehicleRouteFragment();
		fragment.setArguments(args);
		replaceFragment(fragment, "vehicle");
	}

	public void showMap(MapData data, List<DBPoint> points)
	{
		// openScreen creates mapFragment when needed, so it is not null below.
		openScreen("map");
		if (data != null)
		{
			// Map data without its own points takes the passed list; with no data at all the map
			// is reset to those points.
			if (data.points == null)
				data.points = points;
			mapFragment.restoreState(data);
		}
		else
			mapFragment.resetMap(points);
	}

	public void showJourney(TJourneyResponse.TJourney journey)
	{
		JourneyPlanFragment fragment = new JourneyPlanFragment();
		fragment.setJourney(journey);
		replaceFragment(fragment, "journey");
	}

	public void prepareContextMenu(Menu menu, DBPoint point)
	{
		MenuItem favourite = menu.findItem(R.id.miFavourite);
		if (favourite != null)
			favourite.setTitle(point.isFavourite() ? "Remove Favourite" : "Add Favourite");
		MenuItem linked = menu.findItem(R.id.miLinkedPlaces);
		if (linked != null)
			linked.setVisible(!TextUtils.isEmpty(point.groupId) || !TextUtils.isEmpty(point.jpReference));
	}

	public boolean onPointMenuItem(MenuItem item, DBPoint point, ActionCallback callback)
	{
		if (point == null)
			return false;
		// Only a favourite toggle reaches the callback below; the other handled items navigate or
		// open a dialog and return at once, and the rename dialog calls the callback itself with
		// 0.
		switch (item.getItemId())
		{
			case R.id.miFavourite:
				LTApp.preferences.toggleFavourite(database, point);
				break;
			case R.id.miRename:
				new RenamePointDialog(this, callback, point).show();
				return true;
			case R.id.miShowOnMap:
				openScreen("map");
				// openScreen sets mapFragment first, as in showMap.
				mapFragment.showPoint(point);
				return true;
			case R.id.miLinkedPlaces:
				replaceFragment(new LinkedPlacesFragment().setLinkedPoint(point, false), "linked");
				return true;
			case R.id.miNearby:
				replaceFragment(new PointDetailFragment().setPoint(point), "pointdetail");
				return true;
			default:
				return false;
		}
		if (callback != null)
			callback.onDone(item.getItemId());
		return true;
	}

	@Override
	public void onPreferencesSaved()
	{
		// Menus show favourite and other saved states, so they are rebuilt after each save.
		AppUtils.runOnUiThread(this::invalidateOptionsMenu);
	}

	@Override
	public void onShake()
	{
		// The "feedback" action opens the feedback dialog; any other enabled action calls
		// onPrepare on the shown screen when it is a BaseDialogFragment.
		if ("feedback".equals(LTApp.preferences.getShakeAction()))
			FeedbackHelper.createFeedbackDialog(this).show();
		else if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BaseDialogFragment)
			((BaseDialogFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).onPrepare();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// init runs only when request 17 comes back with a first result of PERMISSION_GRANTED; a
		// denial or an empty result leaves it uncalled.
		if (requestCode == 17 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			locationTracker.init(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		LTApp.defaultStore.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer and only then goes back through the fragment stack.
		if (drawerLayout.isDrawerOpen(GravityCompat.START))
			drawerLayout.closeDrawers();
		else
			super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		locationTracker.resume();
	}

	@Override
	protected void onPause()
	{
		locationTracker.pause();
		// Pending preference changes are written each time the activity leaves the foreground.
		LTApp.preferences.commitIfPending();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		shakeDetector.stop();
		// Cancels every subscription added through addDisposable, including the database load if
		// it is still running.
		disposables.dispose();
		locationTracker.release();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
