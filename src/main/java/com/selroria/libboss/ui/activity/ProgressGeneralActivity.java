/*
 * Shows department progress on a map as count-labelled markers and lets the user narrow them by
 * keyword and by filter groups. Map data arrives through event-bus result handlers and is kept per
 * zoom level (markerMap) and per position (deptInfoMap). refreshMarkers applies the keyword and
 * the status, area and progress filters to rebuild the filtered maps, and showMarkersForLevel
 * draws either the filtered or the full set for the level derived from the camera zoom. Tapping a
 * marker opens a list of the departments at that position; choosing one starts a project lookup
 * whose result opens the detail screen. The filter drawer loads its conditions once, and filters
 * are applied whenever the drawer closes.
 */
package com.selroria.libboss.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.libboss.aspect.BossGroupLogger;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.job.GetProgressMapFilterConditionJob;
import com.selroria.libboss.job.GetProgressMapInfoJob;
import com.selroria.libboss.log.BossLogService;
import com.selroria.libboss.ui.fragment.ProgressGeneralFilterFragment;
import com.selroria.libboss.ui.view.ProgressDeptDialog;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.events.LibBimCommonEvent;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.TipView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ProgressGeneralActivity extends MyLubanBaseActivity {

  // join point passed to the logging aspect from collectLog
  private static JoinPoint.StaticPart collectLogStaticPart;

  private TopBar topBar;

  private MapView mapView;

  /**
   * Marker infos from the map-info result, keyed by display level (1 to 3, see zoomToLevel); never
   * altered by filtering.
   */
  private Map<Integer, List<ProgressEntity.ProgressMapMarkerInfo>> markerMap;

  /**
   * Filtered copy of markerMap, rebuilt by refreshMarkers; showMarkersForLevel reads it only while
   * isFiltering() is true.
   */
  private Map<Integer, List<ProgressEntity.ProgressMapMarkerInfo>> filteredMarkerMap = new HashMap<>();

  /**
   * Departments grouped by map position, as received with the map info.
   */
  private Map<LatLng, List<ProgressEntity.ProgressDeptInfo>> deptInfoMap;

  /**
   * Filtered copy of deptInfoMap; positions whose departments all fail the filters get no entry.
   */
  private Map<LatLng, List<ProgressEntity.ProgressDeptInfo>> filteredDeptMap = new HashMap<>();

  /**
   * Position-to-departments lookup filled by addMarkers for each marker drawn; marker clicks and
   * icon redraws read it, and a later marker at the same position overwrites the entry.
   */
  private Map<LatLng, List<ProgressEntity.ProgressDeptInfo>> markerDeptMap = new HashMap<>();

  private Marker selectedMarker;

  private AMap aMap;

  /**
   * Display level shown now; onCameraChange redraws only when zoomToLevel yields a different
   * value.
   */
  private int currentLevel = 1;

  private List<ProgressEntity.FilterGroupListItem> filterGroups;

  private ProgressGeneralFilterFragment filterFragment;

  /**
   * Set after the first successful filter-condition load, so later menu taps open the drawer
   * without reloading.
   */
  private boolean filterLoaded;

  private EditText searchEdit;

  /**
   * Department-name substring applied by matchesKeyword; null or empty means no keyword filter.
   */
  private String keyword;

  private ProgressDeptDialog deptDialog;

  /**
   * Department chosen in the dialog, read when the project lookup result arrives.
   */
  private ProgressEntity.ProgressDeptInfo selectedDept;

  /**
   * Selected values of filter group 801, matched against the department status as a string.
   */
  private List<String> statusFilters;
  /**
   * Selected range labels of filter group 802; see matchesArea for the accepted labels.
   */
  private List<String> areaFilters;
  /**
   * Selected range labels of filter group 803; see matchesProgress for the accepted labels.
   */
  private List<String> progressRatioFilters;
  /**
   * Total number of selected filter items across all groups; any value above zero makes
   * isFiltering() true.
   */
  private int filterCount = 0;

  private DrawerLayout drawerLayout;

  /**
   * Created lazily on the first filtered redraw and added to infoLayout, then shown or hidden for
   * each later filtered redraw.
   */
  private TipView tipView;

  private View rightMenuFrame;

  private LinearLayout infoLayout;

  private TextView deptNumText;
  private TextView finishDeptNumText;
  private TextView completionRateText;
  private ImageView menuButton;
  private ImageView retryButton;

  static {
    // Runs once at class load, before any instance can call collectLog.
    initJoinPoints();
  }

  private static void initJoinPoints() {
    // Describes collectLog (name, declaring class, parameter types and names, void return) so the
    // logging call gets a static part matching the method.
    Factory factory = new Factory("ProgressGeneralActivity.java", ProgressGeneralActivity.class);
    collectLogStaticPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("2", "collectLog", "com.selroria.libboss.ui.activity.ProgressGeneralActivity",
            "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 862);
  }

  @Override protected void setContentView() {
    super.setContentView();
    setContentView(R.layout.activity_progressgeneral);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mapView = (MapView) findViewById(R.id.mapView);
    // The map view must receive the saved state before getMap is used, and initMap dereferences
    // aMap, so the order here matters.
    mapView.onCreate(savedInstanceState);
    if (aMap == null) {
      aMap = mapView.getMap();
    }
    initMap();
    loadMapInfo();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes an open filter drawer first; closing it fires onDrawerClosed, which applies the
    // current selections.
    if (keyCode == KeyEvent.KEYCODE_BACK && drawerLayout != null) {
      if (drawerLayout.isDrawerOpen(rightMenuFrame)) {
        drawerLayout.closeDrawer(rightMenuFrame);
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override protected void bindView() {
    topBar = (TopBar) findViewById(R.id.topbar);
    infoLayout = (LinearLayout) findViewById(R.id.llyt_info);
    retryButton = (ImageView) findViewById(R.id.iv_retry);
    drawerLayout = (DrawerLayout) findViewById(R.id.dlyt_progressgeneral);
    searchEdit = (EditText) findViewById(R.id.et_search);
    deptNumText = (TextView) findViewById(R.id.tv_dept_num);
    finishDeptNumText = (TextView) findViewById(R.id.tv_finish_dept_num);
    completionRateText = (TextView) findViewById(R.id.tv_completion_rate);
    menuButton = (ImageView) findViewById(R.id.view_menu_btn);
    rightMenuFrame = findViewById(R.id.rightmenu_frame);
    ViewGroup.LayoutParams layoutParams = rightMenuFrame.getLayoutParams();
    // Drawer width is the screen width minus 48dp, e.g. a 1080px screen at density 3 gives 1080 -
    // 144 = 936px, leaving a strip of map visible.
    layoutParams.width =
        DensityUtil.getScreenSize(this).first - DensityUtil.dp2px(getApplicationContext(), 48.0F);
    rightMenuFrame.setLayoutParams(layoutParams);
  }

  @Override protected void initView() {
    topBar.init(R.drawable.topbar_back_selector, -1, -1, "进度总览", R.drawable.topbar_bg2);
    topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
      @Override public void onClick() {
        finish();
      }
    });
    searchEdit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      // Only clearing the field refilters right away; non-empty text is applied when the search
      // action is pressed.
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        String key = s.toString();
        if (TextUtils.isEmpty(key)) {
          keyword = key;
          refreshMarkers();
        }
      }

      @Override public void afterTextChanged(Editable s) {

      }
    });
    searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          keyword = searchEdit.getText().toString();
          refreshMarkers();
          DensityUtil.hideSoftInput(ProgressGeneralActivity.this);
        }
        // Returning false lets the default editor-action handling still run after the search.
        return false;
      }
    });
    searchEdit.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        searchEdit.setCursorVisible(true);
      }
    });
    // Locked closed, so the drawer cannot be swiped open and only the menu button opens it.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

      }

      @Override public void onDrawerOpened(@NonNull View drawerView) {

      }

      @Override public void onDrawerClosed(@NonNull View drawerView) {
        // Every close, whether from confirm, back or code, re-reads the fragment's selections and
        // applies them.
        applyFilterGroups(filterFragment.collectSelections());
      }

      @Override public void onDrawerStateChanged(int newState) {

      }
    });
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        DensityUtil.hideSoftInput(ProgressGeneralActivity.this);
        // The first tap loads the conditions; the result handler then opens the drawer itself.
        if (!filterLoaded) {
          loadFilterConditions();
        } else {
          openFilterDrawer();
        }
      }
    });
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        loadMapInfo();
      }
    });
  }

  /**
   * Rebuilds both filtered maps from the full data, then redraws the current level. Each marker is
   * rebuilt with only its passing departments and a label equal to their count, e.g. a marker with
   * 5 departments of which 2 match becomes a marker labelled "2"; markers with none left are
   * dropped, while empty source lists still get an empty entry.
   */
  private void refreshMarkers() {
    if (filteredMarkerMap != null) {
      filteredMarkerMap.clear();
    }
    if (markerMap == null || markerMap.isEmpty()) {
      return;
    }
    for (Map.Entry<Integer, List<ProgressEntity.ProgressMapMarkerInfo>> entry : markerMap.entrySet()) {
      List<ProgressEntity.ProgressMapMarkerInfo> markerInfos = entry.getValue();
      List<ProgressEntity.ProgressMapMarkerInfo> filteredInfos = new ArrayList<>();
      if (markerInfos == null || markerInfos.isEmpty()) {
        filteredMarkerMap.put(entry.getKey(), filteredInfos);
        continue;
      }
      for (int i = 0; i < markerInfos.size(); i++) {
        ProgressEntity.ProgressMapMarkerInfo info = markerInfos.get(i);
        List<ProgressEntity.ProgressDeptInfo> depts = filterDepts(info.deptInfoList);
        if (!depts.isEmpty()) {
          ProgressEntity.ProgressMapMarkerInfo mInfo =
              new ProgressEntity.ProgressMapMarkerInfo(info.latitude, info.longitude, depts.size() + "");
          mInfo.deptInfoList = depts;
          filteredInfos.add(mInfo);
        }
      }
      filteredMarkerMap.put(entry.getKey(), filteredInfos);
    }

    if (filteredDeptMap != null) {
      filteredDeptMap.clear();
    }
    if (deptInfoMap == null || deptInfoMap.isEmpty()) {
      // Marker filtering is already done, so the current level is still redrawn even without
      // per-position data.
      showMarkersForLevel(currentLevel);
      return;
    }
    for (Map.Entry<LatLng, List<ProgressEntity.ProgressDeptInfo>> entry : deptInfoMap.entrySet()) {
      List<ProgressEntity.ProgressDeptInfo> depts = entry.getValue();
      List<ProgressEntity.ProgressDeptInfo> filteredDepts = new ArrayList<>();
      if (depts == null || depts.isEmpty()) {
        filteredDeptMap.put(entry.getKey(), filteredDepts);
        continue;
      }
      depts = filterDepts(depts);
      if (!depts.isEmpty()) {
        filteredDeptMap.put(entry.getKey(), depts);
      }
    }

    showMarkersForLevel(currentLevel);
  }

  /**
   * Keeps a department only if it passes all four checks (keyword, status, area, progress); null
   * entries are skipped and a null or empty input gives an empty list.
   */
  private List<ProgressEntity.ProgressDeptInfo> filterDepts(List<ProgressEntity.ProgressDeptInfo> depts) {
    List<ProgressEntity.ProgressDeptInfo> filteredDepts = new ArrayList<>();
    if (depts == null || depts.isEmpty()) {
      return filteredDepts;
    }
    for (int i = 0; i < depts.size(); i++) {
      ProgressEntity.ProgressDeptInfo deptInfo = depts.get(i);
      if (deptInfo == null) {
        continue;
      }
      if (!matchesKeyword(deptInfo)) {
        continue;
      }
      if(!matchesStatus(deptInfo)) {
        continue;
      }
      if(!matchesArea(deptInfo)) {
        continue;
      }
      if(!matchesProgress(deptInfo)) {
        continue;
      }
      filteredDepts.add(deptInfo);
    }
    return filteredDepts;
  }

  private boolean matchesKeyword(ProgressEntity.ProgressDeptInfo deptInfo) {
    if (TextUtils.isEmpty(keyword)) {
      return true;
    }
    if (TextUtils.isEmpty(deptInfo.name)) {
      return false;
    }
    // Case-sensitive substring match on the name; departments without a name fail once a keyword
    // is set.
    return deptInfo.name.contains(keyword);
  }

  private boolean matchesStatus(ProgressEntity.ProgressDeptInfo deptInfo) {
    if (statusFilters == null || statusFilters.isEmpty()) {
      return true;
    }
    if (deptInfo == null || deptInfo.status == null) {
      return false;
    }
    // Status is compared as text, e.g. status 2 matches when the selections contain "2".
    return statusFilters.contains(deptInfo.status + "");
  }

  /**
   * Passes when the area falls in any selected range, each range being [min, max). For example,
   * area 30000 with "10000-50000" selected passes, since 30000 >= 10000 and 30000 < 50000; area
   * 50000 falls in "50000-100000" instead.
   */
  private boolean matchesArea(ProgressEntity.ProgressDeptInfo deptInfo) {
    if(areaFilters == null || areaFilters.isEmpty()) {
      return true;
    }
    if(deptInfo == null || deptInfo.area == null) {
      return false;
    }
    double area = deptInfo.area;
    for(int i = 0; i < areaFilters.size(); i++) {
      String areaFilter = areaFilters.get(i);
      if(areaFilter == null) {
        continue;
      }
      double min = -1, max = -1;
      switch (areaFilter) {
        case "0-10000":
          min = 0;
          max = 10000;
          break;
        case "10000-50000":
          min = 10000;
          max = 50000;
          break;
        case "50000-100000":
          min = 50000;
          max = 100000;
          break;
        // Open-ended range: max stays -1, so only the lower bound is checked below.
        case "100000-∞":
          min = 100000;
          break;
      }
      if(area >= min) {
        // max of -1 marks a range with no upper bound.
        if(max == -1) {
          return true;
        }
        if(area < max) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Same half-open range test as matchesArea, applied to progressRatio as a fraction of 1.
   */
  private boolean matchesProgress(ProgressEntity.ProgressDeptInfo deptInfo) {
    if(progressRatioFilters == null || progressRatioFilters.isEmpty()) {
      return true;
    }
    if(deptInfo == null || deptInfo.progressRatio == null) {
      return false;
    }
    double ratio = deptInfo.progressRatio;
    for(int i = 0; i < progressRatioFilters.size(); i++) {
      String progressFilter = progressRatioFilters.get(i);
      if(progressFilter == null) {
        continue;
      }
      double min = -1, max = -1;
      switch (progressFilter) {
        case "0.00-0.10":
          min = 0.0;
          max = 0.1;
          break;
        case "0.10-0.30":
          min = 0.1;
          max = 0.3;
          break;
        case "0.30-0.50":
          min = 0.3;
          max = 0.5;
          break;
        case "0.50-0.80":
          min = 0.5;
          max = 0.8;
          break;
        case "0.80-0.90":
          min = 0.8;
          max = 0.9;
          break;
        case "0.90-0.99":
          min = 0.9;
          // The boundary at 0.995 splits the last two ranges: 0.993 falls in "0.90-0.99", while
          // 0.997 counts as "1.00-1.00".
          max = 0.995;
          break;
        case "1.00-1.00":
          min = 0.995;
          break;
      }
      if(ratio >= min) {
        if(max == -1) {
          return true;
        }
        if(ratio < max) {
          return true;
        }
      }
    }
    return false;
  }

  private void loadMapInfo() {
    startJobWithBusyIndicator(new GetProgressMapInfoJob(null), "正在加载中");
  }

  /**
   * On success, stores both data maps, resets the camera to the initial view and draws level 1;
   * the filter state is left as is.
   */
  public void onEventMainThread(ProgressEntity.GetProgressMapInfoResult result) {
    dismissBusyIndicator();
    if (result.isSucc) {
      showSummary(result.progressMapInfo);
      markerMap = result.markers;
      deptInfoMap = result.posDeptInfoMap;
      // Same center and zoom as initMap, so a reload returns to the overview position.
      aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37, 102), 1));
      showMarkersForLevel(1);
    } else if (!result.isExceptionHandled) {
      showToast(result.getErrMsg());
    }
  }

  private void showSummary(ProgressEntity.ProgressMapInfo mapInfo) {
    if (mapInfo != null) {
      infoLayout.setVisibility(View.VISIBLE);
      deptNumText.setText(mapInfo.allDeptCount == null ? "--" : mapInfo.allDeptCount + "");
      finishDeptNumText.setText(
          mapInfo.completedDeptCount == null ? "--" : mapInfo.completedDeptCount + "");
      DecimalFormat format = new DecimalFormat("#.##");
      // The total ratio is a fraction shown as a percentage with up to two decimals, e.g. 0.4567
      // gives "45.67%"; a null field shows "--".
      completionRateText.setText(
          mapInfo.progressTotalRatio == null ? "--" : format.format(mapInfo.progressTotalRatio * 100) + "%");
    }
  }

  /**
   * Clears every overlay and redraws only the given level. While filtering, also totals the
   * departments behind the drawn markers and shows that count in a tip for two seconds.
   */
  private void showMarkersForLevel(int level) {
    if (aMap != null) {
      aMap.clear();
    }
    boolean isFiltering = isFiltering();
    Map<Integer, List<ProgressEntity.ProgressMapMarkerInfo>> displayMarkerMap;
    if (isFiltering) {
      displayMarkerMap = filteredMarkerMap;
    } else {
      displayMarkerMap = markerMap;
    }
    // With no data for the chosen source the map stays cleared and no tip is shown.
    if (displayMarkerMap == null || displayMarkerMap.isEmpty()) {
      return;
    }
    List<ProgressEntity.ProgressMapMarkerInfo> markerInfos = displayMarkerMap.get(level);
    addMarkers(markerInfos);

    if (isFiltering) {
      int displayCount = 0;
      if (markerInfos != null) {
        for (int i = 0; i < markerInfos.size(); i++) {
          ProgressEntity.ProgressMapMarkerInfo markerInfo = markerInfos.get(i);
          if (markerInfo != null) {
            // The tip counts departments, not markers: two markers holding 3 and 4 departments
            // give 7.
            displayCount += markerInfo.deptInfoList == null ? 0 : markerInfo.deptInfoList.size();
          }
        }
      }
      if (tipView == null) {
        tipView = new TipView(this);
        infoLayout.addView(tipView);
      }
      tipView.setText("共找到" + displayCount + "条结果");
      tipView.setVisibility(View.VISIBLE);
      // Drops every pending callback on the shared main handler, so an earlier two-second hide
      // timer cannot hide this new tip early.
      AppContext.getMainHandler().removeCallbacksAndMessages(null);
      AppContext.getMainHandler().postDelayed(new Runnable() {
        @Override public void run() {
          tipView.setVisibility(View.GONE);
        }
      }, 2000);
    }
  }

  private boolean isFiltering() {
    return filterCount > 0 || !TextUtils.isEmpty(keyword);
  }

  private void loadFilterConditions() {
    // The argument 1 is passed as is to the condition job.
    startJobWithBusyIndicator(new GetProgressMapFilterConditionJob(1), "加载中");
  }

  public void onEventMainThread(ProgressEntity.GetProgressMapFilterConditionResult result) {
    dismissBusyIndicator();
    if (result.isSucc) {
      filterLoaded = true;
      filterGroups = result.filterGroupList;
      // Conditions that are empty still count as loaded, and the drawer opens anyway after the
      // notice.
      if (filterGroups == null || filterGroups.isEmpty()) {
        showToast("暂无筛选条件");
      }
      openFilterDrawer();
    } else if (!result.isExceptionHandled) {
      showToast(result.getErrMsg());
    }
  }

  private void openFilterDrawer() {
    if (drawerLayout == null) {
      return;
    }
    // The fragment is created once with the first loaded groups; later openings ask it to restore
    // its last applied selections instead.
    if (filterFragment == null) {
      filterFragment = ProgressGeneralFilterFragment.newInstance(filterGroups, new ProgressGeneralFilterFragment.FilterCallback() {
        // Confirm only closes the drawer; the close listener does the actual filtering.
        @Override public void onFilterConfirmed(List<Pair<Integer, List<String>>> filterGroups) {
          if (drawerLayout != null && drawerLayout.isDrawerOpen(rightMenuFrame)) {
            drawerLayout.closeDrawer(rightMenuFrame);
          }
        }
      });
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.rightmenu_frame, filterFragment)
          .commit();
    } else {
      filterFragment.restoreSelections();
    }
    drawerLayout.openDrawer(rightMenuFrame);
  }

  /**
   * A null or empty list returns early and keeps the previous filters. Groups present in the list
   * replace their filter, and groups absent from it keep their old value. For example, two
   * statuses plus one area range gives filterCount 3 and the filtered menu icon.
   */
  private void applyFilterGroups(List<Pair<Integer, List<String>>> filterGroups) {
    if(filterGroups == null || filterGroups.isEmpty()) {
      return;
    }
    int filterCount = 0;
    for(int i = 0; i < filterGroups.size(); i++) {
      Pair<Integer, List<String>> filter = filterGroups.get(i);
      if(filter == null || filter.first == null) {
        continue;
      }
      List<String> items = filter.second;
      filterCount += items == null ? 0 : items.size();
      // Group ids select the target filter; unknown ids still add to filterCount but set nothing.
      switch (filter.first) {
        case 801:
          this.statusFilters = items;
          break;
        case 802:
          this.areaFilters = items;
          break;
        case 803:
          this.progressRatioFilters = items;
          break;
        default:
          break;
      }
    }
    this.filterCount = filterCount;
    menuButton.setImageResource(this.filterCount > 0 ? R.drawable.progressmap_filtered :
        R.drawable.progressmap_unfiltered);
    refreshMarkers();
  }

  private void initMap() {
    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
    UiSettings uiSettings = aMap.getUiSettings();
    uiSettings.setZoomControlsEnabled(false);
    uiSettings.setMyLocationButtonEnabled(false);
    uiSettings.setScaleControlsEnabled(true);
    uiSettings.setRotateGesturesEnabled(false);
    uiSettings.setTiltGesturesEnabled(false);
    uiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);

    // Starts at zoom 1 and limits the map to the box between (-15, 68) and (70, 140)
    // latitude/longitude.
    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37, 102), 1));
    LatLng sw = new LatLng(-15, 68);
    LatLng ne = new LatLng(70, 140);
    LatLngBounds bounds = new LatLngBounds(sw, ne);
    aMap.setMapStatusLimits(bounds);
    aMap.setMyLocationEnabled(false);

    aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
      @Override public void onCameraChange(CameraPosition cameraPosition) {
        Log.i(TAG, "onCameraChange: " + cameraPosition.zoom);
        // Level changes as zooming crosses a threshold, e.g. going from zoom 4.8 to 5.2 changes
        // level 1 to 2 and redraws.
        int level = zoomToLevel(cameraPosition.zoom);
        if (level != currentLevel) {
          currentLevel = level;
          showMarkersForLevel(level);
        }
      }

      @Override public void onCameraChangeFinish(CameraPosition cameraPosition) {

      }
    });
    aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
      @Override public boolean onMarkerClick(Marker marker) {
        CameraPosition cameraPosition = aMap.getCameraPosition();
        if(cameraPosition != null) {
          // Recenters on the tapped marker but keeps the current zoom, so the display level does
          // not change.
          aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
        }
        selectMarker(marker);
        List<ProgressEntity.ProgressDeptInfo> depts = markerDeptMap.get(marker.getPosition());
        showDeptDialog(depts);

        collectLog(BossLogService.LogGroup.PROGRESS.getLabel(),
            BossLogService.LogFunction.PROGRESS_DEPT.getLabel());

        // Returning true marks the click as handled by this listener.
        return true;
      }
    });
    aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
      @Override public void onMapClick(LatLng latLng) {
        // Tapping empty map hides the search cursor and returns the selected marker to its
        // unchecked icon.
        searchEdit.setCursorVisible(false);
        if (selectedMarker != null) {
          setMarkerChecked(selectedMarker, false);
          selectedMarker = null;
        }
      }
    });
  }

  /**
   * Nothing changes when the same marker is tapped again; otherwise the previous one is unchecked
   * (null-safe) and the new one checked.
   */
  private void selectMarker(Marker marker) {
    if (selectedMarker == null
        || !selectedMarker.equals(marker)) {
      setMarkerChecked(selectedMarker, false);
      setMarkerChecked(marker, true);
      selectedMarker = marker;
    }
  }

  private void setMarkerChecked(Marker marker, boolean checked) {
    if (marker == null) {
      return;
    }
    // The icon label is rebuilt from the department count at the marker's position, so markers
    // without an entry in markerDeptMap keep their icon.
    List<ProgressEntity.ProgressDeptInfo> deptInfoList = markerDeptMap.get(marker.getPosition());
    if(deptInfoList == null || deptInfoList.isEmpty()) {
      return;
    }
    marker.setIcon(BitmapDescriptorFactory.fromBitmap(createLabeledBitmap(this,
        checked ? R.drawable.icon_map_marker_checked : R.drawable.icon_map_marker_unchecked
        , deptInfoList.size() + "")));
  }

  private void showDeptDialog(final List<ProgressEntity.ProgressDeptInfo> depts) {
    if (depts == null || depts.isEmpty()) {
      return;
    }
    // The cast requires the list to be an ArrayList.
    deptDialog = ProgressDeptDialog.newInstance((ArrayList<ProgressEntity.ProgressDeptInfo>) depts);
    deptDialog.setListener(new ProgressDeptDialog.DeptClickListener() {
      @Override public void onClick(int index) {
        IBimService bimService = ServiceLocator.getBimService();
        if (bimService != null) {
          // The index refers to the same list handed to the dialog, so it picks the department the
          // user tapped.
          selectedDept = depts.get(index);
          // The lookup result comes back through the ProjectSearchBVMResult handler, which reads
          // selectedDept.
          startJobWithBusyIndicator(bimService.createProjectJob(selectedDept.id),
              "请稍候...");
        }
      }
    });
    deptDialog.show(getSupportFragmentManager(), "progressDeptDialog");
  }

  private void dismissDeptDialog() {
    if (deptDialog != null
        && deptDialog.getDialog() != null
        && deptDialog.getDialog().isShowing()) {
      deptDialog.dismiss();
    }
  }

  /**
   * Adds all markers in one batch and records each position's departments in markerDeptMap. Icons
   * are cached per label within one call, so every marker labelled "3" shares one bitmap
   * descriptor.
   */
  private void addMarkers(List<ProgressEntity.ProgressMapMarkerInfo> markerInfos) {
    if (aMap == null) {
      return;
    }
    if (markerInfos == null || markerInfos.isEmpty()) {
      return;
    }
    ArrayList<MarkerOptions> markerOptions = new ArrayList<>();
    Map<String, BitmapDescriptor> bitmapDescriptorMap = new HashMap<>();
    for (int i = 0; i < markerInfos.size(); i++) {
      ProgressEntity.ProgressMapMarkerInfo info = markerInfos.get(i);
      if (info != null) {
        LatLng position = new LatLng(info.latitude, info.longitude);
        MarkerOptions options = new MarkerOptions().position(position);
        BitmapDescriptor descriptor;
        if (bitmapDescriptorMap.containsKey(info.text)) {
          descriptor = bitmapDescriptorMap.get(info.text);
        } else {
          descriptor = BitmapDescriptorFactory.fromBitmap(createLabeledBitmap(this,
              R.drawable.icon_map_marker_unchecked, info.text));
          bitmapDescriptorMap.put(info.text, descriptor);
        }
        options.icon(descriptor);
        markerOptions.add(options);
        markerDeptMap.put(position, info.deptInfoList);
      }
    }
    aMap.addMarkers(markerOptions, false);
  }

  /**
   * Maps camera zoom to a display level: [0,5) gives 1, [5,9) gives 2, [9,20] gives 3, and
   * anything else falls back to 1; e.g. zoom 7.5 gives level 2.
   */
  private int zoomToLevel(float zoom) {
    if (zoom >= 0 && zoom < 5) {
      // 全国
      return 1;
    } else if (zoom >= 5 && zoom < 6) {
      // 省
      return 2;
    } else if (zoom >= 6 && zoom < 9) {
      // 市
      return 2;
    } else if (zoom >= 9 && zoom <= 20) {
      // 区
      return 3;
    }
    return 1;
  }

  /**
   * 图片加上文字角标
   *
   * @param context 上下文
   * @param resId 图片资源
   * @param txt 文字
   */
  public Bitmap createLabeledBitmap(Context context, int resId, String txt) {
    // Decodes the marker drawable at full size. Empty text returns it unchanged; otherwise white
    // 14dp text with a dark shadow is drawn, centered horizontally, with its baseline 12dp plus
    // 5px above the bottom edge.
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inJustDecodeBounds = false;
    Bitmap oriBitmap = BitmapFactory.decodeResource(context.getResources(), resId, opt);
    if (TextUtils.isEmpty(txt)) {
      return oriBitmap;
    }
    int bw = oriBitmap.getWidth(), bh = oriBitmap.getHeight();
    Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawBitmap(oriBitmap, 0, 0, null);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShadowLayer(0.5f, 0.0f, 1.0f, 0xFF000000);
    paint.setAntiAlias(true);
    paint.setColor(0xFFFFFFFF);
    paint.setTextSize(DensityUtil.dp2px(context, 14f));
    Rect bounds = new Rect();
    paint.getTextBounds(txt, 0, txt.length(), bounds);
    // A single "1" is shifted 5px left instead of 1px.
    if ("1".equals(txt)) {
      canvas.drawText(txt, (bw - bounds.width()) / 2 - 5, bh - DensityUtil.dp2px(context, 12f) - 5,
          paint);
    } else {
      canvas.drawText(txt, (bw - bounds.width()) / 2 - 1, bh - DensityUtil.dp2px(context, 12f) - 5,
          paint);
    }
    return bitmap;
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
  }

  @Override protected void onResume() {
    super.onResume();
    mapView.onResume();
    // Closes the department dialog when the screen comes back, e.g. after returning from the
    // detail screen.
    dismissDeptDialog();
  }

  @Override protected void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
  }

  /**
   * Uses the first project of the result together with the stored selectedDept to open the detail
   * screen; an empty result or no selected department shows the no-project notice.
   */
  public void onEventMainThread(LibBimCommonEvent.ProjectSearchBVMResult result) {
    dismissBusyIndicator();
    if (result.isSucc) {
      if (result.projectResult != null
          && result.projectResult.infos != null
          && !result.projectResult.infos.isEmpty()
          && selectedDept != null) {
        LibBimCommonEvent.ProjectBVMInfo projectBVMInfo = result.projectResult.infos.get(0);
        ProgressDetailActivity.start(this,
            new ProgressEntity.ProgressDetailInitArg(selectedDept.id, selectedDept.name,
                selectedDept.endDate, selectedDept.status, projectBVMInfo.ppid,
                projectBVMInfo.projName));
      } else {
        showToast("当前项目部无工程，请上传后重试");
      }
    } else if (!result.isExceptionHandled) {
      showToast(result.getErrMsg());
    }
  }

  @Override protected boolean shouldRegisterEventBus() {
    // Opts this screen into event delivery, which the three onEventMainThread handlers rely on to
    // receive job results.
    return true;
  }


  private void collectLog(String functionGroup, String function) {
    // Packs this instance and both labels into a join point so the group logger receives the same
    // arguments as collectLog.
    JoinPoint joinPoint = Factory.makeJP(collectLogStaticPart, this, this, functionGroup, function);
    BossGroupLogger.getInstance().logEventH(joinPoint, functionGroup, function);
  }
}
