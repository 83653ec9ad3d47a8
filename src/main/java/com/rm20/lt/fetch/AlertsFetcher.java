package com.rm20.lt.fetch;

import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.interop.TAlerts;

import java.io.File;

/**
 * The cache is read once, at construction. maxCacheAge 0 makes fetch() always go to the network.
 */
public class AlertsFetcher extends Fetcher<TAlerts> {
    public AlertsFetcher() {
        super(TAlerts.class, "/alerts", null);
        cacheFile = new File(LTApp.context.getCacheDir(), "livealerts");
        maxCacheAge = 0;
        triggerFromCache();
        setAcceptNotModified(true);
    }

    @Override
    public void onSuccess(TAlerts alerts) {
        // A 304 delivers null: the alerts already held stay.
        if (alerts == null) return;
        Logger.logDebug("Alerts published");
        LTApp.alerts = alerts;
        LTApp.sendPayloadBroadcast("com.rm20.lt.ALERTSPUBLISED");
    }
}
