/*
 * Holds a list of TFare entries, each with capacity, bike and dock counts and a locked flag.
 */
package com.rm20.lt.interop;

import java.util.List;

public class TFaresResult {

    public class TFare {
        public int capacity;
        public int bikes;
        public int docks;
        public boolean locked;

        public float getDockRatio() {
            // Gives -1 when locked, else bikes over bikes plus docks; for example, 1 and 3 give
            // 0.25.
            return !locked?(float)bikes / (bikes + docks):-1;
        }
    }

    public List<TFare> fares;

}
