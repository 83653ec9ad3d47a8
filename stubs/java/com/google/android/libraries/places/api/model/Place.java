// Stand-in for the Places SDK's Place: a place's id, name, address and position. Fields that were
// not asked for in a fetch are null.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place
{
    public enum Field
    {
        ID, NAME, ADDRESS, LAT_LNG
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;

    private Place(Builder builder)
    {
        id = builder.id;
        name = builder.name;
        address = builder.address;
        latLng = builder.latLng;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public LatLng getLatLng() { return latLng; }

    @Override
    public String toString()
    {
        return "Place{id=" + id + ", name=" + name + ", address=" + address + ", latLng=" + latLng + "}";
    }

    public static final class Builder
    {
        private String id;
        private String name;
        private String address;
        private LatLng latLng;

        public Builder setId(String id) { this.id = id; return this; }

        public Builder setName(String name) { this.name = name; return this; }

        public Builder setAddress(String address) { this.address = address; return this; }

        public Builder setLatLng(LatLng latLng) { this.latLng = latLng; return this; }

        public Place build() { return new Place(this); }
    }
}
