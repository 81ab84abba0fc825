// Stand-in for AMap search's GeocodeQuery: the address text to find (the city limit is not used).
package com.amap.api.services.geocoder;

public class GeocodeQuery {
    final String locationName;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
    }
}
