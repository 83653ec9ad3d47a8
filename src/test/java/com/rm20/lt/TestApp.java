package com.rm20.lt;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rm20.lt.interop.TPreferences;
import com.rm20.lt.stubs.StubDatabase;
import com.rm20.lt.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start and the tests share: the stand-in server, the stubs' database in the app's
 * database folder, the app's settings pointing at the server, and MainActivity started from the
 * launcher intent.
 */
public final class TestApp
{
	public static StubServer server;
	private static TPreferences lastPreferences;

	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the server once per JVM, writes the database and the settings, reloads them. */
	public static void prepare() throws Exception
	{
		if (Boolean.getBoolean("lt.log"))
			org.robolectric.shadows.ShadowLog.stream = System.out;
		if (server == null)
			server = StubServer.start(Integer.getInteger("lt.stub.port", 0));
		server.clearRequests();
		// A delayed settings write still waiting, the last test's or this start's own, is made now,
		// so that it neither lands in this test's files nor rebuilds this test's menus.
		for (TPreferences waiting : new TPreferences[] {lastPreferences, LTApp.preferences})
			if (waiting != null)
				waiting.commitIfPending();
		StubDatabase.build(context(), "lt.db");
		// FileProvider keeps each authority's roots in a static cache; every test has new folders.
		((java.util.Map<?, ?>) staticField(androidx.core.content.FileProvider.class, "sCache")).clear();
		AppUtils.writeTextFile(new File(context().getFilesDir(), "preferences.json"),
				"{\"config\":{\"remoteEndpoints\":[\"" + server.baseUrl() + "\"],\"jamCamBaseUri\":\"" + server.contentUrl() + "jamcams/\",\"version\":1}"
				+ (Boolean.getBoolean("lt.log") ? ",\"boolPreferences\":{\"debug\":true}}" : "}"));
		LTApp.preferences = lastPreferences = TPreferences.load(null);
	}

	/** Changes the stubs' database, after prepare and before the launch. */
	public static void sql(String statement)
	{
		try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				context().getDatabasePath("lt.db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE))
		{
			db.execSQL(statement);
		}
	}

	public static MainActivity launch()
	{
		return launch(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
	}

	/** Prepares, launches MainActivity as the launcher does and waits for its database. */
	public static MainActivity start() throws Exception
	{
		prepare();
		return launch();
	}

	public static MainActivity launch(Intent intent)
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		settle(() -> activity.database != null);
		settle(() -> false, 300);
		return activity;
	}

	public static void settle(BooleanSupplier done)
	{
		settle(done, 20000);
	}

	/** Runs the main looper, letting background work and the server answer, until done or timeout. */
	public static boolean settle(BooleanSupplier done, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** The text of every shown TextView under view, one per line. */
	public static String visibleText(View view)
	{
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	static Object staticField(Class<?> owner, String name) throws Exception
	{
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object target, String name)
	{
		try
		{
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (f.getName().equals(name))
					{
						f.setAccessible(true);
						return (T) f.get(target);
					}
			throw new NoSuchFieldException(name);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
