// Stand-in for the Google Maps SDK's CameraUpdateFactory: builds camera moves. Bounds are fitted
// with Web-Mercator arithmetic, so the zoom is the largest at which they fit inside the padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory() { }

    public static CameraUpdate newCameraPosition(CameraPosition position)
    {
        return new CameraUpdate((current, width, height, density) -> position);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
    {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    /** Moves the camera by the given pixels; positive x looks further east, positive y further south. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel)
    {
        return new CameraUpdate((current, width, height, density) -> {
            LatLng target = new Projection(current, width, height, density)
                    .fromScreen(width / 2.0 + xPixel, height / 2.0 + yPixel);
            return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
        });
    }

    /** Bearing and tilt go back to 0, as the bounds are fitted to an upright map. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
    {
        return new CameraUpdate((current, width, height, density) -> {
            double[] sw = Projection.unit(bounds.southwest), ne = Projection.unit(bounds.northeast);
            double west = sw[0], east = ne[0];
            if (east < west) east += 1.0;
            double spanX = (east - west) * Projection.worldSize(0, density);
            double spanY = (sw[1] - ne[1]) * Projection.worldSize(0, density);
            double roomX = Math.max(1, width - 2 * padding), roomY = Math.max(1, height - 2 * padding);
            // log2(room / span) is the zoom at which the span fills the room; a zero span gives
            // infinity, which the map clamps to its maximum zoom.
            double zoom = Math.min(Math.log(roomX / spanX), Math.log(roomY / spanY)) / Math.log(2);
            LatLng target = Projection.fromUnit((west + east) / 2.0, (sw[1] + ne[1]) / 2.0);
            return new CameraPosition(target, (float) Math.min(zoom, GoogleMap.MAX_ZOOM), 0f, 0f);
        });
    }
}
