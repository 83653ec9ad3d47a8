/*
 * Shows a single-choice radio-button dialog built from an ordered map of keys to labels, and
 * reports the chosen key to a listener. The constructor copies labels and keys into parallel
 * arrays. show adds one radio button per pair, tagged with its index, and pre-checks the button
 * whose key equals selectedKey. The first change of selection reports the key and closes the
 * dialog.
 */
package com.rm20.lt.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.toson.londontransportfree.R;

import java.util.LinkedHashMap;

/** @noinspection unused*/
public class HashMapSelectDialog<T> extends AlertDialog.Builder implements DialogInterface.OnClickListener, RadioGroup.OnCheckedChangeListener {
    String[] labels;
    T[] keys;
    Listener<T> listener;
    T selectedKey;
    RadioGroup radioGroup;
    private AlertDialog dialog;
    private CharSequence title;

    public HashMapSelectDialog(Context context, LinkedHashMap<T, String> items, Listener<T> listener, String title, T selectedKey) {
        super(context);
        this.title = title;
        this.selectedKey = selectedKey;
        // LinkedHashMap iterates in insertion order, so index i of labels and of keys refers to
        // the same entry.
        labels = items.values().toArray(new String[0]);
        keys = (T[]) items.keySet().toArray();

        setView(R.layout.dialog_hashmapselect);
        setNegativeButton("Cancel", this);

        this.listener = listener;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // The title is kept here and written into the custom header in show, instead of going to
        // the builder's own title.
        this.title = title;
        return this;
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        TextView title = dialog.findViewById(R.id.tvHeader);
        title.setText(this.title);

        radioGroup = dialog.findViewById(R.id.rgItems);
        Context ctx = getContext();
        for (int i = 0; i < keys.length; i++) {
            RadioButton rb = (RadioButton) LayoutInflater.from(ctx)
                    .inflate(R.layout.dialog_hashmapselect_rb, radioGroup, false);
            // The tag stores the array index, which onCheckedChanged uses to look up the key.
            rb.setTag(i);
            rb.setText(labels[i]);
            radioGroup.addView(rb);

            if (keys[i].equals(selectedKey))
                radioGroup.check(rb.getId());
        }
        // The listener is attached after the loop, so pre-checking selectedKey does not fire
        // onSelected or close the dialog.
        radioGroup.setOnCheckedChangeListener(this);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dismissDialog();
        }
    }

    private void dismissDialog() {
        dialog.dismiss();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, final int checkedId) {
        // Maps the checked button back to its key through its tag, then reports the key before
        // dismissing.
        listener.onSelected(keys[(int) group.findViewById(checkedId).getTag()]);
        dialog.dismiss();
    }

    public interface Listener<T> {
        void onSelected(T item);
    }
}
