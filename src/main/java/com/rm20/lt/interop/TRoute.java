/*
 * Holds a route in public fields: end naptan ids, mode, type and line, an optional status alert, a
 * tracking flag, geometry as points or polylines, stop ids and nested routes.
 */
package com.rm20.lt.interop;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class TRoute {
    public String name;
    public String destinationNaptanId;
    public String originNaptanId;
    public String mode;
    public String type;
    public String line;
    public TStatusEntry alert;
    public boolean isTrackable;
    public LatLng points[];
    public TPolyline[] lines;
    public List<String> naptanIds;
    public List<TRoute> routes;

    public static class TPolyline
    {
        public List<LatLng> points;
    }
}
