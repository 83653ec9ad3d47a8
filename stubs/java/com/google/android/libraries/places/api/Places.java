// Stand-in for the Places SDK's Places entry point: after initialize, createClient gives a client
// that searches a small local list of places instead of the web service. The list is the JSON file
// named by the system property "places.data", else stubs/data/places.json under the working
// directory: an array of {id, name, address, lat, lng, country}.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Places
{
    private static final String DATA_PROPERTY = "places.data";
    private static final String DEFAULT_DATA = "stubs/data/places.json";
    /** The web service returns at most five predictions. */
    private static final int MAX_PREDICTIONS = 5;

    private static String apiKey;

    private Places() { }

    public static synchronized void initialize(Context context, String apiKey)
    {
        if (apiKey == null || apiKey.isEmpty())
            throw new IllegalArgumentException("API Key must not be null or empty.");
        Places.apiKey = apiKey;
    }

    public static synchronized PlacesClient createClient(Context context)
    {
        if (apiKey == null)
            throw new IllegalStateException("Places must be initialized first.");
        return new LocalClient();
    }

    private static final class Entry
    {
        final String id, name, address, country;
        final LatLng latLng;

        Entry(JSONObject json) throws Exception
        {
            id = json.getString("id");
            name = json.getString("name");
            address = json.optString("address", "");
            country = json.optString("country", "");
            latLng = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
        }
    }

    private static List<Entry> loadEntries() throws Exception
    {
        String path = System.getProperty(DATA_PROPERTY);
        File file = new File(path != null ? path : DEFAULT_DATA);
        JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        List<Entry> entries = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++)
            entries.add(new Entry(array.getJSONObject(i)));
        return entries;
    }

    private static final class LocalClient implements PlacesClient
    {
        private List<Entry> entries;

        /** Read on first use and kept; a failed read fails the task and is tried again next time. */
        private synchronized List<Entry> entries() throws Exception
        {
            if (entries == null)
                entries = loadEntries();
            return entries;
        }

        /**
         * Every word of the query must appear, case-insensitively, in the name or address. Places
         * whose name holds the whole query come first.
         */
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request)
        {
            try
            {
                String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
                List<AutocompletePrediction> byName = new ArrayList<>(), byAddress = new ArrayList<>();
                if (!query.isEmpty())
                {
                    String[] words = query.split("\\s+");
                    for (Entry entry : entries())
                    {
                        if (request.getCountry() != null && !entry.country.isEmpty() && !entry.country.equalsIgnoreCase(request.getCountry()))
                            continue;
                        String text = (entry.name + ", " + entry.address).toLowerCase(Locale.ROOT);
                        boolean all = true;
                        for (String word : words)
                            all &= text.contains(word);
                        if (all)
                            (entry.name.toLowerCase(Locale.ROOT).contains(query) ? byName : byAddress)
                                    .add(AutocompletePrediction.newInstance(entry.id, entry.name, entry.address, words));
                    }
                }
                byName.addAll(byAddress);
                List<AutocompletePrediction> predictions = byName.subList(0, Math.min(MAX_PREDICTIONS, byName.size()));
                return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
            }
            catch (Exception e)
            {
                return Tasks.forException(e);
            }
        }

        /** Fails with an ApiException when no place has the id. Only the asked-for fields are set. */
        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request)
        {
            try
            {
                for (Entry entry : entries())
                {
                    if (!entry.id.equals(request.getPlaceId()))
                        continue;
                    List<Place.Field> fields = request.getPlaceFields();
                    Place.Builder place = Place.builder();
                    if (fields.contains(Place.Field.ID)) place.setId(entry.id);
                    if (fields.contains(Place.Field.NAME)) place.setName(entry.name);
                    if (fields.contains(Place.Field.ADDRESS)) place.setAddress(entry.address);
                    if (fields.contains(Place.Field.LAT_LNG)) place.setLatLng(entry.latLng);
                    return Tasks.forResult(FetchPlaceResponse.newInstance(place.build()));
                }
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR,
                        "NOT_FOUND: no place with id " + request.getPlaceId())));
            }
            catch (Exception e)
            {
                return Tasks.forException(e);
            }
        }
    }
}
