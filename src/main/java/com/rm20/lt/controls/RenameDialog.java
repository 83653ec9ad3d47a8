/*
 * A dialog for naming a journey plan. The constructor chooses its buttons by whether the request
 * already has an id, and show fills the header and the name field. Save, Save as New and the
 * keyboard Done action all end in submit. submit passes the request, the typed name and an update
 * flag to the subclass's onSave, then dismisses.
 */
package com.rm20.lt.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rm20.lt.interop.TJourneyRequest;
import com.toson.londontransportfree.R;

public abstract class RenameDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener, TextView.OnEditorActionListener {

    private final TJourneyRequest request;
    private EditText nameField;
    private AlertDialog dialog;

    public RenameDialog(Context context, TJourneyRequest request) {
        super(context);

        this.request = request;

        setView(R.layout.dialog_rename);

        setPositiveButton("Save", this);
        //Only for existing items
        if (!TextUtils.isEmpty(request.id))
            setNeutralButton("Save as New", this);

        setNegativeButton("Cancel", this);
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();

        TextView title = dialog.findViewById(R.id.tvHeader);
        // An empty id means a plan not yet saved, so the header reads as a first save rather than
        // a rename.
        title.setText(TextUtils.isEmpty(request.id) ? "Save Plan" : "Rename Saved Plan");

        nameField = dialog.findViewById(R.id.tbName);
        // The description is shown as a hint whenever the field is empty.
        nameField.setHint(request.getDescription());
        nameField.setText(request.name);
        // Selecting all on focus lets typing replace the existing name in one go.
        nameField.setSelectAllOnFocus(true);
        nameField.requestFocus();
        //noinspection ConstantConditions
        nameField.setOnEditorActionListener(this);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive (Save) updates and neutral (Save as New) creates a new entry. Negative does
        // nothing, so the name is not saved.
        if (which != DialogInterface.BUTTON_NEGATIVE)
            submit(which == DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done acts like Save, with update true; returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit(true);
            return true;
        }
        return false;
    }

    /**
     * @param update This parameter controls whether to update the requested associated with the saved journey (i.e. the one it came from) or create a new saved journey
     * */
    private void submit(boolean update) {
        // The name is read at submit time; an empty field gives "".
        onSave(request, nameField.getText().toString(), update);
        dialog.dismiss();
    }

    protected abstract void onSave(TJourneyRequest request, String newName, boolean update);
}
