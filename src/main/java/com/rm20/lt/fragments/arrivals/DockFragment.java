/*
 * The fetcher is built once, on the first view, from the parent PointFragment's tracker code, and
 * keeps refreshing until the fragment is destroyed. Its isActive follows the fragment's, and
 * onPrepare fetches again only while active. Each result updates this tab's text when the view
 * exists and asks the parent to show its blurb.
 */
package com.rm20.lt.fragments.arrivals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rm20.lt.fetch.BikePointFetcher;
import com.rm20.lt.interop.TDockResult;
import com.toson.londontransportfree.R;

/**
 * Dock tab of a cycle hire point: polls the dock's bikes and spaces and shows them in the parent's
 * blurb and in this tab.
 */
public class DockFragment extends TrackerDetailFragment {
    private BikePointFetcher fetcher;
    private TextView info;

    @Override public String getTabTitle() {
        return "Dock";
    }

    @Override public void onPrepare() {
        // Does nothing before the first view has created the fetcher, or while the fragment is
        // inactive.
        if (fetcher != null && isActive()) fetcher.fetch();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dock, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        info = view.findViewById(R.id.tvInfo);
        // The parent must be a PointFragment, or the cast fails.
        final PointFragment pointFragment = (PointFragment) getParentFragment();
        if (fetcher == null) {
            (fetcher = new BikePointFetcher(pointFragment.point.trackerCode) {
                @Override public void onSuccess(TDockResult.TDock dock) {
                    super.onSuccess(dock);
                    // info is null between onDestroyView and the next onViewCreated, while the
                    // fetcher can still deliver results.
                    if (info != null)
                        info.setText("Bikes: " + dock.bikes + "\nSpaces: " + dock.docks + "\nCapacity: " + dock.capacity + (dock.locked ? "\nLocked" : ""));
                    pointFragment.showBlurb();
                }

                @Override public boolean isActive() {
                    return DockFragment.this.isActive();
                }
            }).fetch();
            fetcher.startRefresh();
        }
    }

    @Override public void onDestroyView() {
        info = null;
        super.onDestroyView();
    }

    @Override public void onDestroy() {
        if (fetcher != null) fetcher.stopRefresh();
        super.onDestroy();
    }
}
