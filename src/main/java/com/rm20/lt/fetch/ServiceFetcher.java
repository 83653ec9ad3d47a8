package com.rm20.lt.fetch;

import com.rm20.lt.AppUtils;
import com.rm20.lt.Logger;
import com.rm20.lt.interop.TVehicle;

/**
 * Fetches a vehicle's service from "/service/<text>/<stopId>" with mode and destination query
 * values, using the long 15-second, no-retry policy.
 */
public class ServiceFetcher extends Fetcher<TVehicle> {
    public ServiceFetcher(String mode, String text, String stopId, String destId) {
        // Example: mode "bus" with an empty destId gives "/service/<text>/<stopId>?mode=bus", if
        // putIfNotEmpty skips empty values.
        super(TVehicle.class, "/service/" + text + "/" + stopId, buildQuery(mode, destId), false, true);
        Logger.logDebug("Service fetcher created - " + mode + " " + text + " " + stopId);
    }

    private static AppUtils.QueryBuilder buildQuery(String mode, String point) {
        AppUtils.QueryBuilder params = new AppUtils.QueryBuilder();
        params.putIfNotEmpty("mode", mode);
        params.putIfNotEmpty("destination", point);
        return params;
    }
}
