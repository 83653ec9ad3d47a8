/*
 * The leg's origin, destination and joined line ids go into one ArrivalsFetcher, whose results
 * fill the adapter type used by the point arrivals screen. The adapter and fetcher are built once
 * and kept across view recreation, so a new view reuses them and starts another fetch. onDestroy
 * stops the fetcher's refresh.
 */
package com.rm20.lt.fragments.arrivals;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fetch.ArrivalsFetcher;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.rm20.lt.interop.TPoint;
import com.toson.londontransportfree.R;

import java.util.ArrayList;

/**
 * Popup of the live arrivals at one journey leg's first stop, for the leg's lines towards its last
 * stop. configure must be called before it is shown.
 */
public class ArrivalsFragment extends BaseDialogFragment {
    private DBPoint origin;
    private String destinationNaptanId;
    private ArrayList<String> lineIds;
    private ArrivalsFetcher fetcher;
    private PointArrivalsFragment.ArrivalsAdapter adapter;

    /**
     * Must run before onViewCreated, which reads origin and lineIds to build the adapter and
     * fetcher.
     */
    public void configure(DBPoint origin, String destinationNaptanId, ArrayList<String> lineIds, ArrayList<String> lineNames, String mode) {
        this.origin = origin;
        this.destinationNaptanId = destinationNaptanId;
        this.lineIds = lineIds;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rv, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept when the view is recreated, so arrivals already loaded stay in the list.
        if (adapter == null)
            adapter = new PointArrivalsFragment.ArrivalsAdapter(origin);
        ((RecyclerView) view.findViewById(R.id.rv)).setAdapter(adapter);
        if (fetcher == null)
            fetcher = new ArrivalsFetcher(origin.type.getValue(), origin.naptanId, TextUtils.join(",", lineIds), destinationNaptanId) {
                @Override public void onSuccess(TPoint point) {
                    super.onSuccess(point);
                    adapter.setVehicles(point.arrivals, point.hasHighlights);
                }
            };
        // Fetches on each view creation, including when a kept fetcher is reused.
        fetcher.fetch();
    }

    @Override public void onDestroy() {
        if (fetcher != null) fetcher.stopRefresh();
        super.onDestroy();
    }
}
