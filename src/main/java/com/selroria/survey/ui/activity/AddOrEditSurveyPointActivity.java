/*
 * Shows a screen for recording a survey point, either for a new point chosen from a list (ADD) or
 * for an existing point's details (EDIT); the mode comes from the launching intent. The launch
 * methods put extras that loadData reads back, and loadData fills the form, fixes the
 * mode-specific views and schedules marker drawing. The map shows the user's position, a range
 * circle and point markers; a location change redraws the circle. On confirm, the form and photos
 * go into a LocalArg for AddSurveyPointJob. The job's Result event shows a toast, sets the
 * activity result, reports a log event and finishes.
 */
package com.selroria.survey.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBWebPhotoView;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.survey.R;
import com.selroria.survey.aspect.AopLoganReportAspect;
import com.selroria.survey.constant.LogConstants;
import com.selroria.survey.events.AddSurveyPointEntity;
import com.selroria.survey.events.DeptInfoEntity;
import com.selroria.survey.events.SurveyPointDetailEntity;
import com.selroria.survey.events.SurveyPointEntity;
import com.selroria.survey.job.AddSurveyPointJob;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 添加或编辑勘测点界面
 */
public class AddOrEditSurveyPointActivity extends MyLubanBaseActivity {

    private static final String logTag = AddOrEditSurveyPointActivity.class.getSimpleName();

    private TopBar topBar;
    private TextureMapView mapView;
    private AMap aMap;
    private TextView locationValue;
    private ImageView locationRefresh;
    private NestedScrollView scrollContent;
    private LBWebPhotoView photoView;
    private TextView confirmButton;

    /**
     * Longitude and latitude stay 0 until a location is read; submitPoint treats both being
     * non-zero as "a location was obtained".
     */
    private double longitude;//经度
    private double latitude;//纬度
    private Circle rangeCircle;//勘测点部署范围圆
    /**
     * Static, so a value parsed from one department's range in loadData stays in effect for later
     * instances until another non-null deptInfo replaces it; addMarker and drawRangeCircle both
     * read it.
     */
    private static double rangeRadius = 100;//勘测点部署范围半径，单位米
    /**
     * Taken from the edit intent only; it decides whether the refresh button shows and whether
     * photos can be edited.
     */
    private boolean inRange;//是否在勘测点部署范围内

    /**
     * 是否已经处理过申请权限的逻辑（只处理一次，在onResume里）
     */
    private boolean permissionRequested = false;

    private TextView projectNameView;
    private TextView ownerUnitView;
    private TextView surveyUnitView;
    private TextView personnelView;
    private TextView surveyPointNoView;
    private EditText typeInput;
    private EditText depthInput;
    private TextView hintView;

    private String currentUserName;
    private String currentUserAccount;
    private DeptInfoEntity.DeptInfo deptInfo;
    /**
     * The full point list from the ADD intent; loadData searches it for the chosen id, and
     * PointLoadTask draws a marker for each entry.
     */
    private ArrayList<SurveyPointEntity.SurveyPointInfo> surveyPointInfos;
    /**
     * Set only in ADD mode, when an entry whose id equals the passed id is found.
     */
    private SurveyPointEntity.SurveyPointInfo surveyPoint;
    /**
     * Set only in EDIT mode; isModified and submitPoint compare against it and take its id,
     * operator and fallback location from it.
     */
    private SurveyPointDetailEntity.Entity pointDetail;
    //已存在的照片，按uuid保存，提交时作为已存在照片上传
    private HashMap<String, AddSurveyPointEntity.Picture> pictures = new HashMap<>();

    /**
     * Kept so onDestroy can cancel it.
     */
    private PointLoadTask pointLoadTask;
    /**
     * Read from the intent in loadData; the confirm handler, the delayed camera move and the
     * result handler all branch on it.
     */
    private PageType pageType;

    public enum PageType {
        ADD,
        EDIT
    }

    /**
     * Static join point describing collectAddLog, built once when the class loads and reused by
     * each collectAddLog call.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint;

    static {
        /** 初始化 collectLogJoinPoint */
        initJoinPoints();
    }


    /**
     * Builds the static part through the AspectJ runtime Factory, from a method signature naming
     * collectAddLog and its two String parameters.
     */
    private static void initJoinPoints() {
        Factory factory =
                new Factory("AddOrEditSurveyPointActivity.java", AddOrEditSurveyPointActivity.class);
        collectLogJoinPoint =
                factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAddLog", "com.selroria.survey.ui.activity.AddOrEditSurveyPointActivity", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 758);
    }

    /**
     * Starts ADD mode for result with request code 100; the extra keys here must match those
     * loadData reads, and the id must match an entry in the list or surveyPoint stays null.
     */
    public static void launchAddPage(Activity activity, String surveyPointId, DeptInfoEntity.DeptInfo deptInfo, ArrayList<SurveyPointEntity.SurveyPointInfo> pointEntity) {
        Intent intent = new Intent(activity, AddOrEditSurveyPointActivity.class);
        intent.putParcelableArrayListExtra("survey_point_infos", pointEntity);
        intent.putExtra("survey_point_id", surveyPointId);
        intent.putExtra("dept_info", deptInfo);
        intent.putExtra("page_type", PageType.ADD);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Starts EDIT mode for result with request code 100; inRange decides in loadData whether the
     * location can be refreshed and the photos edited.
     */
    public static void launchEditPage(Activity activity, SurveyPointDetailEntity.Entity pointDetail, DeptInfoEntity.DeptInfo deptInfo, boolean inRange) {
        Intent intent = new Intent(activity, AddOrEditSurveyPointActivity.class);
        intent.putExtra("survey_point_detail", pointDetail);
        intent.putExtra("dept_info", deptInfo);
        intent.putExtra("is_in_range", inRange);
        intent.putExtra("page_type", PageType.EDIT);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Calls the base version first, then sets this screen's layout.
     */
    @Override
    protected void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_add_survey_point);
    }

    /**
     * Sets the status bar color on Lollipop and later, creates the map view, obtains the AMap,
     * sets it up and then loads the intent data; loadData needs aMap and the views that bindView
     * assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //更改状态栏背景
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.common_top_color));
        }

        mapView = ((TextureMapView) findViewById(R.id.mapView));
        // 此方法必须调用
        mapView.onCreate(savedInstanceState);
        //自适应地图高度
        mapView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so layout params exist; the height is the first value of the screen size
                // pair minus 32dp, times 9/16, e.g. (1080 - 96) * 9 / 16 = 553 px when 32dp is 96
                // px.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mapView.getLayoutParams();
                lp.height = (DensityUtil.getScreenSize(AddOrEditSurveyPointActivity.this).first - DensityUtil.dp2px(AddOrEditSurveyPointActivity.this, 32)) * 9 / 16;
                mapView.setLayoutParams(lp);
            }
        });


        // Only fetched once; initMap in onResume reuses the same instance.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        //初始化地图
        initMap();

        //加载数据
        loadData();
    }


    /**
     * initMap runs again, which resets the camera to the wide starting view, so after 200 ms the
     * ADD screen zooms back to the chosen point at level 20. The permission dialog opens at most
     * once per instance; later requests come only from the refresh button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initMap();
        AppContext.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The point's lat and lon are parsed as doubles here, so a non-numeric value would
                // throw inside the posted runnable.
                if (aMap != null && surveyPoint != null && pageType == PageType.ADD) {
                    LatLng latLng = new LatLng(Double.parseDouble(surveyPoint.lat), Double.parseDouble(surveyPoint.lon));
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20));
                }
            }
        }, 200);
        if (!AppHelper.hasLocationPermission(this)) {
            //第一次打开还没有申请权限，则自动显示系统申请框
            if (!permissionRequested) {
                permissionRequested = true;
                AppHelper.requestLocationPermission(this, 301);
            }
        }
        // The map view must get the lifecycle calls itself, matching onPause, onDestroy and
        // onSaveInstanceState below.
        mapView.onResume();
    }

    /**
     * Looks up every view used later; the top bar is shifted under the status bar only on Lollipop
     * and later, matching the color change in onCreate.
     */
    @Override
    protected void bindView() {
        super.bindView();

        topBar = (TopBar) findViewById(R.id.topbar_survey_point);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            topBar.fitStatusBar();
        locationValue = (TextView) findViewById(R.id.tv_location_value);
        locationRefresh = (ImageView) findViewById(R.id.iv_location_refresh);
        scrollContent = (NestedScrollView) findViewById(R.id.sv_content);
        photoView = (LBWebPhotoView) findViewById(R.id.lbav_create_co);
        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        projectNameView = (TextView) findViewById(R.id.tv_project_name);
        ownerUnitView = (TextView) findViewById(R.id.tv_owner_unit);
        surveyUnitView = (TextView) findViewById(R.id.tv_survey_unit);
        personnelView = (TextView) findViewById(R.id.tv_operating_personnel);
        surveyPointNoView = (TextView) findViewById(R.id.tv_survey_point_no);
        typeInput = (EditText) findViewById(R.id.et_survey_point_type);
        depthInput = (EditText) findViewById(R.id.et_samling_hole_depth);
        hintView = (TextView) findViewById(R.id.tv_hint_main);
    }


    /**
     * Sets the title, then adds two limits to the depth field: an input filter that rejects
     * keystrokes and a text watcher that trims text set another way, e.g. by paste or setText.
     */
    @Override
    protected void initView() {
        super.initView();

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "添加勘测点信息", R.drawable.topbar_bg2);


        //采样孔深度输入为整数和小数，小数点后面为3位，采样孔深度的整数部分长度限制到8个
        depthInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Returning "" drops the typed text, returning null keeps it, any other string replaces
        // it; spanned is the current content and dstart the insert position.
        depthInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
                if (!(charSequence.equals("0") || charSequence.equals("1") || charSequence.equals("2") || charSequence.equals("3")
                        || charSequence.equals("4") || charSequence.equals("5") || charSequence.equals("6") || charSequence.equals("7")
                        || charSequence.equals("8") || charSequence.equals("9") || charSequence.equals("."))
                        && charSequence.equals("") && end != 0) {
                    return "";
                }
                //内容为空时输入小数点自动补0；内容为0时只允许输入小数点
                if (charSequence.equals(".") && spanned.toString().length() == 0) {
                    return "0.";
                }
                // When the content is exactly "0", only a decimal point may follow, so "05" cannot
                // be typed.
                if (spanned.toString().equals("0") && !charSequence.equals(".")) {
                    return "";
                }
                //整数部分最多8位，小数部分最多3位
                if (spanned.toString().contains(".")) {
                    // Worked case: current "12.345" gives dot = 2, spLen = 4 (".345") and intLen =
                    // 2.
                    int dot = spanned.toString().indexOf(".");
                    int spLen = spanned.toString().substring(dot).length();
                    int intLen = spanned.toString().substring(0, dot).length();
                    // Typing at or before the dot counts against the integer part, capped at 8
                    // digits; typing after it counts against the fraction.
                    if (dstart <= dot) {
                        if (intLen > 7) {
                            return "";
                        }
                    } else {
                        // spLen 4 means the dot plus 3 digits, so a fourth fraction digit is
                        // refused.
                        if (spLen == 4) {
                            return "";
                        }
                    }
                } else if (spanned.length() > 7 && !charSequence.toString().equals(".")) {
                    // Without a dot, 8 digits is the limit, but a dot can still be added to start
                    // the fraction.
                    return "";
                }
                return null;
            }
        }});

        // Trims text that got past the filter: more than 8 characters with no dot is cut to 8, and
        // a fraction longer than 3 digits is cut to 3.
        depthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                //textView文本发生改变
                if (!charSequence.toString().contains(".")) {
                    //没有小数点时最大限制到长度8
                    if (charSequence.length() > 8) {
                        // setText fires this watcher again, but the new text is within the limit
                        // so the call ends there; the cursor moves to the end.
                        depthInput.setText(charSequence.subSequence(0, 8));
                        depthInput.setSelection(depthInput.getText().toString().length());
                    }
                    return;
                }
                //小数部分最多保留3位
                String[] dot = charSequence.toString().split("\\.");
                // Worked case: "123.45678" splits into "123" and "45678"; the fraction has 5
                // digits, so the text becomes subSequence(0, 3 + 4) = "123.456".
                if (dot.length == 2) {
                    if (dot[1].length() > 3) {
                        depthInput.setText(charSequence.subSequence(0, dot[0].length() + 4));
                        depthInput.setSelection(depthInput.getText().toString().length());
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable charSequence) {

            }
        });
        bindListeners();
    }

    /**
     * Wires the back button, the location refresh and the confirm button.
     */
    private void bindListeners() {
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        //点击刷新按钮，更新当前位置
        locationRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppHelper.hasLocationPermission(AddOrEditSurveyPointActivity.this)) {
                    AppHelper.requestLocationPermission(AddOrEditSurveyPointActivity.this, 301);
                } else {
                    // Uses the map's last known location; if none exists yet nothing changes and
                    // only a log line is written.
                    if (aMap.getMyLocation() != null) {
                        longitude = aMap.getMyLocation().getLongitude();
                        latitude = aMap.getMyLocation().getLatitude();
                        locationValue.setText(longitude + "," + latitude);
                        LatLng latLng = new LatLng(latitude, longitude);
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20));
                    } else {
                        Log.e(logTag, "mAMap.getMyLocation(): null");
                    }
                }
            }
        });

        //单击确定按钮，先检查是否完成所有必填项，再上传成功添加
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps within the helper's rapid-click window are ignored so the job is
                // not started twice.
                if (AppHelper.isRapidClick()) return;
                // EDIT mode submits only when something changed; otherwise confirm just closes the
                // screen with no result set.
                if (pageType == PageType.ADD) {
                    submitPoint();
                } else if (pageType == PageType.EDIT) {
                    if (isModified()) {
                        submitPoint();
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * @return 勘测点文本属性以及附件属性有没有改变
     */
    private boolean isModified() {
        // Checks in order: type text, depth text, photo count, then each photo; the first
        // difference ends the check. A null stored type or depth counts as "", so an empty field
        // against a null value is not a change.
        boolean isModified = false;

        //对比勘测点内容属性
        String modifiedPointType = typeInput.getText().toString();
        String oldPointType = pointDetail.type == null ? "" : pointDetail.type;
        isModified = !TextUtils.equals(oldPointType, modifiedPointType);
        if (!isModified) {
            String modifiedDepth = depthInput.getText().toString();
            String oldDepth = pointDetail.depth == null ? "" : pointDetail.depth;
            isModified = !TextUtils.equals(oldDepth, modifiedDepth);
            if (!isModified) {
                // Equal counts still need a per-photo check, because one photo may have been
                // replaced by another.
                if (pointDetail.pictures.size() == photoView.getAttachment().size()) {
                    List<String> newPhotoNameList = new ArrayList<>();
                    List<SurveyPointDetailEntity.Picture> photos = pointDetail.pictures;
                    for (SurveyPointDetailEntity.Picture photo : photos) {
                        newPhotoNameList.add(photo.name);
                    }
                    List<Attachments.AttachmentItem> attachments = photoView.getAttachment();
                    for (Attachments.AttachmentItem attachment : attachments) {
                        if (attachment == null) continue;
                        //filePath != null代表，当前添加或者编辑过照片
                        if (attachment.filePath != null) {
                            // A local file path exists only for photos picked or edited on this
                            // screen; loaded photos get a null filePath in convertPictures.
                            isModified = true;
                            break;
                        } else if (!newPhotoNameList.contains(attachment.name)) {
                            // A loaded photo whose name is not in the stored list counts as a
                            // change, as after a rename.
                            isModified = true;
                            break;
                        }
                    }
                } else if (!isModified) {
                    // Reached when the counts differ, i.e. a photo was added or removed.
                    isModified = true;
                }
            }
        }


        return isModified;
    }

    /*
    *
    * 提交勘测点数据入口
    *
    * */
    private void submitPoint() {
        // Does nothing unless at least one photo is attached; otherwise it splits the photos into
        // kept and new ones, fills the id, operator, unit, depth, type and location, and starts
        // the job behind a busy indicator.
        AddSurveyPointEntity.LocalArg localArg = new AddSurveyPointEntity.LocalArg();

        //判断是否已经添加了照片，如果没有添加，则不能提交
        if (checkPhotosAdded()) {
            String sProject = projectNameView.getText().toString();
            String sOwnUnit = ownerUnitView.getText().toString();
            String sSurveyUnit = surveyUnitView.getText().toString();
            String sStaff = personnelView.getText().toString();
            String sPointNo = surveyPointNoView.getText().toString();
            String sType = typeInput.getText().toString();
            String sDepth = depthInput.getText().toString();
            String id = "";
            /**
             * 附件分为修改或新添加的照片，以及之前已经存在的照片。
             * 修改或新添加的照片（filePath不为空）放入editOrAddPhotos；
             * 之前已经存在的照片沿用原有的照片信息，放入alreadyExistedPhotos。
             */
            for (Attachments.AttachmentItem attachment : photoView.getAttachment()) {
                //filePath为空，说明是之前已经存在的照片
                if (TextUtils.isEmpty(attachment.filePath)) {
                    // Kept photos are sent back using the stored submit record, so their uuid, md5
                    // and thumbnail data are reused rather than uploaded again.
                    AddSurveyPointEntity.Picture picture;
                    // Loaded attachments carry a Pair of uuid and thumbnail uuid, and the first
                    // item is the key used in the pictures map; a plain String data value is used
                    // as the key directly.
                    String photoKey = attachment.data instanceof Pair ?
                            (String) ((Pair) attachment.data).first : (String) attachment.data;
                    // A kept photo with no stored record is left out of the submit; a found one
                    // takes the attachment's current name.
                    if ((picture = pictures.get(photoKey)) != null) {
                        picture.name = attachment.name;
                        localArg.alreadyExistedPhotos.add(picture);
                    }
                } else {
                    localArg.editOrAddPhotos.add(attachment);
                }
            }

            // ADD takes the list entry's id and the logged-in user's real name, or the account
            // name if it is empty; EDIT keeps the point's id and recorded operator.
            if (pageType == PageType.ADD) {
                id = surveyPoint.id;
                localArg.operatingPersonnel = TextUtils.isEmpty(currentUserName) ? currentUserAccount : currentUserName;
            } else {
                id = pointDetail.id;
                localArg.operatingPersonnel = TextUtils.isEmpty(pointDetail.realName) ? pointDetail.updatedBy : pointDetail.realName;
            }

            if (deptInfo != null) {
                localArg.surveyUnit = deptInfo.proprietor;
            }

            localArg.id = id;
            localArg.clientCreateTime = System.currentTimeMillis();
            localArg.depth = sDepth;
            // A location counts as read only when both coordinates are non-zero; otherwise the
            // point's stored real coordinates are sent as strings.
            if (latitude != 0 && longitude != 0) {
                localArg.lat = latitude + "";
                localArg.lon = longitude + "";
            } else {
                //没有获取到当前位置时，使用勘测点原有的位置
                localArg.lon = pointDetail.realLon + "";
                localArg.lat = pointDetail.realLat + "";
            }

            localArg.type = sType;

            String busyStr = "";
            if (pageType == PageType.ADD) {
                busyStr = "正在添加勘测点...";
            } else if (pageType == PageType.EDIT) {
                busyStr = "正在编辑勘测点...";
            }

            // The cancel listener is empty, so cancelling the indicator does not stop the job; the
            // result arrives through onEventMainThread.
            startJobWithBusyIndicator(new AddSurveyPointJob(localArg), busyStr,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });

        }
    }


    /**
     * Receives AddSurveyPointJob's result on the main thread once the base class registers this
     * activity for events.
     */
    public void onEventMainThread(AddSurveyPointEntity.Result result) {
        dismissBusyIndicator();

        // On success ADD hands the chosen point back to the caller under "survey_point_info", EDIT
        // returns only RESULT_OK, and each reports its own log function before finishing.
        if (result.isSucc) {
            Toast toast = null;
            if (pageType == PageType.ADD) {
                toast = Toast.makeText(AddOrEditSurveyPointActivity.this, "添加成功", Toast.LENGTH_SHORT);
                Intent intent = new Intent();
                intent.putExtra("survey_point_info", surveyPoint);
                collectAddLog(LogConstants.buildGroup(LogConstants.AppModule.HOME_PAGE.getValue(), LogConstants.AppGroup.SURVEY.getValue()), LogConstants.AppFunction.SURVEY_ADD.getValue());
                setResult(Activity.RESULT_OK, intent);
            } else if (pageType == PageType.EDIT) {
                toast = Toast.makeText(AddOrEditSurveyPointActivity.this, "编辑成功", Toast.LENGTH_SHORT);
                collectAddLog(LogConstants.buildGroup(LogConstants.AppModule.HOME_PAGE.getValue(), LogConstants.AppGroup.SURVEY.getValue()), LogConstants.AppFunction.SURVEY_EDIT.getValue());
                setResult(Activity.RESULT_OK);
            }

            // Toast sits at the bottom, raised by 260 px.
            toast.setGravity(Gravity.BOTTOM, 0, 260);
            toast.show();
            finish();

        } else if (!result.isExceptionHandled) {
            // A failure already handled elsewhere shows nothing here, which avoids a second
            // message.
            showToast(result.getErrMsg());
        }
    }


    /**
     * 判断勘测点是否已经添加照片，没有添加则不能提交
     *
     * @return 是否已添加照片
     */
    private boolean checkPhotosAdded() {
        // Builds a numbered list of problems, e.g. "1.勘测点至少添加一张照片"; there is only one check now,
        // but the counter keeps the numbering if more are added.
        StringBuilder sb = new StringBuilder();
        boolean allFieldsValid = true;
        int indexOrder = 0;//错误项顺序

        if (photoView.getAttachment().isEmpty()) {
            allFieldsValid = false;
            indexOrder++;
            sb.append(indexOrder + "." + "勘测点至少添加一张照片" + "\n");
        }
        // The dialog can be dismissed by touching outside it; the caller stops when false is
        // returned.
        if (!allFieldsValid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddOrEditSurveyPointActivity.this);
            builder.setTitle("提示").setMessage(sb).show().setCanceledOnTouchOutside(true);
        }
        return allFieldsValid;
    }


    /**
     * 初始化 aMap
     */
    private void initMap() {

        // Also called from onResume, so each resume reapplies these settings, the starting camera
        // and the listeners.
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);//设置普通地图模式
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomGesturesEnabled(false);//是否允许手势缩放
        uiSettings.setZoomControlsEnabled(false);//控制是否显示缩放按钮
        uiSettings.setMyLocationButtonEnabled(false);//控制是否显示定位按钮
        uiSettings.setScaleControlsEnabled(true);//控制默认的比例尺控件
        uiSettings.setRotateGesturesEnabled(false);//控制地图是否可以手势旋转
        uiSettings.setTiltGesturesEnabled(false);//控制地图手势倾斜
        uiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);//控制LOGO位置

        //设置进入地图时的初始视角
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37, 102), 1));

        // 设置限制地图区域
        LatLng southWestLatLng = new LatLng(-15, 68);
        LatLng northEastLatLng = new LatLng(70, 140);
        LatLngBounds bounds = new LatLngBounds(southWestLatLng, northEastLatLng);
        aMap.setMapStatusLimits(bounds);

        // 自定义系统定位小蓝点
        MyLocationStyle myLocationStyle = new MyLocationStyle();

        // Transparent border and fill hide the accuracy circle drawn with the location dot;
        // drawRangeCircle draws the visible range instead.
        myLocationStyle.myLocationType(5);//定位蓝点展现模式
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位

        // Each location update replaces the range circle so it stays centered on the user.
        aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                drawRangeCircle(loc);
            }
        });

        // While a finger is down on the map the scroll view is told not to take the touch, so
        // dragging the map does not scroll the page; ACTION_UP releases that.
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    scrollContent.requestDisallowInterceptTouchEvent(false);
                } else {
                    scrollContent.requestDisallowInterceptTouchEvent(true);
                }
            }
        });


    }


    /**
     * 加载数据
     * 1.如果是添加页面则获取用户名/项目名/所属单位名
     * 2.获取用户当前经纬度信息，并显示到地图上
     */
    private void loadData() {
        // Reads the session user, then every extra from the launch intent; extras the other mode
        // does not set come back null or false.
        currentUserName = SessionManager.getInstance().getRealname();
        currentUserAccount = SessionManager.getInstance().getUsername();
        surveyPointInfos = getIntent().getParcelableArrayListExtra("survey_point_infos");
        pageType = (PageType) getIntent().getSerializableExtra("page_type");
        String surveyPointId = getIntent().getStringExtra("survey_point_id");
        deptInfo = (DeptInfoEntity.DeptInfo) getIntent().getSerializableExtra("dept_info");
        inRange = getIntent().getBooleanExtra("is_in_range", false);
        pointDetail = (SurveyPointDetailEntity.Entity) getIntent().getSerializableExtra("survey_point_detail");
        if (pageType == PageType.ADD) {
            // Leaves surveyPoint null if no entry matches the id; setting the point number after
            // the loop relies on a match.
            for (SurveyPointEntity.SurveyPointInfo point : surveyPointInfos) {
                if (point.id.equals(surveyPointId)) {
                    surveyPoint = point;
                    break;
                }
            }

            topBar.setTitle("添加勘测点信息");
            hintView.setText("项目");
            personnelView.setText(TextUtils.isEmpty(currentUserName) ? currentUserAccount : currentUserName);
            surveyPointNoView.setText(surveyPoint.no);
            mapView.setVisibility(View.VISIBLE);

            // The map has just had location enabled, so the position is read after 200 ms; if it
            // is still null, lat and lon stay 0 and submitPoint falls back to the stored position.
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (aMap.getMyLocation() != null) {
                        longitude = aMap.getMyLocation().getLongitude();
                        latitude = aMap.getMyLocation().getLatitude();
                        locationValue.setText(longitude + "," + latitude);
                    } else {
                        Log.e(logTag, "mAMap.getMyLocation(): null");
                    }
                }
            }, 200);//延迟获取定位经纬度
        } else {
            topBar.setTitle("勘测点信息");
            hintView.setText("勘测点-" + pointDetail.no);
            locationValue.setText(pointDetail.realLon + "," + pointDetail.realLat);
            // Out of range, the location cannot be refreshed and photos are read-only, so only the
            // type and depth fields can change.
            if (inRange) {
                locationRefresh.setVisibility(View.VISIBLE);
                photoView.setEditable(true);
            } else {
                locationRefresh.setVisibility(View.GONE);
                photoView.setEditable(false);
            }
            personnelView.setText(TextUtils.isEmpty(pointDetail.realName) ? pointDetail.updatedBy : pointDetail.realName);
            surveyPointNoView.setText(pointDetail.no);
            typeInput.setText(pointDetail.type);
            depthInput.setText(pointDetail.depth);
            // Converting also fills the pictures map that submitPoint uses to resend kept photos.
            if (!pointDetail.pictures.isEmpty()) {
                photoView.addAttachments(convertPictures(pointDetail.pictures));
            }
            // EDIT mode hides the map but markers and the range circle are still added to it.
            mapView.setVisibility(View.GONE);
        }

        if (deptInfo != null) {
            // The department range is parsed as meters into the shared radius used for marker
            // icons and the circle.
            rangeRadius = Double.parseDouble(deptInfo.range);
            projectNameView.setText(deptInfo.deptName);
            ownerUnitView.setText(deptInfo.proprietor);
            surveyUnitView.setText(deptInfo.inspector);
        }

        // Marker drawing is put off by 200 ms, giving the map a chance to have a location for the
        // in-range check in addMarker.
        AppContext.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pointLoadTask = new PointLoadTask(surveyPointInfos);
                pointLoadTask.execute();
            }
        }, 200);

    }

    /**
     * Runs addMarkers for the list it was given from doInBackground; its String result is always
     * null and nothing handles it.
     */
    public class PointLoadTask extends AsyncTask<String, Void, String> {

        ArrayList<SurveyPointEntity.SurveyPointInfo> points;

        public PointLoadTask(ArrayList<SurveyPointEntity.SurveyPointInfo> points) {
            this.points = points;
        }

        protected String loadMarkers(String... strings) {
            addMarkers(points);
            return null;
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadMarkers(strings);
        }
    }


    /**
     * 在地图上添加勘测点
     *
     * @param points 勘测点列表
     */
    private void addMarkers(ArrayList<SurveyPointEntity.SurveyPointInfo> points) {
        // Null or empty lists add no markers.
        if (points != null && points.size() != 0) {
            for (SurveyPointEntity.SurveyPointInfo point : points) {
                addMarker(point);
            }
        }
    }

    /**
     * 在地图绘制勘测点，定位可用时，按勘测点与当前位置的距离是否在项目范围内设置图标
     *
     * @param point 勘测点
     * @return 添加的标记
     */
    private Marker addMarker(SurveyPointEntity.SurveyPointInfo point) {

        // Builds a marker at the point's parsed coordinates, not clickable, with the point
        // attached as its object.
        LatLng loc = new LatLng(Double.parseDouble(point.lat), Double.parseDouble(point.lon));
        MarkerOptions markerOptions = new MarkerOptions();
        // Without a known location no icon is set, so the marker keeps the map's default look.
        if (aMap.getMyLocation() != null) {
            double dis = AMapUtils.calculateLineDistance(loc, new LatLng(aMap.getMyLocation().getLatitude(), aMap.getMyLocation().getLongitude()));
            // In range when the straight-line distance is within the radius; with a 100 m radius,
            // a point 80 m away gets the in-range icon and one 120 m away does not.
            if (dis <= rangeRadius) {
                markerOptions.icon(BitmapDescriptorFactory.fromView(createMarkerView(point, true)));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromView(createMarkerView(point, false)));
            }
        }
        markerOptions.position(loc);
        Marker marker = aMap.addMarker(markerOptions);
        marker.setClickable(false);
        marker.setObject(point);
        return marker;
    }

    /**
     * 创建勘测点标记视图
     * 1.已完成的勘测点
     * 2.未完成的勘测点，按是否在范围内区分图标
     */
    private View createMarkerView(SurveyPointEntity.SurveyPointInfo point, boolean inRange) {
        // Inflates a marker layout with the point number as its title; the icon depends on status
        // first and range second.
        View view = View.inflate(this, R.layout.marker_point, null);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText(point.no);
        title.setVisibility(View.VISIBLE);
        ImageView iv_mark = (ImageView) view.findViewById(R.id.iv_marker);
        //第一步 获取状态
        if (point.status == 0) {//勘测点未完成
            //第二步 获取是否在范围内
            if (inRange) {//勘测点未完成并且在范围内
                // Status 0 counts as not completed; any other status shows the completed icon
                // whatever the range.
                iv_mark.setImageResource(R.drawable.icon_location_waitcomplete);
            } else {//不在范围内的未完成勘测点
                iv_mark.setImageResource(R.drawable.icon_location_notcomplete);
            }
        } else {//勘测点已经完成
            iv_mark.setImageResource(R.drawable.icon_location_complete);
        }
        return view;
    }


    /**
     * 注册EventBus，以接收提交结果事件
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        // Returning true makes the base class deliver the Result event to onEventMainThread.
        return true;
    }

    /**
     * 将勘测点详情中图片List数据转换成  Attachments.AttachmentItem List 数据，以便在LBWebPhotoView中显示
     *
     * @param pictures 勘测点详情中的图片
     * @return 附件列表
     */
    public List<Attachments.AttachmentItem> convertPictures(ArrayList<SurveyPointDetailEntity.Picture> pictures) {
        // Each loaded picture becomes an attachment with no file path or url, its name and size,
        // type 1, and data holding the uuid and thumbnail uuid; a matching submit record is stored
        // under the uuid.
        List<Attachments.AttachmentItem> AttachmentItems = new ArrayList<>();

        for (SurveyPointDetailEntity.Picture picture : pictures) {
            Attachments.AttachmentItem item = new Attachments.AttachmentItem();
            item.filePath = null;
            item.url = null;
            item.name = picture.name;
            item.size = picture.size;
            item.type = 1;
            item.data = Pair.create(picture.uuid, picture.thumbnailUuid);
            AttachmentItems.add(item);
            // A later picture with the same uuid replaces the earlier record in the map.
            this.pictures.put(picture.uuid, toAddPicture(picture));
        }

        return AttachmentItems;
    }

    /**
     * 将{@link SurveyPointDetailEntity.Picture} 转换成 {@link AddSurveyPointEntity.Picture}
     *
     * @param picture 勘测点详情中的图片
     * @return 提交用的图片信息
     */
    private AddSurveyPointEntity.Picture toAddPicture(SurveyPointDetailEntity.Picture picture) {
        // Copies field by field, so changing the returned record, as submitPoint does with name,
        // leaves the detail picture alone.
        AddSurveyPointEntity.Picture addpicture = new AddSurveyPointEntity.Picture();
        addpicture.uuid = picture.uuid;
        addpicture.extention = picture.extention;
        addpicture.md5 = picture.md5;
        addpicture.name = picture.name;
        addpicture.size = picture.size;
        addpicture.thumbnailUuid = picture.thumbnailUuid;
        addpicture.thumbnailMd5 = picture.thumbnailMd5;
        addpicture.thumbnailSize = picture.thumbnailSize;
        return addpicture;
    }


    /**
     * Removes the previous circle first so only one range circle is ever on the map, centered on
     * the given point with the current radius.
     */
    private void drawRangeCircle(LatLng center) {
        if (rangeCircle != null) {
            rangeCircle.remove();
        }

        CircleOptions myLocationOptions = new CircleOptions();
        myLocationOptions.center(center);//设置圆心经纬度
        myLocationOptions.radius(rangeRadius);//设置圆的半径 ，单位是米
        myLocationOptions.fillColor(Color.parseColor("#1A5c58f9"));//设置圆的填充颜色
        myLocationOptions.strokeColor(Color.parseColor("#4D5c58f9"));//设置画圆的边框颜色
        myLocationOptions.strokeWidth(4);//设置画圆的边框宽带
        rangeCircle = aMap.addCircle(myLocationOptions);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo view handles the result first, so picked or captured photos are added before
        // any scrolling.
        photoView.handleActivityResult(requestCode, resultCode, data);

        // Request code 1 follows adding an attachment; the scroll is posted so it runs after the
        // new photo is laid out.
        if (requestCode == 1) {//添加附件后滚动到最底
            scrollContent.post(new Runnable() {
                @Override
                public void run() {
                    scrollContent.fullScroll(View.FOCUS_DOWN);
                }
            });

        }

    }

    /**
     * Lets the map view save its own state along with the activity's.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    /**
     * Pauses the map view together with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Destroys the map view and cancels any pending marker task; a task not yet created because of
     * the 200 ms delay in loadData is not stopped here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (pointLoadTask != null) {
            pointLoadTask.cancel(true);
        }
    }

    /**
     * Builds a join point from the static part with this activity and the two arguments, then
     * passes it to the report aspect with the group and function strings.
     */
    private void collectAddLog(String functionGroup, String function) {
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, functionGroup, function);
        AopLoganReportAspect.aspectOf().report(joinPoint, functionGroup, function);
    }
}
