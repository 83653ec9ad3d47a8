// Stand-in for the Google Mobile Ads SDK's MobileAds: nothing to set up, as no ads are ever fetched.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds
{
    private MobileAds() { }

    public static void initialize(Context context, String applicationCode) { }
}
