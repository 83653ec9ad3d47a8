/*
 * Base adapter that, once armEmptyMessage is called, shows a single placeholder row with a message
 * while the real list is empty. The final count, view type and bind methods check that state and
 * otherwise delegate to the subclass's *Actual methods.
 */
package com.rm20.lt.controls;

import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.AppUtils;
import com.toson.londontransportfree.R;

public abstract class EmptyAwareAdapter<T extends ClickableViewHolder>
        extends RecyclerView.Adapter<T> {
    private boolean enableEmptyMessage;

    /**
     * With the message armed and zero real items this reports 1, for example, and the placeholder
     * is bound at position 0.
     */
    public final int getItemCount() {
        return isEmpty() && enableEmptyMessage ?
                1 :
                getItemCountActual();
    }

    public abstract int getItemCountActual();

    public boolean isEmpty() {
        return getItemCountActual() == 0;
    }

    @Override
    public final void onBindViewHolder(T holder, int position) {
        // The placeholder layout must contain tvMessage, which is filled with getEmptyMessage().
        if (enableEmptyMessage && isEmpty())
            AppUtils.setTextOrHide(
                    holder.itemView.findViewById(R.id.tvMessage),
                    getEmptyMessage());
        else
            onBindViewHolderActual(holder, position);
    }

    public abstract void onBindViewHolderActual(T holder, int position);
    public abstract String getEmptyMessage();

    public final int getItemViewType(int position) {
        // The layout id doubles as the view type, so onCreateViewHolder can inflate directly by
        // type.
        return isEmpty() && enableEmptyMessage ?
                R.layout.rv_empty :
                getItemViewTypeActual(position);
    }

    public abstract int getItemViewTypeActual(int position);

    public final void armEmptyMessage() {
        // Only sets the flag and does not notify the adapter, and there is no way to clear it.
        enableEmptyMessage = true;
    }
}
