/*
 * Describes a transit line, with factory methods that copy type and colour strings from
 * LineStore's shared bus and river-bus lines. Colour strings are parsed on first use into private
 * ints, where 0 means not yet parsed, and the marker bitmap is rendered once and kept. Name
 * helpers choose their wording by point type.
 */
package com.rm20.lt.database.entities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.rm20.lt.AppUtils;
import com.rm20.lt.LineStore;
import com.rm20.lt.Markers;
import com.rm20.lt.controls.CompoundTextView;

import java.util.Comparator;

public class DBLine {
    /**
     * Color.BLACK is nonzero, so the foreground stays fixed. Color.TRANSPARENT equals 0, which
     * getBG reads as unparsed, so with colourBG null a blank line's background resolves to white
     * on the first getBG call.
     */
    public static DBLine getBlank(){
        DBLine out = new DBLine();
        out.id = "";
        out.colourFGActual = Color.BLACK;
        out.colourBGActual = Color.TRANSPARENT;
        return out;
    }

    public static DBLine getBus(String number, String direction){
        DBLine out = new DBLine();
        out.type = LineStore.busLine.type;
        out.colourFG = LineStore.busLine.colourFG;
        out.colourBG = LineStore.busLine.colourBG;
        out.id = number;
        out.name = direction;
        out.nameShort = direction;
        out.mode = "bus";

        return out;
    }

    public static DBLine getRiver(String ref, String name){
        DBLine out = new DBLine();
        out.type = LineStore.riverBusLine.type;
        out.colourFG = LineStore.riverBusLine.colourFG;
        out.colourBG = LineStore.riverBusLine.colourBG;
        out.id = ref;
        out.name = name;
        out.nameShort = name;
        out.mode = "river-bus";
        return out;
    }

    public String id;

    public DBPointType type;

    public String name;

    public String nameShort;

    public String colourBG;
    private int colourBGActual;

    public String colourFG;
    private int colourFGActual;

    public boolean isRouted;

    public String mode;

    public int sort;


    /**
     * A null type falls back to name. DLR and tram lines use a fixed network title, and buses are
     * prefixed "Bus Route ". River routes whose name starts with "RB" gain "River Bus ", e.g.
     * "RB1" gives "River Bus RB1".
     */
    public String fullName(){
        if(type == null ){
            return name;
        }
        switch (type){
            case TUBESTATION:
                return name;
            case DLRSTATION:
                return "Docklands Light Railway";
            case TRAMSTOP:
                return "London Tramlink";
            case BUSSTOP:
                return "Bus Route " + name;
            case RIVERPIER:
                return name.startsWith("RB") ? "River Bus " + name : name;
        }
        return  name;
    }

    /**
     * 0 marks the colour as not parsed, so a colour that parses to 0 is parsed again on each call;
     * Color.parseColor throws IllegalArgumentException on an unrecognised string.
     */
    public int getBG(){
        if(colourBGActual != 0) return colourBGActual;
        if(TextUtils.isEmpty(colourBG)){
            colourBGActual = Color.WHITE;
        } else {
            colourBGActual = Color.parseColor(colourBG);
        }
        return colourBGActual;
    }

    public int getFG(){
        if(colourFGActual != 0) return colourFGActual;
        if(TextUtils.isEmpty(colourFG)){
            colourFGActual = Color.BLACK;
        } else {
            colourFGActual = Color.parseColor(colourFG);
        }
        return colourFGActual;
    }

    private transient Bitmap marker;
    public Bitmap getMarker(){
        if(marker != null) return marker;
        marker = Markers.renderMarker(Markers.MarkerType.LIST,
                "route_" + id + ":" + mode,
                DBPointType.ROUTE, mode + ":" + id,
                false, -1f,
                null, Color.WHITE,true, false, 0, 0, true);
        return marker;
    }

    public static final Comparator<DBLine> orderComparator = (a, b) -> AppUtils.compareNullable(a.sort, b.sort);

    /**
     * The parameter shadows the field. Bus and national rail types return the caller's name, river
     * routes may gain the River Bus prefix, and other types prefer the line's own name when it is
     * set.
     */
    public String getName(String name){
        if(type == null) return name;
        switch (type){
            case BUSSTOP:
            case NATIONALRAILSTATION:
                return name;
            case RIVERPIER:
                return name.startsWith("RB") ? "River Bus " + name : name;
        }
        return TextUtils.isEmpty(this.name) ? name : this.name;
    }

    public String getShortName(){
        return  getShortName(false);
    }

    public String getShortName(boolean linesMode){
        // Tube lines always use nameShort with " Line" appended unless linesMode is set, e.g.
        // "Central" becomes "Central Line".
        if(type == DBPointType.TUBESTATION) return nameShort + (linesMode ? "": " Line");
        return TextUtils.isEmpty(nameShort) ? name : nameShort;
    }

    /**
     * type must be non-null, because a switch on a null enum throws NullPointerException; the
     * result is the int code cast to a char.
     */
    public Character getIcon(){
        int icon;
        switch (type){
            case BUSSTOP:
                icon = 57430;
                break;
            case RIVERPIER:
                icon = 57436;
                break;
            case TRAMSTOP:
                icon = 57435;
                break;
            default:
                icon = 57600;
                break;
        }
        return (char) icon;
    }

    public void setIcon(CompoundTextView icon){
        icon.setIcon(getIcon());
    }
}
