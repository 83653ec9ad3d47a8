/*
 * Builds a dialog where the user names a journey shortcut and picks a symbol, a foreground colour
 * and a background colour for its icon. show() wires the name field, picker buttons and preview
 * only after the dialog exists. Each pick re-renders the icon bitmap through Markers.renderMarker.
 * The Continue button or the keyboard Done action calls save, which hands the request, the typed
 * name and the latest bitmap to the subclass's onSave.
 */
package com.rm20.lt.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.Markers;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.interop.TJourneyRequest;
import com.toson.londontransportfree.R;

public abstract class ShortcutDialog
		extends androidx.appcompat.app.AlertDialog.Builder
		implements
		DialogInterface.OnClickListener,
		TextView.OnEditorActionListener,
		View.OnClickListener {
	private final TJourneyRequest request;
	/**
	 * Index 4 (Color.WHITE) is the default background and index 5 the default foreground.
	 */
	public static final Integer[] colours =
			{
					Color.BLACK,
					Color.DKGRAY,
					Color.GRAY,
					Color.LTGRAY,
					Color.WHITE,
					Color.parseColor("#0019A8"),
					Color.parseColor("#213468"),
					Color.parseColor("#00A0E2"),
					Color.parseColor("#00AFAD"),
					Color.parseColor("#e5f5ff"),
					Color.parseColor("#008000"),
					Color.parseColor("#00BD19"),
					Color.parseColor("#33CC33"),
					Color.parseColor("#99E699"),
					Color.parseColor("#ebffe5"),
					Color.parseColor("#DC241F"),
					Color.parseColor("#FF0000"),
					Color.parseColor("#FF6666"),
					Color.parseColor("#FFB3B3"),
					Color.parseColor("#ffe5e5"),
					Color.parseColor("#F1AB00"),
					Color.parseColor("#FFEE63"),
					Color.parseColor("#FFFF80"),
					Color.parseColor("#FFFFC0"),
					Color.parseColor("#ffffe6"),
					Color.parseColor("#7A5900"),
					Color.parseColor("#EF7B10"),
					Color.parseColor("#FFA500"),
					Color.parseColor("#FFD27F"),
					Color.parseColor("#fff3e5"),
					Color.parseColor("#39007a"),
					Color.parseColor("#9364CC"),
					Color.parseColor("#B28FE0"),
					Color.parseColor("#D9C7F0"),
					Color.parseColor("#f2e5ff")
			};
	
	/**
	 * Private-use code points drawn as the icon text; the first is the default symbol.
	 */
	public static final Character[] symbols = {'\ue007', '\ue006', '\ue028', '\ue100', '\ue008', '\ue056', '\ue057', '\ue05c', '\ue052', '\ue05b', '\ue060', '\ue103', '\ue01f', '\ue030', '\ue005'};
	
	private char symbol = symbols[0];
	private int foreColour = colours[5];
	private int backColour = colours[4];
	private EditText nameField;
	private ImageView iconView;
	private int iconSize;
	private Bitmap iconBitmap;
	/**
	 * Kept so save can dismiss the dialog created by show().
	 */
	private androidx.appcompat.app.AlertDialog dialog;
	
	public ShortcutDialog(Context context, TJourneyRequest request) {
		super(context);
		this.request = request;
		setView(R.layout.dialog_shortcut);
		setPositiveButton("Continue", this);
	}
	
	public static Bitmap iconForSymbol(char symbol, int size, int back, int fore) {
		return iconForText(Character.toString(symbol), size, back, fore);
	}
	
	private static Bitmap iconForText(
			String text, int size, int back, int fore) {
		return createIcon(text, size, back, fore, true);
	}
	
	private static Bitmap createIcon(
			String text, int size, int back, int fore,
			boolean addGlow) {
		// Renders a LIST marker with the chosen text and colours, and every other marker option
		// fixed.
		return Markers.renderMarker(
				Markers.MarkerType.LIST,
				"",
				DBPointType.MARKER,
				text,
				false,
				0,
				"",
				size,
				false,
				false,
				back,
				fore,
				addGlow);
	}
	
	/**
	 * Needs iconView and iconSize, so it works only after show() has run.
	 */
	private void updateIcon() {
		iconBitmap = iconForSymbol(symbol, iconSize, backColour, foreColour);
		iconView.setImageBitmap(iconBitmap);
	}
	
	private void save() {
		
		onSave(request, nameField.getText().toString(), iconBitmap);
		
		// Dismissed explicitly because the Done-key path does not go through a dialog button.
		dialog.dismiss();
	}
	
	protected abstract void onSave(TJourneyRequest request, String name, Bitmap icon);
	
	@Override
	public androidx.appcompat.app.AlertDialog show() {
		
		// Views from the layout exist only once super.show() has created the dialog, so all
		// lookups follow it.
		dialog = super.show();
		
		nameField = dialog.findViewById(R.id.tbName);
		dialog.findViewById(R.id.bFColour).setOnClickListener(this);
		dialog.findViewById(R.id.bBColour).setOnClickListener(this);
		dialog.findViewById(R.id.bSymbol).setOnClickListener(this);
		iconView = dialog.findViewById(R.id.ivIcon);
		// 48 dp in pixels, for example 96 px at density 2.0.
		iconSize = Math.round(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, LTApp.displayMetrics));
		updateIcon();
		// The request's description shows as a hint whenever the name is empty.
		nameField.setHint(request.getDescription());
		nameField.setText(request.name);
		nameField.setSelectAllOnFocus(true);
		nameField.requestFocus();
		nameField.setOnEditorActionListener(this);
		
		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button is registered, so any button click here saves.
		save();
	}
	
	@Override
	public void onClick(View view) {
		// Held final so the colour picker below knows which colour to change.
		final int id = view.getId();
		switch (id) {
			case R.id.bBColour:
			// Both colour buttons share one picker, differing only in the preselected colour and
			// the field updated.
			case R.id.bFColour: {
				GridSelectorDialog<Integer> colourDialog = new GridSelectorDialog<Integer>(getContext()) {
					
					@Override
					public int indexOf(Integer item) {
						return AppUtils.indexOf(colours, item);
					}
					
					@Override
					public void bindItem(TextView cell, Integer colour) {
						cell.setText(Character.toString('\ue023'));
						cell.setTextColor(colour);
					}
					
					@Override
					public Integer getItem(int index) {
						return colours[index];
					}
					
					@Override
					public void onItemSelected(Integer item) {
						if (id == R.id.bBColour)
							backColour = item;
						else
							foreColour = item;
						updateIcon();
						dialog.dismiss();
					}
					
					@Override
					public void onDismissed(Integer data) {
					
					}
					
					@Override
					public int getGridItemCount() {
						return colours.length;
					}
					
					@Override
					public String getHeaderTitle() {
						return "Select Colour";
					}
				};
				// Preselects the current colour, found by value in the boxed colours array.
				colourDialog.selectItem((id == R.id.bBColour)? backColour : foreColour);
				colourDialog.show();
				break;
			}
			case R.id.bSymbol: {
				GridSelectorDialog<Character> symbolDialog = new GridSelectorDialog<Character>(getContext()) {
					
					@Override
					public int indexOf(Character item) {
						return AppUtils.indexOf(symbols, item);
					}
					
					@Override
					public void bindItem(TextView cell, Character item) {
						cell.setText(item.toString());
					}
					
					@Override
					public Character getItem(int index) {
						return symbols[index];
					}
					
					@Override
					public void onItemSelected(Character item) {
						symbol = item;
						dialog.dismiss();
						updateIcon();
					}
					
					@Override
					public void onDismissed(Character data) {
					
					}
					
					@Override
					public int getGridItemCount() {
						return symbols.length;
					}
					
					@Override
					public String getHeaderTitle() {
						return "Select Symbol";
					}
				};
				// Preselects the current symbol in the grid.
				symbolDialog.selectItem(symbol);
				symbolDialog.show();
				break;
			}
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done action saves and is consumed. Other actions return false and keep their
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			save();
			return true;
		}
		return false;
	}
}
