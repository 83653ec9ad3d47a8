// Stand-in for the Places SDK's Place: a fetched place's name and position. Field lists the fields
// the app may ask a fetch for; every fetched place has all it reads.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place
{
    public enum Field
    {
        ID, NAME, LAT_LNG
    }

    private final String name;
    private final LatLng latLng;

    /** Stand-in internal: made by the places client. */
    public Place(String name, LatLng latLng)
    {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() { return name; }

    public LatLng getLatLng() { return latLng; }
}
