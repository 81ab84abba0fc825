// Stand-in for AMap search's PoiItem: one place of the stand-in's places file (see StubPlaces).
package com.amap.api.services.core;

public class PoiItem {
    private final String title, provinceName, cityName, adName, snippet;
    private final LatLonPoint latLonPoint;

    /**
     * Unlike AMap's PoiItem(id, point, title, snippet), this stub takes province, city and
     * district and keeps no id.
     */
    public PoiItem(String title, String provinceName, String cityName, String adName, String snippet, LatLonPoint latLonPoint) {
        this.title = title;
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.adName = adName;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAdName() {
        return adName;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
