// Stand-in for the Google Mobile Ads SDK's AdRequest: the app builds one with extras for an
// adapter; as no ad is loaded, nothing of it is kept.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest
{
    private AdRequest() { }

    public static final class Builder
    {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
