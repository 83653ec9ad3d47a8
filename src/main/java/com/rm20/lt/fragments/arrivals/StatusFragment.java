/*
 * Shows the line statuses for the parent PointFragment's point in a swipe-to-refresh list. On the
 * first view creation it builds a fetcher for that point and starts a fetch. A swipe, or onPrepare
 * while the tab is active, starts another. On success the fetcher fills the adapter, records the
 * notifiable flag that changes this tab's title, and passes the status to the parent, which
 * refreshes its tabs, alert labels and menu. The adapter and fetcher outlive views; each new view
 * only re-arms the snack.
 */
package com.rm20.lt.fragments.arrivals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rm20.lt.fetch.LineStatusFetcher;
import com.rm20.lt.interop.TStatus;
import com.toson.londontransportfree.R;

public class StatusFragment extends TrackerDetailFragment {
    private TStatus.RVAdapter statusAdapter;
    private SwipeRefreshLayout swipeLayout;
    private LineStatusFetcher statusFetcher;
    private boolean notifiable;

    @Override public String getTabTitle() {
        // The parent's notifyTabsChanged makes the pager read this title again after each
        // successful fetch.
        return notifiable ? "\ue04a Status" : "Status";
    }

    /**
     * Fetches only while this tab is active, even when the parent forwards refresh to it.
     */
    @Override public void onPrepare(){
        if (statusFetcher != null && isActive()) statusFetcher.fetch();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_point_status, container, false);
    }

    /**
     * The snack is disarmed and swipeLayout nulled, so a fetch that finishes after the view is
     * gone skips the spinner in onDone.
     */
    @Override public void onDestroyView() {
        if (statusFetcher != null) statusFetcher.disarmSnack();
        swipeLayout = null;

        super.onDestroyView();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(statusAdapter == null)
            statusAdapter = new TStatus.RVAdapter().arm(this);

        ((RecyclerView) view.findViewById(R.id.rvStatuses)).setHasFixedSize(true);
        ((RecyclerView) view.findViewById(R.id.rvStatuses)).setAdapter(statusAdapter);
        swipeLayout = view.findViewById(R.id.srl);
        swipeLayout.setOnRefreshListener(() -> {if (statusFetcher != null) statusFetcher.fetch();});

        final PointFragment pointFragment = (PointFragment) getParentFragment();
        // The fetcher is created and fetches once per fragment instance; later views only attach
        // its snack to the new view.
        if (statusFetcher == null){
            (statusFetcher = new LineStatusFetcher(pointFragment.point) {
                @Override public void onSuccess(TStatus status) {
                    super.onSuccess(status);
                    statusAdapter.statuses = status.statuses;
                    statusAdapter.armEmptyMessage();
                    notifiable = status.isNotifiable;
                    pointFragment.notifyTabsChanged();
                    statusAdapter.notifyDataSetChanged();
                    pointFragment.setStatus(status);
                }
                @Override public void onDone() {
                    if (swipeLayout != null) swipeLayout.setRefreshing(false);
                }
                // On failure the previous statuses stay in place, and only the empty message is
                // re-armed and the list redrawn.
                @Override public void onFetchFailed() {
                    statusAdapter.armEmptyMessage();
                    statusAdapter.notifyDataSetChanged();
                }
                // A swipe already shows the spinner; this shows it for fetches started in code.
                @Override public void beforeFetch() {
                    if (!swipeLayout.isRefreshing()) swipeLayout.setRefreshing(true);
                }
            }).armSnack(view);

            statusFetcher.fetch();
        } else statusFetcher.armSnack(view);
    }
}
