/*
 * Runs blocking text lookups: lookup stores the query and calls fetchNow. buildUrl composes the
 * base URL plus "/lookup/" and the query afresh on each call. A missing signature is ignored
 * without logging.
 */
package com.rm20.lt.fetch;

import com.rm20.lt.AppUtils;
import com.rm20.lt.interop.TLookupResult;

public class LookupFetcher extends Fetcher<TLookupResult> {
    private String query;

    public LookupFetcher() {
        // The null url is never read, because buildUrl is overridden.
        super(TLookupResult.class, null, null);
    }

    public TLookupResult lookup(String text) {
        query = text;
        return fetchNow();
    }

    @Override
    String buildUrl() {
        String baseUrl = baseUrl();

        AppUtils.QueryBuilder params = new AppUtils.QueryBuilder();
        params.putIfNotEmpty("query", query);

        // baseUrl() can rotate the base URI here after a recent failure, just as in the base
        // buildUrl.
        return baseUrl + AppUtils.buildUri("/lookup/", params);
    }

    @Override
    public void onMissingSignature() {}
}
