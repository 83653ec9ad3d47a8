/*
 * Fetches every dock from "/Docks" and replaces the shared LTApp.docks map wholesale, discarding
 * entries stored by BikePointFetcher.
 */
package com.rm20.lt.fetch;

import com.rm20.lt.LTApp;
import com.rm20.lt.interop.TDockResult;

public class DocksFetcher extends Fetcher<TDockResult> {
    public DocksFetcher() {
        super(TDockResult.class, "/Docks", null);
    }

    @Override
    public void onSuccess(TDockResult result) {
        LTApp.docks = result.docks;
    }
}
