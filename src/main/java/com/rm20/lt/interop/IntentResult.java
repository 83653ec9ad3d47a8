/*
 * Carries a navigation outcome: either a flag to stop loading, or a screen name with its bundle,
 * and each constructor sets only its own fields.
 */
package com.rm20.lt.interop;

import android.os.Bundle;

public class IntentResult {

    public boolean breakLoad;
    public String screenName;
    public Bundle bundle;

    public IntentResult (Boolean breakLoad) {
        this.breakLoad = breakLoad;
    }

    public IntentResult (String screenName, Bundle bundle) {
        this.screenName = screenName;
        this.bundle = bundle;
    }

}
