/*
 * Keeps an in-memory index of lines by id. It is loaded from lines.json in the app files directory
 * when the class initialises and rewritten by replaceLines. indexLines rebuilds the map, refreshes
 * the cached bus and river-bus lines and adds a "train" alias. Lookups of unknown ids return a
 * shared blank line instead of null.
 */
package com.rm20.lt;

import android.text.TextUtils;

import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPointType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LineStore
{
	/**
	 * Replaced as a whole by indexLines rather than edited in place, apart from the "train" alias
	 * it adds.
	 */
	private static HashMap<String, DBLine> linesById;

	public static DBLine busLine;
	public static DBLine riverBusLine;

	private static final DBLine blankLine = DBLine.getBlank();

	static
	{
		loadLines();
	}

	/**
	 * Only bus stops and river piers have a dedicated line; every other point type gets the blank
	 * line.
	 */
	public static DBLine getLineForType(DBPointType pointType)
	{
		switch (pointType)
		{
			case BUSSTOP:
				return busLine;
			case RIVERPIER:
				return riverBusLine;
			default:
				return blankLine;
		}
	}

	public static DBLine getLine(String urlId)
	{
		return null != linesById && linesById.containsKey(urlId) ? linesById.get(urlId) : blankLine;
	}

	public static DBLine findLine(String key, String legacyUrlId, String name)
	{
		// The legacy ids "bus" and "river-bus" build a fresh line from key and name instead of
		// using the index.
		if (TextUtils.equals(legacyUrlId, "bus"))
		{
			return DBLine.getBus(key, name);
		}

		if (TextUtils.equals(legacyUrlId, "river-bus"))
		{
			return DBLine.getRiver(key, name);
		}

		// The key is tried before the legacy id, so a line stored under the key wins over one
		// stored under the legacy id.
		if (null != linesById && linesById.containsKey(key))
		{
			return linesById.get(key);
		}

		if (linesById.containsKey(legacyUrlId))
		{
			return linesById.get(legacyUrlId);
		}

		return blankLine;
	}

	public static File getLinesFile()
	{
		return new File(LTApp.context.getFilesDir(), "lines.json");
	}

	public static void replaceLines(List<DBLine> updatedLines)
	{
		indexLines(updatedLines);
		saveLines();
	}

	public static void loadLines()
	{
		try
		{
			if (getLinesFile().exists())
			{
				// A read or parse failure is logged and leaves linesById unchanged. On first load
				// that value is null, so the empty index below is built instead.
				indexLines(Arrays.asList(AppUtils.loadJsonFile(getLinesFile(), DBLine[].class)));
			}
		}
		catch (Exception ex)
		{
			Logger.logError("LTApp.loadLines", ex);
		}

		if (null == linesById)
		{
			indexLines(new ArrayList<DBLine>());
		}
	}

	private static void indexLines(List<DBLine> lines)
	{
		HashMap<String, DBLine> updatedLines = new HashMap<>(lines.size());

		for (DBLine line : lines)
		{
			updatedLines.put(line.id, line);
		}

		linesById = updatedLines;
		// These lookups run after the new map is assigned, so they read it. An id absent from the
		// file yields the blank line.
		busLine = getLine("bus");
		riverBusLine = getLine("river-bus");

		// "train" is an alias of the national rail line
		linesById.put("train", getLine("national-rail"));
	}

	public static void saveLines()
	{
		AppUtils.writeTextFile(getLinesFile(), AppUtils.gson.toJson(linesById.values()));
	}
}
