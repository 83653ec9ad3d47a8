/*
 * Edits the journey accessibility options in a dialog. onViewCreated loads them from preferences,
 * or creates a fresh object, then fills two minute fields, three radio groups and a list of
 * restriction toggles. Each widget writes its changes straight into that one options object.
 * Nothing is saved while editing; onDismiss writes the whole object back to preferences. The
 * initializing flag brackets setup so the radio listeners ignore the checks made while the saved
 * choices are restored.
 */
package com.rm20.lt.fragments.journey;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.rm20.lt.interop.TJourneyRequest;
import com.toson.londontransportfree.R;

import java.util.ArrayList;

public class JourneyPreferencesDialog extends BaseDialogFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * True only while onViewCreated runs, from its first statement to its last.
     */
    private boolean initializing;
    private EditText transferMinutesInput;
    private EditText walkingMinutesInput;

    private RadioGroup walkingSpeedGroup;
    private RadioGroup cyclePreferenceGroup;
    private RadioGroup bikeProficiencyGroup;

    /**
     * Each pair holds the restriction key kept in the options list, then the label shown to the
     * user; list order is the row order.
     */
    private static final ArrayList<Pair<String,String>> restrictionOptions=new ArrayList<>();
    static {
        restrictionOptions.add(new Pair<>("noSolidStairs","No solid stairs"));
        restrictionOptions.add(new Pair<>("noEscalators","No escalators"));
        restrictionOptions.add(new Pair<>("noElevators","No lifts"));
        restrictionOptions.add(new Pair<>("stepFreeToVehicle","Step free access"));
        restrictionOptions.add(new Pair<>("stepFreeToPlatform","Step free access to platform"));
    }

    private TJourneyRequest.JPAccessibilityOptions accessibilityOptions;
    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // Ignore the checks made while the view is being set up
        if(initializing) return;
        switch(group.getId()) {
            case R.id.rgCyclePreference:
                // Radio buttons carry their option value as a tag, which is cast to String and
                // stored in the field for that group. The same tags are used to find the saved
                // choice on load, so a stored value round-trips only if a button carries it.
                accessibilityOptions.cyclePreference=(String)group.findViewById(id).getTag();
                break;
            case R.id.rgBikeProficiency:
                accessibilityOptions.bikeProficiency=(String)group.findViewById(id).getTag();
                break;
            case R.id.rgWalkingSpeed:
                accessibilityOptions.walkingSpeed=(String)group.findViewById(id).getTag();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jp_preferences, container, false);
    }

    @Override
    public void onDestroyView() {
        transferMinutesInput=null;
        walkingMinutesInput=null;
        walkingSpeedGroup=null;
        cyclePreferenceGroup=null;
        bikeProficiencyGroup=null;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Persists whatever the widgets last wrote, including the restriction toggles and the last
        // valid minute numbers.
        LTApp.preferences.setJPAccessibilityOptions(accessibilityOptions);
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Set before super and before the listeners are attached, so the check() calls below don't
        // write back through onCheckedChanged.
        initializing=true;
        super.onViewCreated(view, savedInstanceState);

        accessibilityOptions=LTApp.preferences.getJPAccessibilityOptions();
        if(accessibilityOptions==null) accessibilityOptions=new TJourneyRequest.JPAccessibilityOptions();

        // Guarantees a list for the adapter's contains, add and remove calls.
        if(accessibilityOptions.restrictions==null) accessibilityOptions.restrictions=new ArrayList<>();

        transferMinutesInput =view.findViewById(R.id.etMaxTransferMinutes);
        // The text is filled before the watcher is attached, so the initial value doesn't call
        // onIntegerChanged.
        transferMinutesInput.setText(String.valueOf(accessibilityOptions.maxTransferMinutes));
        transferMinutesInput.addTextChangedListener(new IntegerTextWatcher(transferMinutesInput) {
            @Override
            void onIntegerChanged(int value) {
                accessibilityOptions.maxTransferMinutes=value;
            }
        });

        walkingMinutesInput =view.findViewById(R.id.etMaxWalkingMinutes);
        walkingMinutesInput.setText(String.valueOf(accessibilityOptions.maxWalkingMinutes));
        walkingMinutesInput.addTextChangedListener(new IntegerTextWatcher(walkingMinutesInput) {
            @Override
            void onIntegerChanged(int value) {
                accessibilityOptions.maxWalkingMinutes=value;
            }
        });

        walkingSpeedGroup=view.findViewById(R.id.rgWalkingSpeed);
        bikeProficiencyGroup=view.findViewById(R.id.rgBikeProficiency);
        cyclePreferenceGroup=view.findViewById(R.id.rgCyclePreference);

        // findViewWithTag gives null when no button's tag matches the stored value, and also when
        // the stored value is null.
        RadioButton walkingSpeedButton=walkingSpeedGroup.findViewWithTag(accessibilityOptions.walkingSpeed);
        RadioButton bikeProficiencyButton=bikeProficiencyGroup.findViewWithTag(accessibilityOptions.bikeProficiency);
        RadioButton cyclePreferenceButton=cyclePreferenceGroup.findViewWithTag(accessibilityOptions.cyclePreference);

        walkingSpeedGroup.setOnCheckedChangeListener(this);
        cyclePreferenceGroup.setOnCheckedChangeListener(this);
        bikeProficiencyGroup.setOnCheckedChangeListener(this);

        // With no match, each group falls back to its own "None" button, and the stored value is
        // left as it was.
        walkingSpeedGroup.check(walkingSpeedButton==null?R.id.rbWalkingSpeedNone:walkingSpeedButton.getId());
        cyclePreferenceGroup.check(cyclePreferenceButton==null?R.id.rbCyclePreferenceNone:cyclePreferenceButton.getId());
        bikeProficiencyGroup.check(bikeProficiencyButton==null?R.id.rbBikeProficiencyNone:bikeProficiencyButton.getId());

        ((RecyclerView)view.findViewById(R.id.rvRestrictions)).setAdapter(new RestrictionsAdapter());
        ((RecyclerView)view.findViewById(R.id.rvRestrictions)).setHasFixedSize(true);

        initializing=false;
    }

    /**
     * Rows follow restrictionOptions; a row is checked when its key is in the options' restriction
     * list.
     */
    class RestrictionsAdapter extends RecyclerView.Adapter<RestrictionsAdapter.RestrictionViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull RestrictionViewHolder holder, int position) {
            Pair<String,String> option=restrictionOptions.get(position);
            holder.checkBox.setText(option.second);
            holder.checkBox.setChecked(accessibilityOptions.restrictions.contains(option.first));
        }

        @Override
        public int getItemCount() {
            return restrictionOptions.size();
        }

        @NonNull
        @Override
        public RestrictionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RestrictionViewHolder(getLayoutInflater().inflate(R.layout.rv_checkbox,parent,false));
        }

        protected class RestrictionViewHolder extends RecyclerView.ViewHolder {
            final CheckedTextView checkBox;
            RestrictionViewHolder(@NonNull View itemView) {
                super(itemView);
                this.checkBox=(CheckedTextView)itemView;
                // Toggle the restriction on click
                itemView.setOnClickListener(v -> {
                    // A holder with no current adapter position, for example one being removed,
                    // ignores the click.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Pair<String,String> p=restrictionOptions.get(getAdapterPosition());
                    if(accessibilityOptions.restrictions.contains(p.first)) {
                        accessibilityOptions.restrictions.remove(p.first);
                    } else {
                        accessibilityOptions.restrictions.add(p.first);
                    }
                    // The row's view is not toggled here, so rebinding all rows is what refreshes
                    // the check mark from the list.
                    notifyDataSetChanged();
                });
            }
        }
    }


    /**
     * Passes on only text that parses to an int.
     */
    private abstract class IntegerTextWatcher implements TextWatcher {
        IntegerTextWatcher(EditText toWatch) { }

        abstract void onIntegerChanged(int value);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Text that parseIntOr can't read, such as an empty field, yields null and is dropped,
            // so the last valid number stays. For example, clearing "10" one digit at a time
            // stores 1, then ignores the empty text and keeps 1.
            Integer value = AppUtils.parseIntOr(s.toString(),null);
            if (value == null) return;
            onIntegerChanged(value);
        }
    }
}
