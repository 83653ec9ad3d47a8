/*
 * Maps string keys to per-dock counts of capacity, bikes and docks, plus a locked flag.
 */
package com.rm20.lt.interop;

import java.util.HashMap;

public class TDockResult {

    public class TDock {
        public int capacity;
        public int bikes;
        public int docks;
        public boolean locked;

        public float getDockRatio() {
            // Locked gives -1. Otherwise 3 bikes and 9 docks give 0.25, and 0 of each gives NaN
            // from float division.
            return !locked?(float)bikes / (bikes + docks):-1;
        }
    }

    public HashMap<String,  TDock> docks;

}
