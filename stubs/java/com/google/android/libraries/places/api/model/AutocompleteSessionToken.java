// Stand-in for the Places SDK's AutocompleteSessionToken: groups the lookups of one search; the
// local places client has no use for it.
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken
{
    private AutocompleteSessionToken() { }

    public static AutocompleteSessionToken newInstance()
    {
        return new AutocompleteSessionToken();
    }
}
