package com.rm20.lt.fetch;

import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.interop.RemoteConfig;

/**
 * Downloads appconfig.json from an absolute content URL and requires a valid signature. A missing
 * or mismatched signature fails the fetch instead of reaching onSuccess.
 */
public class RemoteConfigFetcher extends Fetcher<RemoteConfig> {

    public RemoteConfigFetcher() {
        // The URL does not start with '/', so buildUrl uses it as it stands, without the rotating
        // base URI.
        super(RemoteConfig.class, com.rm20.lt.ServerUrls.content + "appconfig.json", false, false);
        setSignatureRequired(true);
    }

    @Override
    public void onSuccess(RemoteConfig remoteConfig) {
        super.onSuccess(remoteConfig);

        // setConfig's return value is only logged.
        if (remoteConfig != null)
            Logger.logDebug("RemoteConfig incoming - " + LTApp.preferences.setConfig(remoteConfig));
    }
}
