/*
 * Replacement span that draws its text run in the paint's colour, or in textColour when set,
 * optionally rotated by angle. The width it reserves is padding alone, or the measured text plus
 * padding when fitToText is on.
 */
package com.rm20.lt.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RotatedSpan
		extends ReplacementSpan {
	/**
	 * Zero means keep the paint's own colour, and no setter is shown, so it stays zero unless set
	 * inside the package.
	 */
	int textColour;
	int padding;
	float angle;
	boolean fitToText;
	
	public RotatedSpan(int padding) {
		this.padding = padding;
	}
	
	public RotatedSpan setAngle(float angle) {
		this.angle = angle;
		return this;
	}
	
	public RotatedSpan setFitToText(boolean fit) {
		fitToText = fit;
		return this;
	}
	
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		
		int prevTextColour = paint.getColor();
		if (textColour != 0)
			paint.setColor(textColour);
		
		if (angle != 0) {
			// Paired with the restore below so the rotation does not leak into later drawing on
			// the same canvas.
			canvas.save();
			paint.getFontMetrics();
			float textWidth = paint.measureText(text, start, end);
			RectF bounds =
					new RectF(x, top, x + textWidth, bottom);
			// Rotates about the centre of the box spanning the measured text width and the line's
			// top and bottom.
			canvas.rotate(angle, bounds.centerX(), bounds.centerY());
		}
		
		canvas.drawText(
				text,
				start,
				end,
				x,
				y,
				paint);
		
		// Restore the original color
		paint.setColor(prevTextColour);
		
		if (angle != 0)
			canvas.restore();
	}
	
	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		// For example, text measuring 40 px with padding 8 reserves 48 px when fitToText is on,
		// and 8 px otherwise.
		return fitToText?(int) paint.measureText(text, start, end) + padding : padding;
	}
}
