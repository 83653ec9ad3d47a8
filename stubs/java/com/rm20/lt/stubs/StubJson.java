/*
 * Stand-in response shapes for the server answers whose app classes carry a DBPoint/DBPointType
 * (TLookupResult, TJourneyResponse, TVehicle): same JSON field names, with point types written as
 * their code strings ("1", "2", ...), as the app's Gson reads DBPointType. DBPointType cannot be
 * initialised outside Robolectric (android.util.SparseArray), so these mirrors keep StubServer
 * runnable on a plain JVM. mirrorMismatches() checks the names against the app classes.
 */
package com.rm20.lt.stubs;

import com.google.android.gms.maps.model.LatLng;
import com.rm20.lt.interop.TJourneyResponse;
import com.rm20.lt.interop.TStatusEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StubJson {

    private StubJson() {
    }

    /** Shape of database.entities.DBPoint (PointBase fields + the DBPoint fields the app reads). */
    public static class Point {
        public String naptanId;
        public String name;
        public String type;
        public String indicator;
        public String direction;
        public double latitude;
        public double longitude;
        public String lines;
        public String towards;
        public String pointCode;
        public String trackerCode;
        public String groupId;
        public String zones;
        public String jpReference;
        public String destination;
    }

    /** Shape of interop.TLookupResult. */
    public static class LookupResult {
        public List<Point> results = new ArrayList<>();
        public String provider;
    }

    /** Shape of interop.TPredictions.Stop. */
    public static class Stop {
        public long due = -1;
        public int sequence = -1;
        public boolean isHere;
        public boolean cancelled;
        public String platform;
        public String platformActual;
        public String exitSide;
        public String stop;
        public String stopId;
        public String lines;
    }

    /** Shape of interop.TVehicle.TRun. */
    public static class Run {
        public String run;
        public String destination;
        public LinkedHashMap<String, Long> timings;
        public LinkedHashMap<String, Stop> stops;
        public String destinationNaptanId;
        public String lineId;
        public String lineName;
    }

    /** Shape of interop.TVehicle. */
    public static class Vehicle {
        public String mode;
        public String lineId;
        public String type;
        public String provider;
        public String vehicleId;
        public String lineName;
        public String trackingId;
        public long updated;
        public List<Run> runs;
        public TStatusEntry alert;
    }

    /** Shape of interop.TJourneyResponse. */
    public static class JourneyResponse {
        public List<Journey> journeys;
        public String title;
        public List<String> errors;
        public int type;
        public Map<String, List<Point>> disambiguation;
    }

    /** Shape of interop.TJourneyResponse.TJourney. */
    public static class Journey {
        public long arrive;
        public long depart;
        public int duration;
        public int walkingDuration;
        public String[] naptanIds;
        public Fare fare;
        public Leg[] legs;
        public LatLng[] polyline;
        public Mode[] modes;
    }

    /** Shape of TJourney.TJourneyFare. */
    public static class Fare {
        public double fare;
    }

    /** Shape of TJourneyResponse.TJourneyMode. */
    public static class Mode {
        public String id;
        public String[] options;
    }

    /** Shape of TJourneyResponse.TJourneyLeg (steps and options are the app's own classes). */
    public static class Leg {
        public String mode;
        public int duration;
        public String summary;
        public String detailed;
        public long departAt;
        public long arriveAt;
        public StopPoint origin;
        public StopPoint destination;
        public TJourneyResponse.TJourneyStep[] steps;
        public TJourneyResponse.TJourneyOption[] options;
    }

    /** Shape of TJourneyResponse.TStopPoint (PointBase + platform, coordinate). */
    public static class StopPoint {
        public String naptanId;
        public String name;
        public String type;
        public String indicator;
        public String direction;
        public String platform;
        public LatLng coordinate;
    }

    private static final String[][] MIRRORS = {
            {"com.rm20.lt.stubs.StubJson$Point", "com.rm20.lt.database.entities.DBPoint"},
            {"com.rm20.lt.stubs.StubJson$LookupResult", "com.rm20.lt.interop.TLookupResult"},
            {"com.rm20.lt.stubs.StubJson$Stop", "com.rm20.lt.interop.TPredictions$Stop"},
            {"com.rm20.lt.stubs.StubJson$Run", "com.rm20.lt.interop.TVehicle$TRun"},
            {"com.rm20.lt.stubs.StubJson$Vehicle", "com.rm20.lt.interop.TVehicle"},
            {"com.rm20.lt.stubs.StubJson$JourneyResponse", "com.rm20.lt.interop.TJourneyResponse"},
            {"com.rm20.lt.stubs.StubJson$Journey", "com.rm20.lt.interop.TJourneyResponse$TJourney"},
            {"com.rm20.lt.stubs.StubJson$Fare", "com.rm20.lt.interop.TJourneyResponse$TJourney$TJourneyFare"},
            {"com.rm20.lt.stubs.StubJson$Mode", "com.rm20.lt.interop.TJourneyResponse$TJourneyMode"},
            {"com.rm20.lt.stubs.StubJson$Leg", "com.rm20.lt.interop.TJourneyResponse$TJourneyLeg"},
            {"com.rm20.lt.stubs.StubJson$StopPoint", "com.rm20.lt.interop.TJourneyResponse$TStopPoint"},
    };

    /**
     * Field names of each mirror that the app class does not have (for tests). Loads the app
     * classes without initialising them.
     */
    public static List<String> mirrorMismatches() {
        List<String> out = new ArrayList<>();
        ClassLoader cl = StubJson.class.getClassLoader();
        for (String[] pair : MIRRORS) {
            try {
                Set<String> mine = jsonFields(Class.forName(pair[0], false, cl));
                Set<String> theirs = jsonFields(Class.forName(pair[1], false, cl));
                for (String f : mine)
                    if (!theirs.contains(f)) out.add(pair[1] + " has no field " + f);
            } catch (Throwable t) {
                out.add(pair[1] + ": " + t);
            }
        }
        return out;
    }

    private static Set<String> jsonFields(Class<?> c) {
        Set<String> names = new LinkedHashSet<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                names.add(f.getName());
            }
        return names;
    }
}
