/*
 * Describes a journey planning query: origin, destination and via points, a date and time, a
 * preference and travel modes. The time sits in a Calendar that setDate, setTime and getWhen
 * create on first use and clearTime drops, so the next read gives the current time. A null or
 * empty mode list means every mode is active, a rule both isModeActive and toggleMode rely on.
 * JPLocation builds endpoints from stored points, coordinates, text or the device location, and
 * Request pairs a query with accessibility options.
 */
package com.rm20.lt.interop;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBPointType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TJourneyRequest implements Cloneable {

    public String id;
    public String name;

    public JPLocation origin;
    public JPLocation destination;
    public JPLocation via;
    public String whenAt;
    /**
     * Null after clearTime, or before any of setDate, setTime or getWhen has run.
     */
    private Calendar when;
    public String journeyPreference;

    public List<String> modes;

    /**
     * The month uses Calendar's zero-based numbering, so March is 2. Time-of-day fields are left
     * as they were, which on a fresh Calendar means the current time; setTime likewise leaves
     * seconds and milliseconds at their creation values.
     */
    public void setDate(int day, int month, int year) {
        if (when == null)
            when = Calendar.getInstance();
        when.set(Calendar.YEAR, year);
        when.set(Calendar.MONTH, month);
        when.set(Calendar.DAY_OF_MONTH, day);
    }

    public void setTime(int hour, int minute) {
        if (when == null)
            when = Calendar.getInstance();
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
    }

    /**
     * Never returns null: after clearTime it creates a Calendar at the current instant and keeps
     * it.
     */
    public Calendar getWhen() {
        if (when == null) when = Calendar.getInstance();
        return when;
    }

    public void clearTime() {
        when = null;
    }

    public void setWhen(Calendar when) {
        this.when = when;
    }

    /**
     * A null or empty list counts as every mode being active.
     */
    public boolean isModeActive(String mode) {
        return modes==null || modes.isEmpty() || modes.contains(mode);
    }

    /**
     * Returns the mode's state after the call. With an empty list, toggling adds the mode, so it
     * becomes the only active one and true is returned. With [bus, tube], toggling bus removes it
     * and returns false.
     */
    public boolean toggleMode(String mode) {
        boolean active = isModeActive(mode);

        if (modes == null) modes = new ArrayList<>();

        // Removing the last mode empties the list, which counts as all modes active, so toggling
        // bus off [bus] returns true.
        if (active && modes.contains(mode)) modes.remove(mode);
        else modes.add(mode);

        return isModeActive(mode);
    }

    /**
     * Copies the mode list and Calendar, so changes to the copy leave this request alone. Origin,
     * destination and via stay shared with the original.
     */
    @Override
    public TJourneyRequest clone() {
        try {
            TJourneyRequest copy = (TJourneyRequest) super.clone();
            if (modes != null) copy.modes = new ArrayList<>(modes);
            if (when != null) copy.when = (Calendar) when.clone();
            return copy;
        } catch (Exception e) {
            Logger.logError("TJourneyRequest.clone", e);
        }
        // If cloning fails, this same instance comes back, so the caller and the original share
        // state.
        return this;
    }

    public String getDescription() {
        // For example, an origin named Bank and a null destination give "Bank to Unknown".
        return ((origin == null || TextUtils.isEmpty(origin.name)) ? "Unknown" : origin.name) + " to " + ((destination == null || TextUtils.isEmpty(destination.name)) ? "Unknown" : destination.name);
    }

    public static class JPLocation {
        public String name;
        public String id;
        public String location;
        @Expose(deserialize = false) public String locationActual;
        public boolean isGPS;
        public boolean isLocked;

        public JPLocation() {

        }

        /**
         * GPS points set isGPS and leave location null. Other points use jpReference, or "lat,lng"
         * when that is empty. The point's direction becomes id, and the result is always locked.
         */
        public JPLocation(DBPoint point) {
            name = point.getName();
            if (point.type == DBPointType.GPS) isGPS = true;
            else {
                location = !TextUtils.isEmpty(point.jpReference) ? point.jpReference : (point.latitude + "," + point.longitude);
            }
            id = point.direction;
            isLocked = true;
        }

        public JPLocation(String location) {
            name = location;
            this.location = location;
        }

        /**
         * Coordinates become a "lat,lng" string, and the location is locked.
         */
        public JPLocation(String name, LatLng latlng) {
            this(name, latlng.latitude + "," + latlng.longitude, true);
        }

        public JPLocation(String name, String location) {
            this(name, location, false);
        }

        public JPLocation(String name, String location, boolean isLocked) {
            this.name = name;
            // An empty location falls back to the name, so ("Home", "") gives location Home.
            this.location = TextUtils.isEmpty(location) ? name : location;
            this.isLocked = isLocked;
        }

        public static JPLocation getGPS() {
            // Through that fallback, location here also becomes "My Location".
            JPLocation loc = new JPLocation("My Location", "");
            loc.isGPS = true;
            loc.isLocked = true;
            return loc;
        }

        /**
         * Does nothing for non-GPS entries or a null fix.
         */
        public void setGPSIfNeeded(Location gps) {
            if (isGPS && gps != null) locationActual = gps.getLatitude() + "," + gps.getLongitude();
        }
    }

    public boolean usesGPS() {
        return (origin != null && origin.isGPS) || (destination != null && destination.isGPS) || (via != null && via.isGPS);
    }

    public static class Request {
        public TJourneyRequest request;
        public JPAccessibilityOptions options;

        public Request(TJourneyRequest request) {
            this.request = request;
            // Options are read from preferences once, when the Request is built.
            options = LTApp.preferences.getJPAccessibilityOptions();
        }
    }

    public static class JPAccessibilityOptions {
        public String cyclePreference;
        public String bikeProficiency;
        public String walkingSpeed;
        public int maxWalkingMinutes;
        public int maxTransferMinutes;
        public List<String> restrictions;
    }

}
