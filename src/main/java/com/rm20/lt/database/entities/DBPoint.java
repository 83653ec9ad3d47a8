/*
 * Models a stop, place or list row, built from database rows, journey legs, arrival predictions,
 * map taps and Places results. Display text and bitmaps are built lazily and cached in transient
 * fields: the summary blurb, distance text, zone and line arrays, route badges and list marker.
 * setDistance, setLines, getBlurbReset and invalidateMarkers clear the matching caches, so later
 * getters rebuild them. loadDistances fills distance and bearing from the user's position; the
 * distance blurb and distanceComparator read these values. getComparator maps the SORT keys to
 * comparators.
 */
package com.rm20.lt.database.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ParagraphStyle;
import android.text.style.ReplacementSpan;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.LineStore;
import com.rm20.lt.Logger;
import com.rm20.lt.Markers;
import com.rm20.lt.controls.LineBadgeSpan;
import com.rm20.lt.controls.RotatedSpan;
import com.rm20.lt.fragments.InfoDialogBuilder;
import com.rm20.lt.fragments.MapFragment;
import com.rm20.lt.interop.PointBase;
import com.rm20.lt.interop.TDockResult;
import com.rm20.lt.interop.TJourneyResponse;
import com.rm20.lt.interop.TPredictions;
import com.toson.londontransportfree.R;

import java.util.Comparator;
import java.util.List;

public class DBPoint extends PointBase {
    /**
     * Sort keys recognised by getComparator; any other string yields no comparator.
     */
    public static final String SORT_SEQUENCE = "SEQUENCE";
    public static final String SORT_DISTANCE = "DISTANCE";
    public static final String SORT_NAME = "NAME";
    public static final String SORT_TYPE = "TYPE";

    public DBPoint() {}

    public DBPoint(DBPointType type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * For journey steps, the leg number becomes the indicator text. Coordinates are copied only
     * when the origin and its coordinate exist; otherwise they stay 0,0, which setDistance skips.
     */
    public DBPoint(TJourneyResponse.TJourneyLeg leg,
                   int number) {
        type = DBPointType.JPINSTRUCTION;
        indicator = String.valueOf(number);
        name = leg.summary;
        blurbOut = leg.detailed;
        if (leg.origin != null) {
            naptanId = leg.origin.naptanId;
            if (leg.origin.coordinate != null) {
                latitude = leg.origin.coordinate.latitude;
                longitude = leg.origin.coordinate.longitude;
            }
        }
        isTransient = true;
    }

    /**
     * Built from a prediction that carries no coordinates, so the point is marked as a
     * placeholder.
     */
    public DBPoint(String mode, TPredictions.Stop stop){
        type = DBPointType.getByMode(mode);
        name = stop.stop;
        naptanId =stop.stopId;
        isPlaceHolder = true;
    }

    public DBPoint(LatLng point){
        location = point;
        latitude = point.latitude;
        longitude = point.longitude;
        type = DBPointType.PLACE;
        isTransient = true;
    }

    public DBPoint(Place point){
        type = DBPointType.GPLACE;
        isTransient = true;
        name = point.getName().toString();
        location = point.getLatLng();
        latitude = location.latitude;
        longitude = location.longitude;
    }

    /**
     * The Places id goes into naptanId. No coordinates are set, so getLocation yields 0,0 until
     * they are filled.
     */
    public DBPoint(AutocompletePrediction point){
        name = point.getFullText(null).toString();
        type = DBPointType.GPLACE;
        naptanId = point.getPlaceId();
        isTransient = true;
    }

    public transient boolean canView;

    public String pointCode;

    public double latitude;

    public double longitude;

    public String trackerCode;

    public String towards;

    public Integer sequence;

    public String platform;

    public String groupId;

    public Boolean isExtra;

    public String exitSide;

    public String zones;

    public String lines;

    public String customName;

    /**
     * -1 means not computed; getBlurbWithDistance shows a distance only when it is above 0.
     */
    public float distance = -1;

    /**
     * -1 means no bearing. The arrow is drawn only for values of 0 or more, and setDistance always
     * stores a value from 0 to 360.
     */
    public float bearing = -1;

    private transient String distanceOut;

    private transient LatLng location;

    public Integer bg;

    public Integer fg;

    public String jpReference;

    public DBLine line;

    public transient boolean isTransient;

    public boolean isCancelled;

    public String vehicleId;

    public Long due;

    public String destination;

    public transient boolean highlighted;

    private transient CharSequence blurbWithDistanceOut;

    private transient SpannableStringBuilder blurbWithDistanceBuilder;

    private transient CharSequence blurbOut;

    private transient String[] zonesOut;

    private transient String[] linesOut;

    private transient CharSequence routesOut;

    private transient Bitmap listMarkerOut;

    private String description;

    public transient boolean isPlaceHolder;

    /**
     * For HEADER rows, getBlurbActual returns description as the blurb; colours come from the line
     * only when one is given.
     */
    public static DBPoint getHeader(String title, String description, DBLine line){
        DBPoint out = new DBPoint();
        out.type = DBPointType.HEADER;
        out.name = title;
        out.description = description;
        if(line != null){
            out.bg = line.getBG();
            out.fg = line.getFG();
        }
        return out;
    }

    /**
     * The type marker is rendered here into the list marker cache, so getListMarker returns it
     * instead of drawing one for this header.
     */
    public static DBPoint getHeader(DBPointType pType){
        DBPoint out = new DBPoint();
        out.type = DBPointType.HEADER;
        out.name = pType.toString() + "s";
        out.bg = Markers.Colours.primaryColour;
        out.fg = Color.WHITE;
        out.listMarkerOut = Markers.getTypeBitmap(null, pType, true);
        return out;
    }

    // Takes a width of the given multiple of the text size, regardless of the text drawn.
    private class FixedWidthSpan extends ReplacementSpan implements ParagraphStyle {
        final float size;

        FixedWidthSpan(float multiple) {
            size = multiple;
        }

        @Override
        public int getSize(Paint paint, CharSequence text,
                           int start, int end,
                           Paint.FontMetricsInt fm) {
            // With a 40px text size and multiple 6, each field reserves 240px, so the Bikes and
            // Docks columns line up across rows whatever their digit counts.
            return (int) (paint.getTextSize() * size);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            canvas.drawText(text, start, end, x, y, paint);
        }
    }

    private SpannableStringBuilder startBlurb(boolean isNew){
        return new SpannableStringBuilder();
    }

    /**
     * A null type yields null and HEADER yields its description. Otherwise a zone prefix is
     * followed by bus stop or cycle dock details, and any exception is logged and turned into an
     * empty string.
     */
    private CharSequence getBlurbActual(){
        try {
            if (type == null) {
                return null;
            }
            if (type == DBPointType.HEADER) return description;
            SpannableStringBuilder blurb = startBlurb(blurbWithDistanceBuilder == null);
            if (!TextUtils.isEmpty(zones)) {
                String[] split = getZones();
                // E.g. zones "1,2" splits into two entries and gives "Zones: " followed by bold "1
                // + 2"; a single entry drops the s.
                blurb.append("Zone").append(split.length == 1 ? "" : "s").append(": ");
                AppUtils.appendBold(blurb, TextUtils.join(" + ", getZones()) + "   ");
            }
            switch (type) {
                case BUSSTOP:
                    boolean hasPointCode = !TextUtils.isEmpty(pointCode);
                    boolean hasTrackerCode = !TextUtils.isEmpty(trackerCode);
                    boolean hasDirection = !TextUtils.isEmpty(direction);
                    boolean hasTowards = !TextUtils.isEmpty(towards);
                    if (hasPointCode) {
                        blurb.append("Stop Code: ");
                        AppUtils.appendBold(blurb, pointCode);
                    }
                    if (hasDirection) {
                        // The direction starts a new line when the point has a stop code or
                        // tracker code; getDirection expands the compass abbreviation.
                        AppUtils.appendBold(blurb, (hasPointCode || hasTrackerCode ? "\n" : "") + getDirection());
                    }
                    if (hasTowards) {
                        // Towards is capitalised when it opens the clause, e.g. direction "N" and
                        // towards "X" give "North towards X.".
                        blurb.append(hasDirection ? " towards " : "Towards ");
                        AppUtils.appendBold(blurb, towards);
                        blurb.append(".");
                    }
                    break;
                case CYCLEHIRE:
                    // Capacity comes from indicator and is always shown. Bike and dock counts need
                    // live dock data for trackerCode, and a locked dock shows only Locked.
                    TDockResult.TDock dock = AppUtils.getDock(trackerCode);
                    AppUtils.appendSpans(blurb, "Capacity: " + indicator, new FixedWidthSpan(7f));
                    if (dock != null) {
                        if(dock.locked) AppUtils.appendSpans(blurb, "Locked");
                        else {
                            AppUtils.appendSpans(blurb, "Bikes: " + dock.bikes, new FixedWidthSpan(6f));
                            AppUtils.appendSpans(blurb, "Docks: " + dock.docks, new FixedWidthSpan(6f));
                        }
                    }
                    break;
            }
            return blurb;
        } catch(Exception e) {
            Logger.logError("getBlurbActual", e);
        }
        return "";
    }

    /**
     * Only the list marker is cleared here; the naptanId is queued on MapFragment's pending
     * removal list when that list exists.
     */
    public void invalidateMarkers(){
        listMarkerOut = null;
        List<String> invalidated = MapFragment.pendingRemovals;
        if(invalidated != null) invalidated.add(naptanId);
    }

    /**
     * Split once. zonesOut is not reset if zones later changes, and it stays null while zones is
     * empty.
     */
    private String[] getZones(){
        if(!TextUtils.isEmpty(zones) && zonesOut == null) zonesOut = TextUtils.split(zones, ",");
        return zonesOut;
    }

    /**
     * An empty result is not cached, so such points rebuild the blurb on every call.
     */
    public CharSequence getBlurb(){
        if(TextUtils.isEmpty(blurbOut)) blurbOut = getBlurbActual();
        return blurbOut;
    }

    public CharSequence getBlurbReset(){
        blurbOut = null;
        return getBlurb();
    }

    public CharSequence getBlurbWithDistance(){
        // The builder doubles as the "already built" flag. setDistance clears it, so a new distance
        // rebuilds this text; getBlurbReset does not.
        if(blurbWithDistanceBuilder != null) return blurbWithDistanceOut;
        SpannableStringBuilder blurb = blurbWithDistanceBuilder = startBlurb(true);
        // A distance of exactly 0 shows nothing, so a user standing at the point sees only the
        // blurb.
        if(distance > 0){
            if(bearing >= 0){
                RotatedSpan arrow = new RotatedSpan(0);
                arrow.setFitToText(true);
                // The glyph is rotated by the bearing stored in setDistance, so it points from the
                // user toward the point.
                arrow.setAngle(bearing);
                AppUtils.appendSpans(blurb, String.valueOf('\ue060'), arrow);
                blurbWithDistanceBuilder.append(" ");
            }
            AppUtils.appendBold(blurbWithDistanceBuilder, getDistance()+ "   ");
        }
        CharSequence extra = getBlurb();
        if(!TextUtils.isEmpty(extra)) blurbWithDistanceBuilder.append(extra);
        blurbWithDistanceOut = blurbWithDistanceBuilder;
        return blurbWithDistanceOut;
    }

    /**
     * Values below 1000 show as whole metres, larger ones as kilometres to two decimals. E.g.
     * 850.4 gives "850m"; 1234 rounds 123.4 to 123 and gives "1.23km"; 1500 gives "1.5km".
     */
    private String getDistance() {
        if (distance < 0) return distanceOut;
        if(!TextUtils.isEmpty(distanceOut)) return distanceOut;
        distanceOut = distance < 1000
                ? Math.round(distance) + "m"
                : (Math.round(this.distance / 10.0f) / 100.0f) + "km";
        return distanceOut;
    }

    /**
     * Expands the eight compass abbreviations and returns other values unchanged. direction must
     * be non-null, since a string switch on null throws; getBlurbActual ensures this by checking
     * first.
     */
    private String getDirection(){
        switch (direction) {
            case "N":
                return "North";
            case "NW":
                return "Northwest";
            case "W":
                return "West";
            case "SW":
                return "Southwest";
            case "S":
                return "South";
            case "SE":
                return "Southeast";
            case "E":
                return "East";
            case "NE":
                return "Northeast";
        }
        return direction;
    }

    /**
     * Returns -1 for other types, missing dock data or an unknown id. naptanId must be at least 11
     * characters long, since the first 11 are dropped to form the key into LTApp.docks.
     */
    public float getDockRatio(){
        if(type == DBPointType.CYCLEHIRE && LTApp.docks != null){
            String cleanId = naptanId.substring(11);
            if(!LTApp.docks.containsKey(cleanId)) return -1;
            return LTApp.docks.get(cleanId).getDockRatio();
        }
        return -1;
    }

    public DBPoint setCanView(boolean can){
        canView = can;
        return this;
    }

    /**
     * Returns null when lines is empty or index falls outside the parsed array.
     */
    public String getLine(int index){
        if(linesOut == null) getLines();
        return linesOut != null && index >= 0 && index < linesOut.length ? linesOut[index] : null;
    }

    public String[] getLines(){
        if(!TextUtils.isEmpty(lines) && linesOut == null) linesOut = TextUtils.split(lines, ",");
        return linesOut;
    }

    public Bitmap getListMarker(){
        if(listMarkerOut != null) return listMarkerOut;
        listMarkerOut = Markers.getPointListBitmap(this);
        return listMarkerOut;
    }

    /**
     * Built once from the coordinates; later changes to latitude or longitude do not update it.
     */
    public LatLng getLocation(){
        if(location == null) location = new LatLng(latitude,longitude);
        return location;
    }

    private void setDistance(double userLat, double userLon)
    {
        // Points at 0,0 have no real position and keep their previous distance, which is -1 unless
        // set before.
        if(latitude == 0 && longitude == 0) return;
        float[] results = new float[3];
        Location.distanceBetween(userLat, userLon, this.latitude, this.longitude,results);
        distance = results[0];
        // results[0] is in metres and results[1] is the initial bearing in degrees from -180 to
        // 180, shifted here to 0 to 360, e.g. -90 becomes 270. The cleared caches make the next
        // distance text and blurb rebuild.
        bearing = results[1] >= 0 ? results[1] : 360 + results[1];
        distanceOut = null;
        blurbWithDistanceBuilder = null;
    }

    /**
     * Updates the given points in place and returns the same list.
     */
    public static List<DBPoint> loadDistances(List<DBPoint> points, double lat, double lon){
        for(DBPoint point : points){
            point.setDistance(lat, lon);
        }
        return points;
    }
    /**
     * A null position leaves the list untouched.
     */
    public static List<DBPoint> loadDistances(List<DBPoint> points, Location position){
        return position == null ? points : loadDistances(points, position.getLatitude(), position.getLongitude());
    }

    /**
     * Orders by the type's number, then by display name; every point needs a non-null type.
     */
    public static final Comparator<DBPoint> typeComparator = (a,b) ->{
        int order = AppUtils.compareNullable(a.type.getNumVal(), b.type.getNumVal());
        return order != 0 ? order : a.getName().compareTo(b.getName());
    };

    public boolean hasMarker(){
        return listMarkerOut != null;
    }

    public static final Comparator<DBPoint> sequenceComparator = (a, b) -> AppUtils.compareNullable(a.sequence, b.sequence);

    /**
     * Sorts ascending, so points with no distance (-1) come first.
     */
    public static final Comparator<DBPoint> distanceComparator = (a, b) -> Double.compare(a.distance, b.distance);

    public static final Comparator<DBPoint> nameComparator = (a, b) -> a.getName().compareTo(b.getName());

    /**
     * Returns null for an unknown key, so callers must handle that case. A null sortOrder throws,
     * because the string switch cannot take null.
     */
    public static final Comparator<DBPoint> getComparator(String sortOrder){
        Logger.logDebug("SORT by" + sortOrder);
        switch(sortOrder){
            case SORT_DISTANCE: return distanceComparator;
            case SORT_NAME: return nameComparator;
            case SORT_SEQUENCE: return sequenceComparator;
            case SORT_TYPE: return typeComparator;
            default: return null;
        }
    }

    public DBPoint setTransient(boolean isTransient){
        this.isTransient = isTransient;
        return this;
    }

    /**
     * ROUTE points resolve their line once through LineStore.findLine and show its full name.
     * Others prefer customName, then name, then the coordinates to six decimals, e.g. "51.507400,
     * -0.127800".
     */
    @Override
    public String getName(){
        if(type == DBPointType.ROUTE){
            if(line == null){
                line = LineStore.findLine(name, indicator, name);
            }
            return line.fullName();
        }
        return !TextUtils.isEmpty(customName) ? customName
                : !TextUtils.isEmpty(name) ? name
                : String.format("%.6f, %.6f", latitude, longitude);
    }

    /**
     * Non-null only when a custom name hides the real one; it then gives that name, or the raw
     * coordinates when name is empty.
     */
    public String getSecondaryName(){
        return TextUtils.isEmpty(customName) ? null
                : !TextUtils.isEmpty(name) ? name :latitude + ", " + longitude;
    }

    public boolean canSelectMultipleLines(){
        return type == DBPointType.BUSSTOP || type == DBPointType.RIVERPIER;
    }

    /**
     * Badges are built once. Bus and river points use the shared line with each route number as
     * the label; other types look up each code and show its short name without " Line". padding
     * therefore affects only the first build, until setLines clears the cache.
     */
    public CharSequence getRoutes(float padding) {
        SpannableStringBuilder routes = new SpannableStringBuilder();
        if(TextUtils.isEmpty(routesOut) && !TextUtils.isEmpty(lines)){
            for(String lineno : getLines()){
                DBLine line;
                switch (type){
                    case BUSSTOP:
                        line = LineStore.busLine;
                        AppUtils.appendSpans(routes, lineno, new LineBadgeSpan(line, padding, lineno.toLowerCase()));
                        break;
                    case RIVERPIER:
                        line = LineStore.riverBusLine;
                        AppUtils.appendSpans(routes, lineno, new LineBadgeSpan(line, padding, lineno.toLowerCase()));
                        break;
                    default:
                        line = LineStore.getLine(lineno);
                        AppUtils.appendSpans(routes, line.getShortName(true), new LineBadgeSpan(line, padding, line.id));
                }
            }
            routesOut = routes;
        }
        return routesOut;
    }

    public boolean isFavourite(){
        return LTApp.preferences.isFavourite(this);
    }

    /**
     * Coordinates are always listed. NaPTAN and tracker codes appear only when they are set and
     * the type allows them.
     */
    public void popup(Context parent){
        InfoDialogBuilder dialog = new InfoDialogBuilder(parent);
        dialog.setLeftIcon(Markers.getPointDrawable(this));
        dialog.setTitleText(getName());
        dialog.setHeaderLayoutId(R.layout.dialog_info_title);
        dialog.putViewText(R.id.tvHeaderTitle, name);
        if(type != null) dialog.putViewText(R.id.tvHeaderSubTitle, type.toString());
        dialog.items.add(new InfoDialogBuilder.InfoItem("Latitude",  String.format("%.6f", latitude)));
        dialog.items.add(new InfoDialogBuilder.InfoItem("Longitude",  String.format("%.6f", longitude)));
        if(!TextUtils.isEmpty(zones))  dialog.items.add(new InfoDialogBuilder.InfoItem("Zones", zones));
        if(!TextUtils.isEmpty(naptanId) && type.hasNaptan()){
            dialog.items.add(new InfoDialogBuilder.InfoItem("NaPTAN ID", naptanId));
        }
        if(!TextUtils.isEmpty(jpReference)){
            dialog.items.add(new InfoDialogBuilder.InfoItem("ICS Stop Code", jpReference));
        }
        if(!TextUtils.isEmpty(trackerCode) &&
                DBPointType.trackerType.contains(type))
        {
            dialog.items.add(new InfoDialogBuilder.InfoItem("Tracker Code", trackerCode));
        }
        dialog.show();
    }

    public DBPoint setLines(String commaDelimitedLines) {
        lines = commaDelimitedLines;
        // The parsed list and the badges are reset, so both follow the new lines.
        linesOut = null;
        routesOut = null;
        return this;
    }

    /**
     * Store a point type as its number and restore it through DBPointType.getType.
     */
    public static class Converters {
        public int toInt(DBPointType type) { return type.getNumVal(); }
        public DBPointType fromInt(int num) { return DBPointType.getType(num); }
    }

    public interface Callback {
        void onResult(DBPoint point);
    }

    public interface DBPController {
        DBPoint getDBP();

        String getDefaultLine(String line);

        List<String> getDisabledLines();

        String getLine();

        boolean isFixedLines();

        boolean isLineEnabled(String line);

        void showVehicle(String vehicleId, String line, String naptanId, String destination);
    }
}
