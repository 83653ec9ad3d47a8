/*
 * Keeps the user's saved journey requests in an insertion-ordered map keyed by plan id, mirrored
 * as a JSON array in the "jplans" file. It lists them for opening, editing, renaming, deleting or
 * pinning as a home-screen shortcut. Both changes made here, saving and deleting, go through
 * savePlans, which writes the map and reloads it from the file to refresh the list. Opening a plan
 * hands it to the parent JourneyPlannerHostFragment. An id requested before this page is visible
 * is held in pendingPlanId and tried once in onViewCreated.
 */
package com.rm20.lt.fragments.journey;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.controls.CompoundTextView;
import com.rm20.lt.controls.RenameDialog;
import com.rm20.lt.controls.ShortcutDialog;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.rm20.lt.interop.TJourneyRequest;
import com.toson.londontransportfree.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.UUID;

public class SavedPlansFragment extends BaseDialogFragment {
    /**
     * Insertion order is the order in which rows are shown and the order getPlanAt indexes.
     */
    private LinkedHashMap<String,TJourneyRequest> plans=new LinkedHashMap<>();
    private File plansFile;
    private SavedPlansAdapter plansAdapter;
    private String pendingPlanId;

    /**
     * Copies the keys to an array on each call and picks the index-th one. This matches the
     * adapter position because both follow the map's iteration order.
     */
    private TJourneyRequest getPlanAt(int index) {
        return plans.get(plans.keySet().toArray(new String[0])[index]);
    }

    /**
     * plansFile is assigned only in loadPlans, so this depends on onViewCreated having loaded
     * once. The reload replaces the map with the parsed copies and notifies the adapter.
     */
    private void savePlans() {
        AppUtils.writeTextFile(plansFile,AppUtils.gson.toJson(plans.values()));
        loadPlans();
    }

    private void loadPlans() {
        plansFile = new File(getContext().getFilesDir(), "jplans");
        // When the file is absent, the current map is kept as it is.
        if (plansFile.exists()) {
            TJourneyRequest[] savedPlans = AppUtils.loadJsonFile(plansFile, TJourneyRequest[].class);
            plans = new LinkedHashMap<>();
            for (TJourneyRequest req : savedPlans) {
                plans.put(req.id, req);
            }
        }
        if (plansAdapter != null) plansAdapter.notifyDataSetChanged();
    }

    public void showSavePlanDialog(TJourneyRequest current) {
        new RenameDialog(getContext(),current) {
            @Override
            public void onSave(TJourneyRequest data, String name, boolean replaceOrNew) {
                // Store as a new plan unless an existing one is being replaced
                if (!replaceOrNew || TextUtils.isEmpty(data.id) || !plans.containsKey(data.id)) {
                    // When the request already has an id, the new id and the name below are set on
                    // what clone() returns.
                    if(!TextUtils.isEmpty(data.id)) data = data.clone();
                    data.id = UUID.randomUUID().toString();
                }
                // An empty name falls back to the request's own description.
                data.name = TextUtils.isEmpty(name) ? data.getDescription() : name;
                plans.put(data.id,data);
                savePlans();
            }
        }.show();
    }

    public void openPlan(String planId) {
        // Opening needs a known plan id and a visible page. Otherwise the id, even an unknown one,
        // is kept for onViewCreated.
        if(isVisible() && plans.containsKey(planId)) {
            ((JourneyPlannerHostFragment)getParentFragment()).showPlan(plans.get(planId),true);
        } else {
            pendingPlanId=planId;
        }
    }

    @Override
    public String getTabTitle() {
        return "Saved Plans";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jp_saved, container, false);
    }

    @Override
    public void onDestroyView() {
        plansAdapter=null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView rv=view.findViewById(R.id.rv);
        // Loaded before the adapter is created, so the first bind sees the stored plans.
        loadPlans();

        rv.setHasFixedSize(true);
        plansAdapter=new SavedPlansAdapter();
        rv.setAdapter(plansAdapter);

        super.onViewCreated(view, savedInstanceState);
        // The pending id gets a single attempt here and is then cleared, whatever openPlan did
        // with it.
        if(!TextUtils.isEmpty(pendingPlanId)) openPlan(pendingPlanId);
        pendingPlanId="";
    }

    private class SavedPlansAdapter extends RecyclerView.Adapter<SavedPlansAdapter.SavedPlanViewHolder> {
        @Override
        public void onBindViewHolder(@NonNull SavedPlanViewHolder holder, int position) {
            TJourneyRequest req=getPlanAt(position);
            holder.nameView.setText(req.name);
            holder.descriptionView.setText(req.getDescription());
        }

        @Override
        public int getItemCount() {
            return plans==null?0:plans.size();
        }

        @NonNull
        @Override
        public SavedPlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SavedPlanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_savedplan,parent,false));
        }

        public class SavedPlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
            final CompoundTextView nameView;
            final TextView descriptionView;

            SavedPlanViewHolder(@NonNull View itemView) {
                super(itemView);
                nameView=itemView.findViewById(R.id.tvName);
                descriptionView=itemView.findViewById(R.id.tvDescription);

                itemView.setOnClickListener(this);
                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onClick(View v) {
                // Tapping a row opens the plan in the form and starts planning at once.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                ((JourneyPlannerHostFragment)SavedPlansFragment.this.getParentFragment()).showPlan(getPlanAt(getAdapterPosition()),true);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Every menu item is routed to this holder, so onMenuItemClick acts on this row's
                // plan. Pinning is enabled only where the launcher supports pin requests.
                new MenuInflater(LTApp.context).inflate(R.menu.savedplan,menu);
                for(int i=0;i<menu.size();i++) {
                    menu.getItem(i).setOnMenuItemClickListener(this);
                }
                menu.findItem(R.id.miAddToHomeScreen).setEnabled(ShortcutManagerCompat.isRequestPinShortcutSupported(getContext()));
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
                TJourneyRequest req=getPlanAt(getAdapterPosition());
                switch (item.getItemId()) {
                    case R.id.miDeletePlan:
                        // Removes the plan by its id, then saves and reloads so the list shrinks.
                        plans.remove(req.id);
                        savePlans();
                        return true;
                    case R.id.miRenamePlan:
                        // Reuses the save dialog with this plan; the dialog's replaceOrNew choice
                        // decides between replacing it and adding a copy.
                        showSavePlanDialog(req);
                        return true;
                    case R.id.miEditPlan:
                        ((JourneyPlannerHostFragment)getParentFragment()).showPlan(req,false);
                        return true;
                    case R.id.miAddToHomeScreen:
                        new ShortcutDialog(getContext(),req) {
                            @Override
                            public void onSave(TJourneyRequest request, String description, Bitmap icon) {
                                // Pin a home screen shortcut that reopens this plan
                                Intent displayIntent = new Intent(getContext(), MainActivity.class);
                                // The launch intent carries the plan id and a custom action for
                                // MainActivity. FLAG_ACTIVITY_SINGLE_TOP reuses the activity when
                                // it is already on top instead of starting another.
                                displayIntent.putExtra("com.rm20.lt.PLANID", request.id);
                                displayIntent.setAction("com.rm20.lt.SHOWPLAN");
                                displayIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                // A random suffix gives every pin its own shortcut id, so repeated
                                // pins of one plan never share an id.
                                final String shortcutId = "JPS_" + UUID.randomUUID().toString();
                                ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(getContext(), shortcutId);
                                builder.setIcon(IconCompat.createWithBitmap(icon));
                                builder.setShortLabel(description);
                                builder.setIntent(displayIntent);
                                ShortcutInfoCompat shortcutInfo = builder.build();
                                // The broadcast built from createShortcutResultIntent is the
                                // callback the system sends once the pin succeeds.
                                IntentSender sender = PendingIntent.getBroadcast(getContext(), 0, ShortcutManagerCompat.createShortcutResultIntent(getContext(),shortcutInfo),0).getIntentSender();
                                ShortcutManagerCompat.requestPinShortcut(getContext(), shortcutInfo,sender);
                            }
                        }.show();
                        return true;
                }
                return false;
            }
        }
    }
}
