/*
 * Holds shared fields for a stop point. Also builds one underscore-separated key string from the
 * inputs used to draw its marker.
 */
package com.rm20.lt.interop;

import com.rm20.lt.Markers;
import com.rm20.lt.database.entities.DBPointType;

public class PointBase {
    public String naptanId;
    public String name;
    public DBPointType type;

    public String indicator;
    public String direction;

    public String getName() {
        return name;
    }

    /**
     * Cycle hire points put D in place of the indicator. Direction is kept only for MAP markers or
     * bus stops. So a bus stop with indicator K, direction N, large false, density 2.0 and
     * drawText true gives a key ending _K_N_false_2.0_true.
     */
    public static String getKey(Markers.MarkerType markerType, DBPointType type, String indicator, String direction, boolean large, float density, boolean drawText) {
        return markerType + "_" + type+"_"+(type == DBPointType.CYCLEHIRE?"D":indicator)+"_"+((markerType == Markers.MarkerType.MAP || type == DBPointType.BUSSTOP)?direction:"")+"_"+large+"_"+density+"_"+drawText;
    }

    public String getKey(Markers.MarkerType markerType, boolean large, float density, boolean drawText) {
        return getKey(markerType, type, indicator, direction, large, density, drawText);
    }
}
