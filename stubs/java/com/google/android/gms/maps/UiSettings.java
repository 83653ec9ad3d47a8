// Stand-in for the Google Maps SDK's UiSettings: which map controls the MapView shows.
package com.google.android.gms.maps;

public final class UiSettings
{
    private final MapView view;
    boolean zoomControlsEnabled = true;
    boolean compassEnabled = true;
    boolean myLocationButtonEnabled = true;

    UiSettings(MapView view)
    {
        this.view = view;
    }

    /** The button shows only while the my-location layer is enabled too. */
    public void setMyLocationButtonEnabled(boolean enabled)
    {
        myLocationButtonEnabled = enabled;
        view.refreshControls();
    }
}
