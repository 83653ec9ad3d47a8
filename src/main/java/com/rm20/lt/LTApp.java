/*
 * Application class that fills static fields used across the app, such as the context, resources,
 * preferences, the shared Volley request queue and download bookkeeping, when the process starts.
 * Static helpers here read LTApp.context, so they only work after onCreate has run. At startup it
 * compares a stored build number with the current one and, when they differ, upgrades preferences,
 * wipes the cache, records the new number and publishes launcher shortcuts. Downloads handed to
 * the system DownloadManager are remembered by their system id until removeQueuedDownload takes
 * them out.
 */
package com.rm20.lt;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.rm20.lt.controls.ShortcutDialog;
import com.rm20.lt.fetch.Fetcher;
import com.rm20.lt.fetch.StatusFetcher;
import com.rm20.lt.interop.Serialisation;
import com.rm20.lt.interop.TAlerts;
import com.rm20.lt.interop.TDockResult;
import com.rm20.lt.interop.TPreferences;

import androidx.collection.LongSparseArray;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.joda.time.DateTimeZone;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LTApp extends androidx.multidex.MultiDexApplication
{
    /**
     * Computed once when the class loads, before onCreate runs.
     */
    private static final AppVariant variant = detectVariant();
    public static final ActivityCallbacks defaultStore = new AdHooks();
    public static RequestQueue requestQueue;
    public static LTApp context;
    public static Resources resources;
    public static DisplayMetrics displayMetrics;
    public static TPreferences preferences;
    public static HashMap<String, TDockResult.TDock> docks;
    public static TAlerts alerts;
    public static Boolean upgradeDone = false;
    /**
     * Keyed by the id DownloadManager returns from enqueue.
     */
    private static final LongSparseArray<DownloadRequest> queuedDownloads = new LongSparseArray<>();
    public static boolean enabled = true;
    public static boolean debug = false;
    public static final SessionState dataCache = new SessionState();
    public static TPreferences.PreferencesObserver preferencesObserver;

    public static class DownloadRequest
    {
        public File file;
        public QueuedDownloadType type;
        public long lastModified;

        public DownloadRequest() {

        }

        DownloadRequest(long systemId, File file, QueuedDownloadType type, long lastModified) {
            this.file = file;
            this.type = type;
            this.lastModified = lastModified;
        }
    }

    enum AppVariant
    {
        FREE,
        PRO,
        DEV,
    }

    enum AppFeature
    {
        SHOWADS,
    }

    public enum QueuedDownloadType
    {
        DB,
        TUBEMAP_STATIC,
        TUBEMAP_PREVIEW
    }

    /**
     * Returns null when the id was never queued or was already removed, so each request is handed
     * out at most once.
     */
    public static DownloadRequest removeQueuedDownload(long id)
    {
        DownloadRequest request = queuedDownloads.get(id);
        queuedDownloads.remove(id);
        return request;
    }

    public static void enqueueDownload(DownloadManager.Request request, File file, QueuedDownloadType type, long lastModified)
    {
        // Uses the static context, so calling this before onCreate fails.
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        long systemId = manager.enqueue(request);
        queuedDownloads.put(systemId, new DownloadRequest(systemId, file, type, lastModified));
    }

    private ShortcutInfo createShortcut(ShortcutManager manager, String id, char symbol, String label)
    {
        Intent target = new Intent(this, MainActivity.class);
        target.setAction("com.rm20.lt.SHOWSCREEN");
        // SINGLE_TOP lets a MainActivity already on top receive the shortcut through onNewIntent
        // instead of a second copy being stacked.
        target.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        target.putExtra("com.rm20.lt.SCREENID", id);

        // The icon is square, sized to the smaller of the launcher's allowed height and width, and
        // drawn with the tflBlue and white colours.
        Bitmap icon = ShortcutDialog.iconForSymbol(symbol, Math.min(manager.getIconMaxHeight(), manager.getIconMaxWidth()), Markers.Colours.tflBlue, Color.WHITE);

        return new ShortcutInfo.Builder(this, id)
                .setIntent(target)
                .setShortLabel(label)
                .setIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Icon.createWithAdaptiveBitmap(icon) : Icon.createWithBitmap(icon))
                .build();
    }

    public static void sendPayloadBroadcast(String payload)
    {
        // The intent action is the package name, and LocalBroadcastManager keeps delivery inside
        // this process.
        LocalBroadcastManager.getInstance(LTApp.context).sendBroadcast(new Intent(LTApp.context.getPackageName()).putExtra("com.rm20.lt.PAYLOAD", payload));
    }

    public static boolean isFeatureEnabled(final AppFeature feature)
    {
        switch(feature)
        {
            case SHOWADS:
                // Of the three variants, ads show only for FREE.
                return variant != AppVariant.PRO && variant != AppVariant.DEV;
            default:
                return false;
        }
    }

    public static boolean hasLocationPermission()
    {
        return androidx.core.content.ContextCompat.checkSelfPermission(LTApp.context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    private static AppVariant detectVariant()
    {
        try
        {
            // The name is upper-cased and matched against AppVariant, so "free" gives FREE; an
            // empty or unknown name falls through to FREE.
            String variant = "free";
            if(!TextUtils.isEmpty(variant))
                return AppVariant.valueOf(variant.toUpperCase());
        }
        catch (Exception ex)
        {
        }
        return AppVariant.FREE;
    }

    private void createDynamicShortcuts()
    {
        try
        {
            // ShortcutManager exists only from API 25, so older devices get no shortcuts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
                return;
            ShortcutManager shortcutManager = (ShortcutManager)this.getSystemService(Context.SHORTCUT_SERVICE);
            if(shortcutManager == null)
                return;

            ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
            // Each id becomes the SCREENID extra that MainActivity receives when that shortcut is
            // tapped.
            shortcuts.add(createShortcut(shortcutManager, "map", '\uE006', "Map"));
            shortcuts.add(createShortcut(shortcutManager, "nearby", '\uE028', "Nearby"));
            shortcuts.add(createShortcut(shortcutManager, "tubemap", '\uE100', "Tube Map"));
            shortcuts.add(createShortcut(shortcutManager, "jp", '\uE007', "Journey Planner"));
            // Replaces any dynamic shortcuts published earlier with these four.
            shortcutManager.setDynamicShortcuts(shortcuts);
        }
        catch(Exception ex)
        {
            Logger.logError("CreateShortcuts", ex);
        }
    }

    public void clearCache()
    {
        AppUtils.deleteRecursive(getCacheDir());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        context = this;
        resources = getResources();
        displayMetrics = resources.getDisplayMetrics();
        AppUtils.gson = Serialisation.getGson();
        preferences = TPreferences.load(null);
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(Logger.errorHandler);
        net.danlew.android.joda.JodaTimeAndroid.init(this);
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/London"));
        requestQueue = Volley.newRequestQueue(this);
        // Each finished Volley request that is a Fetcher.FetchRequest has its finish method
        // called.
        LTApp.requestQueue.addRequestFinishedListener(request -> {
            if(request instanceof Fetcher.FetchRequest)
                ((Fetcher.FetchRequest)request).finish();
        });
        requestQueue.start();
        File versionFile = new File(getFilesDir(), "version");
        String storedVersion = AppUtils.readTextFile(versionFile);
        // Example: a stored "2004101506" differs from "2004101507", so upgrade receives
        // 2004101506; a stored value that does not parse as a number passes -1.
        String current = String.valueOf(2004101507);
        if(!TextUtils.equals(storedVersion, current))
        {
            Log.i("LT", "Upgrade detected from " + storedVersion + " to " + current);
            preferences.upgrade(AppUtils.parseLongOr(storedVersion, -1L));
            if(getCacheDir().exists())
                clearCache();
            // Writing the new number makes the next start take the else branch.
            AppUtils.writeTextFile(versionFile, current);
            upgradeDone = true;
            // Shortcuts are published only on this upgrade path, not on every start.
            createDynamicShortcuts();
        }
        else
        {
            Log.i("LT", "Cache extant");
        }
        registerActivityLifecycleCallbacks(new StatusFetcher());
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Marker caches are dropped when the system reports low memory.
        Markers.clearCaches();
    }
}
