/*
 * Shows the attribute groups of one or several building components in an expandable list, lets the
 * user edit values, and submits only the changed values. onCreate reads the entry type from the
 * arguments: 0 by component name, 1 by picked components, 2 by scanned code. A pull-to-refresh
 * starts the load job that matches that type. The onEventMainThread result handlers fill
 * displayEntities, build the choice maps, rebuild the adapter items and keep a deep copy in
 * entitySnapshot. In edit mode, adapter callbacks, the choice activity and the date picker write
 * into displayEntities through updateItemValue. commitChanges diffs that list against the snapshot
 * and routes the changes through submitByType to a job, and leaving edit mode without a successful
 * submit restores the snapshot.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.c.c;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.UpdateCompInfoByCompNameEvent;
import com.selroria.bimview4phone.helper.CompInfoHelper;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.common.CheckedItem;
import com.selroria.bimview4phone.common.ItemSelection;
import com.selroria.bimview4phone.jobs.GetCompInfoByNameJob;
import com.selroria.bimview4phone.jobs.GetCompInfoJob;
import com.selroria.bimview4phone.jobs.MultiAttrJob;
import com.selroria.bimview4phone.jobs.SearchMultiCompInfoJob;
import com.selroria.bimview4phone.jobs.UpdateCompInfoByCompNameJob;
import com.selroria.bimview4phone.logaspectj.AttrLogGroup;
import com.selroria.bimview4phone.ui.activity.CompAttrChoiceActivity;
import com.selroria.bimview4phone.ui.adapter.CompInfoAdapter;
import com.selroria.bimview4phone.ui.qrcode.QrCodeInfo;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.CompInfoEntity;
import com.selroria.mylubancommon.events.CompInfoEvent;
import com.selroria.mylubancommon.events.CompInfoItem;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.events.ModifyAttrEvent;
import com.selroria.mylubancommon.events.ModifySingleAttrEvent;
import com.selroria.mylubancommon.events.MultiCompInfoEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.jobs.ModifyAttrJob;
import com.selroria.mylubancommon.jobs.ModifySingleAttrJob;
import com.selroria.mylubancommon.ui.activity.LubanActivity;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;
import com.selroria.mylubancommon.util.DateUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CompInfoFragment extends BVBaseFragment {
    /**
     * Keyed by group name, this records which groups are open so that
     * buildExpandableItemsKeepState can rebuild the same layout after edit mode ends.
     * buildExpandableItems clears it and marks only the first group as open. Groups that share a
     * name share one entry.
     */
    private Map<String, Boolean> groupExpandState = new HashMap<>();

    /**
     * Inflated once in initViews. hideBottomBar and showBottomBar add it to the adapter and take
     * it away again as the content view shrinks and grows.
     */
    private View footView;

    /**
     * 页面入口类型
     */
    private int enterType = -1;
    /**
     * 单构件/多构件标记
     */
    private boolean singleComponent = true;
    //for part mode check
    protected boolean partMode;

    /**
     * The live, editable attribute groups. A (group index, item index) pair here is the same pair
     * used as a key in multiValueMap and as level/order in adapter children, so the list must keep
     * its order while those exist.
     */
    private List<CompInfoEntity> displayEntities = new ArrayList<>();
    /**
     * 按构件名进入时使用
     */
    private Common.CompnameResultParam compnameResult;
    /**
     * 单构件的构件信息
     */
    private String floor, compName, guid, bigCatalog, smallCatalog;
    /**
     * Set only for entry type 2; submitMultiAttr and fillHandleInfo read it without a null check.
     */
    private QrCodeInfo qrCodeInfo;
    /**
     * 编辑前的属性快照，用于对比提交及退出编辑时还原
     */
    private List<CompInfoEntity> entitySnapshot;
    /**
     * 修改属性提交时使用
     */
    private List<ModifyAttrEvent.AttrModify> multiModifyList;
    /**
     * Rebuilt on each single-component commit. multiModifyList is the counterpart for several
     * components, and each submit passes only one of the two.
     */
    private List<ModifySingleAttrEvent.AttrNodeModify> singleModifyList;
    /**
     * 扫码进入时的构件类型
     */
    private int enterType2Type;

    /**
     * Project id sent with every load and submit and passed to collectLog. For a scan it comes
     * from the scanned project info, not from the arguments.
     */
    private long ppid;
    private String projType;
    /**
     * Index into attrValueList of a value picked from the per-component values, or -1 when the
     * pick was a template value. onActivityResult sets it, and updateItemValue uses it once and
     * resets it to -1, so it only affects the very next update.
     */
    private int pendingAttrIndex = -1;
    /**
     * Rows handed to the choice activity: template values first, then per-component values. The
     * position that activity returns indexes this order, which is why onActivityResult subtracts
     * the template count.
     */
    private List<CheckedItem> choiceAttrList;
    /**
     * Template values of the item whose choice list was opened last. They are also marked checked
     * in place, so the CheckedItem objects in multiValueMap carry that state.
     */
    private List<CheckedItem> attrChoiceSource;

    /**
     * 带二级下拉列表选项的属性
     */
    private Map<Pair<Integer, Integer>, ItemSelection> multiValueMap;
    /**
     * 属性模板
     */
    private List<CompInfoEvent.BVAttrTmplInfo> attrTemplateList;
    /**
     * 构件进构件属性时使用
     */
    private CompInfoListHolder compInfoHolder;
    /**
     * Built in onCreate when more than one component is passed, one handle per component and in
     * the same order. loadMultiCompInfo sends them.
     */
    private MultiCompInfoEvent.ComponentHandle[] componentHandles;
    /**
     * Refilled from CompInfoHelper.getAttrMultiNodes in buildMultiValueMap. Its keys are compared
     * against the prefix-stripped join of a group name and the node's ik.
     */
    private Map<String, MultiCompInfoEvent.AttrMultiNode> multiAttrMap;
    /**
     * Per-component values of the item under choice, rebuilt on each choice click. It stays alive
     * until the result arrives so that pendingAttrIndex can index it.
     */
    private List<MultiCompInfoEvent.AttrVal> attrValueList;
    /**
     * Assigned in initViews. Methods that use it, commitOrExit included, therefore need the view
     * to have been created first.
     */
    private FragmentActivity hostActivity;
    /**
     * The same instance is added in bindListeners and removed in onDestroyView; the removal only
     * works because the reference is kept.
     */
    private View.OnLayoutChangeListener keyboardLayoutListener;
    /**
     * 选择属性弹出框所用数据
     */
    private int pendingItemGroup, pendingItemIndex;
    /**
     * Start date for the picker. The month is zero-based as in Calendar, and showDatePicker adds
     * one before building the timestamp.
     */
    private int pickYear, pickMonth, pickDay;
    /**
     * Start and end of an edit session; collectLog receives them as finish and start times.
     */
    private long editStartTime, editEndTime;

    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private CircleBtn circleButton;
    /**
     * Lives inside circleButton. It stays invisible until a load result shows there is data and
     * the footer is not shown.
     */
    private ImageButton editButton;
    /**
     * Created once and added as a list header only when a result carries a uuid.
     */
    private ImageView headerImageView;

    private CompInfoAdapter expandAdapter;
    /**
     * OPERATE_EDIT means the button starts editing. OPERATE_COMMIT means the list is editable and
     * the button submits.
     */
    private EditMode editMode = EditMode.OPERATE_EDIT;
    /**
     * SHOW while the footer replaces the circle button. Load handlers keep the edit button
     * invisible in that state.
     */
    private FootState footState = FootState.HIDE;

    /**
     * Set by startRefresh so that becoming visible again does not reload.
     */
    private boolean hasRefreshed = false;
    /**
     * True once a submit has been dispatched, then overwritten with the job's success flag.
     * exitEditMode restores the snapshot only when this is false, so a successful submit keeps the
     * edited values, while a cancel or a failed submit brings back the loaded ones.
     */
    private boolean submitting = false;
    /**
     * Records a visibility request that came before onActivityCreated, so the first load can run
     * there instead.
     */
    private boolean pendingVisibleRefresh = false;
    private boolean activityCreated = false;

    /**
     * 点击构件进入构件属性
     * @param partMode 部位模式
     */
    public static CompInfoFragment newInstance(int type, long ppid, String projType, CompInfoListHolder compInfoList, boolean partMode) {
        // Entry type 1. The holder travels in the Bundle as Serializable, and partMode set to true
        // hides the circle button, which holds the edit button.
        CompInfoFragment fragment = new CompInfoFragment();
        Bundle args = new Bundle();
        args.putInt("enter_type", type);
        args.putLong("ppid", ppid);
        args.putString("subtype", projType);
        args.putSerializable("compinfo", compInfoList);
        args.putBoolean("is_part_mode", partMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 扫码进入构件属性
     */
    public static CompInfoFragment newInstance(int type, QrCodeInfo qrCodeInfo) {
        // Entry type 2. Only the type and the scanned info are stored; onCreate takes ppid and the
        // component identifiers from the info.
        CompInfoFragment fragment = new CompInfoFragment();
        Bundle args = new Bundle();
        args.putInt("enter_type", type);
        args.putSerializable("beqrcode", qrCodeInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 按构件名查询结果进入构件属性
     */
    public static CompInfoFragment newInstance(int type, String projType, Common.CompnameResultParam compname, long ppid) {
        // Entry type 0. compName is taken from the search result in onCreate only when that result
        // names exactly one component.
        CompInfoFragment fragment = new CompInfoFragment();
        Bundle args = new Bundle();
        args.putInt("enter_type", type);
        args.putString("subtype", projType);
        args.putLong("ppid", ppid);
        args.putSerializable("compnameresultparam", compname);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 编辑状态下退出编辑，否则关闭页面
     */
    public void commitOrExit() {
        // In edit mode this leaves editing without submitting and logs how long the edit lasted.
        // Because submitting is false here unless a submit is in progress, the loaded values come
        // back; outside edit mode the host activity is closed.
        if (editMode == EditMode.OPERATE_COMMIT) {
            exitEditMode();
            editEndTime = TimeUtil.getCurrentTime();
            collectLog(ProjectLogService.OperationType.EDIT_ATTR.getLabel(), false, ppid, editEndTime, editStartTime);
        } else {
            hostActivity.finish();
        }
    }

    /**
     * 刷新列表
     */
    public  void autoRefreshList(){
        // Triggers the refresh listener, which picks the load call for the current enterType.
        refreshLayout.autoRefresh();
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        // Returning true lets the onEventMainThread handlers below receive the events posted by
        // the started jobs.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            enterType = bundle.getInt("enter_type");
            // Each entry type reads a different set of arguments. Any other value leaves every
            // identifier unset, and the refresh listener then loads nothing.
            switch (enterType) {
                case 0://按构件名进入

                    ppid = bundle.getLong("ppid");
                    projType = bundle.getString("subtype");
                    compnameResult = (Common.CompnameResultParam) bundle.getSerializable("compnameresultparam");
                    // compName is set only for exactly one floor holding exactly one name.
                    // Otherwise it stays null, and loadCompInfoByName sends it that way.
                    if (compnameResult != null && compnameResult.floorCompnames != null && compnameResult.floorCompnames.size() == 1
                            && compnameResult.floorCompnames.get(0).compNames != null && compnameResult.floorCompnames.get(0).compNames.size() == 1) {
                        compName = compnameResult.floorCompnames.get(0).compNames.get(0).compname;
                    }
                    break;
                case 1://按构件进入
                    ppid = bundle.getLong("ppid");
                    projType = bundle.getString("subtype");
                    compInfoHolder = (CompInfoListHolder) bundle.getSerializable("compinfo");
                    partMode = bundle.getBoolean("is_part_mode", false);
                    // One component fills the single-component fields, and more than one fills
                    // componentHandles. An empty list leaves singleComponent at true with no
                    // identifiers.
                    if (compInfoHolder != null && compInfoHolder.compInfos.size() == 1) {
                        compName = compInfoHolder.compInfos.get(0).compName;
                        floor = compInfoHolder.compInfos.get(0).floor;
                        guid = compInfoHolder.compInfos.get(0).guid;
                        bigCatalog = compInfoHolder.compInfos.get(0).bigCatalog;
                        smallCatalog = compInfoHolder.compInfos.get(0).smallCatalog;
                        singleComponent = true;
                    } else if (compInfoHolder != null && compInfoHolder.compInfos.size() > 1) {
                        componentHandles =
                                new MultiCompInfoEvent.ComponentHandle[compInfoHolder.compInfos.size()];
                        // Each handle carries the floor, the guid as handle and the small catalog
                        // as subClass, in the holder's order.
                        for (int i = 0; i < compInfoHolder.compInfos.size(); i++) {
                            MultiCompInfoEvent.ComponentHandle handle = new MultiCompInfoEvent.ComponentHandle();
                            handle.floor = compInfoHolder.compInfos.get(i).floor;
                            handle.handle = compInfoHolder.compInfos.get(i).guid;
                            handle.subClass = compInfoHolder.compInfos.get(i).smallCatalog;
                            componentHandles[i] = handle;
                        }
                        singleComponent = false;
                    }
                    break;
                case 2://扫码进入

                    qrCodeInfo = (QrCodeInfo) bundle.getSerializable("beqrcode");
                    if (qrCodeInfo != null) {
                        ppid = qrCodeInfo.getProjInfo().ppid;
                        compName = qrCodeInfo.compName;
                        floor = qrCodeInfo.floor;
                        guid = qrCodeInfo.handle;
                         // A catalog "A/B" yields big "A" and small "B". "A" alone yields small
                         // "". An empty catalog leaves both null.
                         if (!TextUtils.isEmpty(qrCodeInfo.catalog)) {
                            String[] split = qrCodeInfo.catalog.split("/");
                            bigCatalog = split.length > 0 ? split[0] : "";
                            smallCatalog = split.length > 1 ? split[1] : "";
                        }
                        // compType must be numeric text, or parseInt throws a
                        // NumberFormatException here.
                        enterType2Type = Integer.parseInt(qrCodeInfo.compType);
                    }
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_comp_info, container, false);
        // initViews must run before bindListeners, because the listeners use hostActivity, the
        // adapter and the views it assigns.
        initViews(contentView, inflater);
        bindListeners();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //补做创建前已请求的刷新
        if (pendingVisibleRefresh) {
            startRefresh();
        }
        activityCreated = true;
    }
    @Override
    public void onDestroyView() {
        ((ViewGroup) hostActivity.findViewById(android.R.id.content)).removeOnLayoutChangeListener(keyboardLayoutListener);
        super.onDestroyView();
    }

    private  void initViews(View contentView, LayoutInflater inflater) {
        hostActivity = requireActivity();
        refreshLayout = (MaterialRefreshLayout) contentView.findViewById(R.id.mrl_comp_info);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_comp_info);
        circleButton = (CircleBtn) contentView.findViewById(R.id.cbtn_comp_info);
        editButton = (ImageButton) circleButton.findViewById(R.id.ibtn_self);
        footView = inflater.inflate(R.layout.elv_foot_view, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // Starts with no data; each load result replaces the adapter's items.
        expandAdapter = new CompInfoAdapter(null);
        recyclerView.setAdapter(expandAdapter);
        headerImageView = new ImageView(getContext());

        // These collections are created anew with each view, so a recreated view starts with no
        // template, choice or multi-value data.
        entitySnapshot = new ArrayList<>();
        attrValueList = new ArrayList<>();
        attrTemplateList = new ArrayList<>();
        choiceAttrList = new ArrayList<>();
        attrChoiceSource = new ArrayList<>();
        multiAttrMap = new HashMap<>();
        multiValueMap = new HashMap<>();
        if (partMode) {
            circleButton.setVisibility(View.GONE);
        }
    }
    private  void bindListeners() {
        // Hidden until a successful load decides its visibility.
        editButton.setVisibility(View.INVISIBLE);
        editButton.setBackgroundResource(R.drawable.ibtn_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The one button toggles the mode. An edit click records the start time and sets
                // the activity's isEdit flag. A commit click clears that flag, logs the session
                // and calls commitChanges, which can stay in edit mode when a dialog blocks the
                // submit.
                switch (editMode) {
                    case OPERATE_EDIT:
                        editStartTime = TimeUtil.getCurrentTime();
                        ((LubanActivity) requireActivity()).isEdit = true;
                        enterEditMode();
                        break;
                    case OPERATE_COMMIT:
                        ((LubanActivity) requireActivity()).isEdit = false;
                        editEndTime = TimeUtil.getCurrentTime();
                        collectLog(ProjectLogService.OperationType.EDIT_ATTR.getLabel(),false,ppid,editEndTime,editStartTime);
                        commitChanges();
                        break;
                }
            }
        });

        expandAdapter.setListener(new CompInfoAdapter.CompInfoListener() {
            @Override
            public void onChildEditRequested(CompInfoAdapter.CompInfoChild child) {
                int year;
                int month;
                int day;
                // A value holding "-" is split into year, month and day, with one taken off the
                // month for Calendar's zero-based months. Any other value starts the picker on
                // today.
                if (!TextUtils.isEmpty(child.value) && child.value.contains("-")) {
                    String[] split = child.value.split("-");
                    year = Integer.parseInt(split[0]);
                    month = Integer.parseInt(split[1]) - 1;
                    day = Integer.parseInt(split[2]);
                } else {
                    Calendar now = Calendar.getInstance();
                    year = now.get(Calendar.YEAR);
                    month = now.get(Calendar.MONTH);
                    day = now.get(Calendar.DATE);
                }
                pickYear = year;
                pickMonth = month;
                pickDay = day;
                showDatePicker(child.level, child.order);
            }

            @Override
            public void onChildValueListClick(CompInfoAdapter.CompInfoChild child) {
                // Builds the choice list in two parts: template values for this item, then (when
                // per-component values exist) those values minus template duplicates, plus a blank
                // entry.
                choiceAttrList.clear();
                //可选值由模板值加上各构件的现有取值组成
                if (multiValueMap.containsKey(new Pair<>(child.level, child.order))) {
                    attrChoiceSource = multiValueMap.get(new Pair<>(child.level, child.order)).items;
                }
                //标记与当前值相同的模板值
                if (attrChoiceSource != null) {
                    for (CheckedItem item : attrChoiceSource) {
                        // An item is checked only when it equals the current value and is not
                        // empty, so an empty template name is never pre-selected.
                        item.checked = item.name.equals(child.value) && !item.name.isEmpty() ? true : false;
                    }
                    choiceAttrList.addAll(attrChoiceSource);
                }

                //多构件时的多种取值
                if (multiValueMap.containsKey(new Pair<>(child.level, child.order))) {
                    List<MultiCompInfoEvent.AttrVal> attrVals = multiValueMap.get(new Pair<>(child.level, child.order)).attrVals;
                    attrValueList.clear();
                    if (attrVals != null) {
                        for (MultiCompInfoEvent.AttrVal attrVal : attrVals) {
                            // Document values (it == 1) are shown by file name and dropped when
                            // they have no docInfo. Other values are dropped when empty, since the
                            // blank entry added below covers that case.
                            if (attrVal.it != 1) {
                                if (!attrVal.iv.equals("")) {
                                    attrValueList.add(attrVal);
                                }
                            } else {
                                MultiCompInfoEvent.AttrVal altered = new MultiCompInfoEvent.AttrVal();
                                if (attrVal.docInfo != null) {
                                    altered.iv = attrVal.docInfo.filename;
                                    altered.it = 1;
                                    altered.docInfo = attrVal.docInfo;
                                    attrValueList.add(altered);
                                }
                            }
                        }
                        // Appended last, so whenever attrVals is present the user can clear the
                        // value; picking it makes updateItemValue store "".
                        MultiCompInfoEvent.AttrVal attrVal = new MultiCompInfoEvent.AttrVal();
                        attrVal.iv = "<空白>";
                        attrVal.it = 0;
                        attrVal.docInfo = null;
                        attrValueList.add(attrVal);
                    }
                    //去掉与模板值重复的取值
                    if (attrChoiceSource != null) {
                        // Duplicates are collected first and removed afterwards, so the list is
                        // not changed while it is being iterated. Only type 0 values are removed,
                        // so a document whose file name equals a template value stays.
                        List<MultiCompInfoEvent.AttrVal> removeItems = new ArrayList<>();
                        for (CheckedItem item : attrChoiceSource) {
                            for (MultiCompInfoEvent.AttrVal attr : attrValueList) {
                                if (attr.iv.equals(item.name) && attr.it == 0) {
                                    removeItems.add(attr);
                                }
                            }
                        }
                        attrValueList.removeAll(removeItems);
                    }


                    for (MultiCompInfoEvent.AttrVal val : attrValueList) {
                        CheckedItem item = new CheckedItem();
                        item.name = val.iv;
                        // && binds tighter than ||: a row is checked when it equals a non-empty
                        // current value, or when it is the blank entry and the current value is
                        // empty.
                        if (val.iv.equals(child.value) && !val.iv.isEmpty() || val.iv.equals("<空白>") && child.value.isEmpty()) {
                            item.checked = true;
                        }
                        choiceAttrList.add(item);
                    }
                }

                // pendingItemGroup and pendingItemIndex remember the target item for
                // onActivityResult. Request code 1 is the case handled there.
                Intent intent = new Intent(hostActivity, CompAttrChoiceActivity.class);
                intent.putExtra("CompAttrChoiceActivity.titleName", child.name);
                intent.putExtra("CompAttrChoiceActivity.compAttrs", new CompAttrsHolder(choiceAttrList));
                pendingItemGroup = child.level;
                pendingItemIndex = child.order;
                startActivityForResult(intent, 1);
            }

            @Override
            public void onDocInfoClick(GetProjDocEvent.DocInfo docInfo) {
                // Documents without a file name are ignored.
                if (docInfo != null && !TextUtils.isEmpty(docInfo.filename)) {
                    DocOpenHelper.openDocument((LbBaseActivity) hostActivity, docInfo);
                }
            }

            @Override
            public void onChildValueUpdated(CompInfoAdapter.CompInfoChild child) {
                // Typed text is stored as type 0 without notifyDataSetChanged, so the list is not
                // rebound on each change.
                updateItemValue(child.value, child.level, child.order, 0, false);
            }
        });

        // Threshold for the layout listener: one quarter of the second value of getScreenSize. For
        // example, 1920 gives 480.
        final int keyHeight = DensityUtil.getScreenSize(hostActivity).second / 4;
        keyboardLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the content view's bottom rises by more than keyHeight (for example 1800 to
                // 1000, a change of 800 > 480), the bar is hidden. A fall by more than that shows
                // it again. A zero bottom on either side is ignored.
                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
                    hideBottomBar();
                } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
                    showBottomBar();
                }
            }
        };
        ((ViewGroup) hostActivity.findViewById(android.R.id.content)).addOnLayoutChangeListener(keyboardLayoutListener);

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Chooses the load for the entry type, and for type 1 between the single and multi
                // load. Each load's result arrives in one of the onEventMainThread handlers.
                switch (enterType) {
                    case 0:
                        loadCompInfoByName();
                        break;
                    case 1:
                        if (singleComponent) {
                            loadCompInfoByProjType();
                        } else {
                            loadMultiCompInfo();
                        }
                        break;
                    case 2:
                        loadCompInfo();
                        break;
                }
                DensityUtil.hideSoftInput(hostActivity);
            }
        });

        // Only items of type 1 (groups) react. Each toggle is written into groupExpandState so
        // that it survives a rebuild after edit mode, and only expansions are logged.
        expandAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View v, int position) {
                c item = (c) adapter.c(position);
                if (item.getItemType() == 1) {
                    //切换分组的展开状态
                    CompInfoAdapter.CompInfoGroup group = (CompInfoAdapter.CompInfoGroup) item;
                    if (group.isExpanded()) {
                        adapter.b(adapter.h() + position, false);
                        groupExpandState.put(group.name, false);
                    } else {
                        adapter.a(adapter.h() + position, false);
                        groupExpandState.put(group.name, true);

                        //展开情况统计
                        collectLog(ProjectLogService.OperationType.COMP_ATTR_EXPAN.getLabel(),false,ppid,-1,-1);
                    }
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == 1) {
                    // When template values exist, a position at or beyond their count points into
                    // attrValueList: with 3 template values, pos 4 gives pendingAttrIndex 1 and
                    // pos 2 gives -1. Without a template source, pos is used directly. Result
                    // codes other than 1 are ignored.
                    int pos = data.getIntExtra("CompAttrChoiceActivity.compAttrPos", -1);
                    if (attrChoiceSource != null) {
                        if (pos >= attrChoiceSource.size()) {
                            pendingAttrIndex = pos - attrChoiceSource.size();
                        } else {
                            pendingAttrIndex = -1;
                        }
                    } else {
                        pendingAttrIndex = pos;
                    }
                    // Written as type 0 through the notifying overload. A pending per-component
                    // pick may still switch it to a document or to blank.
                    updateItemValue(data.getStringExtra("CompAttrChoiceActivity.compAttrItem"),
                            pendingItemGroup, pendingItemIndex, 0);
                }
                break;
        }
    }

    /**
     * Enters editing: swaps the icon, expands every collapsed group marked "※", scrolls to the end
     * and makes the adapter editable. Pull-to-refresh is disabled so that no load replaces
     * displayEntities mid-edit, and submitting is reset so that a later cancel restores the
     * snapshot.
     */
    private void enterEditMode() {
        editButton.setBackgroundResource(R.drawable.cbtn_comp_check_open);
        editMode = EditMode.OPERATE_COMMIT;

        //展开所有带※标记且未展开的分组
        ArrayList<Integer> closeIndex = new ArrayList<>();
        ArrayList<String> closedNames = new ArrayList<>();
        for (c item : expandAdapter.g()) {
            if (item instanceof CompInfoAdapter.CompInfoGroup
                    && ((CompInfoAdapter.CompInfoGroup) item).name.contains("※")
                    && !((CompInfoAdapter.CompInfoGroup) item).isExpanded()) {
                // Positions are collected before anything is expanded, because each expansion
                // inserts child rows and shifts the groups after it.
                closeIndex.add(expandAdapter.g().indexOf(item));
                closedNames.add(((CompInfoAdapter.CompInfoGroup) item).name);
            }
        }
        if (!closeIndex.isEmpty()) {
            int addCount = 0;
            int groupPos;
            for (Integer i : closeIndex) {
                // addCount adds up the value returned by each expand call as the rows inserted so
                // far. For example, groups recorded at 2 and 5, with 3 rows added by the first,
                // put the second at 8 before the adapter's h() offset.
                groupPos = i + addCount + expandAdapter.h();
                addCount += expandAdapter.a(groupPos, false, false);
                // The name is looked up through the position's index in closeIndex. The positions
                // are distinct, so each finds its own name.
                groupExpandState.put(closedNames.get(closeIndex.indexOf(i)), true);
            }
        }
        expandAdapter.notifyDataSetChanged();
        // Scrolls to the last row, so the view ends at the bottom of the expanded list.
        recyclerView.smoothScrollToPosition(expandAdapter.g().size() - 1 + expandAdapter.h());
        expandAdapter.setEditable(true);
        refreshLayout.setEnabled(false);
        submitting = false;
    }

    /**
     * Diffs displayEntities against entitySnapshot and builds the change list for the current
     * mode. Single mode matches groups by name and items by ik, and also requires equal mAZkey.
     * Multi mode sends a document's docId and clears the per-component choices of items that
     * showed "*多种*".
     */
    private void commitChanges() {
        if (singleComponent) {
             singleModifyList = new ArrayList<>();
            List<CompInfoEntity> copyEntity = new ArrayList<>();
            // Diffs against a copy of the current values rather than the live list.
            copyEntity.addAll(copyEntities(displayEntities));
            boolean hasSpecialInput = false;
            boolean listNotEmpty = false;
            for (CompInfoEntity oldEntity : entitySnapshot) {
                for (CompInfoEntity newEntity : copyEntity) {
                    if (oldEntity.mGroupName.equals(newEntity.mGroupName)) {
                        for (CompInfoItem oldItem : oldEntity.mItemList) {
                            for (CompInfoItem newItem : newEntity.mItemList) {
                                // Every old/new pair that matches produces its own entry, so
                                // repeated group names or keys yield repeated modifications.
                                if (oldEntity.mAZkey.equals(newEntity.mAZkey) && oldItem.ik.equals(newItem.ik) && !oldItem.iv.equals(newItem.iv)) {
                                    ModifySingleAttrEvent.AttrNodeModify accessItem = new ModifySingleAttrEvent.AttrNodeModify();
                                    accessItem.ik = CompInfoHelper.stripPrefix(newItem.ik);
                                    accessItem.iv = newItem.iv;
                                    accessItem.it = newItem.type;
                                    accessItem.pk = CompInfoHelper.stripPrefix(newEntity.mGroupName);
                                    accessItem.cpk = newEntity.mAZkey;
                                    accessItem.pv = newItem.pv;
                                    singleModifyList.add(accessItem);
                                    listNotEmpty = true;
                                    // Once set, this stays true; until then each changed value is
                                    // checked with TimeUtil.containsSpecialChar.
                                    hasSpecialInput = hasSpecialInput ? true : TimeUtil.containsSpecialChar(accessItem.iv);
                                }
                            }
                        }
                    }
                }
            }
            // There are three outcomes. Changes without special characters are submitted. Changes
            // with them show a dialog and keep edit mode, so the user can correct them. No changes
            // ends editing, and that restore is a no-op.
            if (listNotEmpty) {
                if (!hasSpecialInput) {
                    submitByType(enterType, singleModifyList, null);
                } else {
                    new AlertDialog.Builder(hostActivity)
                            .setTitle(hostActivity.getResources().getString(R.string.prompt_title))
                            .setMessage("提交内容包含特殊字符")
                            .setPositiveButton("确定", null)
                            .show()
                            .setCanceledOnTouchOutside(true);
                }
            } else {
                //无修改，直接退出编辑
                exitEditMode();
            }
        } else {
             multiModifyList = new ArrayList<>();
            List<CompInfoEntity> copyEntity = new ArrayList<>();
            copyEntity.addAll(copyEntities(displayEntities));
            boolean hasSpecialInput = false;
            boolean listNotEmpty = false;
            for (CompInfoEntity oldEntity : entitySnapshot) {
                for (CompInfoEntity newEntity : copyEntity) {
                    if (oldEntity.mGroupName.equals(newEntity.mGroupName)) {
                        for (CompInfoItem oldItem : oldEntity.mItemList) {
                            for (CompInfoItem newItem : newEntity.mItemList) {
                                if (oldItem.ik.equals(newItem.ik) && !oldItem.iv.equals(newItem.iv)) {
                                    ModifyAttrEvent.AttrModify accessItem = new ModifyAttrEvent.AttrModify();
                                    accessItem.ik = CompInfoHelper.stripPrefix(newItem.ik);
                                    // Document values (type 1) are sent by docId, not by the file
                                    // name that is displayed.
                                    if (newItem.type == 1) {
                                        accessItem.iv = newItem.docInfo.docId;
                                    } else {
                                        accessItem.iv = newItem.iv;
                                    }
                                    accessItem.it = newItem.type;
                                    accessItem.pk = CompInfoHelper.stripPrefix(newEntity.mGroupName);
                                    multiModifyList.add(accessItem);
                                    listNotEmpty = true;
                                    hasSpecialInput = hasSpecialInput ? true : TimeUtil.containsSpecialChar(accessItem.iv);
                                    // An item that showed "*多种*" now holds one value, so its
                                    // per-component list is dropped and hasCustomAttrList stays
                                    // true only if template values remain. The snapshot's indexes
                                    // are used on displayEntities, which relies on both lists
                                    // keeping the same order.
                                    if (oldItem.iv.equals("*多种*")) {
                                        int index = entitySnapshot.indexOf(oldEntity);
                                        int itemIndex = oldEntity.mItemList.indexOf(oldItem);
                                        multiValueMap.get(new Pair<>(index, itemIndex)).attrVals = null;
                                        displayEntities.get(index).mItemList.get(itemIndex).hasCustomAttrList = (multiValueMap.get(new Pair<>(index, itemIndex)).items != null&& !multiValueMap.get(new Pair<>(index, itemIndex)).items.isEmpty());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (listNotEmpty) {
                if (!hasSpecialInput) {
                    submitByType(enterType, null, multiModifyList);
                } else {
                    new AlertDialog.Builder(hostActivity)
                            .setTitle(hostActivity.getResources().getString(R.string.prompt_title))
                            .setMessage("提交内容包含特殊字符")
                            .setPositiveButton("确定", null)
                            .show()
                            .setCanceledOnTouchOutside(true);
                }
            } else {
                //无修改，直接退出编辑
                exitEditMode();
            }
        }
    }

    private void exitEditMode() {

        // After a successful submit, the result handler has already copied displayEntities into
        // the snapshot. Otherwise (cancel or failure) the loaded values are restored and the list
        // is rebuilt with the groups that were open.
        if (!submitting) {
            displayEntities.clear();
            displayEntities.addAll(copyEntities(entitySnapshot));
            expandAdapter.a(buildExpandableItemsKeepState(displayEntities));
        }
        editButton.setBackgroundResource(R.drawable.ibtn_edit);
        editMode = EditMode.OPERATE_EDIT;
        expandAdapter.setEditable(false);
        refreshLayout.setEnabled(true);
        DensityUtil.hideSoftInput(hostActivity);
    }

    /**
     * The content view shrank: the circle button is hidden, the footer is added and the adapter's
     * auto-save is turned on.
     */
    private void hideBottomBar() {
        circleButton.setVisibility(View.GONE);
        expandAdapter.f(footView);
        expandAdapter.setAutoSave(true);
        footState = FootState.SHOW;
    }

    /**
     * The reverse of hideBottomBar: the button comes back, the footer goes and auto-save is turned
     * off.
     */
    private void showBottomBar() {
        circleButton.setVisibility(View.VISIBLE);
        expandAdapter.d(footView);
        expandAdapter.setAutoSave(false);
        footState = FootState.HIDE;
    }

    /**
     * 将有开始结束时间的变为可比较大小的数字
     */
    private int dateToInt(String date) {
        // Joins the first three dash-separated parts into one number, so "7-05-09" becomes 70509.
        // The order is right only with zero-padded month and day, as showDatePicker writes them. A
        // value without "-" gives 0, and non-numeric parts throw.
        int value = 0;
        if (date.contains("-")) {
            String[] split = date.split("-");
            String s = split[0] + split[1] + split[2];
            value = Integer.parseInt(s);
        }

        return value;
    }

    /**
     * 显示日期选择器
     */
    private void showDatePicker(final int gpIndex, final int itemIndex) {

        // Opens a day picker at the pending date. One is added back to the stored zero-based
        // month.
        new DateSelectDialog.Builder(hostActivity.getSupportFragmentManager())
                .setShowType(DateSelectDialog.ShowType.DAY)
                .setInit(true)
                .setStartStamp(DateUtils.toTimestamp(pickYear, pickMonth + 1, pickDay))
                .setListener(new DateSelectDialog.DateSelectListener() {
                    @Override
                    public void onDateSelected(WheelMainFragment.DateType type, String date, long from, long to) {
                        // The key is read with its prefix stripped, so both plain and "※"-marked
                        // names match the checks below.
                        String key = CompInfoHelper.stripPrefix(displayEntities.get(gpIndex).mItemList.get(itemIndex).ik);
                        // The picked text's year, month and day characters become dashes, and the
                        // parts are re-joined with a zero-padded month and day (year 7, month 5,
                        // day 9 gives "7-05-09"), which keeps dateToInt comparisons ordered.
                        date = date.replace("年", "-").replace("月", "-").replace("日", "");
                        String[] split = date.split("-");
                        date = String.format(Locale.CHINA, "%d-%02d-%02d", Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
                        // A start time is checked only against the next item, and only when that
                        // item is "※结束时间" with a concrete value. A later start shows an error
                        // whose confirm button reopens the picker, and nothing is stored.
                        if (key.equals("开始时间")) {
                            if (itemIndex < displayEntities.get(gpIndex).mItemList.size() - 1) {
                                String v = displayEntities.get(gpIndex).mItemList.get(itemIndex + 1).iv;
                                if (!v.isEmpty() && !v.equals("*多种*") && displayEntities.get(gpIndex).mItemList.get(itemIndex + 1).ik.equals("※结束时间")) {
                                    int comp = dateToInt(v);
                                    if (dateToInt(date) > comp) {
                                        new AlertDialog.Builder(hostActivity)
                                                .setTitle("编辑时间错误")
                                                .setMessage("开始时间不得晚于结束时间")
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        showDatePicker(gpIndex, itemIndex);
                                                    }
                                                })
                                                .show()
                                                .setCanceledOnTouchOutside(true);
                                        return;
                                    }
                                }
                            }
                        } else if (key.equals("结束时间") && itemIndex > 0) {
                            String v = displayEntities.get(gpIndex).mItemList.get(itemIndex - 1).iv;
                            if (!v.isEmpty() && !v.equals("*多种*") && displayEntities.get(gpIndex).mItemList.get(itemIndex - 1).ik.equals("※开始时间")) {
                                int comp = dateToInt(v);
                                if (dateToInt(date) < comp) {
                                    new AlertDialog.Builder(hostActivity)
                                            .setTitle("编辑时间错误")
                                            .setMessage("结束时间不得早于开始时间")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    showDatePicker(gpIndex, itemIndex);
                                                }
                                            })
                                            .show()
                                            .setCanceledOnTouchOutside(true);
                                    return;
                                }
                            }
                        }
                        // Dates are stored with value type 2.
                        updateItemValue(date, gpIndex, itemIndex, 2);
                    }

                    @Override
                    public void onDismissed() {

                    }
                })
                .build();
    }

    private void updateItemValue(String value, int groupLevel, int itemOrder, int valueType) {
        // Overload that always refreshes the list after the update.
        updateItemValue(value, groupLevel, itemOrder, valueType, true);
    }

    /**
     * 更新某一属性项的值
     */
    private void updateItemValue(String value, int groupLevel, int itemOrder, int valueType, boolean doNotify) {
        int valType = valueType;
        String val = value;
        GetProjDocEvent.DocInfo docSource = null;
        // A pending per-component pick overrides the passed value: a document stores its file name
        // and docInfo as type 1, the blank entry stores "" as type 0, and anything else stores the
        // value as type 0. Without a pick, the value and the given type are written and the
        // model's docInfo is left as it was.
        if (pendingAttrIndex != -1 && pendingAttrIndex < attrValueList.size()) {
            if (attrValueList.get(pendingAttrIndex).it == 1) {
                displayEntities.get(groupLevel).mItemList.get(itemOrder).iv = attrValueList.get(pendingAttrIndex).docInfo.filename;
                displayEntities.get(groupLevel).mItemList.get(itemOrder).type = 1;
                displayEntities.get(groupLevel).mItemList.get(itemOrder).docInfo = attrValueList.get(pendingAttrIndex).docInfo;
                val = attrValueList.get(pendingAttrIndex).docInfo.filename;
                valType = 1;
                docSource = attrValueList.get(pendingAttrIndex).docInfo;
            } else {
                if (attrValueList.get(pendingAttrIndex).iv.equals("<空白>")) {
                    displayEntities.get(groupLevel).mItemList.get(itemOrder).iv = "";
                    displayEntities.get(groupLevel).mItemList.get(itemOrder).type = 0;
                    displayEntities.get(groupLevel).mItemList.get(itemOrder).docInfo = null;
                    val = "";
                    valType = 0;
                    docSource = null;
                } else {
                    displayEntities.get(groupLevel).mItemList.get(itemOrder).iv = value;
                    displayEntities.get(groupLevel).mItemList.get(itemOrder).type = 0;
                    displayEntities.get(groupLevel).mItemList.get(itemOrder).docInfo = null;
                    valType = 0;
                    docSource = null;
                }
            }
        } else {
            displayEntities.get(groupLevel).mItemList.get(itemOrder).iv = value;
            displayEntities.get(groupLevel).mItemList.get(itemOrder).type = valueType;
        }
        //同步更新列表中对应的子项
        for (c item : expandAdapter.g()) {
            if (item instanceof CompInfoAdapter.CompInfoChild && ((CompInfoAdapter.CompInfoChild) item).level == groupLevel && ((CompInfoAdapter.CompInfoChild) item).order == itemOrder) {
                ((CompInfoAdapter.CompInfoChild) item).value = val;
                ((CompInfoAdapter.CompInfoChild) item).valueType = valType;
                ((CompInfoAdapter.CompInfoChild) item).docInfo = docSource;
            }
        }
        if (doNotify) {
            expandAdapter.notifyDataSetChanged();
        }
        // Cleared after every update, so a per-component pick applies to one update only.
        pendingAttrIndex = -1;
    }

    /**
     * New group and item objects are created, so editing one list does not change the other;
     * docInfo is assigned by reference and is shared.
     */
    private List<CompInfoEntity> copyEntities(List<CompInfoEntity> list) {
        List<CompInfoEntity> list2 = new ArrayList<>();
        for (CompInfoEntity entity : list) {
            CompInfoEntity entity2 = new CompInfoEntity();
            entity2.mGroupName = entity.mGroupName;
            List<CompInfoItem> items = new ArrayList<>();
            for (CompInfoItem item : entity.mItemList) {
                CompInfoItem item1 = new CompInfoItem();
                item1.ik = item.ik;
                item1.iv = item.iv;
                item1.type = item.type;
                item1.docInfo = item.docInfo;
                item1.pv = item.pv;
                item1.hasCustomAttrList = item.hasCustomAttrList;
                items.add(item1);
            }
            entity2.mItemList = items;
            entity2.mAZkey = entity.mAZkey;
            list2.add(entity2);
        }
        return list2;
    }

    private void showEmptyHint(String hint) {
        showHint(hint, R.drawable.hint_data_empty, null);
    }

    private void showHint(String hint, int img, c_2.b listener) {
        // With nothing loaded, the adapter shows an empty view with the image, the text and an
        // optional retry listener. With data present, a toast is shown instead so the list stays.
        if (displayEntities.isEmpty()) {
            expandAdapter.a(hostActivity, img, hint, listener);
        } else {
            Toast.makeText(hostActivity, hint, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For each group whose stripped name matches a template group, and each item whose stripped
     * key matches a sub-attribute, the template values are stored under (group index, item index).
     * A later match for the same pair replaces an earlier one.
     */
    private void buildAttrTemplateMap() {
        multiValueMap.clear();
        for (int i = 0; i < displayEntities.size(); i++) {
            for (int k = 0; k < attrTemplateList.size(); k++) {
                if (CompInfoHelper.stripPrefix(displayEntities.get(i).mGroupName).equals(attrTemplateList.get(k).attrGroupName)) {
                    for (int j = 0; j < displayEntities.get(i).mItemList.size(); j++) {
                        for (int l = 0; l < attrTemplateList.get(k).subAttrInfos.size(); l++) {
                            if (CompInfoHelper.stripPrefix(displayEntities.get(i).mItemList.get(j).ik).equals(attrTemplateList.get(k).subAttrInfos.get(l).attrName)) {
                                ItemSelection item = new ItemSelection();
                                List<CheckedItem> list = new ArrayList<>();
                                for (String name : attrTemplateList.get(k).subAttrInfos.get(l).attrValues) {
                                    CheckedItem checkedItem = new CheckedItem();
                                    checkedItem.name = name;
                                    list.add(checkedItem);
                                }
                                item.items = list;
                                multiValueMap.put(new Pair<>(i, j), item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds per-component values to items whose node holds more than one value. An existing
     * template entry keeps its items and gains attrVals; otherwise a new entry holds only
     * attrVals.
     */
    private void buildMultiValueMap() {
        multiAttrMap.clear();
        multiAttrMap.putAll(CompInfoHelper.getAttrMultiNodes());
        for (int i = 0; i < displayEntities.size(); i++) {
            for (Map.Entry<String, MultiCompInfoEvent.AttrMultiNode> entry : multiAttrMap.entrySet()) {
                // The prefix is stripped from the joined group name and key, not from each part on
                // its own.
                if (CompInfoHelper.stripPrefix(displayEntities.get(i).mGroupName + entry.getValue().ik).equals(entry.getKey())) {
                    for (int j = 0; j < displayEntities.get(i).mItemList.size(); j++) {
                        if (CompInfoHelper.stripPrefix(displayEntities.get(i).mItemList.get(j).ik).equals(entry.getValue().ik) && entry.getValue().ivs.size() > 1) {
                            if (multiValueMap.containsKey(new Pair<>(i, j))) {
                                multiValueMap.get(new Pair<>(i, j)).attrVals = entry.getValue().ivs;
                            } else {
                                ItemSelection selection = new ItemSelection();
                                selection.attrVals = entry.getValue().ivs;
                                multiValueMap.put(new Pair<>(i, j), selection);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 按入口类型提交：0 按构件名，1 按构件，2 扫码
     */
    private void submitByType(int type, List<ModifySingleAttrEvent.AttrNodeModify> singleModify, List<ModifyAttrEvent.AttrModify> multiModify) {
        // Routes by entry type: 0 updates by name, 1 picks single or multi, 2 submits for the
        // scanned component. submitting is set right after dispatch, before any result arrives.
        switch (type) {
            case 0:

                submitUpdateByName(singleModify, multiModify);
                break;
            case 1:
                if (singleComponent) {
                    submitSingleAttr(singleModify);
                } else {
                    submitMultiModify(multiModify);
                }
                break;
            case 2:
                submitMultiAttr(singleModify);
                break;
        }
        submitting = true;
    }

    private void submitMultiAttr(List<ModifySingleAttrEvent.AttrNodeModify> singleModify) {
        ModifySingleAttrEvent.SingleModifyParam2 singleModifyParam2 =
                new ModifySingleAttrEvent.SingleModifyParam2();
         ModifyAttrEvent.HandleInfo handleInfo = new ModifyAttrEvent.HandleInfo();
         // Component types 3 to 6 send the scanned spec, and every other type sends an empty spec;
         // the other fields are the same in both branches.
         if (Integer.parseInt(qrCodeInfo.compType) != 3 && Integer.parseInt(qrCodeInfo.compType) != 4 &&
                Integer.parseInt(qrCodeInfo.compType) != 5 && Integer.parseInt(qrCodeInfo.compType) != 6) {
            handleInfo.floor = qrCodeInfo.floor;
            handleInfo.handle = qrCodeInfo.handle;
            handleInfo.attrName = qrCodeInfo.compName;
            fillHandleInfo(handleInfo);
            handleInfo.spec = "";
        } else {
            handleInfo.floor = qrCodeInfo.floor;
            handleInfo.handle = qrCodeInfo.handle;
            handleInfo.attrName = qrCodeInfo.compName;
            fillHandleInfo(handleInfo);
            handleInfo.spec = qrCodeInfo.spec;
        }
        singleModifyParam2.ppid = (long) qrCodeInfo.getProjInfo().ppid;
        singleModifyParam2.type = Integer.parseInt(qrCodeInfo.compType);
        singleModifyParam2.handleInfo = handleInfo;
        singleModifyParam2.modifyInfoList = singleModify;
        startJobWithBusyIndicator(new MultiAttrJob(singleModifyParam2), "正在提交...");
    }

    /**
     * 填充构件大类/小类
     */
    private void fillHandleInfo(ModifyAttrEvent.HandleInfo info) {
        // A scanned catalog "A/B" gives the class from TimeUtil.toCompClass("A") and the subclass
        // "B". Without a catalog, the "大类/小类" item of the "基本信息" group is split instead, matched
        // by exact name. If neither exists, the fields stay unset.
        if (qrCodeInfo.catalog != null && !qrCodeInfo.catalog.isEmpty()) {
            String[] split = qrCodeInfo.catalog.split("/");
            info.compClass = TimeUtil.toCompClass(split.length > 0 ? split[0] : "");
            info.subClass = split.length > 1 ? split[1] : "";
        } else {
            for (CompInfoEntity entity : displayEntities) {
                if (entity.mGroupName.equals("基本信息")) {
                    for (CompInfoItem item : entity.mItemList) {
                        if (item.ik.equals("大类/小类")) {
                            if (!item.iv.isEmpty()) {
                                String[] align = item.iv.split("/");
                                info.compClass = align.length >= 1 ? align[0] : "";
                                info.subClass = align.length >= 2 ? align[1] : "";
                            } else {
                                info.compClass = "";
                                info.subClass = "";
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * type 1 -- 单构件
     */
    private void submitSingleAttr(
            List<ModifySingleAttrEvent.AttrNodeModify> singleModify) {
        ModifySingleAttrEvent.SingleModifyParam singleModifyParam =
                new ModifySingleAttrEvent.SingleModifyParam();
        singleModifyParam.ppid = ppid;
        singleModifyParam.projType = projType;
         ModifyAttrEvent.HandleInfo handleInfo = new ModifyAttrEvent.HandleInfo();
        // Uses the first component of the holder, which is the only one in single-component mode.
        GraphDefine.CompInfo compInfo = compInfoHolder.compInfos.get(0);
        // Project types containing "az" in any case send the component's major as spec; all others
        // send "".
        if (projType.toLowerCase().contains("az")) {
            handleInfo.floor = compInfo.floor;
            handleInfo.handle = compInfo.guid;
            handleInfo.attrName = compInfo.compName;
            handleInfo.compClass = compInfo.bigCatalog;
            handleInfo.subClass = compInfo.smallCatalog;
            handleInfo.spec = compInfo.major;
        } else {
            handleInfo.floor = compInfo.floor;
            handleInfo.handle = compInfo.guid;
            handleInfo.attrName = compInfo.compName;
            handleInfo.compClass = compInfo.bigCatalog;
            handleInfo.subClass = compInfo.smallCatalog;
            handleInfo.spec =  "";
        }
        singleModifyParam.handleInfo = handleInfo;
        singleModifyParam.modifyInfoList = singleModify;
        startJobWithBusyIndicator(new ModifySingleAttrJob(singleModifyParam), "正在提交...");
    }

    /**
     * type 1 -- 多构件
     */
    private void submitMultiModify(List<ModifyAttrEvent.AttrModify> multiModify) {
        ModifyAttrEvent.MultiModifyParam multiModifyParam =
                new ModifyAttrEvent.MultiModifyParam();
        multiModifyParam.ppid = ppid;
        multiModifyParam.projType = projType;
        List<ModifyAttrEvent.HandleInfo> handleInfoList = new ArrayList<>();
        // Same rule as the single case, applied to each component in holder order.
        if (projType.toLowerCase().contains("az")) {
            for (GraphDefine.CompInfo info : compInfoHolder.compInfos) {
                 ModifyAttrEvent.HandleInfo handleInfo = new ModifyAttrEvent.HandleInfo();
                handleInfo.floor = info.floor;
                handleInfo.handle = info.guid;
                handleInfo.attrName = info.compName;
                handleInfo.compClass = info.bigCatalog;
                handleInfo.subClass = info.smallCatalog;
                handleInfo.spec = info.major;
                handleInfoList.add(handleInfo);
            }
        } else {
            for (GraphDefine.CompInfo info : compInfoHolder.compInfos) {
                 ModifyAttrEvent.HandleInfo handleInfo = new ModifyAttrEvent.HandleInfo();
                handleInfo.floor = info.floor;
                handleInfo.handle = info.guid;
                handleInfo.attrName = info.compName;
                handleInfo.compClass = info.bigCatalog;
                handleInfo.subClass = info.smallCatalog;
                handleInfo.spec = "";
                handleInfoList.add(handleInfo);
            }
        }
        multiModifyParam.handleInfos = handleInfoList;
        multiModifyParam.modifyInfoList = multiModify;
        startJobWithBusyIndicator(new ModifyAttrJob(multiModifyParam), "正在提交...");
    }

    /**
     * type 0--通过构件名
     */
    private void submitUpdateByName(List<ModifySingleAttrEvent.AttrNodeModify> simpleModify,
                                    List<ModifyAttrEvent.AttrModify> multiModify) {
        UpdateCompInfoByCompNameEvent.Arg arg = new UpdateCompInfoByCompNameEvent.Arg();
        UpdateCompInfoByCompNameEvent.CompDetailUpdateParam param = new UpdateCompInfoByCompNameEvent.CompDetailUpdateParam();
        // Search context comes from the stored result, while subType comes from the fragment's
        // arguments.
        param.projType = compnameResult.projType;
        param.floorCompnames = compnameResult.floorCompnames;
        param.subType = projType;
        param.singleCompnent = singleComponent;
        param.ppid = compnameResult.ppid;
        // Only the list for the current mode is set; singleComponent may have been replaced by the
        // load-by-name result.
        if (singleComponent) {
            param.simpleModify = simpleModify;
        } else {
            param.multiModify = multiModify;
        }
        param.searchKey = compnameResult.searchKey;
        param.groups = compnameResult.groups;
        arg.param = param;
        startJobWithBusyIndicator(new UpdateCompInfoByCompNameJob(arg), "正在提交...");
    }

    public void onEventMainThread(ModifySingleAttrEvent result) {
        ((LbBaseActivity) requireActivity()).dismissBusyIndicator();
        // On success the snapshot takes the current values before exitEditMode, so nothing is
        // reverted and submitting is true. On failure the fragment stays in edit mode with the
        // edits intact, and the error is shown unless it was handled elsewhere.
        submitting = result.isSucc;
        if (result.isSucc) {
            Toast.makeText(hostActivity, "修改属性成功", Toast.LENGTH_SHORT).show();
            entitySnapshot.clear();
            entitySnapshot.addAll(copyEntities(displayEntities));
            exitEditMode();
        } else if (!result.isExceptionHandled) {
            Toast.makeText(hostActivity, result.errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(ModifyAttrEvent result) {
        ((LbBaseActivity) requireActivity()).dismissBusyIndicator();
        // Same handling as the single-component result, for the multi-component submit.
        submitting = result.isSucc;
        if (result.isSucc) {
            Toast.makeText(hostActivity, "修改属性成功", Toast.LENGTH_SHORT).show();
            entitySnapshot.clear();
            entitySnapshot.addAll(copyEntities(displayEntities));
            exitEditMode();
        } else if (!result.isExceptionHandled) {
            Toast.makeText(hostActivity, result.errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(UpdateCompInfoByCompNameEvent.Res result) {
        ((LbBaseActivity) requireActivity()).dismissBusyIndicator();
        // Same handling, for the submit by component name.
        submitting = result.isSucc;
        if (result.isSucc) {
            Toast.makeText(hostActivity, "修改属性成功", Toast.LENGTH_SHORT).show();
            entitySnapshot.clear();
            entitySnapshot.addAll(copyEntities(displayEntities));
            exitEditMode();
        } else if (!result.isExceptionHandled) {
            Toast.makeText(hostActivity, result.errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Q码进入构件信息
     */
    private void loadCompInfo() {
        // Scan load: the request carries the component type parsed from the code. The local
        // parameter passes partMode and compName along with the job.
        CompInfoEvent.CompInfoParamV2 param = new CompInfoEvent.CompInfoParamV2();
        param.projId = ppid;
        param.floor = floor;
        param.handle = guid;
        param.compClass = bigCatalog;
        param.subClass = smallCatalog;
        param.type = enterType2Type;
        startJob(new GetCompInfoJob(param,new CompInfoEvent.CompInfoLocalParam(partMode,compName)));
    }

    /**
     * 构件进入构件信息
     */
    private void loadCompInfoByProjType() {
        // Picked single component: the same request as the scan load, but with projType in place
        // of a type number.
        CompInfoEvent.CompInfoParamV2 param = new CompInfoEvent.CompInfoParamV2();
        param.projId = ppid;
        param.floor = floor;
        param.handle = guid;
        param.compClass = bigCatalog;
        param.subClass = smallCatalog;
        param.projType = projType;
        startJob(new GetCompInfoJob(param,new CompInfoEvent.CompInfoLocalParam(partMode,compName)));
    }

    /**
     * 多构件进入构件信息
     */
    private void loadMultiCompInfo() {
        // Sends every handle built in onCreate; the result arrives as a MultiCompInfoEvent.
        MultiCompInfoEvent.MultiCompAttrParam param = new MultiCompInfoEvent.MultiCompAttrParam();
        param.ppid = ppid;
        param.projType = projType;
        param.handles = componentHandles;
        startJob(new SearchMultiCompInfoJob(param));
    }

    /**
     * 按构件名查询构件信息
     */
    private void loadCompInfoByName() {
        // Repeats the stored search context, plus compName, which is null unless the search named
        // exactly one component.
        CompInfoEvent.GetCompInfoByNameParam param = new CompInfoEvent.GetCompInfoByNameParam();
        param.compnameResultParam = new CompInfoEvent.CompInfoByNameParam();
        param.compnameResultParam.floorCompnames = compnameResult.floorCompnames;
        param.compnameResultParam.subType = projType;
        param.compnameResultParam.groups = compnameResult.groups;
        param.compnameResultParam.ppid = compnameResult.ppid;
        param.compnameResultParam.searchKey = compnameResult.searchKey;
        param.compName = compName;
        startJob(new GetCompInfoByNameJob(param));
    }

    /**
     * Fresh build after a load: the expand state is reset, only group 0 is open and its children
     * are placed in the flat list. Every other group keeps its children only as sub-items. A
     * group's level is its position found with indexOf, and each child's order is found the same
     * way.
     */
    private List<c> buildExpandableItems(List<CompInfoEntity> entityList) {

        groupExpandState.clear();
        List<c> list = new ArrayList<>();
        for (CompInfoEntity accessGroup : entityList) {
            CompInfoAdapter.CompInfoGroup group = new CompInfoAdapter.CompInfoGroup();
            group.name = accessGroup.mGroupName;
            group.level = entityList.indexOf(accessGroup);
            group.setExpanded(group.level == 0 ? true : false);
            list.add(group);
            groupExpandState.put(group.name, group.level == 0 ? true : false);
            if (accessGroup.mItemList != null && !accessGroup.mItemList.isEmpty()) {
                List<CompInfoAdapter.CompInfoChild> child = new ArrayList<>();
                for (CompInfoItem item : accessGroup.mItemList) {
                    CompInfoAdapter.CompInfoChild accessItem = new CompInfoAdapter.CompInfoChild();
                    accessItem.groupName = accessGroup.mGroupName;
                    accessItem.level = group.level;
                    accessItem.order = accessGroup.mItemList.indexOf(item);
                    accessItem.name = item.ik;
                    accessItem.value = item.iv;
                    accessItem.valueType = item.type;
                    accessItem.docInfo = item.docInfo;
                    accessItem.expandable = item.hasCustomAttrList;
                    child.add(accessItem);
                }
                group.setSubItems(child);
                if (group.level == 0) {
                    list.addAll(child);
                }
            }
        }
        return list;
    }

    /**
     * Same items as buildExpandableItems, but each group's open state comes from groupExpandState,
     * and only open groups put their children in the flat list.
     */
    private List<c> buildExpandableItemsKeepState(List<CompInfoEntity> entityList) {
        List<c> list = new ArrayList<>();
        for (CompInfoEntity accessGroup : entityList) {
            CompInfoAdapter.CompInfoGroup group = new CompInfoAdapter.CompInfoGroup();
            group.name = accessGroup.mGroupName;
            group.level = entityList.indexOf(accessGroup);
            // A name missing from the map leaves the group collapsed.
            boolean isExpanded = groupExpandState.containsKey(group.name) && groupExpandState.get(group.name) ? true : false;
            group.setExpanded(isExpanded);
            //先添加分组本身，展开时再添加其子项
            list.add(group);
            if (accessGroup.mItemList != null && !accessGroup.mItemList.isEmpty()) {
                List<CompInfoAdapter.CompInfoChild> child = new ArrayList<>();
                for (CompInfoItem item : accessGroup.mItemList) {
                    CompInfoAdapter.CompInfoChild accessItem = new CompInfoAdapter.CompInfoChild();
                    accessItem.groupName = accessGroup.mGroupName;
                    accessItem.level = group.level;
                    accessItem.order = accessGroup.mItemList.indexOf(item);
                    accessItem.name = item.ik;
                    accessItem.value = item.iv;
                    accessItem.valueType = item.type;
                    accessItem.docInfo = item.docInfo;
                    accessItem.expandable = item.hasCustomAttrList;
                    child.add(accessItem);
                }
                group.setSubItems(child);
                if (isExpanded) {
                    list.addAll(child);
                }
            }
        }
        return list;
    }


    public void onEventMainThread(CompInfoEvent.CompInfoResult result) {
        // Stops the refresh spinner before anything else, so it ends on success and on failure
        // alike.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (result.isSucc) {
            if (result.result != null) {
                displayEntities.clear();
                displayEntities.addAll(result.result);
                // The edit button shows only when there is data and the footer is not shown.
                editButton.setVisibility(displayEntities.isEmpty() || footState == FootState.SHOW ? View.INVISIBLE : View.VISIBLE);

                // Template data is rebuilt only when the result carries templates; otherwise the
                // earlier map stays as it is.
                if (result.attrTmplList != null) {
                    attrTemplateList.clear();
                    attrTemplateList.addAll(result.attrTmplList);
                    buildAttrTemplateMap();
                    CompInfoHelper.markCustomAttrLists(attrTemplateList, displayEntities, multiAttrMap);
                }

                showHeaderImage(result.uuid);

                expandAdapter.a(buildExpandableItems(result.result));
                // Adds the footer when the adapter reports none, or its container has no children.
                if (expandAdapter.l() == null || expandAdapter.l().getChildCount() == 0) {
                    expandAdapter.d(footView);
                }
                // The snapshot is taken after each load, so the next commit diffs against these
                // values.
                entitySnapshot.clear();
                entitySnapshot.addAll(copyEntities(displayEntities));
            }
        } else {
            if (!result.isExceptionHandled) {

                // Codes 1000 and 1005 show the empty hint with a default text when errMsg is
                // empty. Any other failure shows the network image with a retry that calls
                // autoRefresh.
                if (result.errCode == 1000) {
                    showEmptyHint(!TextUtils.isEmpty(result.errMsg) ? result.errMsg:"构件未计算或构件已删除");
                } else if (result.errCode == 1005) {
                    showEmptyHint(!TextUtils.isEmpty(result.errMsg)?result.errMsg:"无当前工程权限或工程不存在！\n详情请咨询企业管理员");
                } else {
                    showHint(result.getErrMsg(),R.drawable.hint_net_error, new c_2.b() {
                        @Override
                        public void a() {
                            refreshLayout.autoRefresh();
                        }
                    });
                }
            }
            // After a failure, the edit button stays visible as long as the adapter still holds
            // items.
            editButton.setVisibility(expandAdapter.g().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void onEventMainThread(MultiCompInfoEvent result) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (result.isSucc) {
            if (result.result != null) {
                displayEntities.clear();
                displayEntities.addAll(result.result);
                editButton.setVisibility(displayEntities.isEmpty() || footState == FootState.SHOW ? View.INVISIBLE : View.VISIBLE);
                if (result.attrTmplList != null) {
                    attrTemplateList.clear();
                    attrTemplateList.addAll(result.attrTmplList);
                    buildAttrTemplateMap();
                    // Multi results add per-component values on top of the template map. Without
                    // templates the map is cleared and filled with per-component values only.
                    buildMultiValueMap();
                    CompInfoHelper.markCustomAttrLists(attrTemplateList, displayEntities, multiAttrMap);
                } else {
                    multiValueMap.clear();
                    buildMultiValueMap();
                }

                showHeaderImage(result.uuid);

                expandAdapter.a(buildExpandableItems(result.result));
                if (expandAdapter.l() == null || expandAdapter.l().getChildCount() == 0) {
                    expandAdapter.d(footView);
                }
                entitySnapshot.clear();
                entitySnapshot.addAll(copyEntities(displayEntities));
            } else {
                // A successful reply with no list shows its message as the empty hint.
                showEmptyHint(result.errMsg);
            }
        } else {
            if (!result.isExceptionHandled) {

                if (result.errorCode == 1000) {
                    showEmptyHint(!TextUtils.isEmpty(result.errMsg) ? result.errMsg : "构件未计算或构件已删除");
                } else if (result.errorCode == 1005) {
                    showEmptyHint(!TextUtils.isEmpty(result.errMsg)?result.errMsg:"无当前工程权限或工程不存在！\n详情请咨询企业管理员");
                } else {
                    showHint(result.errMsg,R.drawable.hint_net_error, new c_2.b() {
                        @Override
                        public void a() {
                            refreshLayout.autoRefresh();
                        }
                    });
                }
            }
            editButton.setVisibility(expandAdapter.g().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void onEventMainThread(CompInfoEvent.GetCompInfoByNameResult result) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (result.isSucc) {
            if (result.result != null) {
                displayEntities.clear();
                displayEntities.addAll(result.result);
                editButton.setVisibility(displayEntities.isEmpty() || footState == FootState.SHOW ? View.INVISIBLE : View.VISIBLE);

                // The result decides single or multi mode, which then selects the commit path and
                // what submitUpdateByName sends.
                singleComponent = result.single;
                if (result.attrTmplList != null) {
                    attrTemplateList.clear();
                    attrTemplateList.addAll(result.attrTmplList);
                    buildAttrTemplateMap();
                    if (!singleComponent) {
                        buildMultiValueMap();
                    }
                    CompInfoHelper.markCustomAttrLists(attrTemplateList, displayEntities, multiAttrMap);
                }

                showHeaderImage(result.uuid);
                expandAdapter.a(buildExpandableItems(result.result));
                if (expandAdapter.l() == null || expandAdapter.l().getChildCount() == 0) {
                    expandAdapter.d(footView);
                }
                entitySnapshot.clear();
                entitySnapshot.addAll(copyEntities(displayEntities));
            } else {
                showEmptyHint(result.errMsg);
            }
        } else {
            if (!result.isExceptionHandled) {

                if (result.errCode == 1000) {
                    showEmptyHint(!TextUtils.isEmpty(result.errMsg) ? result.errMsg:"构件未计算或构件已删除");
                } else if (result.errCode == 1005) {
                    showEmptyHint(!TextUtils.isEmpty(result.errMsg)?result.errMsg:"无当前工程权限或工程不存在！\n详情请咨询企业管理员");
                } else {
                    showHint(result.getErrMsg(), R.drawable.hint_net_error,new c_2.b(){
                        @Override
                        public void a() {
                            refreshLayout.autoRefresh();
                        }
                    });
                }
            }
            editButton.setVisibility(expandAdapter.g().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void showHeaderImage(String uuid) {
         // An empty uuid removes the header only when exactly one is present. Otherwise the header
         // view is added when none exists and the image for uuid is loaded, stretched to size and
         // cached in memory and on disk.
         if (TextUtils.isEmpty(uuid)) {
            if (expandAdapter.k() != null && expandAdapter.k().getChildCount() == 1) {
                expandAdapter.m();
            }
        } else {
            if (expandAdapter.k() == null || expandAdapter.k().getChildCount() == 0) {
                expandAdapter.b(headerImageView);
            }

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoaderHelper.getInstance().displayImage(uuid, headerImageView, options);
        }
    }

    private void startRefresh() {
        // Marks the first load as done so later visibility changes do not reload.
        hasRefreshed = true;
        refreshLayout.autoRefresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first time the fragment becomes visible starts a load. Before onActivityCreated
        // the request is deferred through pendingVisibleRefresh.
        if (isVisibleToUser && !hasRefreshed) {
            //视图尚未创建时先记下，待onActivityCreated再刷新
            if (!activityCreated) {
                pendingVisibleRefresh = true;
            } else {
                startRefresh();
            }
        }
    }

    private void collectLog(String function, boolean isSucc, long ppid, long finishOpenTime, long startOpenTime) {
        // Passes the arguments to AttrLogGroup together with a join point built from the static
        // part. Conversions boxes the primitive arguments into the Object array.
        AttrLogGroup.getInstance().logAttrOperation(
                Factory.makeJP(collectLogJoinPoint, this, this,
                new Object[]{function, Conversions.booleanObject(isSucc), Conversions.longObject(ppid),
                        Conversions.longObject(finishOpenTime), Conversions.longObject(startOpenTime)}),
                function, isSucc, ppid, finishOpenTime, startOpenTime);
    }

    /**
     * Wraps the choice rows so they can travel as one Serializable Intent extra to
     * CompAttrChoiceActivity.
     */
    public static class CompAttrsHolder
            implements Serializable {
        public List<CheckedItem> attrs;

        public CompAttrsHolder(List<CheckedItem> attrs) {
            this.attrs = attrs;
        }
    }

    /**
     * Wraps the picked components so they can travel as one Serializable Bundle argument.
     */
    public static class CompInfoListHolder
            implements Serializable {

        public List<GraphDefine.CompInfo> compInfos;

        public CompInfoListHolder(List<GraphDefine.CompInfo> compInfos) {
            this.compInfos = compInfos;
        }
    }

    private enum EditMode {
        OPERATE_EDIT,
        OPERATE_COMMIT
    }

    private enum FootState {
        SHOW,
        HIDE
    }

    static {
        // Runs when the class is initialized, so the join point exists before collectLog is first
        // called. The field declared after this block has no initializer, so the assignment is
        // kept.
        initJoinPoints();
    }
    //collectLog 的 AspectJ 连接点
    private static void initJoinPoints() {
        Factory factory = new Factory("CompInfoFragment.java",CompInfoFragment.class);
        // Describes collectLog by name, declaring class, parameter types, parameter names and
        // return type. The result is stored for every later log call.
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.CompInfoFragment", "java.lang.String:boolean:long:long:long", "function:isSucc:ppid:finishOpenTime:startOpenTime", "", "void"), 1530);
    }
    private static JoinPoint.StaticPart collectLogJoinPoint;
}
