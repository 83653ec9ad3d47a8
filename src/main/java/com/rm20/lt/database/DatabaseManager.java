/*
 * Loads a Room database file, checks it, and then asks the server for either a whole new database
 * file or a list of SQL changes, reporting progress and the result through overridable hooks. The
 * constructor runs updateDatabase. That method first swaps in a staged replacement file and probes
 * the live file. Then, on an io thread, it fetches "/GetDB", saves or applies what comes back,
 * runs prepareDatabase, and hands the outcome to the main thread. The `database` field holds the
 * database opened at start, and `updated` records whether prepareDatabase already ran after a
 * download or change set.
 */
package com.rm20.lt.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.text.TextUtils;

import androidx.room.Room;

import com.rm20.lt.AppUtils;
import com.rm20.lt.ContentEncodings;
import com.rm20.lt.LTApp;
import com.rm20.lt.LineStore;
import com.rm20.lt.Logger;
import com.rm20.lt.MainActivity;
import com.rm20.lt.fetch.Fetcher;
import com.rm20.lt.interop.Serialisation;

import androidx.sqlite.db.SupportSQLiteDatabase;

import io.reactivex.Maybe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DatabaseManager
{
	/**
	 * Live database file, resolved through the activity's database path for the given name.
	 */
	private final File databaseFile;
	/**
	 * Staging file that takes a download when the live file already exists; the next
	 * updateDatabase call moves it into place.
	 */
	private final File replacementFile;
	private TDatabase database;
	private boolean resetOnStart = false;
	/**
	 * Set once a download or change set has been prepared, so finishOpen skips a second
	 * refreshDatabase.
	 */
	private boolean updated = false;
	/**
	 * All of updateDatabase runs inside this constructor, so hooks overridden by a subclass can be
	 * called before the subclass's own field initialisers have run.
	 */
	public DatabaseManager(MainActivity activity, String name)
	{
		LTApp.preferences.not("upgraded");
		databaseFile = activity.getDatabasePath(name);
		replacementFile = getSiblingFile("new");
		if(resetOnStart)
		{
			if(databaseFile.exists())
				databaseFile.delete();
			if(replacementFile.exists())
				databaseFile.delete();
		}
		Logger.logDebug("DB File: " + databaseFile.getAbsolutePath() + " Exists? " + databaseFile.exists());
		updateDatabase(activity);
	}
	/**
	 * For a database file "x.db" and suffix "new" this gives "x.db_new" in the same directory.
	 */
	private File getSiblingFile(String suffix)
	{
		return new File(databaseFile.getAbsolutePath() + "_" + suffix);
	}

	/**
	 * Exceptions are logged and swallowed, so callers never see an index failure.
	 */
	public static void resetIndex(TDatabase db)
	{
		try
		{
			resetIndex(db.getOpenHelper().getWritableDatabase());
		}
		catch (Exception x)
		{
			Logger.logError("resetIndex(TDatabase)", x);
		}
	}

	/**
	 * The steps run in a fixed order: lines, data cache, places and custom names, then the
	 * full-text index, then version info. The index rebuild therefore reads the points table as
	 * the earlier calls left it.
	 */
	private static void prepareDatabase(PlaceDao dao, TDatabase db)
	{
		Logger.logDebug("In Transaction? " + db.inTransaction());
		LineStore.replaceLines(dao.getAllLines());
		LTApp.dataCache.load(db, dao);

		LTApp.preferences.populateDBPlaces(dao);
		LTApp.preferences.updateCustomNames(dao);
		resetIndex(db);
		dao.loadVersionInfo();
	}
	/**
	 * Runs as fire-and-forget work on the io scheduler; errors inside are logged, not returned.
	 */
	public static void reconfigureDatabase(PlaceDao dao)
	{
		io.reactivex.Completable.fromAction(() ->
				{
					try
					{
						LTApp.preferences.populateDBPlaces(dao);
						LTApp.preferences.updateCustomNames(dao);
						resetIndex(dao.database);
					}
					catch (Exception x)
					{
						Logger.logError("ReconfigureDBTask", x);
					}
				})
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.doOnError(Logger.errorHandler)
				.subscribe();
	}
	/**
	 * Rebuilds the FTS4 table "indices" from scratch, with linkType '1' for points and '2' for
	 * routes. The simple index holds only point names. The full index adds tracker codes for types
	 * 2 to 6, non-empty custom names, and bus and river-bus route names. If any step throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls everything back, including the
	 * DROP, so the old index survives.
	 */
	public static void resetIndex(SupportSQLiteDatabase db)
	{
		try
		{
			db.beginTransactionNonExclusive();
			long time = System.currentTimeMillis();
			Logger.logDebug("DBIndex Dropping indices");
			db.execSQL("DROP TABLE IF EXISTS indices");
			Logger.logDebug(System.currentTimeMillis() - time + " DBIndex Create indices");
			db.execSQL("CREATE VIRTUAL TABLE 'indices' USING fts4 ('linkType','linkId','term')");
			Logger.logDebug(System.currentTimeMillis() - time + " DBIndex Insert 1");
			db.execSQL("INSERT INTO indices SELECT '1', naptanId, name FROM points WHERE 1");
			if (!LTApp.preferences.getBooleanPreference("usesimpleindex"))
			{
				Logger.logDebug(System.currentTimeMillis() - time + " DBIndex Insert 2");
				db.execSQL("INSERT INTO indices SELECT '1', naptanId, trackercode FROM points WHERE type IN (2,3,4,5,6) AND trackercode IS NOT NULL AND trackercode != ''");
				Logger.logDebug(System.currentTimeMillis() - time + " DBIndex Insert 3");
				db.execSQL("INSERT INTO indices SELECT '1', naptanId, customName FROM points WHERE NOT customName=''");
				Logger.logDebug(System.currentTimeMillis() - time + " DBIndex Insert 4");
				db.execSQL("INSERT INTO indices SELECT '2', gid, name from routes WHERE mode='bus' OR mode='river-bus'");
				if (!LTApp.preferences.getBooleanPreference("disableindexoptimisation"))
				{
					Logger.logDebug(System.currentTimeMillis() - time + " DBIndex optimise");
					// FTS4's 'optimize' command merges the index segments.
					db.execSQL("INSERT INTO indices(indices) VALUES('optimize')");
				}
			}
			Logger.logDebug(System.currentTimeMillis() - time + " DBIndex transact success");
			db.setTransactionSuccessful();
			Logger.logDebug(System.currentTimeMillis() - time + " DBIndex transact end");
		}
		catch (Exception x)
		{
			Logger.logError("resetIndex", x);
		}
		finally
		{
			Logger.logDebug("Committing index");
			db.endTransaction();
			Logger.logDebug("Indexing complete");
		}
	}


	@SuppressLint("CheckResult")
	public void updateDatabase(MainActivity activity)
	{
		// The old live file is kept as "_old" before the live file and its sidecars are cleared
		// and the replacement moves in.
		if (replacementFile.exists())
		{
			Logger.logDebug("Replacement DB file found");
			if (databaseFile.exists())
				renameFile(databaseFile, getSiblingFile("old"));
			deleteDatabaseFiles(databaseFile);
			replaceFile(replacementFile, databaseFile);
		}
		PlaceDao dao = null;
		if (databaseFile.exists())
		{
			Cursor cursor = null;
			try
			{
				// "SELECT 0" shows the file opens. The points query uses LIMIT 1, so a count of 1
				// means the table is non-empty. An empty table throws and lands in the generic
				// catch.
				postMessage("Checking database integrity");
				database = openDatabase(databaseFile.getName());
				Logger.logDebug("DB Check 1");
				database.query("SELECT 0", null).close();
				Logger.logDebug("DB Check 2");
				cursor = database.query("SELECT rowid FROM points LIMIT 1", null);
				int count = cursor.getCount();
				cursor.close();
				if (count != 1)
					throw new Exception("Integrity check failed");
				if (database != null)
					dao = database.getPlaceDao();
				Logger.logDebug("DB Extant");
			}
			catch (SQLiteDatabaseLockedException ee)
			{
				Logger.logDebug("DBManager.openDB - LOCKED", ee);
			}
			catch (Exception x)
			{
				Logger.logDebug("DBManager.openDB", x);
			}
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		}

		// Any failed probe, including a locked file, leaves dao null. The database is then closed
		// and the file deleted, so the fetch below sends no version and writes the download
		// straight to databaseFile.
		if (dao != null)
			finishOpen(dao);
		else
		{
			if (database != null && database.isOpen())
				database.close();
			database = null;
			if (databaseFile.exists())
				databaseFile.delete();
		}

		if (!databaseFile.exists())
			onDatabaseMissing();


		// When the earlier probe succeeded, finishOpen has already run, and a download here can
		// call it a second time with the new dao.
		Maybe.fromCallable(() ->
				{
					try
					{
						PlaceDao dao1 = null;
						postMessage("Preparing download");
						HashMap<String, String> params = new HashMap<String, String>();
						// The version is sent only when a local database opened, which lets the
						// server answer with changes instead of a full file.
						params.put("schema", String.valueOf(5));
						if (database != null)
							params.put("version", database.getMetadata("version"));
						params.put("appversion", Integer.toString(2004101507));
						Fetcher<Serialisation.TDBResult> fetcher = new Fetcher<>(Serialisation.TDBResult.class, "/GetDB", params, false, true);
						fetcher.setSignatureRequired(true);
						Serialisation.TDBResult dbResult = fetcher.fetchNow();

						// A null fetch result counts as failure.
						if (dbResult == null)
							return new DbResult(false);

						if (!TextUtils.isEmpty(dbResult.downloadUri))
						{
							postMessage("Commencing download");
							Logger.logDebug("Downloading DB");
							URL url = new URL(dbResult.downloadUri);
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setRequestProperty("Accept-Encoding", "identity");
							InputStream inputStream = urlConnection.getInputStream();
							long contentLength = AppUtils.getContentLength(urlConnection);
							long contentSize = AppUtils.getBlobSize(urlConnection);
							// The ratio only acts as a flag: progress gets a total only when both
							// sizes are positive. For example, length 1000 and blob size 4000 give
							// 0.25, so the total passed is 1000; otherwise it is -1.
							boolean knownLength = contentLength > 0 && contentSize > 0;
							float actualRatio = knownLength ? (float) contentLength / contentSize : 0;
							postMessage("Commencing download");
							// The whole body is buffered in memory. A positive length is clamped
							// to Integer.MAX_VALUE; an unknown length starts the buffer at 1024.
							ByteArrayOutputStream fileStream = new ByteArrayOutputStream(contentLength > 0 ? contentLength < Integer.MAX_VALUE ? (int) contentLength : Integer.MAX_VALUE : 1024);
							try
							{
								AppUtils.copyStream(inputStream, fileStream, next -> postUpdate("Downloading database", -1, next, actualRatio > 0 ? contentLength : -1));
							}
							finally
							{
								inputStream.close();
								urlConnection.disconnect();
							}
							postMessage("Processing");
							// When a live file exists, the download is staged in replacementFile
							// rather than overwriting the live file.
							File target = databaseFile.exists() ? replacementFile : databaseFile;
							deleteDatabaseFiles(target);
							target.getParentFile().mkdirs();
							target.createNewFile();
							// Decoding happens after buffering and follows the response's
							// Content-Encoding header, even though identity was requested.
							InputStream in = ContentEncodings.wrapDecoder(new ByteArrayInputStream(fileStream.toByteArray()), urlConnection.getHeaderField("Content-Encoding"));
							fileStream.close();
							OutputStream saveStream = new FileOutputStream(target);
							try
							{
								AppUtils.copyStream(in, saveStream);
							}
							finally
							{
								in.close();
								saveStream.close();
							}
							TDatabase db = null;
							try
							{
								Logger.logDebug(target.getAbsolutePath() + " " + target.length());
								db = openDatabase(target.getName());
								Logger.logDebug("MDV: " + db.getMetadata("version") + " " + target.getPath());
								// A new file without non-empty "version" metadata is treated as
								// corrupt; the catch closes it, deletes it, and returns failure.
								if (db != null && !TextUtils.isEmpty(db.getMetadata("version")))
								{
									dao1 = db.getPlaceDao();
									prepareDatabase(dao1, db);
									updated = true;
									postMessage("Processing complete");
									return new DbResult(dao1);
								}
								else
									throw new SQLiteDatabaseCorruptException();
							}
							catch (Exception e)
							{
								Logger.logError("Load new DB to " + target.getAbsolutePath() + " failed", e);
								if (db != null && db.isOpen())
									db.close();
								postMessage("Processing failed");
								target.delete();
								return new DbResult(false);
							}
						}
						else if (dbResult.changes != null && dbResult.changes.length > 0)
						{
							Logger.logDebug("Updating DB");
							try
							{
								SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
								db.beginTransactionNonExclusive();
								try
								{
									for (String q : dbResult.changes)
										db.execSQL(q);
									db.setTransactionSuccessful();
								}
								finally
								{
									db.endTransaction();
								}
							}
							catch (Exception x)
							{
								Logger.logError("updateDb", x);
							}
							prepareDatabase(database.getPlaceDao(), database);
							updated = true;
						}


						// No download happened here, so model stays null and the subscriber does
						// not call finishOpen again; success only means a local database is open.
						return new DbResult(database != null);
					}
					catch (Exception x)
					{
						Logger.logError("LoadDB", x);
					}
					return new DbResult(false);
				})
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(daoResult ->
						{
							Logger.logDebug("DAOResult " + daoResult);
							Logger.logDebug("RN? " + (daoResult != null) + " ? " + (daoResult != null ? daoResult.success : "-") + " ? " + (daoResult != null ? daoResult.model != null : "-"));
							// Success with a model hands the new dao to finishOpen, and success
							// without one does nothing. On failure, isBlocking is true when no
							// local database is open.
							if (daoResult != null && daoResult.success)
							{
								if (daoResult.model != null)
								{
									postMessageWithCode("Update complete", -2);
									if (!resetOnStart)
										finishOpen(daoResult.model);
								}
							}
							else
							{
								postMessageWithCode("Update failed", -2);
								onDatabaseUnavailable(database == null);
							}
						}
						, Logger.errorHandler
				);
	}

	/**
	 * A refresh runs only when the upgrade flag is set and no download or change set was prepared
	 * here, since that work already ran prepareDatabase.
	 */
	private void finishOpen(PlaceDao dao)
	{

		if (LTApp.upgradeDone && !updated)
		{
			refreshDatabase(dao);
		}
		dao.loadVersionInfo();
		onDatabaseLoaded(dao);
	}
	/**
	 * Moves the main file and its SQLite "-shm" and "-wal" sidecars together, so a write-ahead log
	 * from another file is not left behind.
	 */
	private void replaceFile(File source, File target)
	{
		renameFile(source, target);
		renameSidecar(source, target, "shm");
		renameSidecar(source, target, "wal");
	}
	/**
	 * Does nothing when the source is missing; any existing target is deleted first.
	 */
	private void renameFile(File source, File target)
	{
		if (!source.exists())
			return;
		if (target.exists())
			target.delete();
		source.renameTo(target);
	}
	private void renameSidecar(File source, File target, String sidecar)
	{
		renameFile(new File(source.getAbsolutePath() + "-" + sidecar), new File(target.getAbsolutePath() + "-" + sidecar));
	}
	private void deleteDatabaseFiles(File file)
	{
		if (file.exists())
			file.delete();
		deleteSidecar(file, "shm");
		deleteSidecar(file, "wal");
	}
	private void deleteSidecar(File source, String sidecar)
	{
		File file = new File(source.getAbsolutePath() + "-" + sidecar);
		if (file.exists())
			file.delete();
	}
	private void postMessage(String message)
	{
		postMessageWithCode(message, -1);
	}
	/**
	 * Code -1 marks ordinary progress and -2 the final update message; done and total of -1 mean
	 * unknown.
	 */
	private void postMessageWithCode(String message, int code)
	{
		postUpdate(message, code, -1, -1);
	}
	private void postUpdate(String message, int code, long done, long total)
	{
		Logger.logDebug("postUpdate: " + message);
		// Posts to the UI thread, so onProgress overrides run there even when called from the io
		// thread.
		AppUtils.runOnUiThread(() -> onProgress(message, code, done, total));
	}
	private TDatabase openDatabase(String name)
	{

		// Room resolves the name in the app's database directory, so the sibling "_new" file opens
		// from the same place as the live file.
		return Room.databaseBuilder(LTApp.context, TDatabase.class, name).build();
	}

	/**
	 * A true success with a null model means there is no new dao to hand over.
	 */
	protected class DbResult
	{
		final boolean success;
		PlaceDao model;
		DbResult(PlaceDao dao)
		{
			success = dao != null;
			model = dao;
		}
		DbResult(boolean success)
		{
			this.success = success;
		}
	}
	/**
	 * Empty hooks for subclasses.
	 */
	protected void onDatabaseLoaded(PlaceDao lookupDao)
	{
	}
	protected void onDatabaseUnavailable(boolean isBlocking)
	{
	}
	protected void onDatabaseMissing()
	{
	}
	protected void onProgress(String message, int code, long doneSize, long total)
	{
	}

	/**
	 * Runs prepareDatabase on the io scheduler without waiting; failures are only logged.
	 */
	public static void refreshDatabase(PlaceDao dao)
	{
		io.reactivex.Completable.fromAction(() ->
				{
					try
					{
						prepareDatabase(dao, dao.database);
					}
					catch (Exception x)
					{
						Logger.logError("refreshDatabase", x);
					}
				})
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.doOnError(Logger.errorHandler)
				.subscribe();
	}
}
