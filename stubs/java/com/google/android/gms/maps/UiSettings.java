// Stand-in for the Google Maps SDK's UiSettings: whether the MapView shows its my-location button.
package com.google.android.gms.maps;

public final class UiSettings
{
    private final MapView view;
    boolean myLocationButtonEnabled;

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
