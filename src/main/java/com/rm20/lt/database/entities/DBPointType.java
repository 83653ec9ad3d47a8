/*
 * Maps the numeric point-type codes used in stored and parsed data to enum constants, both for
 * Gson (through each SerializedName string) and at runtime through a SparseArray filled once when
 * the class loads. Each constant carries an int code and, for stop and station kinds, a display
 * name. toString returns that display name, while getValue returns the constant's own identifier.
 * getByMode turns a mode string into a stop type, and hasNaptan is true for eight stop and station
 * types.
 */
package com.rm20.lt.database.entities;

import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public enum DBPointType {
    @SerializedName("-999")
    GPS(-999),
    /**
     * HEADER has no SerializedName, so Gson reads and writes it by its constant name "HEADER", not
     * by "-1".
     */
    HEADER(-1),
    @SerializedName("0")
    UNKNOWN(0),
    @SerializedName("1")
    BUSSTOP(1, "Bus Stop"),
    @SerializedName("2")
    TUBESTATION(2, "Tube Station"),
    @SerializedName("3")
    DLRSTATION(3, "DLR Station"),
    @SerializedName("4")
    OVERGROUNDSTATION(4, "London Overground Station"),
    @SerializedName("5")
    TFLRAILSTATION(5, "TfL Rail Station"),
    @SerializedName("6")
    NATIONALRAILSTATION(6, "National Rail Station"),
    @SerializedName("7")
    RIVERPIER(7, "River Pier"),
    @SerializedName("8")
    TRAMSTOP(8, "Tram Stop"),
    @SerializedName("9")
    CYCLEHIRE(9, "Cycle Hire Docking Station"),
    @SerializedName("10")
    COACH(10, "Coach Station"),
    @SerializedName("11")
    CABLECAR(11, "Cable Car Terminus"),
    @SerializedName("21")
    JAMCAM(21, "Jam Cam"),
    @SerializedName("30")
    ROUTE(30),
    @SerializedName("100")
    WALK(100),
    @SerializedName("99")
    MARKER(99),
    @SerializedName("101")
    BUS(101),
    @SerializedName("109")
    CYCLE(109),
    @SerializedName("999")
    JPPLACE(999),
    @SerializedName("1000")
    GPLACE(1000),
    @SerializedName("1001")
    PLACE(1001, "Place"),
    @SerializedName("1002")
    ORIGIN(1002),
    @SerializedName("1003")
    DESTINATION(1003),
    @SerializedName("1004")
    VIA(1004),
    @SerializedName("1005")
    JPINSTRUCTION(1005);

    private int numVal;
    private String name;
    public static final List<DBPointType> trackerType = Arrays.asList(BUSSTOP, TUBESTATION, OVERGROUNDSTATION, NATIONALRAILSTATION, TFLRAILSTATION, TRAMSTOP);
    /**
     * Lookup table from numVal to constant, used by getType.
     */
    private static final SparseArray<DBPointType> map = new SparseArray<>();

    static {
        // Codes are not all ascending (MARKER 99 follows WALK 100); SparseArray.append still
        // stores such a key in order, it just loses its fast path.
        for (DBPointType p : DBPointType.values())
            map.append(p.numVal, p);
    }

    DBPointType(int numVal) {
        this(numVal, null);
    }

    DBPointType(int numVal, String name) {
        this.numVal = numVal;
        this.name = name;
    }

    /**
     * Returns the declared identifier, e.g. "BUSSTOP", since toString is overridden below.
     */
    public String getValue() {
        return super.toString();
    }
    public int getNumVal() {
        return numVal;
    }

    /**
     * Any mode other than these three, e.g. "dlr", gives UNKNOWN; a null mode throws
     * NullPointerException from the String switch.
     */
    public static DBPointType getByMode(String mode) {
        switch (mode) {
            case "bus":
                return BUSSTOP;
            case "train":
                return NATIONALRAILSTATION;
            case "tube":
                return TUBESTATION;
        }
        return UNKNOWN;
    }

    /**
     * Returns null for a code with no constant, e.g. 12.
     */
    public static DBPointType getType(int numVal) {
        return map.get(numVal);
    }

    public boolean hasNaptan() {
        switch (this) {
            case BUSSTOP:
            case DLRSTATION:
            case NATIONALRAILSTATION:
            case OVERGROUNDSTATION:
            case RIVERPIER:
            case TFLRAILSTATION:
            case TRAMSTOP:
            case TUBESTATION:
                return true;
            default:
                return false;
        }
    }

    /**
     * Null for constants built with the one-argument constructor, e.g. GPS or ROUTE.
     */
    @Override
    public String toString() {
        return name;
    }
}
