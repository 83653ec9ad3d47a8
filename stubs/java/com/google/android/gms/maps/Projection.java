// Stand-in for the Google Maps SDK's Projection: Web-Mercator arithmetic between LatLng and view
// pixels for one camera and view size. The world is 256 dp wide at zoom 0 and doubles per zoom
// level; bearing rotates the map about the view centre; tilt is not modelled.
package com.google.android.gms.maps;

import android.graphics.Point;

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
    private final double cos;
    private final double sin;

    Projection(CameraPosition camera, int width, int height, float density)
    {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = worldSize(camera.zoom, density);
        double bearing = Math.toRadians(camera.bearing);
        this.cos = Math.cos(bearing);
        this.sin = Math.sin(bearing);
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
        dx *= worldSize;
        double dy = (p[1] - c[1]) * worldSize;
        return new double[] {width / 2.0 + dx * cos + dy * sin, height / 2.0 - dx * sin + dy * cos};
    }

    LatLng fromScreen(double x, double y)
    {
        double sx = x - width / 2.0, sy = y - height / 2.0;
        double dx = sx * cos - sy * sin, dy = sx * sin + sy * cos;
        double[] c = unit(camera.target);
        double uy = Math.max(0.0, Math.min(1.0, c[1] + dy / worldSize));
        return fromUnit(c[0] + dx / worldSize, uy);
    }

    public Point toScreenLocation(LatLng location)
    {
        double[] p = toScreen(location);
        return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
    }

    public LatLng fromScreenLocation(Point point)
    {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion()
    {
        if (camera.bearing == 0f)
        {
            // Unrotated: west and east come straight from the view edges, so a view wider than
            // half the world still gets the right side.
            double north = fromScreen(width / 2.0, 0).latitude;
            double south = fromScreen(width / 2.0, height).latitude;
            double west, east;
            if (width >= worldSize)
            {
                west = -180.0;
                east = 179.999999;
            }
            else
            {
                west = fromScreen(0, height / 2.0).longitude;
                east = fromScreen(width, height / 2.0).longitude;
            }
            return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
        }
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(fromScreen(0, 0)).include(fromScreen(width, 0))
                .include(fromScreen(0, height)).include(fromScreen(width, height))
                .build();
        return new VisibleRegion(bounds);
    }
}
