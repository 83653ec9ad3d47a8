/*
 * Writes log entries to logcat and, when enabled, to an in-memory buffer or a file. The buffer
 * starts at class load only if the previous run set the crash flag or debugging is on. writeEntry
 * then appends a timestamped, tab-separated line with any stack trace. Errors always reach logcat,
 * while debug and info messages go there only in debug mode; getLog returns the buffer text or
 * null.
 */
package com.rm20.lt;

import android.util.Log;

import com.rm20.lt.interop.TPreferences;

import io.reactivex.functions.Consumer;

import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.Calendar;

public class Logger
{
	private static StringWriter logBuffer = null;
	private static FileOutputStream logFile = null;

	/**
	 * Consumer for RxJava errors that logs each one as an error tagged onRxError.
	 */
	public static Consumer<Throwable> errorHandler;

	static
	{
		// Without preferences yet (an error while loading them) there is no crash flag to read.
		if (null != LTApp.preferences && LTApp.preferences.getBooleanPreference("hascrashed"))
		{
			logBuffer = new StringWriter();
			logBuffer.write("Commencing log due to previous crash");
		}
		else if (isDebugEnabled())
		{
			logBuffer = new StringWriter();
			logBuffer.write("Commencing log due to debugging flag enabled");
		}

		errorHandler = throwable -> logError("onRxError", throwable);
	}

	public static void resetLog()
	{
		// Only clears a buffer that is already active; logging that was never started stays off.
		if (null != logBuffer)
		{
			logBuffer = new StringWriter();
		}
	}

	public static void logDebug(String msg)
	{
		if (isDebugEnabled())
		{
			Log.d("LT", msg);
		}

		writeEntry("debug", msg, null);
	}

	private static void writeEntry(String level, String msg, Throwable ex)
	{
		if (null != logBuffer || null != logFile)
		{
			try
			{
				// Entry layout is a newline, the timestamp, a tab, the level, a tab, the message
				// and a newline, followed by the stack trace or nothing.
				String entry = "\n" + TPreferences.versionFormatter.format(Calendar.getInstance().getTime()) + "\t" + level + "\t" +
						msg + "\n" + (ex != null ? Log.getStackTraceString(ex) : "");

				if (null != logBuffer)
				{
					logBuffer.write(entry);
				}

				if (null != logFile)
				{
					logFile.write(entry.getBytes());
					logFile.flush();
				}
			}
			catch (Exception ex2)
			{
				// Write failures go straight to logcat rather than back through writeEntry, which
				// would recurse.
				Log.e("LT", "logToFile", ex2);
			}
		}
	}

	public static void logDebug(String msg, Throwable ex)
	{
		if (isDebugEnabled())
		{
			Log.d("LT", msg, ex);
		}

		writeEntry("debug", msg, ex);
	}

	public static String getLog()
	{
		return null != logBuffer ? logBuffer.toString() : null;
	}

	public static void logInfo(String msg)
	{
		if (isDebugEnabled())
		{
			Log.i("LT", msg);
		}

		writeEntry("info", msg, null);
	}

	public static void logError(String msg, Throwable ex)
	{
		Log.e("LT", msg, ex);
		writeEntry("error", msg, ex);
	}

	private static boolean isDebugEnabled()
	{
		// LTApp.debug takes precedence; the "debug" preference is read only when preferences
		// exist.
		return LTApp.debug || (null != LTApp.preferences ? LTApp.preferences.getBooleanPreference("debug") : false);
	}
}
