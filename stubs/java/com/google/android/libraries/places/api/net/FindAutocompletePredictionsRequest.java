// Stand-in for the Places SDK's FindAutocompletePredictionsRequest: the query text and the
// country filter. The builder can be reused; build() copies. The session token is not needed by
// the local places client.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

public final class FindAutocompletePredictionsRequest
{
    private final String query;
    private final String country;

    private FindAutocompletePredictionsRequest(Builder builder)
    {
        query = builder.query;
        country = builder.country;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /** Stand-in internal: read by the places client. */
    public String getQuery() { return query; }

    /** Stand-in internal: read by the places client. */
    public String getCountry() { return country; }

    public static final class Builder
    {
        private String query;
        private String country;

        public Builder setQuery(String query) { this.query = query; return this; }

        public Builder setCountry(String country) { this.country = country; return this; }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) { return this; }

        public FindAutocompletePredictionsRequest build() { return new FindAutocompletePredictionsRequest(this); }
    }
}
