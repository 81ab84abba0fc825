/*
 * Shows a company-wide output summary (yearly planned and actual output with a percentage bar)
 * above a map of project locations whose marker set changes with zoom. onCreate sets up the map
 * and requests locations, and initView, which uses the view fields set in bindView, requests the
 * summary. Both results arrive in onEventMainThread callbacks. Tapping a marker opens a dialog
 * listing the projects at that coordinate. Each row there either uses a cached percent or starts a
 * job whose result fills the row later. The per-project maps link project ids to percents and row
 * views across dialog openings.
 */
package com.selroria.libboss.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.libboss.log.BossLogService;
import com.selroria.libboss.aspect.BossGroupLogger;
import com.selroria.libboss.events.OutPutGeneralEvent;
import com.selroria.libboss.events.SpecificOutputParam;
import com.selroria.libboss.job.GetDeptLocInfosJob;
import com.selroria.libboss.job.GetOutTypeDataJob;
import com.selroria.libboss.job.GetOutputGeneralDataJob;
import com.selroria.libboss.ui.view.OutPutBar;
import com.selroria.libboss.ui.view.OutputDeptDialog;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class OutPutGeneralActivity extends MyLubanBaseActivity {
    private TopBar topBar;
    private TextView yearPlanOutput, yearFactOutput, lookDetail;
    private OutPutBar downloadBar;
    private TextView progressText;
    private RelativeLayout outputLayout;
    private LinearLayout errorLayout;
    private Button retryButton;
    private MapView mapView;
    private AMap aMap;
    /**
     * Marker display level currently drawn, as returned by zoomToLevel. It starts at 1, which
     * matches the initial camera zoom of 1, since zoomToLevel maps 1 to level 1.
     */
    private int zoomLevel = 1;
    /**
     * Markers grouped by display level (1 to 3 from zoomToLevel). Stays null until a location
     * result succeeds, and refreshMapMarkers draws nothing until then.
     */
    private Map<Integer, List<OutPutGeneralEvent.OutPutMapMarkerInfo>> markerInfoMap;
    /**
     * Marker currently drawn with the checked icon, or null when none is selected.
     */
    private Marker selectedMarker;
    private OutputDeptDialog deptDialog;
    /**
     * Set only by a successful location result, so retry re-requests locations only when they have
     * not yet loaded.
     */
    private boolean locationsLoaded = false;
    // 同一经纬度可能对应多个项目，保存经纬度与项目列表的对应关系
    private Map<LatLng, List<OutPutGeneralEvent.DeptLocationInfo>> deptLocationsByPosition = new HashMap<>();
    /**
     * Percent per project id, filled when a project's data result contains an item of type 1.
     * Whether a key is present decides whether a dialog row opens the detail screen or shows the
     * no-data toast.
     */
    private Map<String, Integer> deptPercents = new HashMap<>();
    /**
     * Row views of dialog items waiting for data, keyed by project id, so the async result can
     * find its row. Reopening the dialog overwrites entries with the new rows.
     */
    private Map<String, OutPutBar> deptBars = new HashMap<>();
    /**
     * Holds the percentTextView argument of onItemCreated for each waiting project.
     */
    private Map<String, TextView> deptFirstViews = new HashMap<>();
    /**
     * Holds the textView argument of onItemCreated for each waiting project.
     */
    private Map<String, TextView> deptSecondViews = new HashMap<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_outputgeneral);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = (MapView) findViewById(R.id.mapView);
        // The MapView must receive onCreate with the saved state before getMap is used. The
        // lifecycle overrides below forward the other events to keep it in step.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        // Listeners and limits are installed before the location request goes out, so the result
        // always finds a configured map.
        initMap();
        loadDeptLocations();
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "产值总览", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {

            @Override
            public void onClick() {
                finish();
            }
        });

        //出错重试
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locations are re-requested only if they never loaded, while the summary is
                // always requested again.
                if (!locationsLoaded) {
                    loadDeptLocations();
                }
                loadOutputData();
            }
        });
        // 计划产值使用IMPACT字体
        Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "fonts/IMPACT.ttf");
        if (typeFace != null) {
            yearPlanOutput.setTypeface(typeFace);
        }
        // 查看详情
        lookDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OutPutGeneralActivity.this, ChildOutputActivity.class);
                intent.putExtra("node_name", SessionManager.getInstance().getCurrentCompany().enterpriseName);
                intent.putExtra("time_type", 6);
                intent.putExtra("activity_type", 1);
                startActivity(intent);
                collectAddLog(BossLogService.LogGroup.OUTPUT.getLabel(),
                        BossLogService.LogFunction.OUTPUT_VIEW_DETAILS.getLabel());
            }
        });
        // The summary result is handled by onEventMainThread(GetOutPutGeneralDataResult).
        loadOutputData();
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        // Needed so the onEventMainThread methods receive the job results.
        return true;
    }

    @Override
    protected void bindView() {
        topBar = (TopBar) findViewById(R.id.topbar);
        yearPlanOutput = (TextView) findViewById(R.id.tv_year_plan_output);
        yearFactOutput = (TextView) findViewById(R.id.tv_year_fact_output);
        lookDetail = (TextView) findViewById(R.id.tv_look_detail);
        downloadBar = (OutPutBar)findViewById(R.id.pb_download);
        downloadBar.setTextVisible(false);
        progressText = (TextView) this.findViewById(R.id.tv_progress);
        outputLayout = (RelativeLayout) findViewById(R.id.rlly_output);
        errorLayout = (LinearLayout) findViewById(R.id.llyt_error);
        retryButton = (Button) findViewById(R.id.error_view_retry_btn);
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

        // Centers on latitude 39, longitude 106 at zoom 1, which zoomToLevel maps to level 1, the
        // starting value of zoomLevel.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39, 106), 1));

        LatLng startPos = new LatLng(-30, 68);
        LatLng endPos = new LatLng(58, 140);
        // Southwest corner (-30, 68) and northeast corner (58, 140), so panning stays within
        // latitudes -30 to 58 and longitudes 68 to 140.
        LatLngBounds mapPoints = new LatLngBounds(startPos, endPos);
        aMap.setMapStatusLimits(mapPoints);
        aMap.setMyLocationEnabled(false);

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Log.i("OutPutGeneralActivity", "onCameraChange: " + cameraPosition.zoom);
                // Markers are redrawn only when the level changes. For example, zoom 4.9 to 5.1
                // redraws from level 1 to level 2, but 5.5 to 8 redraws nothing because both are
                // level 2.
                int tmpZoom = zoomToLevel(cameraPosition.zoom);
                if (tmpZoom != zoomLevel) {
                    zoomLevel = tmpZoom;
                    refreshMapMarkers(zoomLevel);
                }
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                collectAddLog(BossLogService.LogGroup.OUTPUT.getLabel(),
                        BossLogService.LogFunction.OUTPUT_MAP_OPERATION.getLabel());
            }
        });

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                CameraPosition cameraPosition = aMap.getCameraPosition();
                if (cameraPosition != null) {
                    // Recenters on the tapped marker and keeps the current zoom.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
                }
                selectMarker(marker);
                // The project list is looked up by the marker's position, as stored in
                // addMapMarkers.
                showDeptDialog(deptLocationsByPosition.get(marker.getPosition()));
                // Returning true consumes the click, so the map's default marker handling does not
                // run.
                return true;
            }
        });

        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map reverts the selected marker to the unchecked icon.
                if (selectedMarker != null) {
                    setMarkerChecked(selectedMarker, false);
                    selectedMarker = null;
                }
            }
        });
    }

    private void selectMarker(Marker marker) {
        // Tapping the already selected marker changes nothing. setMarkerChecked ignores null, so
        // the first selection works with no previous marker.
        if (selectedMarker == null || !selectedMarker.equals(marker)) {
            // 选中新点
            setMarkerChecked(selectedMarker, false);
            setMarkerChecked(marker, true);
            selectedMarker = marker;
        }
    }

    // 设置指定marker的选中状态，包括更新图标
    private void setMarkerChecked(Marker marker, boolean checked) {
        if (marker != null) {
            // The redrawn icon shows the number of projects stored for that position. Markers with
            // no stored projects keep their current icon.
            final List<OutPutGeneralEvent.DeptLocationInfo> deptList = deptLocationsByPosition.get(marker.getPosition());
            if (deptList != null && !deptList.isEmpty()) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(this,
                        (checked ? R.drawable.icon_map_marker_checked : R.drawable.icon_map_marker_unchecked),
                        deptList.size() + "")));
            }
        }
    }

    // 弹出项目选择组件
    private void showDeptDialog(final List<OutPutGeneralEvent.DeptLocationInfo> deptList) {
        // A marker without projects opens no dialog.
        if (deptList == null || deptList.isEmpty()) {
            return;
        }
        deptDialog = OutputDeptDialog.newInstance((ArrayList) deptList);
        deptDialog.setItemClickListener(new OutputDeptDialog.ItemClickListener() {
            @Override
            public void onClick(int position) {
                OutPutGeneralEvent.DeptLocationInfo deptInfo = deptList.get(position);
                // Without a cached percent the project cannot be opened, for example while its
                // data request is pending or after it failed.
                if (!deptPercents.containsKey(deptInfo.id)) {
                    showToast("当前项目无相关数据，请添加后重试");
                } else {
                    Intent intent = new Intent(OutPutGeneralActivity.this, ChildOutputActivity.class);
                    intent.putExtra("node_name", deptInfo.name);
                    intent.putExtra("time_type", 6);
                    intent.putExtra("par_node_id", deptInfo.id);
                    intent.putExtra("node_type_id", 0);
                    intent.putExtra("activity_type", 1);
                    startActivity(intent);
                }
            }
        });
        deptDialog.setItemCreatedListener(new OutputDeptDialog.ItemCreatedListener() {
            @Override
            public void onItemCreated(int position, OutPutBar bar, TextView percentTextView, TextView textView) {
                final OutPutGeneralEvent.DeptLocationInfo deptInfo = deptList.get(position);
                // A cached percent is shown at once. Otherwise the row's views are registered and
                // a data job starts, whose result arrives in onEventMainThread(SpecificOutputRes)
                // keyed by the project id.
                if (deptPercents.containsKey(deptInfo.id)) {
                    Integer percent = deptPercents.get(deptInfo.id);
                    bar.setPercent(percent == null ? 0 : percent);
                    setPercentText(percentTextView, percent == null ? 0 : percent);
                    bar.setVisibility(View.VISIBLE);
                    percentTextView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                } else {
                    deptBars.put(deptInfo.id, bar);
                    deptFirstViews.put(deptInfo.id, percentTextView);
                    deptSecondViews.put(deptInfo.id, textView);
                    GetOutTypeDataJob getOutTypeDataJob =
                            new GetOutTypeDataJob(new SpecificOutputParam.Arg(0, deptInfo.id));
                    startJob(getOutTypeDataJob);
                }
            }
        });
        deptDialog.show(getSupportFragmentManager(), "deptDialog");
    }

    private void dismissDeptDialog() {
        // Guarded so calling it when the dialog was never shown, or is already closed, does
        // nothing.
        if (deptDialog != null && deptDialog.getDialog() != null && deptDialog.getDialog().isShowing()) {
            deptDialog.dismiss();
        }
    }

    /**
     * 获取所有项目位置信息
     */
    public void loadDeptLocations() {
        GetDeptLocInfosJob getDeptLocInfosJob = new GetDeptLocInfosJob(1);
        startJob(getDeptLocInfosJob);
    }

    public void onEventMainThread(OutPutGeneralEvent.GetAllDeptLocationInfoResult result) {
        // On success the markers are stored and drawn at the current level, so a zoom change made
        // before the result arrived is respected.
        if (result.isSucc) {
            locationsLoaded = true;
            markerInfoMap = result.markers;
            refreshMapMarkers(zoomLevel);
        } else {
            // When the exception was already handled, nothing more is done here.
            if (result.isExceptionHandled) {
                // 没有弹出Toast
            } else {
                this.showToast(result.getErrMsg());
            }
        }
    }

    /**
     * 刷新产值信息
     */
    public void loadOutputData() {
        GetOutputGeneralDataJob job = new GetOutputGeneralDataJob(1);
        startJob(job);
    }

    public void onEventMainThread(OutPutGeneralEvent.GetOutPutGeneralDataResult result) {
        if (result.isSucc) {
            outputLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            if(result.outPutGeneralInfo != null) {
                // Amounts are divided by 10000 before formatting. For example, 123456789 becomes
                // 12345.6789, which formats as "12,346".
                yearPlanOutput.setText(formatMoney(result.outPutGeneralInfo.allPlanMoney / 10000.0));
                yearFactOutput.setText(formatMoney(result.outPutGeneralInfo.allFaceMoney / 10000.0));
                // Percent of actual over planned output.
                int percent = calcPercent(result.outPutGeneralInfo.allFaceMoney, result.outPutGeneralInfo.allPlanMoney);
                downloadBar.setPercent(percent);
                updateProgress(percent);
            }
        } else {
            // When the exception was already handled, both layouts are left as they are.
            if (result.isExceptionHandled) {
            } else {
                outputLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateProgress(int percent) {
        double left = percent / 100.0;
        // Clamped so output above plan does not give a negative margin. For example, 130 gives 1.0
        // and a margin of 0, while 25 gives 0.25.
        if (left > 1.0) {
            left = 1.0;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.progressText.getLayoutParams();
        float width = DensityUtil.dp2px(this, 280);
        // The margin set below is the right margin, sized against a 280dp track. For example, 40%
        // gives 0.6 × 280dp = 168dp.
        int leftMargin = (int) ((1 - left) * width);
        layoutParams.setMargins(0, 0, leftMargin, 0);
        this.progressText.setText("" + percent + "%");
    }

    private void setPercentText(final TextView edit, int percent) {
        final String sp = "" + percent + "%";
        // Posted so it runs after layout, when paint and padding are final. The width fits "1000%"
        // plus padding, so every row's percent column has the same width whatever its value.
        edit.post(new Runnable() {
            @Override
            public void run() {
                String source = "1000%";
                float leftWidth = edit.getPaint().measureText(source);
                int baseMarginLeft = (int) Math.ceil(leftWidth) + edit.getPaddingLeft();
                int textMarginRight = edit.getPaddingRight();
                int totalMargin = baseMarginLeft + textMarginRight;

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) edit.getLayoutParams();
                layoutParams.width = totalMargin;
                edit.setLayoutParams(layoutParams);
            }
        });
        // The text is set immediately, while the width is applied in the posted runnable.
        edit.setText(sp);
    }

    /**
     * Returns 0 when either value is 0, which avoids dividing by zero. For example, a=75 and b=300
     * give 25, and a=450 and b=300 give 150, since the result is not capped.
     */
    private int calcPercent(double a, double b) {
        int percent;
        if (a == 0 || b == 0) {
            percent = 0;
        } else {
            percent = (int) Math.round(a / b * 100);
        }
        return percent;
    }

    private String formatMoney(double money) {
        String result;
        // Values strictly between -1 and 1, except 0, keep up to four decimals in the default
        // locale format, for example 0.5 gives "0.5". All other values, 0 included, become grouped
        // whole numbers, for example 12345.6 gives "12,346".
        if (Math.abs(money) < 1 && Math.abs(money) > 0) {
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
            df.setMaximumFractionDigits(4);
            result = df.format(money);
        } else {
            result = new DecimalFormat("####,##0").format(money);
        }
        return result;
    }

    private void refreshMapMarkers(int zoomLevel) {
        if (aMap != null) {
            // clear removes everything drawn on the map, so the previous level's markers disappear
            // before the new set is added.
            aMap.clear();
        }
        // 在地图上绘制指定缩放级别的点的集合
        if (markerInfoMap != null && !markerInfoMap.isEmpty()) {
            // This can be null when the level has no entry. addMapMarkers ignores a null list.
            List<OutPutGeneralEvent.OutPutMapMarkerInfo> outPutMapMarkerInfos = markerInfoMap.get(zoomLevel);
            addMapMarkers(outPutMapMarkerInfos);
        }
    }

    private void addMapMarkers(List<OutPutGeneralEvent.OutPutMapMarkerInfo> infos) {
        if (aMap != null && infos != null && !infos.isEmpty()) {
            ArrayList<MarkerOptions> options = new ArrayList<>();
            // Icons are cached by label within one call, so markers with the same text share one
            // descriptor instead of decoding the drawable again.
            Map<String, BitmapDescriptor> markerIcons = new HashMap<>();
            for (int i = 0; i < infos.size(); i++) {
                OutPutGeneralEvent.OutPutMapMarkerInfo info = infos.get(i);
                if (info != null) {
                    LatLng latLng = new LatLng(info.latitude, info.longitude);
                    MarkerOptions option = new MarkerOptions().position(latLng);
                    BitmapDescriptor d;
                    if (markerIcons.containsKey(info.text)) {
                        d = markerIcons.get(info.text);
                    } else {
                        d = BitmapDescriptorFactory.fromBitmap(createMarkerIcon(this,
                                R.drawable.icon_map_marker_unchecked, info.text));
                        markerIcons.put(info.text, d);
                    }

                    option.icon(d);
                    options.add(option);
                    // Records the projects at each position for marker clicks. A later marker at
                    // the same coordinate replaces the earlier list.
                    deptLocationsByPosition.put(latLng, info.deptInfoList);
                }
            }
            // false leaves the camera where it is instead of moving it to fit the new markers.
            aMap.addMarkers(options, false);
        }
    }

    public Bitmap createMarkerIcon(Context context, int resId, String text) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, opts);
        // An empty or null label returns the plain decoded drawable.
        if (!TextUtils.isEmpty(text)) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // The label is drawn on a new ARGB_8888 bitmap of the same size, with the drawable
            // painted onto it first.
            Bitmap newBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShadowLayer(0.5f, 0f, 1f, 0xFF000000);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            float textSize = DensityUtil.dp2px(context, 14);
            paint.setTextSize(textSize);
            Rect textBound = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBound);
            // 居中
            if ("1".equals(text)) {
                canvas.drawText(text,
                        (bitmapWidth - textBound.width()) / 2 - 5, bitmapHeight - DensityUtil.dp2px(context, 12) - 5, paint);
            } else {
                canvas.drawText(text,
                        (bitmapWidth - textBound.width()) / 2 - 1, bitmapHeight - DensityUtil.dp2px(context, 12) - 5, paint);
            }

            bitmap = newBitmap;
        }
        return bitmap;
    }

    // 根据地图缩放值计算标记点的显示级别
    private int zoomToLevel(float zoom) {
        // Zoom below 5 gives level 1, 5 up to but not including 9 gives level 2, and 9 to 20 gives
        // level 3. Anything else, such as negative values, values above 20 or NaN, falls through
        // to 1.
        if (zoom >= 0 && zoom < 5) {
            return 1;
        } else if (zoom >= 5 && zoom < 6) {
            return 2;
        } else if (zoom >= 6 && zoom < 9) {
            return 2;
        } else if (zoom >= 9 && zoom <= 20) {
            return 3;
        }
        return 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // 回到页面时关闭项目弹窗
        dismissDeptDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    public void onEventMainThread(final SpecificOutputParam.SpecificOutputRes res) {
        // textView takes the view stored in deptFirstViews (the row's percent view) and
        // percentTextView takes the one in deptSecondViews.
        final OutPutBar bar = deptBars.get(res.parNodeId);
        final TextView textView = deptFirstViews.get(res.parNodeId);
        final TextView percentTextView = deptSecondViews.get(res.parNodeId);
        if (res.isSucc) {
            // With a null resList the row is shown without a percent and nothing is cached, so
            // tapping the project still shows the no-data toast.
            if (res.resList == null) {
                if (bar != null && textView != null && percentTextView != null) {
                    bar.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    percentTextView.setVisibility(View.GONE);
                }
            } else {
                // Only the list stored under key 6 is read. Every entry with itemType 1 is
                // applied, so the last such entry decides the cached percent.
                List<SpecificOutputParam.MnodeFundsInfo> infos = res.listMap.get(6);
                // 只取itemType为1的数据
                for (SpecificOutputParam.MnodeFundsInfo info : infos) {
                    if (info.itemType == 1) {
                        final int percent = calcPercent(info.allFaceMoney, info.allPlanMoney);
                        deptPercents.put(res.parNodeId, percent);
                        if (bar != null && textView != null && percentTextView != null) {
                            bar.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.VISIBLE);
                            percentTextView.setVisibility(View.GONE);
                            bar.setPercent(percent);
                            setPercentText(textView, percent);
                        }
                    }
                }
            }
        } else {
            // On failure the bar and percent view are hidden, and the other view is shown, which
            // re-requests the project's data when clicked.
            if (bar != null && textView != null && percentTextView != null) {
                bar.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                percentTextView.setVisibility(View.VISIBLE);
                percentTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetOutTypeDataJob getOutTypeDataJob =
                                new GetOutTypeDataJob(new SpecificOutputParam.Arg(0, res.parNodeId));
                        startJob(getOutTypeDataJob);
                    }
                });
            }
        }
    }

    /**
     * Static description of the collectAddLog method, built once in the static initializer and
     * passed to the logger with each call.
     */
    private static final JoinPoint.StaticPart collectAddLogPoint;

    static {
        Factory factory = new Factory("OutPutGeneralActivity.java", OutPutGeneralActivity.class);
        collectAddLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAddLog", "com.selroria.libboss.ui.activity.OutPutGeneralActivity", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 566);
    }

    private void collectAddLog(String functionGroup, String function) {
        // The join point carries this activity as both the executing object and the target, plus
        // both argument strings, which the logger receives again as plain arguments.
        JoinPoint joinPoint = Factory.makeJP(collectAddLogPoint, this, this, functionGroup, function);
        BossGroupLogger.getInstance().logEventE(joinPoint, functionGroup, function);
    }
}
