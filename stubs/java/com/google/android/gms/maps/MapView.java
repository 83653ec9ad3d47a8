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
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class MapView extends FrameLayout
{
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final GoogleMap map;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final Button myLocationButton;
    private View infoWindow;
    private boolean ready;
    private boolean laidOut;
    private boolean loadNotified;
    private Marker dragging;

    /** Without a camera in the options the map opens on the whole world. */
    public MapView(Context context, GoogleMapOptions options)
    {
        super(context);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        map = new GoogleMap(this, options.camera != null ? options.camera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0));

        // Single taps, one-finger pans and long-press drags are the only gestures handled; the
        // SDK's pinch and double-tap zoom, rotation and tilt gestures do nothing on this view.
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
                map.moveCamera(CameraUpdateFactory.scrollBy(dx, dy));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && marker.isDraggable())
                    dragging = marker;
            }
        });

        int margin = Math.round(12 * density);
        if (options.zoomControlsEnabled)
        {
            LinearLayout zoomControls = new LinearLayout(context);
            zoomControls.setOrientation(LinearLayout.VERTICAL);
            zoomControls.addView(controlButton("+", v -> zoomBy(1f)));
            zoomControls.addView(controlButton("\u2212", v -> zoomBy(-1f)));
            LayoutParams zoomParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END);
            zoomParams.setMargins(margin, margin, margin, margin);
            addView(zoomControls, zoomParams);
        }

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

    // The app keeps the camera itself (MapFragment writes it to a file and passes it in the
    // options), and drawing does not depend on these lifecycle steps, so they have nothing to do.
    public void onCreate(Bundle savedInstanceState) { }

    public void onSaveInstanceState(Bundle outState) { }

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
        // The stroke is fixed at 4 dp for every line; unlike the SDK, the width set in the
        // PolylineOptions is not read, only the points and colour.
        paint.setStrokeWidth(4 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (PolylineOptions line : map.polylines)
        {
            List<LatLng> points = line.getPoints();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++)
            {
                double[] p = projection.toScreen(points.get(i));
                if (i == 0) path.moveTo((float) p[0], (float) p[1]);
                else path.lineTo((float) p[0], (float) p[1]);
            }
            paint.setColor(line.getColor());
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers)
        {
            double[] p = projection.toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon();
            canvas.drawBitmap(icon, (float) p[0] - icon.getWidth() / 2f, (float) p[1] - icon.getHeight(), paint);
        }

        // The dot is read from the last known fix only when the view redraws, so it does not move
        // on its own as the SDK's my-location layer does with live updates.
        Location location = map.myLocationEnabled ? lastKnownLocation() : null;
        if (location != null)
        {
            double[] p = projection.toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
            paint.setColor(Color.BLUE);
            canvas.drawCircle((float) p[0], (float) p[1], 6 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        // After a long press the detector sends no more scrolls, so a drag follows the finger here.
        if (dragging != null && action == MotionEvent.ACTION_MOVE)
            dragging.setPosition(map.getProjection().fromScreen(event.getX(), event.getY()));
        else
            gestures.onTouchEvent(event);
        if (dragging != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
        {
            map.endDrag(dragging);
            dragging = null;
        }
        return true;
    }

    // ---- used by GoogleMap ----

    /** The top-most marker whose icon (standing on its point) covers the given one, or null. */
    Marker markerAt(float x, float y)
    {
        Projection projection = map.getProjection();
        for (int i = map.markers.size() - 1; i >= 0; i--)
        {
            Marker marker = map.markers.get(i);
            double[] p = projection.toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon();
            if (Math.abs(x - p[0]) <= icon.getWidth() / 2.0 && y >= p[1] - icon.getHeight() && y <= p[1])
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
        myLocationButton.setVisibility(map.myLocationEnabled && map.getUiSettings().myLocationButtonEnabled ? VISIBLE : GONE);
    }

    void setInfoWindow(View window)
    {
        if (infoWindow != null)
            removeView(infoWindow);
        infoWindow = window;
        if (window != null)
        {
            window.setOnClickListener(v -> map.onInfoWindowClick());
            // The window is a live child view, so clickable views inside it take their own
            // touches; the SDK draws an info window as a still image and reports only a click on
            // the whole window.
            addView(window, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** The info window frame: a white rounded box around the contents. */
    View frameInfoContents(View contents)
    {
        FrameLayout frame = new FrameLayout(getContext());
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * density);
        frame.setBackground(background);
        int padding = Math.round(8 * density);
        frame.setPadding(padding, padding, padding, padding);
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
        int top = (int) Math.round(p[1] - marker.getIcon().getHeight() - height);
        infoWindow.layout(left, top, left + width, top + height);
    }

    private Button controlButton(String label, View.OnClickListener onClick)
    {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(onClick);
        return button;
    }

    /**
     * The camera jumps at once, while the SDK's zoom buttons animate the change.
     */
    private void zoomBy(float delta)
    {
        CameraPosition camera = map.getCameraPosition();
        map.setCamera(CameraPosition.fromLatLngZoom(camera.target, camera.zoom + delta));
    }

    private void goToMyLocation()
    {
        Location location = lastKnownLocation();
        if (location != null)
            map.setCamera(CameraPosition.fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                    map.getCameraPosition().zoom));
    }

    private Location lastKnownLocation()
    {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
