// Stand-in for the Places SDK's AutocompletePrediction: one suggested place for a query. The full
// text is "name, address"; getFullText applies the given style to the parts that matched.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

public final class AutocompletePrediction
{
    private final String placeId;
    private final String fullText;
    private final String[] matchedWords;

    private AutocompletePrediction(String placeId, String fullText, String[] matchedWords)
    {
        this.placeId = placeId;
        this.fullText = fullText;
        this.matchedWords = matchedWords;
    }

    /** Stand-in internal: made by the places client for a place whose text holds every word. */
    public static AutocompletePrediction newInstance(String placeId, String primaryText, String secondaryText, String[] matchedWords)
    {
        String fullText = secondaryText == null || secondaryText.isEmpty() ? primaryText : primaryText + ", " + secondaryText;
        return new AutocompletePrediction(placeId, fullText, matchedWords.clone());
    }

    public String getPlaceId()
    {
        return placeId;
    }

    public SpannableString getFullText(CharacterStyle matchStyle)
    {
        SpannableString text = new SpannableString(fullText);
        if (matchStyle == null)
            return text;
        String lower = fullText.toLowerCase(Locale.ROOT);
        for (String word : matchedWords)
        {
            int at = lower.indexOf(word);
            if (at >= 0 && !word.isEmpty())
                text.setSpan(CharacterStyle.wrap(matchStyle), at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    @Override
    public String toString()
    {
        return "AutocompletePrediction{placeId=" + placeId + ", fullText=" + fullText + "}";
    }
}
