// Stand-in for the Places SDK's FetchPlaceRequest: the id of the place to fetch. The fields and
// session token the app gives are not needed by the local places client.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest
{
    private final String placeId;

    private FetchPlaceRequest(String placeId)
    {
        this.placeId = placeId;
    }

    public static Builder builder(String placeId, List<Place.Field> placeFields)
    {
        return new Builder(placeId);
    }

    /** Stand-in internal: read by the places client. */
    public String getPlaceId() { return placeId; }

    public static final class Builder
    {
        private final String placeId;

        private Builder(String placeId)
        {
            this.placeId = placeId;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) { return this; }

        public FetchPlaceRequest build()
        {
            return new FetchPlaceRequest(placeId);
        }
    }
}
