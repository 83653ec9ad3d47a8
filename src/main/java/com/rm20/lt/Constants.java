/*
 * Holds shared constants: single-character strings for icon glyphs and Joda-Time formatters for
 * times and dates.
 */
package com.rm20.lt;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Constants
{
	static
	{
		new LatLngBounds(new LatLng(51.32, -0.6), new LatLng(51.72, 0.35));
	}

	/**
	 * Each icon is one char in the Unicode Private Use Area, so it renders as a glyph only with a
	 * font that maps that code point.
	 */
	public static final String ICON_E08E = String.valueOf((char)0xe08e);
	public static final String ICON_E08F = String.valueOf((char)0xe08f);
	public static final String ICON_E08D = String.valueOf((char)0xe08d);
	public static final String ICON_E091 = String.valueOf((char)0xe091);
	public static final String ICON_E092 = String.valueOf((char)0xe092);
	public static final String ICON_E090 = String.valueOf((char)0xe090);

	/**
	 * "kk" is Joda's clock-hour of day from 1 to 24, so five past midnight prints as "24:05"
	 * rather than "00:05".
	 */
	public static final DateTimeFormatter TIME_SHORT_FORMAT = DateTimeFormat.forPattern("kk:mm");
	public static final DateTimeFormatter TIME_LONG_FORMAT = DateTimeFormat.forPattern("kk:mm:ss");
	public static final DateTimeFormatter DATE_SHORT_FORMAT = DateTimeFormat.forPattern("dd/MM/yy");
	public static final DateTimeFormatter DATE_TIME_SHORT_FORMAT = DateTimeFormat.forPattern("dd/MM/yy kk:mm");
	public static final DateTimeFormatter TIME_DATE_LONG_FORMAT = DateTimeFormat.forPattern("kk:mm:ss dd/MM/yy");
	/**
	 * The quoted 'on' is literal text rather than pattern letters, and EEE gives a short weekday
	 * name such as Mon.
	 */
	public static final DateTimeFormatter TIME_DATE_DAY_FORMAT = DateTimeFormat.forPattern("kk:mm:ss 'on' EEE dd/MM/yy");
}
