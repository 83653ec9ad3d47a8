// Stand-in for the Google Maps SDK's GoogleMapOptions: the starting camera and controls a MapView
// is built with. Unset values keep the map's defaults.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions
{
    private CameraPosition camera;
    private Boolean compassEnabled;
    private Boolean zoomControlsEnabled;

    public GoogleMapOptions() { }

    public GoogleMapOptions camera(CameraPosition camera)
    {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled)
    {
        this.compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled)
    {
        this.zoomControlsEnabled = enabled;
        return this;
    }

    public CameraPosition getCamera() { return camera; }

    public Boolean getCompassEnabled() { return compassEnabled; }

    public Boolean getZoomControlsEnabled() { return zoomControlsEnabled; }
}
