/*
 * Sends GET requests to "/services/<type>/<point>" relative to the current base URL, without a
 * cache file or auto refresh.
 */
package com.rm20.lt.fetch;

import com.rm20.lt.interop.TPoint;

public class PointServicesFetcher extends Fetcher<TPoint> {
    public PointServicesFetcher(String type, String point) {
        super(TPoint.class, "/services/" + type + "/" + point, null);
    }
}
