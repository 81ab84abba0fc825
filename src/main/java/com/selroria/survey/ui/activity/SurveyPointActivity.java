/*
 * Shows the selected department's planned survey points as map markers, marks those within a
 * radius of the device's location, and routes marker taps to add or detail screens. loadPoints
 * starts a background job, and its result arrives in onEventMainThread, which stores the
 * department info and radius before showPoints rebuilds the markers through addMarker and
 * createMarkerView. Each createMarkerView call also writes pointAuthMap, the per-point in-range
 * flag that the location, camera and click listeners later read. titlesShown tracks whether
 * in-range markers show their number labels; zoom toggles it and a search forces it on.
 */
package com.selroria.survey.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.TipView;
import com.selroria.survey.R;
import com.selroria.survey.events.DeptInfoEntity;
import com.selroria.survey.events.SurveyPointEntity;
import com.selroria.survey.job.GetSurveyPointJob;
import com.selroria.survey.ui.view.HomeTopbar;
import com.selroria.survey.ui.view.SelectDeptTopbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图测量定点
 */
public class SurveyPointActivity extends MyLubanBaseActivity {
    public static final String TAG = SurveyPointActivity.class.getSimpleName();
    /**
     * Set on the first GPS prompt in onResume so later resumes of this instance do not prompt
     * again.
     */
    private boolean permissionRequested = false;  // 确保只弹一次Dialog
    private boolean titlesShown;                  // 周围标号是否已经全显（地图触发时使用）
    /**
     * Last zoom seen when a camera move finished; showPoints reuses it to restore the view after
     * returning from the add or edit screen.
     */
    private float zoomLevel;
    private String deptId;
    /**
     * Radius in metres, since it feeds both AMapUtils.calculateLineDistance and the circle radius.
     * Being static, it is shared by all instances and keeps the value from the last successful
     * department load.
     */
    private static double nearbyRadius = 100;  // 周围范围半径，默认100m
    private SelectDeptTopbar deptTopbar;
    private EditText searchEdit;        // 输入的关键字 用来检索点
    private TextView companyText;       // 施工单位
    private TextView unfinishedText;    // 待完成
    private TextView finishedText;      // 已完成
    private TextView pointSumText;      // 总点数
    private ImageView retryImage;       // 重新加载
    private ImageView locateImage;      // 定位
    private RelativeLayout infoLayout;  // 提示文字布局
    private TipView tipView;            // 提示文字
    private MapView mapView;
    private AMap aMap;
    private SurveyPointEntity.Data pointData;   // 计划勘测点
    private DeptInfoEntity.DeptInfo deptInfo;
    private SurveyPointEntity.SurveyPointInfo pendingPoint; // 添加或编辑返回时的变更项
    /**
     * Keyed by point id; an entry is true when the point's current icon was built in the in-range
     * state. Points whose marker was added without a known location have no entry, so the
     * listeners treat them as not in range.
     */
    private Map<String, Boolean> pointAuthMap = new HashMap<>(); // 记录每个点的鉴权结果
    private Circle locationCircle;      // 圆心为定位点的圆圈边界

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_survey_point);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = (MapView) findViewById(R.id.mapView);
        // The MapView must receive onCreate before getMap is called; the same holds for the
        // lifecycle calls forwarded in onResume, onPause and onDestroy.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        setupMap();
        setupPlaceholder();

        // Dereferences deptTopbar, so bindView must already have run by this point.
        deptId = deptTopbar.getCurDeptInfo().id;
        loadPoints();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppHelper.isGpsEnabled(this) && !permissionRequested) {
            permissionRequested = true;
            AppHelper.promptEnableGps(this, 0x12D);
        }
        mapView.onResume();
    }

    @Override
    protected void bindView() {
        super.bindView();
        deptTopbar = (SelectDeptTopbar) findViewById(R.id.topbar);
        searchEdit = (EditText) findViewById(R.id.et_search);
        infoLayout = (RelativeLayout) findViewById(R.id.mRlytInfo);
        companyText = (TextView) findViewById(R.id.tv_survey_company);
        unfinishedText = (TextView) findViewById(R.id.tv_survey_unfinished);
        pointSumText = (TextView) findViewById(R.id.tv_survey_point_sum);
        finishedText = (TextView) findViewById(R.id.tv_survey_finished);
        retryImage = (ImageView) findViewById(R.id.iv_retry);
        locateImage = (ImageView) findViewById(R.id.iv_locaion);
    }

    @Override
    protected void initView() {
        super.initView();
        deptTopbar.setSecondBtnUI(-1);
        setupListeners();
    }

    /**
     * Configures the map widget, restricts panning, and registers the location, click, camera and
     * marker listeners that drive the rest of the screen.
     */
    private void setupMap() {
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setLogoPosition(0);  // 将logo置于左下方
        //定位到中国
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37, 102), 1f));

        // 将地图状态限制在中国区域
        LatLng southWestLatLng = new LatLng(-15.0, 68.0);
        LatLng northEastLatLng = new LatLng(70, 140);
        LatLngBounds mapBounds = new LatLngBounds(southWestLatLng, northEastLatLng);
        // Keeps the camera inside this fixed latitude/longitude box.
        aMap.setMapStatusLimits(mapBounds);

        //定位精度圈设为透明
        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationType(5);
        locationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        locationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
        aMap.setMyLocationStyle(locationStyle);
        aMap.setMyLocationEnabled(true);
        // On each fix, the range circle is redrawn and on-screen marker icons are re-evaluated
        // against the new position.
        aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                Log.e(TAG, "onMyLocationChange");
                drawLocationCircle(new LatLng(location.getLatitude(), location.getLongitude()));
                refreshMarkerIcons(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        });
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Hides the search cursor when the map is tapped; tapping the search box shows it
                // again.
                searchEdit.setCursorVisible(false);
            }
        });
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                Log.e(TAG, "onCameraChangeFinish" + cameraPosition.zoom);
                zoomLevel = cameraPosition.zoom;

                List<Marker> pointsInAuthRange = new ArrayList<>();
                boolean refreshedTitlePosition = false;
                for (Marker marker : aMap.getMapScreenMarkers()) {
                    SurveyPointEntity.SurveyPointInfo info = (SurveyPointEntity.SurveyPointInfo)
                            marker.getObject();
                    // 过滤出地图界面中在自动鉴权范围组件
                    if (info != null && Boolean.TRUE.equals(pointAuthMap.get(info.id))) {
                        pointsInAuthRange.add(marker);
                    }
                }
                // With no in-range markers on screen, it returns early and titlesShown keeps its
                // old value.
                if (pointsInAuthRange.size() == 0) {
                    // 地图上没有可以进行自动鉴权范围内的勘测点
                    return;
                }
                for (Marker marker : pointsInAuthRange) {
                    if (cameraPosition.zoom >= 16) {
                        if (!titlesShown) {
                            marker.setIcon(BitmapDescriptorFactory.fromView(createMarkerView(
                                    (SurveyPointEntity.SurveyPointInfo) marker.getObject(),
                                    true, true)));
                            refreshedTitlePosition = true;
                        }
                    } else {
                        if (titlesShown) {
                            marker.setIcon(BitmapDescriptorFactory.fromView(createMarkerView(
                                    (SurveyPointEntity.SurveyPointInfo) marker.getObject(),
                                    true, false)));
                            refreshedTitlePosition = true;
                        }
                    }
                }
                // The flag flips only when at least one marker was actually redrawn, so it stays
                // in step with what is shown.
                if (refreshedTitlePosition) {
                    // 刷新了状态需要取反
                    titlesShown = !titlesShown;
                }
            }
        });
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                SurveyPointEntity.SurveyPointInfo info = (SurveyPointEntity.SurveyPointInfo)
                        marker.getObject();
                if (info == null) return true;
                if (Boolean.TRUE.equals(pointAuthMap.get(info.id))) {
                    // 有处理的权限
                    if (info.status == 0) {
                        // 未勘测
                        if (!AppHelper.isGpsEnabled(SurveyPointActivity.this)) {
                            AppHelper.promptEnableGps(SurveyPointActivity.this, 0x12D);
                        } else {
                            Log.e(TAG, "打开添加页面");
                            AddOrEditSurveyPointActivity.launchAddPage(SurveyPointActivity.this,
                                    info.id, deptInfo, pointData.items);
                        }
                    } else {
                        // 已勘测
                        if (!AppHelper.isGpsEnabled(SurveyPointActivity.this)) {
                            AppHelper.promptEnableGps(SurveyPointActivity.this, 0x12D);
                        } else {
                            Log.e(TAG, "打开详情页面");
                            SurveyPointDetailActivity.launch(SurveyPointActivity.this, info.id,
                                    deptInfo, true);
                        }
                    }
                } else {
                    // 无处理权限
                    if (info.status == 0) {
                        Log.e(TAG, "提示没有添加");
                        Toast.makeText(SurveyPointActivity.this, "请选择规定范围内勘测点进行资料添加",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (!AppHelper.isGpsEnabled(SurveyPointActivity.this)) {
                            AppHelper.promptEnableGps(SurveyPointActivity.this, 0x12D);
                        } else {
                            Log.e(TAG, "打开详情页面");
                            SurveyPointDetailActivity.launch(SurveyPointActivity.this,
                                    info.id, deptInfo, false);
                        }
                    }
                }

                // Returning true marks the click as handled by this listener.
                return true;
            }
        });

    }

    private void setupPlaceholder() {

    }

    private void setupListeners() {
        deptTopbar.setOnFirstBtnClickListener(new HomeTopbar.FirstClickListener() {
            @Override
            public void onFirstClick() {
                finish();
            }
        });

        deptTopbar.setOnTopbarListener(new SelectDeptTopbar.TopbarListener() {
            @Override
            public void onDeptChanged(CompInfo.CompItem deptInfo) {
                Log.e(TAG, "onDeptChangedeptInfo.hasAuth:" + deptInfo.hasAuth);
                deptId = deptInfo.id;
                resetStats();
                searchEdit.setText("");
                if (aMap != null) {
                    aMap.clear();
                }
                loadPoints();
            }

            @Override
            public void onFilterClick() {

            }

            @Override
            public void onSecondClick() {

            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action runs a search; returning false lets the editor continue
                // its own handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPoints(searchEdit.getText().toString());
                    DensityUtil.hideSoftInput(SurveyPointActivity.this);
                }
                return false;
            }
        });
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setCursorVisible(true);
            }
        });
        retryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the keyword before reloading so the full point set is shown again.
                searchEdit.setText("");
                loadPoints();
            }
        });
        locateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the map has a location fix; otherwise it animates to it at
                // zoom 18.
                if (aMap.getMyLocation() != null) {
                    double lng = aMap.getMyLocation().getLongitude();
                    double lat = aMap.getMyLocation().getLatitude();
                    LatLng curLatlng = new LatLng(lat, lng);
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curLatlng, 18));
                }
            }
        });
    }

    /**
     * 加载当前组织下的计划勘测点
     */
    private void loadPoints() {
        // The job's result is delivered to onEventMainThread, which also dismisses the busy
        // indicator started here.
        SurveyPointEntity.RequestArg arg = new SurveyPointEntity.RequestArg();
        arg.deptId = deptId;
        startJobWithBusyIndicator(new GetSurveyPointJob(arg), "正在加载中");
    }

    /**
     * 定位变更后重新设定Marker的属性（图标）
     */
    private void refreshMarkerIcons(LatLng myLocation) {
        // Checks only markers currently on screen and redraws an icon only when its in-range state
        // changes. For example, with a radius of 100, a marker now 80 m away whose flag is not
        // true gets the in-range icon, and createMarkerView sets its flag to true; a flagged
        // marker that is now farther away loses both the in-range icon and its label.
        for (Marker marker : aMap.getMapScreenMarkers()) {
            SurveyPointEntity.SurveyPointInfo info = (SurveyPointEntity.SurveyPointInfo)
                    marker.getObject();
            if (info != null) {
                if (AMapUtils.calculateLineDistance(myLocation, marker.getPosition()) <=
                        nearbyRadius) {
                    if (!Boolean.TRUE.equals(pointAuthMap.get(info.id))) {
                        marker.setIcon(BitmapDescriptorFactory.fromView(
                                createMarkerView(info, true, titlesShown)));
                    }
                } else if (Boolean.TRUE.equals(pointAuthMap.get(info.id))) {
                    marker.setIcon(BitmapDescriptorFactory.fromView(
                            createMarkerView(info, false, false)));
                }
            }
        }
    }

    /**
     * 在地图上画出表示一定范围的圆
     */
    private void drawLocationCircle(LatLng myLocation) {
        // Removing the previous circle keeps a single range circle on the map.
        if (locationCircle != null) {
            locationCircle.remove();
        }
        CircleOptions cirOptions = new CircleOptions();
        cirOptions.center(myLocation);
        cirOptions.radius(nearbyRadius);
        cirOptions.fillColor(Color.parseColor("#1A5c58f9"));
        cirOptions.strokeColor(Color.parseColor("#4D5c58f9"));
        cirOptions.strokeWidth(4);
        locationCircle = aMap.addCircle(cirOptions);
    }

    /**
     * 在地图上搜索指定的点
     *
     * @param search 关键字
     */
    private void searchPoints(String search) {
        // Matches the keyword as a case-insensitive substring of each point's number, then redraws
        // only the matches and fits the camera to them.
        if (pointData == null || pointData.items == null || pointData.items.size() == 0) {
            // 什么都没有搜索没有意义
            return;
        }
        if (TextUtils.isEmpty(search)) {
            // 关键字为空时重新显示全部点
            showPoints(pointData);
            return;
        }
        // Set before the markers are added so matches within range show their labels.
        titlesShown = true;
        List<SurveyPointEntity.SurveyPointInfo> result = new ArrayList<>();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (SurveyPointEntity.SurveyPointInfo info : pointData.items) {
            if (info.no.toLowerCase().contains(search.toLowerCase()) || info.no.contains(search.toLowerCase())) {
                result.add(info);
            }
        }
        // With no matches, the existing markers stay as they are and only the "0 results" tip
        // appears.
        if (result.size() != 0) {
            aMap.clear();
            for (SurveyPointEntity.SurveyPointInfo info : result) {
                bounds.include(addMarker(info).getPosition());
            }
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 200));
        }
        if (tipView == null) {
            tipView = new TipView(this);
            infoLayout.addView(tipView);
        }
        tipView.setText("共找到" + result.size() + "条结果");
        tipView.setVisibility(View.VISIBLE);
        // Clears every pending callback on the shared main handler, so a hide posted by an earlier
        // search cannot cut this tip short; the tip hides 2 s after the latest search.
        AppContext.getMainHandler().removeCallbacksAndMessages(null);
        AppContext.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tipView.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * 在地图上显示点
     *
     * @param result 服务器返回的结果
     */
    private void showPoints(SurveyPointEntity.Data result) {
        // A pending returned point keeps the current label state so the restored view looks the
        // same as before.
        if (pendingPoint == null) titlesShown = false;
        // An empty list leaves existing markers and stats untouched, centres on the device
        // location when known, and shows a message.
        if (result.items.size() == 0) {
            // 当前项目没有计划勘测点
            if (aMap.getMyLocation() != null) {
                double lng = aMap.getMyLocation().getLongitude();
                double lat = aMap.getMyLocation().getLatitude();
                LatLng curLatlng = new LatLng(lat, lng);
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curLatlng, 18));
            }
            showToast("当前项目未添加计划勘测点，请联系管理员添加");
        } else {
            // Cleared before the markers are rebuilt, because addMarker repopulates it through
            // createMarkerView.
            pointAuthMap.clear();
            updateStats();
            aMap.clear();
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (int i = 0; i < result.items.size(); i++) {
                SurveyPointEntity.SurveyPointInfo info = result.items.get(i);
                Marker marker = addMarker(info);
                bounds.include(marker.getPosition());
            }
            // After an add or edit, the camera jumps to the returned point at the last recorded
            // zoom and the pending point is consumed; otherwise it fits all markers with 200 px
            // padding.
            if (aMap != null && pendingPoint != null) {
                double lat = Double.parseDouble(pendingPoint.lat);
                double lng = Double.parseDouble(pendingPoint.lon);
                LatLng latLng = new LatLng(lat, lng);
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                pendingPoint = null;
            } else {
                aMap.animateCamera(
                        CameraUpdateFactory.newLatLngBounds(bounds.build(), 200));
            }
        }
    }

    /**
     * 重置各种数字
     */
    private void resetStats() {
        // Placeholders shown while a new department's data loads.
        companyText.setText("--");
        unfinishedText.setText("--");
        finishedText.setText("--");
        pointSumText.setText("--");
    }

    /**
     * 刷新各种数字
     */
    private void updateStats() {
        // Reads pointData rather than a parameter, so pointData must be assigned first. Status 0
        // counts as unfinished and any other value as finished; for example, 5 items with two at
        // status 0 show 2, 3 and 5.
        if (deptInfo != null) companyText.setText(deptInfo.inspector);
        int finishedNum = 0;
        int unfinishedNum = 0;
        for (SurveyPointEntity.SurveyPointInfo info : pointData.items) {
            if (info.status == 0) {
                // 未勘测
                unfinishedNum = unfinishedNum + 1;
            } else {
                finishedNum = finishedNum + 1;
            }
        }
        unfinishedText.setText(unfinishedNum + "个");
        finishedText.setText(finishedNum + "个");
        pointSumText.setText(pointData.items.size() + "个");
    }

    /**
     * 向地图上添加点
     *
     * @param info 系统下发的计划勘测点
     */
    private Marker addMarker(SurveyPointEntity.SurveyPointInfo info) {
        // Coordinates arrive as strings; a non-numeric value makes Double.parseDouble throw
        // NumberFormatException.
        LatLng curLatlng = new LatLng(Double.parseDouble(info.lat), Double.parseDouble(info.lon));
        MarkerOptions options = new MarkerOptions();
        // Without a location fix no custom icon is set, so createMarkerView is not called and the
        // point gets no entry in pointAuthMap.
        if (aMap.getMyLocation() != null) {
            double lng = aMap.getMyLocation().getLongitude();
            double lat = aMap.getMyLocation().getLatitude();
            LatLng myLatlng = new LatLng(lat, lng);
            if (AMapUtils.calculateLineDistance(curLatlng, myLatlng) <= nearbyRadius) {
                options.icon(BitmapDescriptorFactory.fromView(createMarkerView(info, true,
                        titlesShown)));
            } else {
                options.icon(BitmapDescriptorFactory.fromView(createMarkerView(info, false,
                        titlesShown)));
            }
        }
        options.position(curLatlng);
        Marker marker = aMap.addMarker(options);
        // Attaching the point lets the listeners recover it from the marker later.
        marker.setObject(info);
        return marker;
    }

    /**
     * 生成当前勘测点的视图
     *
     * @param info     当前勘测点
     * @param hasAuth  标识是否有无权限，决定了当前勘测点是否放大显示
     * @param isShowNo 点号是否显示，放大与缩小两种状态
     * @return 当前勘测点视图
     */
    private View createMarkerView(SurveyPointEntity.SurveyPointInfo info, boolean hasAuth,
                                  boolean isShowNo) {
        // Records the in-range flag for this point as a side effect, so every icon rebuild also
        // updates what the click and camera listeners will see.
        pointAuthMap.put(info.id, hasAuth);
        View pointView = View.inflate(this, R.layout.marker_point, null);
        TextView textView = (TextView) pointView.findViewById(R.id.tv_title);
        textView.setText(info.no);
        ImageView imageView = (ImageView) pointView.findViewById(R.id.iv_marker);
        // Unsurveyed points get different icons for in range and out of range; surveyed points
        // share one icon either way.
        if (info.status == 0) {
            if (hasAuth) {
                imageView.setImageResource(R.drawable.icon_location_waitcomplete);
            } else {
                imageView.setImageResource(R.drawable.icon_location_notcomplete);
            }
        } else {
            imageView.setImageResource(R.drawable.icon_location_complete);
        }
        // The number label shows only for in-range points while labels are enabled.
        if (isShowNo && hasAuth) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        return pointView;
    }

    /**
     * Called on the main thread with the job result; shouldRegisterEventBus returning true enables
     * this delivery. A department error message discards the department info, so nearbyRadius
     * keeps its previous value.
     */
    public void onEventMainThread(SurveyPointEntity.Result result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            // 获取计划勘测点成功
            if (!TextUtils.isEmpty(result.getDeptErrorMsg)) {
                showToast(result.getDeptErrorMsg);
                deptInfo = null;
            } else {
                deptInfo = result.deptInfo;
            }
            // The department's range string becomes the radius used for the range circle and for
            // later in-range checks.
            if (deptInfo != null) nearbyRadius = Double.parseDouble(deptInfo.range);
            pointData = result.responseResult;
            showPoints(pointData);
        } else {
            // On failure, the map centres on the device location if known, and an error toast
            // appears unless the result says the error was already handled.
            if (aMap.getMyLocation() != null) {
                double lng = aMap.getMyLocation().getLongitude();
                double lat = aMap.getMyLocation().getLatitude();
                LatLng curLatlng = new LatLng(lat, lng);
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curLatlng, 18));
            }
            if (result.isExceptionHandled) return;
            showToast(result.getErrMsg());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request code that carries data triggers a reload;
        // showPoints then centres on the returned point.
        if (requestCode == 0x64 && resultCode == RESULT_OK) {
            // 添加或编辑返回后的关键信息
            if (data != null) {
                pendingPoint = data.getParcelableExtra("survey_point_info");
                loadPoints();
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
