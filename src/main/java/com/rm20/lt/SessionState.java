package com.rm20.lt;

import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.TDatabase;
import com.rm20.lt.fetch.DocksFetcher;
import com.rm20.lt.interop.TDockResult;

/**
 * What the app keeps for its session beside the database: the last cycle dock result and when it
 * arrived. DatabaseManager loads it after each database preparation.
 */
public class SessionState
{
	private TDockResult dockResult;
	private long lastUpdated;

	public TDockResult getDockResult()
	{
		return dockResult;
	}

	public long getLastUpdated()
	{
		return lastUpdated;
	}

	public void load(TDatabase db, PlaceDao dao)
	{
		new DocksFetcher()
		{
			@Override
			public void onSuccess(TDockResult result)
			{
				super.onSuccess(result);
				dockResult = result;
				lastUpdated = System.currentTimeMillis();
			}
		}.fetch();
	}
}
