// Stand-in for the Google Maps SDK's Marker: a point icon on the map. It tells the map that owns
// it when it moves, is removed or asks for its info window.
package com.google.android.gms.maps.model;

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
    private final String title;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private LatLng position;
    private Object tag;
    private boolean removed;

    /** Stand-in internal: made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options, Host host)
    {
        if (options.getPosition() == null)
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position)
    {
        if (position == null)
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
        if (!removed) host.onMarkerChanged(this);
    }

    public String getTitle() { return title; }

    /** Stand-in internal: the icon to draw, or null for the default pin. */
    public BitmapDescriptor getIcon() { return icon; }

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
