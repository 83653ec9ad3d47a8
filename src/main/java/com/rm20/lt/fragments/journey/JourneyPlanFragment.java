/*
 * Shows one planned journey as a list of legs, each row holding its own nested list of steps, and
 * can plot the whole route on the map from the options menu. setJourney must be called before the
 * view is created; onViewCreated then attaches the leg adapter, fills the header and starts a
 * background database lookup that maps the journey's NaPTAN ids to stored points. When that lookup
 * finishes, every leg is rebound so its names and icons come from database points instead of the
 * raw response. Tapping a leg opens live arrivals at its origin, or else the origin's own point
 * page.
 */
package com.rm20.lt.fragments.journey;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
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

import com.google.android.gms.maps.model.LatLng;
import com.rm20.lt.LTApp;
import com.rm20.lt.Markers;
import com.rm20.lt.BoundsBuilder;
import com.rm20.lt.LineStore;
import com.rm20.lt.Logger;
import com.rm20.lt.controls.CompoundTextView;
import com.rm20.lt.MapData;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.rm20.lt.fragments.arrivals.ArrivalsFragment;
import com.rm20.lt.interop.PointBase;
import com.rm20.lt.interop.TJourneyResponse;
import com.rm20.lt.AppUtils;
import com.rm20.lt.controls.LineBadgeSpan;
import com.toson.londontransportfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JourneyPlanFragment extends BaseDialogFragment {

    /**
     * Created lazily in onViewCreated and kept on the fragment, so a recreated view reuses the
     * same adapter.
     */
    private JourneyLegAdapter legAdapter;
    private TJourneyResponse.TJourney journey;
    /**
     * Stays null until the background lookup delivers. While it is null, binding and clicks fall
     * back to the response's own origin and destination.
     */
    private Map<String, DBPoint> pointsByNaptanId;
    /**
     * Four density-independent pixels converted to pixels in onViewCreated and handed to every
     * LineBadgeSpan built while binding.
     */
    private float padding;

    /**
     * Must be called before the view is created, or onViewCreated skips the list, the header and
     * the stop lookup.
     */
    public void setJourney(TJourneyResponse.TJourney journey) {
        this.journey = journey;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, so the plot-to-map item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater mi) {
        mi.inflate(R.menu.journeyplan, m);
        super.onCreateOptionsMenu(m, mi);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jp_plan, container, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        // Builds the map data: one point per leg, a green polyline through every route coordinate,
        // and bounds fitted to that polyline.
        if(i.getItemId() == R.id.miPlotToMap)
        {
            try {
                MapData md = new MapData();
                BoundsBuilder bb = new BoundsBuilder();
                ArrayList<DBPoint> pds = new ArrayList<>();
                int legNumber = 1;
                // Leg numbers start at 1, so a three-leg journey yields points numbered 1, 2 and
                // 3.
                for(TJourneyResponse.TJourneyLeg tjl: journey.legs)
                {
                    Logger.logDebug("Add " + legNumber);
                    pds.add(new DBPoint(tjl, legNumber++));

                }
                md.loaded = true;
                md.points = pds;

                com.google.android.gms.maps.model.PolylineOptions pl =
                        new com.google.android.gms.maps.model.PolylineOptions();
                pl.color(Color.GREEN);
                for (LatLng ll : journey.polyline) {
                    pl.add(ll);
                    bb.include(ll);
                }
                md.markers.add(pl);
                // The bounds come only from the polyline vertices, not from the leg points added
                // above.
                md.bounds = bb.build();
                activity.showMap(md, null);
            }
            catch (Exception ex) {
                Logger.logError("LoadJPPolyline", ex);
            }
        }

        // The event is passed to the superclass even when the plot item was handled here.
        return super.onOptionsItemSelected(i);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        if (legAdapter == null)
            legAdapter = new JourneyLegAdapter();
        // For example, on a device whose display density is 2.0 this gives 8 pixels.
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, LTApp.displayMetrics);
        setTitle("Journey Plan");
        setIconChar('\ue007');
        // The adapter is attached only when a journey exists, because getItemCount reads
        // journey.legs without a null check.
        if (journey != null) {
            ((RecyclerView)v.findViewById(R.id.rv)).setAdapter(legAdapter);
            journey.populateSummary(v.findViewById(R.id.tvHeader));
        }
        // Runs at most until the map is filled; later view recreations reuse the stored map and
        // skip the query.
        if (pointsByNaptanId == null && journey != null &&
                journey.naptanIds != null) {
            // Look up the journey's stops in the database, keyed by NaPTAN id
            activity.addDisposable(io.reactivex.Maybe.fromCallable(() -> {
                // The query runs on the IO scheduler. If two points share a NaPTAN id, the later
                // one overwrites the earlier in the map.
                Map<String, DBPoint> np = new HashMap<>();
                for (DBPoint pb: activity.database.findPointsByCodes(journey.naptanIds)) {
                    np.put(pb.naptanId, pb);
                }
                return np;
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((np) -> {
                        // Delivered on the main thread, so the field is only written and read
                        // there.
                        pointsByNaptanId = np;
                        // Rebinds every leg so origin and destination names and icons switch to
                        // the database points.
                        legAdapter.notifyDataSetChanged();
                    }, Logger.errorHandler));
        }
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * One row per entry of journey.legs, indexed directly by adapter position.
     */
    private class JourneyLegAdapter extends RecyclerView.Adapter<JourneyLegAdapter.LegViewHolder> {

        private class StepAdapter extends RecyclerView.Adapter<StepAdapter.StepViewHolder> {
            /**
             * A null array is treated as an empty list by getItemCount.
             */
            private TJourneyResponse.TJourneyStep[] steps;

            void setSteps(TJourneyResponse.TJourneyStep [] s) {
                steps = s;
                notifyDataSetChanged();
            }
            @Override
            public int getItemCount() {
                return steps != null ? steps.length : 0;
            }

            @Override
            public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new StepViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rv_step, parent, false));
            }

            @Override
            public void onBindViewHolder(StepViewHolder holder, int idx) {
                TJourneyResponse.TJourneyStep tjs = steps[idx];
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(tjs.instructionHeading).append(" ").append(tjs.instruction);
                // Only the heading is bold: with heading "Turn left" (9 characters), characters 0
                // to 9 get the bold span and the instruction after the space stays plain.
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, tjs.instructionHeading.length(), 0);
                holder.instructionView.setText(ssb);
            }

            public class StepViewHolder extends RecyclerView.ViewHolder {
                final TextView instructionView;

                StepViewHolder(View v) {
                    super(v);
                    instructionView = v.findViewById(R.id.tvInstruction);
                }
            }
        }

        /**
         * Each leg row owns its own StepAdapter, so the nested step lists never share state.
         */
        public class LegViewHolder extends RecyclerView.ViewHolder {
            final StepAdapter stepAdapter;
            final RecyclerView stepsView;
            final TextView instructionView;
            final CompoundTextView lineView;
            final CompoundTextView destinationView;

            LegViewHolder(View v) {
                super(v);
                stepAdapter = new StepAdapter();
                instructionView = v.findViewById(R.id.tvInstruction);
                lineView = v.findViewById(R.id.tvLine);
                destinationView = v.findViewById(R.id.tvDestination);
                stepsView = v.findViewById(R.id.rvSteps);
                stepsView.setAdapter(stepAdapter);
                v.setOnClickListener((vv) -> {
                    // The holder can lack a position during layout changes, and the click is then
                    // ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    TJourneyResponse.TJourneyLeg tjl = journey.legs[getAdapterPosition()];
                    if (tjl != null && !TextUtils.isEmpty(tjl.origin.naptanId)) {
                        // The arrivals popup needs a database point for the origin and a
                        // non-walking leg; any other leg with an origin id opens the point page
                        // instead.
                        if (pointsByNaptanId != null && pointsByNaptanId.containsKey(tjl.origin.naptanId) && !TextUtils.equals(tjl.mode, "walking")) {
                            ArrayList<String> lineIds = new ArrayList<>();
                            ArrayList<String> names = new ArrayList<>();
                            // Options with an empty id are skipped, and both lists grow together
                            // so lineIds and names stay index-aligned.
                            for (TJourneyResponse.TJourneyOption o : tjl.options != null ? tjl.options : new TJourneyResponse.TJourneyOption[0]) {
                                if (!TextUtils.isEmpty(o.id)) {
                                    lineIds.add(o.id);
                                    names.add(o.name);
                                }
                            }
                            ArrivalsFragment nf = new ArrivalsFragment();
                            nf.configure(pointsByNaptanId.get(tjl.origin.naptanId),
                                    tjl.destination.naptanId, lineIds, names, tjl.mode);
                            // The tag includes the origin id, so popups for different stops get
                            // distinct tags.
                            nf.show(getChildFragmentManager(), "arrivalspopup_" + tjl.origin.naptanId);
                        }
                        else
                        {
                            activity.openPointById(tjl.origin.naptanId);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return journey.legs.length;
        }

        @Override
        public LegViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LegViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_leg, parent, false));
        }

        @Override
        public void onBindViewHolder(LegViewHolder holder, int idx) {
            TJourneyResponse.TJourneyLeg tjl = journey.legs[idx];
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // Steps are set on every bind so a recycled holder never keeps the previous leg's
            // steps.
            holder.stepAdapter.setSteps(tjl.steps);
            // Runs when steps are null or empty and options are present.
            if ((tjl.steps == null || tjl.steps.length == 0) && tjl.options != null) {
                // If no steps were specified in API response
                // Make up something sensible ourselves
                switch (tjl.mode) {
                    // Tube and overground options look up their line by id and show its badge; two
                    // options give "Take the " then badge A, towards its destinations, " or ",
                    // then badge B, towards its destinations.
                    case "tube":
                    case "overground":
                        ssb.append("Take the ");
                        boolean more = false;
                        for (TJourneyResponse.TJourneyOption to: tjl.options) {
                            if (more) ssb.append(" or ");
                            DBLine l = LineStore.getLine(to.id);
                            AppUtils.appendSpans(ssb, l.name, new LineBadgeSpan(l, padding));
                            ssb.append("towards ").append(TextUtils.join(" or ", to.towards));
                            more = true;
                        }

                        break;
                    // Buses all share the generic bus badge labelled with the option's name, and
                    // each further option starts on a new line.
                    case "bus":
                        ssb.append("Take the ");
                        boolean moreBuses = false;
                        for (TJourneyResponse.TJourneyOption to: tjl.options) {
                            if (moreBuses) ssb.append("\n or ");
                            AppUtils.appendSpans(ssb, to.name,
                                    new LineBadgeSpan(LineStore.busLine, padding));
                            ssb.append("towards ").append(TextUtils.join(" or ", to.towards));
                            moreBuses = true;
                        }
                        break;

                }
            }
            // Falls back to the response's detailed text when nothing was built, such as when
            // steps exist, options are null or the mode matches no case.
            if (ssb.length() == 0)
                ssb.append(tjl.detailed);
            holder.instructionView.setText(ssb);

            PointBase originPoint;
            PointBase destinationPoint;
            // A database point is preferred over the response's origin so the name and marker icon
            // match stored data.
            if (pointsByNaptanId != null && pointsByNaptanId.containsKey(tjl.origin.naptanId))
                originPoint = pointsByNaptanId.get(tjl.origin.naptanId);
            else
                originPoint = tjl.origin;

            if (pointsByNaptanId != null && pointsByNaptanId.containsKey(tjl.destination.naptanId))
                destinationPoint = pointsByNaptanId.get(tjl.destination.naptanId);
            else
                destinationPoint = tjl.destination;


            holder.lineView.setText(originPoint.getName());
            holder.lineView.setIcon(Markers.getPointDrawable(originPoint));
            // The destination row is shown only on the last leg, so the journey's final stop
            // appears once, at the end of the list.
            holder.destinationView.setVisibility(idx == journey.legs.length-1 ? View.VISIBLE : View.GONE);
            // Visibility is set on every bind, so a recycled holder from the last position is
            // hidden again when reused for an earlier leg.
            if (holder.destinationView.getVisibility() == View.VISIBLE) {
                holder.destinationView.setText(destinationPoint.getName());
                holder.destinationView.setIcon(Markers.getPointDrawable(destinationPoint));
            }

        }
    }
}
