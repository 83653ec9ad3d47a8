// Stand-in for the Google Maps SDK's CameraUpdateFactory: builds camera moves. Bounds are fitted
// with Web-Mercator arithmetic, so the zoom is the largest at which they fit inside the padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    /** Bounds of a single point have no size to fit; they are shown at this zoom. */
    private static final double CLOSEST_FIT = 18;

    private CameraUpdateFactory() { }

    public static CameraUpdate newCameraPosition(CameraPosition position)
    {
        return new CameraUpdate((current, width, height, density) -> position);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
    {
        return new CameraUpdate((current, width, height, density) -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    /** Moves the camera by the given pixels; positive x looks further east, positive y further south. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel)
    {
        return new CameraUpdate((current, width, height, density) -> CameraPosition.fromLatLngZoom(
                new Projection(current, width, height, density).fromScreen(width / 2.0 + xPixel, height / 2.0 + yPixel),
                current.zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
    {
        return new CameraUpdate((current, width, height, density) -> {
            double[] sw = Projection.unit(bounds.southwest), ne = Projection.unit(bounds.northeast);
            double spanX = (ne[0] - sw[0]) * Projection.worldSize(0, density);
            double spanY = (sw[1] - ne[1]) * Projection.worldSize(0, density);
            double roomX = Math.max(1, width - 2 * padding), roomY = Math.max(1, height - 2 * padding);
            // log2(room / span) is the zoom at which the span fills the room; a zero span gives
            // infinity, hence the cap.
            double zoom = Math.min(Math.log(roomX / spanX), Math.log(roomY / spanY)) / Math.log(2);
            LatLng target = Projection.fromUnit((sw[0] + ne[0]) / 2.0, (sw[1] + ne[1]) / 2.0);
            return CameraPosition.fromLatLngZoom(target, (float) Math.min(zoom, CLOSEST_FIT));
        });
    }
}
