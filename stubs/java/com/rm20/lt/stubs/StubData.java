/*
 * Stand-in for the transport data held by the app's own server: reads stubs/data/transport.json
 * (made-up test data) and derives timetables from it. Shared by StubServer and StubDatabase.
 * Plain Java + Gson only, so it loads on a plain JVM as well as inside Robolectric.
 */
package com.rm20.lt.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubData {

    /** Path of the data file relative to the project directory (Maven's basedir). */
    public static final String DATA_PATH = "stubs/data/transport.json";

    // ---- JSON model (field names follow stubs/data/transport.json) ----

    public static class Stop {
        public String naptanId;
        public String name;
        /** DBPointType numeric code: 1 bus stop, 2 tube, 3 DLR, 4 overground, 6 rail, 7 pier, 9 cycle hire, 21 jam cam. */
        public int type;
        public double lat;
        public double lng;
        public String indicator;
        public String direction;
        public String towards;
        public String pointCode;
        public String trackerCode;
        public String groupId;
        public String icsCode;
        public String zones;
        public String destination;
        /** Line ids (tube/rail) or route numbers (bus, river) calling here. */
        public List<String> lines;
        // Cycle hire docks only
        public Integer capacity;
        public Integer bikes;
        public Integer spaces;
        public Boolean locked;

        public String linesCsv() {
            return lines == null || lines.isEmpty() ? null : String.join(",", lines);
        }

        /** Stops a journey can board or alight at (not docks, jam cams, or markers). */
        public boolean isBoardable() {
            return type >= 1 && type <= 11 && type != 9;
        }

        /** The dock key: the naptanId without its BikePoints_ prefix. */
        public String dockKey() {
            return naptanId.startsWith("BikePoints_") ? naptanId.substring("BikePoints_".length()) : naptanId;
        }
    }

    public static class Line {
        public String id;
        public int sort;
        public int type;
        public String mode;
        public String name;
        public String nameShort;
        public String colourBG;
        public String colourFG;
        public boolean isRouted;
    }

    public static class Direction {
        public String name;
        public String towards;
        public String destination;
        public String platform;
        public String exitSide;
        public List<String> stops;
        public List<double[]> shape;

        transient Route route;
        transient int index;
        transient List<Stop> stopList;
        /** Seconds from the trip's departure at the first stop to its arrival at each stop. */
        transient long[] offsets;

        public Route route() { return route; }
        public int index() { return index; }
        public int size() { return stopList.size(); }
        public Stop stop(int i) { return stopList.get(i); }
        public List<Stop> stopList() { return stopList; }
        public Stop first() { return stopList.get(0); }
        public Stop last() { return stopList.get(stopList.size() - 1); }

        public int indexOf(String naptanId) {
            for (int i = 0; i < stopList.size(); i++)
                if (stopList.get(i).naptanId.equals(naptanId)) return i;
            return -1;
        }

        public long headwayMs() { return route.interval * 60_000L; }

        /** Departure of trip k from the first stop: a fixed phase plus k headways. */
        public long departure(long k) {
            long phase = Math.floorMod(route.id.hashCode(), route.interval) * 60_000L + index * (headwayMs() / 2);
            return phase + k * headwayMs();
        }

        /** Arrival of trip k at stop i (epoch ms). */
        public long at(long k, int i) { return departure(k) + offsets[i] * 1000L; }

        /** The first trip reaching stop i at or after time t. */
        public long firstTripAtOrAfter(int i, long t) {
            return -Math.floorDiv(-(t - departure(0) - offsets[i] * 1000L), headwayMs());
        }

        /** The last trip reaching stop i at or before time t. */
        public long lastTripAtOrBefore(int i, long t) {
            return Math.floorDiv(t - departure(0) - offsets[i] * 1000L, headwayMs());
        }

        /** Display destination (may lie beyond the stops in the data). */
        public String destinationName() {
            return destination != null ? destination : last().name;
        }

        public String displayName() {
            return name != null ? name : first().name + " to " + last().name;
        }

        public List<double[]> shapePoints() {
            if (shape != null && shape.size() >= 2) return shape;
            List<double[]> out = new ArrayList<>();
            for (Stop s : stopList) out.add(new double[]{s.lat, s.lng});
            return out;
        }
    }

    public static class Route {
        public String gid;
        public String id;
        /** Line id used in stops' lines, statuses and alerts; the route id if absent. */
        public String line;
        public String mode;
        public String name;
        public String operator;
        /** "Regular" or "Night". */
        public String type;
        public int sort;
        /** Minutes between trips in each direction. */
        public int interval;
        public List<String> fleet;
        public List<Direction> directions;

        public String lineId() { return line != null ? line : id; }

        public boolean isBusLike() { return "bus".equals(mode) || "river-bus".equals(mode); }

        /** Name shown for a vehicle's line: the route number for buses, else the line name. */
        public String displayLine(StubData data) {
            if ("bus".equals(mode) || "river-bus".equals(mode)) return id;
            if (operator != null) return operator;
            Line l = data.line(lineId());
            return l != null ? l.name : name;
        }

        public String fullName(StubData data) {
            switch (mode) {
                case "bus": return "Route " + id;
                case "river-bus": return "River Bus " + id;
                case "tube": return displayLine(data) + " line";
                default: return displayLine(data);
            }
        }
    }

    public static class LineStatus {
        public String line;
        public String mode;
        public String status;
        public String appearance;
        public int severity;
        public String description;
        public String additionalInformation;
        /** Relative to the server start; null means open-ended. */
        public Integer fromMinutes;
        public Integer toMinutes;
        /** Planned weekend work: shown by /ServiceStatus/weekend only. */
        public boolean weekend;
    }

    public static class StopAlert {
        public String naptanId;
        /** information|warning|urgent|black|closed */
        public String level;
        public String title;
        public String description;
        public Integer fromMinutes;
        public Integer toMinutes;
    }

    public static class StatusMessage {
        public String reference;
        public String message;
        public int severityLevel;
        public List<String> affectedServices;
        public int publishedMinutesAgo;
        public int validForMinutes;
    }

    public static class Place {
        public String id;
        public String name;
        public String kind;
        public double lat;
        public double lng;
    }

    public static class Config {
        public long version;
        public String jamCamBaseUri;
        public List<String> enabledFeatures;
        public List<String> quarantinedFeatures;
    }

    public String version;
    public String publicVersion;
    public String provider;
    public Config config;
    public List<Line> lines;
    public List<Stop> stops;
    public List<Route> routes;
    public List<LineStatus> lineStatuses;
    public List<StopAlert> stopAlerts;
    public StatusMessage statusMessage;
    public List<Place> places;

    // ---- indexes ----
    private transient Map<String, Stop> stopsById;
    private transient Map<String, Line> linesById;
    private transient Map<String, List<Direction>> directionsByStop;

    private static volatile StubData cached;

    /** The default data file, loaded once. */
    public static StubData load() {
        StubData d = cached;
        if (d == null) {
            synchronized (StubData.class) {
                if (cached == null) cached = load(locateDataFile());
                d = cached;
            }
        }
        return d;
    }

    public static StubData load(File file) {
        try {
            return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read stub data " + file, e);
        }
    }

    public static StubData parse(String json) {
        Gson gson = new GsonBuilder().create();
        StubData d = gson.fromJson(json, StubData.class);
        d.index();
        return d;
    }

    /** stubs/data/transport.json under the working directory (Maven's basedir) or one of its parents. */
    public static File locateDataFile() {
        File dir = new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            File f = new File(d, DATA_PATH);
            if (f.isFile()) return f;
        }
        throw new IllegalStateException("Stub data not found: run from the project directory");
    }

    private void index() {
        if (lines == null) lines = new ArrayList<>();
        if (stops == null) stops = new ArrayList<>();
        if (routes == null) routes = new ArrayList<>();
        if (lineStatuses == null) lineStatuses = new ArrayList<>();
        if (stopAlerts == null) stopAlerts = new ArrayList<>();
        if (places == null) places = new ArrayList<>();
        stopsById = new LinkedHashMap<>();
        for (Stop s : stops) {
            if (stopsById.put(s.naptanId, s) != null)
                throw new IllegalStateException("Duplicate stop " + s.naptanId);
        }
        linesById = new LinkedHashMap<>();
        for (Line l : lines) linesById.put(l.id, l);
        directionsByStop = new LinkedHashMap<>();
        for (Route r : routes) {
            if (r.interval <= 0) throw new IllegalStateException("Route " + r.id + " needs an interval");
            if (r.type == null) r.type = "Regular";
            for (int di = 0; di < r.directions.size(); di++) {
                Direction d = r.directions.get(di);
                d.route = r;
                d.index = di;
                d.stopList = new ArrayList<>();
                for (String id : d.stops) {
                    Stop s = stopsById.get(id);
                    if (s == null) throw new IllegalStateException("Route " + r.id + " calls at unknown stop " + id);
                    if (s.lines == null || !s.lines.contains(r.lineId()))
                        throw new IllegalStateException("Stop " + id + " does not list line " + r.lineId());
                    d.stopList.add(s);
                    directionsByStop.computeIfAbsent(id, k -> new ArrayList<>()).add(d);
                }
                if (d.stopList.size() < 2) throw new IllegalStateException("Route " + r.id + " direction " + di + " has < 2 stops");
                d.offsets = computeOffsets(r.mode, d.stopList);
            }
        }
    }

    // ---- look-ups ----

    public Stop stop(String naptanId) {
        if (naptanId == null) return null;
        Stop s = stopsById.get(naptanId);
        if (s != null) return s;
        for (Stop x : stops) if (x.naptanId.equalsIgnoreCase(naptanId)) return x;
        return null;
    }

    public Line line(String id) { return id == null ? null : linesById.get(id); }

    /** The line styling a route: its own line, else the line of its mode (bus, river-bus). */
    public Line lineFor(Route r) {
        Line l = linesById.get(r.lineId());
        return l != null ? l : linesById.get(r.mode);
    }

    /** Route by id or line id; the mode breaks ties. */
    public Route route(String id, String mode) {
        if (id == null) return null;
        Route any = null;
        for (Route r : routes) {
            if (r.id.equalsIgnoreCase(id) || r.lineId().equalsIgnoreCase(id)) {
                if (mode == null || mode.isEmpty() || r.mode.equalsIgnoreCase(mode)) return r;
                if (any == null) any = r;
            }
        }
        return any;
    }

    /** Directions (of any route) that call at the stop. */
    public List<Direction> directionsAt(String naptanId) {
        List<Direction> l = directionsByStop.get(naptanId);
        return l == null ? Collections.emptyList() : l;
    }

    public Place place(String id) {
        if (id == null) return null;
        for (Place p : places) if (p.id.equalsIgnoreCase(id)) return p;
        return null;
    }

    // ---- geometry and timing ----

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000d;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double distance(Stop a, Stop b) { return distance(a.lat, a.lng, b.lat, b.lng); }

    /** Average speed (m/s) between stops, and dwell (s) at each stop, per mode. */
    private static long[] computeOffsets(String mode, List<Stop> stops) {
        double speed, detour;
        int dwell;
        switch (mode) {
            case "bus": speed = 4.0; dwell = 20; detour = 1.25; break;
            case "tube": speed = 9.0; dwell = 35; detour = 1.1; break;
            case "dlr": speed = 8.0; dwell = 30; detour = 1.1; break;
            case "overground": speed = 10.0; dwell = 40; detour = 1.1; break;
            case "national-rail": speed = 14.0; dwell = 60; detour = 1.1; break;
            case "river-bus": speed = 6.5; dwell = 60; detour = 1.15; break;
            default: speed = 6.0; dwell = 30; detour = 1.2; break;
        }
        long[] out = new long[stops.size()];
        long t = 0;
        for (int i = 1; i < stops.size(); i++) {
            double m = distance(stops.get(i - 1), stops.get(i)) * detour;
            t += Math.max(60, Math.round(m / speed) + dwell);
            out[i] = t;
        }
        return out;
    }

    /** Walking time in seconds for a straight-line distance (20% detour at 1.33 m/s by default). */
    public static int walkSeconds(double metres, double speed) {
        return (int) Math.ceil(metres * 1.2 / speed);
    }
}
