/*
 * Polls status.json from the content server every minute while MainActivity is in the foreground,
 * driven by activity lifecycle callbacks; each fetch also fetches alerts. The version file's time
 * seeds lastModified, so the first request can be conditional, and a 304 delivers null, which is
 * ignored. A status with a reference is saved as a file under ltsc. Its message is shown in a
 * dialog only the first time that reference is seen, and only while it has not expired.
 */
package com.rm20.lt.fetch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.rm20.lt.AppUtils;
import com.rm20.lt.Constants;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.MainActivity;
import com.rm20.lt.interop.LTStatus;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class StatusFetcher extends Fetcher<LTStatus> implements Application.ActivityLifecycleCallbacks {
    /**
     * AlertsFetcher's constructor delivers its cached alerts at once, so they are published when
     * this fetcher is created.
     */
    private AlertsFetcher alertsFetcher = new AlertsFetcher();
    private File versionFile = statusFile("version");
    private MainActivity activity;
    private boolean foreground;

    public StatusFetcher() {
        super(LTStatus.class, com.rm20.lt.ServerUrls.content + "status.json", false, false);
        // Carries the last status time across restarts, so the first request can send
        // If-Modified-Since.
        if (versionFile.exists())
            setLastModified(versionFile.lastModified());

        setAcceptNotModified(true);
        autoRefresh = true;
    }

    private File statusFile(String fileName) {
        return new File(LTApp.context.getFilesDir(), "ltsc/" + fileName);
    }

    private boolean isInStatusFolder(File file) {
        try {
            String base = new File(LTApp.context.getFilesDir(), "ltsc").getCanonicalPath();
            // Canonical paths reject a reference that would resolve outside the ltsc folder.
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public long refreshIntervalMillis() {
        return 60 * 1000;
    }

    @Override
    public void onSuccess(LTStatus result) {
        super.onSuccess(result);

        if (result != null && !TextUtils.isEmpty(result.reference)) {
            Calendar now = Calendar.getInstance();
            // The version file's time only matters at the next start, when the constructor reads
            // it into lastModified.
            AppUtils.touchFile(versionFile, now.getTimeInMillis());

            Logger.logDebug("Status: " + AppUtils.gson.toJson(result));
            File resultFile = statusFile(result.reference);
            if (!isInStatusFolder(resultFile))
                return;

            // Each status message is shown only once
            if (resultFile.exists())
                return;

            if (!resultFile.getParentFile().exists())
                resultFile.getParentFile().mkdirs();

            // The file is written before the expiry check, so an expired message is recorded and
            // never shown later.
            AppUtils.writeTextFile(resultFile, AppUtils.gson.toJson(result));

            if (result.validTo != null && result.validTo.before(now))
                return;

            // activity is set in onActivityCreated; the dialog needs that MainActivity.
            new AlertDialog.Builder(activity)
                    .setTitle("Service Status Message\n" + AppUtils.formatMillis(result.published.getTimeInMillis(), Constants.TIME_DATE_DAY_FORMAT))
                    .setMessage(result.message)
                    .setPositiveButton("Close", null)
                    .show();
        }
    }

    @Override
    public boolean isActive() {
        return foreground;
    }

    @Override
    public void fetch() {
        // Alerts are fetched on every status fetch, timed fetches included.
        alertsFetcher.fetch();
        super.fetch();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof MainActivity) {
            this.activity = (MainActivity) activity;
            // The first status fetch runs 5000 ms after MainActivity is created.
            scheduleFetch(5000);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.logDebug("Resume");
        if (this.activity == activity) {
            // foreground makes isActive true, which shouldAutoRefresh requires; startRefresh then
            // fetches at once or waits for the rest of the minute.
            foreground = true;
            startRefresh();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.logDebug("Pause");
        if (this.activity == activity) {
            // Clearing foreground first keeps a request that finishes late from scheduling another
            // fetch.
            foreground = false;
            stopRefresh();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.logDebug("Stop");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
