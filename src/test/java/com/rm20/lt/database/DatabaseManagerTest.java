package com.rm20.lt.database;

import com.rm20.lt.AppUtils;
import com.rm20.lt.LineStore;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.rm20.lt.database.entities.DBLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses, so its stand-in server is shared
public class DatabaseManagerTest
{
	/** The stand-in cannot sign /GetDB, so the app refuses the answer and keeps its database. */
	@Test
	public void unsignedDatabaseAnswerIsRefused() throws Exception
	{
		MainActivity activity = TestApp.start();
		TestApp.server.clearRequests();
		AtomicReference<Boolean> unavailable = new AtomicReference<>();
		io.reactivex.schedulers.Schedulers.io().scheduleDirect(() -> new DatabaseManager(activity, "lt.db")
		{
			@Override protected void onDatabaseUnavailable(boolean isBlocking) { unavailable.set(isBlocking); }
		});
		TestApp.settle(() -> unavailable.get() != null);
		assertEquals(Boolean.FALSE, unavailable.get());
		assertTrue(TestApp.server.requests().stream().anyMatch(r -> r.path.equals("/v1/GetDB")));
	}

	/** Lines without national rail: "train" still answers a line, and the saved file holds each line. */
	@Test
	public void linesWithoutNationalRailAreIndexedAndSavedWhole() throws Exception
	{
		TestApp.prepare();
		TestApp.sql("DELETE FROM lines WHERE id = 'national-rail'");
		TestApp.launch();
		TestApp.settle(() -> LineStore.getLine("national-rail").id.isEmpty());
		TestApp.settle(() -> false, 100);
		assertNotNull(LineStore.getLine("train"));
		assertEquals("victoria", LineStore.getLine("victoria").id);
		for (DBLine line : AppUtils.loadJsonFile(LineStore.getLinesFile(), DBLine[].class))
			assertNotNull(line);
	}
}
