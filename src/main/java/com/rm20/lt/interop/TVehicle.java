/*
 * Plain data holder for a tracked vehicle and its runs. Each run keeps stop timings in
 * LinkedHashMap insertion order, beside per-stop details of type TPredictions.Stop; alert may
 * carry a status entry.
 */
package com.rm20.lt.interop;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class TVehicle {
    public String mode;
    public String lineId;
    public String type;
    public String provider;
    public String vehicleId;
    public String lineName;
    public String trackingId;
    public long updated;
    public List<TRun> runs;
    public TStatusEntry alert;

    public class TRun {
        public String run;
        public String destination;
        public LinkedHashMap<String, Long> timings;
        public HashMap<String, TPredictions.Stop> stops;
        public String destinationNaptanId;
        public String lineId;
        public String lineName;
    }
}
