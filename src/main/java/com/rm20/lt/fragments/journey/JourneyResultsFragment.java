/*
 * Shows the journeys of the latest planner response as a list of mode strips and summaries. It
 * also saves that response as JSON in the "jresponse" file so it outlasts a rebuilt view or a
 * restart. showResponse stores the response, writes it when asked, and refreshes the list and
 * header when the view exists. onViewCreated reloads from the file only when no response is held
 * in memory. Tapping a journey hands it to the activity's showJourney.
 */
package com.rm20.lt.fragments.journey;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.rm20.lt.interop.TJourneyResponse;
import com.toson.londontransportfree.R;

import java.io.File;
import java.util.HashMap;

public class JourneyResultsFragment extends BaseDialogFragment {
    /**
     * Mode options keyed by their key, built once from JourneyPlannerFragment.MODES, so each bound
     * row can look up a mode id.
     */
    private HashMap<String, JourneyPlannerFragment.ModeOption> modeIcons;
    private JourneyListAdapter resultsAdapter;
    private File responseFile;
    private TJourneyResponse response;
    private TextView headerView;

    public void showResponse(TJourneyResponse response,boolean saveResponse) {
        this.response=response;
        // Only fresh responses are written. The reload in onViewCreated passes false, so the file
        // isn't rewritten with what was just read from it.
        if(response!=null && saveResponse) {
            // Written to the file itself, which is there whether or not the view is.
            AppUtils.writeTextFile(new File(LTApp.context.getFilesDir(),"jresponse"),AppUtils.gson.toJson(response));
        }
        if(resultsAdapter!=null) resultsAdapter.notifyDataSetChanged();
        // A null response leaves the previous header text in place.
        if(headerView!=null && response!=null) headerView.setText(this.response.title);
    }

    @Override
    public String getTabTitle() {
        return "Results";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jp_plans, container, false);
    }

    @Override
    public void onDestroyView() {
        headerView=null;
        resultsAdapter=null;
        responseFile=null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, LTApp.displayMetrics);
        responseFile = new File(activity.getFilesDir(),"jresponse");
        if(modeIcons==null) {
            modeIcons=new HashMap<>();
            for(JourneyPlannerFragment.ModeOption m : JourneyPlannerFragment.MODES) {
                modeIcons.put(m.key,m);
            }
        }
        RecyclerView rv=view.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        resultsAdapter=new JourneyListAdapter();
        rv.setAdapter(resultsAdapter);
        headerView = view.findViewById(R.id.tvHeader);

        super.onViewCreated(view, savedInstanceState);
        // Restore the last saved response
        if(response==null && responseFile.exists()) {
            response=AppUtils.loadJsonFile(responseFile,TJourneyResponse.class);
        }
        if(response!=null) {
            showResponse(response,false);
        }
    }

    private class JourneyListAdapter extends RecyclerView.Adapter<JourneyListAdapter.JourneyViewHolder> {
        @Override
        public void onBindViewHolder(@NonNull JourneyViewHolder holder, int position) {
            TJourneyResponse.TJourney j = response.journeys.get(position);
            j.populateSummary(holder.summaryView);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            for (TJourneyResponse.TJourneyMode m : j.modes) {
                // Each mode becomes an icon span when a matching option has an icon, otherwise the
                // option's label, or the raw id when the id is unknown; a space follows each. So
                // ids "a" (with an icon) and "b" (unknown) give the icon, a space, "b", then a
                // space.
                JourneyPlannerFragment.ModeOption mo = modeIcons.containsKey(m.id) ? modeIcons.get(m.id):null;
                if (mo == null || mo.icon == null) {
                    ssb.append(mo==null?m.id:mo.label);
                } else {
                    // ImageSpan draws the drawable within its bounds, which start out empty, so
                    // they are set to the intrinsic size first.
                    mo.icon.setBounds(0, 0, mo.icon.getIntrinsicWidth(), mo.icon.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(mo.icon);
                    AppUtils.appendSpans(ssb, " ", span);
                }
                ssb.append(" ");
            }
            holder.modesView.setText(ssb, TextView.BufferType.SPANNABLE);
        }

        @Override
        public int getItemCount() {
            // Shows zero rows while there is no response or the response has no journey list.
            return response==null || response.journeys==null?0:response.journeys.size();
        }

        @NonNull
        @Override
        public JourneyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new JourneyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_journey, parent, false));
        }

        public class JourneyViewHolder extends RecyclerView.ViewHolder {
            final TextView modesView;
            final TextView summaryView;

            JourneyViewHolder(@NonNull View itemView) {
                super(itemView);
                modesView = itemView.findViewById(R.id.tvModes);
                summaryView = itemView.findViewById(R.id.tvSummary);
                itemView.setOnClickListener(view -> {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    TJourneyResponse.TJourney j = response.journeys.get(getAdapterPosition());
                    activity.showJourney(j);
                });
            }
        }
    }
}
