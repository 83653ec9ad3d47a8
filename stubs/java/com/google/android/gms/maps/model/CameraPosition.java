// Stand-in for the Google Maps SDK's CameraPosition: where the camera looks (target), how close
// (zoom), and its tilt and bearing in degrees. Plain final fields, so Gson can write and read it.
package com.google.android.gms.maps.model;

public final class CameraPosition
{
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing)
    {
        if (target == null)
            throw new NullPointerException("camera target must not be null");
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom)
    {
        return new CameraPosition(target, zoom, 0f, 0f);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CameraPosition)) return false;
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && Float.compare(zoom, other.zoom) == 0
                && Float.compare(tilt, other.tilt) == 0 && Float.compare(bearing, other.bearing) == 0;
    }

    @Override
    public int hashCode()
    {
        return ((target.hashCode() * 31 + Float.floatToIntBits(zoom)) * 31
                + Float.floatToIntBits(tilt)) * 31 + Float.floatToIntBits(bearing);
    }

    @Override
    public String toString()
    {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }
}
