// Stand-in for the Google Maps SDK's GoogleMap: keeps the markers, polylines, camera and listeners
// of one MapView, which draws them and feeds it taps, drags and pans.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener
    {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener
    {
        /** Returning true stops the default of showing the info window and centring on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback
    {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerDragListener
    {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    static final int DEFAULT_BACKGROUND = 0xffe8e4dc;

    private final MapView view;
    private final UiSettings uiSettings;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera;
    Marker infoMarker;
    int backgroundColor = DEFAULT_BACKGROUND;
    boolean myLocationEnabled;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;
    private boolean loaded;

    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerDragListener markerDragListener;

    private final Runnable idle = () -> {
        if (cameraIdleListener != null)
            cameraIdleListener.onCameraIdle();
    };

    private final Marker.Host host = new Marker.Host()
    {
        @Override
        public void onMarkerChanged(Marker marker)
        {
            view.refreshOverlay();
        }

        @Override
        public void onMarkerRemoved(Marker marker)
        {
            markers.remove(marker);
            if (marker == infoMarker)
                hideInfoWindow();
            view.invalidate();
        }

        @Override
        public void onShowInfoWindow(Marker marker)
        {
            showInfoWindow(marker);
        }
    };

    GoogleMap(MapView view, CameraPosition camera)
    {
        this.view = view;
        this.uiSettings = new UiSettings(view);
        this.camera = clampZoom(camera);
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options, host);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline line = new Polyline(options);
        polylines.add(line);
        view.invalidate();
        return line;
    }

    /** Removes every marker and polyline; the camera and listeners stay. */
    public void clear()
    {
        markers.clear();
        polylines.clear();
        hideInfoWindow();
        view.invalidate();
    }

    public CameraPosition getCameraPosition()
    {
        return camera;
    }

    public Projection getProjection()
    {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    public void moveCamera(CameraUpdate update)
    {
        setCamera(update.move.apply(camera, view.getWidth(), view.getHeight(), density()));
    }

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        if (enabled && !hasLocationPermission(view.getContext()))
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
        view.refreshControls();
        view.invalidate();
    }

    public boolean setIndoorEnabled(boolean enabled)
    {
        indoorEnabled = enabled;
        return true;
    }

    public void setBuildingsEnabled(boolean enabled)
    {
        buildingsEnabled = enabled;
    }

    /**
     * Reads the style JSON; the colour given to the landscape (or to every feature) geometry
     * becomes the background. Null resets the default style. Returns false if the JSON does not
     * parse, leaving the style as it was.
     */
    public boolean setMapStyle(MapStyleOptions style)
    {
        if (style == null)
        {
            backgroundColor = DEFAULT_BACKGROUND;
            view.invalidate();
            return true;
        }
        try
        {
            JSONArray rules = new JSONArray(style.getJson());
            int background = DEFAULT_BACKGROUND;
            for (int i = 0; i < rules.length(); i++)
            {
                JSONObject rule = rules.getJSONObject(i);
                String feature = rule.optString("featureType", "all");
                String element = rule.optString("elementType", "all");
                if (!(feature.equals("all") || feature.startsWith("landscape"))
                        || !(element.equals("all") || element.startsWith("geometry")))
                    continue;
                JSONArray stylers = rule.optJSONArray("stylers");
                for (int j = 0; stylers != null && j < stylers.length(); j++)
                {
                    JSONObject styler = stylers.getJSONObject(j);
                    if (styler.has("color"))
                        background = Color.parseColor(styler.getString("color"));
                }
            }
            backgroundColor = background;
            view.invalidate();
            return true;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            return false;
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDragListener = listener; }

    /** Called once, when the map has been laid out; straight away (posted) if that has happened. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
    {
        mapLoadedCallback = callback;
        if (loaded && callback != null)
            view.mainHandler.post(this::onLoaded);
    }

    // ---- used by MapView ----

    void onLoaded()
    {
        loaded = true;
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null)
            callback.onMapLoaded();
        // The camera is at rest once the map has drawn, as after any camera move.
        scheduleIdle();
    }

    /** Sets the camera and, unless a gesture is still going on, posts one camera-idle call. */
    void setCamera(CameraPosition position)
    {
        camera = clampZoom(position);
        view.refreshOverlay();
        if (view.touching)
            view.movedWhileTouching = true;
        else
            scheduleIdle();
    }

    void scheduleIdle()
    {
        view.mainHandler.removeCallbacks(idle);
        view.mainHandler.post(idle);
    }

    void panBy(float dx, float dy)
    {
        moveCamera(CameraUpdateFactory.scrollBy(dx, dy));
    }

    void zoomBy(float delta)
    {
        setCamera(new CameraPosition(camera.target, camera.zoom + delta, camera.tilt, camera.bearing));
    }

    void onTap(float x, float y)
    {
        Marker hit = view.markerAt(x, y);
        if (hit != null)
        {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit))
            {
                showInfoWindow(hit);
                setCamera(new CameraPosition(hit.getPosition(), camera.zoom, camera.tilt, camera.bearing));
            }
            return;
        }
        hideInfoWindow();
        if (mapClickListener != null)
            mapClickListener.onMapClick(getProjection().fromScreen(x, y));
    }

    void onInfoWindowClick()
    {
        if (infoMarker != null && infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(infoMarker);
    }

    void startDrag(Marker marker)
    {
        if (markerDragListener != null)
            markerDragListener.onMarkerDragStart(marker);
    }

    void drag(Marker marker, LatLng position)
    {
        marker.setPosition(position);
        if (markerDragListener != null)
            markerDragListener.onMarkerDrag(marker);
    }

    void endDrag(Marker marker)
    {
        if (markerDragListener != null)
            markerDragListener.onMarkerDragEnd(marker);
    }

    /**
     * The adapter's whole window wins, then its contents in the default frame, then the title.
     * A marker with none of these gets no window.
     */
    private void showInfoWindow(Marker marker)
    {
        if (!markers.contains(marker))
            return;
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null)
        {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null)
            {
                if (marker.getTitle() == null)
                    return;
                TextView title = new TextView(view.getContext());
                title.setTextColor(Color.BLACK);
                title.setText(marker.getTitle());
                contents = title;
            }
            window = view.frameInfoContents(contents);
        }
        infoMarker = marker;
        view.setInfoWindow(window);
    }

    private void hideInfoWindow()
    {
        if (infoMarker == null)
            return;
        infoMarker = null;
        view.setInfoWindow(null);
    }

    private float density()
    {
        return view.getResources().getDisplayMetrics().density;
    }

    private static CameraPosition clampZoom(CameraPosition position)
    {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        return zoom == position.zoom ? position
                : new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    private static boolean hasLocationPermission(Context context)
    {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
