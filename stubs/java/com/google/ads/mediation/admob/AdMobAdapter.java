// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: only its class is used, as the adapter
// the app's ad request extras are meant for.
package com.google.ads.mediation.admob;

public final class AdMobAdapter
{
}
