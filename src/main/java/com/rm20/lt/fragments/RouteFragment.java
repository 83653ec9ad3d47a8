/*
 * Shows one route's services as a list and opens a stop view for whichever row is tapped.
 * loadArguments reads the route id, mode and name, finds the matching line for the title, icon and
 * refresh colour, and starts fetchRoute. fetchRoute's callbacks store the fetched route, refresh
 * the adapter, then chain a second fetch for the line's live status into the alert view. The
 * options menu reads the same route field, and a finished fetch invalidates the menu so the Show
 * Services item follows the route's trackable flag. View fields are nulled in onDestroyView, so
 * callbacks check visibility before touching them.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.LineStore;
import com.rm20.lt.MainActivity;
import com.rm20.lt.controls.AlertView;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.fetch.Fetcher;
import com.rm20.lt.fetch.LineStatusFetcher;
import com.rm20.lt.fetch.RouteFetcher;
import com.rm20.lt.interop.TRoute;
import com.rm20.lt.interop.TStatus;
import com.toson.londontransportfree.R;

public class RouteFragment extends BaseDialogFragment {
    /**
     * Filled from the "ID", "MODE" and "NAME" arguments; mode and routeId together also form the
     * favourites key.
     */
    String routeId, mode, routeName;
    RecyclerView servicesList;
    AlertView alertView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Not cleared in onDestroyView, so a recreated view reattaches the same adapter instead of
     * building a new one.
     */
    ServicesAdapter adapter;

    DBLine line;
    /**
     * Null until the first fetch succeeds; while null the adapter shows no rows and Show Services
     * stays disabled.
     */
    TRoute route;

    /**
     * A soft fetch (hard false) goes through the fetcher's normal path; a hard fetch clears its
     * cache first. Both the swipe gesture and the Refresh item use the soft form.
     */
    private void fetchRoute(boolean hard){
        Fetcher<TRoute> fetcher = new RouteFetcher(routeId, mode){
            @Override
            public void onSuccess(TRoute data) {
                super.onSuccess(data);
                route = data;
                // The fetch can finish after the view is gone, and onDestroyView nulls alertView,
                // so the alert is only touched while the fragment is visible.
                if(isVisible()) alertView.setStatus(data.alert);
                adapter.notifyDataSetChanged();

                //fetch status
                LineStatusFetcher statusFetcher = new LineStatusFetcher(data){
                    @Override
                    public void onSuccess(TStatus data) {
                        super.onSuccess(data);

                        if(isVisible()) alertView.setStatus(data);
                    }

                    @Override
                    public void onFetchFailed() {
                        super.onFetchFailed();

                        if(isVisible()) alertView.clearStatus();
                    }
                };
                statusFetcher.fetch();
            }

            @Override
            public void onDone() {
                super.onDone();
                if (!isVisible()) return;
                if(swipeRefresh != null) swipeRefresh.setRefreshing(false);

                // Invalidating makes onPrepareOptionsMenu run again and re-read route.isTrackable
                // for the Show Services item.
                if(activity != null) activity.invalidateOptionsMenu();
            }

            @Override
            public void beforeFetch() {
                alertView.clearStatus();

                super.beforeFetch();
                if(swipeRefresh != null) swipeRefresh.setRefreshing(true);
            }
        };
        if(hard) fetcher.clearCache();
        fetcher.fetch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_services, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.route, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Dropping view references lets pending fetch callbacks see null or an invisible fragment
        // rather than stale views.
        servicesList = null;
        swipeRefresh = null;
        alertView = null;
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showServices = menu.findItem(R.id.miShowServices);
        showServices.setEnabled(route != null && route.isTrackable);

        MenuItem favourite = menu.findItem(R.id.miFavourite);
        // The key joins mode and id with a colon, e.g. mode "bus" and id "25" give "bus:25"; the
        // condensed title shows the favourite or non-favourite symbol.
        favourite.setTitleCondensed(Character.toString(LTApp.preferences.getFavouriteSymbol(LTApp.preferences.isRouteFavourite(mode + ":" + routeId))));

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.miFavourite:
                LTApp.preferences.toggleRouteFavourite(activity.database, mode + ":" + routeId);
                // The state is read again after toggling so the title shows the new favourite
                // state at once.
                item.setTitleCondensed(
                        Character.toString(LTApp.preferences.getFavouriteSymbol(LTApp.preferences.isRouteFavourite(mode + ":" + routeId))));
                return true;
            case R.id.miShowServices:
                if(route != null && route.isTrackable) MainActivity.getInstance().showLineServices(line);
                return true;
            case R.id.miRefresh:
                fetchRoute(false);
                return true;
            case R.id.miHardRefresh:
                fetchRoute(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        servicesList = view.findViewById(R.id.rvServices);
        alertView = view.findViewById(R.id.avAlert);

        swipeRefresh = view.findViewById(R.id.srl);
        swipeRefresh.setOnRefreshListener(() -> fetchRoute(false));

        // The adapter is created only on the first view; later views reuse it along with the route
        // it already shows.
        servicesList.setAdapter(adapter == null ? adapter = new ServicesAdapter() :adapter);
        if(adapter != null) {
            loadArguments(getArguments());
        }
    }

    public void loadArguments(Bundle arguments){
        if(arguments != null) {
            routeId = arguments.getString("ID");
            mode = arguments.getString("MODE");
            routeName = arguments.getString("NAME");
        }
        // If arguments are null, the routeId, mode and routeName already held by the fragment are
        // used for the lookup.
        line = LineStore.findLine(routeId, mode, routeName);
        setTitle(line.fullName());
        setIconBitmap(line.getMarker());

        //recolour hard refresh
        if(line != null && swipeRefresh != null)
            swipeRefresh.setColorSchemeColors(line.getBG());

        fetchRoute(false);
    }

    /**
     * Row 0 stands for the whole route ("All Stops and Stations"); row n for n ≥ 1 is the
     * sub-route route.routes[n - 1].
     */
    private class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.SubRouteViewHolder> {
        public class SubRouteViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView, infoView;

            SubRouteViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.tvName);
                infoView = view.findViewById(R.id.tvInfo);

                view.setOnClickListener((v) -> {
                    TRoute route;
                    if(getAdapterPosition() == 0) route = RouteFragment.this.route; //all stops
                    else route = getItem(getAdapterPosition());

                    // A sub-route without its own lines borrows the parent route's lines before
                    // being handed on.
                    if(route != null && route.lines == null && RouteFragment.this.route != null)
                        route.lines = RouteFragment.this.route.lines;

                    com.rm20.lt.fragments.points.RouteFragment routeFragment = new com.rm20.lt.fragments.points.RouteFragment();

                    // The last argument marks whether this is the whole-route row.
                    routeFragment.setRoute(route, line, getAdapterPosition() == 0);

                    // The back-stack tag combines line mode, line id and the route name, e.g.
                    // "subroute_bus_25_Outbound".
                    activity.replaceFragment(routeFragment,
                            "subroute_" + line.mode + "_" + line.id + "_" + route.name);
                });
            }
        }

        /**
         * Maps "Regular" and "Night" to display labels; an empty, null or any other type gives
         * null, which is passed to setTextOrHide.
         */
        private String typeLabel(@Nullable String type){
            if(TextUtils.isEmpty(type)) return null;
            switch (type){
                case "Regular":
                    return "Regular Service";
                case "Night":
                    return "Night Service";
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RouteFragment.ServicesAdapter.SubRouteViewHolder holder, int position) {
            TRoute route;
            if(position == 0) route = RouteFragment.this.route; //all stops & stations
            else route = getItem(position);

            if(route == null) return;

            // Row 0 appends the stop count when naptanIds is present, e.g. 12 ids give "All Stops
            // and Stations (12)"; other rows show the sub-route name.
            AppUtils.setTextOrHide(holder.nameView,
                    position == 0 ? "All Stops and Stations" + (route.naptanIds != null ? (" (" + route.naptanIds.size() + ")") : "") : route.name);

            AppUtils.setTextOrHide(holder.infoView, typeLabel(route.type));
        }

        TRoute getItem(int position) {
            // Offsets by one for the whole-route row: with three sub-routes, positions 1–3 map to
            // indexes 0–2.
            return route != null && route.routes != null
                    ? route.routes.get(position - 1) //all stops
                    : null;
        }

        @Override
        public int getItemCount() {
            // One extra row for the whole route, so three sub-routes give four rows; with no route
            // or no sub-route list the list is empty.
            return route != null && route.routes != null
                    ? route.routes.size() + 1 //All stops
                    : 0;
        }

        @Override
        public RouteFragment.ServicesAdapter.SubRouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RouteFragment.ServicesAdapter.SubRouteViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_subroute, parent, false));
        }
    }
}
