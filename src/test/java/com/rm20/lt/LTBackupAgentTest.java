/*
 * Creates the backup agent through Robolectric and reads its dispatcher's private helper map to
 * find the file helper under key "LT", checking its folder and file list. It then counts
 * BackupManager data-changed notices around one committed preference change.
 */
package com.rm20.lt;

import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backup: the manifest names LTBackupAgent, which backs up files/preferences.json, and every save
 * of the settings tells the backup service. (Robolectric's FileBackupHelper copies no bytes, so
 * the agent's helper is checked instead.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LTBackupAgentTest
{
	@Test
	public void backsUpPreferencesJsonAndIsToldOfEverySave() throws Exception
	{
		TestApp.start();
		assertEquals(LTBackupAgent.class.getName(), TestApp.context().getApplicationInfo().backupAgentName);
		LTBackupAgent agent = BackupAgentController.of(new LTBackupAgent()).create().get();
		// TestApp.field reads private fields by name, here the dispatcher's helper map and the
		// helper's folder and file names.
		Map<String, ?> helpers = TestApp.field(agent.getDispatcher(), "mHelpers");
		FileBackupHelper helper = (FileBackupHelper) helpers.get("LT");
		assertEquals(TestApp.context().getFilesDir(), TestApp.field(helper, "mFilesDir"));
		assertArrayEquals(new String[] {"preferences.json"}, TestApp.field(helper, "mFiles"));

		BackupManager backup = new BackupManager(TestApp.context());
		int before = shadowOf(backup).getDataChangedCount();
		// One change and one commitNow must raise the count by exactly one, and the file must then
		// hold the new value.
		LTApp.preferences.setPreference("usehearts", true);
		LTApp.preferences.commitNow();
		assertEquals(before + 1, shadowOf(backup).getDataChangedCount());
		assertTrue(AppUtils.readTextFile(new File(TestApp.context().getFilesDir(), "preferences.json")).contains("\"usehearts\":true"));
	}
}
