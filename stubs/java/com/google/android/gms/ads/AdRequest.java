// Stand-in for the Google Mobile Ads SDK's AdRequest: an immutable set of per-adapter extras.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdRequest
{
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras)
    {
        this.networkExtras = Collections.unmodifiableMap(new HashMap<>(networkExtras));
    }

    public static final class Builder
    {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder() { }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras)
        {
            this.networkExtras.put(adapterClass, new Bundle(networkExtras));
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(networkExtras);
        }
    }
}
