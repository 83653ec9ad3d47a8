// Stand-in for the Google Mobile Ads SDK's AdView: an empty view. loadAd keeps the request but
// loads and shows nothing. The ad unit id may come from the layout's adUnitId attribute.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout
{
    private String adUnitId;
    private AdRequest lastRequest;

    public AdView(Context context)
    {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++)
        {
            if ("adUnitId".equals(attrs.getAttributeName(i)))
                adUnitId = attrs.getAttributeValue(i);
        }
    }

    public void loadAd(AdRequest request)
    {
        if (request == null)
            throw new IllegalArgumentException("AdRequest cannot be null.");
        lastRequest = request;
    }
}
