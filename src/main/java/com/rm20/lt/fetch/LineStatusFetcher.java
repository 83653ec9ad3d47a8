/*
 * Requests line statuses from one of two relative paths: "/status/<requestType>/<type value>" with
 * lines and mode, or "/ServiceStatus/<extension>" with buses. The query is built by
 * QueryBuilder.putIfNotEmpty. When filterGood is set, processResult drops every status whose text
 * equals "Good Service" while the response is being parsed. Because the cache and onSuccess both
 * receive the processed result, the filtered list is what the rest of the app sees.
 */
package com.rm20.lt.fetch;

import android.text.TextUtils;

import com.rm20.lt.AppUtils;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.interop.TRoute;
import com.rm20.lt.interop.TStatus;


/**
 * Fetches a TStatus; processResult filters it before delivery.
 */
public class LineStatusFetcher extends Fetcher<TStatus> {
    /**
     * Defaults to false; it must be set before the response is parsed, because filtering happens
     * then.
     */
    boolean filterGood;

    public LineStatusFetcher(DBPoint point) {
        // The point's naptanId becomes the requestType path segment, and its lines become the
        // lines query value.
        this(point.naptanId, point.type, point.lines, null);
    }

    public LineStatusFetcher(TRoute route) {
        // The literal "route" fills the requestType segment; the route's line and mode become the
        // query values.
        this("route", DBPointType.ROUTE, route.line, route.mode);
    }

    public LineStatusFetcher(String requestType, DBPointType type, String lines, String mode) {
        // Example: requestType "route" gives the path "/status/route/<type value>" with the lines
        // and mode query appended.
        super(TStatus.class, "/status/" + requestType + "/" + type.getValue(), buildQuery(lines, mode));
    }

    public LineStatusFetcher(String extension, String buses) {
        super(TStatus.class, "/ServiceStatus/" + extension, buildBusQuery(buses));
    }

    private static AppUtils.QueryBuilder buildQuery(String lines, String mode) {
        AppUtils.QueryBuilder params = new AppUtils.QueryBuilder();
        params.putIfNotEmpty("lines", lines);
        params.putIfNotEmpty("mode", mode);
        return params;
    }

    private static AppUtils.QueryBuilder buildBusQuery(String buses) {
        AppUtils.QueryBuilder params = new AppUtils.QueryBuilder();
        params.putIfNotEmpty("buses", buses);
        return params;
    }

    public TStatus filterStatuses(TStatus result) {
        if (filterGood) {
            // The statuses list is replaced by a new list built synchronously by blockingGet. A
            // null list makes fromIterable throw, and parsing turns that into a ParseError.
            result.statuses = io.reactivex.Observable.fromIterable(result.statuses)
                    .filter(status -> !TextUtils.equals(status.status, "Good Service"))
                    .toList().blockingGet();
        }
        return result;
    }

    @Override
    public TStatus processResult(TStatus result) {
        // Filters in place and returns the same object.
        filterStatuses(result);
        return result;
    }

    public LineStatusFetcher setFilterGood(boolean filterGood) {
        this.filterGood = filterGood;
        return this;
    }
}
