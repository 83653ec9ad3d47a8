/*
 * Each onPrepare queues one Volley image request built from the preferences' jam cam base URI and
 * the parent point's tracker code, and onViewCreated triggers the first. onDestroyView clears the
 * image view, and both onPrepare and the response check it, so a late response is dropped.
 */
package com.rm20.lt.fragments.arrivals;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.toson.londontransportfree.R;

/**
 * Camera tab of a jam cam point: loads the camera's latest image from the jam cam host.
 */
public class JamCamFragment extends TrackerDetailFragment {
    private ImageView image;

    @Override public String getTabTitle() {
        return "Camera";
    }

    @Override public void onPrepare() {
        PointFragment pointFragment = (PointFragment) getParentFragment();
        // Returns until the view exists and the fragment sits under a parent.
        if (image == null || pointFragment == null) return;
        // The URL is base + tracker code + ".jpg"; width and height 0 keep the full image size,
        // and RGB_565 stores two bytes per pixel.
        LTApp.requestQueue.add(new ImageRequest(LTApp.preferences.getJamCamBaseUri() + pointFragment.point.trackerCode + ".jpg",
                bitmap -> { if (image != null) image.setImageBitmap(bitmap); }, 0, 0, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.RGB_565,
                error -> Logger.logError("JamCam", error)));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jamcam, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        image = view.findViewById(R.id.ivImage);
        onPrepare();
    }

    @Override public void onDestroyView() {
        image = null;
        super.onDestroyView();
    }
}
