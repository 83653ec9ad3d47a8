/*
 * Shows the predicted arrivals for the stop or station held by the parent PointFragment, along
 * with a line label, a status line and an alert banner. onViewCreated builds an ArrivalsAdapter
 * and an ArrivalsFetcher only once, so both outlive view recreation; the fetcher's onSuccess
 * passes predictions to the adapter and fills the status text. The adapter hides vehicles on lines
 * the parent has disabled, and while resumed a Handler tick redraws each bound row's ETA every ten
 * seconds. onLineChanged relabels and refetches, onPause and onResume stop and restart the
 * countdown and the periodic refresh, and onDestroyView drops only the view references.
 */
package com.rm20.lt.fragments.arrivals;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.rm20.lt.AppUtils;
import com.rm20.lt.Constants;
import com.rm20.lt.LTApp;
import com.rm20.lt.LineStore;
import com.rm20.lt.Logger;
import com.rm20.lt.MainActivity;
import com.rm20.lt.Markers;
import com.rm20.lt.controls.ClickableViewHolder;
import com.rm20.lt.controls.EmptyAwareAdapter;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.fetch.ArrivalsFetcher;
import com.rm20.lt.interop.TPoint;
import com.rm20.lt.interop.TPredictions;
import com.rm20.lt.interop.TStatusEntry;
import com.toson.londontransportfree.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PointArrivalsFragment extends TrackerDetailFragment {
    private TextView lineText,
            statusText,
            alertText;
    private RecyclerView arrivalsList;
    private SwipeRefreshLayout refreshLayout;
    private PointFragment parentFragment;
    /**
     * Last alert status received, kept so onViewCreated can reapply it when the view is rebuilt.
     */
    private TStatusEntry pendingStatus;
    private View hintView;
    /**
     * Created once in onViewCreated and kept across onDestroyView, so a rebuilt view reuses the
     * same fetcher and only re-arms its snackbar.
     */
    private ArrivalsFetcher loader;
    /**
     * Kept across view recreation so the rebuilt status text shows the last update without waiting
     * for a new fetch.
     */
    private String statusMessage;
    private ArrivalsAdapter adapter;

    /**
     * The background is set even for a null line; the refresh spinner colour changes only when
     * there is a line and the refresh layout still exists.
     */
    private void applyLineStyle(DBLine line) {
        lineText.setBackground(AppUtils.getLineDrawable(line));
        if (line != null)
            if (refreshLayout != null)
                refreshLayout.setColorSchemeColors(line.getBG());
    }

    /**
     * Stores the status after styling it, so a later rebuild of the view can show it again.
     */
    public void showStatus(TStatusEntry status) {
        AppUtils.applyStatusStyle(alertText, status);
        pendingStatus = status;
    }

    /**
     * The adapter flag is true only for the exact id "national-rail". The fetcher's lines are
     * updated before fetch(), so the new request uses the newly chosen line. Needs the adapter and
     * loader that onViewCreated creates.
     */
    public void onLineChanged(String line) {
        updateLineLabel();
        Logger.logDebug("ZZZ: " + line);
        adapter.setNationalRail("national-rail".equals(line));
        loader.setLines(line);
        loader.fetch();
    }

    @Override
    public String getTabTitle() {
        return "Arrivals";
    }

    /**
     * Refetches only when a fetcher exists and the fragment reports itself active.
     */
    @Override
    public void onPrepare() {
        if (loader != null && isActive())
            loader.fetch();
    }


    /**
     * Keeps the full prediction list in vehicles and the filtered list in visibleVehicles; every
     * count, bind and click reads visibleVehicles, so positions always refer to the filtered list.
     */
    public static class ArrivalsAdapter extends EmptyAwareAdapter<ArrivalsAdapter.ArrivalViewHolder> {
        private ArrayList<TPredictions.Vehicle> vehicles = new ArrayList<>();
        private int layoutRes;
        private DBPointType pointType;
        /**
         * A value of 0 means no icon; init replaces it with a character chosen from the point
         * type.
         */
        private char iconChar = 0;
        private int dateFormat;
        private char locationIcon = 0, destinationIcon = 0;
        private PointFragment parentFragment;
        /**
         * highlightUnavailable dims rows whose vehicle is not highlighted; disabled makes
         * updateEta a no-op; countdownActive gates the ticking runnable.
         */
        private boolean highlightUnavailable = false, disabled, countdownActive, nationalRail = false;
        /**
         * Stays null unless the "autocountdownarrivals" preference is set, and while it is null
         * the countdown tick never updates any row.
         */
        private HashSet<ArrivalViewHolder> countdownHolders;
        private ArrayList<TPredictions.Vehicle> visibleVehicles = new ArrayList<>();

        /**
         * With a parent fragment set, updateVehicles can filter by disabled lines, and bound rows
         * can highlight the vehicle the parent is tracking.
         */
        public ArrivalsAdapter(PointFragment fragment) {
            this(fragment.getDBP());
            parentFragment = fragment;
            this.init();
        }

        /**
         * Bus stops get the bus row layout; every other point type gets the train layout.
         */
        public ArrivalsAdapter(DBPoint point) {
            layoutRes = point.type == DBPointType.BUSSTOP ? R.layout.rv_arrival_bus : R.layout.rv_arrival_train;
            this.pointType = point.type;
            this.init();
        }

        /**
         * No parent fragment is set here, so disabled-line filtering and tracked-vehicle
         * highlighting never apply.
         */
        public ArrivalsAdapter(DBPointType pointType, int layoutRes) {
            this.layoutRes = layoutRes;
            this.pointType = pointType;
            this.init();
        }

        /**
         * Returns a fixed character for each point type: bus stops, river piers and tram stops
         * each have their own, and all other types share one.
         */
        private char getIconChar() {
            switch (pointType) {
                case BUSSTOP:
                    return '\ue056';
                case RIVERPIER:
                    return '\ue05c';
                case TRAMSTOP:
                    return '\ue05b';
                default:
                    return '\ue057';
            }
        }

        /**
         * The national-rail flag starts from the point type; onLineChanged and updateLineLabel may
         * change it later.
         */
        private void init() {
            this.iconChar = this.getIconChar();
            nationalRail = pointType == DBPointType.NATIONALRAILSTATION;
            if (LTApp.preferences.getBooleanPreference("autocountdownarrivals"))
                countdownHolders = new HashSet<>();
        }

        private void scheduleCountdown() {
            handler.postDelayed(countdownRunnable, 10000L);
        }

        /**
         * Returns this so the call can be chained after construction.
         */
        public ArrivalsAdapter setIcons(char destination, char location) {
            this.destinationIcon = destination;
            this.locationIcon = location;
            return this;
        }

        public void updateVehicles() {
            List<String> disabledLines = parentFragment != null ? parentFragment.preference.getDisabledLines() : null;
            if (disabledLines == null || disabledLines.isEmpty() || vehicles == null || vehicles.size() <= 1) {
                visibleVehicles = vehicles;
            } else {
                visibleVehicles = new ArrayList<>();
                for (TPredictions.Vehicle vehicle : vehicles)
                    if (!disabledLines.contains(vehicle.lineId))
                        visibleVehicles.add(vehicle);
            }
            notifyDataSetChanged();
        }

        /**
         * Unregisters the holder so the countdown stops writing into a row view that is being
         * reused.
         */
        @Override
        public void onViewRecycled(@NonNull ArrivalViewHolder holder) {
            if (countdownHolders != null)
                countdownHolders.remove(holder);
            super.onViewRecycled(holder);
        }

        /**
         * The holder joins the countdown set before bind() sets its ETA. Tube stations show the
         * "towards" text instead of the destination. A cancelled service shows "Service Cancelled"
         * in place of the platform and hides the exit side. The operator text is filled only in
         * national-rail mode.
         */
        @Override
        public void onBindViewHolderActual(ArrivalViewHolder holder, int i) {
            TPredictions.Vehicle vehicle = visibleVehicles.get(i);
            AppUtils.setTextOrHide(holder.lineView, vehicle.line);
            AppUtils.setPrefixedText(holder.vehicleIdView, vehicle.vehicleId, iconChar);
            AppUtils.setTextOrHide(holder.vehicleIdNoIconView, vehicle.vehicleId);
            if (countdownHolders != null)
                countdownHolders.add(holder);
            holder.bind(vehicle.due, vehicle.isHere, vehicle.cancelled);
            AppUtils.setPrefixedText(holder.titleView, pointType == DBPointType.TUBESTATION ? vehicle.towards : vehicle.destination, destinationIcon);
            AppUtils.setPrefixedText(holder.dueView, vehicle.getDue(dateFormat), '\ue012');
            AppUtils.setTextOrHide(holder.platformView, !vehicle.cancelled ? vehicle.platform : "Service Cancelled");
            AppUtils.setTextOrHide(holder.platformExitView, !vehicle.cancelled ? AppUtils.getSideIcon(vehicle.exitSide, false) : null);
            AppUtils.setPrefixedText(holder.locationView, vehicle.location, locationIcon);
            AppUtils.setTextOrHide(holder.operatorView, nationalRail ? vehicle.line : "");
            if (holder.iconView != null && iconChar != 0)
                holder.iconView.setText(Character.toString(iconChar));
            if (holder.container != null) {
                // Highlights the row whose vehicle id matches the one the parent point is
                // tracking; an empty tracked id highlights nothing.
                if (parentFragment != null && parentFragment.point != null && !TextUtils.isEmpty(parentFragment.point.vehicleId)
                        && TextUtils.equals(parentFragment.point.vehicleId, vehicle.vehicleId))
                    holder.container.setBackgroundColor(Markers.Colours.listHighlightColour);
                else
                    holder.container.setBackgroundColor(Color.TRANSPARENT);
                // Runs after bind(), so on bind this alpha replaces the one updateEta set; the
                // next countdown tick then applies the due-time alpha again.
                if (highlightUnavailable)
                    holder.itemView.setAlpha(vehicle.highlighted ? 1F : 0.5F);
            }
        }

        /**
         * Stores the caller's list as it is, reads the date format fresh for each update, then
         * arms the empty message before filtering and notifying, so an empty result shows the
         * message.
         */
        public void setVehicles(ArrayList<TPredictions.Vehicle> vehicles, boolean highlightDeparted) {
            this.vehicles = vehicles;
            this.highlightUnavailable = highlightDeparted;
            dateFormat = LTApp.preferences.getDateFormat();
            this.armEmptyMessage();
            updateVehicles();
        }

        /**
         * Does not notify; it takes effect when rows are next bound.
         */
        public void setNationalRail(boolean nationalRail) {
            this.nationalRail = nationalRail;
        }

        public ArrivalsAdapter disable() {
            this.disabled = true;
            return this;
        }

        /************************************************************************************
         * Runnable that updates the time until arrival as well as setting item opacity.
         */
        Handler handler = new Handler();
        /**
         * The tick reschedules itself before updating the rows, so an exception thrown during an
         * update is only logged and the ten-second cycle keeps going. Once countdownActive is
         * false the next run returns without rescheduling, which ends the loop.
         */
        Runnable countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (!countdownActive)
                    return;
                ArrivalsAdapter.this.scheduleCountdown();
                if (countdownHolders != null && !countdownHolders.isEmpty())
                    try {
                        for (ArrivalViewHolder viewHolder : countdownHolders)
                            viewHolder.updateEta();
                    } catch (Exception e) {
                        Logger.logError("updateRunnable", e);
                    }
            }
        };

        /**
         * Clearing the flag stops the loop on its next run; pending callbacks are removed here
         * only when the countdown set exists.
         */
        public void pauseCountdown() {
            countdownActive = false;
            if (countdownHolders != null)
                handler.removeCallbacks(countdownRunnable);
        }

        /**
         * Runs the tick at once, which refreshes the ETAs and schedules the next tick ten seconds
         * later.
         */
        public void resumeCountdown() {
            countdownActive = true;
            countdownRunnable.run();
        }

        @Override
        public String getEmptyMessage() {
            return "No arrival data available";
        }

        @Override
        public int getItemCountActual() {
            return visibleVehicles != null ? visibleVehicles.size() : 0;
        }

        /**
         * The view type is the layout resource id itself, which onCreateViewHolder inflates
         * directly.
         */
        @Override
        public int getItemViewTypeActual(int position) {
            return layoutRes;
        }

        @NonNull
        @Override
        public ArrivalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passes 0 for the last argument so the constructor looks up all the row views.
            return new ArrivalViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false), 0);
        }

        /**
         * This base version throws, so any adapter whose rows can be clicked must override it; the
         * fragment's own adapter overrides both this method and openRoute.
         */
        public void openVehicle(String type, String id, String line, String direction) {
            throw new NullPointerException();
        }

        public void openRoute(String type, String line, String direction) {
            throw new NullPointerException();
        }

        public class ArrivalViewHolder extends ClickableViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
            public ConstraintLayout container;
            public TextView lineView, vehicleIdView, vehicleIdNoIconView, etaView, platformView,
                    platformExitView, operatorView, locationView, dueView, titleView, iconView;
            long dueMillis;
            boolean here, cancelled;

            /**
             * With 1 the constructor returns early, leaving every view field null and registering
             * no context-menu listener.
             */
            public ArrivalViewHolder(View itemView, int dummy) {
                super(itemView);
                if (dummy == 1)
                    return;
                container = itemView.findViewById(R.id.clContainer);
                vehicleIdView = itemView.findViewById(R.id.tvVehicleId);
                vehicleIdNoIconView = itemView.findViewById(R.id.tvVehicleIdNoIcon);
                etaView = itemView.findViewById(R.id.tvETA);
                lineView = itemView.findViewById(R.id.tvLine);
                titleView = itemView.findViewById(R.id.tvTitle);
                platformView = itemView.findViewById(R.id.tvPlatform);
                platformExitView = itemView.findViewById(R.id.tvPlatformExitSide);
                operatorView = itemView.findViewById(R.id.tvOperator);
                locationView = itemView.findViewById(R.id.tvLocation);
                dueView = itemView.findViewById(R.id.tvDue);
                iconView = itemView.findViewById(R.id.tvIcon);
                itemView.setOnCreateContextMenuListener(this);
            }

            /**
             * Recurses into submenus so that items inside nested menus also send their clicks to
             * this holder.
             */
            private void addMenuItemListeners(Menu menu) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem mi = menu.getItem(i);
                    mi.setOnMenuItemClickListener(this);

                    //for aggregated menus
                    if (mi.hasSubMenu())
                        this.addMenuItemListeners(mi.getSubMenu());

                }
            }

            /**
             * A vehicle that is here shows an empty ETA and a cancelled one shows "-". Otherwise
             * the remaining time is formatted, and the row is dimmed once it is more than 30
             * seconds past due. Example: due 40 s ago gives diff -40000, which is below -30000, so
             * alpha is 0.5; due 10 s ago gives alpha 1.
             */
            public void updateEta() {
                if (disabled) return;
                if (here)
                    etaView.setText("");
                else if (cancelled)
                    etaView.setText("-");
                else {
                    long diff = dueMillis - System.currentTimeMillis();
                    itemView.setAlpha(diff < -30000 ? 0.5F : 1F);
                    AppUtils.setTextOrHide(etaView, TPredictions.getTTSString(diff, 1));
                }
            }

            /**
             * Stores the values the countdown needs, then draws the ETA at once instead of waiting
             * for the next tick.
             */
            public void bind(long due, boolean here, boolean cancelled) {
                dueMillis = due;
                this.here = here;
                this.cancelled = cancelled;
                updateEta();
            }

            /**
             * Opens the vehicle only when it has a tracking id; otherwise a short snackbar says
             * that tracking is unavailable.
             */
            @Override
            public void onClick(int adapterPosition, View view) {
                TPredictions.Vehicle vehicle = visibleVehicles.get(adapterPosition);
                if (!TextUtils.isEmpty(vehicle.trackingId))
                    openVehicle(vehicle.type, vehicle.trackingId, vehicle.lineId, vehicle.destinationId);
                else
                    Snackbar.make(view, "Tracking information unavailable", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Returns early when the adapter has no data, since the row shown then maps to no
                // vehicle.
                if (ArrivalsAdapter.this.isEmpty())
                    return;
                TPredictions.Vehicle vehicle = visibleVehicles.get(this.getAdapterPosition());
                MenuInflater menuInflater = new MenuInflater(LTApp.context);
                menuInflater.inflate(R.menu.prediction, menu);
                // View Vehicle needs a tracking id, and Lookup Route needs both a type and a line
                // id; each item is hidden when its data is missing.
                menu.findItem(R.id.miViewVehicle).setVisible(!TextUtils.isEmpty(vehicle.trackingId));
                menu.findItem(R.id.miLookupRoute).setVisible(!TextUtils.isEmpty(vehicle.type) && !TextUtils.isEmpty(vehicle.lineId));
                this.addMenuItemListeners(menu);
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The position is read when the item is clicked. Lookup Route always opens the
                // route, while View Vehicle rechecks the tracking id and returns false without
                // one.
                TPredictions.Vehicle vehicle = visibleVehicles.get(this.getAdapterPosition());
                switch (item.getItemId()) {
                    case R.id.miLookupRoute:
                        openRoute(vehicle.type, vehicle.lineId, vehicle.direction);
                        return true;
                    case R.id.miViewVehicle:
                        if (TextUtils.isEmpty(vehicle.trackingId))
                            return false;
                        openVehicle(vehicle.type, vehicle.trackingId, vehicle.lineId, vehicle.destinationId);
                        return true;
                }
                return false;
            }
        }
    }

    /**
     * Redraws the label and reapplies the disabled-line filter to the predictions already held,
     * without fetching.
     */
    public void refreshArrivals() {
        updateLineLabel();
        if (adapter != null)
            adapter.updateVehicles();
    }

    public void updateLineLabel() {
        lineText.setVisibility(!TextUtils.isEmpty(parentFragment.point.lines) ? View.VISIBLE : View.GONE);
        if (lineText.getVisibility() == View.GONE)
            return;
        if (parentFragment.point.canSelectMultipleLines()) {
            applyLineStyle(LineStore.getLineForType(parentFragment.point.type));
            SpannableStringBuilder sb = new SpannableStringBuilder();
            for (String l : parentFragment.point.getLines()) {
                if (parentFragment.preference.isLineEnabled(l))
                    AppUtils.appendWhite(sb, " " + l.toUpperCase() + " ");
                else
                    AppUtils.appendHighlighted(sb, " " + l.toUpperCase() + " ");
            }
            lineText.setText(sb, TextView.BufferType.SPANNABLE);
        } else {
            // Single-line case: uses the preferred default for the parent's first line, so that
            // line list must not be empty. Rail, tram and pier types get one prefix character,
            // national rail gets another, and all other types get none.
            DBLine line = LineStore.getLine(parentFragment.preference.getDefaultLine(parentFragment.lines.get(0).id));
            switch (line.type) {
                case TUBESTATION:
                case DLRSTATION:
                case OVERGROUNDSTATION:
                case TFLRAILSTATION:
                case TRAMSTOP:
                case RIVERPIER:
                    lineText.setText("\ue000  " + line.fullName());
                    break;
                case NATIONALRAILSTATION:
                    lineText.setText("\ue103  " + line.fullName());
                    break;
                default:
                    lineText.setText(line.fullName());
                    break;
            }
            // The adapter must already exist; onViewCreated creates it before calling this method.
            adapter.setNationalRail("national-rail".equals(line.id));
            applyLineStyle(line);
            lineText.setTextColor(line.getFG());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_point_arrivals, container, false);
    }

    /**
     * Detaching the adapter lets the RecyclerView release it; the adapter, fetcher, status message
     * and pending status are kept for the next view.
     */
    @Override
    public void onDestroyView() {
        Logger.logDebug("PointArrivalsFragment.onDestroyView");
        if (loader != null)
            loader.disarmSnack();
        lineText = null;
        statusText = null;
        if (arrivalsList != null)
            arrivalsList.setAdapter(null);
        arrivalsList = null;
        refreshLayout = null;
        alertText = null;
        hintView = null;
        parentFragment = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stops the spinner, the ETA ticking and the fetcher's periodic refresh together; onResume
     * restarts the last two.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        if (adapter != null)
            adapter.pauseCountdown();
        if (loader != null)
            loader.stopRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.resumeCountdown();
        if (loader != null)
            loader.startRefresh();
    }

    /**
     * Returns early when the parent has no point, leaving every view field unset. The order
     * matters: the adapter is created before updateLineLabel, which uses it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        parentFragment = (PointFragment) getParentFragment();
        if (parentFragment.point == null)
            return;
        alertText = view.findViewById(R.id.tvAlert);
        arrivalsList = view.findViewById(R.id.rvArrivals);
        // The hint stays until the first swipe refresh, which records the preference and removes
        // the hint from its parent.
        if (LTApp.preferences.not("arrivalsprompt"))
            hintView = ((ViewStub) view.findViewById(R.id.vsHint)).inflate();
        refreshLayout = view.findViewById(R.id.srl);
        refreshLayout.setOnRefreshListener(() -> {
            if (hintView != null) {
                LTApp.preferences.setHas("arrivalsprompt");
                ((ViewGroup) hintView.getParent()).removeView(hintView);
                hintView = null;
            }
            // Without a fetcher nothing will clear the spinner, so it is stopped here directly.
            if (loader != null)
                loader.fetch();
            else if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
        });
        // Created only once; on later view creations the same adapter, with its current
        // predictions, is attached to the new list.
        if (adapter == null)
            adapter = new ArrivalsAdapter(parentFragment) {
                @Override
                public void openVehicle(String type, String id, String line, String direction) {
                    ((MainActivity) getActivity()).showVehicle(type, id, line, PointArrivalsFragment.this.parentFragment != null && PointArrivalsFragment.this.parentFragment.point != null ? PointArrivalsFragment.this.parentFragment.point.naptanId : null, direction);
                }

                @Override
                public void openRoute(String type, String line, String direction) {
                    ((MainActivity) getActivity()).showRouteFragment(type, line, line, "");
                }
            };
        arrivalsList.setAdapter(adapter);
        lineText = view.findViewById(R.id.tvLine);
        statusText = view.findViewById(R.id.tvStatus);
        // Tapping the alert opens the parent's alert tab.
        alertText.setOnClickListener(v -> parentFragment.showAlertTab());
        if (!TextUtils.isEmpty(parentFragment.point.lines)) {
            updateLineLabel();
            lineText.setOnClickListener(v -> {
                // Checks the parent's type at tap time, before opening the filter drawer.
                if (getParentFragment() instanceof PointFragment)
                    ((PointFragment) getParentFragment()).openFilterDrawer();
            });
        } else {
            lineText.setVisibility(View.GONE);
        }
        // The first creation fetches at once; on a rebuilt view only the snackbar is re-armed, and
        // updates come from the refresh restarted in onResume.
        if (loader == null) {
            (loader = new ArrivalsFetcher(parentFragment.point, parentFragment.getLine()) {
                @Override
                public void onSuccess(TPoint tPoint) {
                    // With an update time this gives "Updated <time>.  Powered by <provider>.";
                    // when updated is 0 or less only the "Powered by" part remains.
                    statusMessage = (tPoint.updated > 0 ? "Updated " + AppUtils.formatMillis(tPoint.updated, Constants.TIME_LONG_FORMAT) + ".  " : "") + "Powered by " + tPoint.provider + ".";
                    if (statusText != null)
                        statusText.setText(statusMessage);
                    // hasHighlights turns on dimming of rows whose vehicle is not highlighted.
                    adapter.setVehicles(tPoint.arrivals, tPoint.hasHighlights);
                    showStatus(tPoint.alert);
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                }

                @Override
                public boolean isActive() {
                    return PointArrivalsFragment.this.isActive();
                }

                @Override
                public void onDone() {
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                }

                @Override
                public void onFetchFailed() {
                    super.onFetchFailed();
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                }

                @Override
                public void beforeFetch() {
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(true);
                }
            }).armSnack(view);
            loader.fetch();
        } else
            loader.armSnack(view);
        // Restores the last status and alert, which outlived the previous view.
        if (!TextUtils.isEmpty(statusMessage))
            statusText.setText(statusMessage);
        if (pendingStatus != null)
            showStatus(pendingStatus);
        super.onViewCreated(view, savedInstanceState);
    }
}
