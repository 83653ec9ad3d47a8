/*
 * Keeps the app's user settings in one object that Gson converts to and from a JSON file in app
 * storage. load reads that file, optionally replacing it first with given text, and falls back to
 * a fresh instance. Most setters change a field and then call commit, which waits five seconds and
 * restarts that wait on each further call, so a burst of changes ends in one write. doCommit
 * stamps the version, serialises through export, writes the file, tells LTApp.preferencesObserver
 * and asks Android backup to copy the data. Methods taking a PlaceDao keep the favourites and
 * places held here in step with the database rows.
 */
package com.rm20.lt.interop;

import android.app.backup.BackupManager;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.google.android.gms.maps.model.LatLng;
import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.MainActivity;
import com.rm20.lt.Markers;
import com.rm20.lt.ServerUrls;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.fragments.TubeMapFragment;
import com.rm20.lt.fragments.points.PointListFragment;
import com.toson.londontransportfree.R;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TPreferences {

    /**
     * Told after each write of the preferences file; LTApp.preferencesObserver holds it.
     */
    public interface PreferencesObserver {
        void onPreferencesSaved();
    }

    private static final String PREFERENCES_FILENAME = "preferences.json";
    /**
     * The pattern gives a two-digit year, the day of the year, then hour (1 to 24), minutes and
     * seconds; it turns versionLocal and the remote config version into readable text.
     */
    public static final SimpleDateFormat versionFormatter = new SimpleDateFormat("yy.DDD.kkmmss", Locale.UK);
    /**
     * The pending delayed write, transient so Gson by default leaves it out of the JSON; only
     * commit(true) sets it and cancelCommitTask clears it.
     */
    private transient Disposable commitTask = null;

    /**
     * Old favourites map, read only by upgrade, which copies its keys into favouriteIds and then
     * sets it to null.
     */
    private HashMap<String, String> favourites;
    private HashMap<String, TPointPreference> pointPreferences;
    /**
     * Apart from upgrade, which copies these into boolPreferences, nothing here reads them.
     */
    private boolean useLowResTubeMap, useSimpleIndex, disableIndexOptimisation, debug;
    public ArrayList<Integer> mapFilterTypes;
    /**
     * versionLocal is the time in milliseconds of the last save; export copies it into
     * versionServer just before serialising, so a freshly written file holds equal values.
     */
    private long versionLocal, versionServer;
    private int themeId, mapThemeId;
    private RemoteConfig config;
    /**
     * Index into getBaseUris; transient, so it starts at 0 after each load, and setConfig resets
     * it when a new config is taken.
     */
    transient int currentBaseUri;
    private TubeMapFragment.TubeMapConfig tubeMapConfig;
    private ImageViewState tubemapState;

    /**
     * upgrade copies these into boolPreferences as well; autoCountdownArrivals starts true, and
     * only locationRequestsDisabled is still read directly, by areLocationRequestsEnabled.
     */
    private boolean useBusDirectionArrowIndicators, preloadDocks, locationRequestsDisabled, autoRefresh, dontWaitForGPS, showTimetables, autoCountdownArrivals = true, isTesting, hideGoodService;
    private boolean tintMenuText;

    private String layout;
    private LatLng defaultLocation;
    /**
     * defaultLocation as an android Location, built lazily by getDefaultLocationLocation and
     * cleared by setDefaultLocation; transient, so it is not saved.
     */
    private transient Location defaultLocationLocation;
    private HashMap<String, String> customNames;
    private ArrayList<String> routeFavourites;
    private ArrayList<String> favouriteIds;
    /**
     * Saved places keyed by naptanId; populateDBPlaces copies them into the database.
     */
    private HashMap<String, DBPoint> places;
    private String shakeAction;
    private int arrivalsDateFormat;

    private String defaultScreen;
    private String defaultJPScreen;

    private String instanceKey;
    /**
     * Given a random UUID by the first save that finds it empty, and kept after that.
     */
    private String instanceId;
    /**
     * Named on/off settings; a name missing here takes its value from getDefaultBool.
     */
    private HashMap<String, Boolean> boolPreferences;

    private ArrayList<String> busStatusSubscriptions;
    /**
     * Names recorded once each by setHas and tested by not.
     */
    private ArrayList<String> has;
    private TJourneyRequest.JPAccessibilityOptions jpAccessibilityOptions;

    /**
     * Gson can build instances through this constructor, so a file without a config entry still
     * ends up with a fresh RemoteConfig.
     */
    private TPreferences() {
        config = new RemoteConfig();
    }

    private void cancelCommitTask(){
        if (commitTask != null && !commitTask.isDisposed()){
            commitTask.dispose();
        }
        commitTask = null;
    }

    private void commit(boolean background) {
        cancelCommitTask();
        if (background){
            // Any earlier timer was just cancelled, so repeated calls push the write back: changes
            // at 0 s, 2 s and 4 s lead to one write at 9 s. The timer fires on RxJava's
            // computation scheduler, not the caller's thread.
            commitTask = io.reactivex.Completable.timer(5000, TimeUnit.MILLISECONDS).subscribe(() -> doCommit());
        } else {
            doCommit();
        }
    }
    private void commitPoint(@NonNull PlaceDao places, @NonNull DBPoint point){
        // The database row is updated at once, while the preferences file follows only after the
        // commit delay.
        places.updatePoint(point);
        commit();
    }

    private void doCommit() {
        try {
            // Clearing the timer first means a direct call from commitNow or commitIfPending
            // leaves no second write scheduled.
            cancelCommitTask();

            if (TextUtils.isEmpty(instanceId)) {
                instanceId = UUID.randomUUID().toString();
            }
            // Stamped before export, so the written JSON carries the new version and export copies
            // it into versionServer.
            this.versionLocal = System.currentTimeMillis();
            String data = export();
            AppUtils.writeTextFile(getPreferenceFile(), data);
            // Observer and backup are reached only after the file was written; a failure in any
            // step is just logged and not rethrown.
            LTApp.preferencesObserver.onPreferencesSaved();
            new BackupManager(LTApp.context).dataChanged();
            // The saved data holds the instance key and the user's places, so only its size is logged
            Logger.logDebug("Saved preferences (" + data.length() + " chars)");
        } catch (Exception e) {
            Logger.logError("SavePreferences", e);
        }
    }

    private String[] getBaseUris() {
        // Remote endpoints win when present and non-empty; otherwise the built-in ServerUrls list
        // is used.
        if (config != null && config.remoteEndpoints != null && config.remoteEndpoints.length > 0) {
            return config.remoteEndpoints;
        }
        return ServerUrls.urls;
    }

    private boolean getDefaultBool(String name) {
        // Only these three names default to true; every other name with no stored value reads as
        // false.
        switch (name) {
            case "tintbottomnav":
                return true;
            case "autocountdownarrivals":
                return true;
            case "waitforgps":
                return true;
        }
        return false;
    }

    @NonNull
    private static File getPreferenceFile() {
        return new File(LTApp.context.getFilesDir(), PREFERENCES_FILENAME);
    }

    public static TPreferences load(String data) {
        TPreferences ret = null;
        try {

            File file = getPreferenceFile();

            // Non-empty data replaces the file before it is read, so this also restores settings
            // handed over as text.
            if (!TextUtils.isEmpty(data)) {
                AppUtils.writeTextFile(file, data);
            }

            if (file.exists()) {
                String json = AppUtils.readTextFile(file);
                ret = AppUtils.gson.fromJson(json, TPreferences.class);
            }
        } catch (Exception ex) {
            Logger.logError("LoadPreferences", ex);
        }
        // A missing file, an empty parse or any error all end in a default instance, so callers
        // never get null.
        if (ret == null) ret = new TPreferences();
        return ret;
    }

    /**
     * A saved place leaves the places map, is marked transient and has its row deleted from the
     * database. Both branches may commit, and the delayed write merges them.
     */
    private void removeFavourite(@NonNull PlaceDao places, @NonNull DBPoint point) {
        if (point.type == DBPointType.PLACE && this.places != null && this.places.containsKey(point.naptanId)) {
            this.places.remove(point.naptanId);
            point.isTransient = true;
            places.deletePointAsync(point);
            commit();
        }

        // Checked even after the place branch, so one call can both drop a place and unfavourite
        // it.
        if (isFavourite(point)) {
            favouriteIds.remove(point.naptanId);
            commit();
        }
        // Markers are invalidated on every call, even when nothing was removed.
        point.invalidateMarkers();
    }
    private void removeRouteFavourite(@NonNull PlaceDao places, @NonNull String routeId) {
        if (isRouteFavourite(routeId)) {
            routeFavourites.remove(routeId);
            commit();
        }
    }

    public boolean alwaysShowRefresh() {
        return false;
    }

    public boolean areLocationRequestsEnabled(){
        return !locationRequestsDisabled;
    }

    public void commit(){
        commit(true);
    }

    public void commitIfPending() {
        // Writes now only while a delayed write is still waiting; when everything is already saved
        // it does nothing.
        if (commitTask != null && !commitTask.isDisposed()) {
            doCommit();
        }
    }

    public void commitNow() {
        commit(false);
    }

    public void disableLocationRequests(){
        locationRequestsDisabled = true;
        commit();
    }

    public void enforce(@NonNull MainActivity mainActivity, Runnable nightUpdate) {

        boolean compensatePadding = getBooleanPreference("compensatepadding");

        // Theme 2 sets the red style and leaves night mode unchanged; 1 forces night, 3 forces day
        // and any other value follows the system. compensatepadding picks the _Compensated variant
        // of either style.
        if(themeId == 2){
            mainActivity.setTheme(compensatePadding ? R.style.AppThemeRed_Compensated : R.style.AppThemeRed);
        }
        else {
            mainActivity.setTheme(compensatePadding ? R.style.AppThemeAuto_Compensated : R.style.AppThemeAuto);
            if (themeId == 3 || themeId == 1) {
                AppCompatDelegate.setDefaultNightMode(themeId == 3 ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        }

        Logger.logDebug("DayNight " + AppCompatDelegate.getDefaultNightMode() + " -1 3");
        if (nightUpdate != null) {
            nightUpdate.run();
        }
        mainActivity.refreshMapFragment();

        // Read after setTheme, so the marker colours match the style just applied.
        Markers.Colours.loadThemeColours(mainActivity.getTheme());

    }

    public String export() {
        // Also changes versionServer, so each export marks the current local version as the one
        // handed out.
        this.versionServer = this.versionLocal;
        return AppUtils.gson.toJson(this);
    }

    public String getBaseUri() {

        // Wraps when the list shrank or rotateBaseUri stepped past the end: with three endpoints,
        // index 3 becomes 0.
        if (currentBaseUri >= getBaseUris().length) {
            currentBaseUri = 0;
        }

        return getBaseUris()[currentBaseUri];
    }

    public boolean getBooleanPreference(String name) {
        // A stored value wins over getDefaultBool, including a stored false for a name whose
        // default is true.
        return boolPreferences != null && boolPreferences.containsKey(name) ? boolPreferences.get(name) : getDefaultBool(name);
    }

    public String getBusFavourites() {
        if (routeFavourites == null) return null;

        ArrayList<String> favouritesArray = new ArrayList<>();
        for (String routeId :
                routeFavourites) {
            // Keeps only "bus:" entries without that prefix: ["bus:12", "rail:x", "bus:7"] gives
            // "12,7". With no list the result is null; with no bus entries it is an empty string.
            if (routeId.startsWith("bus:")) {
                favouritesArray.add(routeId.substring(4));
            }
        }

        return TextUtils.join(",", favouritesArray);
    }

    @NonNull
    public ArrayList<String> getBusStatusSubscriptions() {
        // With nothing stored a new empty list comes back, and adding to it saves nothing.
        return busStatusSubscriptions == null ? new ArrayList<>() : busStatusSubscriptions;
    }

    public RemoteConfig getConfig() {
       return config == null ? new RemoteConfig() : config;
    }

    public int getDateFormat() {
        return arrivalsDateFormat;
    }

    public String getDefaultJPScreen(final String orElse) {
        return TextUtils.isEmpty(defaultJPScreen) ? orElse : defaultJPScreen;
    }

    public LatLng getDefaultLocation() {
        return defaultLocation;
    }

    public Location getDefaultLocationLocation() {
        if(defaultLocation == null) {
            return null;
        }
        // Built once and reused until setDefaultLocation clears it.
        if (defaultLocationLocation == null) {
            defaultLocationLocation = AppUtils.toLocation(defaultLocation);
        }
        return defaultLocationLocation;
    }

    public String getDefaultScreen(final String orElse) {
        return TextUtils.isEmpty(defaultScreen) ? orElse : defaultScreen;
    }

    public String[] getFavouriteIds() {
        if (favouriteIds != null) {
            return favouriteIds.toArray(new String[0]);
        }
        return null;
    }

    public char getFavouriteSymbol(boolean favourite) {
        // The usehearts preference picks which of two symbol pairs is used, and favourite picks
        // between the two members of that pair.
        if (getBooleanPreference("usehearts")) {
            return favourite ? (char) 0xe033 : (char) 0xe032;
        }
        return favourite ? (char) 0xe031 : (char) 0xe030;
    }

    public TJourneyRequest.JPAccessibilityOptions getJPAccessibilityOptions() {
        return jpAccessibilityOptions;
    }

    public String getJamCamBaseUri() {
        if (config != null && !TextUtils.isEmpty(config.jamCamBaseUri)) {
            return config.jamCamBaseUri;
        }
        // Used when the remote config gives no jam cam base.
        return "https://s3-eu-west-1.amazonaws.com/jamcams.tfl.gov.uk/";
    }

    public String getLayout() {
        return TextUtils.isEmpty(layout) ? "normal" : layout;
    }

    public int getMapThemeId() {
        return mapThemeId;
    }

    public TPointPreference getPointPreference(String key) {
        if (pointPreferences != null && pointPreferences.containsKey(key)) {
            return pointPreferences.get(key);
        }
        // An unknown key gives a new unsaved object; edits to it are kept only after
        // putPointPreference and a later commit.
        return new TPointPreference();
    }

    public long getPreferencesServerVersionCode(){
        return this.versionServer;
    }

    public String getPreferencesVersion() {
        return versionFormatter.format(versionLocal);
    }

    public long getPreferencesVersionCode(){
        return this.versionLocal;
    }

    public String getRemoteConfigVersion() {
        return config != null ? versionFormatter.format(config.version) : "N/A";
    }

    public String getShakeAction() {
        return TextUtils.isEmpty(shakeAction) ? "feedback" : shakeAction;
    }

    public int getThemeId() {
        return themeId;
    }

    public TubeMapFragment.TubeMapConfig getTubeMapConfig() {
        return tubeMapConfig;
    }

    public ImageViewState getTubeMapState() {
        return tubemapState;
    }

    public boolean hasFavourites() {
        return favouriteIds != null && !favouriteIds.isEmpty();
    }

    public boolean hasFeature(String name) {
        // Logs the whole remote config on every call.
        Logger.logDebug(AppUtils.gson.toJson(config));
        return config != null && config.enabledFeatures != null && config.enabledFeatures.contains(name);
    }

    public boolean isBusStatusSubscribed(@NonNull String key) {
        return busStatusSubscriptions != null && busStatusSubscriptions.contains(key);
    }

    public boolean isFavourite(PointBase point) {
        // A point with an empty naptanId never counts as a favourite.
        return !TextUtils.isEmpty(point.naptanId) && favouriteIds != null && favouriteIds.contains(point.naptanId);
    }

    public boolean isRouteFavourite(@NonNull String routeId) {
        return routeFavourites != null && routeFavourites.contains(routeId);
    }

    public boolean not(String name) {
        // True when setHas never recorded the name, including when nothing has been recorded.
        return has == null || !has.contains(name);
    }

    public void populateDBPlaces(@NonNull PlaceDao places) {
        places.updatePlaces(this.places);
    }

    public void putPointPreference(String id, TPointPreference pref) {
        // Does not commit; the change is written with the next save.
        if (pointPreferences == null) {
            pointPreferences = new HashMap<>();
        }
        pointPreferences.put(id, pref);
    }

    public String rotateBaseUri() {

        // Only in-memory: the next endpoint is used, wrapping to the first after the last.
        currentBaseUri++;
        return getBaseUri();
    }

    public void setBusStatusSubscription(@NonNull String code) {
        if (busStatusSubscriptions == null) {
            busStatusSubscriptions = new ArrayList<>();
        }
        if (!busStatusSubscriptions.contains(code)) {
            busStatusSubscriptions.add(code);
        }
        commit();
    }

    public boolean setConfig(RemoteConfig config) {
        // A config is taken only when its version differs from the stored one; the same version
        // returns false and saves nothing.
        if (config != null && (this.config == null || config.version != this.config.version)) {
            Logger.logDebug("Committing new remote config - " + Serialisation.getGson().toJson(config));
            this.config = config;
            this.currentBaseUri = 0;
            commit();
            return true;
        }
        return false;
    }

    public void setDateFormatId(int id) {
        arrivalsDateFormat = id;
        commit();
    }

    public void setDefaultJPScreen(String def) {
        defaultJPScreen = def;
        commit();
    }

    public void setDefaultLocation(@NonNull LatLng location) {
        defaultLocation = location;
        defaultLocationLocation = null;
        commit();
    }

    public void setDefaultScreen(String def) {
        defaultScreen = def;
        commit();
    }

    public void setFavourite(@NonNull PlaceDao places, @NonNull DBPoint point, String T) {
        if (favouriteIds == null) {
            favouriteIds = new ArrayList<>();
        }
        // A transient point is first saved as a place, so the favourite id refers to a stored
        // place.
        if (point.isTransient) {
            updatePlace(places, point);
        }
        // Adding the id only when absent keeps a repeated call from listing it twice.
        if (!favouriteIds.contains(point.naptanId)) {
            favouriteIds.add(point.naptanId);
        }

        commit();
        point.invalidateMarkers();

        PointListFragment.requestRefresh();
    }

    public void setHas(String name) {
        // Already recorded names return early without a commit.
        if (has != null && has.contains(name)) {
            return;
        }

        if (has == null) {
            has = new ArrayList<>();
        }
        has.add(name);
        commit();
    }

    public void setJPAccessibilityOptions(TJourneyRequest.JPAccessibilityOptions jpAccessibilityOptions) {
        this.jpAccessibilityOptions = jpAccessibilityOptions;
        // Written at once instead of after the delay.
        commit(false);
    }

    public void setLayout(String layout) {
        this.layout = layout;
        commit();
    }

    public void setMapFilterType(int typeInt, boolean allowed){
        Logger.logDebug("Set " + typeInt + " to " + allowed);
        Logger.logDebug("Set " + typeInt + " to " + allowed);

        if(mapFilterTypes == null) mapFilterTypes = new ArrayList<>();

        if(allowed) { if(!mapFilterTypes.contains(typeInt)) mapFilterTypes.add(typeInt); }
        else mapFilterTypes.remove((Integer)typeInt);
        commit();
    }

    public void setMapThemeId(int id){
        mapThemeId = id;
        commit();
    }

    public void setPreference(String name, boolean value) {
        if (boolPreferences == null) {
            boolPreferences = new HashMap<>();
        }
        boolPreferences.put(name, value);
        commit();
    }

    public void setRouteFavourite(@NonNull PlaceDao places, @NonNull String route) {
        if (routeFavourites == null) {
            routeFavourites = new ArrayList<>();
        }

        if (!routeFavourites.contains(route)) {
            routeFavourites.add(route);
        }
        commit();
    }

    public void setShakeAction(String shakeAction) {
        this.shakeAction = shakeAction;
        commit();
    }
    public void setTheme(int id){
        themeId = id;
        commit();
    }

    public TubeMapFragment.TubeMapConfig setTubeMapConfig(TubeMapFragment.TubeMapConfig config){
        tubeMapConfig = config;
        commit();
        return config;
    }

    public void setTubeMapState(ImageViewState state) {
        Logger.logDebug("Set tube state to " + AppUtils.gson.toJson(state));
        tubemapState = state;
        commit();
    }

    public void toggleBoolPreference(String name) {
        // Flips the effective value, so toggling an unset default-true name stores false.
        setPreference(name, !getBooleanPreference(name));
    }

    public boolean toggleFavourite(@NonNull PlaceDao places, @NonNull DBPoint point) {
        // Returns the new state: false after removal, true after adding.
        if (isFavourite(point)) {
            removeFavourite(places, point);
            return false;
        } else {
            setFavourite(places, point, "");
            return true;
        }
    }

    public boolean toggleRouteFavourite(@NonNull PlaceDao places, String route){
        if(isRouteFavourite(route)) removeRouteFavourite(places, route);
        else setRouteFavourite(places, route);
        commit();
        // Reports whether the route is a favourite after the toggle.
        return isRouteFavourite(route);
    }

    public void updateCustomName(@NonNull PlaceDao places, @NonNull DBPoint point, String name) {
        // A name equal to the point's own name, or an empty one, clears the custom name instead of
        // storing a copy.
        if (TextUtils.equals(point.name, name) || TextUtils.isEmpty(name)) {
            if (customNames != null) {
                customNames.remove(point.naptanId);
            }
            point.customName = "";
        } else {
            point.customName = name;
            // A PLACE keeps its custom name on the DBPoint held in the places map; only other
            // points need customNames, which updateCustomNames pushes to the database.
            if(point.type != DBPointType.PLACE) {
                if (customNames == null) {
                    customNames = new HashMap<>();
                }
                customNames.put(point.naptanId, point.customName);
            }
        }

        commitPoint(places, point);
    }

    public void updateCustomNames(@NonNull PlaceDao places) {
        places.updateCustomNames(this.customNames);
    }

    public void updatePlace(@NonNull PlaceDao places, @NonNull DBPoint point) {

        if(this.places == null) this.places = new HashMap<>();
        // Only transient points or ones already saved as places are stored here; any other point
        // is just written through commitPoint.
        if(point.isTransient || this.places.containsKey(point.naptanId)) {
            if (point.type == DBPointType.GPLACE) {
                point.type = DBPointType.PLACE;
            }
            point.isTransient = false;
            // A place without an id gets a random UUID so it can serve as its key in the places
            // map.
            if(TextUtils.isEmpty(point.naptanId)) point.naptanId = UUID.randomUUID().toString();
            this.places.put(point.naptanId, point);
            Logger.logDebug("Inserting place " + point.naptanId);
        }

        commitPoint(places, point);
    }

    public void upgrade(long oldVersionLocal) {
        Logger.logDebug("Upgrading preferences from " + oldVersionLocal);
        // A negative old version skips every step.
        if(oldVersionLocal < 0) return;

        try {
            // Each step runs when the saved version is below its threshold, so a file older than
            // both runs both, in order.
            if (oldVersionLocal < 1801151223) {
                Logger.logInfo("Upgrading favourites");
                if (favourites != null) {
                    if (favouriteIds == null) {
                        favouriteIds = new ArrayList<>(favourites.size());
                    }
                    favouriteIds.addAll(favourites.keySet());
                    favourites = null;
                    commit();
                }
            }

            if(oldVersionLocal < 1908171035) {
                if(boolPreferences == null){
                    boolPreferences = new HashMap<>();
                }

                boolPreferences.put("uselowrestubemap", useLowResTubeMap);
                boolPreferences.put("usesimpleindex", useSimpleIndex);
                boolPreferences.put("disableindexoptimisation", disableIndexOptimisation);
                boolPreferences.put("debug", debug);
                boolPreferences.put("usebusdirectionarrowindicators", useBusDirectionArrowIndicators);
                boolPreferences.put("preloaddocks", preloadDocks);
                boolPreferences.put("locationrequestsdisabled", locationRequestsDisabled);
                boolPreferences.put("autorefresh", autoRefresh);
                // Stored inverted, as the new setting is named the other way round.
                boolPreferences.put("waitforgps", !dontWaitForGPS);
                boolPreferences.put("showtimetables", showTimetables);
                boolPreferences.put("autocountdownarrivals", autoCountdownArrivals);
                boolPreferences.put("istesting", isTesting);
                boolPreferences.put("hidegoodservice", hideGoodService);

                commit();
            }
        }
        catch (Exception ex) {
            Logger.logError("upgrade", ex);
        }
    }

    /**
     * Per-point settings: an optional default line and a list of disabled line names. Being an
     * inner class, each instance belongs to a TPreferences.
     */
    public class TPointPreference {
        private String defaultLine;
        private ArrayList<String> disabledLines;

        public String getDefaultLine() {
            // Gives null when no default line is set.
            return getDefaultLine(null);
        }

        public String getDefaultLine(String orElse) {
            return TextUtils.isEmpty(defaultLine) ? orElse : defaultLine;
        }

        @Nullable
        public List<String> getDisabledLines() {
            return disabledLines;
        }

        public boolean hasDisabledLines() {
            return disabledLines != null && disabledLines.size() > 0;
        }

        public boolean isLineEnabled(String lineStatus) {
            // With no list, every line counts as enabled.
            return disabledLines == null || !disabledLines.contains(lineStatus);
        }

        public void setDefaultLine(String line) {
            defaultLine = line;
        }

        public void setLineStatus(String lineStatus, boolean enabled) {
            // Disabling creates the list on demand; enabling with no list does nothing.
            if (!enabled && disabledLines == null) {
                disabledLines = new ArrayList<>();
            }

            if (!enabled) {
                disabledLines.add(lineStatus);
            } else if (disabledLines != null) {
                disabledLines.remove(lineStatus);
            }
        }
    }
}
