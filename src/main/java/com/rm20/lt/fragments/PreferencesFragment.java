/*
 * Builds a settings screen from a fixed list of preference rows shown in a RecyclerView. onCreate
 * fills the list. Each row is either a switch, stored as a boolean under its key, or a choice,
 * whose labels map to values that subclasses read and write through LTApp.preferences. The adapter
 * binds titles, hints, switch state and the current choice label. A row click either toggles the
 * switch or opens a HashMapSelectDialog with the choice as its listener. After a change, rows
 * marked as needing a restart show a snackbar whose action commits pending preferences and
 * recreates the activity.
 */
package com.rm20.lt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.controls.HashMapSelectDialog;
import com.toson.londontransportfree.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PreferencesFragment extends BaseDialogFragment {

    /**
     * Set in onViewCreated and cleared in onDestroyView; ChoicePreference.onSelected uses it to
     * refresh the rows after a selection.
     */
    RecyclerView list;
    /**
     * Rebuilt in onCreate, so its order is the on-screen row order, and adapter positions index
     * straight into it.
     */
    private  ArrayList<Preference> items = new ArrayList<>();

    /**
     * Returns without showing anything once the view is gone, since a Snackbar needs a view to
     * attach to. The cache is cleared at once, before the user decides whether to restart.
     */
    private void showRestartSnackbar() {
        if (getView() == null)
            return;

        Snackbar bar = Snackbar.make(getView(), "You need to restart the app to apply your changes", Snackbar.LENGTH_LONG);
        bar.setAction("Restart Now", view -> {
            // Commits pending preference writes before the activity is recreated, so they are in
            // place when it starts again.
            LTApp.preferences.commitIfPending();
            if (activity != null)
                activity.recreate();
        });
        bar.show();
        LTApp.context.clearCache();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each call starts a fresh list, so rows are not doubled if onCreate runs again.
        // DefaultScreenPreference reads activity.screens in its constructor, so activity must be
        // set by this point.
        items = new ArrayList<>();
        items.add(new AppThemePreference());
        // Switch rows take a category, a title and a preference key; requireRestart makes a change
        // to that row show the restart snackbar.
        items.add(new SwitchPreference("Display", "Apply padding compensation", "compensatepadding").setHint("Useful for phones with curved screens").requireRestart());
        items.add(new SwitchPreference("Display", "Tint bottom navigation bar", "tintbottomnav").requireRestart());
        items.add(new SwitchPreference("Display", "Use heart glyphs", "usehearts").setHint("Use hearts instead of stars to indicate favourites").requireRestart());
        items.add(new AppLayoutPreference());
        items.add(new DefaultScreenPreference());
        items.add(new MapThemePreference());
        items.add(new SwitchPreference("Map", "Show Direction Indicators", "usebusdirectionarrowindicators").setHint("Show direction indicators where no bus stop identifier is available").requireRestart());
        items.add(new SwitchPreference("Arrivals", "Automatically refresh arrivals", "autorefresh").setHint("Refresh arrivals when new data is available"));
        items.add(new SwitchPreference("Arrivals", "Countdown arrivals", "autocountdownarrivals").setHint("Show arrival predictions in real time"));
        items.add(new DateFormatPreference());
        items.add(new SwitchPreference("Other", "Wait for GPS", "waitforgps").setHint("Wait for a GPS signal when viewing location based lists"));
        items.add(new JourneyPlannerScreenPreference());
        items.add(new ShakeActionPreference());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preferences, container, false);

    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inflated root is itself the RecyclerView, so this cast depends on
        // fragment_preferences having a RecyclerView as its root view.
        RecyclerView rv = (RecyclerView) view;
        list = rv;
        rv.setAdapter(new PreferenceAdapter());
        setTitle("Settings");
        setIconChar('\uE004');
    }

    private class PreferenceAdapter extends RecyclerView.Adapter<PreferenceAdapter.PreferenceViewHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder, int position) {
            Preference pref = items.get(position);

            // Without clearing this, calling setChecked on a recycled switch would fire
            // onCheckedChanged and save the new row's stored value as if the user had changed it,
            // and could also show the restart snackbar.
            holder.bound = false;

            holder.titleView.setText(pref.title);
            AppUtils.setTextOrHide(holder.hintView, pref.hint);
            // Only switch rows show the switch; the other rows use GONE so the switch takes up no
            // space.
            if (pref instanceof SwitchPreference) {
                holder.switchView.setChecked(LTApp.preferences.getBooleanPreference(((SwitchPreference) pref).key));
                holder.switchView.setVisibility(View.VISIBLE);
            } else {
                holder.switchView.setVisibility(View.GONE);
            }

            // Choice rows show the label of their current value, or an empty string when the
            // stored value is null or not among the choices; non-choice rows pass null.
            String text = pref instanceof ChoicePreference ? ((ChoicePreference) pref).getSummary() : null;
            AppUtils.setTextOrHide(holder.selectedView, text);
            holder.bound = true;
        }

        @Override
        public PreferenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PreferenceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_preferenceitem, parent, false));
        }

        public class PreferenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            TextView titleView;
            TextView hintView;
            TextView selectedView;
            SwitchCompat switchView;
            // false while the row is being bound, so listener callbacks are ignored
            boolean bound;

            /**
             * The whole row is clickable and the switch also reports its own changes, so a row tap
             * toggles the switch, which then saves through onCheckedChanged.
             */
            PreferenceViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                titleView = view.findViewById(R.id.tvTitle);
                hintView = view.findViewById(R.id.tvHint);
                selectedView = view.findViewById(R.id.tvSelected);
                switchView = view.findViewById(R.id.scBoolean);
                switchView.setOnCheckedChangeListener(this);
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!bound)
                    return;
                // getAdapterPosition gives the row's current index into items at the time of the
                // event.
                Preference pref = items.get(getAdapterPosition());
                if (pref instanceof SwitchPreference) {
                    ((SwitchPreference) pref).setChecked(buttonView.isChecked());
                }
            }

            @Override
            public void onClick(View view) {
                if (!bound) return;
                Preference pref = items.get(getAdapterPosition());

                if (pref instanceof SwitchPreference) {
                    // Toggling fires onCheckedChanged, which saves the new value, so the click
                    // itself writes nothing for switch rows.
                    switchView.toggle();
                }
                if (pref instanceof ChoicePreference) {
                    ChoicePreference choice = (ChoicePreference) pref;
                    // The dialog receives the value-to-label map, the choice as its listener, the
                    // row title, and the value currently stored.
                    new HashMapSelectDialog<>(getContext(), choice.choices, choice, pref.title, choice.getValue()).show();
                }
            }
        }
    }

    /**
     * Base for a row: a title and an optional hint for display, plus a flag that decides whether a
     * change shows the restart snackbar. setHint and requireRestart return this, so a row can be
     * set up in a single chained expression when it is added to items.
     */
    private abstract class Preference {
        String title;
        String hint;
        private boolean needsRestart;

        Preference(String category, String title) {
            this.title = title;
        }

        public Preference setHint(String hint) {
            this.hint = hint;
            return this;
        }

        /**
         * Called by subclasses after they store a new value.
         */
        void restartIfNeeded() {
            if (needsRestart)
                showRestartSnackbar();
        }

        Preference requireRestart() {
            needsRestart = true;
            return this;
        }
    }

    /**
     * The order of the addChoice calls is the order of choices in the dialog, because choices is a
     * LinkedHashMap.
     */
    private class AppThemePreference extends ChoicePreference<Integer> {
        AppThemePreference() {
            super("Display", "App Theme");
            addChoice("Auto", 0)
                    .addChoice("Light", 3)
                    .addChoice("Dark", 1)
                    .addChoice("Red", 2)
                    .requireRestart();
        }

        @Override
        public void setValue(Integer value) {
            LTApp.preferences.setTheme(value);
        }

        @Override
        public Integer getValue() {
            return LTApp.preferences.getThemeId();
        }
    }

    private class AppLayoutPreference extends ChoicePreference<String> {
        AppLayoutPreference() {
            super("Display", "App Layout");
            addChoice("Normal", "normal")
                    .addChoice("Split", "split")
                    .addChoice("Bottom Navigation Bar", "nav")
                    .requireRestart();
        }

        @Override
        public void setValue(String value) {
            LTApp.preferences.setLayout(value);
        }

        @Override
        public String getValue() {
            return LTApp.preferences.getLayout();
        }
    }

    private class DefaultScreenPreference extends ChoicePreference<String> {
        DefaultScreenPreference() {
            super("Display", "Default Screen");

            // Only menu entries flagged canSetDefault become choices, keyed by screen id and
            // labelled with their title, in the iteration order of activity.screens.
            for (MainActivity.MenuEntry entry : activity.screens.values())
                if (entry.canSetDefault)
                    addChoice(entry.title, entry.screenId);
        }

        @Override
        public void setValue(String value) {
            LTApp.preferences.setDefaultScreen(value);
        }

        @Override
        public String getValue() {
            // When no default has been saved, "map" is reported, so the summary shows the map
            // entry's label if that entry is one of the choices.
            return LTApp.preferences.getDefaultScreen("map");
        }
    }

    private class MapThemePreference extends ChoicePreference<Integer> {
        MapThemePreference() {
            super("Map", "Map Theme");
            addChoice("Standard", -1)
                    .addChoice("Auto", 0)
                    .addChoice("Light", 3)
                    .addChoice("Dark", 1)
                    .addChoice("Night", 2);
        }

        @Override
        public void setValue(Integer value) {
            LTApp.preferences.setMapThemeId(value);
            // This row is not marked requireRestart; instead, the map fragment is refreshed here
            // right after the new id is stored.
            activity.refreshMapFragment();
        }

        @Override
        public Integer getValue() {
            return LTApp.preferences.getMapThemeId();
        }
    }

    private class SwitchPreference extends Preference {
        /**
         * Name of the boolean preference that is read in onBindViewHolder and written in
         * setChecked.
         */
        private String key;

        SwitchPreference(String category, String title, String key) {
            super(category, title);
            this.key = key;
        }

        /**
         * Writes the value at once, then shows the restart snackbar only if requireRestart was
         * called for this row.
         */
        public void setChecked(boolean checked) {
            LTApp.preferences.setPreference(key, checked);
            restartIfNeeded();
        }
    }

    private class DateFormatPreference extends ChoicePreference<Integer> {
        DateFormatPreference() {
            super("Arrivals", "Arrivals Date Format");
            addChoice("Time Only", 0)
                    .addChoice("Time and Date", 1);
        }

        @Override
        public void setValue(Integer value) {
            LTApp.preferences.setDateFormatId(value);
        }

        @Override
        public Integer getValue() {
            return LTApp.preferences.getDateFormat();
        }
    }

    private class JourneyPlannerScreenPreference extends ChoicePreference<String> {
        JourneyPlannerScreenPreference() {
            super("Journey Planner", "Default Journey Planner Screen");
            addChoice("Planner", "planner")
                    .addChoice("Saved Plans", "plans");
        }

        @Override
        public void setValue(String value) {
            LTApp.preferences.setDefaultJPScreen(value);
        }

        @Override
        public String getValue() {
            return LTApp.preferences.getDefaultJPScreen("planner");
        }
    }

    private class ShakeActionPreference extends ChoicePreference<String> {
        ShakeActionPreference() {
            super("Other", "Shake Action");
            addChoice("Send app feedback", "feedback")
                    .addChoice("Refresh current screen", "refresh")
                    .addChoice("Do nothing", "disabled");
        }

        @Override
        public void setValue(String value) {
            LTApp.preferences.setShakeAction(value);
        }

        @Override
        public String getValue() {
            return LTApp.preferences.getShakeAction();
        }
    }

    private abstract class ChoicePreference<T> extends Preference implements HashMapSelectDialog.Listener<T> {

        /**
         * Keyed by stored value, with the display label as the map value. Adding the same value
         * twice keeps its first position but takes the later label.
         */
        public LinkedHashMap<T, String> choices = new LinkedHashMap<>();

        ChoicePreference(String category, String title) {
            super(category, title);
        }

        /**
         * Returns this as a raw ChoicePreference, so requireRestart can follow in the same chain.
         */
        public ChoicePreference addChoice(String label, T value) {
            choices.put(value, label);
            return this;
        }

        /**
         * Runs when the dialog reports a pick: it stores the value, rebinds every row so the
         * summary shows the new label, then shows the restart snackbar if this row needs it.
         */
        @Override
        public void onSelected(T selected) {
            setValue(selected);
            if (list.getAdapter() != null)
                list.getAdapter().notifyDataSetChanged();
            restartIfNeeded();
        }

        public abstract void setValue(T value);

        public abstract T getValue();

        /**
         * Example: in AppLayoutPreference a stored "split" yields "Split", while a stored value
         * with no matching choice yields "".
         */
        String getSummary() {
            T val = getValue();
            if (val == null || !choices.containsKey(val))
                return "";
            return choices.get(val);
        }
    }
}
