/*
 * Mutable holder for map content: polyline options, points, their bounds and a loaded flag.
 */
package com.rm20.lt;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rm20.lt.database.entities.DBPoint;

import java.util.ArrayList;
import java.util.List;

public class MapData
{
	public final ArrayList<PolylineOptions> markers = new ArrayList<>();
	public List<DBPoint> points;
	public LatLngBounds bounds;
	public boolean loaded;
}
