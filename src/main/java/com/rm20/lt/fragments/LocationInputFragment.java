/*
 * A dialog for picking a location. Text typed into the query box starts a delayed lookup that
 * builds one list from the current position, the lookup service, an optional free-text entry and a
 * local database search (or favourites). The list then fills the adapter. Tapping a result, or
 * pressing Done in free-text mode, passes the point to whichever listener was set and dismisses
 * the dialog. Callers configure it through setupWithPoints or setupWithTypes, and onViewCreated
 * creates the lookup service and wires the views. Each call to runLookup cancels the pending one
 * through lookupDisposable, so only the newest query can update the list.
 */
package com.rm20.lt.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.MainActivity;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.interop.TJourneyRequest;
import com.rm20.lt.lookup.LookupTask;
import com.rm20.lt.lookup.PlacesLookupTask;
import com.rm20.lt.lookup.RemoteLookupTask;
import com.rm20.lt.DBPointAdapter;
import com.toson.londontransportfree.R;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationInputFragment extends BaseDialogFragment implements TextWatcher, TextView.OnEditorActionListener {
    /**
     * Shared GPS-typed entry named "My Location", built in the static block. It is offered first
     * when location was available at setup, and any GPS row that is picked is replaced by this
     * instance.
     */
    private static final DBPoint MY_LOCATION;
    private PlaceDao dao;
    private RecyclerView resultsView;
    private EditText queryInput;
    private boolean myLocationEnabled;
    private String title;
    private boolean freeTextEnabled;
    /**
     * A single reused instance: each lookup overwrites its name with the query, so a list already
     * showing it changes text when a later lookup runs.
     */
    private final DBPoint freeTextPoint = new DBPoint(DBPointType.UNKNOWN, "");
    private JourneyLocationListener journeyListener;
    private int locationIndex;
    private PointListener pointListener;

    /**
     * Created once in onViewCreated from the configured lookup method and kept if the view is
     * recreated.
     */
    private LookupTask lookupService;
    /**
     * Null means results are not filtered by type.
     */
    private List<DBPointType> allowedTypes = null;
    /**
     * Cleared in onDestroyView, which cancels pending lookup timers and their delivery to the
     * adapter.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private final DBPointAdapter adapter =
            new DBPointAdapter(activity, 0.0F) {
        @Override
        public void onPointClick(DBPoint p) {
            try {
                if (p == null || p.type == null) {
                    return;
                }
                switch (p.type) {
                    case GPLACE:
                        // Place results must be resolved before they can be used
                        if(lookupService != null){
                            // Maybe.fromCallable completes empty if resolve returns null, so
                            // setLocation is only called when a point comes back.
                            io.reactivex.Maybe.fromCallable(() -> lookupService.resolve(p))
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(
                                        LocationInputFragment.this::setLocation,
                                        Logger.errorHandler
                                );
                        }

                        break;
                    case GPS:

                        LocationInputFragment.this.setLocation(MY_LOCATION);
                        break;
                    default:

                        LocationInputFragment.this.setLocation(p);
                        break;
                }
            } catch (Exception e) {
                Logger.logError(
                        "LocationInputFragment.DBPAdapter.onDBPClick", e);
            }
        }
    };


    /**
     * Holds the latest lookup so the next runLookup can dispose it. The same disposable is also
     * held by the composite.
     */
    io.reactivex.disposables.Disposable lookupDisposable = null;

    @Override
    public void afterTextChanged(Editable s){
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
    }

    /**
     * Enables both the Done key action and the typed-text entry offered when the lookup service
     * finds nothing. Returns this so calls can be chained.
     */
    public LocationInputFragment setFreeTextEnabled(boolean freeTextEnabled){
        this.freeTextEnabled = freeTextEnabled;
        return this;
    }

    /**
     * @param dao           dao
     * @param locationIndex index of point to set, passed back to the listener
     * @param title         will be displayed as "Select [Title] Location"
     * @param location      not used
     * @param usedPoints    List of points to show at the start; a lookup is run instead if null - can be empty
     * @param listener      receives the selected location
     */
    public LocationInputFragment setupWithPoints(PlaceDao dao, int locationIndex, String title, TJourneyRequest.JPLocation location,
                                                @Nullable  List<DBPoint> usedPoints, JourneyLocationListener listener){
        // Location availability is read only here. setupWithTypes never sets it, so that mode
        // never offers My Location.
        this.myLocationEnabled = MainActivity.getInstance().locationTracker.isLocationAvailable();
        this.locationIndex = locationIndex;
        this.dao = dao;
        this.title = title;
        this.journeyListener = listener;
        Logger.logDebug("INC - " + (usedPoints != null));
        // An empty list is shown as is. A null list runs a query-less lookup, which loads
        // favourites if there are any.
        if(usedPoints != null) {
            adapter.setPoints(usedPoints);
            adapter.notifyDataSetChanged();
        } else {
            runLookup(null, 0);
        }
        return this;
    }

    /**
     * Sets no journey listener, so the Done key does nothing in this mode and picks go only to the
     * point listener.
     */
    public LocationInputFragment setupWithTypes(PlaceDao dao, String title, boolean ignoreRouteTypes, PointListener listener){
        this.dao = dao;
        this.title = title;
        this.pointListener = listener;
        if(!ignoreRouteTypes){
            // Only stops and stations can be picked
            this.allowedTypes = Arrays.asList(
                    DBPointType.BUSSTOP, DBPointType.TUBESTATION, DBPointType.TRAMSTOP,
                    DBPointType.OVERGROUNDSTATION, DBPointType.NATIONALRAILSTATION,
                    DBPointType.DLRSTATION, DBPointType.RIVERPIER, DBPointType.TFLRAILSTATION
            );
        }
        // allowedTypes is assigned before the first lookup reads it.
        runLookup(null, 0);
        return this;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_locationlookup,
                container, false);
    }

    @Override
    public void onDestroyView() {
        resultsView = null;
        queryInput = null;
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView v,int actionId,KeyEvent event){

        // Handles Done only in free-text mode with a journey listener. Returning true consumes the
        // action, and any other action is left to the default handling.
        if(freeTextEnabled && actionId == EditorInfo.IME_ACTION_DONE &&
                journeyListener != null) {

            String input = v.getText().toString();
            setLocation(TextUtils.isEmpty(input) ? null : new DBPoint(
                                DBPointType.PLACE, input));
            return true;
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence t, int start, int before, int count) {

        // Queries under three characters start no lookup, so typing "ab" keeps the current list
        // and "abc" searches.
        if (t.length() < 3 || dao == null) {
            return;
        }
        // Each keystroke cancels the previous timer, so the search only runs once typing pauses
        // for the service's timeout in milliseconds. lookupService is set before the text listener
        // is attached in onViewCreated.
        runLookup(t.toString(), this.lookupService.timeout);
    }

    private void runLookup(@Nullable String query, long interval) {
        try {
            // Cancelling first stops a slower, older lookup from overwriting newer results.
            cancelLookup();
            disposables.add(this.lookupDisposable =
                    Observable.timer(interval, TimeUnit.MILLISECONDS)
                            .map(i -> {
                                        // Result order is My Location, then service matches, then
                                        // the typed-text entry, then local database points.
                                        List<DBPoint> toReturn = new ArrayList<>();
                                        if (myLocationEnabled) {
                                            toReturn.add(MY_LOCATION);
                                        }
                                        int ltCount = 0;

                                        if (lookupService != null) {
                                            // The count returned by the service decides whether
                                            // the typed-text entry is added.
                                            ltCount += lookupService.lookup(query, toReturn);
                                        }

                                        // Offer the typed text itself when nothing else matched
                                        if (freeTextEnabled &&
                                                ltCount < 1 &&
                                                !TextUtils.isEmpty(query)) {
                                            // For example, if "Baker Street" gets no service
                                            // matches in free-text mode, a row with that text is
                                            // appended.
                                            freeTextPoint.name = query;
                                            toReturn.add(freeTextPoint);
                                        }

                                        try {

                                            List<DBPoint> results;
                                            // A non-empty query searches the database. A null or
                                            // empty query loads the favourite points, or nothing
                                            // if there are none. A local failure is logged and the
                                            // service results are kept.
                                            if (!TextUtils.isEmpty(query)) {
                                                results = dao.searchPoints(query);
                                            } else if (LTApp.preferences.hasFavourites()) {
                                                results = dao.findPointsByCodes(
                                                        LTApp.preferences.getFavouriteIds());
                                            } else {
                                                results = null;
                                            }

                                            if (results != null && !results.isEmpty()) {
                                                toReturn.addAll(results);
                                            }
                                        } catch (Exception e) {
                                            Logger.logError("LookupTask (Local)", e);
                                        }

                                        // The allowed list holds only stop and station types, so
                                        // filtering also drops My Location (GPS) and the
                                        // typed-text entry (UNKNOWN).
                                        if(allowedTypes != null && !toReturn.isEmpty()){
                                            List<DBPoint> filtered = new ArrayList<>(toReturn.size());
                                            for (DBPoint p : toReturn){
                                                if (p.type != null && allowedTypes.contains(p.type)){
                                                    filtered.add(p);
                                                }
                                            }
                                            return filtered;
                                        } else {
                                            return toReturn;
                                        }
                                    }
                            )
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(points -> {
                                        // Runs on the main thread because of observeOn, replacing
                                        // the whole list.
                                        adapter.setPoints(points);
                                        adapter.notifyDataSetChanged();
                                    },
                                    Logger.errorHandler
                            )
            );
        } catch (Exception e) {
            Logger.logError("LocationInputFragment.runLookup", e);
        }
    }

    /**
     * Notifies each listener that is set, then dismisses. If a listener throws, the error is
     * logged and the dialog stays open.
     */
    private void setLocation(DBPoint p) {
        try {
            if(pointListener != null){
                pointListener.onPointSelected(p);
            }
            if(journeyListener != null) {
                // Typed text has neither coordinates nor a reference, so it goes as text for the
                // planner to resolve.
                journeyListener.onJourneyLocationSet(this.locationIndex, p.type != DBPointType.GPS && p.latitude == 0 && p.longitude == 0 && TextUtils.isEmpty(p.jpReference)
                        ? new TJourneyRequest.JPLocation(p.name) : new TJourneyRequest.JPLocation(p));
            }
            dismiss();
        } catch (Exception e) {
            Logger.logError("LocationInputFragment.setLocation", e);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view,@Nullable Bundle savedInstanceState){
        // A Remote method selects the remote task, and every other configured value falls through
        // to the places task.
        if(this.lookupService == null){
            Logger.logDebug("LocationInputFragment - using " + LTApp.preferences.getConfig().locationLookupMethod);
            switch (LTApp.preferences.getConfig().locationLookupMethod){
                case Remote:
                    this.lookupService = new RemoteLookupTask(getContext());
                    break;
               default:
                   this.lookupService = new PlacesLookupTask(getContext());
                   break;
            }
        }
        // Called on every view creation so the service binds to the current view.
        this.lookupService.updateView(view);
        // Converts 4 dp to pixels with the app's display metrics.
        adapter.setRouteScale(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, LTApp.displayMetrics));
        queryInput = view.findViewById(R.id.tbQuery);

        resultsView = view.findViewById(R.id.rvPoints);
        // Attached only after lookupService exists, because onTextChanged reads its timeout.
        queryInput.addTextChangedListener(this);
        queryInput.setOnEditorActionListener(this);

        resultsView.setAdapter(adapter);

        ((AppCompatTextView)view.findViewById(R.id.tvTitle)).setText("Select "+
                title +
                " Location");

        TextView iconView = view.findViewById(R.id.tvIcon);
        iconView.setText(Character.toString('\ue02c'));
        iconView.setVisibility(View.VISIBLE);

        super.onViewCreated(view, savedInstanceState);
    }

    private void cancelLookup(){
        if(lookupDisposable != null && !lookupDisposable.isDisposed()){
            lookupDisposable.dispose();
        }
        lookupDisposable = null;
    }


    /**
     * The index is the locationIndex given to setupWithPoints, returned unchanged.
     */
    public interface JourneyLocationListener {
        void onJourneyLocationSet(int index, TJourneyRequest.JPLocation location);
    }

    /**
     * Receives the chosen point as is, without conversion to a journey location.
     */
    public interface PointListener{
        void onPointSelected(DBPoint point);
    }

    static {
        // Coordinates are left at the DBPoint defaults. setLocation uses the GPS type, not
        // coordinates, to send this point as a full point.
        MY_LOCATION = new DBPoint();
        MY_LOCATION.type = DBPointType.GPS;
        MY_LOCATION.name = "My Location";
    }
}
