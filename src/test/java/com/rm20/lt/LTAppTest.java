/*
 * Checks the dynamic shortcuts LTApp registers after prepare: four of them, ids map, nearby,
 * tubemap and jp, each an explicit single-top SHOWSCREEN intent to MainActivity carrying its own
 * id as the screen. It then cold-starts MainActivity from the tubemap shortcut and delivers the jp
 * one to the running activity through newIntent, checking the fragment in the content frame after
 * each.
 */
package com.rm20.lt;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.rm20.lt.fragments.TubeMapFragment;
import com.rm20.lt.fragments.journey.JourneyPlannerHostFragment;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The launcher shortcuts LTApp sets at the first start, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LTAppTest
{
	@Test
	public void firstStartSetsFourShortcutsThatOpenTheirScreens() throws Exception
	{
		TestApp.prepare();
		// Keyed by id so each shortcut can be fetched by its screen name below.
		Map<String, ShortcutInfo> shortcuts = new TreeMap<>();
		for (ShortcutInfo shortcut : TestApp.context().getSystemService(ShortcutManager.class).getDynamicShortcuts())
		{
			shortcuts.put(shortcut.getId(), shortcut);
			Intent intent = shortcut.getIntent();
			assertEquals("com.rm20.lt.SHOWSCREEN", intent.getAction());
			// The extra repeats the id, so a shortcut's id is also the screen MainActivity opens.
			assertEquals(shortcut.getId(), intent.getStringExtra("com.rm20.lt.SCREENID"));
			assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
			// Single-top lets a shortcut reach a running MainActivity through onNewIntent instead
			// of stacking a new one.
			assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
			assertNotNull(shortcut.getIcon());
		}
		assertEquals(Set.of("map", "nearby", "tubemap", "jp"), shortcuts.keySet());
		assertEquals("Tube Map", shortcuts.get("tubemap").getShortLabel().toString());
		assertEquals("Journey Planner", shortcuts.get("jp").getShortLabel().toString());

		// A cold start from the Tube Map shortcut, then the Journey Planner one reaching the running activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shortcuts.get("tubemap").getIntent()).setup();
		MainActivity activity = controller.get();
		// The screen isn't shown at once, so settle waits for the fragment before it is asserted.
		TestApp.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TubeMapFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TubeMapFragment);
		controller.newIntent(shortcuts.get("jp").getIntent());
		TestApp.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof JourneyPlannerHostFragment);
		// The fragment is added with the screen id as its tag.
		assertEquals("jp", activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
	}
}
