/*
 * Stand-in for the app's own server (TPreferences.getBaseUri(), ".../v1") and its content host
 * (ServerUrls.content: status.json, appconfig.json, tube map PNGs) on 127.0.0.1. Every answer is
 * computed from stubs/data/transport.json and the current time (no canned answers). It cannot
 * sign: /GetDB and appconfig.json go out without a Content-Signature (there is no private key),
 * and it has no newer database to offer through /GetDB.
 * Run in-process (StubServer.start(0)) or alone: java -cp <test classpath> com.rm20.lt.stubs.StubServer 8089
 */
package com.rm20.lt.stubs;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rm20.lt.interop.LTStatus;
import com.rm20.lt.interop.RemoteConfig;
import com.rm20.lt.interop.Serialisation;
import com.rm20.lt.interop.TAlerts;
import com.rm20.lt.interop.TDockResult;
import com.rm20.lt.interop.TErrorReport;
import com.rm20.lt.interop.TPoint;
import com.rm20.lt.interop.TPredictions;
import com.rm20.lt.interop.TRoute;
import com.rm20.lt.interop.TStatus;
import com.rm20.lt.interop.TStatusEntry;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public final class StubServer {

    /** One request as received (for tests). Header names are as the JDK server normalises them. */
    public static final class RecordedRequest {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        RecordedRequest(String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final int THREADS = 4;
    private static final int MAX_RECORDED = 1000;
    private static final long ARRIVALS_WINDOW_MS = 30 * 60_000L;
    private static final int ARRIVALS_PER_DIRECTION = 4;
    private static final int MAX_ARRIVALS = 30;
    private static final long AT_STOP_MS = 20_000L;

    private final StubData data;
    private final StubPlanner planner;
    private final Gson gson = Serialisation.getGson();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String> reports = new LinkedHashMap<>();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final long epoch = System.currentTimeMillis();

    private StubServer(int port, StubData data) throws IOException {
        this.data = data;
        this.planner = new StubPlanner(data);
        AtomicInteger n = new AtomicInteger();
        executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "stub-server-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 32);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. Uses the default data file. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, StubData.load());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For config.remoteEndpoints / ServerUrls.urls: no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1";
    }

    /** For ServerUrls.content (-Dlt.content): ends with a slash. */
    public String contentUrl() {
        return "http://127.0.0.1:" + port() + "/content/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public StubData data() {
        return data;
    }

    /** Error reports received by POST /v1/reporterror (JSON, with the id the server gave them). */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports.values());
        }
    }

    public List<RecordedRequest> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer s = start(port);
        System.out.println("Stub server: " + s.baseUrl() + "  content: " + s.contentUrl());
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s.stop();
            done.countDown();
        }));
        done.await();
    }

    // =================================================================== plumbing

    private static final class Response {
        int code = 200;
        byte[] body;
        String contentType = JSON;
        boolean compressible = true;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Request {
        String method;
        List<String> segments;
        Map<String, String> query;
        Headers headers;
        byte[] body;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private void handle(HttpExchange ex) throws IOException {
        Response resp;
        try {
            Request req = new Request();
            req.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            URI uri = ex.getRequestURI();
            req.segments = segments(uri.getRawPath());
            req.query = parseQuery(uri.getRawQuery());
            req.headers = ex.getRequestHeaders();
            req.body = readBody(ex);
            record(req, uri);
            resp = route(req);
        } catch (HttpError e) {
            resp = error(e.code, e.getMessage());
        } catch (Throwable t) {
            resp = error(500, t.toString());
        }
        send(ex, resp);
    }

    private void record(Request req, URI uri) {
        Map<String, List<String>> h = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : req.headers.entrySet()) h.put(e.getKey(), new ArrayList<>(e.getValue()));
        RecordedRequest r = new RecordedRequest(req.method, uri.getRawPath(), uri.getRawQuery(), Collections.unmodifiableMap(h),
                req.body.length == 0 ? null : new String(req.body, StandardCharsets.UTF_8));
        synchronized (requests) {
            if (requests.size() >= MAX_RECORDED) requests.remove(0);
            requests.add(r);
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = readFully(in);
        }
        // The app compresses only error reports, with gzip (ErrorReportActivity).
        if (!"gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) return raw;
        try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(raw))) {
            return readFully(in);
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void send(HttpExchange ex, Response resp) throws IOException {
        try {
            Headers h = ex.getResponseHeaders();
            for (Map.Entry<String, String> e : resp.headers.entrySet()) h.set(e.getKey(), e.getValue());
            boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            byte[] body = resp.body;
            if (resp.code == 304 || body == null) {
                ex.sendResponseHeaders(resp.code, -1);
                return;
            }
            h.set("Content-Type", resp.contentType);
            if (resp.compressible && acceptsGzip(ex.getRequestHeaders()) && body.length > 0) {
                body = gzip(body);
                h.set("Content-Encoding", "gzip");
                h.set("Vary", "Accept-Encoding");
            }
            if (head) {
                ex.sendResponseHeaders(resp.code, -1);
                return;
            }
            ex.sendResponseHeaders(resp.code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    /** Accept-Encoding lists gzip: the app's fetchers send "br, gzip", its /GetDB call "identity". */
    static boolean acceptsGzip(Headers headers) {
        String value = headers.getFirst("Accept-Encoding");
        // Splits on commas and looks for the exact token gzip, so an entry with parameters such as
        // "gzip;q=0.8" is not counted as accepting gzip, and "gzip;q=0" is not seen as a refusal;
        // HTTP content negotiation reads both through their q-values.
        return value != null && Arrays.asList(value.split(",\\s*")).contains("gzip");
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    private static List<String> segments(String rawPath) {
        List<String> out = new ArrayList<>();
        if (rawPath == null) return out;
        for (String s : rawPath.split("/", -1)) out.add(decode(s));
        // "/v1/x/" -> ["", "v1", "x", ""]: drop the leading empty part, keep a trailing one.
        if (!out.isEmpty() && out.get(0).isEmpty()) out.remove(0);
        return out;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            q.put(k, v);
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private Response json(Object body) {
        Response r = new Response();
        r.body = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        r.headers.put("Cache-Control", "no-cache");
        return r;
    }

    private Response error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message == null ? "" : message);
        o.addProperty("status", code);
        Response r = new Response();
        r.code = code;
        r.body = o.toString().getBytes(StandardCharsets.UTF_8);
        r.headers.put("Cache-Control", "no-cache");
        return r;
    }

    private static String httpDate(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    private static long parseHttpDate(String s) {
        if (s == null) return -1;
        for (String pattern : new String[]{"EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                return f.parse(s.trim()).getTime();
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    /** 304 when If-Modified-Since is at or after lastModified (second precision). */
    private static boolean notModified(Request req, long lastModified) {
        long ims = parseHttpDate(req.headers.getFirst("If-Modified-Since"));
        return ims >= 0 && ims / 1000 >= lastModified / 1000;
    }

    private static Response notModifiedResponse(long lastModified) {
        Response r = new Response();
        r.code = 304;
        r.headers.put("Last-Modified", httpDate(lastModified));
        return r;
    }

    private static String seg(Request req, int i) {
        return i < req.segments.size() ? req.segments.get(i) : "";
    }

    private static String param(Request req, String key) {
        String v = req.query.get(key);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String p : s.split(",")) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    // =================================================================== routing

    private Response route(Request req) {
        String top = seg(req, 0);
        if (top.equals("v1")) return api(req);
        if (top.equals("content")) return content(req);
        throw new HttpError(404, "No such path");
    }

    private Response api(Request req) {
        String ep = seg(req, 1).toLowerCase(Locale.ROOT);
        switch (ep) {
            case "arrivals":
                return json(arrivals(seg(req, 2), req));
            case "status":
                if (seg(req, 2).equals("route")) return json(routeStatus(req));
                return json(stopStatus(seg(req, 2), req));
            case "servicestatus":
                return json(networkStatus("weekend".equalsIgnoreCase(seg(req, 2)), csv(param(req, "buses"))));
            case "services":
                return json(lineServices(seg(req, 2), seg(req, 3)));
            case "service":
                return json(vehicleRun(seg(req, 2), param(req, "mode")));
            case "route":
                return json(routeShape(seg(req, 2), seg(req, 3)));
            case "plan":
                return json(planner.plan(jsonBody(req), now()));
            case "lookup":
                return json(lookup(param(req, "query")));
            case "alerts":
                return json(alerts());
            case "docks":
                return json(docks());
            case "dock":
                return json(dock(seg(req, 2)));
            case "reporterror":
                return json(reportError(req));
            case "getdb":
                // No newer database to offer: an answer without a downloadUri.
                return json(new JsonObject());
            default:
                throw new HttpError(404, "Unknown endpoint " + ep);
        }
    }

    private static JsonObject jsonBody(Request req) {
        return JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // =================================================================== statuses

    private boolean active(Integer fromMinutes, Integer toMinutes, long now) {
        return (fromMinutes == null || now >= epoch + fromMinutes * 60_000L)
                && (toMinutes == null || now <= epoch + toMinutes * 60_000L);
    }

    private Long relative(Integer minutes) {
        return minutes == null ? null : epoch + minutes * 60_000L;
    }

    private static int rank(String appearance) {
        if (appearance == null) return 0;
        switch (appearance) {
            case "information": return 1;
            case "warning": return 2;
            case "urgent": return 3;
            case "black": return 4;
            case "closed": return 5;
            default: return 0;
        }
    }

    private List<StubData.LineStatus> lineStatuses(String lineId, boolean weekend, long now) {
        List<StubData.LineStatus> out = new ArrayList<>();
        for (StubData.LineStatus s : data.lineStatuses) {
            if (!s.line.equalsIgnoreCase(lineId)) continue;
            if (weekend ? !s.weekend : (s.weekend || !active(s.fromMinutes, s.toMinutes, now))) continue;
            out.add(s);
        }
        return out;
    }

    /** Mode and display name of a line id (tube line, bus route number, river route...). */
    private String[] lineInfo(String lineId, String mode) {
        StubData.Route r = data.route(lineId, mode);
        StubData.Line l = data.line(lineId);
        if (r != null && (l == null || r.isBusLike())) return new String[]{r.mode, r.displayLine(data)};
        if (l != null) return new String[]{l.mode, l.name};
        return new String[]{mode, lineId};
    }

    private TStatusEntry lineEntry(String lineId, String mode, boolean weekend, long now) {
        String[] info = lineInfo(lineId, mode);
        TStatusEntry e = new TStatusEntry();
        e.type = 0;
        e.id = lineId;
        e.mode = info[0];
        e.lineName = info[1];
        List<StubData.LineStatus> list = lineStatuses(lineId, weekend, now);
        if (list.isEmpty()) {
            e.status = "Good Service";
            e.appearance = "ok";
            e.severity = 10;
            return e;
        }
        StubData.LineStatus worst = list.get(0);
        for (StubData.LineStatus s : list) if (rank(s.appearance) > rank(worst.appearance)) worst = s;
        e.status = worst.status;
        e.appearance = worst.appearance;
        e.severity = worst.severity;
        e.description = worst.description;
        e.additionalInformation = worst.additionalInformation;
        e.validFrom = relative(worst.fromMinutes);
        e.validTo = relative(worst.toMinutes);
        e.statuses = new ArrayList<>();
        for (StubData.LineStatus s : list) {
            TStatusEntry c = new TStatusEntry();
            c.type = 0;
            c.id = lineId;
            c.mode = e.mode;
            c.lineName = e.lineName;
            c.status = s.status;
            c.appearance = s.appearance;
            c.severity = s.severity;
            c.description = s.description;
            c.additionalInformation = s.additionalInformation;
            c.validFrom = relative(s.fromMinutes);
            c.validTo = relative(s.toMinutes);
            e.statuses.add(c);
        }
        return e;
    }

    private List<TStatusEntry> stopEntries(StubData.Stop stop, long now) {
        List<TStatusEntry> out = new ArrayList<>();
        for (StubData.StopAlert a : data.stopAlerts) {
            if (!a.naptanId.equalsIgnoreCase(stop.naptanId) || !active(a.fromMinutes, a.toMinutes, now)) continue;
            TStatusEntry e = new TStatusEntry();
            e.type = 1;
            e.id = stop.naptanId;
            e.lineName = stop.name;
            e.status = a.title;
            e.appearance = a.level;
            e.severity = 5 - rank(a.level);
            e.description = a.description;
            e.validFrom = relative(a.fromMinutes);
            e.validTo = relative(a.toMinutes);
            out.add(e);
        }
        return out;
    }

    private static String alertKey(String id, String type) {
        return (id + ":" + type).toLowerCase(Locale.ROOT);
    }

    private TStatus stopStatus(String naptanId, Request req) {
        long now = now();
        StubData.Stop stop = requireStop(naptanId);
        List<String> lines = csv(param(req, "lines"));
        if (lines.isEmpty() && stop.lines != null) lines = stop.lines;
        TStatus st = new TStatus();
        st.statuses = new ArrayList<>();
        st.alerts = new HashMap<>();
        List<TStatusEntry> stopAlerts = stopEntries(stop, now);
        for (TStatusEntry e : stopAlerts) {
            st.statuses.add(e);
            st.alerts.put(alertKey("stop", stop.naptanId), e.description);
            // The stop screen's closure banner shows the alert under the key "closure".
            if ("closed".equals(e.appearance)) st.alerts.put("closure", e.description);
        }
        TStatusEntry worst = null;
        for (String line : lines) {
            TStatusEntry e = lineEntry(line, null, false, now);
            st.statuses.add(e);
            if (rank(e.appearance) > 0) {
                st.alerts.put(alertKey(e.mode, line), e.description);
                if (worst == null || rank(e.appearance) > rank(worst.appearance)) worst = e;
            }
        }
        st.status = !stopAlerts.isEmpty() ? stopAlerts.get(0) : worst;
        st.isNotifiable = !lines.isEmpty();
        return st;
    }

    private TStatus routeStatus(Request req) {
        long now = now();
        List<String> lines = csv(param(req, "lines"));
        String mode = param(req, "mode");
        TStatus st = new TStatus();
        st.statuses = new ArrayList<>();
        st.alerts = new HashMap<>();
        for (String line : lines) {
            TStatusEntry e = lineEntry(line, mode, false, now);
            st.statuses.add(e);
            if (st.status == null || rank(e.appearance) > rank(st.status.appearance)) st.status = e;
            if (rank(e.appearance) > 0) st.alerts.put(alertKey(e.mode, line), e.description);
        }
        st.isNotifiable = "bus".equals(st.status.mode);
        return st;
    }

    private TStatus networkStatus(boolean weekend, List<String> buses) {
        long now = now();
        TStatus st = new TStatus();
        st.statuses = new ArrayList<>();
        st.alerts = new HashMap<>();
        List<StubData.Line> lines = new ArrayList<>(data.lines);
        lines.sort(Comparator.comparingInt(l -> l.sort));
        for (StubData.Line l : lines) {
            if ("bus".equals(l.id) || "river-bus".equals(l.id)) continue;
            st.statuses.add(lineEntry(l.id, l.mode, weekend, now));
        }
        for (StubData.Route r : data.routes)
            if ("river-bus".equals(r.mode)) st.statuses.add(lineEntry(r.lineId(), r.mode, weekend, now));
        for (String bus : buses) {
            StubData.Route r = data.route(bus, "bus");
            if (r != null && "bus".equals(r.mode)) st.statuses.add(lineEntry(r.lineId(), "bus", weekend, now));
        }
        for (TStatusEntry e : st.statuses)
            if (rank(e.appearance) > 0) st.alerts.put(alertKey(e.mode, e.id), e.description);
        return st;
    }

    private TAlerts alerts() {
        long now = now();
        TAlerts a = new TAlerts();
        a.liveAlerts = new HashMap<>();
        for (StubData.StopAlert s : data.stopAlerts)
            if (active(s.fromMinutes, s.toMinutes, now)) a.liveAlerts.put(alertKey(s.naptanId, "stop"), s.level);
        for (StubData.LineStatus s : data.lineStatuses) {
            if (s.weekend || !active(s.fromMinutes, s.toMinutes, now)) continue;
            String mode = s.mode != null ? s.mode : lineInfo(s.line, null)[0];
            a.liveAlerts.put(alertKey(s.line, mode), s.status);
        }
        return a;
    }

    // =================================================================== vehicles

    private StubData.Stop requireStop(String naptanId) {
        StubData.Stop s = data.stop(naptanId);
        if (s == null) throw new HttpError(404, "Unknown stop " + naptanId);
        return s;
    }

    private static boolean isRail(String mode) {
        return !"bus".equals(mode) && !"river-bus".equals(mode);
    }

    static String trackingId(StubData.Direction d, long trip) {
        return d.route().id + "_" + d.index() + "_" + trip;
    }

    private static String vehicleName(StubData.Direction d, long trip) {
        StubData.Route r = d.route();
        int slot = (int) Math.floorMod(trip * 2 + d.index(), 40L);
        if (r.fleet != null && !r.fleet.isEmpty()) return r.fleet.get(Math.floorMod(slot, r.fleet.size()));
        int base = Math.floorMod(r.id.hashCode(), 60) * 10;
        if ("bus".equals(r.mode)) return "LTZ" + (1000 + base + slot);
        return String.valueOf(100 + base + slot);
    }

    private String location(StubData.Direction d, long trip, long now) {
        if (now < d.at(trip, 0))
            return d.at(trip, 0) - now <= d.headwayMs() ? "Waiting at " + d.first().name : null;
        int last = d.size() - 1;
        if (now >= d.at(trip, last)) return "At " + d.last().name;
        int i = 0;
        while (i < last && d.at(trip, i + 1) <= now) i++;
        if (now - d.at(trip, i) <= AT_STOP_MS) return "At " + d.stop(i).name;
        return "Between " + d.stop(i).name + " and " + d.stop(i + 1).name;
    }

    private TPredictions.Vehicle vehicle(StubData.Direction d, long trip, int i, long now) {
        StubData.Route r = d.route();
        TPredictions.Vehicle v = new TPredictions.Vehicle();
        v.lineId = r.lineId();
        v.line = r.displayLine(data);
        v.trackingId = trackingId(d, trip);
        v.vehicleId = vehicleName(d, trip);
        v.type = r.mode;
        v.towards = d.towards;
        v.direction = d.index() == 0 ? "outbound" : "inbound";
        v.destinationId = d.last().naptanId;
        v.destination = d.destinationName();
        v.location = location(d, trip, now);
        v.due = d.at(trip, i);
        v.sequence = i;
        v.isHere = Math.abs(v.due - now) <= AT_STOP_MS;
        if (isRail(r.mode)) {
            v.platform = d.platform;
            v.exitSide = d.exitSide;
        }
        return v;
    }

    private static boolean lineSelected(List<String> lines, StubData.Route r) {
        if (lines.isEmpty()) return true;
        for (String l : lines)
            if (l.equalsIgnoreCase(r.lineId()) || l.equalsIgnoreCase(r.id)) return true;
        return false;
    }

    private TPoint arrivals(String naptanId, Request req) {
        long now = now();
        StubData.Stop stop = requireStop(naptanId);
        List<String> lines = csv(param(req, "lines"));
        String towards = param(req, "towards");

        ArrayList<TPredictions.Vehicle> list = new ArrayList<>();
        TStatusEntry lineAlert = null;
        for (StubData.Direction d : data.directionsAt(stop.naptanId)) {
            StubData.Route r = d.route();
            if (!lineSelected(lines, r)) continue;
            int i = d.indexOf(stop.naptanId);
            // towards is where a journey's ride gets off (ArrivalsFragment): a later stop of d.
            if (towards != null && d.indexOf(towards) <= i) continue;
            long trip = d.firstTripAtOrAfter(i, now - AT_STOP_MS);
            for (int n = 0; n < ARRIVALS_PER_DIRECTION; n++) {
                long due = d.at(trip + n, i);
                if (n > 0 && due > now + ARRIVALS_WINDOW_MS) break;
                list.add(vehicle(d, trip + n, i, now));
            }
            TStatusEntry e = lineEntry(r.lineId(), r.mode, false, now);
            if (rank(e.appearance) > 0 && (lineAlert == null || rank(e.appearance) > rank(lineAlert.appearance))) lineAlert = e;
        }
        list.sort(Comparator.comparingLong(v -> v.due));
        while (list.size() > MAX_ARRIVALS) list.remove(list.size() - 1);

        TPoint p = new TPoint();
        p.name = stop.name;
        p.naptanId = stop.naptanId;
        p.provider = data.provider;
        p.updated = now;
        p.arrivals = list;
        List<TStatusEntry> stopAlerts = stopEntries(stop, now);
        p.alert = !stopAlerts.isEmpty() ? stopAlerts.get(0) : lineAlert;
        return p;
    }

    private StubData.Route requireRoute(String id, String mode) {
        StubData.Route r = data.route(id, mode);
        if (r == null) throw new HttpError(404, "Unknown route " + id);
        return r;
    }

    private TPoint lineServices(String lineId, String mode) {
        long now = now();
        StubData.Route r = requireRoute(lineId, mode);
        ArrayList<TPredictions.Vehicle> list = new ArrayList<>();
        for (StubData.Direction d : r.directions) {
            int last = d.size() - 1;
            long firstRunning = d.firstTripAtOrAfter(last, now - AT_STOP_MS);
            long lastStarted = d.lastTripAtOrBefore(0, now);
            // Trips on the road, plus the next one waiting at the first stop.
            for (long trip = firstRunning; trip <= lastStarted + 1; trip++) {
                int i = 0;
                while (i < last && d.at(trip, i) < now - AT_STOP_MS) i++;
                list.add(vehicle(d, trip, i, now));
            }
        }
        list.sort(Comparator.comparing((TPredictions.Vehicle v) -> v.direction).thenComparingLong(v -> v.due));
        TPoint p = new TPoint();
        p.name = r.fullName(data);
        p.provider = data.provider;
        p.updated = now;
        p.arrivals = list;
        TStatusEntry e = lineEntry(r.lineId(), r.mode, false, now);
        p.alert = rank(e.appearance) > 0 ? e : null;
        return p;
    }

    /** trackingId is one the server gave out: route id, direction and trip (trackingId()). */
    private StubJson.Vehicle vehicleRun(String trackingId, String mode) {
        long now = now();
        int b = trackingId.lastIndexOf('_');
        int a = trackingId.lastIndexOf('_', b - 1);
        long trip = Long.parseLong(trackingId.substring(b + 1));
        StubData.Route r = requireRoute(trackingId.substring(0, a), mode);
        StubData.Direction d = r.directions.get(Integer.parseInt(trackingId.substring(a + 1, b)));

        StubJson.Vehicle v = new StubJson.Vehicle();
        v.mode = r.mode;
        v.type = r.mode;
        v.lineId = r.lineId();
        v.lineName = r.displayLine(data);
        v.provider = data.provider;
        v.vehicleId = vehicleName(d, trip);
        v.trackingId = trackingId;
        v.updated = now;
        v.runs = new ArrayList<>();

        StubJson.Run run = new StubJson.Run();
        run.run = String.valueOf(Math.floorMod(trip, 1000L));
        run.destination = d.destinationName();
        run.destinationNaptanId = d.last().naptanId;
        run.lineId = r.lineId();
        run.lineName = r.displayLine(data);
        run.stops = new LinkedHashMap<>();
        for (int i = 0; i < d.size(); i++) {
            long due = d.at(trip, i);
            if (due < now - AT_STOP_MS) continue;
            StubData.Stop s = d.stop(i);
            StubJson.Stop st = new StubJson.Stop();
            st.stop = s.name;
            st.stopId = s.naptanId;
            st.lines = s.linesCsv();
            st.due = due;
            st.sequence = i;
            st.isHere = Math.abs(due - now) <= AT_STOP_MS;
            if (isRail(r.mode)) {
                st.platform = d.platform;
                st.exitSide = d.exitSide;
            }
            run.stops.put(s.naptanId, st);
        }
        TStatusEntry line = lineEntry(r.lineId(), r.mode, false, now);
        if (run.stops.isEmpty()) {
            TStatusEntry done = new TStatusEntry();
            done.type = 1;
            done.status = "Journey complete";
            done.appearance = "information";
            done.description = "This " + (r.mode.equals("bus") ? "bus" : "service") + " has reached " + d.last().name + ".";
            v.alert = done;
        } else {
            v.runs.add(run);
            v.alert = rank(line.appearance) > 0 ? line : null;
        }
        return v;
    }

    // =================================================================== routes

    private static LatLng[] latLngs(List<double[]> pts) {
        LatLng[] out = new LatLng[pts.size()];
        for (int i = 0; i < pts.size(); i++) out[i] = new LatLng(pts.get(i)[0], pts.get(i)[1]);
        return out;
    }

    private static TRoute.TPolyline polyline(StubData.Direction d) {
        TRoute.TPolyline p = new TRoute.TPolyline();
        p.points = new ArrayList<>();
        for (double[] x : d.shapePoints()) p.points.add(new LatLng(x[0], x[1]));
        return p;
    }

    private TRoute routeShape(String lineId, String mode) {
        long now = now();
        StubData.Route r = requireRoute(lineId, mode);
        TRoute t = new TRoute();
        t.name = "bus".equals(r.mode) ? r.id : r.displayLine(data);
        t.line = r.lineId();
        t.mode = r.mode;
        t.type = r.type;
        t.isTrackable = true;
        StubData.Direction first = r.directions.get(0);
        t.originNaptanId = first.first().naptanId;
        t.destinationNaptanId = first.last().naptanId;
        t.points = latLngs(first.shapePoints());
        TStatusEntry e = lineEntry(r.lineId(), r.mode, false, now);
        t.alert = rank(e.appearance) > 0 ? e : null;
        Set<String> all = new LinkedHashSet<>();
        List<TRoute.TPolyline> lines = new ArrayList<>();
        t.routes = new ArrayList<>();
        for (StubData.Direction d : r.directions) {
            TRoute sub = new TRoute();
            sub.name = d.displayName();
            sub.line = r.lineId();
            sub.mode = r.mode;
            sub.type = r.type;
            sub.isTrackable = true;
            sub.originNaptanId = d.first().naptanId;
            sub.destinationNaptanId = d.last().naptanId;
            sub.points = latLngs(d.shapePoints());
            sub.lines = new TRoute.TPolyline[]{polyline(d)};
            sub.naptanIds = new ArrayList<>(d.stops);
            t.routes.add(sub);
            lines.add(polyline(d));
            all.addAll(d.stops);
        }
        t.lines = lines.toArray(new TRoute.TPolyline[0]);
        t.naptanIds = new ArrayList<>(all);
        return t;
    }

    // =================================================================== lookup, docks

    private StubJson.LookupResult lookup(String query) {
        StubJson.LookupResult out = new StubJson.LookupResult();
        out.provider = data.provider;
        String q = StubPlanner.normalise(query);
        if (q.isEmpty()) return out;
        List<Object[]> scored = new ArrayList<>();
        for (StubData.Stop s : data.stops) {
            int score = score(StubPlanner.normalise(s.name), q);
            if (query.trim().equalsIgnoreCase(s.pointCode) || query.trim().equalsIgnoreCase(s.naptanId)) score = 0;
            if (score >= 0) scored.add(new Object[]{score, s.name, StubPlanner.point(s)});
        }
        for (StubData.Place p : data.places) {
            int score = score(StubPlanner.normalise(p.name), q);
            if (score >= 0) scored.add(new Object[]{score, p.name, StubPlanner.placePoint(p)});
        }
        scored.sort(Comparator.comparingInt((Object[] o) -> (Integer) o[0]).thenComparing(o -> (String) o[1]));
        for (Object[] o : scored) {
            if (out.results.size() >= 10) break;
            out.results.add((StubJson.Point) o[2]);
        }
        return out;
    }

    /** 0 exact, 1 prefix, 2 word prefix, 3 contains, -1 no match. */
    private static int score(String name, String q) {
        if (name.equals(q)) return 0;
        if (name.startsWith(q)) return 1;
        if (name.contains(" " + q)) return 2;
        if (name.contains(q)) return 3;
        return -1;
    }

    private TDockResult.TDock dockOf(TDockResult outer, StubData.Stop s) {
        TDockResult.TDock d = outer.new TDock();
        d.capacity = s.capacity != null ? s.capacity : 0;
        d.bikes = s.bikes != null ? s.bikes : 0;
        d.docks = s.spaces != null ? s.spaces : Math.max(0, d.capacity - d.bikes);
        d.locked = s.locked != null && s.locked;
        return d;
    }

    private TDockResult docks() {
        TDockResult r = new TDockResult();
        r.docks = new HashMap<>();
        for (StubData.Stop s : data.stops) if (s.type == 9) r.docks.put(s.dockKey(), dockOf(r, s));
        return r;
    }

    /** naptanId is "BikePoints_" + the dock key (BikePointFetcher). */
    private TDockResult.TDock dock(String naptanId) {
        StubData.Stop s = data.stop(naptanId);
        if (s == null || s.type != 9) throw new HttpError(404, "Unknown dock " + naptanId);
        return dockOf(new TDockResult(), s);
    }

    // =================================================================== reports

    /** ErrorReportActivity keeps the answer as its report (and later sets its description), so echo it with an id. */
    private TErrorReport reportError(Request req) {
        TErrorReport report;
        try {
            report = gson.fromJson(new String(req.body, StandardCharsets.UTF_8), TErrorReport.class);
        } catch (RuntimeException e) {
            throw new HttpError(400, "Bad report: " + e.getMessage());
        }
        if (report == null) throw new HttpError(400, "Empty report");
        if (report.id == null) report.id = UUID.randomUUID();
        synchronized (reports) {
            reports.put(report.id.toString(), gson.toJson(report));
        }
        return report;
    }

    // =================================================================== content host

    private Response content(Request req) {
        List<String> rest = req.segments.subList(1, req.segments.size());
        String path = String.join("/", rest);
        switch (path) {
            case "status.json":
                return statusJson(req);
            case "appconfig.json": {
                Response r = json(remoteConfig());
                r.headers.put("Last-Modified", httpDate(epoch));
                return r;
            }
            case "tubemap/preview.png":
            case "tubemap/static.png":
            case "test/tubemap/preview.png":
            case "test/tubemap/static.png":
                return tubeMap(req, path);
            default:
                if (path.startsWith("jamcams/") && path.endsWith(".jpg")) return jamCam(path.substring(8, path.length() - 4));
                throw new HttpError(404, "No content " + path);
        }
    }

    private Response statusJson(Request req) {
        StubData.StatusMessage m = data.statusMessage;
        if (m == null) throw new HttpError(404, "No status message");
        long published = (epoch - m.publishedMinutesAgo * 60_000L) / 1000 * 1000;
        if (notModified(req, published)) return notModifiedResponse(published);
        LTStatus s = new LTStatus();
        s.reference = m.reference;
        s.message = m.message;
        s.severityLevel = m.severityLevel;
        s.affectedServices = m.affectedServices;
        s.published = calendar(published);
        s.validFrom = calendar(published);
        s.validTo = calendar(published + m.validForMinutes * 60_000L);
        Response r = json(s);
        r.headers.put("Cache-Control", "max-age=0");
        r.headers.put("Last-Modified", httpDate(published));
        return r;
    }

    private static Calendar calendar(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
        c.setTimeInMillis(ms);
        return c;
    }

    private RemoteConfig remoteConfig() {
        RemoteConfig c = new RemoteConfig();
        c.remoteEndpoints = new String[]{baseUrl()};
        StubData.Config cfg = data.config;
        c.version = cfg != null && cfg.version > 0 ? cfg.version : epoch;
        c.enabledFeatures = cfg != null && cfg.enabledFeatures != null ? cfg.enabledFeatures : new ArrayList<>();
        c.quarantinedFeatures = cfg != null && cfg.quarantinedFeatures != null ? cfg.quarantinedFeatures : new ArrayList<>();
        c.jamCamBaseUri = cfg != null ? cfg.jamCamBaseUri : null;
        c.locationLookupMethod = RemoteConfig.LocationLookupMethod.Remote;
        return c;
    }

    private Response tubeMap(Request req, String path) {
        long lastModified = epoch / 1000 * 1000;
        if (notModified(req, lastModified)) return notModifiedResponse(lastModified);
        byte[] png = images.computeIfAbsent(path, p -> renderTubeMap(p.startsWith("test/"), p.endsWith("static.png")));
        Response r = new Response();
        r.body = png;
        r.contentType = "image/png";
        r.compressible = false;
        r.headers.put("Last-Modified", httpDate(lastModified));
        r.headers.put("Content-Length", String.valueOf(png.length));
        return r;
    }

    /** A jam cam's latest picture (RemoteConfig.jamCamBaseUri = contentUrl() + "jamcams/"): a grey frame tinted by the camera. */
    private Response jamCam(String trackerCode) {
        StubData.Stop cam = null;
        for (StubData.Stop s : data.stops) if (s.type == 21 && trackerCode.equals(s.trackerCode)) cam = s;
        if (cam == null) throw new HttpError(404, "Unknown camera " + trackerCode);
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(352, 288, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x808080 + (cam.naptanId.hashCode() & 0x3F3F3F)));
        g.fillRect(0, 0, 352, 288);
        g.dispose();
        Response r = new Response();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, "jpg", out)) throw new IOException("no JPEG writer");
        } catch (IOException e) {
            throw new HttpError(500, e.toString());
        }
        r.body = out.toByteArray();
        r.contentType = "image/jpeg";
        r.compressible = false;
        return r;
    }

    /** A schematic of the rail and river routes drawn from the stop coordinates (no text: no fonts needed). */
    private byte[] renderTubeMap(boolean test, boolean large) {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        int w = large ? 1200 : 300, h = large ? 900 : 225, pad = w / 15;
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        List<StubData.Direction> drawn = new ArrayList<>();
        for (StubData.Route r : data.routes) {
            if ("bus".equals(r.mode)) continue;
            drawn.add(r.directions.get(0));
            for (StubData.Stop s : r.directions.get(0).stopList()) {
                minLat = Math.min(minLat, s.lat);
                maxLat = Math.max(maxLat, s.lat);
                minLng = Math.min(minLng, s.lng);
                maxLng = Math.max(maxLng, s.lng);
            }
        }
        double kx = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        double spanX = Math.max(1e-6, (maxLng - minLng) * kx), spanY = Math.max(1e-6, maxLat - minLat);
        double scale = Math.min((w - 2.0 * pad) / spanX, (h - 2.0 * pad) / spanY);
        double ox = (w - spanX * scale) / 2, oy = (h - spanY * scale) / 2;
        final double fMinLng = minLng, fMaxLat = maxLat;

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(test ? new Color(0xFFF8E1) : Color.WHITE);
            g.fillRect(0, 0, w, h);
            if (test) {
                g.setColor(new Color(0xE91E63));
                g.setStroke(new BasicStroke(w / 60f));
                g.drawRect(0, 0, w - 1, h - 1);
            }
            float stroke = Math.max(2f, w / 90f);
            for (StubData.Direction d : drawn) {
                StubData.Line line = data.lineFor(d.route());
                g.setColor(line != null ? Color.decode(line.colourBG) : Color.GRAY);
                g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D.Double path = new Path2D.Double();
                boolean firstPoint = true;
                for (double[] p : d.shapePoints()) {
                    double x = ox + (p[1] - fMinLng) * kx * scale, y = oy + (fMaxLat - p[0]) * scale;
                    if (firstPoint) path.moveTo(x, y);
                    else path.lineTo(x, y);
                    firstPoint = false;
                }
                g.draw(path);
            }
            double rad = stroke * 1.1;
            for (StubData.Direction d : drawn)
                for (StubData.Stop s : d.stopList()) {
                    double x = ox + (s.lng - fMinLng) * kx * scale, y = oy + (fMaxLat - s.lat) * scale;
                    Ellipse2D.Double dot = new Ellipse2D.Double(x - rad, y - rad, rad * 2, rad * 2);
                    g.setColor(Color.WHITE);
                    g.fill(dot);
                    g.setColor(Color.BLACK);
                    g.setStroke(new BasicStroke(Math.max(1f, stroke / 3)));
                    g.draw(dot);
                }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, "png", out)) throw new IOException("no PNG writer");
        } catch (IOException e) {
            throw new HttpError(500, e.toString());
        }
        return out.toByteArray();
    }
}
