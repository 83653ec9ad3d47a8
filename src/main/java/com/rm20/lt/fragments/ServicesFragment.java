/*
 * Shows the fetched arrival entries for one line, given by setLine before display, with a
 * pull-to-refresh list and an alert banner. onViewCreated builds a PointServicesFetcher for the
 * line's id and mode. Its results fill an arrivals adapter and the alert, and its start and end
 * hooks drive the refresh spinner. The last fetched point and the adapter outlive the view, so a
 * recreated view shows them and fetches again only if no point has been loaded.
 */
package com.rm20.lt.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rm20.lt.MainActivity;
import com.rm20.lt.controls.AlertView;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.fetch.PointServicesFetcher;
import com.rm20.lt.fragments.arrivals.PointArrivalsFragment;
import com.rm20.lt.interop.TPoint;
import com.toson.londontransportfree.R;

public class ServicesFragment extends BaseDialogFragment {

    private DBLine line;
    private TPoint point;

    private PointServicesFetcher pointLoader;
    private RecyclerView recyclerView;
    private PointArrivalsFragment.ArrivalsAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private AlertView alertView;

    /**
     * With no line set, this shows a fallback title and passes a null icon; otherwise the spinner
     * colour follows the line's background colour.
     */
    private void updateHeader() {
        setTitle(line != null ? line.fullName() : "Unknown Service");
        setIconBitmap(line != null ? line.getMarker() : null);

        if (line != null && refreshLayout != null)
            refreshLayout.setColorSchemeColors(line.getBG());
    }

    /**
     * Returns this so it can be chained after construction. Without a line, onViewCreated returns
     * early and sets nothing up.
     */
    public ServicesFragment setLine(DBLine line) {
        this.line = line;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_services, container, false);
    }

    @Override
    public void onDestroyView() {
        recyclerView = null;
        refreshLayout = null;
        pointLoader = null;
        alertView = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a line the view stays empty, and even super.onViewCreated is skipped.
        if (line == null) return;

        recyclerView = view.findViewById(R.id.rvServices);
        alertView = view.findViewById(R.id.avAlert);
        refreshLayout = view.findViewById(R.id.srl);
        refreshLayout.setOnRefreshListener(() -> {
            if (pointLoader != null)
                pointLoader.fetch();
        });

        if (adapter == null)
            adapter = new PointArrivalsFragment.ArrivalsAdapter(DBPointType.getByMode(line.mode), TextUtils.equals(line.mode, "bus") ? R.layout.rv_arrival_service_num_wide : R.layout.rv_arrival_service_num) {
                @Override
                public void openRoute(String mode, String id, String origin) {
                    ((MainActivity) getActivity()).showRouteFragment(line.mode, line.id, line.name, "");
                }

                @Override
                public void openVehicle(String service, String destination, String vehId, String mode) {
                    ((MainActivity) getActivity()).showVehicle(service, destination, vehId, null, mode);
                }
            };

        adapter.setIcons('\0', '\uE02C');
        adapter.disable();

        recyclerView.addItemDecoration(new DividerItemDecoration(MainActivity.getInstance(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);


        pointLoader = new PointServicesFetcher(line.id, line.mode) {
            @Override
            public void onSuccess(TPoint point) {
                super.onSuccess(point);

                // A null result leaves the previous point and list in place.
                if (point == null) return;

                ServicesFragment.this.point = point;
                adapter.setVehicles(point.arrivals, false);
                // After the view is gone the alert waits for onViewCreated, which shows the point's.
                if (alertView != null) alertView.setStatus(point.alert);
            }

            @Override
            public void onDone() {
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
            }

            @Override
            public void beforeFetch() {
                if (refreshLayout != null && !refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(true);
            }
        };
        pointLoader.armSnack(view);


        // A point kept from an earlier view is shown without refetching; a pull to refresh fetches
        // again.
        if (point == null)
            pointLoader.fetch();
        // Clears the banner when nothing has been loaded yet.
        alertView.setStatus(point != null ? point.alert : null);

        updateHeader();
        super.onViewCreated(view, savedInstanceState);
    }
}
