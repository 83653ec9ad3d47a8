/*
 * Shows line status in a list that refreshes itself. The menu switches between a current view and
 * a weekend view and offers an option to hide good service. loadStatus builds a LineStatusFetcher
 * whose callbacks fill the shared adapter, drive the pull-to-refresh spinner and set an "Updated"
 * timestamp line; each menu toggle replaces that fetcher with a new one. Periodic refresh starts
 * in onResume and stops in onPause. The adapter, the fetcher and the last message outlive the
 * view, so a recreated view reuses them.
 */
package com.rm20.lt.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.TransitionManager;

import com.rm20.lt.AppUtils;
import com.rm20.lt.Constants;
import com.rm20.lt.LTApp;
import com.rm20.lt.fetch.LineStatusFetcher;
import com.rm20.lt.interop.TStatus;
import com.toson.londontransportfree.R;

public class ServiceStatusFragment extends BaseDialogFragment {

    private LineStatusFetcher statusLoader;
    private TStatus.RVAdapter adapter;
    private TextView statusText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Kept across view recreation, so onViewCreated can show the same text again.
     */
    private String lastMessage;
    private boolean weekendMode;

    /**
     * A null or empty message hides the text. A delayed transition is begun only when the
     * visibility actually changes, which animates the layout around the text.
     */
    private void setStatusText(String message) {
        if (statusText == null) return;
        statusText.setText(message);
        int visibility = TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE;
        if (statusText.getVisibility() != visibility) {
            TransitionManager.beginDelayedTransition((ViewGroup) getView());
            statusText.setVisibility(visibility);
        }
        lastMessage = message;
    }

    private void loadStatus() {
        // Weekend mode passes "weekend" to the fetcher, and the normal mode passes an empty
        // string; both pass the bus favourites.
        LineStatusFetcher loader = new LineStatusFetcher(weekendMode ? "weekend" : "", LTApp.preferences.getBusFavourites()) {
            @Override
            public long refreshIntervalMillis() {
                // Sets the time between automatic refreshes: 120000 ms is two minutes.
                return 120000L;
            }

            @Override
            public void onSuccess(TStatus result) {
                super.onSuccess(result);
                adapter.statuses = result.statuses;
                adapter.armEmptyMessage();
                adapter.notifyDataSetChanged();

                setStatusText("Updated " + AppUtils.formatMillis(getLastFetchTime(), Constants.TIME_DATE_LONG_FORMAT));
            }

            @Override
            public boolean isActive() {
                // Ties the fetcher's notion of being active to the fragment's own.
                return ServiceStatusFragment.this.isActive();
            }

            @Override
            public void onDone() {
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFetchFailed() {
                adapter.armEmptyMessage();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeFetch() {
                // Turns the spinner on only if it is not already spinning, as it already is after
                // a pull gesture.
                if (refreshLayout != null && !refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(true);
            }
        };
        // The filter flag is read when the fetcher is built, so the menu toggle takes effect
        // through loadStatus creating a new fetcher.
        loader.setFilterGood(LTApp.preferences.getBooleanPreference("hidegoodservice"));
        // The loader it replaces stops refreshing; the new one refreshes while the screen is resumed.
        if (statusLoader != null) statusLoader.stopRefresh();
        statusLoader = loader;
        loader.armSnack(getView());
        statusLoader.fetch();
        if (isResumed()) statusLoader.startRefresh();
        updateTitle();
    }

    private void updateTitle() {
        setTitle(weekendMode ? "This Weekend" : "Service Status");
    }

    @Override
    public void onPrepare() {
        // Refetches with the existing fetcher; does nothing before the first loadStatus.
        if (statusLoader != null) statusLoader.fetch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.servicestatus, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_status, container, false);
    }

    @Override
    public void onDestroyView() {
        // The snack anchor is released along with the view and armed again in onViewCreated.
        if (statusLoader != null) statusLoader.disarmSnack();
        refreshLayout = null;
        statusText = null;
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.miWeekend: {
                // Both handled items fall through to loadStatus, which replaces the fetcher with
                // one built for the new settings.
                weekendMode = !weekendMode;
                break;
            }
            case R.id.miHideGoodService: {
                // The check state is flipped by hand and saved, so onPrepareOptionsMenu can
                // restore it from the preference later.
                item.setChecked(!item.isChecked());
                LTApp.preferences.setPreference("hidegoodservice", item.isChecked());
                break;
            }
            default:
                return false;
        }
        loadStatus();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (statusLoader != null) statusLoader.stopRefresh();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.miWeekend) != null)
            menu.findItem(R.id.miWeekend).setChecked(weekendMode);
        if (menu.findItem(R.id.miHideGoodService) != null)
            menu.findItem(R.id.miHideGoodService).setChecked(LTApp.preferences.getBooleanPreference("hidegoodservice"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (statusLoader != null)
            statusLoader.startRefresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created once and kept, so a rebuilt view shows the last statuses before
        // any new fetch.
        if (adapter == null)
            adapter = new TStatus.RVAdapter().arm(this);

        ((RecyclerView) view.findViewById(R.id.rvStatuses)).setHasFixedSize(true);
        ((RecyclerView) view.findViewById(R.id.rvStatuses)).setAdapter(adapter);

        statusText = view.findViewById(R.id.tvStatus);
        setStatusText(lastMessage);

        refreshLayout = view.findViewById(R.id.srl);
        refreshLayout.setOnRefreshListener(() -> {
            if (statusLoader != null)
                statusLoader.fetch();
        });

        // A fetcher that survived the old view only needs its snack anchor pointed at the new
        // view.
        if (statusLoader == null)
            loadStatus();
        else
            statusLoader.armSnack(view);
        updateTitle();
        setIconChar('\uE043');
    }
}
