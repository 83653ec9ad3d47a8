// Stand-in for the Google Maps SDK's PolylineOptions: the points and stroke a polyline is created
// from. Width is 10 px and colour black unless set.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;
    private float width = 10f;
    private int jointType = 0;
    private Cap startCap = new Cap();
    private Cap endCap = new Cap();

    public PolylineOptions() { }

    public PolylineOptions add(LatLng point)
    {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color)
    {
        this.color = color;
        return this;
    }

    /** 0 is the default (mitre) joint, 1 bevel and 2 round. */
    public PolylineOptions jointType(int jointType)
    {
        this.jointType = jointType;
        return this;
    }

    public PolylineOptions startCap(Cap cap)
    {
        if (cap == null) throw new NullPointerException("startCap must not be null");
        this.startCap = cap;
        return this;
    }

    public PolylineOptions endCap(Cap cap)
    {
        if (cap == null) throw new NullPointerException("endCap must not be null");
        this.endCap = cap;
        return this;
    }

    public List<LatLng> getPoints() { return points; }

    public int getColor() { return color; }

    public float getWidth() { return width; }

    public int getJointType() { return jointType; }

    public Cap getStartCap() { return startCap; }

    public Cap getEndCap() { return endCap; }
}
