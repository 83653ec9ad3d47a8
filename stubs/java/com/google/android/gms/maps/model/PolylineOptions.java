// Stand-in for the Google Maps SDK's PolylineOptions: the points and colour of a line the map
// draws. Every line is drawn with round joins and ends, so the joint type and caps the app gives
// are taken and not used.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
    private final List<LatLng> points = new ArrayList<>();
    private int color;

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

    public PolylineOptions jointType(int jointType)
    {
        return this;
    }

    public PolylineOptions startCap(RoundCap cap)
    {
        return this;
    }

    public PolylineOptions endCap(RoundCap cap)
    {
        return this;
    }

    /** Stand-in internal, read by the map view when it draws the line. */
    public List<LatLng> getPoints() { return points; }

    /** Stand-in internal, read by the map view when it draws the line. */
    public int getColor() { return color; }
}
