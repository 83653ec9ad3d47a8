// Stand-in for the Places SDK's AutocompleteSessionToken: a random id grouping the lookups of one
// search.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken
{
    private final String token;

    private AutocompleteSessionToken(String token)
    {
        this.token = token;
    }

    public static AutocompleteSessionToken newInstance()
    {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof AutocompleteSessionToken && token.equals(((AutocompleteSessionToken) o).token);
    }

    @Override
    public int hashCode()
    {
        return token.hashCode();
    }

    @Override
    public String toString()
    {
        return token;
    }
}
