/*
 * Wraps a context in the theme overlay named by the materialThemeOverlay attribute, which is read
 * from the attribute set or the given default style. Any android:theme or library theme attribute
 * in the same attribute set is then applied on top of that overlay. wrap reads the overlay id
 * first. When that id is zero, or the context already is a ContextThemeWrapper with that exact
 * theme, the original context comes back unchanged, so wrapping twice adds no second layer.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay
{
    /**
     * Index 0 is the platform android:theme and index 1 the library theme attribute, and
     * obtainAndroidThemeOverlayId reads them in that order.
     */
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet set)
    {
        // No default style is passed here, so only the attribute set and the context's theme
        // supply these values.
        TypedArray array = context.obtainStyledAttributes(set, ANDROID_THEME_OVERLAY_ATTRS);
        // The platform attribute wins, and the library one is read only when the platform one
        // resolves to no resource (0).
        int themeId = array.getResourceId(0, 0);
        if (themeId == 0) {
            themeId = array.getResourceId(1, 0);
        }
        array.recycle();

        return themeId;
    }

    private static int obtainMaterialThemeOverlayId(Context context, AttributeSet set, int defStyleAttr, int defStyleRes)
    {
        TypedArray array = context.obtainStyledAttributes(set, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int overlayId = array.getResourceId(0, 0);
        array.recycle();

        return overlayId;
    }

    public static Context wrap(Context originalContext, AttributeSet attributeSet,
            int defStyleAttr, int defStyleRes)
    {
        int overlayId = obtainMaterialThemeOverlayId(originalContext, attributeSet, defStyleAttr, defStyleRes);
        // A match with the current theme resource id shows the overlay is already applied, e.g. by
        // an outer wrap of the same view.
        boolean hasOverlay = originalContext instanceof ContextThemeWrapper && ((ContextThemeWrapper)originalContext).getThemeResId() == overlayId;
        if(overlayId != 0 && !hasOverlay)
        {
            Context overlayContext = new ContextThemeWrapper(originalContext, overlayId);

            int themeId = obtainAndroidThemeOverlayId(originalContext, attributeSet);
            if(themeId != 0)
            {
                Theme theme = overlayContext.getTheme();
                // force=true lets the view's own theme attribute override values the overlay set.
                theme.applyStyle(themeId, true);
            }
            return overlayContext;
        }
        return originalContext;
    }
}
