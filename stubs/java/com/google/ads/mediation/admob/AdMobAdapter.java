// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: only its class is used, as the key that
// network extras are filed under in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter
{
    public AdMobAdapter() { }
}
