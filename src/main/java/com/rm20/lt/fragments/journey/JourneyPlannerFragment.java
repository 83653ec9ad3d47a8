/*
 * Provides the journey-planner form: origin, destination and via rows, a departure-time choice, a
 * journey-preference radio group and a list of transport modes, all kept in one shared
 * TJourneyRequest. Every user edit writes into that request and calls scheduleSave, which writes
 * it as JSON to a file five seconds after the last change; onViewCreated reads that file back when
 * no request was set. Planning checks the form, optionally waits for a GPS fix, then sends the
 * request through a JourneyFetcher. handleResponse then shows field errors, hands results to the
 * parent host fragment, or opens lookup dialogs when a location is ambiguous.
 */
package com.rm20.lt.fragments.journey;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.rm20.lt.AppUtils;
import com.rm20.lt.Constants;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.Markers;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.fetch.JourneyFetcher;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.rm20.lt.fragments.LocationInputFragment;
import com.rm20.lt.interop.TJourneyRequest;
import com.rm20.lt.interop.TJourneyResponse;
import com.toson.londontransportfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import lombok.SneakyThrows;

/**
 * Serves as its own listener for clicks, long clicks, radio changes and lookup results. Date, time
 * and spinner events go to the separate PlannerCallbacks object.
 */
public class JourneyPlannerFragment
        extends BaseDialogFragment
        implements View.OnClickListener, View.OnLongClickListener, RadioGroup.OnCheckedChangeListener, LocationInputFragment.JourneyLocationListener {


    // Selectable transport modes
    public static final List<ModeOption> MODES = new ArrayList<>();

    static {
        // List order matters: ModesAdapter maps adapter positions straight into MODES and shows
        // only the first nine entries, so walk and cycle must stay at the end.
        MODES.add(new ModeOption("bus", "Bus", DBPointType.BUS));
        MODES.add(new ModeOption("tube", "London Underground", DBPointType.TUBESTATION));
        MODES.add(new ModeOption("dlr", "Docklands Light Railway", DBPointType.DLRSTATION));
        MODES.add(new ModeOption("overground", "London Overground", DBPointType.OVERGROUNDSTATION));
        MODES.add(new ModeOption("national-rail", "National Rail", DBPointType.NATIONALRAILSTATION));
        MODES.add(new ModeOption("tram", "Tram", DBPointType.TRAMSTOP));
        MODES.add(new ModeOption("river-bus", "River", DBPointType.RIVERPIER));
        MODES.add(new ModeOption("cable-car", "Cable Car", DBPointType.CABLECAR));
        MODES.add(new ModeOption("coach", "Coach", DBPointType.COACH));
        MODES.add(new ModeOption("walking", "Walk", DBPointType.WALK));
        MODES.add(new ModeOption("cycle", "Cycle", DBPointType.CYCLE));
    }

    /**
     * Opens a LocationInputFragment whose result comes back through onJourneyLocationSet with the
     * same controlId. points is null when the user taps a row, and holds candidate matches when
     * the planner asked to pick one. The tag includes the control id, so up to three lookups
     * (origin, destination, via) can be open at once.
     */
    private void openLocationLookup(int controlId, String descriptor, TJourneyRequest.JPLocation data, List<DBPoint> points) {
        LocationInputFragment lookup = new LocationInputFragment();
        lookup.setupWithPoints(activity.database, controlId, descriptor, data, points, this);
        lookup.setFreeTextEnabled(true);
        lookup.show(getChildFragmentManager(), "jplookup_" + controlId);
    }

    /**
     * Receives the result of locationTracker.fetchLocation from planJourney. A missing fix, or one
     * with a zero coordinate, becomes a synthetic "nogps" error response, so the normal error path
     * shows the dialog and resets the button and progress view.
     */
    private void onLocationFound(@Nullable Location location) {
        // Called once the requested location is available
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            // give up
            TJourneyResponse response = new TJourneyResponse();
            response.errors = new ArrayList<>();
            response.errors.add("nogps");
            Logger.logDebug(AppUtils.gson.toJson(request));
            handleResponse(response);
            return;
        }
        // Each endpoint decides for itself, through setGPSIfNeeded, whether to take the fix. Only
        // then is the request sent.
        if (request.origin != null) request.origin.setGPSIfNeeded(location);
        if (request.destination != null) request.destination.setGPSIfNeeded(location);
        if (request.via != null) request.via.setGPSIfNeeded(location);
        journeyFetcher.fetch();
    }

    private void showLocation(TextView loc, @Nullable TJourneyRequest.JPLocation pLocation) {
        // Fill location row
        if (loc == null) return;
        loc.setText(pLocation != null ? pLocation.name : "");
        // A named location that is not locked is flagged as unverified. A null or nameless
        // location clears any earlier error.
        loc.setError(pLocation != null && !TextUtils.isEmpty(pLocation.name) && !pLocation.isLocked ? "Unverified location" : null);
    }

    private void setFieldError(@Nullable TextView v, String error) {
        if (v != null) v.setError(error);
    }

    private void showErrors(TJourneyResponse response) {
        Logger.logDebug("Has errors");
        Logger.logDebug(AppUtils.gson.toJson(response.errors));
        // "nogps" gets a dialog because it belongs to no field. The loop below sets or clears the
        // error on every row, so stale errors from an earlier plan disappear. For example, errors
        // ["destination"] marks only the destination row "Invalid Value" and clears origin and
        // via.
        if (response.errors.contains("nogps")) {
            new AlertDialog.Builder(activity)
                    .setTitle("Unable to plan journey")
                    .setMessage("Location unavailable")
                    .setPositiveButton("Close", null)
                    .show();
        }
        for (Map.Entry<String, TextView> kv : fieldViews.entrySet()) {
            setFieldError(kv.getValue(), response.errors.contains(kv.getKey()) ? "Invalid Value" : null);
        }
    }


    /**
     * Single exit point for every fetch outcome: null means the fetch failed, errors take priority
     * over type, type 0 carries results, and type 1 asks the user to choose among candidate
     * locations. Whatever the branch, the plan button is re-enabled and the progress view hidden.
     * Both are null-checked because a response can arrive after onDestroyView.
     */
    private void handleResponse(@Nullable TJourneyResponse response) {
        Logger.logDebug("Got JO response " + Thread.currentThread().getName());
        if (response == null) {
            if (getView() != null)
                Snackbar.make(getView(), "Unable to plan journey", Snackbar.LENGTH_LONG).show();
        } else if (response.errors != null) {
            showErrors(response);
        } else if (response.type == 0) {
            // A planner closed while the plan was on its way has no parent left to show it.
            if (getParentFragment() != null)
                ((JourneyPlannerHostFragment) getParentFragment()).showResults(response);
        } else if (response.type == 1 && response.disambiguation != null) {
            // need to choose locations
            if (response.disambiguation.containsKey("origin")) {
                // Each ambiguous field opens its own lookup seeded with the server's candidates.
                // The chosen point is written back through onJourneyLocationSet and saved, but
                // planning is not restarted automatically.
                openLocationLookup(R.id.tvOrigin, "From", request.origin, response.disambiguation.get("origin"));
            }
            if (response.disambiguation.containsKey("destination")) {
                openLocationLookup(R.id.tvDestination, "To", request.destination, response.disambiguation.get("destination"));
            }
            if (response.disambiguation.containsKey("via")) {
                openLocationLookup(R.id.tvVia, "Via", request.via, response.disambiguation.get("via"));
            }
        }
        if (planButton != null) planButton.setEnabled(true);
        if (progressView != null) progressView.setVisibility(View.GONE);
    }

    /**
     * Keys are the field names the server uses in errors and disambiguation. The map is empty
     * whenever no view exists, and setLocation uses that to decide whether to defer.
     */
    private final HashMap<String, TextView> fieldViews = new HashMap<>();
    private final ModesAdapter modesAdapter = new ModesAdapter();
    /**
     * The pending save, kept so a newer edit can cancel it.
     */
    private SavePreferencesTask savePreferencesTask = null;
    private View rootView;
    private File prefsFile;
    private TextView originView, destinationView, viaView, timeView, dateView;
    private Spinner whenSpinner;
    private View planButton, progressView;
    private final PlannerCallbacks callbacks = new PlannerCallbacks();


    // Location set before the views were created
    private Pair<String, DBPoint> pendingLocation;
    /**
     * Set by planJourney when it is called while the fragment is not visible. onViewCreated
     * replays the plan and then clears this flag.
     */
    private boolean planPending;
    /**
     * Starts true and is set true again in onViewCreated, so location and date/time callbacks are
     * dropped until onStart. The radio-group listener does not check it.
     */
    private boolean ignoreEvents = true;
    private JourneyFetcher journeyFetcher;

    TJourneyRequest request;

    /**
     * Calls toggleMode once for each of the eleven MODES keys, including the two the list does not
     * show. It is used on a fresh request and whenever the user's toggles leave the mode set
     * empty.
     */
    private void toggleAllModes(boolean update) {
        if (request == null) return;
        for (ModeOption option : MODES) {
            request.toggleMode(option.key);
        }
        if (update) modesAdapter.notifyDataSetChanged();
    }

    @Override
    public String getTabTitle() {
        return "Planner";
    }

    /**
     * "Now" or an empty whenAt selects spinner index 0, hides the date and time fields and clears
     * the stored time. INVISIBLE, unlike GONE, keeps their layout space. Any other value selects
     * its index in R.array.jpWhen and shows the stored date and time. The selection is applied
     * without animation.
     */
    private void updateWhen(boolean saveRequest) {
        boolean setToNow = TextUtils.isEmpty(request.whenAt) || TextUtils.equals(request.whenAt, "Now");
        List<String> options = Arrays.asList(getResources().getStringArray(R.array.jpWhen));
        whenSpinner.setSelection(setToNow ? 0 : options.indexOf(request.whenAt), false);
        timeView.setVisibility(setToNow ? View.INVISIBLE : View.VISIBLE);
        dateView.setVisibility(setToNow ? View.INVISIBLE : View.VISIBLE);
        if (!setToNow) {
            request.getWhen().getTimeInMillis(); // Forces the calendar to recompute its time
            dateView.setText(AppUtils.formatMillis(request.getWhen().getTimeInMillis(), Constants.DATE_SHORT_FORMAT));
            timeView.setText(AppUtils.formatMillis(request.getWhen().getTimeInMillis(), Constants.TIME_SHORT_FORMAT));
        } else {
            request.setWhen(null);
        }
        if (saveRequest) scheduleSave();
    }

    /**
     * Does nothing before a view exists. setRequest from outside only stores the request, and
     * onViewCreated binds it later. The radio listener is attached before check, so checking the
     * stored preference also writes it back through onCheckedChanged.
     */
    private void bindRequest() {
        if (rootView == null) return;
        showLocation(originView, request.origin);
        showLocation(destinationView, request.destination);
        showLocation(viaView, request.via);
        RadioGroup group = rootView.findViewById(R.id.rgJourneyPreference);
        group.setOnCheckedChangeListener(this);
        RadioButton rb = group.findViewWithTag(request.journeyPreference);
        // A preference with no matching tagged button falls back to the "none" button.
        group.check(rb != null ? rb.getId() : R.id.rbJourneyPreferenceNone);
        updateWhen(false);
        modesAdapter.notifyDataSetChanged();
    }

    /**
     * Maps a control id to both the request field and its row. An unknown id updates nothing
     * visible but still schedules a save. Passing null clears the field, which is what onLongClick
     * does.
     */
    @Override
    public void onJourneyLocationSet(int controlId, @Nullable TJourneyRequest.JPLocation location) {
        if (ignoreEvents) return;
        TextView v;
        switch (controlId) {
            case R.id.tvOrigin:
                v = originView;
                request.origin = location;
                break;
            case R.id.tvDestination:
                v = destinationView;
                request.destination = location;
                break;
            case R.id.tvVia:
                v = viaView;
                request.via = location;
                break;
            default:
                v = null;
                break;
        }
        showLocation(v, location);
        scheduleSave();
    }

    /**
     * A null argument builds a default request with every mode toggled and the origin set to the
     * GPS placeholder. The adapter is not refreshed here because bindRequest refreshes it. Either
     * way the request is saved, so a default becomes the stored state.
     */
    public void setRequest(TJourneyRequest request) {
        if (request == null) {
            this.request = new TJourneyRequest();
            toggleAllModes(false);
            this.request.origin = TJourneyRequest.JPLocation.getGPS();
        } else {
            this.request = request;
        }
        bindRequest();
        scheduleSave();
    }

    /**
     * Before a view exists only the latest call is kept, and onStart replays it once events are
     * accepted. Field names other than "origin", "destination" and "via" are ignored.
     */
    public void setLocation(String field, DBPoint point) {
        if (fieldViews == null || fieldViews.isEmpty()) {
            // Store pending, to be added later
            pendingLocation = new Pair<>(field, point);
            return;
        }
        int id = 0;
        if (fieldViews.containsKey(field)) {
            id = fieldViews.get(field).getId();
        }
        if (id != 0) {
            onJourneyLocationSet(id, new TJourneyRequest.JPLocation(point));
        }
    }

    /**
     * Works as a debounce: each call cancels the pending task and starts a new five-second
     * countdown, so a burst of edits writes the file once. A fresh task is created each time
     * because a cancelled TimerTask never runs again.
     */
    public void scheduleSave() {
        if (savePreferencesTask != null) {
            savePreferencesTask.cancel();
        }
        JourneyPlannerHostFragment.scheduler.schedule(
                savePreferencesTask = new SavePreferencesTask(),
                5000
        );
    }

    /**
     * The whole body is wrapped so that any failure is logged instead of propagating to the click
     * handler.
     */
    public void planJourney() {
        try {
            if (!isVisible()) {
                // Flag plan and call from onViewCreated
                planPending = true;
                return;
            }

            // When the request needs GPS, a plan is allowed only with location permission and a
            // last known fix. The actual position used is still fetched fresh below.
            boolean locationOk = !request.usesGPS() || (LTApp.hasLocationPermission() && activity.locationTracker.getLastLocation() != null);

            boolean originOk = request.origin != null;
            setFieldError(originView, originOk ? null : "Origin Required");

            boolean destOk = request.destination != null;
            setFieldError(destinationView, destOk ? null : "Destination Required");

            // All failed checks are shown together in one dialog. For example, a missing origin
            // with unavailable location lists "Origin Required" and then "Location unavailable".
            if (!originOk || !destOk || !locationOk) {
                StringBuilder sb = new StringBuilder();
                if (!originOk) {
                    sb.append(originView.getError()).append("\n");
                }
                if (!destOk) {
                    sb.append(destinationView.getError()).append("\n");
                }
                if (!locationOk) {
                    sb.append("Location unavailable");
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Unable to plan journey")
                        .setMessage(sb)
                        .setPositiveButton("Close", null)
                        .show();
                return;
            }

            // Disabled here and re-enabled only in handleResponse, which every path, including
            // fetch failure and no GPS, reaches.
            planButton.setEnabled(false);
            progressView.setVisibility(View.VISIBLE);
            if (!request.usesGPS()) {
                journeyFetcher.fetch();
            } else {
                // need to grab location
                activity.locationTracker.fetchLocation(
                        locationResult -> onLocationFound(locationResult != null && locationResult.isPresent() ? locationResult.get() : null)
                );
            }

        } catch (Exception e) {
            Logger.logError("JP Plan", e);
        }
    }

    /**
     * Swaps only origin and destination. Via is left in place.
     */
    public void swapLocations() {
        if (request == null) return;
        TJourneyRequest.JPLocation tmp = request.origin;
        request.origin = request.destination;
        request.destination = tmp;
        scheduleSave();
        showLocation(originView, request.origin);
        showLocation(destinationView, request.destination);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The tag of the checked button is the stored preference value, the same tag bindRequest
        // looks up.
        request.journeyPreference = (String) group.findViewById(checkedId).getTag();
        scheduleSave();
    }

    @Override
    public void onClick(View v) {
        // Date and time pickers open on the request's current time. Their results arrive in
        // PlannerCallbacks rather than here.
        switch (v.getId()) {
            case R.id.tvDestination:
                openLocationLookup(R.id.tvDestination, "To", request.destination, null);
                break;
            case R.id.tvVia:
                openLocationLookup(R.id.tvVia, "Via", request.via, null);
                break;
            case R.id.tvOrigin:
                openLocationLookup(R.id.tvOrigin, "From", request.origin, null);
                break;
            case R.id.bPlan:
                planJourney();
                break;
            case R.id.tbDate:
                DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), callbacks,
                        request.getWhen().get(Calendar.YEAR), request.getWhen().get(Calendar.MONTH), request.getWhen().get(Calendar.DAY_OF_MONTH)
                );
                dateDialog.show();
                break;
            case R.id.tbTime:
                TimePickerDialog timeDialog = new TimePickerDialog(getActivity(), callbacks,
                        request.getWhen().get(Calendar.HOUR_OF_DAY), request.getWhen().get(Calendar.MINUTE), true
                );
                timeDialog.show();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jp_planner,  container, false);
    }

    @Override
    public void onDestroyView() {
        // Clearing fieldViews makes setLocation defer again until the next view is created. The
        // request and journeyFetcher outlive the view.
        fieldViews.clear();
        rootView = null;
        originView = null;
        destinationView = null;
        viaView = null;
        planButton = null;
        progressView = null;
        whenSpinner = null;
        dateView = null;
        timeView = null;
        super.onDestroyView();
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.tvDestination:
            case R.id.tvOrigin:
            case R.id.tvVia:
                onJourneyLocationSet(v.getId(), null);
                return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are enabled before the deferred location is replayed, otherwise
        // onJourneyLocationSet would drop it.
        ignoreEvents = false;
        if (pendingLocation != null) {
            setLocation(pendingLocation.first, pendingLocation.second);
            pendingLocation = null;
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        rootView = v;
        ignoreEvents = true;
        // The same file that SavePreferencesTask writes.
        prefsFile = new File(getContext().getFilesDir(), "jplan");
        if (request == null) {
            // Only when nothing was set through setRequest. If loading yields null, setRequest
            // below builds the default request.
            request = AppUtils.loadJsonFile(prefsFile, TJourneyRequest.class);
        }
        ((RecyclerView)v.findViewById(R.id.rvModes)).setAdapter(modesAdapter);
        ((RecyclerView)v.findViewById(R.id.rvModes)).setHasFixedSize(true);
        originView = v.findViewById(R.id.tvOrigin);
        originView.setOnClickListener(this);
        destinationView = v.findViewById(R.id.tvDestination);
        destinationView.setOnClickListener(this);
        viaView = v.findViewById(R.id.tvVia);
        viaView.setOnClickListener(this);
        originView.setOnLongClickListener(this);
        destinationView.setOnLongClickListener(this);
        viaView.setOnLongClickListener(this);
        whenSpinner = v.findViewById(R.id.ddWhen);
        whenSpinner.setOnItemSelectedListener(callbacks);
        timeView = v.findViewById(R.id.tbTime);
        timeView.setOnClickListener(this);
        dateView = v.findViewById(R.id.tbDate);
        dateView.setOnClickListener(this);
        planButton = v.findViewById(R.id.bPlan);
        planButton.setOnClickListener(this);
        progressView = v.findViewById(R.id.flProgress);
        // Created once per fragment instance and reused across view recreation. Its body always
        // encodes whatever request holds at send time.
        if (journeyFetcher == null) {
            journeyFetcher = new JourneyFetcher() {
                @Override
                public void onSuccess(TJourneyResponse response) {
                    Logger.logDebug("success");
                    handleResponse(response);
                }


                @SneakyThrows
                @Override
                public byte[] encodeBody(String charset) {
                    // Wraps the current request in TJourneyRequest.Request and serializes it as
                    // JSON bytes in the charset the fetcher asks for. SneakyThrows lets the
                    // checked encoding exception escape without being declared.
                    return AppUtils.gson.toJson(new TJourneyRequest.Request(request)).getBytes(charset);
                }

                @Override
                public void onFetchFailed() {
                    super.onFetchFailed();
                    // A null response makes handleResponse show the generic "Unable to plan
                    // journey" snackbar.
                    handleResponse(null);
                }
            };
        }

        // Filled after the views are found, so setLocation and showErrors only see live rows.
        fieldViews.put("origin", originView);
        fieldViews.put("destination", destinationView);
        fieldViews.put("via", viaView);

        // Binds the request to the new views. A plan requested while hidden runs now, after
        // binding, and the flag is cleared either way.
        setRequest(request);
        if (planPending) {
            planJourney();
        }
        planPending = false;
    }

    private class ModesAdapter extends RecyclerView.Adapter<ModesAdapter.ModeViewHolder> {

        class ModeViewHolder extends RecyclerView.ViewHolder {
            final CheckedTextView checkBox;
            ModeViewHolder(View v) {
                super(v);
                checkBox = (CheckedTextView) v;
                checkBox.setOnClickListener(v2 -> {
                    // Skips clicks arriving while the holder is detached or its position is being
                    // recomputed.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    CheckedTextView ctv = (CheckedTextView)v2;
                    // toggleMode's return value becomes the new checked state. If the toggle
                    // leaves no modes, every mode is toggled again and the whole list rebound.
                    ctv.setChecked(request.toggleMode(MODES.get(getAdapterPosition()).key));
                    if (request.modes == null || request.modes.isEmpty()) {
                        toggleAllModes(true);
                    }
                    scheduleSave();
                });
            }
        }

        public ModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_checkbox, parent, false);
            return new ModeViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ModeViewHolder holder, int position) {
            ModeOption option = MODES.get(position);
            holder.checkBox.setText(option.label);
            holder.checkBox.setChecked(request.isModeActive(option.key));
            Drawable[] ds = holder.checkBox.getCompoundDrawables();
            // Keeps the left drawable from the row layout and puts the mode's icon in the right
            // slot.
            holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(ds[0], null, option.icon, null);
        }

        // The last two modes (walk and cycle) are not listed
        public int getItemCount() {
            return MODES.size() - 2;
        }
    }

    public static class ModeOption {
        public final String key;
        public final String label;
        public final Drawable icon;
        /**
         * The icon is resolved once, when the static MODES list is filled, not on each bind.
         */
        ModeOption(String key, String label, DBPointType type) {
            this.key = key;
            this.label = label;
            this.icon = Markers.getTypeDrawable(type, false);
        }
    }

    /**
     * Runs on the scheduler's thread, not the UI thread, and serializes request as it is at that
     * moment. A write failure is only logged.
     */
    private class SavePreferencesTask extends TimerTask {
        @Override
        public void run() {
            try {
                AppUtils.writeTextFile(prefsFile, AppUtils.gson.toJson(request));
            } catch (Exception e) {
                Logger.logError("SavePreferences", e);
            }
        }
    }

    /**
     * A single object serves the date dialog, the time dialog and the when-spinner. Every change
     * goes through updateWhen(true), which also saves.
     */
    private class PlannerCallbacks implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            if (ignoreEvents) return;
            // month is the zero-based value DatePicker reports, the same form Calendar.MONTH
            // supplied when the dialog opened.
            request.setDate(dayOfMonth, month, year);
            updateWhen(true);
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (ignoreEvents) return;
            // Returns early when the value is unchanged, so a selection made by updateWhen itself
            // does not trigger another update and save.
            if (TextUtils.equals(request.whenAt, adapterView.getItemAtPosition(i).toString())) return;
            request.whenAt = adapterView.getItemAtPosition(i).toString();
            updateWhen(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            if (ignoreEvents) return;
            // A cleared selection counts as "Now" in updateWhen.
            request.whenAt = null;
            updateWhen(true);
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            if (ignoreEvents) return;
            // hour is in 24-hour form, because the time dialog is opened with 24-hour view on.
            request.setTime(hour, minute);
            updateWhen(true);
        }
    }
}
