// Stand-in for the Google Maps SDK's Projection: Web-Mercator arithmetic between LatLng and view
// pixels for one camera and view size. The world is 256 dp wide at zoom 0 and doubles per zoom
// level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
    /** The latitude where the square Mercator world ends. */
    static final double MAX_LATITUDE = 85.05112877980659;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density)
    {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = worldSize(camera.zoom, density);
    }

    /** Width of the whole world in pixels at the given zoom. */
    static double worldSize(double zoom, float density)
    {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** The point as {x, y} fractions of the world, x growing east from -180, y south from the top. */
    static double[] unit(LatLng point)
    {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.latitude));
        double s = Math.sin(Math.toRadians(lat));
        return new double[] {(point.longitude + 180.0) / 360.0, 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)};
    }

    static LatLng fromUnit(double x, double y)
    {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360.0 - 180.0);
    }

    /** Screen position {x, y} in pixels, taking the shorter way round the world. */
    double[] toScreen(LatLng point)
    {
        double[] c = unit(camera.target), p = unit(point);
        double dx = p[0] - c[0];
        dx -= Math.rint(dx);
        return new double[] {width / 2.0 + dx * worldSize, height / 2.0 + (p[1] - c[1]) * worldSize};
    }

    LatLng fromScreen(double x, double y)
    {
        double[] c = unit(camera.target);
        double uy = Math.max(0.0, Math.min(1.0, c[1] + (y - height / 2.0) / worldSize));
        return fromUnit(c[0] + (x - width / 2.0) / worldSize, uy);
    }

    /** The box between the view's top-left and bottom-right corners. */
    public VisibleRegion getVisibleRegion()
    {
        LatLng topLeft = fromScreen(0, 0), bottomRight = fromScreen(width, height);
        return new VisibleRegion(new LatLngBounds(new LatLng(bottomRight.latitude, topLeft.longitude),
                new LatLng(topLeft.latitude, bottomRight.longitude)));
    }
}
