/*
 * Fetches one dock from "/Dock/BikePoints_<key>" every minute and stores it in the shared
 * LTApp.docks map under the same key, creating the map on first use.
 */
package com.rm20.lt.fetch;

import com.rm20.lt.LTApp;
import com.rm20.lt.interop.TDockResult;

import java.util.HashMap;

public class BikePointFetcher extends Fetcher<TDockResult.TDock> {
    private final String dockKey;

    public BikePointFetcher(String dockKey) {
        super(TDockResult.TDock.class, "/Dock/BikePoints_" + dockKey, null);
        this.dockKey = dockKey;
    }

    @Override
    public long refreshIntervalMillis() {
        return 60 * 1000;
    }

    @Override
    public void onSuccess(TDockResult.TDock result) {
        // DocksFetcher may replace the whole map, so it can be null before the first dock arrives
        // here.
        if (LTApp.docks == null)
            LTApp.docks = new HashMap<>();

        LTApp.docks.put(dockKey, result);
    }
}
