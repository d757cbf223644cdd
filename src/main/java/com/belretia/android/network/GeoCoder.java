package com.belretia.android.network;

import android.content.Context;

import com.belretia.android.R;
import com.belretia.android.TaxiApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.io.Serializable;

/**
 * Addresses: the pickup as it travels between the screens, and reverse geocoding with Google's
 * Geocoding web API.
 */
public class GeoCoder {

    public static GeoCoderResult makeGeoCoderResult() {
        return new GeoCoderResult();
    }

    /**
     * Blocks until Google answers, so it runs off the main thread; the reply is not handed through
     * the main thread either (no handler). Returns null when nothing is found at the point, and
     * throws when the request fails.
     */
    public static GeoCoderResult getAddress(Context context, double lat, double lon) throws Exception {
        JsonObject reply = Ion.with(context).load(context.getString(R.string.google_api_url) + "geocode/json?latlng="
                + lat + "," + lon + "&language=" + TaxiApp.getInstance().getLang() + "&key=" + TaxiApp.APP_KEY)
                .setHandler(null).asJsonObject().get();
        JsonArray results = reply.getAsJsonArray("results");
        if (results == null || results.size() == 0)
            return null;
        GeoCoderResult result = makeGeoCoderResult();
        result.lat = lat;
        result.lon = lon;
        for (JsonElement element : results.get(0).getAsJsonObject().getAsJsonArray("address_components")) {
            JsonObject component = element.getAsJsonObject();
            String types = component.get("types").toString();
            String name = component.get("long_name").getAsString();
            if (types.contains("\"street_number\""))
                result.house = name;
            else if (types.contains("\"route\""))
                result.street = name;
            else if (types.contains("\"locality\""))
                result.city = name;
            else if (types.contains("\"administrative_area_level_1\""))
                result.region = name;
            else if (types.contains("\"country\""))
                result.country = name;
        }
        result.addressLine = result.toAddressLine();
        return result;
    }

    public static class GeoCoderResult implements Serializable {
        public double lat;
        public double lon;
        public String street;
        public String house;
        public String corpus;
        public String entrance;
        public String addressLine;
        public String city;
        public String region;
        public String country;
        public String destination;
        public boolean edited;
        public boolean needChild;
        public boolean nosmoking;
        public boolean condition;
        /**
         * Pickup time in milliseconds; 0 means now.
         */
        public long time;
        public int auto;

        /**
         * "street house" when a street is known, else the free address line.
         */
        public String toAddressLine() {
            if (street == null || street.isEmpty())
                return addressLine == null ? "" : addressLine;
            return house == null || house.isEmpty() ? street : street + " " + house;
        }

        public boolean isNow() {
            return time == 0;
        }
    }
}
