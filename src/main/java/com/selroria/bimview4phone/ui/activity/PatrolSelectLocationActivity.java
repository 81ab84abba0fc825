/*
 * Lets the user pick a patrol location on a map and returns it to the caller. Each device-location
 * fix, refresh, locate-button tap or chosen search result runs a POI search around the current
 * position and fills the nearby list. Typing a keyword runs the same search into a second list
 * that overlays the first. Tapping an entry updates the name and address labels, the single map
 * marker and resultLocation, which the confirm button sends back. Each caller sets loadMode and a
 * page counter just before calling searchPois. The response handler uses the mode as it was when
 * the request was sent to pick the target list and the operation.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.PatrolLocationEntity;
import com.selroria.bimview4phone.ui.adapter.LocationListAdapter;
import com.selroria.bimview4phone.ui.view.PatrolSelectLocationTopbar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PatrolSelectLocationActivity extends MyLubanBaseActivity {

    /**
     * Supplies the back and confirm callbacks wired in initView.
     */
    private PatrolSelectLocationTopbar topbar;

    private MaterialRefreshLayout refreshLayout;

    /**
     * recyclerView holds the nearby results; searchResultView holds the keyword results and is
     * visible only while the search text is non-empty.
     */
    private RecyclerView recyclerView, searchResultView;

    private LocationListAdapter adapter, searchAdapter;

    private MapView mapView;

    private AMap aMap;

    private EditText searchEditText;
    private ImageView searchClearButton;

    private Marker marker;

    private TextView locationNameView, addressView;

    private ImageView locationButton;

    /**
     * resultLocation is what the confirm button returns and may still be null then;
     * selectedLocation comes from the launching intent and stays fixed afterwards.
     */
    private PatrolLocationEntity.LocationInfo resultLocation, selectedLocation;//用户选中的位置，初始位置

    /**
     * Index in the nearby list of the entry last marked checked; starts at 0.
     */
    private int checkedPosition;

    /**
     * Null until the first location callback; while it is null, searchPois sends nothing and the
     * locate button does nothing.
     */
    private Location currentLocation;//当前位置

    /**
     * Written immediately before every searchPois call; searchPois copies it per request, so later
     * writes do not change how an earlier response is handled.
     */
    private LoadMode loadMode = LoadMode.REFRESH;

    /**
     * Used as the query keyword for every search, including nearby refreshes; the text watcher
     * resets it to empty when the box is cleared.
     */
    private String searchKeyword = "";

    /**
     * 1-based page of the nearby list; raised before a load-more request and lowered again if that
     * page fails.
     */
    private int refreshPage = 1;

    private int searchPage = 1;

    /**
     * Stays true until the first successful REFRESH response; while true, an incoming
     * selectedLocation keeps the labels and marker.
     */
    private boolean firstLoad = true;

    /**
     * True while the search box has text; the back key and the topbar back button then clear the
     * search instead of finishing.
     */
    private boolean isSearching;

    private enum LoadMode {
        REFRESH, LOADMORE, SEARCH_REFRESH, SEARCH_LOADMORE
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_patrol_selectlocation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapView = (MapView) findViewById(R.id.mapView);
        // The MapView must get onCreate with the saved state before getMap is used; the lifecycle
        // overrides below forward the remaining events.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }

        // Turns on location updates, and each update starts a nearby search, so the list fills as
        // soon as a fix arrives.
        initMap();

        Intent intent = getIntent();
        if (intent != null) {
            selectedLocation = (PatrolLocationEntity.LocationInfo) intent.getSerializableExtra("intent.locationInfo");
        }
        // A location passed in by the caller is shown at once and becomes the default result, so
        // confirming without touching anything returns it unchanged.
        if (selectedLocation != null) {
            resultLocation = selectedLocation;
            locationNameView.setText(selectedLocation.locationName);
            addressView.setText(selectedLocation.addressName);
            //显示坐标点
            showMarker(selectedLocation);
        }

        // Any refresh started before a fix sends no request, because currentLocation is still
        // null; the indicator is stopped by the first search response, since every response calls
        // finishRefresh while refreshing.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void bindView() {
        locationNameView = (TextView) findViewById(R.id.tv_locationName);
        addressView = (TextView) findViewById(R.id.tv_address);
        searchEditText = (EditText) findViewById(R.id.et_search);
        searchClearButton = (ImageView) findViewById(R.id.iv_search_clear);
        topbar = (PatrolSelectLocationTopbar) findViewById(R.id.topbar);

        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrl);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        searchResultView = (RecyclerView) findViewById(R.id.rv_search);
        searchResultView.setLayoutManager(new LinearLayoutManager(this));

        locationButton = (ImageView) findViewById(R.id.iv_location);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press, so the activity stays open and only the search
        // is dismissed.
        if (keyCode == KeyEvent.KEYCODE_BACK && isSearching) {
            //点击返回键取消搜索
            clearSearch();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clearSearch() {
        //搜索状态下，点击返回则返回初始位置界面
        searchAdapter.a(new ArrayList<PatrolLocationEntity.LocationInfo>());
        searchResultView.setVisibility(View.INVISIBLE);
        searchEditText.setText("");
    }

    @Override
    protected void initView() {
        topbar.setOnTopbarListener(new PatrolSelectLocationTopbar.TopbarListener() {
            @Override
            public void onBackClick() {
                if(isSearching) {
                    clearSearch();
                } else {
                    finish();
                }
            }

            @Override
            public void onSureClick() {
                //确定选中地址
                Intent intent = new Intent();
                // Result code 1 with the chosen location under "result.locationInfo"; the value is
                // null if no location was ever set.
                intent.putExtra("result.locationInfo", resultLocation);
                setResult(1, intent);
                finish();
            }
        });

        initSearchView();

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // A pull-to-refresh always restarts the nearby list from page 1 at the last known
                // position.
                loadMode = LoadMode.REFRESH;
                refreshPage = 1;
                searchPois(currentLocation, refreshPage, null);
            }
        });

        adapter = new LocationListAdapter(R.layout.rvitem_patrol_locationlist, new ArrayList<PatrolLocationEntity.LocationInfo>());
        recyclerView.setAdapter(adapter);

        searchAdapter = new LocationListAdapter(R.layout.rvitem_patrol_locationlist, new ArrayList<PatrolLocationEntity.LocationInfo>());
        searchResultView.setAdapter(searchAdapter);

        searchAdapter.d(2);
        searchAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // The bounds check against the adapter's item list ignores taps on positions
                // outside the current results.
                if (position >= 0 && position < searchAdapter.g().size()) {
                    PatrolLocationEntity.LocationInfo locationInfo = (PatrolLocationEntity.LocationInfo) searchAdapter.g().get(position);
                    resultLocation = locationInfo;
                    if(locationInfo != null) {
                        //对结果的地址进行处理
                        locationNameView.setText(locationInfo.locationName);
                        addressView.setText(locationInfo.addressName);

                        // The picked entry is inserted at index 0 of the reloaded nearby list, so
                        // the check index is reset to match it.
                        checkedPosition = 0;
                        // Clearing first also empties searchKeyword through the text watcher, so
                        // the following nearby search is not filtered by the old keyword.
                        clearSearch();
                        loadMode = LoadMode.REFRESH;
                        refreshPage = 1;
                        // The search is still centred on the device position, not on the picked
                        // point; the picked entry is passed along so that the response puts it
                        // first and moves the marker to it.
                        searchPois(currentLocation, refreshPage, locationInfo);

                        DensityUtil.hideSoftInput(PatrolSelectLocationActivity.this);
                    }
                }
            }
        });
        searchAdapter.a(new c_2.e() {
            @Override
            public void a() {
                //加载更多
                loadMode = LoadMode.SEARCH_LOADMORE;
                // The page is advanced before the request; a failed response steps it back so the
                // same page is asked for again.
                searchPage++;
                searchPois(currentLocation, searchPage, null);
            }
        });

        adapter.d(2);
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                //加载更多
                loadMode = LoadMode.LOADMORE;
                refreshPage++;
                searchPois(currentLocation, refreshPage, null);
            }
        });
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 quickAdapter, View view, int position) {
                if (position >= 0 && position < adapter.g().size()) {
                    // Updates the check marks first, so the list shows the tapped row as selected,
                    // then moves the marker and labels to it.
                    checkItem(position);

                    PatrolLocationEntity.LocationInfo locationInfo = (PatrolLocationEntity.LocationInfo) adapter.g().get(position);
                    resultLocation = locationInfo;
                    showMarker(locationInfo);
                    if(locationInfo != null) {
                        //对结果的地址进行处理
                        locationNameView.setText(locationInfo.locationName);
                        addressView.setText(locationInfo.addressName);
                    }
                }
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLocation != null){
                    // Re-centres the camera on the device at zoom 14, the same level initMap sets,
                    // then reloads the nearby list from page 1.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),
                            currentLocation.getLongitude()), 14));
                    loadMode = LoadMode.REFRESH;
                    refreshPage = 1;
                    searchPois(currentLocation, refreshPage, null);
                }
            }
        });
    }

    private void initSearchView() {
        // Looks the views up again by the same ids bindView uses, so the fields keep pointing at
        // the same widgets.
        searchClearButton = (ImageView) findViewById(R.id.iv_search_clear);
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });

        searchEditText = (EditText) findViewById(R.id.et_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchKeyword = s.toString();
                // An empty box ends search mode and hides the overlay but leaves its last results
                // in place until clearSearch empties them.
                if (TextUtils.isEmpty(searchKeyword)) {
                    searchClearButton.setVisibility(View.GONE);
                    isSearching = false;
                    searchResultView.setVisibility(View.INVISIBLE);
                } else {
                    searchClearButton.setVisibility(View.VISIBLE);
                    // Each edit with non-empty text starts a new first-page keyword search around
                    // the current position.
                    isSearching = true;
                    loadMode = LoadMode.SEARCH_REFRESH;
                    searchPage = 1;
                    searchPois(currentLocation, searchPage, null);

                    searchResultView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEditText.setSingleLine();
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    DensityUtil.hideSoftInput(AppContext.getContext(), searchEditText);
                }
                // Returning false lets the editor run its default action after the keyboard is
                // hidden.
                return false;
            }
        });
        setSearchHint("搜索地址");
    }

    private void setSearchHint(String hintContent) {
        //输入框提示
        String hint = hintContent;
        SpannableString ss = new SpannableString(hint);
        // The span covers the whole hint, and the true flag makes 15 a dip size, so only the hint
        // text gets this size.
        ss.setSpan(new AbsoluteSizeSpan(15, true), 0, ss.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchEditText.setHint(new SpannedString(ss));
    }

    /**
     * Marks one row checked and unmarks the previous one. Example: checkedPosition 2, tap row 5:
     * row 5 is set and redrawn, row 2 is cleared and redrawn, checkedPosition becomes 5. Tapping a
     * row that is already checked changes no flags and only records the index.
     */
    private void checkItem(int position) {
        PatrolLocationEntity.LocationInfo info = (PatrolLocationEntity.LocationInfo) adapter.g().get(position);
        if (!info.isChecked) {
            info.isChecked = true;

            // The old index is range-checked because a refresh can replace the list with a shorter
            // one.
            if (checkedPosition >= 0 && checkedPosition < adapter.g().size()) {
                PatrolLocationEntity.LocationInfo checkedEntity = (PatrolLocationEntity.LocationInfo)adapter.g().get(checkedPosition);
                if(checkedEntity.isChecked){
                    checkedEntity.isChecked = false;
                    adapter.notifyItemChanged(checkedPosition);
                }
            }

            adapter.notifyItemChanged(position);
        }
        checkedPosition = position;
    }

    private void initMap(){
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // Asks for a location update every 5000 ms and draws the device position with the app's
        // own icon.
        myLocationStyle.interval(5000);
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.patrol_current_location_map_icon)));
        aMap.setMyLocationStyle(myLocationStyle);

        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        // The map's built-in locate button is turned off because locationButton does that job.
        settings.setMyLocationButtonEnabled(false);
        settings.setScaleControlsEnabled(true);
        settings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);

        aMap.moveCamera(CameraUpdateFactory.zoomTo(14));

        aMap.setMyLocationEnabled(true);

        //当前位置
        aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Every fix reloads the nearby list from page 1; once firstLoad is false, each
                // such response also moves the labels, marker and resultLocation to its first
                // entry.
                if(location != null){
                    currentLocation = location;
                    loadMode = LoadMode.REFRESH;
                    refreshPage = 1;
                    searchPois(location, refreshPage, null);
                }
            }
        });
    }

    private void searchPois(final Location location, final int pageNum, final PatrolLocationEntity.LocationInfo _1stInfo) {
        if(location != null) {
            // Captured now because loadMode can change before the asynchronous response arrives.
            final LoadMode requestMode = loadMode;
            PoiSearch.Query query = new PoiSearch.Query(searchKeyword, "19", "");
            // A page size of 12 matches the "fewer than 12" end-of-list checks in the response
            // handler.
            query.setPageSize(12);
            query.setPageNum(pageNum);//设置查询第page页

            PoiSearch poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int rCode) {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.finishRefresh();
                    }
                    // Responses are routed by loadMode as it stood when the request was sent.
                    LoadMode loadMode = requestMode;
                    if (loadMode == LoadMode.LOADMORE) {
                        adapter.e();
                    } else if (loadMode == LoadMode.SEARCH_LOADMORE) {
                        searchAdapter.e();
                    }

                    if (rCode == com.amap.api.services.core.AMapException.CODE_AMAP_SUCCESS) {
                        List<PatrolLocationEntity.LocationInfo> locationInfoList = convertPois(result);
                        // A REFRESH replaces the nearby list, with the entry picked from the
                        // search results put first when there is one.
                        if (loadMode == LoadMode.REFRESH) {
                            //查询初始位置
                            if(_1stInfo != null) {
                                //第一个点为用户点击选中点
                                locationInfoList.add(0, _1stInfo);
                            }
                            // The first entry drives the labels and marker unless this is the
                            // first response and the caller passed a location. Example: a location
                            // is given, the first fix arrives, the caller's location stays shown
                            // and firstLoad becomes false; on the next fix the first nearby entry
                            // replaces it.
                            if(selectedLocation == null || (firstLoad == false)) {
                                //如果是用户选中定位
                                if(locationInfoList != null && !locationInfoList.isEmpty()) {
                                    PatrolLocationEntity.LocationInfo locationInfo = locationInfoList.get(0);
                                    locationNameView.setText(locationInfo.locationName);
                                    addressView.setText(locationInfo.addressName);
                                    resultLocation = locationInfo;
                                    //显示坐标点
                                    showMarker(locationInfo);
                                }
                            }
                            firstLoad = false;
                            adapter.a(locationInfoList);
                            if (locationInfoList == null || locationInfoList.isEmpty()) {
                                adapter.a(PatrolSelectLocationActivity.this, R.drawable.hint_content_empty, "没有搜索到相应的位置", null);
                            }
                            //判断显示的数量是否满额
                            if (locationInfoList == null || locationInfoList.size() < 12) {//poi查询每页显示12条
                                adapter.d();
                            }
                        } else if (loadMode == LoadMode.LOADMORE) {
                            adapter.b(locationInfoList);
                            if (locationInfoList == null || locationInfoList.size() < 12) {
                                adapter.d();
                            }
                        } else if (loadMode == LoadMode.SEARCH_REFRESH) {
                            // The keyword is handed to the search adapter together with the first
                            // page of keyword results.
                            searchAdapter.a(searchKeyword);
                            searchAdapter.a(locationInfoList);
                            if (locationInfoList == null || locationInfoList.size() < 12) {
                                searchAdapter.d();
                            }
                            if (locationInfoList == null || locationInfoList.isEmpty()) {
                                searchAdapter.a(PatrolSelectLocationActivity.this, R.drawable.hint_content_empty, "没有搜索到相应的位置", null);
                            }
                        } else if (loadMode == LoadMode.SEARCH_LOADMORE) {
                            searchAdapter.b(locationInfoList);
                            if (locationInfoList == null || locationInfoList.size() < 12) {
                                searchAdapter.d();
                            }
                        }
                    } else {
                        // Picks the list whose request failed, so the error is shown in that list.
                        LocationListAdapter latelyAdapter = null;
                        if (loadMode == LoadMode.REFRESH) {
                            adapter.d();
                            latelyAdapter = adapter;
                        } else if (loadMode == LoadMode.LOADMORE) {
                            // A page that did not load is requested again on the next load-more.
                            if (refreshPage == pageNum) {
                                refreshPage--;
                            }
                            adapter.f();
                            latelyAdapter = adapter;
                        } else if (loadMode == LoadMode.SEARCH_REFRESH) {
                            searchAdapter.d();
                            latelyAdapter = searchAdapter;
                        } else if (loadMode == LoadMode.SEARCH_LOADMORE) {
                            if (searchPage == pageNum) {
                                searchPage--;
                            }
                            searchAdapter.f();
                            latelyAdapter = searchAdapter;
                        }
                        // If the target list has no items, an in-list network error with a retry
                        // action is shown in it; if items are already shown, they stay in place
                        // and only a toast appears.
                        if (latelyAdapter.g().isEmpty()) {
                            c_2.b retry = null;
                            if(loadMode == LoadMode.SEARCH_REFRESH
                                    || loadMode == LoadMode.SEARCH_REFRESH) {
                                retry = new c_2.b (){

                                    @Override
                                    public void a() {
                                        // Runs again with the location captured by this request
                                        // and the current searchPage.
                                        searchPois(location, searchPage, null);
                                    }
                                };
                            }

                            latelyAdapter.a(PatrolSelectLocationActivity.this, R.drawable.hint_net_error, "网络错误", retry);
                        } else {
                            showToast("网络错误");
                        }
                    }
                }

                @Override
                public void onPoiItemSearched(PoiItem arg0, int arg1) {

                }
            });

            // Results are limited to a circle of radius 3000 around the given position.
            PoiSearch.SearchBound searchBound = new PoiSearch.SearchBound(new LatLonPoint(location.getLatitude(), location.getLongitude()), 3000);
            poiSearch.setBound(searchBound);

            poiSearch.searchPOIAsyn();//开始搜索
        }
    }

    /**
     * Keeps one marker only: it is created with the selection icon the first time, and later calls
     * move it and update its title and snippet. A null location is ignored.
     */
    private void showMarker(PatrolLocationEntity.LocationInfo info) {
        if(info != null && aMap != null) {
            LatLng latLng = new LatLng(info.latitude, info.longitude);
            if (marker == null) {
                MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(info.locationName).snippet(info.addressName);
                markerOptions.icon( BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.patrol_select_location_map_icon)));
                marker = aMap.addMarker(markerOptions);
            } else {
                marker.setPosition(latLng);
                marker.setTitle(info.locationName);
                marker.setSnippet(info.addressName);
            }
        }
    }

    /**
     * Turns each POI into a LocationInfo whose name is the POI title. Missing text fields become
     * empty strings, and a missing point leaves the coordinates at their defaults. An empty or
     * null result gives an empty list, never null.
     */
    private List<PatrolLocationEntity.LocationInfo> convertPois(PoiResult result){
        List<PatrolLocationEntity.LocationInfo> list = new ArrayList<>();
        if(result != null && result.getPois() != null && !result.getPois().isEmpty()) {
            ArrayList<PoiItem> items = result.getPois();
            String title, locationName, addressName, provinceName, cityName, districtName, snippet;
            for (int i = 0; i < items.size(); i++) {
                PoiItem item = items.get(i);

                title = item.getTitle();
                if(title == null) {
                    title = "";
                }
                provinceName = item.getProvinceName();
                if (provinceName == null) {
                    provinceName = "";
                }
                cityName = item.getCityName();
                if (cityName == null) {
                    cityName = "";
                }

                districtName = item.getAdName();
                if (districtName == null) {
                    districtName = "";
                }

                snippet = item.getSnippet();
                if (snippet == null) {
                    snippet = "";
                }

                locationName = title;

                LatLonPoint latLonPoint = item.getLatLonPoint();

                // Adjacent parts that repeat are dropped. Example: province P, city P, district D
                // and snippet S give "PDS". If the district equals the snippet, the title takes
                // the snippet's place, so P, C, D, D with title T give "PCDT".
                addressName = provinceName + (TextUtils.equals(provinceName, cityName) ? "" : cityName) + (TextUtils.equals(cityName, districtName) ? "" : districtName) + (TextUtils.equals(districtName, snippet) ? locationName : snippet);

                PatrolLocationEntity.LocationInfo info = new PatrolLocationEntity.LocationInfo(locationName, addressName);
                if(latLonPoint != null) {
                    info.latitude = latLonPoint.getLatitude();
                    info.longitude = latLonPoint.getLongitude();
                }
                list.add(info);
            }
        }
        return list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The MapView must receive each activity lifecycle event; these overrides forward destroy,
        // resume, pause and save-state to it.
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

}
