package com.rm20.lt;

import com.toson.londontransportfree.R;

/**
 * Styleable used by controls.CompoundTextView, which reads it by index:
 * 0 textAppearance, 1 textSize, 2 textStyle, 3 textColor, 4 text, 5 iconSpacing (unused),
 * 6 iconChar, 7 iconRightChar, 8 textPadding (unused), 9 fitContent.
 * aapt sorts the array by attribute id; res/values/attrs.xml declares the attributes so that
 * this sorted order is the one above.
 */
public final class CompoundTextStyleables {
    public static final int[] CompoundTextView = R.styleable.CompoundTextView;

    private CompoundTextStyleables() {
    }
}
