/*
 * Wraps the Maps LatLngBounds builder so that build returns null when include was never called,
 * instead of building an empty bounds; include returns this for chaining.
 */
package com.rm20.lt;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class BoundsBuilder {

    private final LatLngBounds.Builder builder = new LatLngBounds.Builder();
    private boolean hasPoints = false;

    public LatLngBounds build() { return (hasPoints) ? builder.build() : null; }

    public BoundsBuilder include(LatLng point) {
        builder.include(point);
	hasPoints = true;
        return this;
    }
}
