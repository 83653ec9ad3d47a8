/*
 * Looks places up through LookupFetcher, appending its results to the caller's list and returning
 * their count, with the timeout raised to 1000.
 */
package com.rm20.lt.lookup;

import android.content.Context;
import android.view.View;

import com.rm20.lt.Logger;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fetch.LookupFetcher;
import com.rm20.lt.interop.TLookupResult;

import java.util.List;

public class RemoteLookupTask extends LookupTask {

    LookupFetcher remoteClient;

    public RemoteLookupTask(Context context) {
        super(context);

        remoteClient = new LookupFetcher();
        timeout = 1000;
    }

    @Override
    public int lookup(String term, List<DBPoint> locations) {

        TLookupResult result = null;
        int ret = 0;

        try {
            result = remoteClient.lookup(term);
            // A null result or result list leaves locations untouched and returns 0; an exception
            // is logged with the same outcome.
            if (result != null && result.results != null) {
                locations.addAll(result.results);
                ret = result.results.size();
            }
        }
        catch (Exception ex) {
            Logger.logError("LookupTaskRemote (Remote)", ex);
            System.currentTimeMillis();
        }

        return ret;
    }

    @Override
    public DBPoint resolve(DBPoint point) {
        // Returns the given point unchanged.
        return point;
    }

    @Override
    public void updateView(View view) {
    }

}
