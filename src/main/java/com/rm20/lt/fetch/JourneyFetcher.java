/*
 * Sends POST requests to the relative "/plan" path with the long 15-second, no-retry policy.
 */
package com.rm20.lt.fetch;

import com.rm20.lt.interop.TJourneyResponse;

public class JourneyFetcher extends Fetcher<TJourneyResponse> {
    public JourneyFetcher() {
        super(TJourneyResponse.class, "/plan", null, true, true);
    }
}
