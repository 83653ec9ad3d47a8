// Stand-in for the Google Mobile Ads SDK's MobileAds: records the app id it was initialised with;
// no ads are ever fetched.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds
{
    private static String applicationId;

    private MobileAds() { }

    public static void initialize(Context context, String applicationCode)
    {
        if (context == null)
            throw new IllegalArgumentException("Context cannot be null.");
        applicationId = applicationCode;
    }
}
