// Stand-in for the Google Maps SDK's RoundCap: the round line end the app asks for.
package com.google.android.gms.maps.model;

public final class RoundCap
{
}
