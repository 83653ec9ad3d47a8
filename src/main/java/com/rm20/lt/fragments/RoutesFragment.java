/*
 * Lists every stored route in sticky-header sections and narrows the list by a text filter.
 * onViewCreated reads all routes from the database off the main thread and builds the adapter on
 * the main thread; a filter typed before that finishes is parked in pendingFilter and applied on
 * arrival. The adapter keeps the full route list and a separate visible list into which
 * insertHeaders places synthetic header rows whose mode is "HEADER". Filter changes restart a 600
 * ms timer before that list is rebuilt, while clearing the filter or toggling a favourite with a
 * long press rebuilds it at once. Tapping a route opens it through the activity.
 */
package com.rm20.lt.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.jay.widget.StickyHeadersLinearLayoutManager;
import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBRoute;
import com.toson.londontransportfree.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class RoutesFragment extends BaseDialogFragment implements TextWatcher {
    private RoutesAdapter routesAdapter;
    /**
     * Holds filter text entered before the adapter exists; it is applied right after the adapter
     * is built.
     */
    private String pendingFilter;
    private RecyclerView routesList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.routes, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_routes_new, container, false);
    }

    @Override
    public void onDestroyView() {
        routesList = null;
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        if(searchItem == null) return;

        SearchView searchView = (SearchView) searchItem.getActionView();
        if(searchView == null) return;

        searchView.setQueryHint("Filter...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Each query that reaches onQueryTextChange replaces the filter text; one typed
                // before the routes are read waits for them. onQueryTextSubmit returns false.
                if (routesAdapter != null) routesAdapter.setFilter(s);
                else pendingFilter = s;

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        routesList = view.findViewById(R.id.rvRoutes);
        routesList.setHasFixedSize(true);

        // Set up stickyheader linear layout manager
        routesList.setLayoutManager(new StickyHeadersLinearLayoutManager(view.getContext()));

        // The database is queried only once; the subscription is handed to the activity, and if
        // the view has been destroyed meanwhile the adapter is still kept for the next view.
        if(routesAdapter == null)
            activity.addDisposable(activity.database.getAllRoutes()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(dbRoutes -> {
                                routesAdapter = new RoutesAdapter(dbRoutes);
                                if (routesList != null) routesList.setAdapter(routesAdapter);
                                if (pendingFilter != null) routesAdapter.setFilter(pendingFilter);
                            },
                            Logger.errorHandler));
        else {
            // On a recreated view the existing adapter is reattached and marked so the next header
            // rebuild sorts the routes again.
            routesList.setAdapter(routesAdapter.markUnsorted());
        }

        setTitle("Routes");
        setIconChar('\ue008');
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        routesAdapter.setFilter(s.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * routes is the full list; visibleRoutes is what the RecyclerView shows, with header rows
     * mixed in and possibly filtered. Filter results reach the list through accept.
     */
    private class RoutesAdapter extends RecyclerView.Adapter<RoutesAdapter.RouteViewHolder> implements Consumer<List<DBRoute>>, com.jay.widget.StickyHeaders {
        List<DBRoute> routes, visibleRoutes;
        private boolean needsSort;
        /**
         * The pending debounce timer, disposed whenever a new filter is applied so only the latest
         * one completes.
         */
        Disposable filterDisposable;
        private String filterText;

        // debounced filtering, run and delivered on the main thread
        Observable<List<DBRoute>> filterObservable = Observable.timer(600, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map((Long aLong) -> this.filterRoutes(routes, filterText));

        /**
         * Builds the initial sectioned list; needsSort is set first so that build sorts routes in
         * place.
         */
        RoutesAdapter(List<DBRoute> routes){
            Logger.logDebug("Routes count" + routes.size());
            this.routes = routes;
            this.needsSort = true;

            this.visibleRoutes = insertHeaders(routes);
        }

        /**
         * Favourites take priority over mode, so a favourite tube line goes under "Favourites".
         * Unlisted modes get their own section, e.g. "cable-car" gives "Other (cable-car)".
         */
        private String categoryName(DBRoute item){
            if(item.isFavourite()) return "Favourites";

            switch (item.mode){
                case "tube":
                    return "London Underground Lines";
                case "dlr":
                case "overground":
                case "tflrail":
                case "tram":
                    return "Other TfL Lines";
                case "bus":
                    return "Bus Routes";
                case "river-bus":
                    return "River Buses";
                default:
                    return "Other (" + item.mode + ")";
            }
        }

        /**
         * The filter is quoted, so it matches literally and case-insensitively anywhere in the
         * full name: "a.b" matches only a real dot. An empty filter or empty data skips filtering,
         * and headers are inserted over the whole list.
         */
        private List<DBRoute> filterRoutes(List<DBRoute> data, String filter){
            if(!TextUtils.isEmpty(filter) && data != null && !data.isEmpty()) {
                List<DBRoute> filtered = new ArrayList<>();
                Pattern pattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);

                for (DBRoute route : data) {
                    if (pattern.matcher(route.getFullName()).find())
                        filtered.add(route);
                }
                return insertHeaders(filtered);
            }
            return insertHeaders(data);
        }

        /**
         * With now false and non-empty text, the rebuild waits 600 ms; each keystroke disposes the
         * previous timer, so only a pause in typing rebuilds. Empty text, or now true, rebuilds
         * and redraws straight away.
         */
        private void applyFilter(boolean now) {
            if (filterDisposable != null) filterDisposable.dispose();

            if(!now && !TextUtils.isEmpty(filterText))
                filterDisposable = filterObservable.subscribe(this, Logger.errorHandler);
            else {
                visibleRoutes = filterRoutes(routes, filterText);
                notifyDataSetChanged();
            }
        }

        public class RouteViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView, favouriteView;
            final ImageView iconView;

            RouteViewHolder(View view){
                super(view);
                titleView = view.findViewById(R.id.tvTitle);
                iconView = view.findViewById(R.id.ivIcon);
                favouriteView = view.findViewById(R.id.tvFavourite);
                // A row layout without an ivIcon view returns here and gets no click or long-click
                // listeners.
                if(iconView == null)
                    return;

                view.setOnClickListener(v -> activity.showRoute(getItem(getAdapterPosition())));

                view.setOnLongClickListener(v -> {
                    DBRoute route = getItem(getAdapterPosition());

                    // The routes are sorted again and their sections rebuilt, so the route moves
                    // under its new header at once.
                    LTApp.preferences.toggleRouteFavourite(activity.database, route.gid);

                    // Sorting after the toggle moves the route into its new position;
                    // applyFilter(true) then rebuilds the sections immediately, keeping the
                    // current filter.
                    Collections.sort(routes, DBRoute.sortComparator);
                    applyFilter(true);
                    return true;
                });
            }
        }

        public RoutesAdapter markUnsorted(){
            this.needsSort = true;
            return this;
        }

        @Override
        public void onBindViewHolder(RouteViewHolder holder, int position) {
            DBRoute route = getItem(position);
            if(route == null) return;

            Logger.logDebug("MODE: pos " + position);
            // Header rows only set their title, since they carry no line, icon or favourite state.
            if("HEADER".equals(route.mode)) {
                holder.titleView.setText(route.name);
                return;
            }

            holder.titleView.setText(route.getFullName());
            DBLine line = route.getLine();
            holder.iconView.setImageBitmap(line.getMarker());

            // Non-favourites get the '\0' character as text.
            AppUtils.setTextOrHide(holder.favouriteView,
                    Character.toString(
                            route.isFavourite() ? LTApp.preferences.getFavouriteSymbol(true) : '\0'));
        }

        public void setFilter(String text){
            this.filterText = text;
            applyFilter(false);
        }

        /**
         * Receives the debounced filter result on the main thread and replaces the visible list.
         */
        @Override
        public void accept(List<DBRoute> dbRoutes) {
            this.visibleRoutes = dbRoutes;
            notifyDataSetChanged();
        }

        @Override
        public boolean isStickyHeader(int position) {
            if(position == 0 && getItemCount() == 0) return false;
            return TextUtils.equals(getItem(position).mode, "HEADER");
        }

        /**
         * Sorts first only when needsSort is set, then clears the flag; the sort reorders the
         * given list in place. A header is added each time the category differs from the previous
         * route's, e.g. [tube A, tube B, bus 1] gives [London Underground Lines, A, B, Bus Routes,
         * 1]. A null or empty list is returned unchanged, without headers.
         */
        public List<DBRoute> insertHeaders(List<DBRoute> originalRoutes){
            if(originalRoutes == null || originalRoutes.isEmpty()) return originalRoutes;
            List<DBRoute> sectioned = new ArrayList<>(originalRoutes.size());

            String lastHeader = null;
            if(needsSort) {
                Collections.sort(originalRoutes, DBRoute.sortComparator);
            }
            needsSort = false;

            for (int i = 0; i < originalRoutes.size(); i++) {
                DBRoute route = originalRoutes.get(i);
                String groupName = categoryName(route);

                if(!TextUtils.equals(groupName, lastHeader)) {
                    lastHeader = groupName;
                    DBRoute header = new DBRoute();
                    header.mode = "HEADER";
                    header.name = lastHeader;
                    sectioned.add(header);
                }

                sectioned.add(route);
            }
            return sectioned;
        }

        DBRoute getItem(int position){
            // Falls back to the unsectioned full list while visibleRoutes is null.
            return (visibleRoutes != null ? visibleRoutes : routes).get(position);
        }

        @Override
        public int getItemCount() {
            return (visibleRoutes != null ? visibleRoutes : routes).size();
        }

        @Override
        public int getItemViewType(int position) {
            // The layout resource id doubles as the view type, so onCreateViewHolder can inflate
            // it directly.
            return getItem(position).mode == "HEADER" ? R.layout.rv_line_header : R.layout.rv_line_list;
        }

        @Override
        public RouteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new RouteViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false));
        }
    }
}
