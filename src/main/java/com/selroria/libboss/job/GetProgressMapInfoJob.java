/*
 * Fetches department progress map data over REST and turns the department list into map markers at
 * three levels: 1 groups by province, 2 by city and 3 by county. doExecute hands off to
 * queryProgressMapInfo, which calls buildMarkers. At each level, buildMarkers picks a coordinate
 * string carried by the departments, or falls back to locateMarker, which tries a memory cache,
 * then stored coordinates, then AMap geocoding. The county pass also fills the deptInfoByPosition
 * field, which queryProgressMapInfo copies onto the result only after buildMarkers returns, so
 * that order must hold.
 */
package com.selroria.libboss.job;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.events.ProgressEntity.GetProgressMapInfoResult;
import com.selroria.libboss.events.ProgressEntity.ProgressDeptInfo;
import com.selroria.libboss.events.ProgressEntity.ProgressMapInfo;
import com.selroria.libboss.events.ProgressEntity.ProgressMapMarkerInfo;
import com.selroria.mylubancommon.util.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;

public class GetProgressMapInfoJob extends ParamJob {

    /**
     * Memory cache from location name to a (longitude, latitude) pair, created on first use in
     * locateMarker; it lasts as long as this job and only gains entries from successful geocoding.
     */
    private Map<String, Pair<Double, Double>> coordinateCache;
    /**
     * Created lazily for the first name that neither cache nor storage can resolve, then reused
     * for later lookups in this job.
     */
    private GeocodeSearch geocodeSearch;

    /**
     * Maps each county-level marker position to every department placed there; it is filled only
     * during buildMarkers' county pass and stays null when no county group exists, so the result's
     * posDeptInfoMap can be null.
     */
    private Map<LatLng, List<ProgressDeptInfo>> deptInfoByPosition;

    public GetProgressMapInfoJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return queryProgressMapInfo(param);
    }

    protected GetProgressMapInfoResult queryProgressMapInfo(Object param) throws Throwable {
        GetProgressMapInfoResult result = new GetProgressMapInfoResult();
        RestInvoker.RestResult restResult;
        // The method is looked up by name with no parameter types, so the string must match
        // GetProgressMapInfo's method name exactly.
        restResult = LbRestMethodProxy.callMethodV2(GetProgressMapInfo.class, RestInvoker.getMethod(GetProgressMapInfo.class, "getProgressMapInfo", null));
        result.fill(restResult);
        if (result.isSucc) {
            result.progressMapInfo = (ProgressEntity.ProgressMapInfo) restResult.result;
            // 解析坐标
            if (result.progressMapInfo != null) {
                result.markers = buildMarkers(result.progressMapInfo.deptInfos);
                // Read after buildMarkers because that call is what fills deptInfoByPosition.
                result.posDeptInfoMap = deptInfoByPosition;
            }
        }
        return result;
    }

    /**
     * Returns a map from level (1 province, 2 city, 3 county) to markers; a level is absent when
     * no department produced a key for it, and null or empty input yields an empty map. One
     * department can land in up to three groups, so it may appear under several levels.
     */
    private Map<Integer, List<ProgressMapMarkerInfo>> buildMarkers(List<ProgressDeptInfo> deptInfos) {
        Map<Integer, List<ProgressMapMarkerInfo>> result = new HashMap<>(); // key: level, 1,2,3
        Map<String, List<ProgressDeptInfo>> pGroup = new HashMap<>();
        Map<String, List<ProgressDeptInfo>> cGroup = new HashMap<>();
        Map<String, List<ProgressDeptInfo>> tGroup = new HashMap<>();
        if (deptInfos != null && !deptInfos.isEmpty()) {
            for (int i = 0; i < deptInfos.size(); i++) {
                ProgressDeptInfo info = deptInfos.get(i);
                // A department with no province name is left out of level 1.
                if (!TextUtils.isEmpty(info.provinceName))
                    this.addToGroup(pGroup, info.provinceName, info);
                // The city key falls back to the province name, so a department with only a
                // province still shows at level 2; with neither name it is skipped at this level.
                if (TextUtils.isEmpty(info.cityName)) {
                    if (!TextUtils.isEmpty(info.provinceName))
                        this.addToGroup(cGroup, info.provinceName, info);
                } else {
                    this.addToGroup(cGroup, info.cityName, info);
                }
                if (TextUtils.isEmpty(info.countyName)) {
                    if (!TextUtils.isEmpty(info.cityName))
                        this.addToGroup(tGroup, info.cityName, info);
                    else if (!TextUtils.isEmpty(info.provinceName))
                        this.addToGroup(tGroup, info.provinceName, info);
                } else {
                    // County keys join all three names so that same-named counties in different
                    // cities stay apart; province A, city B, county C gives "A|B|C", and a county
                    // with no province or city gives "||C".
                    this.addToGroup(tGroup, emptyIfNull(info.provinceName) + "|" + emptyIfNull(info.cityName) + "|" + info.countyName, info);
                }
            }
            // 省级
            if (!pGroup.isEmpty()) {
                List<ProgressMapMarkerInfo> markers = new ArrayList<>();
                Iterator<Map.Entry<String, List<ProgressDeptInfo>>> iterator = pGroup.entrySet().iterator();
                for (; iterator.hasNext(); ) {
                    Map.Entry<String, List<ProgressDeptInfo>> entry = iterator.next();
                    List<ProgressDeptInfo> deptList = entry.getValue();
                    if (deptList != null && !deptList.isEmpty()) {
                        ProgressMapMarkerInfo markerInfo = new ProgressMapMarkerInfo();
                        // The badge text is the group size as a string; the county pass later
                        // parses it back with Integer.parseInt to sum counts.
                        markerInfo.text = deptList.size() + "";
                        markerInfo.deptInfoList = deptList;
                        String cs = "";
                        // 查找经纬度，省级的话，查找省级的，非省级的话，查找市级或县级的，找到为止
                        for (int i = 0; i < deptList.size(); i++) {
                            ProgressDeptInfo info = deptList.get(i);
                            if (info == null)
                                continue;
                            // A lone department uses its own county coordinate; larger groups take
                            // the first non-empty province coordinate, skipping null entries. A
                            // lone department without a county coordinate leaves cs empty and goes
                            // to geocoding.
                            if (deptList.size() == 1) {
                                if (!TextUtils.isEmpty(info.countyCoordinate)) {
                                    cs = info.countyCoordinate;
                                }
                            } else {
                                if (!TextUtils.isEmpty(info.proviceCoordinate)) {
                                    cs = info.proviceCoordinate;
                                }
                            }
                            if (!TextUtils.isEmpty(cs)) {
                                break;
                            }
                        }
                        if (!TextUtils.isEmpty(cs)) {
                            Pair<Double, Double> coordinate = parseCoordinate(cs);
                            markerInfo.longitude = coordinate.first;
                            markerInfo.latitude = coordinate.second;
                        } else {
                            // The fallback geocodes by name using the first department: a lone one
                            // by its province, city and county names joined, a group by its
                            // province name, which is the group key and so is never empty here.
                            ProgressDeptInfo deptInfo = deptList.get(0);
                            String locationStr = "";
                            if (deptList.size() == 1) {
                                locationStr += emptyIfNull(deptInfo.provinceName);
                                locationStr += emptyIfNull(deptInfo.cityName);
                                locationStr += emptyIfNull(deptInfo.countyName);
                            } else {
                                locationStr += deptInfo.provinceName;
                            }
                            locateMarker(markerInfo, locationStr);
                        }
                        markers.add(markerInfo);
                    }
                }
                result.put(1, markers);
            }
            // 市级
            if (!cGroup.isEmpty()) {
                List<ProgressMapMarkerInfo> markers = new ArrayList<>();
                Iterator<Map.Entry<String, List<ProgressDeptInfo>>> iterator = cGroup.entrySet().iterator();
                for (; iterator.hasNext(); ) {
                    Map.Entry<String, List<ProgressDeptInfo>> entry = iterator.next();
                    List<ProgressDeptInfo> deptList = entry.getValue();
                    if (deptList != null && !deptList.isEmpty()) {
                        ProgressMapMarkerInfo markerInfo = new ProgressMapMarkerInfo();
                        markerInfo.text = deptList.size() + "";
                        markerInfo.deptInfoList = deptList;
                        String cs = "";
                        // 查找经纬度，省级的话，查找省级的，非省级的话，查找市级或县级的，找到为止
                        for (int i = 0; i < deptList.size(); i++) {
                            ProgressDeptInfo info = deptList.get(i);
                            if (info == null)
                                continue;
                            // A group of one prefers its county coordinate and otherwise falls
                            // through to the city coordinate; larger groups take the first
                            // non-empty city coordinate.
                            if (deptList.size() == 1 && !TextUtils.isEmpty(info.countyCoordinate)) {
                                cs = info.countyCoordinate;
                            } else if (!TextUtils.isEmpty(info.cityCoordinate)) {
                                cs = info.cityCoordinate;
                            }
                            if (!TextUtils.isEmpty(cs)) {
                                break;
                            }
                        }
                        if (!TextUtils.isEmpty(cs)) {
                            Pair<Double, Double> coordinate = parseCoordinate(cs);
                            markerInfo.longitude = coordinate.first;
                            markerInfo.latitude = coordinate.second;
                        } else {
                            ProgressDeptInfo deptInfo = deptList.get(0);
                            String locationStr = "";
                            if (deptList.size() == 1) {
                                locationStr += emptyIfNull(deptInfo.provinceName);
                                locationStr += emptyIfNull(deptInfo.cityName);
                                locationStr += emptyIfNull(deptInfo.countyName);
                            } else {
                                // For a group keyed only by province (no city), this reduces to
                                // the province name.
                                locationStr += emptyIfNull(deptInfo.provinceName);
                                locationStr += emptyIfNull(deptInfo.cityName);
                            }
                            locateMarker(markerInfo, locationStr);
                        }
                        markers.add(markerInfo);
                    }
                }
                result.put(2, markers);
            }
            // 县级
            if (!tGroup.isEmpty()) {
                List<ProgressMapMarkerInfo> markers = new ArrayList<>();
                // Collects the departments of every county group that resolves to the same point,
                // since different keys can share a position.
                Map<LatLng, List<ProgressDeptInfo>> placed = new HashMap<>();
                Iterator<Map.Entry<String, List<ProgressDeptInfo>>> iterator = tGroup.entrySet().iterator();
                for (; iterator.hasNext(); ) {
                    Map.Entry<String, List<ProgressDeptInfo>> entry = iterator.next();
                    List<ProgressDeptInfo> deptList = entry.getValue();
                    if (deptList != null && !deptList.isEmpty()) {
                        ProgressMapMarkerInfo markerInfo = new ProgressMapMarkerInfo();
                        markerInfo.text = deptList.size() + "";
                        markerInfo.deptInfoList = deptList;
                        // 这里tGroup只区分了县级，所以查找县级或没有的数据，找到为止，县级的话，不区分处理，直接找县级的
                        String cs = "";
                        for (int i = 0; i < deptList.size(); i++) {
                            ProgressDeptInfo info = deptList.get(i);
                            if (info == null)
                                continue;
                            // Only county coordinates count at this level, whatever the group
                            // size.
                            if (!TextUtils.isEmpty(info.countyCoordinate)) {
                                cs = info.countyCoordinate;
                            }
                            if (!TextUtils.isEmpty(cs)) {
                                break;
                            }
                        }
                        if (!TextUtils.isEmpty(cs)) {
                            Pair<Double, Double> coordinate = parseCoordinate(cs);
                            markerInfo.longitude = coordinate.first;
                            markerInfo.latitude = coordinate.second;
                        } else {
                            ProgressDeptInfo deptInfo = deptList.get(0);
                            String locationStr = "";
                            locationStr += emptyIfNull(deptInfo.provinceName);
                            locationStr += emptyIfNull(deptInfo.cityName);
                            locationStr += emptyIfNull(deptInfo.countyName);
                            locateMarker(markerInfo, locationStr);
                        }
                        if (deptInfoByPosition == null) {
                            deptInfoByPosition = new HashMap<>();
                        }
                        // Groups at the same position share one combined list.
                        LatLng position = new LatLng(markerInfo.latitude, markerInfo.longitude);
                        List<ProgressDeptInfo> merged = placed.get(position);
                        if (merged == null) {
                            merged = new ArrayList<>();
                            placed.put(position, merged);
                        }
                        merged.addAll(deptList);
                        // The same shared list is stored each time, so the entry ends as the union
                        // for that position; groups of 2 and 1 placed at one point give a list of
                        // 3. This relies on LatLng keys matching by coordinate value.
                        deptInfoByPosition.put(position, merged);
                        markers.add(markerInfo);
                    }
                }

                // 合并同一坐标上的标记，累加数量
                ArrayMap<Pair<Double, Double>, Integer> map = new ArrayMap<>();
                // Markers are merged on a (latitude, longitude) key and their counts are summed;
                // counts "2" and "1" at one point become 3.
                for (ProgressMapMarkerInfo md : markers) {
                    if (map.containsKey(Pair.create(md.latitude, md.longitude))) {
                        int v = map.get(Pair.create(md.latitude, md.longitude));
                        map.put(Pair.create(md.latitude, md.longitude), v + Integer.parseInt(md.text));
                    } else
                        map.put(Pair.create(md.latitude, md.longitude), Integer.parseInt(md.text));
                }
                // The rebuilt markers replace the per-group ones, so level 3 holds one marker per
                // distinct position.
                List<ProgressMapMarkerInfo> tmds = new ArrayList<>();
                for (Map.Entry<Pair<Double, Double>, Integer> entry : map.entrySet()) {
                    ProgressMapMarkerInfo md = new ProgressMapMarkerInfo();
                    // Here the pair's first value is latitude, the reverse of parseCoordinate's
                    // pairs.
                    md.latitude = entry.getKey().first;
                    md.longitude = entry.getKey().second;
                    md.text = String.valueOf(entry.getValue());
                    // This holds all departments at this position, matching the summed count.
                    md.deptInfoList = deptInfoByPosition.get(new LatLng(md.latitude, md.longitude));
                    tmds.add(md);
                }


                result.put(3, tmds);
            }

        }

        return result;
    }

    /**
     * Parses "longitude,latitude" by splitting at the last comma, so "116.4,39.9" gives (116.4,
     * 39.9); null, empty or comma-free input gives (0.0, 0.0).
     */
    private Pair<Double, Double> parseCoordinate(String cs) {
        if (TextUtils.isEmpty(cs)) {
            return new Pair<>(0.0, 0.0);
        } else {
            int i = cs.lastIndexOf(",");
            if (i != -1) {
                String left = cs.substring(0, i);
                String right = cs.substring(i + 1);
                double longitude = 0;
                double latitude = 0;
                // If parsing fails, a part already parsed is kept: a valid longitude with an
                // invalid latitude yields (longitude, 0.0).
                try {
                    longitude = Double.parseDouble(left);
                    latitude = Double.parseDouble(right);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new Pair<>(longitude, latitude);
            } else
                return new Pair<>(0.0, 0.0);
        }
    }

    /**
     * Appends info to the list under key and creates the list the first time a key is seen; every
     * caller passes a map created in buildMarkers.
     */
    private void addToGroup(Map<String, List<ProgressDeptInfo>> pGroup, String key, ProgressDeptInfo info) {
        if (pGroup == null)
            pGroup = new HashMap<>();
        if (pGroup.containsKey(key)) {
            pGroup.get(key).add(info);
        } else {
            List<ProgressDeptInfo> deptinfos = new ArrayList<>();
            deptinfos.add(info);
            pGroup.put(key, deptinfos);
        }
    }

    private String emptyIfNull(String s) {
        // Treats null and empty alike, so name concatenation never inserts the text "null".
        return TextUtils.isEmpty(s) ? "" : s;
    }

    /**
     * Fills the marker's coordinates from the first source that has them: the memory cache, then
     * coordinates stored through AppHelper, then AMap geocoding. With an empty name, or when every
     * source fails, the marker keeps its prior coordinates.
     */
    private void locateMarker(ProgressMapMarkerInfo markerInfo, String locationName) {
        if (markerInfo != null && !TextUtils.isEmpty(locationName)) {
            if (coordinateCache == null)
                coordinateCache = new HashMap<>();
            if (coordinateCache.containsKey(locationName)) {
                Pair<Double, Double> latlng = coordinateCache.get(locationName);
                if (latlng != null) {
                    markerInfo.longitude = latlng.first;
                    markerInfo.latitude = latlng.second;
                    return;
                }
            }
            // Stored coordinates are applied but not added to the memory cache, so such a name is
            // read from storage again on each call.
            String ls = AppHelper.loadCoordinate(locationName);
            if (!TextUtils.isEmpty(ls)) {
                Pair<Double, Double> latlng = parseCoordinate(ls);
                markerInfo.longitude = latlng.first;
                markerInfo.latitude = latlng.second;
            } else {
                if (geocodeSearch == null) {
                    AppContext.getInstance();
                    Context context = AppContext.getContext();
                    geocodeSearch = new GeocodeSearch(context);
                }
                GeocodeQuery query = new GeocodeQuery(locationName, "");
                List<GeocodeAddress> results;
                try {
                    // Synchronous geocoding call; an AMapException is logged and treated as no
                    // result.
                    results = geocodeSearch.getFromLocationName(query);
                } catch (AMapException e) {
                    e.printStackTrace();
                    results = null;
                }
                if (results != null && !results.isEmpty()) {
                    // Only the first match is used.
                    GeocodeAddress geocodeAddress = results.get(0);
                    if (geocodeAddress != null && geocodeAddress.getLatLonPoint() != null) {
                        markerInfo.longitude = geocodeAddress.getLatLonPoint().getLongitude();
                        markerInfo.latitude = geocodeAddress.getLatLonPoint().getLatitude();
                        // Both caches get the "longitude,latitude" order that parseCoordinate
                        // expects, so later calls for this name skip geocoding.
                        coordinateCache.put(locationName, Pair.create(markerInfo.longitude, markerInfo.latitude));
                        AppHelper.saveCoordinate(locationName, markerInfo.longitude + "," + markerInfo.latitude);
                    }
                }
            }
        }
    }

    /**
     * Retrofit interface whose method is resolved by name in queryProgressMapInfo.
     */
    public interface GetProgressMapInfo {
        @GET("rs/bvm/progress/map/ProessMap")
        Call<ProgressMapInfo> getProgressMapInfo() throws Exception;
    }
}
