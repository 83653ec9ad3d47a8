// Stand-in for the Google Maps SDK's LatLngBounds: a latitude range plus a longitude range that may
// cross the antimeridian (west > east). Builder grows the range on the side that adds least width.
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast)
    {
        if (northeast.latitude < southwest.latitude)
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point)
    {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && lngInside(southwest.longitude, northeast.longitude, point.longitude);
    }

    public LatLngBounds including(LatLng point)
    {
        double south = Math.min(southwest.latitude, point.latitude);
        double north = Math.max(northeast.latitude, point.latitude);
        double[] we = extend(southwest.longitude, northeast.longitude, point.longitude);
        return new LatLngBounds(new LatLng(south, we[0]), new LatLng(north, we[1]));
    }

    public LatLng getCenter()
    {
        double west = southwest.longitude, east = northeast.longitude;
        if (east < west) east += 360.0;
        return new LatLng((southwest.latitude + northeast.latitude) / 2.0, (west + east) / 2.0);
    }

    static boolean lngInside(double west, double east, double lng)
    {
        return west <= east ? west <= lng && lng <= east : lng >= west || lng <= east;
    }

    /** Returns {west, east} grown to take in lng, on whichever side needs the smaller step. */
    static double[] extend(double west, double east, double lng)
    {
        if (lngInside(west, east, lng)) return new double[] {west, east};
        double growWest = ((west - lng) % 360.0 + 360.0) % 360.0;
        double growEast = ((lng - east) % 360.0 + 360.0) % 360.0;
        return growWest < growEast ? new double[] {lng, east} : new double[] {west, lng};
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode()
    {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString()
    {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder
    {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point)
        {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            if (Double.isNaN(west))
            {
                west = east = point.longitude;
            }
            else
            {
                double[] we = extend(west, east, point.longitude);
                west = we[0];
                east = we[1];
            }
            return this;
        }

        public LatLngBounds build()
        {
            if (Double.isNaN(west))
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
