package com.rm20.lt.fetch;

import com.rm20.lt.LTApp;
import com.rm20.lt.interop.TRoute;

import java.io.File;

/**
 * Fetches one route with the long timeout and caches it per route and line.
 */
public class RouteFetcher extends Fetcher<TRoute> {
    public RouteFetcher(String route, String line) {
        super(TRoute.class, "/route/" + route + "/" + line, null, false, true);
        cacheFile = new File(LTApp.context.getCacheDir(), "route_" + route + "_" + line);
        // 7 days in milliseconds: 604,800,000, which fits in an int.
        maxCacheAge = 7 * 24 * 60 * 60 * 1000;
    }

    public void onSuccess(TRoute result) {
        super.onSuccess(result);
    }
}
