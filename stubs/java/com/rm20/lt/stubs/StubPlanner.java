/*
 * Stand-in for the server's journey planner (POST /v1/plan): resolves origin, destination and via,
 * then offers, for each route, its best direct ride between stops within walking distance of both
 * ends (with the walks to and from them), timed by the timetables StubData derives, and a walk
 * when the ends are close. A via joins two such halves. Answers with the errors or disambiguation
 * shapes the app expects when a place is unknown or ambiguous.
 */
package com.rm20.lt.stubs;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rm20.lt.interop.TJourneyResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class StubPlanner {

    /** The longest walk (metres) to or from a stop, and between ends close enough to walk. */
    static final int WALK_M = 1200;

    private final StubData data;

    StubPlanner(StubData data) {
        this.data = data;
    }

    /** The request's options: walking speed (m/s), longest walk (s) and the modes allowed. */
    static final class Options {
        double walkSpeed = 1.33;
        int maxWalkSeconds = Integer.MAX_VALUE;
        final Set<String> modes = new HashSet<>();

        boolean modeAllowed(String mode) {
            return modes.isEmpty() || modes.contains(mode);
        }
    }

    /** A resolved place: its name, where it is, and the stop it is, if it is one. */
    static final class Endpoint {
        String name;
        double lat, lng;
        StubData.Stop stop;
    }

    /** One journey: its legs and the path they follow. */
    static final class Plan {
        final List<StubJson.Leg> legs = new ArrayList<>();
        final List<LatLng> line = new ArrayList<>();

        long depart() { return legs.get(0).departAt; }

        long arrive() { return legs.get(legs.size() - 1).arriveAt; }
    }

    @SuppressWarnings("unchecked")
    StubJson.JourneyResponse plan(JsonObject body, long now) {
        JsonObject req = obj(body, "request"), opts = obj(body, "options");
        Options o = new Options();
        String speed = str(opts, "walkingSpeed");
        if ("slow".equals(speed)) o.walkSpeed = 1.0;
        if ("fast".equals(speed)) o.walkSpeed = 1.6;
        long maxWalk = num(opts, "maxWalkingMinutes");
        if (maxWalk > 0) o.maxWalkSeconds = (int) maxWalk * 60;
        JsonElement modes = req.get("modes");
        if (modes != null && modes.isJsonArray())
            for (JsonElement e : modes.getAsJsonArray()) o.modes.add(e.getAsString());
        String whenAt = str(req, "whenAt");
        boolean arriveBy = "Arrive by".equals(whenAt);
        long when = whenAt == null || whenAt.equals("Now") ? now : num(req, "when");

        StubJson.JourneyResponse resp = new StubJson.JourneyResponse();
        List<String> errors = new ArrayList<>();
        Map<String, List<StubJson.Point>> choices = new LinkedHashMap<>();
        Map<String, Endpoint> ends = new HashMap<>();
        for (String field : new String[]{"origin", "destination", "via"}) {
            JsonObject loc = obj(req, field);
            String text = loc == null ? null : str(loc, bool(loc, "isGPS") ? "locationActual" : "location");
            if (isBlank(text) && loc != null) text = str(loc, "name");
            if (isBlank(text) && field.equals("via")) continue;
            Object found = isBlank(text) ? null : resolve(text.trim(), str(loc, "name"));
            if (found == null) errors.add(field);
            else if (found instanceof Endpoint) ends.put(field, (Endpoint) found);
            else choices.put(field, (List<StubJson.Point>) found);
        }
        if (!errors.isEmpty()) {
            resp.errors = errors;
            return resp;
        }
        if (!choices.isEmpty()) {
            resp.type = 1;
            resp.disambiguation = choices;
            return resp;
        }

        Endpoint from = ends.get("origin"), via = ends.get("via"), to = ends.get("destination");
        List<Plan> plans = new ArrayList<>();
        if (via == null) plans = journeys(from, to, o, when, arriveBy);
        else if (!arriveBy)
            for (Plan a : journeys(from, via, o, when, false)) {
                List<Plan> b = journeys(via, to, o, a.arrive(), false);
                if (!b.isEmpty()) plans.add(join(a, b.get(0)));
            }
        else
            for (Plan b : journeys(via, to, o, when, true)) {
                List<Plan> a = journeys(from, via, o, b.depart(), true);
                if (!a.isEmpty()) plans.add(join(a.get(0), b));
            }
        resp.title = plans.isEmpty() ? "No journeys found from " + from.name + " to " + to.name : from.name + " to " + to.name;
        resp.journeys = new ArrayList<>();
        for (Plan p : plans) resp.journeys.add(journey(p));
        return resp;
    }

    // ------------------------------------------------------------------ resolving places

    /**
     * A naptanId, an icsCode, "lat,lng", a place id or typed text: its Endpoint, the choices (a
     * List) when typed text names several stops or places, or null when nothing matches.
     */
    private Object resolve(String text, String name) {
        String label = isBlank(name) ? null : name;
        StubData.Stop stop = data.stop(text);
        for (StubData.Stop s : data.stops) if (stop == null && text.equals(s.icsCode)) stop = s;
        if (stop != null) return endpoint(label != null ? label : stop.name, stop.lat, stop.lng, stop);
        double[] ll = parseLatLng(text);
        if (ll != null) return endpoint(label != null ? label : text, ll[0], ll[1], null);
        StubData.Place place = data.place(text);
        if (place != null) return endpoint(label != null ? label : place.name, place.lat, place.lng, null);

        String q = normalise(text);
        List<StubJson.Point> matches = new ArrayList<>(), exact = new ArrayList<>();
        List<StubJson.Point> all = new ArrayList<>();
        for (StubData.Stop s : data.stops) if (s.isBoardable()) all.add(point(s));
        for (StubData.Place p : data.places) all.add(placePoint(p));
        for (StubJson.Point p : all) {
            if (normalise(p.name).contains(q)) matches.add(p);
            if (normalise(p.name).equals(q)) exact.add(p);
        }
        if (exact.size() == 1) matches = exact;
        if (matches.size() != 1) return matches.isEmpty() ? null : matches;
        StubJson.Point p = matches.get(0);
        return endpoint(p.name, p.latitude, p.longitude, data.stop(p.naptanId));
    }

    private static Endpoint endpoint(String name, double lat, double lng, StubData.Stop stop) {
        Endpoint e = new Endpoint();
        e.name = name;
        e.lat = lat;
        e.lng = lng;
        e.stop = stop;
        return e;
    }

    static String normalise(String s) {
        if (s == null) return "";
        String t = s.toLowerCase(Locale.ROOT).replace("'", "").replace("\u2019", "");
        t = t.replaceAll("[^a-z0-9&]+", " ").trim();
        return t;
    }

    static StubJson.Point point(StubData.Stop s) {
        StubJson.Point p = new StubJson.Point();
        p.naptanId = s.naptanId;
        p.name = s.name;
        p.type = String.valueOf(s.type);
        p.indicator = s.type == 9 && s.capacity != null ? String.valueOf(s.capacity) : s.indicator;
        p.direction = s.direction;
        p.latitude = s.lat;
        p.longitude = s.lng;
        p.lines = s.linesCsv();
        p.towards = s.towards;
        p.pointCode = s.pointCode;
        p.trackerCode = s.type == 9 ? s.dockKey() : s.trackerCode;
        p.groupId = s.groupId;
        p.zones = s.zones;
        p.destination = s.destination;
        p.jpReference = s.icsCode != null ? s.icsCode : s.naptanId;
        return p;
    }

    static StubJson.Point placePoint(StubData.Place pl) {
        StubJson.Point p = new StubJson.Point();
        p.naptanId = pl.id;
        p.name = pl.name;
        p.type = "1001";
        p.indicator = pl.kind;
        p.latitude = pl.lat;
        p.longitude = pl.lng;
        p.jpReference = pl.id;
        return p;
    }

    // ------------------------------------------------------------------ planning

    /** Boardable stops within walking distance of e, with the seconds it takes to walk there. */
    private Map<StubData.Stop, Integer> near(Endpoint e, Options o) {
        Map<StubData.Stop, Integer> out = new HashMap<>();
        for (StubData.Stop s : data.stops) {
            double m = StubData.distance(e.lat, e.lng, s.lat, s.lng);
            int walkS = StubData.walkSeconds(m, o.walkSpeed);
            if (s.isBoardable() && m <= WALK_M && walkS <= o.maxWalkSeconds) out.put(s, walkS);
        }
        return out;
    }

    /**
     * A walk when the ends are close, and for each route its best direct ride between stops near
     * each end: the earliest to arrive, or with arriveBy the latest to leave. Leaves at time, or
     * arrives by it.
     */
    List<Plan> journeys(Endpoint from, Endpoint to, Options o, long time, boolean arriveBy) {
        List<Plan> out = new ArrayList<>();
        double apart = StubData.distance(from.lat, from.lng, to.lat, to.lng);
        int walkS = StubData.walkSeconds(apart, o.walkSpeed);
        if (o.modeAllowed("walking") && apart <= WALK_M && walkS <= o.maxWalkSeconds) {
            Plan p = new Plan();
            walk(p, place(from), place(to), arriveBy ? time - walkS * 1000L : time, walkS);
            out.add(p);
        }
        Map<StubData.Stop, Integer> starts = near(from, o), stops = near(to, o);
        for (StubData.Route r : data.routes) {
            if (!o.modeAllowed(r.mode)) continue;
            Plan best = null;
            for (StubData.Direction d : r.directions)
                for (int i = 0; i < d.size(); i++)
                    for (int j = i + 1; j < d.size() && starts.containsKey(d.stop(i)); j++) {
                        Integer accessS = starts.get(d.stop(i)), egressS = stops.get(d.stop(j));
                        if (egressS == null) continue;
                        long trip = arriveBy ? d.lastTripAtOrBefore(j, time - egressS * 1000L)
                                : d.firstTripAtOrAfter(i, time + accessS * 1000L);
                        Plan p = ride(place(from), place(to), d, i, j, trip, accessS, egressS);
                        if (best == null || (arriveBy ? p.depart() > best.depart() : p.arrive() < best.arrive())) best = p;
                    }
            if (best != null) out.add(best);
        }
        out.sort(arriveBy ? Comparator.comparingLong((Plan p) -> -p.depart()) : Comparator.comparingLong(Plan::arrive));
        return out;
    }

    /** Walk (accessS) to stop i of d, ride the trip to stop j, walk on (egressS). */
    private Plan ride(StubJson.StopPoint start, StubJson.StopPoint end, StubData.Direction d, int i, int j, long trip, int accessS, int egressS) {
        Plan p = new Plan();
        StubData.Route route = d.route();
        StubData.Stop board = d.stop(i), alight = d.stop(j);
        long depart = d.at(trip, i), arrive = d.at(trip, j);
        if (accessS > 0) walk(p, start, stopPoint(board), depart - accessS * 1000L, accessS);

        StubJson.Leg l = leg(route.mode, stopPoint(board), stopPoint(alight), depart, arrive);
        l.origin.platform = d.platform;
        String service = "bus".equals(route.mode) ? "Bus " + route.id : route.fullName(data);
        l.summary = service + " to " + alight.name;
        l.detailed = service + " towards " + d.towards + ", " + (j - i) + (j - i == 1 ? " stop" : " stops") + " to " + alight.name;
        TJourneyResponse.TJourneyOption option = new TJourneyResponse.TJourneyOption();
        option.id = route.lineId();
        option.name = route.displayLine(data);
        option.towards = new String[]{d.towards};
        l.options = new TJourneyResponse.TJourneyOption[]{option};
        p.legs.add(l);
        for (int k = i; k <= j; k++) p.line.add(new LatLng(d.stop(k).lat, d.stop(k).lng));

        if (egressS > 0) walk(p, stopPoint(alight), end, arrive, egressS);
        return p;
    }

    private static void walk(Plan p, StubJson.StopPoint from, StubJson.StopPoint to, long departAt, int seconds) {
        double metres = StubData.distance(from.coordinate.latitude, from.coordinate.longitude, to.coordinate.latitude, to.coordinate.longitude);
        StubJson.Leg l = leg("walking", from, to, departAt, departAt + seconds * 1000L);
        l.summary = "Walk to " + to.name;
        l.detailed = "Walk " + Math.round(metres) + "m to " + to.name;
        p.legs.add(l);
        p.line.add(from.coordinate);
        p.line.add(to.coordinate);
    }

    private static StubJson.Leg leg(String mode, StubJson.StopPoint from, StubJson.StopPoint to, long departAt, long arriveAt) {
        StubJson.Leg l = new StubJson.Leg();
        l.mode = mode;
        l.departAt = departAt;
        l.arriveAt = arriveAt;
        l.duration = (int) Math.max(1, Math.round((arriveAt - departAt) / 60000d));
        l.origin = from;
        l.destination = to;
        return l;
    }

    private static Plan join(Plan a, Plan b) {
        a.legs.addAll(b.legs);
        a.line.addAll(b.line);
        return a;
    }

    // ------------------------------------------------------------------ answer

    private static StubJson.Journey journey(Plan p) {
        StubJson.Journey j = new StubJson.Journey();
        j.depart = p.depart();
        j.arrive = p.arrive();
        j.duration = (int) Math.round((j.arrive - j.depart) / 60000d);
        long walkMs = 0;
        Set<String> naptans = new LinkedHashSet<>(), modes = new LinkedHashSet<>();
        for (StubJson.Leg l : p.legs) {
            modes.add(l.mode);
            if (l.mode.equals("walking")) walkMs += l.arriveAt - l.departAt;
            else {
                naptans.add(l.origin.naptanId);
                naptans.add(l.destination.naptanId);
            }
        }
        j.walkingDuration = (int) Math.ceil(walkMs / 60000d);
        j.naptanIds = naptans.toArray(new String[0]);
        j.legs = p.legs.toArray(new StubJson.Leg[0]);
        j.polyline = p.line.toArray(new LatLng[0]);
        List<StubJson.Mode> ms = new ArrayList<>();
        for (String id : modes) {
            StubJson.Mode m = new StubJson.Mode();
            m.id = id;
            ms.add(m);
        }
        j.modes = ms.toArray(new StubJson.Mode[0]);
        return j;
    }

    static StubJson.StopPoint stopPoint(StubData.Stop s) {
        StubJson.StopPoint p = new StubJson.StopPoint();
        p.naptanId = s.naptanId;
        p.name = s.name;
        p.type = String.valueOf(s.type);
        p.indicator = s.indicator;
        p.direction = s.direction;
        p.coordinate = new LatLng(s.lat, s.lng);
        return p;
    }

    /** An end of the journey: its stop, or a place (type 1001) where it is. */
    private static StubJson.StopPoint place(Endpoint e) {
        StubJson.StopPoint p = e.stop != null ? stopPoint(e.stop) : new StubJson.StopPoint();
        p.name = e.name;
        if (e.stop == null) p.type = "1001";
        p.coordinate = new LatLng(e.lat, e.lng);
        return p;
    }

    // ------------------------------------------------------------------ JSON helpers

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0;
    }

    static double[] parseLatLng(String s) {
        String[] parts = s.split(",");
        if (parts.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
