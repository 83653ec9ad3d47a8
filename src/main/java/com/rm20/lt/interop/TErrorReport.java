/*
 * Holds one error report. The empty constructor leaves every field null, while the other fills the
 * build code, flavour, device make and model, OS release, SDK level, current time, stack trace and
 * a log.
 */
package com.rm20.lt.interop;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.rm20.lt.Logger;

import java.util.UUID;

public class TErrorReport {
    public UUID id;
    public String description;
    public Integer versionCode;
    public String flavour;
    public String androidVersion;
    public Integer androidSDKLevel;
    public String manufacturer;
    public String model;
    public Long occurred;
    public String exception;
    public String log;

    public TErrorReport() {

    }

    /**
     * id and description are not set here and stay null.
     */
    public TErrorReport(Throwable ex, String log) {
        this.versionCode = 2004101507;
        this.flavour = "free";

        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.androidVersion = Build.VERSION.RELEASE;
        this.androidSDKLevel = Build.VERSION.SDK_INT;

        this.occurred = System.currentTimeMillis();
        // Without a throwable, exception stays null.
        if (ex != null) this.exception = Log.getStackTraceString(ex);
        // A null or empty log argument falls back to Logger.getLog().
        this.log = TextUtils.isEmpty(log)? Logger.getLog():log;
    }

}
