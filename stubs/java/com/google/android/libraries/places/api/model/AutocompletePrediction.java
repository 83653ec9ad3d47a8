// Stand-in for the Places SDK's AutocompletePrediction: one suggested place for a query, its text
// being "name, address".
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction
{
    private final String placeId;
    private final String fullText;

    /** Stand-in internal: made by the places client. */
    public AutocompletePrediction(String placeId, String fullText)
    {
        this.placeId = placeId;
        this.fullText = fullText;
    }

    public String getPlaceId()
    {
        return placeId;
    }

    /** The app passes no style, so the text comes back plain. */
    public SpannableString getFullText(CharacterStyle matchStyle)
    {
        return new SpannableString(fullText);
    }
}
