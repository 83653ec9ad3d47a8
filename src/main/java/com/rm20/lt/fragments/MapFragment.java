/*
 * Puts database points on a Google map as markers and moves the camera to fit or centre them.
 * Points come from three places: a single point or a list from callers, a saved MapData with
 * polylines, or a background query over the visible region that runs only when no explicit points
 * are shown and the zoom is at least 15. The camera is written to a JSON file when the view is
 * destroyed and read back when the map is next created. Taps on markers open points through the
 * activity, and dragged PLACE markers are saved back through preferences. A nested adapter edits
 * the point-type filter held in preferences.
 */
package com.rm20.lt.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rm20.lt.AppUtils;
import com.rm20.lt.BoundsBuilder;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.Markers;
import com.rm20.lt.MapData;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.toson.londontransportfree.R;

import com.google.android.gms.tasks.Task;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows points on a map. Calls that arrive before the map is ready are stored as pending state and
 * replayed once onMapLoaded() runs. Viewport query results come back through accept().
 */
public class MapFragment extends BaseDialogFragment implements LocationInputFragment.PointListener, Consumer<List<DBPoint>>, OnMapReadyCallback,
        GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.InfoWindowAdapter, GoogleMap.OnMarkerDragListener {
    // ids of markers to drop when the existing map view is reused
    public static final List<String> pendingRemovals = new ArrayList<>();
    /**
     * Keyed by naptanId. addMarker uses it to skip points that are already drawn, and
     * removePending uses it to find markers to remove. clearMap empties it together with the map.
     */
    private final HashMap<String, Marker> markersById;
    /**
     * Created the first time the camera goes idle below zoom 15 and never reset, so the hint
     * appears at most once per fragment instance.
     */
    private Toast toast;
    /**
     * Right-hand filter drawer, opened and closed by the miFilter menu item.
     */
    private DrawerLayout drawerLayout;
    /**
     * Kept after the first inflation so that onCreateView can return the same view, and with it
     * the same MapView, when the view is recreated.
     */
    private View rootView;
    private MapView mapView;
    /**
     * Assigned in onMapReady. Most lifecycle forwards to mapView check both this and mapView.
     */
    private GoogleMap map;
    /**
     * In-flight viewport query. While it is not disposed, fetchPointsIn returns without starting
     * another.
     */
    private Disposable subscription;
    /**
     * True when the shown points came from an explicit list or state. While it is set, onCameraIdle() does
     * not query the viewport.
     */
    private boolean pointsLoaded = false;
    /**
     * Set in onMapLoaded() and cleared in onDestroyView. While it is false, showPoint, resetMap and
     * restoreState only record pending values.
     */
    private boolean mapLoaded = false;
    /**
     * Captured in onDestroyView. onMapLoaded replays it only when no point, state or list is
     * pending.
     */
    private CameraPosition savedCameraPosition = null;
    /**
     * The three pending values are written together by applyState. onMapLoaded replays them with
     * priority point, then state, then list.
     */
    private DBPoint pendingPoint = null;
    private List<DBPoint> pendingPoints = null;
    private MapData pendingState = null;
    /**
     * Set in onViewCreated under the app files directory. onDestroyView writes the camera here,
     * and applyInitialCamera reads it. If the file exists, onMapReady also skips moving to the
     * current location.
     */
    private File cameraStateFile;

    public MapFragment() {
        new Handler();
        // The marker map lives as long as the fragment instance, not the view, so it survives the
        // reuse path in onViewCreated.
        markersById = new HashMap<>();
    }

    /**
     * Picks the starting camera. A readable saved file wins and returns early. An unreadable file
     * is deleted and the last known location is used instead. With no file and no location, a
     * fixed default coordinate is used. Points use zoom 16. Any exception from the location
     * tracker is logged and leaves the options unchanged.
     */
    private void applyInitialCamera(GoogleMapOptions options) {
        try{
            final Location lastLocation = activity.locationTracker.getLastLocation();
            LatLng camera = lastLocation != null ?
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())
                    : null;

            if (cameraStateFile.exists()) {
                try {
                    // The file holds a CameraPosition serialised as JSON by onDestroyView.
                    options.camera(AppUtils.loadJsonFile(cameraStateFile, CameraPosition.class));
                    return;
                } catch (Exception ex) {
                    Logger.logDebug("Unable to restore LCP");
                    // Deleting the file means the next creation does not fail on the same content
                    // again.
                    cameraStateFile.delete();
                }
            } else if (camera == null) {
                // This fallback is reached only when no file exists. After a failed read with no
                // location, camera stays null and the options keep the map's own default camera.
                camera = new LatLng(51.507406, -0.127673);
            }

            if (camera != null) {
                options.camera(CameraPosition.fromLatLngZoom(camera, 16f));
            }
        } catch (Exception ex) {
            Logger.logError("resetLocation", ex);
        }
    }

    /**
     * Null bounds are ignored. That covers boundsOf called without measuring and empty lists.
     * Callers reach this only after mapLoaded is set, which matters because a bounds update with
     * padding needs a laid-out map.
     */
    private void moveToBounds(LatLngBounds bounds) {
        if (bounds == null) {
            return;
        }

        // Converts 60dp to pixels. For example, at density 2.0 the padding is 120 px and the
        // scroll below is -60 px.
        int offset = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 60, LTApp.displayMetrics));

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, offset));

        // scroll up by half the padding
        map.moveCamera(CameraUpdateFactory.scrollBy(0, -offset / 2));
    }

    private CameraUpdate cameraUpdateAt(double latitude, double longitude) {
        return cameraUpdateFor(new LatLng(latitude, longitude));
    }

    /**
     * Zoom 16 matches the initial camera and is above the zoom-15 threshold in onCameraIdle, so
     * centring on a point allows the viewport query.
     */
    private CameraUpdate cameraUpdateFor(LatLng position) {
        return CameraUpdateFactory.newLatLngZoom(position, 16f);
    }

    private void moveCamera(double latitude, double longitude) {
        map.moveCamera(cameraUpdateAt(latitude, longitude));
    }

    /**
     * Points whose type value is negative are never drawn. A duplicate id returns before the
     * builder sees it, so measured bounds cover only markers added by this call.
     */
    private void addMarker(DBPoint point, BoundsBuilder builder) {
        if (point.type.getNumVal() < 0 || markersById.containsKey(point.naptanId))
            return;

        final Marker marker = getOrCreateMarker(point);

        if (builder != null)
            builder.include(marker.getPosition());
    }

    /**
     * State points take priority over the list argument. pointsLoaded becomes true exactly when a
     * list ends up pending. With all arguments null, as clearMap passes, every pending value is
     * wiped and pointsLoaded is false.
     */
    private void applyState(DBPoint selected, List<DBPoint> points, MapData state) {
        pendingPoint = selected;
        if (state != null)
            pendingPoints = state.points != null ? state.points : points;
        else
            pendingPoints = points;
        pendingState = state;

        pointsLoaded = pendingPoints != null;
    }

    /**
     * The query runs on the io scheduler. Its list is delivered on the main thread to accept(),
     * and errors go to Logger.errorHandler.
     */
    private void fetchPointsIn(LatLngBounds bounds) {
        if (subscription != null && !subscription.isDisposed())
            return;

        // Arguments are passed as south latitude, north latitude, east longitude, west longitude.
        Single<List<DBPoint>> query = AppUtils.queryPointsInBounds(activity.database, 
                bounds.southwest.latitude,
                bounds.northeast.latitude,
                bounds.northeast.longitude, 
                bounds.southwest.longitude);
        // Every type is filtered out: there is nothing to load.
        if (query == null)
            return;
        subscription = query
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this, Logger.errorHandler);
    }

    /**
     * The marker tag holds the DBPoint, which the click, info-window and drag handlers cast back.
     * Only PLACE markers are draggable, matching the type check in onMarkerDragEnd.
     */
    private Marker getOrCreateMarker(DBPoint point) {
        if (!markersById.containsKey(point.naptanId)) {
            final LatLng latLng = new LatLng(point.latitude, point.longitude);
            final Marker marker = map.addMarker(new MarkerOptions()
                    .position(latLng).title(point.naptanId).icon(Markers.getMapIcon(point))
                    .draggable(point.type == DBPointType.PLACE));
            marker.setTag(point);

            markersById.put(point.naptanId, marker);
            return marker;
        } else {
            return markersById.get(point.naptanId);
        }
    }

    /**
     * Does nothing for a null point or before the map has loaded.
     */
    private void centerOn(DBPoint point) {
        if (point != null && isMapLoaded()) {
            moveCamera(point.latitude, point.longitude);
        }
    }

    /**
     * When showInfoOnClick is set from a restored state, a tap only opens the info window.
     * Otherwise, transient PLACE and GPLACE points are opened by object and other points by id. A
     * point that is neither and has an empty id does nothing.
     */
    private void handleMarkerClick(Marker marker) {
        DBPoint point = (DBPoint) marker.getTag();

        if (showInfoOnClick) {
            marker.showInfoWindow();
        } else {
            if ((point.type == DBPointType.PLACE || point.type == DBPointType.GPLACE) && point.isTransient) {
                activity.openPoint(point);
            } else if (!TextUtils.isEmpty(point.naptanId)) {
                activity.openPointById(point.naptanId);
            }
        }
    }

    private void moveToCurrentLocation() {
        try {
            final Task<android.location.Location> task = activity.locationTracker.getLocationStream();
            if (task != null) {

                // The listener is registered with the activity, so the Tasks API drops it when the
                // activity stops. On success with a non-null result, the map moves to that
                // location at zoom 16.
                task.addOnCompleteListener(activity, completed -> {
                    if (completed != null && completed.isSuccessful()) {
                        Location loc = completed.getResult();
                        if (loc != null)
                            map.moveCamera(cameraUpdateAt(loc.getLatitude(), loc.getLongitude()));
                    }
                });
            }
        } catch (Exception ex) {
            Logger.logError("goCurrent", ex);
        }
    }

    /**
     * Removes each listed id from both the map and markersById. The static list itself is not
     * cleared here.
     */
    private void removePending() {
        if (pendingRemovals == null || pendingRemovals.isEmpty())
            return;

        for (final String id : pendingRemovals) {
            final Marker marker = markersById.remove(id);
            if (marker != null)
                marker.remove();
        }
    }

    private boolean isMapLoaded() {
        return mapLoaded;
    }

    /**
     * Called by the map callback and also directly from onViewCreated when the view is reused. The
     * my-location layer and button are turned on only when location permission is held.
     */
    @Override
    public void onMapLoaded() {
        Logger.logDebug("Map loaded");
        mapLoaded = true;
        if (LTApp.hasLocationPermission()) {
            map.setMyLocationEnabled(true);

            map.getUiSettings().setMyLocationButtonEnabled(true);
        }

        if (pendingPoint != null) {
            // Each replay method now sees mapLoaded as true and draws directly instead of
            // recording again.
            showPoint(pendingPoint);
        } else if (pendingState != null) {
            restoreState(pendingState);
        } else if (pendingPoints != null) {
            resetMap(pendingPoints);
        } else if (savedCameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(savedCameraPosition));
        }

        // Cleared after the replay so that a later onMapLoaded(), for example on a reused view, does not
        // repeat the same action.
        pendingState = null;
        pendingPoints = null;
        pendingPoint = null;
        savedCameraPosition = null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Every listener is registered on this fragment, so map events route back into the methods
        // below.
        googleMap.setOnMapClickListener(this);
        googleMap.setIndoorEnabled(false);
        googleMap.setBuildingsEnabled(false);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setInfoWindowAdapter(this);
        googleMap.setOnMarkerDragListener(this);
        map = googleMap;
        // A restored camera, or a point, list or state waiting to be shown, keeps its place.
        if (!cameraStateFile.exists() && pendingPoint == null && pendingPoints == null && pendingState == null)
            moveToCurrentLocation();
        map.setOnCameraIdleListener(this);
        applyMapStyle();
    }

    /**
     * A tap on empty map opens a new point built from the tapped coordinate.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        activity.openPoint(new DBPoint(latLng));
    }

    /**
     * Before load, only the state is recorded. After load, the map is cleared, the saved polylines
     * are redrawn, the points are added without measuring, and the camera goes to the bounds
     * stored in the state.
     */
    public void restoreState(MapData state) {
        if (!isMapLoaded()) {
            applyState(null, null, state);
            return;
        }

        clearMap();

        if (state != null) {
            // This decides whether marker taps only open info windows (see handleMarkerClick).
            showInfoOnClick = state.loaded;
            // Set so that onCameraIdle() below skips the viewport query.
            pointsLoaded = true;

            for (PolylineOptions poly: state.markers) {
                map.addPolyline(poly);
            }

            List<DBPoint> points = state.points == null ? pendingPoints : state.points;
            boundsOf(points, false);
            moveToBounds(state.bounds);
        } else {
            // With no state, the viewport query takes over in the onCameraIdle call below.
            pointsLoaded = false;
        }

        onCameraIdle();
    }

    @Override
    public void onPointSelected(DBPoint point) {
        if (point != null)
            showPoint(point);
    }

    /**
     * Viewport results are added as markers without moving the camera. addMarker skips ids already
     * present, so overlapping queries add only new points.
     */
    @Override
    public void accept(List<DBPoint> locations) {
        boundsOf(locations, false);
    }

    /**
     * Shows the marker of the given point and centres the map on it.
     */
    public void showPoint(DBPoint point) {
        // Everything else is cleared first. pointsLoaded is false afterwards, so onCameraIdle() may load the
        // surrounding points.
        if (!isMapLoaded()) {
            applyState(point, null, null);
            return;
        }

        clearMap();

        // Because clearMap has just emptied markersById, this always creates the marker, then
        // opens its info window.
        getOrCreateMarker(point).showInfoWindow();

        centerOn(point);

        onCameraIdle();
    }

    /**
     * Adds every point as a marker. Bounds are built only when measure is true. Otherwise the
     * result is null, as it also is for a null or empty list. For example, measuring three points
     * where one has a negative type value yields bounds over the other two.
     */
    private LatLngBounds boundsOf(List<DBPoint> points, boolean measure) {
        if (points == null || points.isEmpty())
            return null;

        BoundsBuilder builder = measure ? new BoundsBuilder() : null;
        for (DBPoint p: points)
            addMarker(p, builder);

        return builder != null ? builder.build() : null;
    }

    /**
     * A null list leaves pointsLoaded false, so onCameraIdle() falls back to the viewport query. An empty
     * list sets it true, but the bounds are null, so the camera stays where it is.
     */
    public void resetMap(List<DBPoint> points) {
        Logger.logDebug("resetMap " + isMapLoaded());

        if (!isMapLoaded()) {
            applyState(null, points, null);
            return;
        }

        clearMap();

        if (points != null) {
            pointsLoaded = true;
            // clearMap has just emptied the marker map, so the bounds cover the whole list except
            // negative-type points and repeated ids.
            moveToBounds(boundsOf(points, true));
        } else {
            pointsLoaded = false;
        }

        onCameraIdle();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        handleMarkerClick(marker);
        // Returning true consumes the tap, so the map's default marker behaviour of centring and
        // opening the info window does not run.
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        handleMarkerClick(marker);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {}

    /**
     * Writes the dropped position into the tagged DBPoint and persists it with updatePlace.
     * Non-PLACE markers are not draggable, and the check returns early for them.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        final DBPoint point = (DBPoint) marker.getTag();
        if (point.type != DBPointType.PLACE)
            return;

        point.latitude = marker.getPosition().latitude;
        point.longitude = marker.getPosition().longitude;

        LTApp.preferences.updatePlace(activity.database, point);
    }

    @Override
    public void onMarkerDrag(Marker marker) { }

    /**
     * Set from MapData.loaded in restoreState and reset by clearMap.
     */
    private boolean showInfoOnClick = false;
    /**
     * Also resets showInfoOnClick and any pending state. pointsLoaded is false afterwards, so a
     * following onCameraIdle() queries the viewport.
     */
    public void clearMap() {
        // The marker map is cleared with the map, so addMarker's duplicate check does not skip
        // points whose markers are gone.
        map.clear();
        markersById.clear();
        showInfoOnClick = false;
        applyState(null, null, null);
    }

    /**
     * Builds the info-window body as bold black text. JPINSTRUCTION points show their blurb and
     * other points show their name. On an exception, null is returned and the default contents are
     * used.
     */
    @Override
    public View getInfoContents(Marker marker) {
        try {
            final DBPoint point = (DBPoint) marker.getTag();

            TextView textView = new TextView(getContext());
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.BLACK);
            textView.setText(point.type == DBPointType.JPINSTRUCTION ? point.getBlurb() : point.name);

            return textView;
        } catch (Exception e) {
            Logger.logError("getInfoContents", e);
        }

        return null;
    }

    /**
     * Also called directly after showPoint, resetMap, restoreState and the clear menu action. For
     * example, at zoom 14.5 only the hint appears, while at zoom 16 the visible region is queried.
     */
    @Override
    public void onCameraIdle() {
        if (pointsLoaded)
            return;

        if (map.getCameraPosition().zoom < 15.0f) {
            if (toast == null) {
                toast = Toast.makeText(activity, "Zoom in to load more markers", Toast.LENGTH_SHORT);
                toast.show();
            }
            return;
        }

        fetchPointsIn(map.getProjection().getVisibleRegion().latLngBounds);
    }

    /**
     * Does nothing until onMapReady has assigned the map. Theme 0 follows the activity's night
     * setting, 1 to 3 pick fixed styles, and any other id passes null options.
     */
    public void applyMapStyle() {
        if (map == null)
            return;

        try {
            MapStyleOptions options;
            switch (LTApp.preferences.getMapThemeId()){
                case 0:
                    options = MapStyleOptions.loadRawResourceStyle(activity, activity.usesNightTheme() ? R.raw.map_style_dark : R.raw.map_style_light);
                    break;
                case 3:
                    options = MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_light);
                    break;
                case 1:
                    options = MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_dark);
                    break;
                case 2:
                    options = MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_night);
                    break;
                default:
                    options = null;
                    break;
            }

            // setMapStyle returns false when the style cannot be parsed, and that is only logged.
            if (!map.setMapStyle(options)) {
                Logger.logDebug("Style parsing failed.");
            }
        } catch (Exception e) {
            Logger.logError("Can't find style. Error: ", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation mapView is still null, and onViewCreated calls mapView.onCreate itself
        // after building the view.
        if (mapView != null && map != null)
            mapView.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the retained view leads onViewCreated into its reuse path when the map also
        // exists.
        return rootView == null
                ? inflater.inflate(R.layout.fragment_map, container, false)
                : rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null && map != null)
            mapView.onDestroy();
        // Disposing stops accept() from being called after the fragment is gone.
        if (subscription != null)
            subscription.dispose();
    }

    @Override
    public void onDestroyView() {
        Logger.logDebug("onDestroyView");
        // mapLoaded goes false, so calls made before the next onMapLoaded() are stored as pending. The
        // camera is kept in memory for onMapLoaded() and written to the file for a new instance.
        mapLoaded = false;

        if (map != null) {
            savedCameraPosition = map.getCameraPosition();
            // The JSON written here is what applyInitialCamera reads when a new MapView is built.
            if (savedCameraPosition != null)
                AppUtils.writeTextFile(cameraStateFile, AppUtils.gson.toJson(savedCameraPosition));
        }

        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.miClearMap:
                // clearMap leaves pointsLoaded false, so the onCameraIdle call that follows
                // reloads the visible region.
                clearMap();
                onCameraIdle();
                return true;
            case R.id.miFavourites:
                activity.openScreen("favourites");
                return true;
            case R.id.miFilter:
                if (drawerLayout.isDrawerOpen(GravityCompat.END))
                    drawerLayout.closeDrawer(GravityCompat.END);
                else
                    drawerLayout.openDrawer(GravityCompat.END);
                return true;
            case R.id.miSearch:
                // The search dialog reports back through onPointSelected with this fragment as
                // listener, which leads to showPoint.
                final LocationInputFragment locationInput = new LocationInputFragment();
                locationInput.setupWithTypes(activity.database, "Map", true, this);
                locationInput.show(getFragmentManager(), "map_search");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null && map != null)
            mapView.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.miFavourites);
        // The favourites item's condensed title is refreshed from preferences each time the menu
        // is prepared.
        item.setTitleCondensed(String.valueOf(LTApp.preferences.getFavouriteSymbol(true)));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null && map != null)
            mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded whenever mapView exists, even before the map is ready.
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null && map != null)
            mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null  && map != null)
            mapView.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set first, because applyInitialCamera and later onMapReady both read it.
        cameraStateFile = new File(activity.getFilesDir(), "lcp");

        setTitle("Map");
        setIconChar('\ue006');

        // Reuse path. The existing MapView and map are kept, markers listed for removal are
        // dropped, and onMapLoaded replays whatever was recorded while mapLoaded was false.
        if (rootView != null && map != null) {
            removePending();
            onMapLoaded();
            return;
        }

        rootView = view;

        final FrameLayout container = view.findViewById(R.id.mapContainer);
        GoogleMapOptions options = new GoogleMapOptions();
        applyInitialCamera(options);
        options.compassEnabled(true);
        options.zoomControlsEnabled(true);

        // The MapView is built in code with the chosen options. onCreate and onResume are called
        // here because the lifecycle forwards skip it while map is null.
        container.addView(mapView = new MapView(activity, options));
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        if (map == null)
            mapView.getMapAsync(this);
        else
            onMapLoaded();

        drawerLayout = view.findViewById(R.id.drawer_layout_right);

        RecyclerView rvFilter = view.findViewById(R.id.rvFilter);
        rvFilter.setAdapter(new MapFilterAdapter());
    }

    /**
     * Lists nine fixed point types as checkable rows. A row is checked when the preference filter
     * set is null, meaning no filter, or contains the type's value.
     */
    public static class MapFilterAdapter extends RecyclerView.Adapter<MapFilterAdapter.FilterViewHolder> {
        final ArrayList<DBPointType> types;

        MapFilterAdapter() {
            this.types = new ArrayList<>();

            types.add(DBPointType.BUSSTOP);
            types.add(DBPointType.TUBESTATION);
            types.add(DBPointType.DLRSTATION);
            types.add(DBPointType.OVERGROUNDSTATION);
            types.add(DBPointType.TFLRAILSTATION);
            types.add(DBPointType.TRAMSTOP);
            types.add(DBPointType.RIVERPIER);
            types.add(DBPointType.CYCLEHIRE);
            types.add(DBPointType.PLACE);
        }

        void showAllTypes() {
            for (final DBPointType type: types) {
                LTApp.preferences.setMapFilterType(type.getNumVal(), true);
            }
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            final DBPointType type = types.get(position);
            // The label is the type's string form with "s" appended.
            holder.label.setText(type.toString() + "s");

            holder.label.setChecked(LTApp.preferences.mapFilterTypes == null
                    || LTApp.preferences.mapFilterTypes.contains(type.getNumVal()));
        }

        @Override
        public int getItemCount() {
            return types.size();
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.rv_checkbox, parent, false);

            return new FilterViewHolder(itemView);
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder {
            final CheckedTextView label;

            FilterViewHolder(View itemView) {
                super(itemView);

                label = (CheckedTextView) itemView;

                itemView.setOnClickListener(view -> {
                    // A null filter shows every row checked, so every listed type is first
                    // recorded as shown before the tapped one is changed.
                    if (LTApp.preferences.mapFilterTypes == null)
                        showAllTypes();

                    label.toggle();
                    // The position is read at tap time, and the new checked state is stored for
                    // that type's value.
                    LTApp.preferences.setMapFilterType(types.get(getAdapterPosition()).getNumVal(), label.isChecked());
                });
            }
        }
    }
}
