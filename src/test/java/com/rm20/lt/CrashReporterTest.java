/*
 * Calls the default uncaught exception handler, which MainActivity's start installs, with a marked
 * error. A SecurityManager trap turns its System.exit into a SecurityException. The test then
 * follows the report screen the handler started, waits until the test server holds the report, and
 * sends a user description that must come back under the same report id.
 */
package com.rm20.lt;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The crash path: MainActivity's CrashReporter turns an uncaught error into the error report
 * screen, which posts the report to /reporterror. The reporter ends the process with
 * System.exit(2); a SecurityManager turns that exit into an exception here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashReporterTest
{
	/** The report the server keeps whose exception text contains the marker, or null. */
	static JsonObject report(String marker)
	{
		// Each stored body is searched as raw text, so the marker can match anywhere in the JSON;
		// only the first match is parsed.
		for (String json : TestApp.server.reports())
			if (json.contains(marker))
				return JsonParser.parseString(json).getAsJsonObject();
		return null;
	}

	@Test
	public void anUncaughtErrorOpensTheReportWhichSendsTheErrorAndTheUsersWords() throws Exception
	{
		MainActivity activity = TestApp.start();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashReporter);
		// nanoTime makes the marker unique, so an earlier report on the server can't be mistaken
		// for this one.
		String marker = "crash-" + System.nanoTime();
		// Both checkPermission overrides allow everything, so installing the manager and later
		// setting it back to null still work; only checkExit refuses.
		SecurityManager exitTrap = new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission) { }

			@Override
			public void checkPermission(Permission permission, Object context) { }

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(exitTrap);
		try
		{
			// The handler is called directly on the test thread, so the exit surfaces here as the
			// trap's exception.
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException(marker));
			fail("no exit");
		}
		catch (SecurityException exit)
		{
			// The status in the message shows the reporter asked to exit with code 2.
			assertEquals("exit 2", exit.getMessage());
		}
		finally
		{
			System.setSecurityManager(null);
			// Clears the reporter so later tests in the same JVM don't route their errors through
			// it.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertTrue(activity.isFinishing());
		assertTrue(LTApp.preferences.getBooleanPreference("hascrashed"));
		assertTrue(AppUtils.readTextFile(new File(TestApp.context().getFilesDir(), "preferences.json")).contains("\"hascrashed\":true"));

		Intent started;
		// Skips other activities started before the report screen; if the queue runs out first,
		// started is null and getComponent throws.
		do
			started = shadowOf(activity).getNextStartedActivity();
		while (!ErrorReportActivity.class.getName().equals(started.getComponent().getClassName()));
		// Masking with both flags checks that the report opens as a fresh task whatever other
		// flags are set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

		ErrorReportActivity screen = Robolectric.buildActivity(ErrorReportActivity.class, started).setup().get();
		// Setting up the report screen sends the report without any tap; settle waits until the
		// server holds it.
		TestApp.settle(() -> report(marker) != null);
		JsonObject sent = report(marker);
		assertEquals(2004101507, sent.get("versionCode").getAsInt());
		assertTrue(sent.get("exception").getAsString().startsWith("java.lang.IllegalStateException: " + marker));

		((EditText) screen.findViewById(R.id.etMessage)).setText("I tapped the map");
		// Send posts a second report carrying the user's words, which must keep the first report's
		// id, and the screen then finishes.
		screen.findViewById(R.id.bSend).performClick();
		TestApp.settle(screen::isFinishing);
		JsonObject described = report(marker);
		assertEquals(sent.get("id").getAsString(), described.get("id").getAsString());
		assertEquals("I tapped the map", described.get("description").getAsString());
		assertNotNull(described.get("occurred"));
	}
}
