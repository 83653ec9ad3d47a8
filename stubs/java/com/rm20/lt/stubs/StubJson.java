/*
 * Stand-in response shapes for the server answers whose app classes carry a DBPoint/DBPointType
 * (TLookupResult, TJourneyResponse, TVehicle): same JSON field names, with point types written as
 * their code strings ("1", "2", ...), as the app's Gson reads DBPointType. DBPointType cannot be
 * initialised outside Robolectric (android.util.SparseArray), so these mirrors keep StubServer
 * runnable on a plain JVM.
 */
package com.rm20.lt.stubs;

import com.google.android.gms.maps.model.LatLng;
import com.rm20.lt.interop.TJourneyResponse;
import com.rm20.lt.interop.TStatusEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        public Leg[] legs;
        public LatLng[] polyline;
        public Mode[] modes;
    }

    /** Shape of TJourneyResponse.TJourneyMode. */
    public static class Mode {
        public String id;
    }

    /** Shape of TJourneyResponse.TJourneyLeg (options are the app's own class). */
    public static class Leg {
        public String mode;
        public int duration;
        public String summary;
        public String detailed;
        public long departAt;
        public long arriveAt;
        public StopPoint origin;
        public StopPoint destination;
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
}
