// Stand-in for the Google Maps SDK's Cap: how a polyline's end is drawn. The base class is the
// plain butt end.
package com.google.android.gms.maps.model;

public class Cap
{
}
