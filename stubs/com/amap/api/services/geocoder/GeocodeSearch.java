// Stand-in for AMap search's GeocodeSearch: answers from the stand-in's places file (see core.StubPlaces). A place
// matches when the address text contains its province; places whose city and district are named too come first,
// e.g. "浙江省杭州市西湖区" or "浙江省" give the place in 西湖区, 杭州市.
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StubPlaces;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {

    public GeocodeSearch(Context context) {
    }

    public List<GeocodeAddress> getFromLocationName(GeocodeQuery query) throws AMapException {
        String text = query.locationName == null ? "" : query.locationName;
        List<PoiItem> places = StubPlaces.load();
        List<GeocodeAddress> found = new ArrayList<>();
        for (int score = 3; score > 0; score--) {
            for (PoiItem place : places) {
                if (text.contains(place.getProvinceName()) && 1 + (text.contains(place.getCityName()) ? 1 : 0)
                        + (text.contains(place.getAdName()) ? 1 : 0) == score) {
                    found.add(new GeocodeAddress(place.getLatLonPoint()));
                }
            }
        }
        return found;
    }
}
