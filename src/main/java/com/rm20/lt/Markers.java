/*
 * Draws square marker bitmaps for points, point types and routes: a background that is a disc, a
 * rounded square or a full fill, an optional direction pointer, an optional dock-level ring, and a
 * glyph from a custom symbol font with an optional flag overlay. The public entry points pass
 * through a chain of overloads into renderMarker, each overload adding default arguments. Bitmaps,
 * drawables and map icons are held in static string-keyed caches until clearCaches. A dock ratio
 * other than -1 turns caching off for that call, so those markers are redrawn every time. Map
 * icons draw the point's MAP drawable on top of a vector pin.
 */
package com.rm20.lt;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;
import com.rm20.lt.interop.PointBase;
import com.toson.londontransportfree.R;

import java.util.HashMap;

public class Markers {

    /**
     * Fixed colours, plus theme colours that stay 0 until loadThemeColours runs.
     */
    public static class Colours {
        static final int white = Color.parseColor("#FAFAFA");
        static final int translucentWhite = Color.argb(102,255,255,255);
        static final int paleYellow = Color.parseColor("#FFFFC0");
        static final int darkYellow = Color.parseColor("#FFEE63");
	static final int navyBlue = Color.parseColor("#213468");
        public static final int red = Color.rgb(220, 36, 31);
        static final int green = Color.parseColor("#33CC33");
        public static final int darkGreen = Color.parseColor("#008000");
        static final int lightGrey = Color.parseColor("#EEEEEE");
        public static final int tflBlue = Color.rgb(0, 25, 168);
        public static final int tubeRed = Color.rgb(220, 36, 31);
        static final int lavender = Color.rgb(147, 100, 204);
        static final int tflRailBlue = Color.rgb(0, 25, 168);
        static final int coachYellow = Color.rgb(241, 171, 0);
        static final int overgroundOrange = Color.rgb(239, 123, 16);
        static final int riverBlue = Color.rgb(0, 160, 226);
        static final int dlrTeal = Color.rgb(0, 175, 173);
        static final int tramGreen = Color.rgb(0, 189, 25);
        public static final int pureRed = Color.parseColor("#FF0000");
	public static final int orange = Color.parseColor("#FFA500");
        public static int listHighlightColour = 0;
        public static int textPrimaryColour = 0;
        public static int primaryColour = 0;
        public static int primaryDarkColour = 0;
        static final int brown = Color.parseColor("#7A5900");
        static final int purple = Color.parseColor("#39007a");

        /**
         * Reuses one TypedValue for every lookup; with resolveRefs true, data holds the final
         * colour and not a reference to it.
         */
        public static void loadThemeColours(Resources.Theme theme) {

            TypedValue value = new TypedValue();
            theme.resolveAttribute(android.R.attr.textColorPrimary, value, true);
            textPrimaryColour = value.data;
            Logger.logDebug("Arm colours " + textPrimaryColour);
            theme.resolveAttribute(R.attr.listHighlight, value, true);
            listHighlightColour = value.data;
            theme.resolveAttribute(R.attr.colorPrimary, value, true);
	    primaryColour = value.data;
            theme.resolveAttribute(R.attr.colorPrimaryDark, value, true);
	    primaryDarkColour = value.data;
            theme.resolveAttribute(R.attr.colorAccent, value, true);
        }
    }

    /**
     * All three caches are static and unbounded, and they are only emptied by clearCaches.
     */
    private static final HashMap<String, Drawable> drawableCache = new HashMap<>();
    private static final HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    private static final HashMap<String, BitmapDescriptor> mapIconCache = new HashMap<>();

    public enum MarkerType {LIST, MAP}

    /**
     * Inverts RGB and keeps alpha: each channel becomes 255 minus its value, so red (220, 36, 31)
     * becomes (35, 219, 224).
     */
    static final ColorMatrixColorFilter darkModeFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0,
    }));

    /**
     * The int cast truncates; for example, 11dp at density 1.5 gives 16.5, which becomes 16 px.
     */
    public static int dpToPx(float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, LTApp.displayMetrics));
    }

    /**
     * Loaded on the first getMapIcon call that misses the cache, then reused; clearCaches does not
     * reset it.
     */
    private static Drawable mapPointDrawable = null;
    private static Typeface symbolTypeface = null;
    private static Typeface secondaryTypeface = null;

    /**
     * Gives degrees clockwise from north. Null or empty returns -1, and any other unknown value,
     * including lower case such as "ne", returns 360, which rotates the same as north.
     */
    public static int directionToDegrees(final String direction) {
        if (TextUtils.isEmpty(direction)) {
            return -1;
        }
        switch (direction) {
            case "N":
                return 0;
            case "NE":
                return 45;
            case "E":
                return 90;
            case "SE":
                return 135;
            case "S":
                return 180;
            case "SW":
                return 225;
            case "W":
                return 270;
            case "NW":
                return 315;
            default:
                return 360;
        }
    }

    /**
     * Upper-cases the input, so "sw" matches "SW". Null or unknown input returns the same glyph
     * renderMarker draws for a roundel without a flag.
     */
    public static char directionArrowChar(final String direction, boolean outline) {
        switch (direction == null ? "" : direction.toUpperCase()) {
            case "N":
                return (outline) ? '\ue060' : '\ue068';
            case "NE":
                return (outline) ? '\ue061' : '\ue069';
            case "E":
                return (outline) ? '\ue062' : '\ue06a';
            case "SE":
                return (outline) ? '\ue063' : '\ue06b';
            case "S":
                return (outline) ? '\ue064' : '\ue06c';
            case "SW":
                return (outline) ? '\ue065' : '\ue06d';
            case "W":
                return (outline) ? '\ue066' : '\ue06e';
            case "NW":
                return (outline) ? '\ue067' : '\ue06f';
            default:
                return '\ue100';
        }
    }

    /**
     * Matching is case-sensitive. Empty, "dlr" and unknown modes all fall back to the same glyph,
     * and coach and bus share one glyph.
     */
    public static char modeIconChar(final String mode) {
        if (TextUtils.isEmpty(mode)) {
            return '\ue057';
        }
        switch (mode) {
            case "river-bus":
                return '\ue05c';
            case "coach":
            case "bus":
                return '\ue056';
            case "dlr":
		return '\ue057';
            case "tram":
                return '\ue05b';
        }
        return '\ue057';
    }

    /**
     * A forceSize of -1 makes renderMarker use its default size of 32dp.
     */
    public static Bitmap getPointListBitmap(DBPoint point) {
        return getListBitmap(point, -1);
    }

    public static Bitmap getPointBitmap(MarkerType markerType, PointBase point, boolean favourite, float
            favRef, int forceSize, boolean outline) {
        // The size is appended to the key, so one point rendered at two sizes takes two cache
        // entries.
        String key = point.getKey(markerType, favourite, favRef, outline) + "_" + forceSize;
        return renderMarkerBasic(markerType, key, point.type, point.indicator, favourite, favRef, point
                .direction, forceSize, outline);
    }

    private static Bitmap getListBitmap(DBPoint point, int forceSize) {
        // The dock ratio passes through as favRef; any value other than -1 keeps the result out of
        // the cache.
        boolean favourite = LTApp.preferences.isFavourite(point);
        return getListBitmapFor(point, favourite, point.getDockRatio(), forceSize);
    }

    private static Bitmap getListBitmapFor(DBPoint point, boolean favourite, float favRef, int
            forceSize) {
        // List bitmaps always pass outline true, so they are drawn as discs, not rounded squares.
        return getPointBitmap(MarkerType.LIST, point, favourite, favRef, forceSize, true);
    }

    public static Bitmap getTypeBitmap(String key, final DBPointType type, boolean outline) {
        // No indicator and no direction, and favRef is -1, so the result is cached under the key
        // the caller supplies.
        return renderMarkerBasic(Markers.MarkerType.LIST, key, type, "", false, -1, "", -1, outline);
    }

    private static Bitmap renderMarkerBasic(Markers.MarkerType markerType, String key, final DBPointType type, String indicator, boolean
            favourite, float favRef, String direction, int forceSize, boolean outline) {
        // Defaults cyclePreFlag to false, so list markers get no pointer padding.
        return renderMarkerWithFlag(markerType, key, type, indicator, favourite, favRef, direction, forceSize, outline, false);
    }

    public static Bitmap renderMarkerWithFlag(Markers.MarkerType markerType, String key, final DBPointType type, String indicator, boolean
            favourite, float favRef, String direction, int forceSize, boolean outline, boolean cyclePreFlag) {
        // A fill of -1 is 0xFFFFFFFF, the same int as Color.WHITE, so the default fill goes
        // through the white substitutions in renderMarker. A symbol colour of 0 is fully
        // transparent.
        return renderMarkerSized(markerType, key, type, indicator, favourite, favRef, direction, forceSize, outline, cyclePreFlag, -1, 0);
    }
    public static Bitmap renderMarkerSized(Markers.MarkerType markerType, String key, final DBPointType type, String indicator, boolean
            favourite, float favRef, String direction, int forceSize, boolean outline, boolean cyclePreFlag, int fillColour, int symbolColour) {
        return renderMarker(markerType, key, type, indicator, favourite, favRef, direction, forceSize, outline, cyclePreFlag, fillColour, symbolColour, true);
    }
    /**
     * Returns the cached bitmap when there is one. Otherwise it picks colours and a symbol from
     * the type, swaps in the roundel glyph when a roundel colour is set, tints white for
     * favourites, then draws the background shape, the dock ring and the glyph. An exception gives
     * a blank bitmap that is not cached.
     */
    public static Bitmap renderMarker(Markers.MarkerType markerType, String key, final DBPointType type, String indicator, boolean
            favourite, float favRef, String direction, int forceSize, boolean outline, boolean cyclePreFlag, int fillColour, int symbolColour, boolean inset) {
        try {
            // A null type returns null before the cache is read.
            if (type == null) return null;
            // A null or empty key means this render is neither read from nor written to the cache.
            if (!TextUtils.isEmpty(key)) {
                if (bitmapCache.containsKey(key)) {
                    return bitmapCache.get(key);
                }
            }
            // Zero or negative values are replaced below by 32dp in pixels.
            int sizePx = forceSize;
            int bgColour = Color.DKGRAY;
            int fgColour = Color.BLACK;
            // Drawn as a second glyph over the roundel. Zero means no overlay and also selects the
            // plain roundel glyph.
            int flagColour = Colours.tflBlue;
            // A non-zero roundel colour replaces the symbol with the roundel glyph drawn in that colour.
            int roundelColour = 0;
            // The symbol defaults to the indicator text; types that set their own glyph overwrite
            // it.
            String symbol = indicator;
            String routeSymbol = null;
            // Map markers and pointer markers leave room around the circle for the direction pointer.
            boolean padded = false;
            if (cyclePreFlag || markerType == MarkerType.MAP) padded = true;
            // Types that do not set bgColour, such as PLACE, JAMCAM and JPINSTRUCTION, keep the
            // dark grey default.
            switch (type) {
                case ORIGIN:
                    symbol = String.valueOf('\ue019');
                    bgColour = fillColour;
                    fgColour = Color.GREEN;
                    break;
                case VIA:
                    symbol = String.valueOf('\ue024');
                    bgColour = fillColour;
                    fgColour = Color.BLUE;
                    break;
                case DESTINATION:
                    symbol = String.valueOf('\ue01b');
                    bgColour = fillColour;
                    fgColour = Color.RED;
                    break;
                case MARKER:
                    bgColour = fillColour;
                    fgColour = symbolColour;
                    break;
                case PLACE:
                    symbol = String.valueOf(LTApp.preferences.getFavouriteSymbol(true));
                    fgColour = Color.WHITE;
                    break;
                case JPPLACE:
                case GPLACE:
                    symbol = String.valueOf('\ue02c');
                    fgColour = Color.WHITE;
                    break;
                case GPS:
                    symbol = String.valueOf('\ue02b');
                    bgColour = fillColour;
                    fgColour = Color.BLUE;
                    break;
                case JPINSTRUCTION:
                    // Forcing favourite off stops the favourite tints below from applying to this
                    // type.
                    favourite = false;
                    fgColour = Color.YELLOW;
                    break;
                case TUBESTATION:
                    // For these station types only the roundel colour matters here; the step after
                    // the switch replaces the symbol and foreground.
                    roundelColour = Colours.tubeRed;
                    bgColour = fillColour;
                    fgColour = symbolColour;
                    break;
                case DLRSTATION:
                    roundelColour = Colours.dlrTeal;
                    bgColour = fillColour;
                    fgColour = symbolColour;
                    break;
                case TRAMSTOP:
                    roundelColour = Colours.tramGreen;
                    bgColour = fillColour;
                    fgColour = symbolColour;
                    break;
                case TFLRAILSTATION:
                    roundelColour = Colours.tflRailBlue;
                    bgColour = fillColour;
                    fgColour = symbolColour;
                    break;
                case RIVERPIER:
                    roundelColour = Colours.riverBlue;
                    bgColour = fillColour;
                    fgColour = symbolColour;
                    break;
                case OVERGROUNDSTATION:
                    roundelColour = Colours.overgroundOrange;
                    bgColour = fillColour;
                    fgColour = symbolColour;
                    break;
                case COACH:
                    roundelColour = Colours.coachYellow;
                    bgColour = fillColour;
                    fgColour = symbolColour;
                    break;
                case NATIONALRAILSTATION:
                    bgColour = fillColour;
                    symbol = String.valueOf('\ue103');
                    fgColour = Colours.navyBlue;
                    break;
                case JAMCAM:
                    symbol = String.valueOf('\ue072');
                    fgColour = Color.WHITE;
                    break;
                case CYCLEHIRE:
                    symbol = String.valueOf('\ue052');
                    // The foreground stays black.
                    bgColour = (favourite) ? Colours.paleYellow : Colours.lightGrey;
                    break;
                case CYCLE:
                    symbol = String.valueOf('\ue052');
                    bgColour = Color.WHITE;
                    break;
                case WALK:
                    symbol = String.valueOf('\ue050');
                    fgColour = Color.BLACK;
                    bgColour = fillColour;
                    break;
                case BUSSTOP:
                    bgColour = Colours.red;
                    fgColour = Color.WHITE;
                    // With an indicator, its text is drawn in white. Without one, the stop shows
                    // either an outline arrow for its direction, when the preference is on, or a
                    // white roundel with no flag.
                    if (TextUtils.isEmpty(indicator)
                            && LTApp.preferences.getBooleanPreference("usebusdirectionarrowindicators")) {
                        symbol = Character.toString(directionArrowChar(direction, true));
                    } else if (TextUtils.isEmpty(indicator)) {
                        flagColour = 0;
                        roundelColour = Color.WHITE;
                    }
                    break;
                case BUS:
                    roundelColour = Colours.red;
                    bgColour = fillColour;
                    fgColour = symbolColour;
                    flagColour = 0;
                    break;
                case CABLECAR:
                    symbol = String.valueOf('\ue05e');
                    bgColour = fillColour;
                    break;
                case ROUTE:
                    // The indicator has the form mode:symbol; for example, "bus:73" gives mode
                    // "bus" and symbol "73". Without a colon, symbol stays the whole indicator and
                    // idPart[0] is the whole indicator as well.
                    String[] idPart = TextUtils.split(indicator, ":");
		    Logger.logDebug("INDIC: "+indicator);
                    if(idPart.length > 1) symbol = idPart[1];
                    DBLine line = LineStore.findLine(symbol, idPart[0], null);
                    switch (idPart[0]) {
                        // Leaves routeSymbol null, but the white roundel colour makes the step
                        // after the switch set the glyph.
                        case "tube":
                            bgColour = line.getBG();
                            roundelColour = Color.WHITE;
                            flagColour = 0;
                            break;
                        case "dlr":
                        case "tram":
                        case "river-bus":
                        case "overground":
                        case "tflrail":
                            // Because roundelColour is now the line colour, the step after the
                            // switch replaces routeSymbol with the flagged roundel glyph unless
                            // that colour is 0.
                            roundelColour = line.getBG();
                            routeSymbol = symbol;
                            bgColour = Color.WHITE;
                            break;
                        case "bus":
                            roundelColour = line.getBG();
                            flagColour = 0;
                            routeSymbol = symbol;
                            bgColour = Color.WHITE;
                            break;
                        case "national-rail":
                            bgColour = line.getBG();
                            // symbolColour is reassigned here so that fgColour picks it up after
                            // the switch.
                            symbolColour = line.getFG();
                            routeSymbol = String.valueOf('\ue103');
                            break;
                        default:
                            bgColour = line.getBG();
                            routeSymbol = String.valueOf(modeIconChar(line.mode));
                            symbolColour = Color.WHITE;
                    }
                    symbol = routeSymbol;
                    fgColour = symbolColour;
                    break;
                default:
                    bgColour = fillColour;
                    fgColour = Color.RED;
                    break;
            }
            // For example, a BUSSTOP with no indicator has flagColour 0, so it gets the plain
            // roundel glyph drawn in white.
            if (roundelColour != 0) {
                symbol = String.valueOf((flagColour != 0) ? '\ue101' : '\ue100');
                fgColour = roundelColour;
            }
            // Order matters: both favourite tints test for Color.WHITE before the next line swaps
            // white for the softer off-white. Doing the swap first would stop the tints from
            // matching.
            if ((bgColour == Color.WHITE) && favourite) bgColour = Colours.paleYellow;
            if ((fgColour == Color.WHITE) && favourite) fgColour = Colours.paleYellow;
            if (bgColour == Color.WHITE) bgColour = Colours.white;
            // For example, at density 2 this gives a 64 px bitmap.
            if (forceSize <= 0) sizePx = Math.round(TypedValue.applyDimension(TypedValue
                    .COMPLEX_UNIT_DIP, 32f, LTApp.displayMetrics));

            Bitmap mapBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(mapBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // Scales from a 32-unit design. Padded markers keep 4 units of margin, so at 64 px the
            // disc is inset 8 px on each side.
            float ratio = sizePx / 32f;
    
            float outlineWidth = (padded) ? ratio*4 : 0;
            float cycleTrimOffset = 0f;

            // Shrinks the glyph: 0.25 for MARKER, 0.1 for other padded markers, and 0 otherwise.
            if(inset) {
                if(type == DBPointType.MARKER) cycleTrimOffset = 0.25f;
                else if(padded) cycleTrimOffset = 0.1f;
            }
            // The offset is taken off again when the text size is set. For a padded marker this
            // gives 0.7 - 0.1 = 0.6, and then 0.5 of the size; for MARKER it gives 0.45, plus 0.25
            // below, minus 0.25, which is 0.45.
            float fontHeightRatio = (inset) ? 0.7f - cycleTrimOffset : 1f;
            RectF bounds = new RectF(outlineWidth, outlineWidth, sizePx - outlineWidth, sizePx - outlineWidth);

            paint.setColor(bgColour);
            if(type == DBPointType.MARKER) {
                // MARKER fills the whole bitmap with no shape, and gets back the offset subtracted
                // just above.
                canvas.drawPaint(paint);
                fontHeightRatio += cycleTrimOffset;
            } else if (outline) {
                // Only padded markers get the pointer, so plain list markers never show it even
                // when they have a direction.
                boolean drawDirection = !TextUtils.isEmpty(direction) && padded;

                if (drawDirection) {
                    canvas.save();
                    // Rotates about the disc centre. The triangle has its tip at the top edge and
                    // its base 2 + outlineWidth down, so after rotating it points toward the
                    // compass direction. It is drawn first so the disc covers its base.
                    canvas.rotate(directionToDegrees(direction), bounds.centerX(), bounds.centerY());
                    Path path = new Path();
                    path.moveTo(bounds.centerX(), 0);
                    path.lineTo(bounds.centerX() - outlineWidth, 2 + outlineWidth);
                    path.lineTo(bounds.centerX() + outlineWidth, 2 + outlineWidth);
                    path.lineTo(bounds.centerX(), 0);
                    path.close();
                    canvas.drawPath(path, paint);
                    canvas.restore();
                }
                // useCenter with a full sweep draws a solid disc.
                canvas.drawArc(bounds, 0, 360, true, paint);
            } else {
                // Replaces the bounds and ignores outlineWidth. At 64 px the inset is 4 px and the
                // corner radius 8 px.
                float borderAllowance = sizePx / 16f;
                bounds.set(borderAllowance, borderAllowance, sizePx - borderAllowance, sizePx - borderAllowance);
                canvas.drawRoundRect(bounds, borderAllowance * 2, borderAllowance * 2, paint);
            }

            // Draws a green ring with a red wedge running clockwise from the top for favRef of the
            // circle; for example, 0.25 gives a red wedge from 12 to 3 o'clock. An inner
            // background disc then leaves only a ring, and the glyph is shrunk to fit inside it.
            if (type == DBPointType.CYCLEHIRE && favRef != -1) {
                float ringWidth = sizePx / 16f;
                bounds.set(ringWidth + outlineWidth, ringWidth + outlineWidth, sizePx - ringWidth - outlineWidth, sizePx - ringWidth - outlineWidth);
                paint.setColor(Colours.green);
                canvas.drawArc(bounds, 0, 360, true, paint);
                paint.setColor(Colours.red);
                float cycleRatio = 360f * favRef;
                canvas.drawArc(bounds, 270, cycleRatio, true, paint);
                paint.setColor(bgColour);
                bounds.set(ringWidth * 2 + outlineWidth, ringWidth * 2 + outlineWidth, sizePx - ringWidth * 2 - outlineWidth, sizePx - ringWidth * 2 - outlineWidth);
                canvas.drawArc(bounds, 0, 360, true, paint);
                fontHeightRatio = 0.5f - (cycleTrimOffset/2f);
            }

            if (!TextUtils.isEmpty(symbol)) {

                int len = symbol.length();
                Paint fntPaint = new Paint();
                fntPaint.setColor(fgColour);
                fntPaint.setTextAlign(Paint.Align.CENTER);
                fntPaint.setAntiAlias(true);
                fntPaint.setSubpixelText(true);
                fntPaint.setTypeface(getSymbolTypeface());
                Rect textBounds = new Rect();

                // These ratios for text of two or more characters override the inset and ring
                // choices above; one character keeps the earlier ratio.
                switch (len) {
                    case 2:
                        fontHeightRatio = 0.45f;
                        break;
                    case 3:
                        fontHeightRatio = 0.25f;
                        break;
                    default:
                        if (len > 3) fontHeightRatio = 0.3f;
                        break;
                }

                // For example, a single glyph on a padded 64 px marker gets a text size of 64 ×
                // (0.6 - 0.1) = 32 px.
                fntPaint.setTextSize((sizePx * (fontHeightRatio - cycleTrimOffset)));
                fntPaint.getTextBounds(symbol, 0, len, textBounds);
                float iconX = sizePx / 2f;
                // exactCenterY is measured from the baseline and is negative above it, so
                // subtracting it puts the glyph's visual centre on the bitmap centre.
                float iconY = (sizePx / 2f) - textBounds.exactCenterY();

                canvas.drawText(symbol, iconX, iconY, fntPaint);

                // The flag glyph is drawn at the same position, in the flag colour, over the
                // roundel.
                if (roundelColour != 0 && flagColour != 0) {
                    fntPaint.setColor(flagColour);
                    canvas.drawText(Character.toString('\ue102'), iconX, iconY, fntPaint);
                }
            }

            // Markers with a dock ratio are never cached, so their ring shows the current value.
            if (!TextUtils.isEmpty(key) && favRef == -1) {
                bitmapCache.put(key, mapBitmap);
            }

            return mapBitmap;
        } catch (Exception ex) {
            Logger.logError("generateMarker", ex);
            return Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The cached pin drawable and the typeface are not reset.
     */
    public static void clearCaches() {
        drawableCache.clear();
        bitmapCache.clear();
        mapIconCache.clear();
    }

    /**
     * The key has no size suffix, because this path always renders at the default size. The bitmap
     * cache stores the same render separately under the key plus "_-1".
     */
    private static Drawable getCachedPointDrawable(MarkerType markerType, PointBase point, boolean favourite, float favRef, boolean outline) {

        String key = point.getKey(markerType, favourite, favRef, outline);
        if (drawableCache.containsKey(key)) {
            return drawableCache.get(key);
        } else {
            Bitmap bm = getPointBitmap(markerType, point, favourite, favRef, -1, outline);
            Drawable mapDrawable = new BitmapDrawable(LTApp.resources, bm);
            if (favRef == -1) drawableCache.put(key, mapDrawable);
            return mapDrawable;
        }
    }

    /**
     * A null type recurses with UNKNOWN. forMap is passed as outline, so true gives a disc and
     * false a rounded square. The key, for example "BUSSTOP_true", is also used for the bitmap
     * cache.
     */
    public static Drawable getTypeDrawable(DBPointType type, boolean forMap) {

        if (type == null) {
            return getTypeDrawable(DBPointType.UNKNOWN, forMap);
        }

        String key = type.name() + "_" + forMap;
        if (drawableCache.containsKey(key)) {
            return drawableCache.get(key);
        }
        Bitmap bm = getTypeBitmap(key, type, forMap);
        Drawable mapDrawable = new BitmapDrawable(LTApp.resources, bm);
        drawableCache.put(key, mapDrawable);
        return mapDrawable;
    }

    public static Drawable getPointDrawable(PointBase point) {
        // Only DBPoint has a dock ratio; other points pass -1 and so can be cached.
        return getCachedPointDrawable(MarkerType.LIST, point, LTApp.preferences
                .isFavourite(point), (point instanceof DBPoint) ?
                ((DBPoint) point).getDockRatio() : -1f, true);
    }

    /**
     * Draws the pin vector at its intrinsic size, then draws the point's MAP drawable into a
     * square as wide as the pin at its top. The result is cached only when the dock ratio is -1.
     */
    public static BitmapDescriptor getMapIcon(DBPoint point) {

        boolean favourite = LTApp.preferences.isFavourite(point);
        float cycleRatio = point.getDockRatio();
        String key = point.getKey(MarkerType.MAP, favourite, cycleRatio, true);
        if (mapIconCache.containsKey(key)) {
            return mapIconCache.get(key);
        } else {
            Drawable pin = mapPointDrawable;
            if(pin == null) {
                pin = VectorDrawableCompat.create(LTApp.resources, R.drawable.ic_mappoint, null);
                mapPointDrawable = pin;
            }
            Bitmap markerBitmap = Bitmap.createBitmap(pin.getIntrinsicWidth(), pin.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas markerCanvas = new Canvas(markerBitmap);
            pin.setBounds(0, 0, markerCanvas.getWidth(), markerCanvas.getHeight());
            pin.draw(markerCanvas);
            Drawable mapDrawable = getCachedPointDrawable(MarkerType.MAP, point, favourite, cycleRatio, true);
            // This sets the bounds on the shared cached drawable, so whoever draws it next has to
            // set its own bounds again.
            mapDrawable.setBounds(0, 0, markerCanvas.getWidth(), markerCanvas.getWidth());
            mapDrawable.draw(markerCanvas);
            markerCanvas.save();
            BitmapDescriptor fancyIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
            if (cycleRatio == -1f) mapIconCache.put(key, fancyIcon);
            return fancyIcon;
        }
    }

    /**
     * Loaded from resources on the first call and reused after that.
     */
    public static Typeface getSymbolTypeface() {
        if(symbolTypeface == null) symbolTypeface = ResourcesCompat.getFont(LTApp.context, R.font.roboto_regular_ldn);
        return symbolTypeface;
    }
}
