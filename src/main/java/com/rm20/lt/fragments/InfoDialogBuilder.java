/*
 * Builds an info dialog from stored values: setters record title, icons, subtitle, header and
 * footer layout ids and texts for chosen view ids, and callers fill items with key and value rows.
 * show() first lets the base builder create and show the dialog around the dialog_info_new layout,
 * then looks up its views and applies the stored values. ViewStubs are inflated in the order
 * title, header, footer, each reported to onContentReady, and per-view texts are applied after all
 * of them. InfoAdapter binds each InfoItem to a row with a key and a value view.
 */
package com.rm20.lt.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.AppUtils;
import com.toson.londontransportfree.R;

import java.util.ArrayList;

public class InfoDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    /**
     * Zero means no header; inflateStub then leaves the stub alone.
     */
    private int headerLayoutId;
    private Bitmap leftBitmap;
    private Drawable leftIcon;
    private Bitmap rightBitmap;
    private Drawable rightIcon;
    private char rightIconChar;
    private String title;
    private String subtitle;
    /**
     * Inflated into stubTitle before tvTitle is looked up.
     */
    private int titleLayoutId = R.layout.header_dialog;
    private boolean boldTitle;
    /**
     * Texts keyed by view id; null until putViewText is first called.
     */
    private SparseArray<CharSequence> viewTexts = null;
    private int footerLayoutId;

    public InfoDialogBuilder(Context context) {
        super(context);

        // This layout must contain every stub and view id looked up in show().
        setView(R.layout.dialog_info_new);
        // "Close" button, handled by the empty onClick
        setPositiveButton("Close", this);

    }

    /**
     * Nothing extra is needed: AlertDialog dismisses itself after a button click.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    private void inflateStub(ViewStub stub, int layoutId) {
        // A zero layout id leaves the stub uninflated.
        if(layoutId == 0) return;

        stub.setLayoutResource(layoutId);
        // A ViewStub can be inflated only once, so each stub is used once per show().
        View view = stub.inflate();
        // Subclasses override onContentReady to fill the newly inflated layout.
        onContentReady(view, layoutId);
    }

    // Creates the dialog, then fills in title, icons, items, optional header/footer and texts
    @Override
    public AlertDialog show() {

        // The dialog's views exist only after it is created, so every lookup below comes after
        // this call.
        AlertDialog dialog = super.show();

        inflateStub(dialog.findViewById(R.id.stubTitle), titleLayoutId);

        ((AppCompatTextView) dialog.findViewById(R.id.tvTitle)).setText(title);
        if (boldTitle) {
            AppCompatTextView tv_title = dialog.findViewById(R.id.tvTitle);
            tv_title.setTypeface(null, Typeface.BOLD);
        }
        // iconId is always 0 here, so a drawable wins over a bitmap, and with neither the view is
        // hidden.
        setImage(dialog.findViewById(R.id.ivIcon), leftBitmap, leftIcon, 0);
        setImage(dialog.findViewById(R.id.ivIconRight), rightBitmap, rightIcon, 0);
        // '\0' means no right icon character; the text view is left as the layout has it.
        if (rightIconChar != '\0') {
            TextView tv = dialog.findViewById(R.id.tvIconRight);
            tv.setText(Character.toString(rightIconChar));
            tv.setVisibility(View.VISIBLE);
        }
        AppUtils.setTextOrHide(dialog.findViewById(R.id.tvSubTitle), subtitle);

        RecyclerView rvInfo = dialog.findViewById(R.id.rvInfo);
        // The adapter keeps this same list object, so items must be filled before show().
        rvInfo.setAdapter(new InfoAdapter(items));

        inflateStub(dialog.findViewById(R.id.stubHeader), headerLayoutId);
        inflateStub(dialog.findViewById(R.id.stubFooter), footerLayoutId);

        // Set last, so texts for views of the header and footer find them.
        if (viewTexts != null) {
            for (int k = 0; k < viewTexts.size(); k++) {
                // Entries are applied in ascending view id order.
                AppUtils.setTextOrHide(dialog.findViewById(viewTexts.keyAt(k)), viewTexts.valueAt(k));
            }
        }

        return dialog;
    }

    private void setImage(ImageView v, Bitmap bitmap, Drawable icon, int iconId) {

        // Stays GONE unless one of the three sources is set.
        int visibility = View.GONE;

        if (icon != null) {
            v.setImageDrawable(icon);
            visibility = View.VISIBLE;
        } else if (bitmap != null) {
            v.setImageBitmap(bitmap);
            visibility = View.VISIBLE;
        } else if (iconId != 0) {
            v.setImageResource(iconId);
            visibility = View.VISIBLE;
        }

        v.setVisibility(visibility);
    }

    /**
     * Called once per inflated stub with its layout id, so an override can tell title, header and
     * footer apart when their ids differ.
     */
    public void onContentReady(View view, int layoutId) {
    }

    public InfoDialogBuilder setRightIconChar(char rightIconChar) {
        this.rightIconChar = rightIconChar;
        return this;
    }

    public InfoDialogBuilder putViewText(int viewId, CharSequence text) {
        // Created on first use, so dialogs without extra texts skip the loop in show().
        if (viewTexts == null)
            viewTexts = new SparseArray<>();

        // For an id already present, append replaces the text, so the last call wins.
        viewTexts.append(viewId, text);
        return this;
    }

    public InfoDialogBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    public InfoDialogBuilder setBoldTitle(boolean boldTitle) {
        this.boldTitle = boldTitle;
        return this;
    }

    public InfoDialogBuilder setHeaderLayoutId(int headerLayoutId) {
        this.headerLayoutId = headerLayoutId;
        return this;
    }

    public InfoDialogBuilder setLeftIcon(Drawable leftIcon) {
        this.leftIcon = leftIcon;
        return this;
    }

    /**
     * Fill this list before calling show(); the adapter is built from it there.
     */
    public ArrayList<InfoItem> items = new ArrayList<>();

    /**
     * One row of the dialog's list: a label and its value.
     */
    public static class InfoItem {
        public String key;
        public String value;

        public InfoItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Binds InfoItem rows into dialog_info_item views; the item count follows the list size.
     */
    public static class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.InfoViewHolder> {

        ArrayList<InfoItem> items;

        public InfoAdapter(ArrayList<InfoItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(InfoViewHolder holder, int pos) {
            InfoItem item = items.get(pos);

            holder.keyView.setText(item.key);
            holder.valueView.setText(item.value);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with the parent for layout params but not attached; RecyclerView adds the
            // row itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dialog_info_item, viewGroup, false);
            return new InfoViewHolder(view);
        }

        public class InfoViewHolder extends RecyclerView.ViewHolder {

            final TextView keyView;
            final TextView valueView;

            InfoViewHolder(View view) {
                super(view);
                keyView = view.findViewById(R.id.tvKey);
                valueView = view.findViewById(R.id.tvValue);
            }

        }
    }
}
