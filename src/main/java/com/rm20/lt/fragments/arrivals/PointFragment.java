/*
 * Hosts the detail screen for one point. It rebuilds the point from its JSON arguments and fills a
 * tab pager whose tabs depend on the point type. A right-hand drawer lists the point's lines for
 * filtering. Line choices are kept in a per-point preference keyed by naptan id, saved at once and
 * passed to the arrivals tab at index 0. The status tab reports back through setStatus, which
 * updates the alert labels and the options menu. The pager adapter, line adapter and lines outlive
 * the views; onDestroyView drops only view references, and onViewCreated binds the kept objects to
 * the new views.
 */
package com.rm20.lt.fragments.arrivals;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.rm20.lt.LTApp;
import com.rm20.lt.LineStore;
import com.rm20.lt.Logger;
import com.rm20.lt.MainActivity;
import com.rm20.lt.AppUtils;
import com.rm20.lt.controls.CompoundTextView;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.rm20.lt.interop.TPreferences;
import com.rm20.lt.interop.TStatus;
import com.toson.londontransportfree.R;

import java.util.ArrayList;
import java.util.List;

public class PointFragment extends TrackerDetailFragment
        implements DBPoint.DBPController, MainActivity.ActionCallback {
    /**
     * Loaded in onViewCreated, so it is null until the first view exists.
     */
    TPreferences.TPointPreference preference;
    /**
     * Null when the fragment has no arguments; onCreateView then returns null and onViewCreated
     * returns early.
     */
    DBPoint point;
    /**
     * Held so that whichever of onViewCreated and onCreateOptionsMenu runs second can still apply
     * the title to the menu item.
     */
    private String filterTitle;
    private PointPagerAdapter pagerAdapter;
    private DrawerLayout drawerLayout;
    private RecyclerView linesView;
    private ViewPager pager;
    private PagerTabStrip pagerTabs;
    private MenuItem filterItem;
    private TextView infoText;

    /**
     * activeFragment is always tab 0; alertFragment is the StatusFragment at tab 1 and is set only
     * for point types other than JAMCAM and CYCLEHIRE.
     */
    private BaseDialogFragment activeFragment;
    private BaseDialogFragment alertFragment;
    private TStatus status;
    private CompoundTextView closedText, accessibilityText;

    private LineAdapter lineAdapter;
    /**
     * Filled once, in the order of point.getLines(); in single-select mode the first entry
     * supplies the fallback default line.
     */
    final ArrayList<DBLine> lines = new ArrayList<>();

    /**
     * Builds T through its no-argument constructor and stores the point as JSON under "dbp", the
     * key onCreate reads back. On any exception it logs and returns null, so callers must check
     * the result.
     */
    public static <T extends TrackerDetailFragment>T newFragmentInstance(DBPoint point, Class<T> c) {
        T fr;
        try {
            fr = c.newInstance();
            Bundle args = new Bundle();
            args.putString("dbp", AppUtils.gson.toJson(point));
            fr.setArguments(args);
            return fr;
        } catch (Exception e) {
            Logger.logError("NewFragmentInstance", e);
            return null;
        }
    }

    /**
     * The view's tag is the alert key. The view is shown with the alert text only when status has
     * an alert for that key, and hidden otherwise, including when status is null. A null view is
     * ignored.
     */
    public static void bindAlert(CompoundTextView t, TStatus status){
        if (t != null && status != null && status.hasAlert((String) t.getTag())) {
            t.setText(status.getAlert((String) t.getTag()));
            t.setVisibility(View.VISIBLE);
        } else if (t != null) t.setVisibility(View.GONE);
    }

    /**
     * Stores the preference under the point's naptan id, then commits.
     */
    private void savePointPreference() {
        LTApp.preferences.putPointPreference(point.naptanId, preference);
        LTApp.preferences.commit();
    }

    /**
     * After an activity action, this rebuilds the menu and reads the point's name and marker
     * again.
     */
    @Override public void onDone(int itemId) {
        getActivity().invalidateOptionsMenu();
        updateHeader();
    }

    /**
     * May run before any view exists, since bindAlert skips null views. The stored status is
     * applied again in onViewCreated, and invalidating the menu re-runs onPrepareOptionsMenu,
     * which reads status for the alert item.
     */
    public void setStatus(TStatus status){
        bindAlert(closedText, status);
        bindAlert(accessibilityText, status);
        if(activity != null) activity.invalidateOptionsMenu();
        this.status = status;
    }

    /**
     * The filter item is visible only for a non-empty title, e.g. "Routes" gives "Select Routes".
     * Without a menu item the title is only stored.
     */
    public void setFilterTitle(String filterTitle){
        if (filterItem != null){
            filterItem.setVisible(!TextUtils.isEmpty(filterTitle));
            filterItem.setTitle("Select " + filterTitle);
        }
        this.filterTitle = filterTitle;
    }

    /**
     * When a tab other than the first is showing, this moves back to tab 0 and returns true; on
     * tab 0 it returns false and changes nothing.
     */
    @Override public boolean isFullScreen() {
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(0);
            return true;
        }
        return false;
    }

    @Override public DBPoint getDBP() { return point; }
    @Override public String getDefaultLine(String defaultLine) { return preference.getDefaultLine(defaultLine); }
    @Override public List<String> getDisabledLines() { return preference.getDisabledLines(); }

    /**
     * Gives a line only in single-select mode with at least one line: the preference's default,
     * passed the first line's id as fallback. Otherwise it returns null.
     */
    @Override public String getLine() {
        if (!point.canSelectMultipleLines() && !lines.isEmpty())
            return preference.getDefaultLine(lines.get(0).id);
        else return null;
    }

    @Override public void onPrepare() {
        if (activeFragment != null) activeFragment.onPrepare();
    }

    /**
     * The status tab calls this so the pager re-reads tab titles, which change with the notifiable
     * flag.
     */
    public void notifyTabsChanged() { pagerAdapter.notifyDataSetChanged();  }
    @Override public boolean isFixedLines() { return false; }
    @Override public boolean isLineEnabled(String line) { return preference.isLineEnabled(line); }

    public void openFilterDrawer() {
        if (drawerLayout == null) return;
        drawerLayout.openDrawer(Gravity.END);
    }

    public void updateHeader(){
        setTitle(point.getName());
        setIconBitmap(point.getListMarker());
    }

    public void showBlurb(){
        AppUtils.setTextOrHide(infoText, point.getBlurb(), TextView.BufferType.SPANNABLE);
    }

    public void showBlurbReset(){
        AppUtils.setTextOrHide(infoText, point.getBlurbReset(), TextView.BufferType.SPANNABLE);
    }

    /**
     * Tab 1 is the status tab. JAMCAM and CYCLEHIRE points have one tab, so nothing happens for
     * them.
     */
    public void showAlertTab() {
        if (pager != null && pagerAdapter != null && pagerAdapter.getCount() > 1)
            pager.setCurrentItem(1, true);
    }

    /**
     * The options menu is enabled only when arguments exist, matching the null-point checks in the
     * view callbacks.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            point = AppUtils.gson.fromJson(getArguments().getString("dbp"), DBPoint.class);
            setHasOptionsMenu(true);
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dbp, menu);

        filterItem = menu.findItem(R.id.miFilterRoutes);
        // Applies a title that onViewCreated may already have set before the menu existed.
        setFilterTitle(filterTitle);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (point == null) return null;
        return inflater.inflate(R.layout.fragment_point, container, false);
    }

    /**
     * Views are released while the adapters, lines, status and point are kept for the next
     * onViewCreated.
     */
    @Override public void onDestroyView() {
        drawerLayout = null;
        linesView = null;
        pager = null;
        pagerTabs = null;
        filterItem = null;
        infoText = null;
        activeFragment = alertFragment = null;
        closedText = accessibilityText = null;
        super.onDestroyView();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh is consumed here only when an active tab exists; otherwise it falls through to
        // the activity.
        if (item.getItemId() == R.id.miRefresh) {
            if (activeFragment != null) {
                activeFragment.onPrepare();
                return true;
            }
        }

        // The alert and filter items run their action and are still offered to the activity
        // afterwards.
        if(item.getItemId() == R.id.miAlert && alertFragment != null)
            showAlertTab();
        else if (item.getItemId() == R.id.miFilterRoutes)
            openFilterDrawer();

        return activity.onPointMenuItem(item, point, this) || super.onOptionsItemSelected(item);
    }

    /**
     * Refresh is shown only with an active tab, pinned to the action bar per the user preference.
     * The alert item is visible only for a notifiable status, and its glyph depends on whether a
     * "closure" alert exists.
     */
    @Override public void onPrepareOptionsMenu(Menu menu) {
        if(activeFragment != null) {
            MenuItem item = menu.findItem(R.id.miRefresh);
            item.setVisible(true);
            item.setShowAsAction(LTApp.preferences.alwaysShowRefresh() ?
                    MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
        }
        MenuItem item = menu.findItem(R.id.miAlert);
        if (item != null) {
            item.setTitle(Character.toString(status != null && status.hasAlert("closure") ? '\ue04a' : '\ue043'));
            item.setVisible(status != null && status.isNotifiable);
        }

        activity.prepareContextMenu(menu, point);
        super.onPrepareOptionsMenu(menu);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        if (point == null)
            return;

        // Read again on each view creation, so it reflects saved changes.
        preference = LTApp.preferences.getPointPreference(point.naptanId);
        linesView = view.findViewById(R.id.sRoutes);
        drawerLayout = view.findViewById(R.id.drawer_layout_right);
        infoText = view.findViewById(R.id.tvPointInfo);
        infoText.setOnClickListener(v -> point.popup(getContext()));
        pager = view.findViewById(R.id.pager);
        pagerTabs = view.findViewById(R.id.pager_tabs);
        closedText = view.findViewById(R.id.tvClosed);
        closedText.setOnClickListener(v -> showAlertTab());
        accessibilityText = view.findViewById(R.id.tvAccessibility);
        accessibilityText.setOnClickListener(v -> showAlertTab());

        // Tabs are chosen once. JAMCAM and CYCLEHIRE get one tab. Other types get arrivals and
        // status, plus linked points when groupId or jpReference is non-empty, for two or three
        // tabs.
        if (pagerAdapter == null) {
            pagerAdapter = new PointPagerAdapter(getChildFragmentManager());
            switch (point.type) {
                case JAMCAM: activeFragment = pagerAdapter.addFragment(new JamCamFragment()); break;
                case CYCLEHIRE: activeFragment = pagerAdapter.addFragment(new DockFragment()); break;
                default:
                    activeFragment = pagerAdapter.addFragment(new PointArrivalsFragment());
                    alertFragment = pagerAdapter.addFragment(new StatusFragment());
                    if (!TextUtils.isEmpty(point.groupId) || !TextUtils.isEmpty(point.jpReference))
                        pagerAdapter.addFragment(new LinkedPointsFragment());
                    break;
            }
        } else {
            // onDestroyView dropped the tabs with the views; the kept adapter still holds them.
            activeFragment = (BaseDialogFragment) pagerAdapter.getItem(0);
            if (pagerAdapter.getCount() > 1) alertFragment = (BaseDialogFragment) pagerAdapter.getItem(1);
        }

        // The tab strip is hidden when only one tab exists.
        pagerTabs.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        // A limit of 2 keeps all three possible tabs created, whichever one is shown.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);

        // Without lines the drawer is locked shut and the filter item is hidden through a null
        // title.
        if (!TextUtils.isEmpty(point.lines)) {
            // Lines are built once. Every line goes through the same branch, since the type
            // belongs to the point, so the last assignment of filterTitle matches all the others.
            if (lineAdapter == null) {
                for (String line : point.getLines()) {
                    switch (point.type) {
                        // Bus and river lines are built from the id alone; other types are looked
                        // up in LineStore. The filterTitle names the filter item.
                        case BUSSTOP: lines.add(DBLine.getBus(line, line)); filterTitle = "Routes"; break;
                        case RIVERPIER: lines.add(DBLine.getRiver(line, line)); filterTitle = "Routes"; break;
                        default: lines.add(LineStore.getLine(line)); filterTitle = "Lines"; break;
                    }
                }

                linesView.setHasFixedSize(true);
                linesView.setItemAnimator(null);
                lineAdapter = new LineAdapter();
            }

            // Multi-select shows a two-column grid of toggles; single-select shows a one-column
            // list.
            if (point.canSelectMultipleLines())
                linesView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            else linesView.setLayoutManager(new LinearLayoutManager(getContext()));

            linesView.setAdapter(lineAdapter);
            setFilterTitle(filterTitle);
        } else {
            setFilterTitle(null);
            linesView.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Applies a status that arrived while no view existed.
        if(status != null) setStatus(status);

        updateHeader();
        showBlurb();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override public void showVehicle(String routeId, String routeName, String vehicle, String journeyPredictionId) {
        activity.showVehicle(routeId, routeName, vehicle, null, journeyPredictionId);
    }

    /**
     * Tabs are kept as instances in a list, and getItem returns the same objects, so onViewCreated
     * can recover tab 0 and tab 1 from the kept adapter.
     */
    private class PointPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<BaseDialogFragment> fragments = new ArrayList<>();

        PointPagerAdapter(FragmentManager fm) { super(fm); }

        @Override public int getCount() { return fragments.size(); }
        BaseDialogFragment addFragment(BaseDialogFragment baseFragment) {
            fragments.add(baseFragment);
            return baseFragment;
        }

        @Override public CharSequence getPageTitle(int position) {
            // Tab titles are each child's getTabTitle, upper-cased.
            return fragments.get(position).getTabTitle().toUpperCase();
        }

        @Override public Fragment getItem(int i) { return fragments.get(i); }
    }

    private class LineAdapter extends RecyclerView.Adapter<LineAdapter.LineViewHolder> {
        LineAdapter() { }

        @Override public void onBindViewHolder(LineViewHolder holder, int position) {
            DBLine line = lines.get(position);
            holder.title.setText(line.getShortName());
            holder.icon.setImageBitmap(line.getMarker());

            // In single-select mode only the line equal to the preference's default, with the
            // first line id as fallback, is fully opaque. In multi-select mode each enabled line
            // is opaque. All other lines are drawn at 0.4 alpha.
            holder.itemView.setAlpha(
                    (!point.canSelectMultipleLines() ? line.id.equals(preference.getDefaultLine(point.getLines()[0])) :
                            preference.isLineEnabled(line.id)) ? 1f : .4f
            );
        }

        @Override public int getItemCount() { return lines != null ? lines.size() : 0; }

        @Override
        public LineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LineViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_line_list, parent, false));
        }

        public class LineViewHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title;

            LineViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.ivIcon);
                title = itemView.findViewById(R.id.tvTitle);

                TextView favourite = itemView.findViewById(R.id.tvFavourite);
                // Clicks during a pending layout change have no position and are ignored. Both
                // branches cast tab 0 to PointArrivalsFragment, so the drawer assumes the arrivals
                // layout.
                itemView.setOnClickListener(v -> {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    DBLine line = lines.get(getAdapterPosition());

                    // Toggling changes only this row's alpha, so only it is redrawn. Choosing a
                    // default also dims the previous default, so every row is redrawn.
                    if (point.canSelectMultipleLines()) {
                        preference.setLineStatus(line.id, !preference.isLineEnabled(line.id));
                        ((PointArrivalsFragment) pagerAdapter.getItem(0)).refreshArrivals();
                        notifyItemChanged(getAdapterPosition());
                    } else {
                        preference.setDefaultLine(line.id);
                        ((PointArrivalsFragment) pagerAdapter.getItem(0)).onLineChanged(line.id);
                        notifyDataSetChanged();
                    }

                    // The choice is saved at once, then the pager returns to the arrivals tab so
                    // the result is visible.
                    savePointPreference();
                    pager.setCurrentItem(0);
                });
            }
        }
    }
}
