/*
 * Base for fragments that are shown either embedded in MainActivity or as a dialog. While
 * embedded, title and icon changes go to the activity's toolbar; in dialog mode they are ignored.
 * The activity reference is held only between onAttach and onDetach. From onStart to onStop a
 * local broadcast receiver is registered, passing each intent's payload extra to the
 * onLocalBroadcast hook that subclasses override. onCreateDialog either builds an AlertDialog
 * around the fragment's own view or uses the default dialog without a title, and onResume
 * stretches any dialog window to fill the screen.
 */
package com.rm20.lt.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.MainActivity;

public class BaseDialogFragment extends DialogFragment {

    /**
     * When true, onCreateDialog takes the AlertDialog path.
     */
    private boolean customView;
    protected MainActivity activity;

    private final LocalReceiver localReceiver = new LocalReceiver();

    protected void setTitle(CharSequence title) {
        // No-op when shown as a dialog or when not attached to a MainActivity.
        if (activity != null && !getShowsDialog()) {
            activity.setTitle(title);
        }
    }

    private void applyIcon(char iconChar, int iconId, Drawable drawable, Bitmap bmp) {
        if (activity != null && !getShowsDialog()) {
            activity.setToolbarIcon(iconChar, iconId, drawable, bmp);
        }
    }

    protected void setIconChar(char iconChar) {
        applyIcon(iconChar, 0, null, null);
    }

    protected void setIconBitmap(Bitmap bitmap) {
        applyIcon('\0', 0, null, bitmap);
    }

    /**
     * Hook run for each local broadcast while started; payload is null if the intent has no
     * payload extra.
     */
    void onLocalBroadcast(String payload, Intent intent) {
    }

    public String getTabTitle() {
        return "";
    }

    /**
     * True only while added and neither detached nor being removed.
     */
    protected boolean isActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    public boolean isFullScreen() {
        return false;
    }

    public void onPrepare() {
    }

    void configureBuilder(AlertDialog.Builder builder) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (customView) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The fragment's view is made here with no container and handed to the builder;
            // onViewCreated is called by hand so subclasses set it up before the dialog is built.
            View view = onCreateView(inflater, null, savedInstanceState);

            onViewCreated(view, savedInstanceState);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme())
                    .setView(view);

            // Hook for subclasses to add buttons or titles before create.
            configureBuilder(builder);

            return builder.create();

        } else {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // requestFeature has to run before the window content is set, so the title bar is
            // removed right after the dialog is created.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // getDialog is null when the fragment is embedded, so only dialogs are resized.
        Dialog dialog = getDialog();
        if (dialog != null) {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The filter matches only intents whose action equals the package name; pairing with
        // onStop means broadcasts arrive only while started.
        LocalBroadcastManager.getInstance(LTApp.context).registerReceiver(localReceiver, new IntentFilter(LTApp.context.getPackageName()));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(LTApp.context).unregisterReceiver(localReceiver);
        super.onStop();
    }


    private class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            // May be null; it is passed on as is.
            String payload = intent.getStringExtra("com.rm20.lt.PAYLOAD");
            Logger.logDebug("Local Broadcast: " + intent.getAction());

            onLocalBroadcast(payload, intent);
        }
    }
}
