/*
 * Saves each widget's settings as JSON in a file named after the widget id in the app's files
 * directory. get reads that file back through AppUtils.loadJsonFile, and writeOut writes this
 * object with AppUtils.gson. Both go through getWidgetFile. The static view methods map a theme
 * number to a layout resource.
 */
package com.rm20.lt.interop;

import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.toson.londontransportfree.R;

import java.io.File;

public class WidgetConfiguration {
    public String name;
    public String type;
    public int count;
    public int maxCount;
    public int theme;
    public String filter;
    public int minHeight;
    public int minWidth;
    public int maxHeight;
    public int maxWidth;
    public String naptanId;
    public boolean showOperators;
    public String routes;

    public static WidgetConfiguration get(int appWidgetId) {
        return AppUtils.loadJsonFile(getWidgetFile(appWidgetId), WidgetConfiguration.class);
    }

    public static File getWidgetFile(int appWidgetId) {
        return new File(LTApp.context.getFilesDir(), "widget_" + appWidgetId);
    }

    /**
     * A second file per widget id: for example, id 12 gives widget_marker_12 beside widget_12.
     */
    public static File getWidgetMarkerFile(int appWidgetId) {
        return new File(LTApp.context.getFilesDir(), "widget_marker_" + appWidgetId);
    }

    public void writeOut(int appWidgetId) {
        AppUtils.writeTextFile(getWidgetFile(appWidgetId), AppUtils.gson.toJson(this));
    }

    /**
     * Theme -1 gives the notification layout, 1 dark and 2 digital. Theme 0 and any other number
     * fall back to light, so theme 7 gives widget_arrival_light.
     */
    public static int getArrivalView(int theme) {
        switch (theme) {
            case -1: return R.layout.notification_arrival;
            case 1: return R.layout.widget_arrival_dark;
            case 2: return R.layout.widget_arrival_digital;
            case 0:
            default: return R.layout.widget_arrival_light;
        }
    }

    /**
     * Uses the same theme mapping as getArrivalView, but for the multi-arrival layouts.
     */
    public static int getArrivalsView(int theme) {
        switch (theme) {
            case -1: return R.layout.notification_arrivals;
            case 1: return R.layout.widget_arrivals_dark;
            case 2: return R.layout.widget_arrivals_digital;
            case 0:
            default: return R.layout.widget_arrivals_light;
        }
    }
}
