/*
 * Searches UK places through the Google Places SDK. lookup sends an autocomplete query for the
 * term, waits for the reply and adds one DBPoint per prediction to the caller's list. resolve then
 * fetches the chosen place's id, name and coordinates to build a full point. Both share one
 * session token and block for up to five seconds. Tasks.await throws on the main thread, so called
 * there they only log and return their fallback of zero results or the unchanged point.
 */
package com.rm20.lt.lookup;

import android.content.Context;
import android.view.View;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;
import com.rm20.lt.database.entities.DBPoint;
import com.toson.londontransportfree.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlacesLookupTask extends LookupTask {

    static List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

    static {
        // Runs once when the class loads, so the SDK is initialised before the constructor creates
        // a client.
        Places.initialize(LTApp.context, "YOUR_PLACES_API_KEY");
    }

    PlacesClient placesClient;
    /**
     * Created on the first lookup and reused by later lookups and by resolve; resolve before any
     * lookup passes null.
     */
    AutocompleteSessionToken sessionToken;
    FindAutocompletePredictionsRequest.Builder requestBuilder;

    public PlacesLookupTask(Context context) {
        super (context);

        placesClient = Places.createClient(context);
        // The builder is reused, with each lookup overwriting its query and token, and every
        // search is limited to GB.
        requestBuilder = FindAutocompletePredictionsRequest.builder().setCountry("GB");
    }

    @Override
    public int lookup(String term, List<DBPoint> locations) {

        Task<FindAutocompletePredictionsResponse> task = null;
        int ret = 0;

        try {
            if (sessionToken == null)
                sessionToken = AutocompleteSessionToken.newInstance();
            task = placesClient.findAutocompletePredictions(requestBuilder.setQuery(term).setSessionToken(sessionToken).build());

            // Waits up to 5 s. A timeout makes Tasks.await throw, and the catch below then leaves
            // the result at 0.
            Tasks.await(task, 5000, TimeUnit.MILLISECONDS);
            if (task.isSuccessful()) {
                FindAutocompletePredictionsResponse response = task.getResult();
                List<AutocompletePrediction> predictions = response.getAutocompletePredictions();
                for (AutocompletePrediction prediction : predictions) {
                    DBPoint point = new DBPoint(prediction);
                    locations.add(point);
                }
                // Counts the predictions returned, not points already in the list.
                ret = predictions.size();
            } else Logger.logError("LookupTaskNew (Remote)", task.getException());
        }
        catch (Exception ex) {
            Logger.logError("LookupTaskNew (Remote)", ex);
            System.currentTimeMillis();
        }

        return ret;
    }

    @Override
    public DBPoint resolve(DBPoint point) {
        DBPoint newPoint = point;

        try {

            // The point's naptanId is sent as the place id, and only id, name and coordinates are
            // requested.
            FetchPlaceRequest request = FetchPlaceRequest.builder(point.naptanId, placeFields).setSessionToken(sessionToken).build();
            Task<FetchPlaceResponse> task = placesClient.fetchPlace(request);
            Tasks.await(task, 5000, TimeUnit.MILLISECONDS);
            if (task.isSuccessful()) {
                Logger.logInfo("RT: " + task.getResult().getPlace().getLatLng().toString());
                newPoint = new DBPoint(task.getResult().getPlace());
            }
        } catch (Exception e) {
            Logger.logError("ConfirmTaskNew (Remote)", e);
        }
        // On an exception, a timeout or an unsuccessful task, the original point comes back
        // unchanged.
        return newPoint;
    }

    @Override
    public void updateView(View view) {
        // Shows R.id.gpa only when a client exists.
        view.findViewById(R.id.gpa).setVisibility(placesClient == null ? View.GONE : View.VISIBLE);
    }

}
