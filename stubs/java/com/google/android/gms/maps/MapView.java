// Stand-in for the Google Maps SDK's MapView: a FrameLayout that draws its GoogleMap's polylines
// and markers as plain shapes over a flat background, through a Web-Mercator projection of the
// camera. No tiles are drawn. Taps, long-press drags and pans go to the map's listeners; the info
// window and the zoom / my-location buttons are real child views.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.RoundCap;

import java.util.List;

public class MapView extends FrameLayout
{
    private static final String STATE_KEY = "MapViewBundleKey";

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** True between a touch going down on the map and going up; camera-idle waits for the end. */
    boolean touching;
    /** Set when the camera moved during the current touch, so idle is reported when it ends. */
    boolean movedWhileTouching;

    private final GoogleMap map;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final LinearLayout zoomControls;
    private final Button myLocationButton;
    private View infoWindow;
    private boolean ready;
    private boolean laidOut;
    private boolean loadNotified;
    private Marker dragging;

    public MapView(Context context, GoogleMapOptions options)
    {
        super(context);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        CameraPosition camera = options != null && options.getCamera() != null
                ? options.getCamera() : new CameraPosition(new LatLng(0, 0), GoogleMap.MIN_ZOOM, 0f, 0f);
        map = new GoogleMap(this, camera);
        if (options != null && options.getZoomControlsEnabled() != null)
            map.getUiSettings().zoomControlsEnabled = options.getZoomControlsEnabled();
        if (options != null && options.getCompassEnabled() != null)
            map.getUiSettings().compassEnabled = options.getCompassEnabled();

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                map.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
            {
                map.panBy(dx, dy);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && marker.isDraggable())
                {
                    dragging = marker;
                    map.startDrag(marker);
                }
            }
        });

        int margin = Math.round(12 * density);
        zoomControls = new LinearLayout(context);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(controlButton("+", v -> map.zoomBy(1f)));
        zoomControls.addView(controlButton("\u2212", v -> map.zoomBy(-1f)));
        LayoutParams zoomParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        zoomParams.setMargins(margin, margin, margin, margin);
        addView(zoomControls, zoomParams);

        myLocationButton = controlButton("\u25ce", v -> goToMyLocation());
        LayoutParams locationParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        locationParams.setMargins(margin, margin, margin, margin);
        addView(myLocationButton, locationParams);
        refreshControls();
    }

    /** Hands the map over on the main thread, once this call has returned. */
    public void getMapAsync(OnMapReadyCallback callback)
    {
        mainHandler.post(() -> {
            ready = true;
            callback.onMapReady(map);
            notifyLoadedWhenReady();
        });
    }

    /** Restores the camera saved by onSaveInstanceState, if the bundle holds one. */
    public void onCreate(Bundle savedInstanceState)
    {
        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(STATE_KEY) : null;
        if (state != null)
            map.setCamera(new CameraPosition(new LatLng(state.getDouble("latitude"), state.getDouble("longitude")),
                    state.getFloat("zoom"), state.getFloat("tilt"), state.getFloat("bearing")));
    }

    public void onSaveInstanceState(Bundle outState)
    {
        CameraPosition camera = map.getCameraPosition();
        Bundle state = new Bundle();
        state.putDouble("latitude", camera.target.latitude);
        state.putDouble("longitude", camera.target.longitude);
        state.putFloat("zoom", camera.zoom);
        state.putFloat("tilt", camera.tilt);
        state.putFloat("bearing", camera.bearing);
        outState.putBundle(STATE_KEY, state);
    }

    // Drawing does not depend on these lifecycle steps, so they have nothing to do.
    public void onStart() { }

    public void onResume() { }

    public void onPause() { }

    public void onStop() { }

    public void onLowMemory() { }

    /** Drops callbacks still queued for this view (map hand-over, camera idle, load). */
    public void onDestroy()
    {
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        placeInfoWindow();
        laidOut = true;
        notifyLoadedWhenReady();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(map.backgroundColor);
        Projection projection = map.getProjection();

        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines)
        {
            List<LatLng> points = line.getPoints();
            if (points.size() < 2)
                continue;
            Path path = new Path();
            for (int i = 0; i < points.size(); i++)
            {
                double[] p = projection.toScreen(points.get(i));
                if (i == 0) path.moveTo((float) p[0], (float) p[1]);
                else path.lineTo((float) p[0], (float) p[1]);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            paint.setStrokeCap(line.getStartCap() instanceof RoundCap || line.getEndCap() instanceof RoundCap
                    ? Paint.Cap.ROUND : Paint.Cap.BUTT);
            paint.setStrokeJoin(line.getJointType() == 2 ? Paint.Join.ROUND
                    : line.getJointType() == 1 ? Paint.Join.BEVEL : Paint.Join.MITER);
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers)
        {
            double[] p = projection.toScreen(marker.getPosition());
            float x = (float) p[0], y = (float) p[1];
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (icon != null)
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), paint);
            else
                drawDefaultPin(canvas, x, y);
        }

        if (map.myLocationEnabled)
        {
            Location location = lastKnownLocation();
            if (location != null)
            {
                double[] p = projection.toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
                paint.setColor(Color.WHITE);
                canvas.drawCircle((float) p[0], (float) p[1], 8 * density, paint);
                paint.setColor(0xff4285f4);
                canvas.drawCircle((float) p[0], (float) p[1], 6 * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            touching = true;
            movedWhileTouching = false;
        }
        // After a long press the detector sends no more scrolls, so a drag follows the finger here.
        if (dragging != null && action == MotionEvent.ACTION_MOVE)
            map.drag(dragging, map.getProjection().fromScreen(event.getX(), event.getY()));
        else
            gestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            touching = false;
            if (dragging != null)
            {
                map.endDrag(dragging);
                dragging = null;
            }
            if (movedWhileTouching)
                map.scheduleIdle();
        }
        return true;
    }

    // ---- used by GoogleMap ----

    /** The top-most marker whose icon (anchored bottom-centre) covers the point, or null. */
    Marker markerAt(float x, float y)
    {
        Projection projection = map.getProjection();
        for (int i = map.markers.size() - 1; i >= 0; i--)
        {
            Marker marker = map.markers.get(i);
            double[] p = projection.toScreen(marker.getPosition());
            float[] size = iconSize(marker);
            if (x >= p[0] - size[0] / 2 && x <= p[0] + size[0] / 2 && y >= p[1] - size[1] && y <= p[1])
                return marker;
        }
        return null;
    }

    /** Moves the info window with its marker and redraws. */
    void refreshOverlay()
    {
        placeInfoWindow();
        invalidate();
    }

    void refreshControls()
    {
        UiSettings ui = map.getUiSettings();
        zoomControls.setVisibility(ui.zoomControlsEnabled ? VISIBLE : GONE);
        myLocationButton.setVisibility(map.myLocationEnabled && ui.myLocationButtonEnabled ? VISIBLE : GONE);
    }

    void setInfoWindow(View window)
    {
        if (infoWindow != null)
            removeView(infoWindow);
        infoWindow = window;
        if (window != null)
        {
            if (window.getParent() instanceof ViewGroup)
                ((ViewGroup) window.getParent()).removeView(window);
            window.setOnClickListener(v -> map.onInfoWindowClick());
            addView(window, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** The default info window frame: a white rounded box around the contents. */
    View frameInfoContents(View contents)
    {
        FrameLayout frame = new FrameLayout(getContext());
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * density);
        frame.setBackground(background);
        int padding = Math.round(8 * density);
        frame.setPadding(padding, padding, padding, padding);
        if (contents.getParent() instanceof ViewGroup)
            ((ViewGroup) contents.getParent()).removeView(contents);
        frame.addView(contents);
        return frame;
    }

    // ---- internals ----

    private void notifyLoadedWhenReady()
    {
        if (ready && laidOut && !loadNotified)
        {
            loadNotified = true;
            mainHandler.post(map::onLoaded);
        }
    }

    private void placeInfoWindow()
    {
        Marker marker = map.infoMarker;
        if (infoWindow == null || marker == null)
            return;
        double[] p = map.getProjection().toScreen(marker.getPosition());
        int width = infoWindow.getMeasuredWidth(), height = infoWindow.getMeasuredHeight();
        int left = (int) Math.round(p[0] - width / 2.0);
        int top = (int) Math.round(p[1] - iconSize(marker)[1] - height);
        infoWindow.layout(left, top, left + width, top + height);
    }

    private float[] iconSize(Marker marker)
    {
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        return icon != null ? new float[] {icon.getWidth(), icon.getHeight()} : new float[] {20 * density, 30 * density};
    }

    private void drawDefaultPin(Canvas canvas, float x, float y)
    {
        float radius = 10 * density, centreY = y - 20 * density;
        Path point = new Path();
        point.moveTo(x, y);
        point.lineTo(x - radius * 0.8f, centreY + radius * 0.6f);
        point.lineTo(x + radius * 0.8f, centreY + radius * 0.6f);
        point.close();
        paint.setColor(0xffea4335);
        canvas.drawPath(point, paint);
        canvas.drawCircle(x, centreY, radius, paint);
        paint.setColor(0xff8b1a10);
        canvas.drawCircle(x, centreY, radius / 3, paint);
    }

    private Button controlButton(String label, View.OnClickListener onClick)
    {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(onClick);
        return button;
    }

    private void goToMyLocation()
    {
        Location location = lastKnownLocation();
        if (location == null)
            return;
        CameraPosition camera = map.getCameraPosition();
        map.setCamera(new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),
                camera.zoom, camera.tilt, camera.bearing));
    }

    private Location lastKnownLocation()
    {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return null;
        try
        {
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        catch (SecurityException | IllegalArgumentException e)
        {
            return null;
        }
    }
}
