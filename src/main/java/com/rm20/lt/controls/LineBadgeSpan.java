/*
 * Draws a span of text as a rounded badge, using a line's background and foreground colours, and
 * adds a marker suffix when the line has a live alert. getSize and draw both measure through
 * measureLabel, so the width reserved and the width painted follow the same label. chooseHeight
 * adjusts the font metrics so the text line is tall enough for the badge. The ascentRatio cache is
 * static, so all instances share it.
 */
package com.rm20.lt.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rm20.lt.AppUtils;
import com.rm20.lt.database.entities.DBLine;

public class LineBadgeSpan extends ReplacementSpan implements LineHeightSpan.WithDensity {
    private final String lineId;
    private final float padding;
    private final RectF bounds = new RectF();
    private final DBLine line;
    private String suffix;
    /**
     * Ratio of capital-letter height to font ascent. It is computed once from a 100px paint; 0
     * means not yet computed.
     */
    private static float ascentRatio;

    public LineBadgeSpan(DBLine line, float padding) {
        this(line, padding, line.id);
    }

    public LineBadgeSpan(DBLine line, float padding, String lineId) {
        this.line = line;
        this.padding = padding;
        this.lineId = lineId;
    }

    private float measureLabel(Paint paint, CharSequence text, int start, int end) {
        // Once set, the suffix stays for all later measuring and drawing on this span.
        if (AppUtils.hasLiveAlert(lineId, line.mode))
            suffix = " ◊";

        // With a suffix, the substring and the suffix are joined and measured as one string.
        return !TextUtils.isEmpty(suffix)
                ? paint.measureText(text.subSequence(start, end) + suffix)
                : paint.measureText(text, start, end);
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end,
                                           int spanstartv, int v, Paint.FontMetricsInt fm) {
        chooseHeight(text, start, end, spanstartv, v, fm, null);
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end,
                             int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {
        // The minimum badge height is 22, scaled by density when a paint is given. For example, at
        // density 3.0 the compound assignment makes it 66 px.
        int pad = 22;

        if (paint != null) {
            pad *= paint.density;
        }

        final int originalHeight = fm.bottom - fm.top;

        // For short text lines the top is simply raised until the line is pad tall.
        if (originalHeight < pad) {
            fm.top = fm.bottom - pad;
            fm.ascent = fm.descent - pad;
        } else {
            if (ascentRatio == 0) {
                Paint p = new Paint();
                p.setTextSize(100f);
                final Rect bounds = new Rect();
                p.getTextBounds("ABCDEFG", 0, 7, bounds);
                ascentRatio = bounds.top / p.ascent();
            }

            // Pixels the capital letters rise above the baseline; for example, fm.top -40 with a
            // ratio of 0.7 gives 28.
            int need = (int) Math.ceil(-fm.top * ascentRatio);
            final int bottomOverflow = pad - fm.descent;

            // If the space below can take the overflow, the top is raised. Otherwise the capitals
            // are fitted within pad, or, when even that fails, pad is placed entirely above the
            // baseline.
            if (bottomOverflow >= need) {
                fm.top = fm.bottom - pad;
                fm.ascent = fm.descent - pad;
            } else {
                if (pad >= need) {
                    fm.ascent = fm.top = -need;
                    fm.bottom = fm.descent = pad - need;
                } else {
                    fm.top = fm.ascent = -pad;
                    fm.descent = fm.bottom = 0;
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The badge is the label width plus 3 × padding and runs from top down to baseline plus
        // descent. getSize reserves 4 × padding, which leaves a gap of one padding after the
        // badge.
        bounds.set(x, top, x + measureLabel(paint, text, start, end) + padding * 3, y + paint.getFontMetrics().descent);
        paint.setColor(line.getBG());
        canvas.drawRoundRect(bounds, padding, padding, paint);
        paint.setShader(null);
        paint.setColor(line.getFG());
        paint.setSubpixelText(true);
        // Half the text height minus the descent, added to the box's centre y, centres the glyphs
        // vertically in the badge.
        float yOffset = ((paint.descent() - paint.ascent()) / 2) - paint.descent();
        if (!TextUtils.isEmpty(suffix)) {
            canvas.drawText(text.subSequence(start, end) + suffix, x + (padding * 1.5f), bounds.centerY() + yOffset, paint);
        } else {
            canvas.drawText(text, start, end, x + (padding * 1.5f), bounds.centerY() + yOffset, paint);
        }
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // Rounded because the layout needs an int width.
        return Math.round(measureLabel(paint, text, start, end) + (padding * 4));
    }
}
