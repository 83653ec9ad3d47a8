package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class a
{
    private static final int[] a = {16842752, R.attr.theme};
    private static final int[] b_3 = {R.attr.materialThemeOverlay};

    private static int a(Context context, AttributeSet set)
    {
        TypedArray array = context.obtainStyledAttributes(set, a);
        int themeId = array.getResourceId(0, 0);
        if (themeId == 0) {
            themeId = array.getResourceId(1, 0);
        }
        array.recycle();

        return themeId;
    }

    private static int a(Context context, AttributeSet set, int defStyleAttr, int defStyleRes)
    {
        TypedArray array = context.obtainStyledAttributes(set, b_3, defStyleAttr, defStyleRes);
        int overlayId = array.getResourceId(0, 0);
        array.recycle();

        return overlayId;
    }

    public static Context b(Context originalContext, AttributeSet attributeSet,
            int defStyleAttr, int defStyleRes)
    {
        int overlayId = a(originalContext, attributeSet, defStyleAttr, defStyleRes);
        boolean hasOverlay = originalContext instanceof ContextThemeWrapper && ((ContextThemeWrapper)originalContext).getThemeResId() == overlayId;
        if(overlayId != 0 && !hasOverlay)
        {
            Context overlayContext = new ContextThemeWrapper(originalContext, overlayId);

            int themeId = a(originalContext, attributeSet);
            if(themeId != 0)
            {
                Theme theme = overlayContext.getTheme();
                theme.applyStyle(themeId, true);
            }
            return overlayContext;
        }
        return originalContext;
    }
}
