/*
 * Holds live alerts as a map from string keys to string values.
 */
package com.rm20.lt.interop;

import java.util.HashMap;

public class TAlerts {
    public HashMap<String, String> liveAlerts;
}
