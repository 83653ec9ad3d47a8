/*
 * Dialog builder for renaming a point. show inflates the dialog and fills the name field with the
 * point's current name, using point.name as the hint. The Save button and the keyboard's Done
 * action both call save. save stores the custom name through the preferences, reports code 0 to
 * the listener if there is one, and dismisses the dialog.
 */
package com.rm20.lt.controls;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.database.entities.DBPoint;
import com.toson.londontransportfree.R;

public class RenamePointDialog
		extends androidx.appcompat.app.AlertDialog.Builder
		implements
		DialogInterface.OnClickListener,
		TextView.OnEditorActionListener {
	
	private final MainActivity activity;
	private final MainActivity.ActionCallback listener;
	private final DBPoint point;
	private EditText nameField;
	/**
	 * Set by show; save and nameField depend on it, so show must run before any button or key
	 * action.
	 */
	private androidx.appcompat.app.AlertDialog dialog;
	
	public RenamePointDialog(
			MainActivity activity,
			MainActivity.ActionCallback listener,
			DBPoint point) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		this.point = point;
		setView(R.layout.dialog_rename);
		setPositiveButton("Save", this);
		setNegativeButton("Cancel", this);
	}
	
	private void save() {
		LTApp.preferences.updateCustomName(
				activity.database,
				point,
				nameField
						.getText()
						.toString());
		if (listener != null)
			listener.onDone(0);
		dialog.dismiss();
	}
	
	@Override
	public androidx.appcompat.app.AlertDialog show() {
		
		dialog = super.show();
		
		((TextView) dialog
				.findViewById(R.id.tvHeader))
				.setText("Rename Point");
		nameField = dialog
				.findViewById(R.id.tbName);
		// The hint keeps point.name visible once the field is cleared, while the text starts from
		// getName().
		nameField.setHint(point.name);
		nameField
				.setText(point
						.getName());
		// Select-all on focus lets typing replace the whole current name at once.
		nameField.setSelectAllOnFocus(true);
		nameField.requestFocus();
		nameField.setOnEditorActionListener(this);
		
		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel leaves the name unchanged; the dialog closes through the builder's button
		// handling.
		if (which == DialogInterface.BUTTON_POSITIVE)
			save();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			save();
			return true;
		}
		return false;
	}
}
