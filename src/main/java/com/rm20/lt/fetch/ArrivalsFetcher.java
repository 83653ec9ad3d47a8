/*
 * Builds arrival requests for one stop. A query map holding type, lines, towards and
 * prefershortnames lives as long as the fetcher, and every setter rebuilds the relative
 * "/arrivals/<stopId>" URL through setUrl. Because setUrl also drops the current request, the next
 * fetch sends the new parameters. A refresh interval of 30 seconds is reported to the base class.
 */
package com.rm20.lt.fetch;

import android.text.TextUtils;

import com.rm20.lt.AppUtils;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.interop.TPoint;

import java.util.HashMap;
import java.util.Map;

public class ArrivalsFetcher extends Fetcher<TPoint> {
    /**
     * Each setter adds or removes single keys here and then renders the whole map again, so
     * parameters set earlier stay in the URL.
     */
    private final Map<String, String> params = new HashMap<>();
    private final String stopId;

    public ArrivalsFetcher(DBPoint point, String lines) {
        this(point, lines, null);
    }

    public ArrivalsFetcher(DBPoint point, String lines, String destination) {
        // The mode comes from the point type's value and the stop id from its naptanId.
        this(point.type.getValue(), point.naptanId, lines, destination, false);
    }

    public ArrivalsFetcher(String mode, String stopId, String lines, String destination) {
        this(mode, stopId, lines, destination,false);
    }

    /**
     * Protected, so preferShort can only be set from a subclass or this package; the public
     * constructors always pass false.
     */
    protected ArrivalsFetcher(String mode, String stopId, String lines, String destination, boolean preferShort) {
        super(TPoint.class);
        this.stopId = stopId;

        // A null or empty mode leaves "type" out of the query.
        if (!TextUtils.isEmpty(mode))
            params.put("type", mode);

        if (preferShort)
            setPreferShortNames();

        // setLines always calls setUrl, so the URL is built even when there are no lines and no
        // destination.
        setLines(lines);

        if (!TextUtils.isEmpty(destination))
            setTowards(destination);
    }

    private void setTowards(String point) {
        params.put("towards", point);
        setUrl(arrivalsPath());
    }

    private String arrivalsPath() {
        return AppUtils.buildUri("/arrivals/" + this.stopId, this.params).toString();
    }

    /**
     * A nonzero value lets shouldAutoRefresh reschedule this fetcher every 30 seconds once its
     * other conditions hold.
     */
    public long refreshIntervalMillis() {
        return 30_000;
    }

    public void setLines(String lines) {
        if (!TextUtils.isEmpty(lines)) {
            this.params.put("lines", lines);
        } else if (this.params.containsKey("lines")) {
            this.params.remove("lines");
        }

        setUrl(arrivalsPath());
    }

    public void setPreferShortNames() {
        this.params.put("prefershortnames", "true");
        setUrl(arrivalsPath());
    }
}
