package com.rm20.lt;

import com.toson.londontransportfree.R;

/**
 * Styleable used by controls.CompoundTextView, which reads it through the
 * R.styleable.CompoundTextView_* indices.
 */
public final class CompoundTextStyleables {
    public static final int[] CompoundTextView = R.styleable.CompoundTextView;

    private CompoundTextStyleables() {
    }
}
