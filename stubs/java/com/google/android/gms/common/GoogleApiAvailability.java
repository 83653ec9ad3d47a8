// Stand-in for Play services' GoogleApiAvailability: the fused location stand-in in stubs/ needs
// no Play services app, so the check always answers that it is there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability
{
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return instance;
	}

	/** 0 is ConnectionResult.SUCCESS. */
	public int isGooglePlayServicesAvailable(Context context)
	{
		return 0;
	}
}
