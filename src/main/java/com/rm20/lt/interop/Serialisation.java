/*
 * Builds Gson instances that handle two extra types. LatLng is written as a two-number array and
 * read from either an array or a "lat,lng" string, and Calendar travels as epoch milliseconds.
 * Each getGson call builds a fresh instance with the same adapters. TDBResult is a plain holder
 * for a list of changes and a download URI.
 */
package com.rm20.lt.interop;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Serialisation {

    public static Gson getGson()
    {
        GsonBuilder b = new GsonBuilder();
        b.registerTypeAdapter(LatLng.class, new LatLngGson());
        // Both Calendar and GregorianCalendar are registered because registerTypeAdapter matches
        // the exact type only, so a field declared as either type uses the millisecond adapter.
        b.registerTypeAdapter(Calendar.class, new CalendarGson());
        b.registerTypeAdapter(GregorianCalendar.class, new CalendarGson());
        return b.create();
    }

    static class LatLngGson implements JsonDeserializer<LatLng>, JsonSerializer<LatLng> {

        @Override
        public LatLng deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Accepts [51.5, -0.12] as an array, or "51.5,-0.12" as a string split on the comma.
            // Anything past the first two values is ignored.
            if (json.isJsonArray()) {
                JsonArray x = json.getAsJsonArray();
                return new LatLng(x.get(0).getAsDouble(), x.get(1).getAsDouble());
            } else {
                String[] x = TextUtils.split(json.getAsString(), ",");
                return new LatLng(Double.parseDouble(x[0]), Double.parseDouble(x[1]));
            }
        }

        @Override
        public JsonElement serialize(LatLng src, Type typeOfSrc, JsonSerializationContext context) {
            // Always writes the array form, with latitude first.
            JsonArray x = new JsonArray(2);
            x.add(src.latitude); x.add(src.longitude);
            return x;
        }
    }

    static class CalendarGson implements JsonDeserializer<Calendar>, JsonSerializer<Calendar> {
        @Override
        public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // getInstance uses the device's default time zone and locale; only the instant comes
            // from the JSON number.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(json.getAsLong());
            return c;
        }

        @Override
        public JsonElement serialize(Calendar src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getTimeInMillis());
        }
    }

    public static class TDBResult {
        public String[] changes;
        public String downloadUri;
    }
}
