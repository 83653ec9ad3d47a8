/*
 * Holds configuration values: an endpoint list, quarantined and enabled feature names, a base URI,
 * a version number, and the location lookup method, which stays Remote unless overwritten.
 */
package com.rm20.lt.interop;

import java.util.List;

public class RemoteConfig {

    public enum LocationLookupMethod {
        GooglePlaces,
        GooglePlacesOld,
        Remote
    }

    public String[] remoteEndpoints;
    public List<String> quarantinedFeatures;
    public List<String> enabledFeatures;
    public String jamCamBaseUri;
    public long version;
    public LocationLookupMethod locationLookupMethod = LocationLookupMethod.Remote;

}
