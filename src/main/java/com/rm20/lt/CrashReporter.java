/*
 * Handles an uncaught exception by logging it, storing a crash flag and relaunching into
 * ErrorReportActivity with the exception and the current log as extras. It then finishes the
 * activity and ends the process with status 2.
 */
package com.rm20.lt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private Activity activity;

    public CrashReporter(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Logger.logError("uncaughtException", exception);
        Intent intent = new Intent(activity, ErrorReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ex", exception);
        bundle.putSerializable("log", Logger.getLog());
        intent.putExtras(bundle);
        // The combined flags start the report screen in a fresh task and clear the existing one,
        // so the crashed screens are not left underneath it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The flag is set and committed before startActivity and System.exit so that it is stored
        // while the process is still running.
        LTApp.preferences.setPreference("hascrashed", true);
        LTApp.preferences.commitNow();
        activity.startActivity(intent);
        activity.finish();
        System.exit(2);
    }


}
