// Stand-in for the Google Maps SDK's GoogleMap: keeps the markers, polylines, camera and listeners
// of one MapView, which draws them and feeds it taps, drags and pans.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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

    static final int DEFAULT_BACKGROUND = 0xffe8e4dc;

    private final MapView view;
    private final UiSettings uiSettings;
    final List<Marker> markers = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    private CameraPosition camera;
    Marker infoMarker;
    int backgroundColor = DEFAULT_BACKGROUND;
    boolean myLocationEnabled;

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
        this.camera = camera;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options, host);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Returns nothing here, while the SDK's addPolyline returns a Polyline handle through which
     * one line can later be changed or removed; in this stub a line only goes away through clear.
     */
    public void addPolyline(PolylineOptions options)
    {
        polylines.add(options);
        view.invalidate();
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
        // No permission check is made here, unlike the SDK, which throws a SecurityException when
        // the app holds neither fine nor coarse location permission.
        myLocationEnabled = enabled;
        view.refreshControls();
        view.invalidate();
    }

    /** The map draws no indoor plans. */
    public void setIndoorEnabled(boolean enabled) { }

    /** The map draws no buildings. */
    public void setBuildingsEnabled(boolean enabled) { }

    /**
     * Reads the style JSON; the colour its rule for every feature's geometry gives becomes the
     * background. Null resets the plain background. Returns false if the JSON does not parse,
     * leaving the style as it was.
     */
    public boolean setMapStyle(MapStyleOptions style)
    {
        try
        {
            int background = DEFAULT_BACKGROUND;
            JSONArray rules = new JSONArray(style != null ? style.getJson() : "[]");
            for (int i = 0; i < rules.length(); i++)
            {
                JSONObject rule = rules.getJSONObject(i);
                if (rule.has("featureType") || !"geometry".equals(rule.optString("elementType")))
                    continue;
                JSONArray stylers = rule.getJSONArray("stylers");
                for (int j = 0; j < stylers.length(); j++)
                    if (stylers.getJSONObject(j).has("color"))
                        background = Color.parseColor(stylers.getJSONObject(j).getString("color"));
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

    /** Called once, when the map has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
    {
        mapLoadedCallback = callback;
    }

    // ---- used by MapView ----

    void onLoaded()
    {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null)
            callback.onMapLoaded();
        // The camera is at rest once the map has drawn, as after any camera move.
        scheduleIdle();
    }

    /** Sets the camera and posts one camera-idle call, replacing one still queued. */
    void setCamera(CameraPosition position)
    {
        camera = position;
        view.refreshOverlay();
        scheduleIdle();
    }

    private void scheduleIdle()
    {
        view.mainHandler.removeCallbacks(idle);
        view.mainHandler.post(idle);
    }

    void onTap(float x, float y)
    {
        Marker hit = view.markerAt(x, y);
        if (hit != null)
        {
            // The listener's return value is ignored: in the SDK a false return moves the camera
            // to the marker and opens its info window, which a tap on a marker never does in this
            // stub.
            if (markerClickListener != null)
                markerClickListener.onMarkerClick(hit);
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

    /**
     * Only the end of a drag is reported; onMarkerDragStart and onMarkerDrag, which the SDK also
     * calls, are never called in this stub.
     */
    void endDrag(Marker marker)
    {
        if (markerDragListener != null)
            markerDragListener.onMarkerDragEnd(marker);
    }

    /** The adapter's whole window wins, else its contents in the map's frame; with neither, no window. */
    private void showInfoWindow(Marker marker)
    {
        // Without an adapter the SDK still shows a default window with the marker's title and
        // snippet, whereas this stub shows no window at all.
        if (!markers.contains(marker) || infoWindowAdapter == null)
            return;
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null)
        {
            View contents = infoWindowAdapter.getInfoContents(marker);
            if (contents == null)
                return;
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
}
