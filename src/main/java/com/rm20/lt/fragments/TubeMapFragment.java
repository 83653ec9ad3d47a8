/*
 * Shows a zoomable tube map image stored in the app's files directory, using
 * SubsamplingScaleImageView with a small preview while the full image loads. The view's scale and
 * position are read from preferences in onCreate and saved back in onPause, so the map reopens
 * where it was left. The map loads only once the static file exists, with its size taken from
 * TubeMapConfig, which is cached in preferences or measured from the file's header. A
 * TUBEMAPUPDATED local broadcast triggers a reload, and getMapFile names each file "tubemap." plus
 * the MapType name.
 */
package com.rm20.lt.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.interop.TPreferences;
import com.toson.londontransportfree.R;

import java.io.File;

public class TubeMapFragment extends BaseDialogFragment  {

    private SubsamplingScaleImageView mapView;
    private ImageViewState mapState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null on first use; the view then starts from its default position.
        mapState = LTApp.preferences.getTubeMapState();
        // Fetches the images when the server has newer ones; the download receiver reloads this.
        AppUtils.queueTubeMapDownloads();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tubemap, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);

        mapView = v.findViewById(R.id.ivTubeMap);
        // The library's debug overlay is shown only when the "istesting" preference is set.
        if (LTApp.preferences.getBooleanPreference("istesting")) {
            mapView.setDebug(true);
        }
        // A double tap zooms to scale 1 and centres on the tapped point.
        mapView.setDoubleTapZoomScale(1);
        mapView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
        setTitle("Tube Map");
        setIconChar('\ue100');
        loadTubeMap();
    }

    private void loadTubeMap() {
        // Does nothing until the static file is downloaded or while the view is absent; a later
        // broadcast retries.
        if (mapView != null && getMapFile(getContext(), MapType.STATIC).exists()) {

            // The view needs the full image's size when a preview is also given, so it comes from
            // the stored config.
            TubeMapConfig config = TubeMapConfig.getCurrent();

            // Full map with its known size, the small preview shown while it loads
            mapView.setImage(
                    ImageSource.uri(Uri.fromFile(getMapFile(getContext(), MapType.STATIC)))
                            .dimensions(config.width, config.height),
                    ImageSource.uri(Uri.fromFile(getMapFile(getContext(), MapType.PREVIEW))),
                    mapState
            );
        }
    }

    @Override
    public void onDestroyView() {
        // Frees the view's bitmaps; the null lets loadTubeMap skip while no view exists.
        mapView.recycle();
        mapView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Stored in the field too, so a view recreated for this fragment restores the same
        // position.
        LTApp.preferences.setTubeMapState(mapState = mapView.getState());
        Logger.logDebug("ONPAUSE");
        super.onPause();
    }

    @Override
    public void onLocalBroadcast(String payload, Intent intent) {

        // Constant first, so a null payload just fails the check.
        if ("com.rm20.lt.TUBEMAPUPDATED".equals(payload))
            loadTubeMap();

        super.onLocalBroadcast(payload, intent);
    }

    public enum MapType {
        /**
         * Each name becomes the file suffix, e.g. PREVIEW gives "tubemap.PREVIEW".
         */
        STATIC, SVG, CACHE, PREVIEW
    }

    public static class TubeMapConfig {

        long lastModified;
        int height;
        int width;

        private TubeMapConfig(File f) {
            try {
                // -1 for a missing file, whose height and width then stay 0.
                lastModified = f.exists() ? f.lastModified() : -1;

                if (f.exists()) {
                    // Reads only the image size, without decoding the bitmap
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    // With inJustDecodeBounds only outWidth and outHeight are filled and no bitmap
                    // is returned; an undecodable file gives -1 for both.
                    BitmapFactory.decodeFile(f.getPath(), opt);

                    height = opt.outHeight;
                    width = opt.outWidth;
                }
            } catch (Exception ex) {
                // Fields set before the failure are kept.
                Logger.logError("TubeMapConfig", ex);
            }
        }

        public static TubeMapConfig create(File f) {
            // Measures the file, stores the config in preferences and returns what the setter
            // returns.
            return LTApp.preferences.setTubeMapConfig(new TubeMapConfig(f));
        }

        public static TubeMapConfig getCurrent() {
            TubeMapConfig config = LTApp.preferences.getTubeMapConfig();

            // The file is measured only when no config is stored; later calls reuse the stored
            // one.
            if (config == null)
                config = create(TubeMapFragment.getMapFile(LTApp.context, MapType.STATIC));

            return config;
        }

        public CharSequence getFormattedTime() {
            // Formats the file's modification time; -1 when the file was missing at measure time.
            return TPreferences.versionFormatter.format(lastModified);
        }
    }

    public static File getMapFile(Context ctx, MapType mapType) {
        // E.g. STATIC gives "tubemap.STATIC" inside getFilesDir().
        return new File(ctx.getFilesDir(), "tubemap." + mapType);
    }
}
