// Stand-in for the Places SDK's Places entry point: createClient gives a client that searches a
// small local list of places instead of the web service. The list is stubs/data/places.json under
// the working directory: an array of {id, name, address, lat, lng, country}.
package com.google.android.libraries.places.api;

import android.content.Context;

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
import java.util.NoSuchElementException;

public final class Places
{
    private static final String DATA = "stubs/data/places.json";

    private Places() { }

    /** The local list needs no key, so there is nothing to set up. */
    public static void initialize(Context context, String apiKey) { }

    public static PlacesClient createClient(Context context)
    {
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
        JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8));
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
         * Every word of the query must appear, case-insensitively, in the name or address, and the
         * place must be in the asked-for country. Places whose name holds the whole query come first.
         */
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request)
        {
            try
            {
                String query = request.getQuery().trim().toLowerCase(Locale.ROOT);
                List<AutocompletePrediction> byName = new ArrayList<>(), byAddress = new ArrayList<>();
                if (!query.isEmpty())
                {
                    String[] words = query.split("\\s+");
                    for (Entry entry : entries())
                    {
                        if (request.getCountry() != null && !entry.country.equalsIgnoreCase(request.getCountry()))
                            continue;
                        String text = entry.address.isEmpty() ? entry.name : entry.name + ", " + entry.address;
                        boolean all = true;
                        for (String word : words)
                            all &= text.toLowerCase(Locale.ROOT).contains(word);
                        if (all)
                            (entry.name.toLowerCase(Locale.ROOT).contains(query) ? byName : byAddress)
                                    .add(new AutocompletePrediction(entry.id, text));
                    }
                }
                byName.addAll(byAddress);
                return Tasks.forResult(new FindAutocompletePredictionsResponse(byName));
            }
            catch (Exception e)
            {
                return Tasks.forException(e);
            }
        }

        /** Fails when no place has the id. */
        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request)
        {
            try
            {
                for (Entry entry : entries())
                    if (entry.id.equals(request.getPlaceId()))
                        return Tasks.forResult(new FetchPlaceResponse(new Place(entry.name, entry.latLng)));
                return Tasks.forException(new NoSuchElementException(request.getPlaceId()));
            }
            catch (Exception e)
            {
                return Tasks.forException(e);
            }
        }
    }
}
