/*
 * Shows a banner ad and does nothing else. setup inflates the ad view from a stub, initialises the
 * ads SDK and loads a request limited to G-rated content, while every other callback is empty.
 */
package com.rm20.lt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewStub;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.TDatabase;
import com.rm20.lt.interop.IntentResult;
import com.toson.londontransportfree.R;

public class AdHooks implements ActivityCallbacks
{
	@Override
	public void refresh() { }

	@Override
	public void attachContext(Context context) { }

	@Override
	public IntentResult handleIntent(MainActivity activity, Intent intent) { return null; }

	@Override
	public void setup(MainActivity activity)
	{
		// The stub must already be part of the activity's layout. Inflating replaces it, so a
		// second setup call would no longer find it by id.
		ViewStub stub = activity.findViewById(R.id.stubAd);
		stub.setLayoutResource(R.layout.partial_ad);
        	AdView mAdView = (AdView) stub.inflate();

		MobileAds.initialize(activity, "ca-app-pub-0000000000000000~0000000000");

		Bundle extras = new Bundle();
		// Passed to the AdMob adapter as network extras, capping the ad content rating for this
		// request at G.
		extras.putString("max_ad_content_rating", "G");

		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

		AdRequest request = builder.build();
		mAdView.loadAd(request);
	}

	@Override
	public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data)
	{

	}
	@Override
        public void onDatabaseReady(TDatabase tDatabase, PlaceDao placeDao) {

        }

}
