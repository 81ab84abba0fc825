/*
 * Loads the location of every department from the boss server and turns it into clustered map
 * markers for three zoom levels. requestAllDeptLocationInfos fetches the list, then buildMarkers
 * groups projects by province, city and county name, labels each group with its project count,
 * gives it a coordinate, and at county level merges groups that land on the same point.
 * Coordinates come from the projects' own coordinate strings when present, otherwise from
 * fillCoordinate, which tries an in-memory cache, then a local store through AppHelper, then the
 * AMap geocoder. The cache, the geocoder and the county point-to-projects map live on the job
 * instance and fill up as buildMarkers runs.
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
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.events.OutPutGeneralEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.util.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 获取所有项目的地址信息
 */
public class GetDeptLocInfosJob extends ParamJob {

    /**
     * Address text mapped to (longitude, latitude) pairs found by the geocoder during this job;
     * created lazily in fillCoordinate and never filled from the AppHelper store.
     */
    private Map<String, Pair<Double, Double>> coordinateCache;

    /**
     * Maps each county-level marker point to the projects shown there; buildMarkers fills it while
     * creating county markers and reads it back when building the merged markers, which no longer
     * hold their own groups.
     */
    private Map<LatLng,List<OutPutGeneralEvent.DeptLocationInfo>> markerDeptMap = new HashMap<>();

    /**
     * AMap geocoder, created on first use from the application context and reused for the rest of
     * the job.
     */
    private GeocodeSearch geocodeSearch;

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return requestAllDeptLocationInfos(param);
    }

    public GetDeptLocInfosJob(Object param) {
        super(param);
    }

    protected OutPutGeneralEvent.GetAllDeptLocationInfoResult requestAllDeptLocationInfos(Object param)
            throws Throwable {
        OutPutGeneralEvent.GetAllDeptLocationInfoResult result =
                new OutPutGeneralEvent.GetAllDeptLocationInfoResult();
        // No request arguments follow because getDeptMapInfos takes none.
        RestInvoker.RestResult invokerResult = LbRestMethodProxy.callMethodV2(GetDeptMapInfos.class,
                RestInvoker.getMethod(GetDeptMapInfos.class, "getDeptMapInfos", null));
        result.fill(invokerResult);
        // Markers are built only from a successful response; on failure infoList and markers keep
        // the defaults of a new result.
        if(result.isSucc) {
            result.infoList = (List<OutPutGeneralEvent.DeptLocationInfo>)invokerResult.result;
            //构建markers
            result.markers = buildMarkers(result.infoList);
        }

        return result;
    }

    /**
     * 构建markers
     *
     * @return key: zoomTypeIndex value: list marker
     */
    private Map<Integer, List<OutPutGeneralEvent.OutPutMapMarkerInfo>> buildMarkers(List<OutPutGeneralEvent.DeptLocationInfo> infoList) {

        // These numbers are the keys of the returned map, one per zoom level; a level's key is
        // absent when no project could be grouped at that level.
        final int PROVICE_INDEX = 1, CITY_INDEX = 2, COUNTY_INDEX = 3;
        Map<Integer, List<OutPutGeneralEvent.OutPutMapMarkerInfo>> markers = new HashMap<>();
        //省的映射
        Map<String, List<OutPutGeneralEvent.DeptLocationInfo>> provinceMap = new HashMap<>();
        //市的映射
        Map<String, List<OutPutGeneralEvent.DeptLocationInfo>> cityMap = new HashMap<>();
        //区县的映射
        Map<String, List<OutPutGeneralEvent.DeptLocationInfo>> countyMap = new HashMap<>();
        // A null or empty list yields an empty map, so callers find no key at any level.
        if(null == infoList || infoList.isEmpty()) {
            return markers;
        }
        //按省市区（县）分
        for(int i = 0; i < infoList.size(); i++) {
            // A project joins at most one group per level; one with no province, city or county
            // name joins none, and one with a city name but no province name still joins the city
            // and county levels.
            OutPutGeneralEvent.DeptLocationInfo info = infoList.get(i);
            //省名称
            if(!TextUtils.isEmpty(info.provinceName)) {
                addToGroup(provinceMap, info.provinceName, info);
            }

            //市名称
            if(!TextUtils.isEmpty(info.cityName)) {
                // Projects without a city name are grouped under their province name at city
                // level, e.g. a project with province P and no city joins key P next to the real
                // city keys.
                addToGroup(cityMap, info.cityName, info);
            }else{//市为空的话通过省
                if(!TextUtils.isEmpty(info.provinceName)) {
                    addToGroup(cityMap, info.provinceName, info);
                }
            }

            //区县名称
            if(!TextUtils.isEmpty(info.countyName)) {
                // The county key joins all three names, e.g. P, C and D give P|C|D, so counties
                // with the same name in different cities stay apart; a missing part becomes empty,
                // as in |C|D.
                addToGroup(countyMap, emptyIfNull(info.provinceName) + "|" + emptyIfNull(info.cityName) + "|" + info.countyName, info);
            }else {
                //市不为空通过市来源
                if(!TextUtils.isEmpty(info.cityName)){
                    // Without a county name the project falls back to a county-level group keyed
                    // by its city name, or by its province name when the city is also empty.
                    addToGroup(countyMap, info.cityName, info);
                }else{//市为空的话通过省来源
                    if(!TextUtils.isEmpty(info.provinceName)) {
                        addToGroup(countyMap, info.provinceName, info);
                    }
                }
            }
        }

        //省
        if(!provinceMap.isEmpty()) {
            //随便挑选一个无障碍项目，取其坐标
            List<OutPutGeneralEvent.OutPutMapMarkerInfo> list = new ArrayList<>();
            // HashMap iteration order is unspecified, so the order of markers in each level list
            // is too.
            for(Map.Entry<String, List<OutPutGeneralEvent.DeptLocationInfo>> entry : provinceMap.entrySet()) {
                List<OutPutGeneralEvent.DeptLocationInfo> deptLocationInfoList = entry.getValue();
                if(null != deptLocationInfoList && !deptLocationInfoList.isEmpty()) {
                    OutPutGeneralEvent.OutPutMapMarkerInfo outPutMapMarkerInfo =
                            new OutPutGeneralEvent.OutPutMapMarkerInfo();
                    // The label is the group's project count, e.g. 3 projects give text 3; the
                    // county merge later parses this back into an int.
                    outPutMapMarkerInfo.text = deptLocationInfoList.size() + "";
                    outPutMapMarkerInfo.deptInfoList = deptLocationInfoList;
                    //区县一级使用县的坐标，否则使用省的坐标
                    String provinceRep = "";
                    // Stops at the first non-null project with a usable coordinate string, so
                    // later projects are ignored once one is found.
                    for(int i = 0; i < deptLocationInfoList.size(); i++) {
                        OutPutGeneralEvent.DeptLocationInfo deptLocationInfo = deptLocationInfoList.get(i);
                        if(null == deptLocationInfo) {
                            continue;
                        }
                        //区县一级使用县的坐标，否则使用省的坐标
                        if(deptLocationInfoList.size() == 1) {
                            // A one-project group tries only countyCoordinate and a larger group
                            // only proviceCoordinate, so a lone project that has just a province
                            // coordinate falls through to geocoding.
                            if(!TextUtils.isEmpty(deptLocationInfo.countyCoordinate)) {
                                provinceRep = deptLocationInfo.countyCoordinate;
                            }
                        }else {
                            if(!TextUtils.isEmpty(deptLocationInfo.proviceCoordinate)) {
                                provinceRep = deptLocationInfo.proviceCoordinate;
                            }
                        }
                        if(!TextUtils.isEmpty(provinceRep)) {
                            break;
                        }
                    }
                    if(!TextUtils.isEmpty(provinceRep)) {
                        //设置经度和纬度
                        Pair<Double, Double> provinceCoordinate = parseCoordinate(provinceRep);
                        // The first parsed value is used as longitude and the second as latitude,
                        // the same order fillCoordinate saves.
                        outPutMapMarkerInfo.longitude = provinceCoordinate.first;
                        outPutMapMarkerInfo.latitude = provinceCoordinate.second;
                    }else {
                        // With no coordinate string found, the address comes from the first
                        // project; if that entry is null the marker keeps the coordinates of a new
                        // OutPutMapMarkerInfo.
                        OutPutGeneralEvent.DeptLocationInfo deptLocationInfo = deptLocationInfoList.get(0);
                        if(null != deptLocationInfo) {
                            //动态获取坐标
                            String provinceName = deptLocationInfoList.size() == 1 ? emptyIfNull(deptLocationInfo.provinceName) + emptyIfNull(deptLocationInfo.cityName) + emptyIfNull(deptLocationInfo.countyName): deptLocationInfo.provinceName;
                            // A single project is located by its full address, e.g. P, C and D
                            // concatenated as PCD, while a larger group is located by the province
                            // name alone.
                            fillCoordinate(outPutMapMarkerInfo, provinceName);
                        }
                    }
                    list.add(outPutMapMarkerInfo);
                }
            }
            markers.put(PROVICE_INDEX, list);
        }

        //市
        if(!cityMap.isEmpty()) {
            List<OutPutGeneralEvent.OutPutMapMarkerInfo> list = new ArrayList<>();
            for(Map.Entry<String, List<OutPutGeneralEvent.DeptLocationInfo>> entry : cityMap.entrySet()) {
                List<OutPutGeneralEvent.DeptLocationInfo> deptLocationInfoList = entry.getValue();
                if(null != deptLocationInfoList && !deptLocationInfoList.isEmpty()) {
                    OutPutGeneralEvent.OutPutMapMarkerInfo outPutMapMarkerInfo =
                            new OutPutGeneralEvent.OutPutMapMarkerInfo();
                    outPutMapMarkerInfo.text = deptLocationInfoList.size() + "";
                    outPutMapMarkerInfo.deptInfoList = deptLocationInfoList;
                    //若是只有一条记录，需要判断是否是区县级，是，则取区县的坐标，否则取市的坐标
                    String cityRep = "";
                    //随便挑选一个无障碍项目，取其坐标
                    for(int i = 0; i < deptLocationInfoList.size(); i++) {
                        OutPutGeneralEvent.DeptLocationInfo deptLocationInfo = deptLocationInfoList.get(i);
                        if(null == deptLocationInfo) {
                            continue;
                        }
                        // In a one-project group a county coordinate wins, otherwise the city
                        // coordinate is taken; in a larger group only cityCoordinate counts.
                        if(deptLocationInfoList.size() == 1 && !TextUtils.isEmpty(deptLocationInfo.countyCoordinate)) {
                            cityRep = deptLocationInfo.countyCoordinate;
                        }else if (!TextUtils.isEmpty(deptLocationInfo.cityCoordinate)) {
                            cityRep = deptLocationInfo.cityCoordinate;
                        }

                        if(!TextUtils.isEmpty(cityRep)) {
                            break;
                        }
                    }
                    if(!TextUtils.isEmpty(cityRep)) {
                        //设置经度和纬度
                        Pair<Double, Double> cityCoordinate = parseCoordinate(cityRep);
                        outPutMapMarkerInfo.longitude = cityCoordinate.first;
                        outPutMapMarkerInfo.latitude = cityCoordinate.second;
                    }else {
                        OutPutGeneralEvent.DeptLocationInfo deptLocationInfo = deptLocationInfoList.get(0);
                        if(null != deptLocationInfo) {
                            //动态获取坐标
                            String cityName = deptLocationInfoList.size() == 1 ? emptyIfNull(deptLocationInfo.provinceName) + emptyIfNull(deptLocationInfo.cityName)+ emptyIfNull(deptLocationInfo.countyName) : (emptyIfNull(deptLocationInfo.provinceName) + emptyIfNull(deptLocationInfo.cityName));
                            // Geocoding address is province+city+county for one project and
                            // province+city for several, e.g. P and C give PC.
                            fillCoordinate(outPutMapMarkerInfo, cityName);
                        }
                    }
                    list.add(outPutMapMarkerInfo);
                }
            }
            markers.put(CITY_INDEX, list);
        }
        //区县
        if(!countyMap.isEmpty()) {
            List<OutPutGeneralEvent.OutPutMapMarkerInfo> list = new ArrayList<>();
            for(Map.Entry<String, List<OutPutGeneralEvent.DeptLocationInfo>> entry : countyMap.entrySet()) {
                List<OutPutGeneralEvent.DeptLocationInfo> deptLocationInfoList = entry.getValue();
                if(null != deptLocationInfoList && !deptLocationInfoList.isEmpty()) {
                    OutPutGeneralEvent.OutPutMapMarkerInfo outPutMapMarkerInfo =
                            new OutPutGeneralEvent.OutPutMapMarkerInfo();
                    outPutMapMarkerInfo.text = deptLocationInfoList.size() + "";
                    outPutMapMarkerInfo.deptInfoList = deptLocationInfoList;
                    //随便挑选一个无障碍项目，取其坐标
                    String countyRep = "";
                    for(int i = 0; i < deptLocationInfoList.size(); i++) {
                        OutPutGeneralEvent.DeptLocationInfo deptLocationInfo = deptLocationInfoList.get(i);
                        if(null == deptLocationInfo) {
                            continue;
                        }
                        // County groups use only countyCoordinate, whatever the group size.
                        if(!TextUtils.isEmpty(deptLocationInfo.countyCoordinate)) {
                            countyRep = deptLocationInfo.countyCoordinate;
                        }
                        if(!TextUtils.isEmpty(countyRep)) {
                            break;
                        }
                    }
                    //设置经度和纬度
                    if(!TextUtils.isEmpty(countyRep)) {
                        Pair<Double, Double> countyCoordinate = parseCoordinate(countyRep);
                        outPutMapMarkerInfo.longitude = countyCoordinate.first;
                        outPutMapMarkerInfo.latitude = countyCoordinate.second;
                    }else {
                        OutPutGeneralEvent.DeptLocationInfo deptLocationInfo = deptLocationInfoList.get(0);
                        if(null != deptLocationInfo) {
                            //动态获取坐标
                            String countyName = emptyIfNull(deptLocationInfo.provinceName) + emptyIfNull(deptLocationInfo.cityName) + emptyIfNull(deptLocationInfo.countyName);
                            // The geocoder gets the full address here, e.g. province P, empty city
                            // and county D give PD.
                            fillCoordinate(outPutMapMarkerInfo, countyName);
                        }
                    }
                    // Recorded before the merge below, so each merged marker can fetch a project
                    // list by the same latitude/longitude pair.
                    // Groups at the same point share one combined list.
                    LatLng markerLatLng = new LatLng(outPutMapMarkerInfo.latitude, outPutMapMarkerInfo.longitude);
                    // A second group at the same point gets a new list holding both groups'
                    // projects, e.g. lists of 3 and 2 give one of 5, so the first group's own list
                    // is left unchanged.
                    List<OutPutGeneralEvent.DeptLocationInfo> mergedDeptList = markerDeptMap.get(markerLatLng);
                    if(null == mergedDeptList) {
                        mergedDeptList = deptLocationInfoList;
                    }else {
                        mergedDeptList = new ArrayList<>(mergedDeptList);
                        mergedDeptList.addAll(deptLocationInfoList);
                    }
                    markerDeptMap.put(markerLatLng, mergedDeptList);
                    list.add(outPutMapMarkerInfo);
                }
            }

            //区县级别相同坐标的合并
            ArrayMap<Pair<Double, Double>, Integer> tmpCountyMap = new ArrayMap<>();
            // Sums the project counts of the county markers per (latitude, longitude) pair, e.g.
            // two markers at one point labelled 3 and 2 give one entry with 5; markers that got no
            // coordinate all hold the same default values and merge the same way.
            for(OutPutGeneralEvent.OutPutMapMarkerInfo countyInfo: list) {
                // Pair.create builds a new key each time; lookups still match because Pair
                // compares its elements with equals.
                if(tmpCountyMap.containsKey(Pair.create(countyInfo.latitude, countyInfo.longitude))) {
                    int count = tmpCountyMap.get(Pair.create(countyInfo.latitude, countyInfo.longitude));
                    tmpCountyMap.put(Pair.create(countyInfo.latitude, countyInfo.longitude), count + Integer.parseInt(countyInfo.text));
                }else {
                    tmpCountyMap.put(Pair.create(countyInfo.latitude, countyInfo.longitude), Integer.parseInt(countyInfo.text));
                }
            }
            //key：组合坐标 value: 个数
            List<OutPutGeneralEvent.OutPutMapMarkerInfo> listCountyMarkerTmp = new ArrayList<>();
            // Each distinct point becomes one new marker labelled with the summed count, whose
            // projects come from markerDeptMap, which by now holds the combined list for that
            // point.
            for(Map.Entry entry: tmpCountyMap.entrySet()) {
                OutPutGeneralEvent.OutPutMapMarkerInfo marker = new OutPutGeneralEvent.OutPutMapMarkerInfo();
                marker.latitude = ((Pair<Double, Double>)entry.getKey()).first;
                marker.longitude = ((Pair<Double, Double>)entry.getKey()).second;
                marker.text = String.valueOf(entry.getValue());
                // Looked up with a LatLng built from the same latitude and longitude the combined
                // list was stored under in the loop above.
                marker.deptInfoList = this.markerDeptMap.get(new LatLng(marker.latitude, marker.longitude));
                listCountyMarkerTmp.add(marker);
            }
            // The county level holds the merged markers rather than the per-group list, so each
            // map point appears once at this level.
            markers.put(COUNTY_INDEX, listCountyMarkerTmp);
        }

        return markers;
    }

    /**
     * 将字符串坐标（如：113.5，24.5）解析成两个double值，分别代表经度和纬度
     */
    private Pair<Double, Double> parseCoordinate(String coordinateStr) {
        // Splits at the last comma, e.g. 113.5,24.5 gives (113.5, 24.5) with the first value read
        // as longitude by every caller; empty input or no comma gives (0.0, 0.0).
        Pair<Double, Double> coordinate;
        if(TextUtils.isEmpty(coordinateStr)) {
            coordinate = new Pair<>(0.0D, 0.0D);
        }else {
            int index = coordinateStr.lastIndexOf(",");
            if (index != -1) {
                String lat = coordinateStr.substring(0, index);
                String longitude = coordinateStr.substring(index + 1);
                double latD = 0.0, longitudeD = 0.0;
                try {
                    // A part that fails to parse, and any part after it, stays 0.0, e.g. 113.5,abc
                    // gives (113.5, 0.0) and abc,24.5 gives (0.0, 0.0).
                    latD = Double.parseDouble(lat);
                    longitudeD = Double.parseDouble(longitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                coordinate = new Pair<>(latD, longitudeD);
            } else {
                coordinate = new Pair<>(0.0D, 0.0D);
            }
        }

        return coordinate;
    }

    /**
     * Turns null and empty strings into empty, so address parts can be concatenated without
     * producing the text null.
     */
    private String emptyIfNull(String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }

    /**
     * Appends the project to the list under key, creating a one-element list for a new key; each
     * list keeps projects in input order.
     */
    private void addToGroup(Map<String, List<OutPutGeneralEvent.DeptLocationInfo>> countyMap, String key, OutPutGeneralEvent.DeptLocationInfo value) {
        if(null == countyMap) {
            countyMap = new HashMap<>();
        }
        if(countyMap.containsKey(key)) {
            List<OutPutGeneralEvent.DeptLocationInfo> list = countyMap.get(key);
            list.add(value);
        }else {
            List<OutPutGeneralEvent.DeptLocationInfo> list = new ArrayList<>();
            list.add(value);
            countyMap.put(key, list);
        }
    }

    private void fillCoordinate(OutPutGeneralEvent.OutPutMapMarkerInfo markerInfo, String addr) {
        // A null marker or an empty address does nothing, so the marker keeps its current
        // coordinates.
        if(null == markerInfo || TextUtils.isEmpty(addr)) {
            return;
        }

        //先从缓存中取
        if(null == this.coordinateCache) {
            this.coordinateCache = new HashMap<>();
        }
        // A cached entry is used only if its pair is non-null; pairs are stored as (longitude,
        // latitude).
        if(this.coordinateCache.containsKey(addr)) {
            Pair<Double, Double> coordinate = this.coordinateCache.get(addr);
            if(null != coordinate) {
                markerInfo.longitude = coordinate.first;
                markerInfo.latitude = coordinate.second;
                return;
            }
        }

        //从本地获取
        String coordinateStr = AppHelper.loadCoordinate(addr);
        // A hit in the AppHelper store sets the marker but is not copied into coordinateCache.
        if(!TextUtils.isEmpty(coordinateStr)) {
            Pair<Double, Double> coordinateF = parseCoordinate(coordinateStr);
            markerInfo.longitude = coordinateF.first;
            markerInfo.latitude = coordinateF.second;
        }else {

            // Reached only on a miss in both stores; the geocoder is built once per job instance.
            if(null == this.geocodeSearch) {
                AppContext.getInstance();
                Context context = AppContext.getContext();
                this.geocodeSearch = new GeocodeSearch(context);
            }
            GeocodeQuery geocodeQuery = new GeocodeQuery(addr, "");
            List<GeocodeAddress> listGeocodeAddress  = null;
            try {
                // getFromLocationName runs the lookup synchronously on the job's thread; an
                // AMapException is printed and the marker keeps its coordinates.
                listGeocodeAddress = this.geocodeSearch.getFromLocationName(geocodeQuery);
            } catch (AMapException e) {
                e.printStackTrace();
            }
            // Only the first returned address is used; no result or no point leaves the marker
            // unchanged and stores nothing, so the same address is geocoded again on its next
            // lookup.
            if(null != listGeocodeAddress && !listGeocodeAddress.isEmpty()) {
                //第一条坐标有效
                GeocodeAddress geocodeAddress = listGeocodeAddress.get(0);
                if(null != geocodeAddress && null != geocodeAddress.getLatLonPoint()) {
                    // Only a successful lookup is cached and saved, both in longitude,latitude
                    // order, which is how parseCoordinate's callers read it back.
                    markerInfo.longitude = geocodeAddress.getLatLonPoint().getLongitude();
                    markerInfo.latitude = geocodeAddress.getLatLonPoint().getLatitude();
                    //缓存
                    this.coordinateCache.put(addr, new Pair<Double, Double>(markerInfo.longitude, markerInfo.latitude));
                    //保存信息
                    AppHelper.saveCoordinate(addr, markerInfo.longitude + "," + markerInfo.latitude);
                }
            }
        }
    }

    public interface GetDeptMapInfos {
        @ServerName("boss")
        @GET("rs/deptMap/getAllDeptInfos")
        Call<List<OutPutGeneralEvent.DeptLocationInfo>> getDeptMapInfos() throws Exception;
    }
}
