package com.rm20.lt;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Marker;
import com.rm20.lt.fragments.MapFragment;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start: the app launched from its launcher intent on the stubs' database opens its default
 * screen, the map, with the database's stops. Writes a screenshot and the visible text to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void startsOnTheMapWithTheDatabaseStops() throws Exception
	{
		MainActivity activity = TestApp.start();
		MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Map<String, Marker> markers = TestApp.field(map, "markersById");
		TestApp.settle(() -> !markers.isEmpty());
		assertFalse(markers.isEmpty());
		assertEquals("Map", activity.getTitle().toString());

		String text = TestApp.visibleText(activity.getWindow().getDecorView());
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png"))
		{
			assertTrue(FeedbackHelper.takeScreenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		try (FileOutputStream out = new FileOutputStream("target/start-text.txt"))
		{
			out.write((text + "markers: " + markers.keySet() + "\n").getBytes("UTF-8"));
		}
	}

	/** Each start asks once for the remote config; the stand-in's unsigned answer is refused. */
	@Test
	public void startAsksOnceForTheRemoteConfigAndKeepsItsOwn() throws Exception
	{
		TestApp.start();
		java.util.function.LongSupplier asked = () -> TestApp.server.requests().stream().filter(r -> r.path.equals("/content/appconfig.json")).count();
		TestApp.settle(() -> asked.getAsLong() > 0);
		// time for a second request, and for the answer to be refused
		TestApp.settle(() -> false, 1000);
		assertEquals(1, asked.getAsLong());
		assertEquals(1, LTApp.preferences.getConfig().version);
	}
}
