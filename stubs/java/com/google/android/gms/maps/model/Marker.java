// Stand-in for the Google Maps SDK's Marker: a point icon on the map. It tells the map that owns
// it when it moves, is removed or asks for its info window.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker
{
    /** Stand-in internal: the map a marker belongs to. */
    public interface Host
    {
        void onMarkerChanged(Marker marker);

        void onMarkerRemoved(Marker marker);

        void onShowInfoWindow(Marker marker);
    }

    private final Host host;
    private final Bitmap icon;
    private final boolean draggable;
    private LatLng position;
    private Object tag;
    private boolean removed;

    /** Stand-in internal: made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options, Host host)
    {
        this.host = host;
        this.position = options.position;
        this.icon = options.icon.bitmap;
        this.draggable = options.draggable;
    }

    public LatLng getPosition() { return position; }

    /** Stand-in internal: set while the marker is dragged. */
    public void setPosition(LatLng position)
    {
        this.position = position;
        if (!removed) host.onMarkerChanged(this);
    }

    /** Stand-in internal: the icon to draw, standing on the marker's point. */
    public Bitmap getIcon() { return icon; }

    /** Stand-in internal: whether a long press may drag the marker. */
    public boolean isDraggable() { return draggable; }

    public void setTag(Object tag) { this.tag = tag; }

    public Object getTag() { return tag; }

    public void showInfoWindow()
    {
        if (!removed) host.onShowInfoWindow(this);
    }

    public void remove()
    {
        if (removed) return;
        removed = true;
        host.onMarkerRemoved(this);
    }
}
