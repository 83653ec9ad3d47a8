/*
 * Holds one stop's name, provider, id, arrivals, status, alert, update time and a highlights flag.
 */
package com.rm20.lt.interop;

import java.util.ArrayList;

public class TPoint {
    public String name;
    public String provider;
    public String naptanId;
    public ArrayList<TPredictions.Vehicle> arrivals;
    public TStatus status;
    public TStatusEntry alert;
    public long updated;
    public boolean hasHighlights;
}
