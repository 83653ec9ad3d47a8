/*
 * Builds a dialog that lays out subclass-supplied items in a five-column grid and tracks one
 * selected index. Subclasses supply the item count, items, cell binding, header text and index
 * lookup. selectItem can preset the selection before show, which builds the dialog, wires the grid
 * adapter and fixes the window width. Each tap moves the selection and calls onItemSelected at
 * once. onDismissed receives the final selection, or null, whenever the dialog closes, by any
 * route.
 */
package com.rm20.lt.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.LTApp;
import com.toson.londontransportfree.R;

public abstract class GridSelectorDialog<T> extends AlertDialog.Builder implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * -1 means nothing is selected; reportResult then passes null.
     */
    private int selectedIndex = -1;
    private RecyclerView gridView;
    AlertDialog dialog;

    public GridSelectorDialog(Context context) {
        super(context);
        setView(R.layout.dialog_gridselector);
        // The Close listener does nothing. Closing dismisses the dialog, and onDismiss reports the
        // result.
        setPositiveButton("Close", this);
    }

    protected abstract int indexOf(T item);
    protected abstract void bindItem(TextView view, T item);
    protected abstract T getItem(int position);
    protected abstract void onItemSelected(T item);
    protected abstract void onDismissed(T selectedItem);
    protected abstract int getGridItemCount();
    protected abstract String getHeaderTitle();

    public GridSelectorDialog<T> selectItem(T item) {
        // A negative result from indexOf also counts as no selection.
        selectedIndex = item != null ? indexOf(item) : -1;
        return this;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The result is reported when the dialog is dismissed
    }

    private void reportResult() {
        onDismissed(selectedIndex >= 0 ? getItem(selectedIndex) : null);
    }


    @Override
    public AlertDialog show() {
        // The dialog's views exist only after super.show(), so every findViewById below must
        // follow it.
        dialog = super.show();
        // The listener is set on the built dialog, so every dismissal, including back or an
        // outside tap, reaches onDismiss.
        dialog.setOnDismissListener(this);
        TextView title = dialog.findViewById(R.id.tvHeader);
        title.setText(getHeaderTitle());

        gridView = dialog.findViewById(R.id.rv);
        gridView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        gridView.setAdapter(new GridAdapter());

        // 336 dp is converted to pixels with the app's display metrics; at density 2.0 that is 672
        // px wide. The height wraps its content.
        dialog.getWindow().setLayout(
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 336.0F, LTApp.displayMetrics)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        reportResult();
    }

    private class GridAdapter extends RecyclerView.Adapter<GridSelectorDialog<T>.GridAdapter.ItemHolder> {

        @Override
        public void onBindViewHolder(@NonNull ItemHolder itemHolder, int i) {
            bindItem(itemHolder.label, getItem(i));
            // A cell is marked selected only when its position equals selectedIndex.
            itemHolder.itemView.setSelected(selectedIndex == i);
        }

        @Override
        public int getItemCount() {
            return getGridItemCount();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new ItemHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.rv_icon, viewGroup, false));
        }

        public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView label;

            ItemHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.ctv);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Rebinds the previously selected cell so it loses its selected state, then
                // rebinds the newly tapped one so it gains it.
                notifyItemChanged(selectedIndex);
                selectedIndex = getAdapterPosition();
                notifyItemChanged(selectedIndex);

                // getAdapterPosition returns -1 (NO_POSITION) when the holder has no current
                // position. That case is not reported.
                if (selectedIndex >= 0)
                    onItemSelected(getItem(selectedIndex));
            }
        }
    }
}
