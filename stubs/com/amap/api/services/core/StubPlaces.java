// Part of the stand-in for AMap search (no AMap service is reached): the places that the POI search and the geocoder
// answer from. They are read from the file named by the setting stub.places, else from the class-path resource
// com/amap/api/services/places.json, else from the file stubs/com/amap/api/services/places.json; a JSON array of
// {"title","province","city","district","address","lat","lng"}.
package com.amap.api.services.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class StubPlaces {

    public static List<PoiItem> load() throws AMapException {
        String path = System.getProperty("stub.places");
        try (InputStream in = path != null ? new FileInputStream(path) : open()) {
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            List<PoiItem> places = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                places.add(new PoiItem(o.getString("title"), o.getString("province"), o.getString("city"),
                        o.getString("district"), o.getString("address"),
                        new LatLonPoint(o.getDouble("lat"), o.getDouble("lng"))));
            }
            return places;
        } catch (IOException | JSONException e) {
            throw new AMapException("places file: " + e);
        }
    }

    private static InputStream open() throws IOException {
        InputStream in = StubPlaces.class.getResourceAsStream("/com/amap/api/services/places.json");
        return in != null ? in : new FileInputStream("stubs/com/amap/api/services/places.json");
    }
}
