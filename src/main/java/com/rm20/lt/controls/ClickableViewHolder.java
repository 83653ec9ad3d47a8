/*
 * Wraps a RecyclerView row so taps and long presses reach overridable onClick and onLongClick
 * hooks with the row's adapter position. Each hook runs inside a try/catch that logs any
 * exception, so a failing handler does not crash the list.
 */
package com.rm20.lt.controls;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.Logger;
import com.toson.londontransportfree.R;

public abstract class ClickableViewHolder
        extends RecyclerView.ViewHolder {
    
    public ClickableViewHolder(View view) {
        super(view);
        // Listeners are attached only when the view type is not the empty-row layout and the
        // view's tag is not "empty", so placeholder rows ignore taps.
        if (getItemViewType() != R.layout.rv_empty && !"empty".equals(view.getTag())) {
            // The position is read when the click happens, not at construction, so it follows
            // later inserts and removals.
            view.setOnClickListener(v -> onClickLocal(getAdapterPosition(), v));
            view.setOnLongClickListener(v -> onLongClickLocal(getAdapterPosition(), v));
        }
    }
    
    public void onClick(int position, View view) {
    }

    public void onClickLocal(int position, View view) {
        try {
            onClick(position, view);
        } catch (Exception e) {
            Logger.logError("TRecyclerViewHolder.onClickLocal", e);
        }
    }

    public boolean onLongClick(int position, View view) {
        return false;
    }
    public boolean onLongClickLocal(int position, View view) {
        try {
            return onLongClick(position, view);
        } catch (Exception e) {
            Logger.logError("TRecyclerViewHolder.onClickLocal", e);
            // Returning false leaves the long press unconsumed when the handler throws.
            return false;
        }
    }
}
