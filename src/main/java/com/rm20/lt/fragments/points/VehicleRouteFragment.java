/*
 * Shows the stops of one vehicle's journey, fetched live, as a list split into one header per run.
 * Arguments are read once when the view is created and build a ServiceFetcher; each load calls
 * that fetcher and joins its stops with the local place database. Local points take the live
 * timing, platform and status fields, and the stop named in the arguments is highlighted. The menu
 * item opens the route view using the stored type and route.
 */
package com.rm20.lt.fragments.points;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.rm20.lt.LineStore;
import com.rm20.lt.Logger;
import com.rm20.lt.Markers;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fetch.ServiceFetcher;
import com.rm20.lt.interop.TPredictions;
import com.rm20.lt.interop.TVehicle;
import com.toson.londontransportfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VehicleRouteFragment extends PointListFragment {
    private ServiceFetcher serviceFetcher;
    private String vehicleId;
    private String type;
    private String route;
    private String stopId;


    private void setVehicleDetails(String type, String route, String destination, String vehicleId, String stopId, String destinationNaptans){
        this.type = type;
        this.route = route;
        this.vehicleId = vehicleId;
        // Kept so queryPoints can highlight the stop whose id matches it.
        this.stopId = stopId;
        // No fetcher exists without a vehicle id, so queryPoints returns null and the list stays
        // empty.
        if(!TextUtils.isEmpty(vehicleId)) {
            serviceFetcher = new ServiceFetcher(type, vehicleId, route, destinationNaptans);
        }
        Logger.logDebug("VID Set to " + vehicleId + " " + (serviceFetcher == null));
    }

    private void applyArguments(Bundle args){
        if(args == null){
            return;
        }
        // The arguments are cleared after the first read, so a later onViewCreated finds null and
        // keeps the details already stored.
        setArguments(null);
        String type = args.getString("TYPE", "");
        String route = args.getString("ROUTE", "");
        String destination = args.getString("RUN", "");
        String vid = args.getString("VEHICLEID", "");
        String stopId = args.getString("STOPID", "");
        String destinationNaptans = args.getString("DESTINATIONID", "");
        setVehicleDetails(type, route, destination, vid, stopId, destinationNaptans);
        load();
    }

    @Override
    public boolean isSortable() { return false; }


    private void showVehicleTitle(){
        setTitle(vehicleId);
        setIconChar(Markers.modeIconChar(type));
    }

    @Override
    protected List<DBPoint> queryPoints(PlaceDao dao, Location place) {
        if(serviceFetcher == null){
            return null;
        }
        // Runs on every load. Any alert is shown even when the reply has no runs, and in that case
        // the list is empty.
        TVehicle detail = serviceFetcher.fetchNow();
        if(detail != null) {
            showStatus(this.getActivity(), detail.alert);
        }
        if(detail == null || detail.runs == null){
            return null;
        }
        // The fetched id replaces the one from the arguments, and onLoaded sets it as the title.
        vehicleId = detail.vehicleId;
        // Now that we have the vehicleId, work out who we are
        DBLine l = LineStore.findLine(detail.lineId, detail.mode, detail.lineName);
        adapter.setDisplayOptions(true, true, l.getBG());
        List<DBPoint> points = new ArrayList<>();
        for(TVehicle.TRun r: detail.runs){
            String route = l.getName(r.lineName);
            String destination = TextUtils.isEmpty(r.destination) ? "": " to " + r.destination;
            points.add(DBPoint.getHeader(route + destination, "", l));
            List<DBPoint> routePoints;
            if(r.stops != null){
                // Stop ids are looked up in one database query and keyed by naptanId, so each live
                // stop is then matched without another query.
                List<String> naptans = new ArrayList<>(r.stops.keySet());
                Map<String, DBPoint> mapped = new LinkedHashMap<>();
                List<DBPoint> plist = dao.findPointsByCodes(naptans.toArray(new String[]{}));
                for(DBPoint dbl : plist){
                    mapped.put(dbl.naptanId, dbl);
                }
                routePoints = new ArrayList<>(r.stops.size());
                for(TPredictions.Stop s: r.stops.values()) {
                    DBPoint rl = mapped.get(s.stopId);
                    // A stop missing from the database still appears: its own point is used,
                    // marked transient, or else a new viewable point is built from the stop.
                    if(rl == null){
                        if(s.point != null){
                            rl = s.point.setTransient(true);
                        }else {
                            rl = new DBPoint(detail.mode, s).setCanView(true);
                        }
                    }
                    rl.vehicleId = vehicleId;
                    rl.due = s.due;
                    rl.platform = s.platform;
                    rl.exitSide = s.exitSide;
                    rl.sequence = s.sequence;
                    rl.isCancelled = s.cancelled;
                    rl.highlighted = TextUtils.equals(s.stopId, stopId);
                    routePoints.add(rl);
                }
            }else{
                // Without stop details, only timings are available. Points come straight from the
                // database, so timed stops that are not in it do not appear.
                List<String> naptans = new ArrayList<>(r.timings.keySet());
                routePoints = dao.findPointsByCodes(naptans.toArray(new String[]{}));
                for(DBPoint dbl : routePoints){
                    dbl.vehicleId = vehicleId;
                    // Sequence is the stop's position among the timing keys; for keys [A, B, C],
                    // stop B gets 1. A database id missing from the keys would get -1.
                    dbl.sequence = naptans.indexOf(dbl.naptanId);
                    dbl.due = r.timings.get(dbl.naptanId);
                    dbl.highlighted = TextUtils.equals(dbl.naptanId, stopId);
                }
            }
            // Each run is sorted by sequence before it is added, so stops stay in journey order
            // under their own header.
            Collections.sort(routePoints, DBPoint.sequenceComparator);
            points.addAll(routePoints);
        }
        points = DBPoint.loadDistances(points, place);
        return points;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.miShowRoute).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Passes the stored type, and the route as both the second and third argument.
        if(item.getItemId() == R.id.miShowRoute){
            activity.showRouteFragment(
                    type,
                    route,
                    route,
                    "");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyArguments(getArguments());
        // Shows the title from the arguments at once; onLoaded shows it again after the fetch,
        // when vehicleId may have changed.
        showVehicleTitle();
    }

    @Override
    public boolean loadOnViewCreated() { return false; }

    @Override
    public boolean usesGps() { return false; }

    @Override
    public void onLoaded() {
        showVehicleTitle();
    }
}
