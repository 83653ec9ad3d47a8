// Stand-in for the Google Maps SDK's GoogleMapOptions: the starting camera and controls a MapView
// is built with. The compass is taken and not used, as the map is never rotated.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions
{
    CameraPosition camera;
    boolean zoomControlsEnabled;

    public GoogleMapOptions camera(CameraPosition camera)
    {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled)
    {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled)
    {
        this.zoomControlsEnabled = enabled;
        return this;
    }
}
