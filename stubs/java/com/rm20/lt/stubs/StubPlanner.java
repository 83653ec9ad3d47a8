/*
 * Stand-in for the server's journey planner (POST /v1/plan): resolves origin/destination/via,
 * then plans over the routes of stubs/data/transport.json (walk to a stop, ride, change at most
 * once, walk on) with the timetables StubData derives. Answers with the errors or disambiguation
 * shapes the app expects when a place is unknown or ambiguous.
 */
package com.rm20.lt.stubs;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rm20.lt.interop.TJourneyResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class StubPlanner {

    static final int ACCESS_RADIUS_M = 1000;
    static final int COMPLEX_RADIUS_M = 250;
    static final int TRANSFER_RADIUS_M = 300;
    static final int WALK_ONLY_MAX_M = 2000;
    static final int SAME_STOP_CHANGE_S = 120;
    static final int WALK_CHANGE_EXTRA_S = 60;
    static final long BUFFER_MS = 60_000L;
    static final int MAX_JOURNEYS = 3;
    static final int MAX_CHOICES = 12;

    private final StubData data;

    StubPlanner(StubData data) {
        this.data = data;
    }

    // ------------------------------------------------------------------ request

    static final class Options {
        double walkSpeed = 1.33;
        int maxWalkSeconds = Integer.MAX_VALUE;
        Set<String> modes = new HashSet<>();
        boolean arriveBy;
        long when;
        String preference = "";

        boolean modeAllowed(String mode) {
            return modes.isEmpty() || modes.contains(mode) || ("national-rail".equals(mode) && modes.contains("train"));
        }

        boolean walkingAllowed() {
            return modes.isEmpty() || modes.contains("walking");
        }
    }

    /** A resolved place: where it is, and the stops usable from it with their walking seconds. */
    static final class Endpoint {
        String name;
        double lat, lng;
        StubData.Stop stop;
        String type;
        final LinkedHashMap<StubData.Stop, Integer> access = new LinkedHashMap<>();
    }

    static final class Resolution {
        Endpoint endpoint;
        List<StubJson.Point> choices;
        boolean notFound;
    }

    StubJson.JourneyResponse plan(JsonObject body, long now) {
        JsonObject req = body.has("request") && body.get("request").isJsonObject() ? body.getAsJsonObject("request") : body;
        JsonObject opts = body.has("options") && body.get("options").isJsonObject() ? body.getAsJsonObject("options") : new JsonObject();

        Options o = new Options();
        String speed = str(opts, "walkingSpeed");
        if (speed != null) {
            String s = speed.toLowerCase(Locale.ROOT);
            if (s.contains("slow")) o.walkSpeed = 1.0;
            else if (s.contains("fast")) o.walkSpeed = 1.6;
        }
        int maxWalk = (int) num(opts, "maxWalkingMinutes", 0);
        if (maxWalk > 0) o.maxWalkSeconds = maxWalk * 60;
        if (req.has("modes") && req.get("modes").isJsonArray())
            for (JsonElement e : req.getAsJsonArray("modes"))
                if (e.isJsonPrimitive()) o.modes.add(e.getAsString().toLowerCase(Locale.ROOT));
        String whenAt = str(req, "whenAt");
        long when = num(req, "when", 0);
        boolean isNow = whenAt == null || whenAt.trim().isEmpty() || whenAt.trim().equalsIgnoreCase("now") || when <= 0;
        o.when = isNow ? now : when;
        o.arriveBy = !isNow && whenAt.toLowerCase(Locale.ROOT).contains("arriv");
        String pref = str(req, "journeyPreference");
        o.preference = pref == null ? "" : pref.toLowerCase(Locale.ROOT);

        Resolution origin = resolve(obj(req, "origin"), false, o);
        Resolution destination = resolve(obj(req, "destination"), false, o);
        Resolution via = resolve(obj(req, "via"), true, o);

        StubJson.JourneyResponse resp = new StubJson.JourneyResponse();
        List<String> errors = new ArrayList<>();
        if (origin.notFound) errors.add("origin");
        if (destination.notFound) errors.add("destination");
        if (via != null && via.notFound) errors.add("via");
        if (!errors.isEmpty()) {
            resp.errors = errors;
            resp.title = "Location not found";
            return resp;
        }
        Map<String, List<StubJson.Point>> dis = new LinkedHashMap<>();
        if (origin.choices != null) dis.put("origin", origin.choices);
        if (destination.choices != null) dis.put("destination", destination.choices);
        if (via != null && via.choices != null) dis.put("via", via.choices);
        if (!dis.isEmpty()) {
            resp.type = 1;
            resp.disambiguation = dis;
            resp.title = "Please choose a location";
            return resp;
        }

        Endpoint from = origin.endpoint, to = destination.endpoint;
        List<Timed> found;
        if (via == null || via.endpoint == null) {
            found = best(from, to, o);
        } else {
            found = viaJourneys(from, via.endpoint, to, o);
        }
        resp.type = 0;
        resp.title = found.isEmpty() ? "No journeys found from " + from.name + " to " + to.name : from.name + " to " + to.name;
        resp.journeys = new ArrayList<>();
        for (Timed t : found) resp.journeys.add(toJourney(t, o));
        return resp;
    }

    // ------------------------------------------------------------------ resolving places

    /** location: a naptanId, an icsCode (jpReference), "lat,lng", a place id, or free text. */
    Resolution resolve(JsonObject loc, boolean optional, Options o) {
        Resolution r = new Resolution();
        if (loc == null) {
            if (optional) return null;
            r.notFound = true;
            return r;
        }
        String name = str(loc, "name");
        String location = str(loc, "location");
        if (bool(loc, "isGPS")) {
            String actual = str(loc, "locationActual");
            double[] ll = parseLatLng(actual != null ? actual : location);
            if (ll == null) {
                r.notFound = true;
                return r;
            }
            r.endpoint = coordinateEndpoint(name != null ? name : "My Location", ll[0], ll[1], o);
            return r;
        }
        if (isBlank(location)) location = name;
        if (isBlank(location)) {
            if (optional) return null;
            r.notFound = true;
            return r;
        }
        location = location.trim();
        String label = isBlank(name) ? null : name;

        StubData.Stop stop = data.stop(location);
        if (stop != null) {
            r.endpoint = stopsEndpoint(label != null ? label : stop.name, listOf(stop), o);
            return r;
        }
        List<StubData.Stop> cluster = new ArrayList<>();
        for (StubData.Stop s : data.stops)
            if (location.equals(s.icsCode) && s.isBoardable()) cluster.add(s);
        if (!cluster.isEmpty()) {
            cluster.sort(Comparator.comparingInt(StubPlanner::stationRank));
            r.endpoint = stopsEndpoint(label != null ? label : cluster.get(0).name, cluster, o);
            return r;
        }
        double[] ll = parseLatLng(location);
        if (ll != null) {
            r.endpoint = coordinateEndpoint(label != null ? label : location, ll[0], ll[1], o);
            return r;
        }
        StubData.Place place = data.place(location);
        if (place != null) {
            r.endpoint = coordinateEndpoint(label != null ? label : place.name, place.lat, place.lng, o);
            r.endpoint.type = "1001";
            return r;
        }

        List<Candidate> matches = search(location);
        if (matches.isEmpty()) {
            r.notFound = true;
            return r;
        }
        Candidate pick = null;
        if (matches.size() == 1) pick = matches.get(0);
        else {
            List<Candidate> exact = new ArrayList<>();
            for (Candidate c : matches) if (c.exact) exact.add(c);
            if (exact.size() == 1) pick = exact.get(0);
        }
        if (pick != null) {
            r.endpoint = pick.place != null
                    ? coordinateEndpoint(pick.place.name, pick.place.lat, pick.place.lng, o)
                    : stopsEndpoint(pick.name, pick.stops, o);
            if (pick.place != null) r.endpoint.type = "1001";
            return r;
        }
        r.choices = new ArrayList<>();
        for (Candidate c : matches) {
            if (r.choices.size() >= MAX_CHOICES) break;
            r.choices.add(c.place != null ? placePoint(c.place) : choicePoint(c));
        }
        return r;
    }

    static final class Candidate {
        String name;
        boolean exact;
        List<StubData.Stop> stops;
        StubData.Place place;
    }

    /** Boardable stops (same name, type and icsCode merged) and places whose names contain the text. */
    List<Candidate> search(String text) {
        String q = normalise(text);
        List<Candidate> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        Map<String, Candidate> merged = new LinkedHashMap<>();
        for (StubData.Stop s : data.stops) {
            if (!s.isBoardable()) continue;
            String n = normalise(s.name);
            if (!n.contains(q)) continue;
            String key = n + "|" + s.type + "|" + s.icsCode;
            Candidate c = merged.get(key);
            if (c == null) {
                c = new Candidate();
                c.name = s.name;
                c.exact = n.equals(q);
                c.stops = new ArrayList<>();
                merged.put(key, c);
            }
            c.stops.add(s);
        }
        out.addAll(merged.values());
        for (StubData.Place p : data.places) {
            String n = normalise(p.name);
            if (!n.contains(q)) continue;
            Candidate c = new Candidate();
            c.name = p.name;
            c.exact = n.equals(q);
            c.place = p;
            out.add(c);
        }
        out.sort(Comparator.comparing((Candidate c) -> !c.exact).thenComparing(c -> c.name));
        return out;
    }

    static String normalise(String s) {
        if (s == null) return "";
        String t = s.toLowerCase(Locale.ROOT).replace("'", "").replace("\u2019", "");
        t = t.replaceAll("[^a-z0-9&]+", " ").trim();
        return t;
    }

    private Endpoint stopsEndpoint(String name, List<StubData.Stop> stops, Options o) {
        Endpoint e = new Endpoint();
        StubData.Stop anchor = stops.get(0);
        e.name = name;
        e.lat = anchor.lat;
        e.lng = anchor.lng;
        e.stop = anchor;
        e.type = String.valueOf(anchor.type);
        for (StubData.Stop s : stops) e.access.put(s, walk(anchor, s, o));
        // Other stops of the same complex (group, icsCode), then any stop within walking distance.
        for (StubData.Stop s : data.stops) {
            if (!s.isBoardable() || e.access.containsKey(s)) continue;
            boolean sameComplex = (anchor.groupId != null && anchor.groupId.equals(s.groupId))
                    || (anchor.icsCode != null && anchor.icsCode.equals(s.icsCode));
            if (sameComplex || StubData.distance(anchor, s) <= COMPLEX_RADIUS_M) e.access.put(s, walk(anchor, s, o));
        }
        Endpoint around = coordinateEndpoint(name, anchor.lat, anchor.lng, o);
        for (Map.Entry<StubData.Stop, Integer> a : around.access.entrySet()) e.access.putIfAbsent(a.getKey(), a.getValue());
        return e;
    }

    private Endpoint coordinateEndpoint(String name, double lat, double lng, Options o) {
        Endpoint e = new Endpoint();
        e.name = name;
        e.lat = lat;
        e.lng = lng;
        List<StubData.Stop> near = new ArrayList<>();
        for (StubData.Stop s : data.stops) {
            if (!s.isBoardable()) continue;
            double d = StubData.distance(lat, lng, s.lat, s.lng);
            if (d <= ACCESS_RADIUS_M && StubData.walkSeconds(d, o.walkSpeed) <= o.maxWalkSeconds) near.add(s);
        }
        near.sort(Comparator.comparingDouble(s -> StubData.distance(lat, lng, s.lat, s.lng)));
        for (StubData.Stop s : near.subList(0, Math.min(near.size(), 12)))
            e.access.put(s, StubData.walkSeconds(StubData.distance(lat, lng, s.lat, s.lng), o.walkSpeed));
        return e;
    }

    private static int walk(StubData.Stop a, StubData.Stop b, Options o) {
        return a == b ? 0 : StubData.walkSeconds(StubData.distance(a, b), o.walkSpeed);
    }

    private static int stationRank(StubData.Stop s) {
        // Stations first (tube before rail), then piers, then bus stops.
        return s.type == 1 ? 50 : s.type;
    }

    StubJson.Point choicePoint(Candidate c) {
        StubData.Stop s = c.stops.get(0);
        StubJson.Point p = point(s);
        // One stop: exactly that stop; several same-named stops: their shared icsCode.
        p.jpReference = c.stops.size() == 1 || s.icsCode == null ? s.naptanId : s.icsCode;
        return p;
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

    static final class Ride {
        StubData.Direction dir;
        int from, to;
        long trip;
        long depart, arrive;
    }

    /** A journey shape: access walk, one or two rides (with the change walk between), egress walk. */
    static final class Pattern {
        StubData.Stop board;
        int accessS;
        final List<Ride> rides = new ArrayList<>();
        int changeS;
        int changeWalkS;
        StubData.Stop alight;
        int egressS;
        boolean walkOnly;
        int walkOnlyS;

        String signature() {
            if (walkOnly) return "walk";
            StringBuilder sb = new StringBuilder();
            for (Ride r : rides)
                sb.append(r.dir.route.mode).append(':').append(r.dir.stop(r.from).naptanId).append('>').append(r.dir.stop(r.to).naptanId).append(';');
            return sb.toString();
        }
    }

    static final class Timed {
        Pattern pattern;
        Endpoint from, to;
        List<Ride> rides = new ArrayList<>();
        long depart, arrive;
        int walkS;
        /** Further parts when planning via a point (each a whole journey). */
        Timed next;

        long finalArrive() { return next != null ? next.finalArrive() : arrive; }
        int totalWalk() { return walkS + (next != null ? next.totalWalk() : 0); }
        int rideCount() { return rides.size() + (next != null ? next.rideCount() : 0); }
    }

    List<Timed> best(Endpoint from, Endpoint to, Options o) {
        List<Pattern> patterns = enumerate(from, to, o);
        Map<String, Timed> bySignature = new LinkedHashMap<>();
        for (Pattern p : patterns) {
            Timed t = o.arriveBy ? timeBackward(p, o.when) : timeForward(p, o.when);
            t.from = from;
            t.to = to;
            Timed old = bySignature.get(p.signature());
            if (old == null || better(t, old, o) < 0) bySignature.put(p.signature(), t);
        }
        List<Timed> all = new ArrayList<>(bySignature.values());
        all.sort((a, b) -> better(a, b, o));
        List<Timed> out = new ArrayList<>();
        for (Timed t : all) {
            if (out.size() >= MAX_JOURNEYS) break;
            boolean dominated = false;
            for (Timed k : out)
                if (k.depart >= t.depart && k.finalArrive() <= t.finalArrive() && k.totalWalk() <= t.totalWalk()
                        && k.rideCount() <= t.rideCount()) dominated = true;
            if (!dominated) out.add(t);
        }
        return out;
    }

    private static int better(Timed a, Timed b, Options o) {
        if (o.arriveBy) {
            int c = Long.compare(b.depart, a.depart);
            if (c != 0) return c;
            return Long.compare(a.finalArrive() - a.depart, b.finalArrive() - b.depart);
        }
        if (o.preference.contains("interchange")) {
            int c = Integer.compare(a.rideCount(), b.rideCount());
            if (c != 0) return c;
        } else if (o.preference.contains("walk")) {
            int c = Integer.compare(a.totalWalk(), b.totalWalk());
            if (c != 0) return c;
        }
        int c = Long.compare(a.finalArrive(), b.finalArrive());
        if (c != 0) return c;
        c = Integer.compare(a.rideCount(), b.rideCount());
        if (c != 0) return c;
        return Integer.compare(a.totalWalk(), b.totalWalk());
    }

    private List<Timed> viaJourneys(Endpoint from, Endpoint via, Endpoint to, Options o) {
        List<Timed> out = new ArrayList<>();
        if (o.arriveBy) {
            for (Timed second : best(via, to, o)) {
                Options first = copy(o);
                first.when = second.depart;
                List<Timed> a = best(from, via, first);
                if (a.isEmpty()) continue;
                Timed head = a.get(0);
                head.next = second;
                out.add(head);
            }
        } else {
            for (Timed head : best(from, via, o)) {
                Options second = copy(o);
                second.when = head.arrive;
                List<Timed> b = best(via, to, second);
                if (b.isEmpty()) continue;
                head.next = b.get(0);
                out.add(head);
            }
        }
        out.sort((a, b) -> better(a, b, o));
        return out;
    }

    private static Options copy(Options o) {
        Options c = new Options();
        c.walkSpeed = o.walkSpeed;
        c.maxWalkSeconds = o.maxWalkSeconds;
        c.modes = o.modes;
        c.arriveBy = o.arriveBy;
        c.when = o.when;
        c.preference = o.preference;
        return c;
    }

    List<Pattern> enumerate(Endpoint from, Endpoint to, Options o) {
        List<Pattern> out = new ArrayList<>();
        double direct = StubData.distance(from.lat, from.lng, to.lat, to.lng);
        if (o.walkingAllowed() && direct <= WALK_ONLY_MAX_M) {
            Pattern p = new Pattern();
            p.walkOnly = true;
            p.walkOnlyS = StubData.walkSeconds(direct, o.walkSpeed);
            out.add(p);
        }
        for (StubData.Direction d1 : data.allDirections()) {
            if (!o.modeAllowed(d1.route().mode)) continue;
            for (int i = 0; i < d1.size(); i++) {
                Integer access = from.access.get(d1.stop(i));
                if (access == null) continue;
                for (int j = i + 1; j < d1.size(); j++) {
                    StubData.Stop sj = d1.stop(j);
                    Integer egress = to.access.get(sj);
                    if (egress != null) out.add(pattern(d1.stop(i), access, sj, egress, ride(d1, i, j)));
                    for (StubData.Stop x : data.stops) {
                        if (!x.isBoardable()) continue;
                        double dx = StubData.distance(sj, x);
                        boolean linked = x == sj || dx <= TRANSFER_RADIUS_M
                                || (sj.groupId != null && sj.groupId.equals(x.groupId));
                        if (!linked) continue;
                        int walkS = x == sj ? 0 : StubData.walkSeconds(dx, o.walkSpeed);
                        for (StubData.Direction d2 : data.directionsAt(x.naptanId)) {
                            if (d2.route() == d1.route() || !o.modeAllowed(d2.route().mode)) continue;
                            int m = d2.indexOf(x.naptanId);
                            // Pointless changes: the second service also calls at the boarding stop.
                            int b2 = d2.indexOf(d1.stop(i).naptanId);
                            if (b2 >= 0 && b2 < m) continue;
                            for (int q = m + 1; q < d2.size(); q++) {
                                Integer egress2 = to.access.get(d2.stop(q));
                                if (egress2 == null) continue;
                                // ... or the first service goes on to the same alighting stop.
                                if (d1.indexOf(d2.stop(q).naptanId) > j) continue;
                                Pattern p = pattern(d1.stop(i), access, d2.stop(q), egress2, ride(d1, i, j));
                                p.rides.add(ride(d2, m, q));
                                p.changeWalkS = walkS;
                                p.changeS = walkS == 0 ? SAME_STOP_CHANGE_S : walkS + WALK_CHANGE_EXTRA_S;
                                out.add(p);
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    private static Pattern pattern(StubData.Stop board, int accessS, StubData.Stop alight, int egressS, Ride first) {
        Pattern p = new Pattern();
        p.board = board;
        p.accessS = accessS;
        p.alight = alight;
        p.egressS = egressS;
        p.rides.add(first);
        return p;
    }

    private static Ride ride(StubData.Direction d, int from, int to) {
        Ride r = new Ride();
        r.dir = d;
        r.from = from;
        r.to = to;
        return r;
    }

    private static Ride timedRide(Ride shape, long trip) {
        Ride r = ride(shape.dir, shape.from, shape.to);
        r.trip = trip;
        r.depart = shape.dir.at(trip, shape.from);
        r.arrive = shape.dir.at(trip, shape.to);
        return r;
    }

    Timed timeForward(Pattern p, long t) {
        Timed out = new Timed();
        out.pattern = p;
        if (p.walkOnly) {
            out.depart = t;
            out.arrive = t + p.walkOnlyS * 1000L;
            out.walkS = p.walkOnlyS;
            return out;
        }
        long ready = t + (p.accessS > 0 ? p.accessS * 1000L + BUFFER_MS : 0);
        for (int n = 0; n < p.rides.size(); n++) {
            Ride shape = p.rides.get(n);
            if (n > 0) ready = out.rides.get(n - 1).arrive + p.changeS * 1000L;
            Ride r = timedRide(shape, shape.dir.firstTripAtOrAfter(shape.from, ready));
            out.rides.add(r);
        }
        Ride first = out.rides.get(0), last = out.rides.get(out.rides.size() - 1);
        out.depart = first.depart - (p.accessS > 0 ? p.accessS * 1000L + BUFFER_MS : 0);
        out.arrive = last.arrive + p.egressS * 1000L;
        out.walkS = p.accessS + p.changeWalkS + p.egressS;
        return out;
    }

    Timed timeBackward(Pattern p, long t) {
        Timed out = new Timed();
        out.pattern = p;
        if (p.walkOnly) {
            out.arrive = t;
            out.depart = t - p.walkOnlyS * 1000L;
            out.walkS = p.walkOnlyS;
            return out;
        }
        long latest = t - p.egressS * 1000L;
        Ride[] rides = new Ride[p.rides.size()];
        for (int n = p.rides.size() - 1; n >= 0; n--) {
            Ride shape = p.rides.get(n);
            if (n < p.rides.size() - 1) latest = rides[n + 1].depart - p.changeS * 1000L;
            rides[n] = timedRide(shape, shape.dir.lastTripAtOrBefore(shape.to, latest));
        }
        for (Ride r : rides) out.rides.add(r);
        out.depart = rides[0].depart - (p.accessS > 0 ? p.accessS * 1000L + BUFFER_MS : 0);
        out.arrive = rides[rides.length - 1].arrive + p.egressS * 1000L;
        out.walkS = p.accessS + p.changeWalkS + p.egressS;
        return out;
    }

    // ------------------------------------------------------------------ answer

    StubJson.Journey toJourney(Timed head, Options o) {
        List<StubJson.Leg> legs = new ArrayList<>();
        List<LatLng> line = new ArrayList<>();
        Set<String> naptans = new LinkedHashSet<>();
        Map<String, Set<String>> modes = new LinkedHashMap<>();
        double fare = 0;
        boolean anyRide = false;
        long firstBus = -1;
        boolean railCharged = false;
        int walkS = 0;

        for (Timed t = head; t != null; t = t.next) {
            Pattern p = t.pattern;
            walkS += t.walkS;
            if (p.walkOnly) {
                legs.add(walkLeg(endpointPoint(t.from), endpointPoint(t.to), t.depart, p.walkOnlyS));
                line.add(new LatLng(t.from.lat, t.from.lng));
                line.add(new LatLng(t.to.lat, t.to.lng));
                modes.computeIfAbsent("walking", k -> new LinkedHashSet<>());
                continue;
            }
            line.add(new LatLng(t.from.lat, t.from.lng));
            Ride first = t.rides.get(0);
            if (p.accessS > 0) {
                legs.add(walkLeg(endpointPoint(t.from), stopPoint(p.board, null), first.depart - p.accessS * 1000L - BUFFER_MS, p.accessS));
                modes.computeIfAbsent("walking", k -> new LinkedHashSet<>());
            }
            for (int n = 0; n < t.rides.size(); n++) {
                Ride r = t.rides.get(n);
                if (n > 0 && p.changeWalkS > 0) {
                    Ride prev = t.rides.get(n - 1);
                    legs.add(walkLeg(stopPoint(prev.dir.stop(prev.to), null), stopPoint(r.dir.stop(r.from), null), prev.arrive, p.changeWalkS));
                    modes.computeIfAbsent("walking", k -> new LinkedHashSet<>());
                }
                legs.add(rideLeg(r));
                anyRide = true;
                StubData.Route route = r.dir.route();
                modes.computeIfAbsent(route.mode, k -> new LinkedHashSet<>()).add(route.lineId());
                for (int i = r.from; i <= r.to; i++) {
                    StubData.Stop s = r.dir.stop(i);
                    line.add(new LatLng(s.lat, s.lng));
                }
                naptans.add(r.dir.stop(r.from).naptanId);
                naptans.add(r.dir.stop(r.to).naptanId);
                switch (route.mode) {
                    case "bus":
                        if (firstBus < 0 || r.depart - firstBus > 3_600_000L) {
                            fare += 1.75;
                            firstBus = r.depart;
                        }
                        break;
                    case "tube":
                    case "dlr":
                    case "overground":
                        if (!railCharged) fare += 2.80;
                        railCharged = true;
                        break;
                    case "national-rail":
                        fare += 3.90;
                        break;
                    case "river-bus":
                        fare += 4.95;
                        break;
                    default:
                        fare += 2.00;
                }
            }
            Ride last = t.rides.get(t.rides.size() - 1);
            if (p.egressS > 0) {
                legs.add(walkLeg(stopPoint(p.alight, null), endpointPoint(t.to), last.arrive, p.egressS));
                modes.computeIfAbsent("walking", k -> new LinkedHashSet<>());
            }
            line.add(new LatLng(t.to.lat, t.to.lng));
        }

        StubJson.Journey j = new StubJson.Journey();
        j.depart = head.depart;
        j.arrive = head.finalArrive();
        j.duration = (int) Math.round((j.arrive - j.depart) / 60000d);
        j.walkingDuration = (int) Math.ceil(walkS / 60d);
        j.naptanIds = naptans.toArray(new String[0]);
        if (anyRide) {
            j.fare = new StubJson.Fare();
            j.fare.fare = Math.round(fare * 100) / 100d;
        }
        j.legs = legs.toArray(new StubJson.Leg[0]);
        j.polyline = line.toArray(new LatLng[0]);
        List<StubJson.Mode> ms = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : modes.entrySet()) {
            StubJson.Mode m = new StubJson.Mode();
            m.id = e.getKey();
            m.options = e.getValue().toArray(new String[0]);
            ms.add(m);
        }
        j.modes = ms.toArray(new StubJson.Mode[0]);
        return j;
    }

    private StubJson.Leg walkLeg(StubJson.StopPoint from, StubJson.StopPoint to, long departAt, int seconds) {
        StubJson.Leg l = new StubJson.Leg();
        l.mode = "walking";
        l.departAt = departAt;
        l.arriveAt = departAt + seconds * 1000L;
        l.duration = Math.max(1, (int) Math.ceil(seconds / 60d));
        l.origin = from;
        l.destination = to;
        double metres = StubData.distance(from.coordinate.latitude, from.coordinate.longitude, to.coordinate.latitude, to.coordinate.longitude);
        String heading = StubData.compass(StubData.bearing(from.coordinate.latitude, from.coordinate.longitude, to.coordinate.latitude, to.coordinate.longitude));
        l.summary = "Walk to " + to.name;
        l.detailed = "Walk " + Math.round(metres) + "m to " + to.name;
        TJourneyResponse.TJourneyStep step = new TJourneyResponse.TJourneyStep();
        step.type = 0;
        step.distance = (int) Math.round(metres);
        step.instructionHeading = "Head " + heading;
        step.instruction = "to " + to.name + " (" + step.distance + "m)";
        step.direction = heading;
        step.turn = "straight";
        step.streetName = "";
        step.coordinate = from.coordinate;
        l.steps = new TJourneyResponse.TJourneyStep[]{step};
        return l;
    }

    private StubJson.Leg rideLeg(Ride r) {
        StubData.Route route = r.dir.route();
        StubData.Stop from = r.dir.stop(r.from), to = r.dir.stop(r.to);
        StubJson.Leg l = new StubJson.Leg();
        l.mode = route.mode;
        l.departAt = r.depart;
        l.arriveAt = r.arrive;
        l.duration = (int) Math.max(1, Math.round((r.arrive - r.depart) / 60000d));
        l.origin = stopPoint(from, r.dir.platform);
        l.destination = stopPoint(to, null);
        String service = "bus".equals(route.mode) ? "Bus " + route.id : route.fullName(data);
        int stops = r.to - r.from;
        l.summary = service + " to " + to.name;
        l.detailed = service + " towards " + r.dir.towards + ", " + stops + (stops == 1 ? " stop" : " stops") + " to " + to.name;
        l.steps = new TJourneyResponse.TJourneyStep[0];
        // Every route that runs from this stop to that one (e.g. "Take the 11 or 24").
        List<TJourneyResponse.TJourneyOption> options = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        options.add(option(route, r.dir));
        seen.add(route.id);
        for (StubData.Direction d : data.directionsAt(from.naptanId)) {
            if (!d.route().mode.equals(route.mode) || seen.contains(d.route().id)) continue;
            int a = d.indexOf(from.naptanId), b = d.indexOf(to.naptanId);
            if (a >= 0 && b > a) {
                options.add(option(d.route(), d));
                seen.add(d.route().id);
            }
        }
        l.options = options.toArray(new TJourneyResponse.TJourneyOption[0]);
        return l;
    }

    private TJourneyResponse.TJourneyOption option(StubData.Route route, StubData.Direction d) {
        TJourneyResponse.TJourneyOption o = new TJourneyResponse.TJourneyOption();
        o.id = route.lineId();
        o.name = route.displayLine(data);
        o.towards = new String[]{d.towards};
        return o;
    }

    static StubJson.StopPoint stopPoint(StubData.Stop s, String platform) {
        StubJson.StopPoint p = new StubJson.StopPoint();
        p.naptanId = s.naptanId;
        p.name = s.name;
        p.type = String.valueOf(s.type);
        p.indicator = s.indicator;
        p.direction = s.direction;
        p.platform = platform;
        p.coordinate = new LatLng(s.lat, s.lng);
        return p;
    }

    static StubJson.StopPoint endpointPoint(Endpoint e) {
        StubJson.StopPoint p = e.stop != null ? stopPoint(e.stop, null) : new StubJson.StopPoint();
        p.name = e.name;
        if (e.stop == null) p.type = e.type;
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
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e != null && e.isJsonPrimitive() && e.getAsBoolean();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    static long num(JsonObject o, String key, long dflt) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return dflt;
        try {
            return e.getAsLong();
        } catch (RuntimeException ex) {
            return dflt;
        }
    }

    static double[] parseLatLng(String s) {
        if (s == null) return null;
        String[] parts = s.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @SafeVarargs
    private static <T> List<T> listOf(T... items) {
        List<T> l = new ArrayList<>();
        for (T t : items) l.add(t);
        return l;
    }
}
