/*
 * Feeds a RecyclerView with DBPoint rows, optionally grouped under type header rows, with a
 * delayed name search, sorting, and per-row live alert, time, platform and highlight rendering.
 * setPoints stores the source list and filters it at once, while setSearchText starts a 600 ms
 * timer whose filtered result arrives through accept. Both paths end in setDisplayedPoints, which
 * keeps the filtered list and a copy with headers inserted. getItem and the counts read whichever
 * of the displayed, filtered or full lists is set first. While attached, a local broadcast
 * receiver redraws every row when alerts are published.
 */
package com.rm20.lt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jay.widget.StickyHeaders;
import com.rm20.lt.controls.ClickableViewHolder;
import com.rm20.lt.controls.EmptyAwareAdapter;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.interop.TPredictions;
import com.toson.londontransportfree.R;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Implementing Consumer lets the adapter itself subscribe to searchObservable, and StickyHeaders
 * lets the list layout ask which positions are header rows.
 */
public class DBPointAdapter extends EmptyAwareAdapter<DBPointAdapter.DBPointViewHolder> implements Consumer<List<DBPoint>> , StickyHeaders {

    private boolean showTimes;
    private boolean routed;

    /**
     * Full source list; setSortKey sorts it in place, so the caller's list is reordered too.
     */
    private List<DBPoint> allPoints;
    /**
     * filteredPoints with type headers inserted, or the same list object when no headers apply.
     */
    private List<DBPoint> displayedPoints;
    /**
     * Output of filterByName; this is the allPoints list itself when the search text is empty.
     */
    private List<DBPoint> filteredPoints;
    private String searchText;
    private String sortKey;
    /**
     * Pending delayed search; it is disposed before every new filter so only the latest search
     * text produces a result.
     */
    io.reactivex.disposables.Disposable searchSubscription;

    /**
     * Null means nothing is highlighted by id, though an item's own highlighted flag still
     * applies.
     */
    private List<String> highlightedIds = null;
    public List<DBPoint> getAllPoints() {
        return allPoints;
    }

    private final MainActivity activity;
    /**
     * Read once at construction, so a later preference change only takes effect in a new adapter.
     */
    private final int dateFormat;
    private float routeScale;

    public void setRouteScale(float routeScale) {
        this.routeScale = routeScale;
    }

    /**
     * Only read when a view holder is created, so changes through setDisplayOptions affect newly
     * created rows only.
     */
    private int accentColor = Markers.Colours.red;

    public DBPointAdapter(MainActivity activity,float routeScale) {
        this.routeScale = routeScale;
        this.activity = activity;
        dateFormat = LTApp.preferences.getDateFormat();
    }

    protected void onPointClick(DBPoint item) {
        if (activity != null) activity.openPoint(item);
    }

    /**
     * Headers are only added for the "TYPE" key; any other key returns the input list unchanged. A
     * header is inserted whenever the type differs from the previous point, e.g. types A, A, B
     * become header A, A, A, header B, B, so the input must already be grouped by type or a
     * returning type gets a second header.
     */
    public static List<DBPoint> addTypeHeaders(String sortKey, List<DBPoint> points) {
        if (TextUtils.isEmpty(sortKey)) return points;
        if ("TYPE".equals(sortKey) && points != null && !points.isEmpty()) {
            List<DBPoint> working = new ArrayList<>(points.size());
            DBPointType lastType = null;
            for (int i = 0; i < points.size(); i++) {
                DBPoint point = points.get(i);
                switch (sortKey) {
                    case "TYPE":
                        if (!point.type.equals(lastType)) {
                            working.add(DBPoint.getHeader(point.type));
                            lastType = point.type;
                        }
                        break;
                }
                working.add(point);
            }
            return working;
        } else return points;
    }

    /**
     * The quoted, case-insensitive pattern matches the text literally anywhere in the name, so
     * "bank" matches "Bank Station" and regex characters in the search are not special. Empty text
     * or an empty or null list returns the input itself; otherwise a new list is built.
     */
    private static List<DBPoint> filterByName(List<DBPoint> points, String filterText) {
        if (TextUtils.isEmpty(filterText) || points == null || points.isEmpty()) return points;
        List<DBPoint> filtered = new ArrayList<>();
        Pattern pattern = Pattern.compile(Pattern.quote(filterText), Pattern.CASE_INSENSITIVE);
        for (DBPoint point : points) {
            if (pattern.matcher(point.getName()).find()) filtered.add(point);
        }
        return filtered;
    }

    /**
     * Immediate calls and empty searches filter synchronously; otherwise the timer runs, and
     * typing again within 600 ms disposes it and restarts, so filtering only happens after a
     * pause.
     */
    private void refreshFilter(boolean immediate) {
        if (searchSubscription != null) searchSubscription.dispose();

        if (immediate || TextUtils.isEmpty(searchText))
            setDisplayedPoints(filterByName(allPoints, searchText));
        else searchSubscription = searchObservable.subscribe(this, Logger.errorHandler);
    }

    private List<DBPoint> getDisplayedPoints() {
        // Falls back from the headed list to the filtered list to the full list.
        return displayedPoints != null ? displayedPoints : (filteredPoints != null ? filteredPoints : allPoints);
    }

    private void setDisplayedPoints(List<DBPoint> points) {
        filteredPoints = points;
        displayedPoints = addTypeHeaders(sortKey, points);
        // A full refresh is needed because filtering and header insertion can change every
        // position.
        notifyDataSetChanged();
    }

    public void setSearchText(String text) {
        searchText = text;
        refreshFilter(false);
    }

    @Override
    public void accept(List<DBPoint> points) {
        setDisplayedPoints(points);
    }

    public void setDisplayOptions(boolean showTimes, boolean routed, int accentColour) {
        this.showTimes = showTimes;
        this.routed = routed;
        this.accentColor = accentColour;
    }

    /**
     * The map reads allPoints and searchText when the timer fires, not when subscribing, so it
     * always uses the latest values; observeOn moves the filtering and the resulting notify onto
     * the main thread.
     */
    Observable<List<DBPoint>> searchObservable = Observable.timer(600, TimeUnit.MILLISECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .map(aLong -> filterByName(allPoints, searchText));

    @Override
    public boolean isStickyHeader(int position) {
        // Avoids calling getItem on an empty list, where index 0 does not exist.
        if (position == 0 && getDisplayedPoints().isEmpty()) return false;
        return DBPointType.HEADER == getItem(position).type;
    }

    public void setSortKey(String sortKey) {
        // An empty key or fewer than two points leaves sortKey unchanged, so headers follow the
        // previous key.
        if (TextUtils.isEmpty(sortKey) || allPoints == null || allPoints.size() < 2) return;
        Comparator<DBPoint> comparator = DBPoint.getComparator(sortKey);
        if (comparator != null) {
            this.sortKey = sortKey;
            Collections.sort(allPoints, comparator);
            if (filteredPoints != null) Collections.sort(filteredPoints, comparator);
            // Cleared first so getDisplayedPoints returns the freshly sorted filtered or full list
            // instead of the old headed one.
            displayedPoints = null;
            displayedPoints = addTypeHeaders(sortKey, getDisplayedPoints());
        }
        notifyDataSetChanged();
    }

    public void setHighlightedIds(List<String> ids) {
        this.highlightedIds = ids;
    }

    /**
     * Distinguishes "never loaded" from "loaded but empty".
     */
    public boolean hasPoints() { return allPoints != null; }

    public DBPointAdapter setPoints(List<DBPoint> points) {
        allPoints = points;
        armEmptyMessage();
        // Re-applies the current search text to the new list straight away.
        refreshFilter(true);
        return this;
    }

    @Override
    public String getEmptyMessage() { return "No results"; }

    public DBPoint getItem(int position) {
        return getDisplayedPoints().get(position);
    }

    @Override
    public int getItemCountActual() {
        // Zero until setPoints is called; after that the count includes header rows.
        return allPoints == null ? 0 : getDisplayedPoints().size();
    }

    @Override
    public int getItemViewTypeActual(int position) {
        DBPoint point = getItem(position);
        // The view type is the layout resource id itself, so onCreateViewHolder inflates it
        // directly and the view holder switches on it.
        return point.type == DBPointType.HEADER ? R.layout.rv_dbp_header : (routed ? R.layout.rv_dbp_routed : R.layout.rv_dbp);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Registered here and unregistered in onDetachedFromRecyclerView so the receiver only
        // lives while the list is shown; the action filtered on is the package name.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(LTApp.context).registerReceiver(alertsReceiver, new IntentFilter(LTApp.context.getPackageName()));
    }
    @Override public DBPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new DBPointViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false), viewType); }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(LTApp.context).unregisterReceiver(alertsReceiver);
    }
    private final AlertsReceiver alertsReceiver = new AlertsReceiver();

    private class AlertsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String payload = intent.getStringExtra("com.rm20.lt.PAYLOAD");
            // Intents without the payload extra, or with any other payload, are ignored.
            if (TextUtils.isEmpty(payload)) return;
            switch (payload) {
                case "com.rm20.lt.ALERTSPUBLISED":
                    notifyDataSetChanged(); break;
            }
        }
    }

    @Override
    public void onBindViewHolderActual(DBPointViewHolder holder, int position) {
        DBPoint item = getItem(position);
        // Header rows only set colours, title and description, then return before any
        // point-specific binding.
        if (item.type == DBPointType.HEADER) {
            if (item.bg != null) holder.itemView.setBackgroundColor(item.bg);
            if (item.fg != null) {
                holder.title.setTextColor(item.fg);
                holder.description.setTextColor(item.fg);
            }
            holder.title.setText(item.getName());
            AppUtils.setTextOrHide(holder.description, item.getBlurb());
            return;
        }
        holder.icon.setImageBitmap(item.getListMarker());
        // icon-font glyph and colour for the stop's live alert
        int alertIcon = 0, alertColour = 0;
        // An unlisted priority leaves both values at 0.
        if (AppUtils.hasLiveAlert(item.naptanId, "stop")) {
            String priority = AppUtils.getLiveAlert(item.naptanId, "stop");
            switch (priority) {
                case "information": alertIcon = 57411;alertColour = 0;break;
                case "warning": alertIcon = 57418;alertColour = Markers.Colours.orange;break;
                case "urgent": alertIcon = 57412;alertColour = Markers.Colours.pureRed;break;
                case "black": alertIcon = 57419;alertColour = Markers.Colours.pureRed;break;
                case "closed":alertIcon = 57421;alertColour = Markers.Colours.pureRed;break;
            }
        }
        // The glyph code is cast to a single character; the colour is applied separately.
        AppUtils.setTextOrHide(holder.iconRight, String.valueOf((char) alertIcon));
        AppUtils.setTextColorSafe(holder.iconRight, alertColour);
        // A non-favourite passes '\0' as the prefix.
        AppUtils.setPrefixedText(holder.name, item.getName(), item.isFavourite() ? LTApp.preferences.getFavouriteSymbol(true) : '\0');
        if (holder.pointInfo != null) AppUtils.setTextOrHide(holder.pointInfo, item.getBlurbWithDistance(), TextView.BufferType.SPANNABLE);
        if (holder.routes != null) AppUtils.setTextOrHide(holder.routes, item.getRoutes(routeScale), TextView.BufferType.SPANNABLE);
        if (showTimes && holder.eta != null) {
            CharSequence dueText = null;
            // Cancellation takes precedence over a due time; the long date setting picks a format
            // that includes the date.
            if (item.isCancelled) dueText = "CNX";
            else if (item.due != null) dueText =
                    AppUtils.formatMillis(item.due ,dateFormat == TPredictions.FORMAT_LONG ? Constants.DATE_TIME_SHORT_FORMAT : Constants.TIME_LONG_FORMAT);
            AppUtils.setTextOrHide(holder.eta, dueText);
        }
        if (showTimes && holder.platform != null) {
            AppUtils.setTextOrHide(holder.platform, !TextUtils.isEmpty(item.platform) ? item.platform : null);
            if (holder.exitSide != null) AppUtils.setTextOrHide(holder.exitSide, AppUtils.getSideIcon(item.exitSide,true));
        }
        // The flag is cleared as well as set because recycled views can still carry it from a
        // previous cancelled item.
        if (showTimes) holder.name.setPaintFlags(item.isCancelled ? holder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : holder.name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        // Placeholders that cannot be viewed are drawn at half opacity.
        holder.itemView.setAlpha(item.isPlaceHolder && !item.canView ? 0.5f : 1f);
        boolean highlighted = item.highlighted || (highlightedIds != null && highlightedIds.contains(item.naptanId));
        if (holder.container != null) holder.container.setBackgroundColor(highlighted ? Markers.Colours.listHighlightColour : 0);
    }

    /**
     * Holds the views for both layout families; fields not present in the inflated layout stay
     * null, which is why binding null-checks them.
     */
    public class DBPointViewHolder extends ClickableViewHolder implements View.OnCreateContextMenuListener , MenuItem.OnMenuItemClickListener , MainActivity.ActionCallback {

        TextView title;
        TextView description;
        ImageView icon;
        TextView name;
        TextView pointInfo;
        TextView routes;
        LinearLayout container;
        View leftBar;
        View activeBar;
        TextView eta;
        TextView platform;
        TextView exitSide;
        TextView iconRight;

        @Override
        public void onDone(int action) {
            // Called back after a menu action finishes, so only this row is redrawn.
            notifyItemChanged(getAdapterPosition());
        }

        @Override
        public void onClick(int position, View view) {
            // getItem can throw when the position falls outside the displayed list; the catch
            // drops such a click.
            try {
                DBPoint item = getItem(position);
                if (item.type == DBPointType.HEADER) return;
                DBPointAdapter.this.onPointClick(item);
            } catch (Exception ex) { }
        }

        DBPointViewHolder(View view, int viewType) {
            super(view);
            // Switching on the layout id means a header view only looks up its title and
            // description.
            switch (viewType) {
                case R.layout.rv_dbp_header:
                    title = view.findViewById(R.id.tvTitle);
                    description = view.findViewById(R.id.tvDescription);
                    break;
                case R.layout.rv_dbp_routed:
                case R.layout.rv_dbp:
                    icon = view.findViewById(R.id.ivIcon);
                    name = view.findViewById(R.id.tvTitle);
                    pointInfo = view.findViewById(R.id.tvPointInfo);
                    routes = view.findViewById(R.id.tvRoutes);
                    container = view.findViewById(R.id.llContainer);
                    leftBar = view.findViewById(R.id.vLeftBar);
                    activeBar = view.findViewById(R.id.vActiveBar);
                    eta = view.findViewById(R.id.tvETA);
                    platform = view.findViewById(R.id.tvPlatform);
                    exitSide = view.findViewById(R.id.tvPlatformExitSide);
                    iconRight = view.findViewById(R.id.tvIconRight);
                    // Visibility follows showTimes as it is when the holder is created; binding
                    // also checks showTimes before filling these views.
                    if (eta != null) eta.setVisibility(showTimes ? View.VISIBLE : View.GONE);
                    if (platform != null) platform.setVisibility(showTimes ? View.VISIBLE : View.GONE);
                    if (exitSide != null) exitSide.setVisibility(showTimes ? View.VISIBLE : View.GONE);
                    if (leftBar != null) leftBar.setBackgroundColor(accentColor);
                    if (activeBar != null) activeBar.setBackgroundColor(accentColor);
                    view.setOnCreateContextMenuListener(this);
                    break;
            }
        }

        /**
         * Recurses into submenus so every nested item also reaches onMenuItemClick.
         */
        private void addMenuListeners(Menu menu) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                menuItem.setOnMenuItemClickListener(this);
                if (menuItem.hasSubMenu()) addMenuListeners(menuItem.getSubMenu());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            if (activity == null) return;
            DBPoint point = getItem(getAdapterPosition());
            // Placeholders and ROUTE points get no context menu; otherwise the activity adjusts
            // the inflated menu before listeners are attached.
            if (!point.isPlaceHolder && point.type != DBPointType.ROUTE) {
                new MenuInflater(LTApp.context).inflate(R.menu.dbp, contextMenu);
                activity.prepareContextMenu(contextMenu, point);
                addMenuListeners(contextMenu);
            }
        }
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Passing this as the callback lets the activity call onDone and refresh the row when
            // the action completes.
            activity.onPointMenuItem(menuItem, getItem(getAdapterPosition()), this);
            return true;
        }
    }
}
