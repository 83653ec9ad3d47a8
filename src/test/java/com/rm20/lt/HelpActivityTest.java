/*
 * Covers the help screen and its menu. openHelp opens help from MainActivity and waits for
 * HelpFragment; the tests then walk every link in the help assets through the WebViewClient, check
 * the About dialog and a point's info popup, and use the refresh, reindex and reset database
 * items. Places are planted in the preferences by reflection and looked up off the main thread to
 * see when the database picks them up.
 */
package com.rm20.lt;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fragments.help.HelpFragment;
import com.rm20.lt.interop.TPreferences;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.rm20.lt.fragments.PreferencesFragmentTest.findText;
import static org.robolectric.Shadows.shadowOf;

/** Help: the offline pages and their lt:// links, and the help menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpActivityTest
{
	static HelpActivity openHelp(MainActivity activity)
	{
		// Help is a separate activity, so the started intent is built into a HelpActivity by hand.
		activity.openScreen("help");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
		// settle waits until the container holds HelpFragment, which the later checks on the page
		// need.
		TestApp.settle(() -> help.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HelpFragment);
		return help;
	}

	static WebView pages(HelpActivity help)
	{
		return help.findViewById(R.id.wv);
	}

	/** Runs a database call off the main thread, as Room requires. */
	static <T> T offMain(Callable<T> call) throws Exception
	{
		// Each call gets a new single-thread executor; settle polls until the future is done, and
		// get then returns the value or throws the call's failure wrapped in an
		// ExecutionException.
		Future<T> result = Executors.newSingleThreadExecutor().submit(call);
		TestApp.settle(result::isDone);
		return result.get();
	}

	static String asset(String name) throws Exception
	{
		// Names are relative to the help folder, as the pages' own links are, so a link target can
		// be passed straight in.
		return AppUtils.readTextFile(TestApp.context().getAssets().open("help/" + name), 4096);
	}

	@Test
	public void showsTheHelpPagesAndAnswersTheirLinks() throws Exception
	{
		MainActivity activity = TestApp.start();
		HelpActivity help = openHelp(activity);
		assertEquals("LT Free Help", help.getTitle().toString());
		assertEquals("Version 20.101.1507", help.getSupportActionBar().getSubtitle().toString());
		WebView web = pages(help);
		assertEquals("file:///android_asset/help/index.htm", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Every page's links lead to a help page or are answered by the app.
		Pattern link = Pattern.compile("(?:href|src|url)[=(]\"([^\"]+)\"");
		for (String name : TestApp.context().getAssets().list("help"))
		{
			Matcher m = link.matcher(asset(name));
			while (m.find())
			{
				String url = m.group(1).replace("&amp;", "&");
				if (url.equals("lt://feedback"))
					continue;
				// Plain links must name an existing asset and are left to the WebView to load.
				if (!url.startsWith("lt://"))
				{
					assertNotNull(name + " " + url, asset(url));
					assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/help/" + url));
					continue;
				}
				WebResourceResponse answer = client.shouldInterceptRequest(web, url);
				assertNotNull(name + " " + url, answer);
				if (url.startsWith("lt://marker"))
				{
					assertEquals("image/png", answer.getMimeType());
					assertTrue(url, BitmapFactory.decodeStream(answer.getData()).getWidth() > 0);
				}
			}
		}

		// A true result means the client handled the link: feedback starts the mail chooser and an
		// outside https link starts a VIEW intent.
		assertTrue(client.shouldOverrideUrlLoading(web, "lt://feedback"));
		Intent chooser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());

		// Back returns from the index's one page to the index before it leaves help.
		shadowOf(web).pushEntryToHistory("file:///android_asset/help/index.htm");
		shadowOf(web).pushEntryToHistory("file:///android_asset/help/map.htm");
		help.onBackPressed();
		assertEquals("file:///android_asset/help/index.htm", web.getOriginalUrl());
		assertFalse(help.isFinishing());
		// With the index as the only entry left, back has no page to return to and finishes help.
		help.onBackPressed();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsTheVersions() throws Exception
	{
		MainActivity activity = TestApp.start();
		HelpActivity help = openHelp(activity);
		shadowOf(help).clickMenuItem(R.id.miAbout);
		androidx.appcompat.app.AlertDialog about = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("London Travel Free", ((TextView) about.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("v20.101.1507", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
		RecyclerView items = about.findViewById(R.id.rvInfo);
		// The RecyclerView creates its rows only once measured and laid out, so it is given a 480
		// by 800 size first.
		items.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		items.layout(0, 0, 480, 800);
		// The first row holds the database version, shown as v followed by the public version.
		TextView database = items.getChildAt(0).findViewById(R.id.tvValue);
		assertEquals("v" + com.rm20.lt.database.PlaceDao.getPublicVersion(), database.getText().toString());
		assertEquals(7, items.getAdapter().getItemCount());
	}

	@Test
	public void pointInfoHeaderShowsTheNameAndType() throws Exception
	{
		MainActivity activity = TestApp.start();
		// One stop is looked up by its code; popup then opens its info dialog, whose header the
		// test reads.
		DBPoint stop = offMain(() -> activity.database.findPointsByCodes(new String[] {"940GZZLUOXC"}).get(0));
		stop.popup(activity);
		androidx.appcompat.app.AlertDialog info = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Oxford Circus", ((TextView) info.findViewById(R.id.tvHeaderTitle)).getText().toString());
		assertEquals(stop.type.toString(), ((TextView) info.findViewById(R.id.tvHeaderSubTitle)).getText().toString());
	}

	/** A place kept in the preferences but not yet in the database, as after a restore. */
	static DBPoint keptPlace(String name) throws Exception
	{
		DBPoint place = new DBPoint(new LatLng(51.51, -0.13));
		place.name = name;
		// The id comes from the name, for example "Refreshed Place" gives "place-Refreshed-Place",
		// which inDatabase matches against.
		place.naptanId = "place-" + name.replace(' ', '-');
		place.isTransient = false;
		// places is private in TPreferences, so reflection opens it, creating the map if it is
		// still null before the place is added.
		Field places = TPreferences.class.getDeclaredField("places");
		places.setAccessible(true);
		if (places.get(LTApp.preferences) == null)
			places.set(LTApp.preferences, new HashMap<String, DBPoint>());
		((HashMap<String, DBPoint>) places.get(LTApp.preferences)).put(place.naptanId, place);
		return place;
	}

	static boolean inDatabase(MainActivity activity, DBPoint place) throws Exception
	{
		// A name search can return other points; only an equal naptanId counts.
		List<DBPoint> found = offMain(() -> activity.database.searchPoints(place.name));
		for (DBPoint point : found)
			if (place.naptanId.equals(point.naptanId))
				return true;
		return false;
	}

	@Test
	public void menuRefreshesAndReindexesTheDatabase() throws Exception
	{
		MainActivity activity = TestApp.start();
		HelpActivity help = openHelp(activity);

		// The place starts outside the database, so finding it after the menu item shows the
		// refresh copied it from the preferences.
		DBPoint refreshed = keptPlace("Refreshed Place");
		assertFalse(inDatabase(activity, refreshed));
		shadowOf(help).clickMenuItem(R.id.miRefreshDb);
		// Waits up to 2000 for the confirmation text to appear anywhere in the help window.
		assertTrue(TestApp.settle(() -> findText(help.getWindow().getDecorView(), "Database refreshed") != null, 2000));
		// Exceptions during a poll count as not found, so settle keeps trying.
		TestApp.settle(() -> { try { return inDatabase(activity, refreshed); } catch (Exception e) { return false; } });
		assertTrue(inDatabase(activity, refreshed));

		// A new place, planted after the refresh, shows that resetting the index also brings in
		// places from the preferences.
		DBPoint reindexed = keptPlace("Reindexed Place");
		shadowOf(help).clickMenuItem(R.id.miResetDbIndex);
		assertTrue(TestApp.settle(() -> findText(help.getWindow().getDecorView(), "Database index reset") != null, 2000));
		TestApp.settle(() -> { try { return inDatabase(activity, reindexed); } catch (Exception e) { return false; } });
		assertTrue(inDatabase(activity, reindexed));
	}

	@Test
	public void menuResetsTheDatabase() throws Exception
	{
		MainActivity activity = TestApp.start();
		HelpActivity help = openHelp(activity);
		// The database file is lt.db in the app's database folder; the reset item deletes it and
		// finishes both help and the main activity.
		File database = TestApp.context().getDatabasePath("lt.db");
		assertTrue(database.exists());
		shadowOf(help).clickMenuItem(R.id.miResetDb);
		assertFalse(database.exists());
		assertTrue(help.isFinishing());
		assertTrue(activity.isFinishing());
	}
}
