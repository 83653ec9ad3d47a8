// Stand-in for the Google Maps SDK's MarkerOptions: the settings a marker is created from. The
// title is taken and not used, as the app's info window adapter gives the contents.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    LatLng position;
    BitmapDescriptor icon;
    boolean draggable;

    public MarkerOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title)
    {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable)
    {
        this.draggable = draggable;
        return this;
    }
}
