/*
 * Resolves the export action through the package manager, then runs ExportActivity twice. With the
 * export action it returns RESULT_OK and the preferences serialized by Gson under the PAYLOAD
 * extra; with another action it returns RESULT_CANCELED with no intent, and finishes in both
 * cases.
 */
package com.rm20.lt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.rm20.lt.interop.TPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Export: another app's com.rm20.lt.export request gets the settings as JSON. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportActivityTest
{
	@Test
	public void exportRequestGetsTheSettingsAndOtherActionsNothing() throws Exception
	{
		TestApp.prepare();
		// A value unlike the fallback, so the round trip proves the stored settings are exported.
		LTApp.preferences.setDefaultScreen("nearby");
		Intent request = new Intent("com.rm20.lt.export");
		ResolveInfo handler = TestApp.context().getPackageManager().resolveActivity(request, 0);
		assertEquals(ExportActivity.class.getName(), handler.activityInfo.name);
		assertTrue(handler.activityInfo.exported);

		// setClassName makes the intent explicit for Robolectric while keeping the action the
		// activity checks.
		Activity export = Robolectric.buildActivity(ExportActivity.class, request.setClassName(TestApp.context(), ExportActivity.class.getName())).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
		TPreferences exported = AppUtils.gson.fromJson(shadowOf(export).getResultIntent().getStringExtra("com.rm20.lt.PAYLOAD"), TPreferences.class);
		// The argument is only the fallback; getting "nearby" back shows the stored value came
		// through.
		assertEquals("nearby", exported.getDefaultScreen("map"));
		assertEquals(TestApp.server.baseUrl(), exported.getBaseUri());
		assertTrue(export.isFinishing());

		Activity other = Robolectric.buildActivity(ExportActivity.class, new Intent("com.rm20.lt.other").setClassName(TestApp.context(), ExportActivity.class.getName())).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
		assertNull(shadowOf(other).getResultIntent());
		assertTrue(other.isFinishing());
	}
}
