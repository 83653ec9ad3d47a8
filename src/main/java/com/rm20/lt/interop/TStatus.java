/*
 * Holds a set of service statuses with keyed alerts, and shows them in Android lists and a detail
 * dialog. RVAdapter shows one row per top-level entry. It picks a line or point layout from the
 * entry's type and joins child descriptions into a summary. Tapping a row either opens popup or
 * expands that row's extra information in place. popup inflates a dialog whose inner list is
 * filled by StatusesAdapter, one row per child entry, and colours the header from the line that
 * LineStore finds.
 */
package com.rm20.lt.interop;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.rm20.lt.AppUtils;
import com.rm20.lt.Constants;
import com.rm20.lt.LineStore;
import com.rm20.lt.Markers;
import com.rm20.lt.controls.ClickableViewHolder;
import com.rm20.lt.controls.EmptyAwareAdapter;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.fragments.BaseDialogFragment;
import com.toson.londontransportfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TStatus {
    public TStatusEntry status;
    public List<TStatusEntry> statuses;
    /**
     * Extra messages keyed by string; may be null, which getAlert and hasAlert treat as having no
     * alerts.
     */
    public HashMap<String, String> alerts;
    public boolean isNotifiable;

    /**
     * Lists the child entries of one status inside the popup dialog.
     */
    private static class StatusesAdapter extends RecyclerView.Adapter<StatusesAdapter.ViewHolder> {
        private TStatusEntry status;

        /**
         * Replaces the shown entry and refreshes all rows; returns this so it can be chained
         * straight into setAdapter.
         */
        StatusesAdapter arm(TStatusEntry status) {
            this.status = status;
            notifyDataSetChanged();
            return this;
        }

        @Override
        public int getItemCount() {
            // With no entry or no child list the dialog list has zero rows.
            if (status == null || status.statuses == null)
                return 0;
            return status.statuses.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TStatusEntry statusEntry = status.statuses.get(position);
            AppUtils.setTextOrHide(holder.tvType, statusEntry.status);
            AppUtils.setTextOrHide(holder.tvStatus, statusEntry.description);
            // Additional information is converted from HTML to text, and the holder makes its
            // links tappable.
            AppUtils.setTextOrHide(holder.tvInfo, AppUtils.htmlToText(statusEntry.additionalInformation));
            StringBuilder sbValidity = new StringBuilder();
            if (statusEntry.validFrom != null && statusEntry.validFrom > 0) {
                sbValidity.append(AppUtils.formatMillis(statusEntry.validFrom, Constants.DATE_TIME_SHORT_FORMAT));
            }
            if (statusEntry.validTo != null && statusEntry.validTo > 0) {
                // Builds the validity text: with both bounds set it reads "<from> to <to>"; with
                // only validTo it reads "Until <to>"; with only validFrom it is just "<from>";
                // with neither it is empty. Zero or negative values count as unset.
                sbValidity.append(statusEntry.validFrom != null && statusEntry.validFrom > 0 ? " to " : "Until ");
                sbValidity.append(AppUtils.formatMillis(statusEntry.validTo, Constants.DATE_TIME_SHORT_FORMAT));
            }
            AppUtils.setTextOrHide(holder.tvValidity, sbValidity.toString());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_statusentry, parent, false), 0);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvType;
            final TextView tvStatus;
            final TextView tvInfo;
            final TextView tvValidity;

            ViewHolder(View view, int viewType) {
                super(view);
                tvType = view.findViewById(R.id.tvType);
                tvStatus = view.findViewById(R.id.tvStatus);
                tvInfo = view.findViewById(R.id.tvInfo);
                if (tvInfo != null)
                    tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
                tvValidity = view.findViewById(R.id.tvValidity);
            }
        }
    }

    /**
     * Returns null both when no alerts exist and when the key is absent.
     */
    public String getAlert(String key) {
        if (alerts != null && alerts.containsKey(key))
            return alerts.get(key);
        return null;
    }

    public boolean hasAlert(String key) {
        return alerts != null && alerts.containsKey(key);
    }

    /**
     * Does nothing for a null context or status, so callers need not check.
     */
    public static void popup(Context context, TStatusEntry status) {
        if (context == null || status == null)
            return;
        View dialog = View.inflate(context, R.layout.dialog_status_detail, null);

        // Add list of statuses
        RecyclerView rvStatuses = dialog.findViewById(R.id.rvStatuses);
        // Takes the divider direction from the list's layout manager, so the dialog layout must
        // already give rvStatuses a LinearLayoutManager.
        rvStatuses.addItemDecoration(new DividerItemDecoration(rvStatuses.getContext(), ((androidx.recyclerview.widget.LinearLayoutManager) rvStatuses.getLayoutManager()).getOrientation()));
        rvStatuses.setHasFixedSize(true);
        // An entry with no children is wrapped as its own only child, so the inner list still
        // shows one row. This changes the passed entry.
        if (status.statuses == null) {
            status.statuses = new ArrayList<>();
            status.statuses.add(status);
        }
        rvStatuses.setAdapter(new StatusesAdapter().arm(status));

        // We have the line name and line text
        TextView tvLine = dialog.findViewById(R.id.tvLine);
        TextView tvStatus = dialog.findViewById(R.id.tvStatus);

        // Add the status
        tvStatus.setText(status.status);

        // Look up the line
        DBLine line = null;
        // The line lookup runs only when a mode is present; otherwise line stays null.
        if (!TextUtils.isEmpty(status.mode))
            line = LineStore.findLine(status.id, status.mode, status.lineName);

        // Add the line name and styling
        if (line != null)
            tvLine.setText(TextUtils.isEmpty(status.lineName) ? line.name : status.lineName);
        // Without a matched line the header uses the primary marker colour with white text, and
        // its text is left as inflated.
        tvLine.setBackgroundColor(line != null ? line.getBG() : Markers.Colours.primaryColour);
        tvLine.setTextColor(line != null ? line.getFG() : Color.WHITE);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setCustomTitle(null);
        dlgBuilder.setView(dialog);
        // A null listener gives a Close button that only dismisses the dialog.
        dlgBuilder.setPositiveButton("Close", null);
        dlgBuilder.show();
    }

    /**
     * Main status list. The caller sets statuses directly and calls arm to enable row clicks.
     */
    public static class RVAdapter extends EmptyAwareAdapter<RVAdapter.ViewHolder> {
        public List<TStatusEntry> statuses;

        private BaseDialogFragment parent;

        public RVAdapter arm(BaseDialogFragment parent) {
            this.parent = parent;
            return this;
        }

        @Override
        public String getEmptyMessage() {
            return "No status available";
        }

        @Override
        public int getItemCountActual() {
            return statuses != null ? statuses.size() : 0;
        }

        @Override
        public int getItemViewTypeActual(int position) {
            if (statuses == null) return -1;
            // The layout resource id doubles as the view type, which lets onCreateViewHolder
            // inflate viewType directly. Type 0 gets the line layout and every other type gets the
            // point layout.
            return statuses.get(position).type == 0 ? R.layout.rv_linestatus : R.layout.rv_pointstatus;
        }

        @Override
        public void onBindViewHolderActual(ViewHolder holder, int position) {
            TStatusEntry status = statuses.get(position);
            holder.tvTitle.setText(status.status);
            StringBuilder sbDetails = new StringBuilder();
            // Grouped entries show their children's non-empty descriptions joined by a
            // horizontal-bar line. For example, children "A", "" and "B" give "A", the separator,
            // then "B".
            if (status.statuses != null && !status.statuses.isEmpty()) {
                // Join the child descriptions
                for (int i = 0, n = status.statuses.size(); i < n; i++) {
                    TStatusEntry childStatus = status.statuses.get(i);
                    if (!TextUtils.isEmpty(childStatus.description)) {
                        if (sbDetails.length() > 0)
                            sbDetails.append("\n\u2015\n");
                        sbDetails.append(childStatus.description);
                    }
                }
            } else {
                if (!TextUtils.isEmpty(status.description)) {
                    sbDetails.append(status.description);
                    // The " (...)" suffix marks that more text exists; a click folds it into the
                    // description.
                    sbDetails.append(TextUtils.isEmpty(status.additionalInformation) ? "" : " (...)");
                }
            }

            AppUtils.setTextOrHide(holder.tvMessage, sbDetails);
            // Only layouts containing a tvLine view get line colours and a name; findViewById gave
            // null for the others.
            if (holder.tvLine != null) {
                // Look up the line
                DBLine line = LineStore.findLine(status.id, status.mode, status.lineName);
                holder.tvLine.setTextColor(line.getFG());
                holder.tvLine.setBackgroundColor(line.getBG());

                // Set the line name
                holder.tvLine.setText(TextUtils.isEmpty(status.lineName) ? line.nameShort : status.lineName);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == -1) return null;
            // Inflate the layout view
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends ClickableViewHolder {
            final TextView tvLine;
            final TextView tvTitle;
            final TextView tvMessage;

            ViewHolder(View view) {
                super(view);
                tvLine = view.findViewById(R.id.tvLine);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvMessage = view.findViewById(R.id.tvPointInfo);
            }

            @Override
            public void onClick(int position, View view) {
                // Clicks are ignored until arm has supplied a non-null parent.
                if (RVAdapter.this.parent == null) return;
                // Get the item
                TStatusEntry status = statuses.get(getAdapterPosition());

                // Line statuses and grouped statuses open the detail popup
                if (status.type == 0 || (status.statuses != null && !status.statuses.isEmpty())) {
                    popup(view.getContext(), status);
                } else {
                    if (!TextUtils.isEmpty(status.additionalInformation)) {
                        // Append to the description and update
                        status.description = TextUtils.isEmpty(status.description) ? status.additionalInformation : status.description + "\n\n" + status.additionalInformation;
                        // Clearing the extra text to an empty string means a second click does
                        // nothing, and the next bind drops the " (...)" suffix.
                        status.additionalInformation = "";
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
