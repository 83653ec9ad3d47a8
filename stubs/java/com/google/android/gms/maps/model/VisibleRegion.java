// Stand-in for the Google Maps SDK's VisibleRegion: the area the map view shows, as bounds that
// Projection works out from the camera and the view size.
package com.google.android.gms.maps.model;

public final class VisibleRegion
{
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds)
    {
        this.latLngBounds = latLngBounds;
    }
}
