// Stand-in for the Google Maps SDK's Polyline: a line on the map, copied from its options when
// GoogleMap.addPolyline creates it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline
{
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final int jointType;
    private final Cap startCap;
    private final Cap endCap;

    /** Stand-in internal: made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options)
    {
        points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        color = options.getColor();
        width = options.getWidth();
        jointType = options.getJointType();
        startCap = options.getStartCap();
        endCap = options.getEndCap();
    }

    public List<LatLng> getPoints() { return points; }

    public int getColor() { return color; }

    public float getWidth() { return width; }

    public int getJointType() { return jointType; }

    public Cap getStartCap() { return startCap; }

    public Cap getEndCap() { return endCap; }
}
