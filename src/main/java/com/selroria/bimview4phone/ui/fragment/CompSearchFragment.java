/*
 * Drives a component search screen: it lists the floors that match a search key and group filters,
 * pages in component-name rows under each floor, lets the user multi-select rows or whole floors,
 * and launches location or information screens for the selection. searchFloors starts a
 * SearchCompFloorListJob, and its SearchFloorRes arrives in onEventMainThread, which rebuilds
 * floorItems through fillFloors. Paging runs from onLoadMoreClick through a tagged
 * SearchCompNameListJob (or the Ex variant) to appendFloorComps. floorItems is the same list the
 * adapter draws from, so every change is followed by notifyDataSetChanged. A single-component
 * action may first need a handle from GetCompHandleJob; the handle is cached in handleCache, and
 * pendingAction tells the response handler which screen to open.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ComLocationEvent;
import com.selroria.bimview4phone.events.CompSearchEvent;
import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.jobs.GetCompHandleJob;
import com.selroria.bimview4phone.jobs.SearchCompFloorListJob;
import com.selroria.bimview4phone.jobs.SearchCompNameListExJob;
import com.selroria.bimview4phone.jobs.SearchCompNameListJob;
import com.selroria.bimview4phone.ui.activity.BVSearchActivity;
import com.selroria.bimview4phone.ui.activity.CompInformationActivity;
import com.selroria.bimview4phone.ui.activity.CompLocationActivity;
import com.selroria.bimview4phone.ui.activity.CompSearchActivity;
import com.selroria.bimview4phone.ui.adapter.CompSearchAdapter;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.ui.activity.BaseActivity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.ui.activity.LubanActivity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.path.android.jobqueue.TagConstraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompSearchFragment extends BVBaseFragment implements PullToRefreshBase.OnRetryListener, CompSearchAdapter.CompSearchListener {

    /**
     * Request for the floor search, created in initData and filled by onActivityCreated and
     * applySearch; page requests copy it through fill, and the result and handle params copy its
     * ppid, searchKey and groups.
     */
    private CompSearchEvent.SearchFloorArg searchArg;
    private PullToRefreshExpandableListView pullRefreshList;
    /**
     * Created once per view in initData and handed to the adapter, so it is only ever mutated in
     * place, never replaced.
     */
    private List<CompSearchAdapter.GroupItem> floorItems;    // 楼层节点列表
    private ExpandableListView expandableList;
    private CompSearchAdapter adapter;
    /**
     * Set by selectAll and cleared when a single row is unchecked; rows appended later inherit it,
     * and buildResultParam uses it to send a whole floor instead of a name list.
     */
    private boolean allSelected;
    private Integer projType;
    private String projSubtype;
    /**
     * Tags of page jobs still in flight; a page response whose tag is missing here is dropped,
     * which is how cancelJobs makes late results from an earlier search harmless.
     */
    private Set<String> jobTags;
    /**
     * Counted in components, not rows: a checked row adds its size and a checked floor adds its
     * compSize.
     */
    private int selectedCount; // 已选择构件数量
    /**
     * Called after every floor-search response, whether it succeeded or failed.
     */
    private BVSearchActivity.RefreshCallback searchCallback;
    /**
     * Maps joinDashed(floor code, subclass, name) to the handle returned by GetCompHandleJob, so
     * opening the same single row again skips the request; nothing here clears it between
     * searches.
     */
    private Map<String, String> handleCache;
    private String modelFileUuid;
    private CompSearchActivity.CompInitArgs initArgs;
    private boolean argsLoaded;
    private String searchKeyword = "";
    private BVSearchActivity.GroupParamHolder groupParam;
    private CreateCollaborationEvent.ProjInfo projInfo;
    /**
     * Name of the last floor holding a checked row, as of the most recent buildResultParam call;
     * the model button passes it on as the alias.
     */
    private String floorName;

    private String deptId;
    private String projName;
    private String deptName;

    /**
     * -1 until a handle request is started; then 0 (attributes), 1 (status) or 2 (consumption)
     * tells the CompHandleRes handler which screen to open once the handle arrives.
     */
    private int pendingAction = -1;

    public void setSearchCallback(BVSearchActivity.RefreshCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    /**
     * A null paramList keeps the groups already in searchArg, but the key is always replaced, even
     * with null, before a fresh search starts.
     */
    public void applySearch(List<Common.DynamicGroupParam> paramList, String searchKey) {
        if (paramList != null) {
            searchArg.groups = paramList;
        }
        searchArg.searchKey = searchKey;
        searchKeyword = searchKey;
        searchFloors();
    }

    /**
     * The three argument keys here are the ones onCreate reads back; changing one side alone loses
     * the value.
     */
    public static CompSearchFragment newInstance(BVSearchActivity.GroupParamHolder groupParam, String keyword, CompSearchActivity.CompInitArgs initArgs) {
        CompSearchFragment fragment = new CompSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("BVSearchActivity.keyword", keyword);
        bundle.putSerializable("BVSearchActivity.DynamicGroupParam", groupParam);
        bundle.putSerializable("CompSearchActivity.compInitArgs", initArgs);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * When true, the next page load uses SearchCompNameListExJob, and once its rows are appended a
     * handle request follows for the first selected floor. The single-selection actions set it
     * when their selected entry is a load-more item; cancelJobs, a failed Ex response and
     * appendFloorComps clear it.
     */
    private boolean useExJob = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // argsLoaded records that arguments existed, so onActivityCreated can prefer initArgs over
        // the activity intent.
        Bundle args = getArguments();
        if (args != null) {
            searchKeyword = args.getString("BVSearchActivity.keyword");
            groupParam = (BVSearchActivity.GroupParamHolder) args.getSerializable("BVSearchActivity.DynamicGroupParam");
            initArgs = (CompSearchActivity.CompInitArgs) args.getSerializable("CompSearchActivity.compInitArgs");
            argsLoaded = true;
        }
    }

    /**
     * Runs after onCreateView, which matters because searchArg is only created there by initData.
     * The intent extras are read first and then overwritten by initArgs when present; deptName has
     * no initArgs counterpart and always comes from the intent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        projType = getActivity().getIntent().getIntExtra("com.luban.ProjNavigationActivity.type", -1);
        // The project id travels as a long but searchArg.ppid is an int, so it is narrowed; an
        // absent extra gives -1.
        searchArg.ppid = (int) getActivity().getIntent().getLongExtra("com.luban.ProjNavigationActivity.id", -1L);
        projSubtype = getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity.subtype");
        deptId = getActivity().getIntent().getStringExtra("hey_deptid");
        modelFileUuid = getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid");
        projName = getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity.projname");
        deptName = getActivity().getIntent().getStringExtra("proj_deptname");

        if (argsLoaded && initArgs != null) {
            deptId = initArgs.deptId;
            projType = initArgs.type;
            searchArg.ppid = initArgs.projId;
            projSubtype = initArgs.subtype;
            modelFileUuid = initArgs.modelFileUuid;
            projName = initArgs.projName;
            if (groupParam != null) {
                if (groupParam.groupParams != null) {
                    searchArg.groups = groupParam.groupParams;
                }
                searchArg.searchKey = searchKeyword;
            }
        }

        // projInfo is a snapshot of the values settled above; later changes to these fields do not
        // reach it.
        projInfo = new CreateCollaborationEvent.ProjInfo(deptId, searchArg.ppid, String.valueOf(projType),
                projName, deptName, projSubtype, modelFileUuid);

        // The first search is started by putting the list into its refreshing state once the
        // header is ready, which fires the pull-down listener set in bindListeners and so calls
        // searchFloors.
        pullRefreshList.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
            @Override
            public void onFinish() {
                pullRefreshList.setRefreshing();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comp_search, container, false);
        // initData must come before initViews because the adapter is built around the floorItems
        // list that initData creates.
        initData();
        initViews(view);
        bindListeners(view);
        return view;
    }

    /**
     * A recreated view gets fresh containers, so the search arg, rows, page tags and handle cache
     * all start empty again.
     */
    private void initData() {
        searchArg = new CompSearchEvent.SearchFloorArg();
        floorItems = new ArrayList<CompSearchAdapter.GroupItem>();
        jobTags = new HashSet<String>();
        handleCache = new HashMap<String, String>();
    }

    private TextView selectedCountText;
    private View searchCover;

    private void initViews(View contentView) {
        pullRefreshList = (PullToRefreshExpandableListView) contentView.findViewById(R.id.pulltorefresh_list);
        adapter = new CompSearchAdapter(LayoutInflater.from(getActivity()), floorItems, this);
        expandableList = pullRefreshList.getRefreshableView();
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer_item, null);
        // The footer consumes every touch so that it never reacts as a list row.
        footer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        expandableList.addFooterView(footer);
        expandableList.setAdapter(adapter);

        selectedCountText = (TextView) contentView.findViewById(R.id.comp_selected_count_text);
        // searchCover is shown only while the action buttons animate and swallows touches
        // meanwhile.
        searchCover = contentView.findViewById(R.id.search_cover);
    }

    private void bindListeners(final View root) {
        // Only pull-down is enabled, so the empty pull-up callback below is never the path for
        // paging; paging goes through the load-more row.
        pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        expandableList.setGroupIndicator(null);
        expandableList.setDivider(null);
        expandableList.setChildDivider(null);
        // The expand and collapse listeners keep each GroupItem's expanded flag in step with the
        // list, so the adapter can draw the floor's state.
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                floorItems.get(groupPosition).expanded = true;
            }
        });

        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                floorItems.get(groupPosition).expanded = false;
            }
        });

        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                CompSearchAdapter.GroupItem groupItem = floorItems.get(groupPosition);
                // A floor whose first child is the load-more item has no rows loaded yet, so
                // tapping its header fetches page 1; returning false keeps the normal expand and
                // collapse behaviour.
                CompSearchAdapter.ChildItem childItem = groupItem.children.isEmpty() ? null
                        : groupItem.children.get(0);
                // type 1 marks the "load more" item
                if (childItem != null && childItem.type == 1 && !childItem.loading) {
                    onLoadMoreClick(groupPosition);
                }
                return false;
            }
        });

        pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                searchFloors();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
            }
        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                CompSearchAdapter.GroupItem groupItem = floorItems.get(groupPosition);
                CompSearchAdapter.ChildItem childItem = groupItem.children.get(childPosition);
                // Tapping a row has three outcomes: the load-more row fetches the next page, check
                // mode toggles the row's check box through the holder's icon, and otherwise the
                // location screen opens for this one name and subclass on this floor.
                if (childItem.type == 1) {
                    onLoadMoreClick(groupPosition);
                } else if (adapter.isCheckMode()) {
                    CompSearchAdapter.NormalViewHolder holder = (CompSearchAdapter.NormalViewHolder) v.getTag();
                    onChildCheckClick(groupPosition, childPosition, holder.checkIcon);
                } else {
                    // The location screen gets the current search filters through
                    // searchArg.convert() and the row's size as the component count, and it is
                    // told not to load from cache.
                    CompLocationActivity.StartupParam startupParam = new CompLocationActivity.StartupParam();
                    startupParam.projInfo = new CreateCollaborationEvent.ProjInfo();
                    startupParam.projInfo.ppid = searchArg.ppid;
                    startupParam.projInfo.projType = String.valueOf(projType);
                    startupParam.projInfo.projName = projName;
                    startupParam.projInfo.deptId = deptId;
                    startupParam.projInfo.deptName = deptName;
                    startupParam.projInfo.subType = projSubtype;
                    startupParam.projInfo.modelUuid = modelFileUuid;
                    startupParam.aliasName = groupItem.name;
                    startupParam.floor = groupItem.code;

                    ArrayList<Common.CompnameSubcompclass> pairs = new ArrayList<Common.CompnameSubcompclass>();
                    pairs.add(new Common.CompnameSubcompclass((childItem.compName), (childItem.subClassName), null));
                    startupParam.compSubclasses = pairs;

                    startupParam.fromCache = false;
                    startupParam.compParam = searchArg.convert();

                    startupParam.subType = projSubtype;
                    startupParam.compCount = childItem.size;
                    startupParam.modelFileUuid = modelFileUuid;
                    startupParam.ducId = getActivity().getIntent().getIntExtra("proj_ducid", 12);

                    Intent intent = new Intent(getActivity(), CompLocationActivity.class);
                    intent.putExtra("startup_param", startupParam);
                    intent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid", 12));
                    CompLocationActivity.launch((MyLubanBaseActivity) getActivity(), searchArg.ppid, intent);

                }
                return false;
            }
        });

        // Entering multi-select turns on check mode, swaps this button for the close button and
        // fans the action buttons out by 340 dp.
        root.findViewById(R.id.ib_mulSel).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedCountVisible(true);
                adapter.setCheckMode(true);
                adapter.notifyDataSetChanged();
                root.findViewById(R.id.ib_close).setVisibility(View.VISIBLE);
                root.findViewById(R.id.ib_mulSel).setVisibility(View.INVISIBLE);
                animateButtons(root, true, 340);
            }
        });

        root.findViewById(R.id.ib_close).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMultiSelect();
            }
        });

        // Component status: with more than one component selected the info screen opens without a
        // handle. A single component needs its handle, taken from handleCache or requested first.
        root.findViewById(R.id.ib_compStatus).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSelectionValid()) {
                    Common.CompnameResultParam param = buildResultParam();
                    List<CompSearchAdapter.ChildItem> selectedItems = getSelectedItems();
                    // selectedCount counts components, so it is 1 either for one checked row of
                    // size 1 or for a checked floor whose compSize is 1.
                    if (selectedCount == 1) {
                        String key = BvPhoneTool.joinDashed(
                                selectedItems.get(0).code, selectedItems.get(0).subClassName, selectedItems.get(0).compName);
                        String guid = handleCache.get(key);
                        if (guid != null) {
                            openCompInformation(param, true, guid, selectedItems.get(0).floorName);
                        } else {

                            CompSearchAdapter.ChildItem itemBean = selectedItems.get(0);
                            // The selected entry can be a load-more item, because
                            // onGroupCheckClick checks every child of a floor. In that case a page
                            // is loaded first in Ex mode, but only when the result names exactly
                            // one floor.
                            if (itemBean != null && itemBean.type == 1 && !itemBean.loading) {
                                if (param.floorCompnames.size() == 1) {
                                    useExJob = true;
                                    onLoadMoreClick(findFloorIndex(param.floorCompnames.get(0).floor));
                                }
                            } else if (!itemBean.loading) {
                                requestHandle(param, selectedItems.get(0));
                            }
                            // The CompHandleRes handler reads this later and opens the status
                            // screen with the cached handle.
                            pendingAction = 1;
                        }
                    } else {
                        openCompInformation(param, false, null, "");
                    }
                }
            }
        });

        root.findViewById(R.id.ib_compAttr).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Attributes follow the same single or multiple split as status, but
                // resolveAndOpen handles the handle lookup and its asynchronous completion.
                if (checkSelectionValid()) {
                    Common.CompnameResultParam param = buildResultParam();
                    List<CompSearchAdapter.ChildItem> selectedItems = getSelectedItems();
                    if (selectedCount == 1) {
                        resolveAndOpen(param, selectedItems.get(0));
                    } else {
                        openCompInfoWithGuid(param, null, false, "");
                    }
                }
            }
        });

        root.findViewById(R.id.ib_compConsumption).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSelectionValid()) {
                    // Consumption is refused when the checked rows or floors span two or more
                    // floor codes.
                    if (isMultiFloorSelected()) {
                        ((LubanActivity) getActivity()).showToast("不支持跨楼层查看消耗量");
                    } else {
                        GetMultiCompConsumptionEvent.SearchCompRequestArg consumptionArg = buildConsumptionArg();
                        Common.CompnameResultParam param = buildResultParam();
                        List<CompSearchAdapter.ChildItem> selectedItems = getSelectedItems();
                        if (selectedCount == 1) {
                            resolveConsumption(param, consumptionArg, selectedItems.get(0));
                        } else {
                            openConsumption(param, consumptionArg, null, false, "");
                        }
                    }
                }
            }
        });

        root.findViewById(R.id.ib_checkALL).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and colour switch first, and then selectAll updates every row and the
                // count, so the button always shows the opposite of the new state.
                if (allSelected) {
                    ((CircleBtn) root.findViewById(R.id.ib_checkALL)).setColors(R.drawable.cbtn_comp_check_all
                            , getActivity().getResources().getColor(R.color.cir_btn_color1));
                    selectAll(false);
                } else {
                    ((CircleBtn) root.findViewById(R.id.ib_checkALL)).setColors(R.drawable.cbtn_comp_uncheck_all
                            , getActivity().getResources().getColor(R.color.cir_btn_color2));
                    selectAll(true);
                }

            }
        });
        // Builds a location request from the checked entries, which must all lie on one floor. A
        // whole floor is flagged fromCache with an empty subclass list, while a partial one copies
        // each checked name, subclass and class.
        root.findViewById(R.id.ib_compModel).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompLocationActivity.StartupParam startupParam = new CompLocationActivity.StartupParam();
                startupParam.projInfo = new CreateCollaborationEvent.ProjInfo();
                startupParam.projInfo.ppid = searchArg.ppid;
                startupParam.projInfo.projType = String.valueOf(projType);
                startupParam.projInfo.projName = projName;
                startupParam.projInfo.deptId = deptId;
                startupParam.projInfo.deptName = deptName;
                startupParam.projInfo.subType = projSubtype;
                startupParam.projInfo.modelUuid = modelFileUuid;

                startupParam.aliasName = floorName;
                startupParam.compSubclasses = new ArrayList<>();

                startupParam.compParam = searchArg.convert();

                startupParam.subType = projSubtype;
                startupParam.modelFileUuid = modelFileUuid;
                startupParam.ducId = getActivity().getIntent().getIntExtra("proj_ducid", 12);

                Intent intent = new Intent(getActivity(), CompLocationActivity.class);

                // buildResultParam drops floors with nothing checked, so an empty list means
                // nothing is selected and more than one entry means several floors are selected.
                List<Common.FloorCompname> floorCompnames = buildResultParam().floorCompnames;
                if (floorCompnames.isEmpty()) {
                    ((LubanActivity) getActivity()).showToast("请选择构件！");
                } else if (floorCompnames.size() == 1) {
                    Common.FloorCompname floorCompname = floorCompnames.get(0);
                    startupParam.floor = floorCompname.floor;
                    if (floorCompname.allFloor) {
                        startupParam.fromCache = true;
                    } else {
                        startupParam.fromCache = false;

                        if (!floorCompname.compNames.isEmpty()) {
                            for (Common.CompnameSubcompclass subcompclass : floorCompname.compNames) {
                                startupParam.compSubclasses.add(new Common.CompnameSubcompclass(subcompclass.compname, subcompclass.subcompclass, subcompclass.compClass));
                            }
                        }
                    }
                    intent.putExtra("startup_param", startupParam);
                    intent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid", 12));
                    CompLocationActivity.launch((MyLubanBaseActivity) getActivity(), searchArg.ppid, intent);
                } else {
                    ((LubanActivity) getActivity()).showToast("只能加载同一楼层下构件！");
                }

            }
        });
        // The multi-select button stays hidden until a floor search succeeds.
        root.findViewById(R.id.ib_mulSel).setVisibility(View.INVISIBLE);
    }

    /**
     * Unchecks everything, which resets the count to 0, leaves check mode and runs the button
     * animation in reverse.
     */
    protected void closeMultiSelect() {
        View root = getView();
        root.findViewById(R.id.ib_mulSel).setVisibility(View.VISIBLE);
        setSelectedCountVisible(false);
        selectAll(false);
        adapter.setCheckMode(false);
        adapter.notifyDataSetChanged();
        root.findViewById(R.id.ib_close).setVisibility(View.INVISIBLE);
        root.findViewById(R.id.ib_mulSel).setVisibility(View.VISIBLE);
        animateButtons(root, false, 340);
    }

    /**
     * Each button moves vertically through three keyframes scaled by distance, using integer
     * division. With 340 the end offsets are -68, -136, -204, -272 and -340 dp, which stack the
     * buttons 68 apart. ib_checkALL passes -136 before settling at -68, so it overshoots.
     */
    protected void animateButtons(final View root, boolean show, int distance) {
        animateView(root.findViewById(R.id.ib_checkALL), show, 0, 0, 0, -distance / 15, -distance * 2 / 5, -distance / 5);
        animateView(root.findViewById(R.id.ib_compModel), show, 0, 0, 0, -distance * 2 / 15, -distance * 4 / 15, -distance * 2 / 5);
        animateView(root.findViewById(R.id.ib_compAttr), show, 0, 0, 0, -distance / 5, -distance * 2 / 5, -distance * 3 / 5);
        animateView(root.findViewById(R.id.ib_compStatus), show, 0, 0, 0, -distance * 4 / 15, -distance * 8 / 15, -distance * 4 / 5);
        animateView(root.findViewById(R.id.ib_compConsumption), show, 0, 0, 0, -distance / 3, -distance * 2 / 3, -distance);
    }

    /**
     * Offsets arrive in dp and are converted to pixels. Showing runs 0→from→mid→end and hiding
     * runs the same points backwards, over 200 ms. The target is made visible at the start; at the
     * end it is hidden again only when hiding, and the touch-blocking cover is removed.
     */
    protected void animateView(final View target, final boolean show, float fromX, float midX, float endX, float fromY, float midY, float endY) {
        fromX = DensityUtil.dp2px(getActivity(), fromX);
        fromY = DensityUtil.dp2px(getActivity(), fromY);
        midX = DensityUtil.dp2px(getActivity(), midX);
        midY = DensityUtil.dp2px(getActivity(), midY);
        endX = DensityUtil.dp2px(getActivity(), endX);
        endY = DensityUtil.dp2px(getActivity(), endY);

        final PropertyValuesHolder x = show ? PropertyValuesHolder.ofFloat("translationX", 0, fromX, midX, endX) :
                PropertyValuesHolder.ofFloat("translationX", endX, midX, fromX, 0);
        final PropertyValuesHolder y = show ? PropertyValuesHolder.ofFloat("translationY", 0, fromY, midY, endY) :
                PropertyValuesHolder.ofFloat("translationY", endY, midY, fromY, 0);
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, x, y);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                target.setVisibility(View.VISIBLE);
                searchCover.setVisibility(View.VISIBLE);
                // consume event
                searchCover.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!show) {
                    target.setVisibility(View.INVISIBLE);
                }
                searchCover.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    /**
     * The adapter calls this from a floor's expand control; like a header tap, it fetches page 1
     * for a floor that has only the load-more row before expanding.
     */
    @Override
    public void onGroupExpandClick(final int position, boolean expand) {

        if (expand) {
            CompSearchAdapter.GroupItem group = floorItems.get(position);
            CompSearchAdapter.ChildItem childItem = group.children.isEmpty() ? null
                    : group.children.get(0);
            if (childItem != null && childItem.type == 1 && !childItem.loading) {
                onLoadMoreClick(position);
            }
            expandableList.expandGroup(position);
        } else {
            expandableList.collapseGroup(position);
        }
    }

    /**
     * Outstanding page jobs are cancelled and their tags cleared first, so pages from the previous
     * search are ignored. A pull-down already shows progress, so the busy indicator is used only
     * when the search was not started by a pull.
     */
    private void searchFloors() {
        DensityUtil.hideSoftInput(getActivity());
        cancelJobs();
        if (!pullRefreshList.isRefreshing()) {
            startJobWithBusyIndicator(new SearchCompFloorListJob(searchArg), R.string.searching);
        } else {
            startJob(new SearchCompFloorListJob(searchArg));
        }
    }


    /**
     * The progress indicator is closed in the same way it was opened. Error code 1005 empties the
     * list and shows the empty hint without a retry listener. Any other error shows a retry view
     * if nothing is listed, or only a toast if floors are already shown.
     */
    public void onEventMainThread(CompSearchEvent.SearchFloorRes res) {
        if (pullRefreshList.isRefreshing()) {
            pullRefreshList.onRefreshComplete();
        } else {
            ((LubanActivity) getActivity()).dismissBusyIndicator();
        }
        if (res.isSucc) {
            pullRefreshList.clearErrorMsg();
            fillFloors(res);
            if (!adapter.isCheckMode()) {
                getActivity().findViewById(R.id.ib_mulSel).setVisibility(View.VISIBLE);
            }
        } else if (!res.isExceptionHandled) {
            if (res.errCode == 1005) {
                fillFloors((CompSearchEvent.SearchFloorRes) null);
                pullRefreshList.setErrorMsg(R.drawable.hint_content_empty, res.getErrMsg(), null);
                getActivity().findViewById(R.id.ib_mulSel).setVisibility(View.INVISIBLE);
            } else {
                if (floorItems.isEmpty()) {
                    pullRefreshList.setErrorMsg(R.drawable.hint_net_error, res.getErrMsg(), this);
                    getActivity().findViewById(R.id.ib_mulSel).setVisibility(View.INVISIBLE);
                } else {
                    ((BaseActivity) getActivity()).showCenterToast(res.getErrMsg());
                }
            }
        }
        if (searchCallback != null) {
            searchCallback.onRefresh();
        }
    }

    /**
     * Clears the selection and rebuilds every floor from the response; a null response leaves the
     * list empty. Each floor's first page comes from firstPageSubitems keyed by floor code.
     */
    protected void fillFloors(CompSearchEvent.SearchFloorRes res) {
        selectAll(false);   // uncheck all items

        floorItems.clear();
        if (res != null) {
            for (CompSearchEvent.CompnameFloorResult item : res.floors) {
                CompSearchAdapter.GroupItem group = new CompSearchAdapter.GroupItem();
                group.name = item.name;
                group.code = item.floor;
                // compSize is used for selection totals. childCount is the number of name rows,
                // used for paging.
                group.compSize = item.compSize;
                group.childCount = item.compnameSize;
                // A floor absent from firstPageSubitems starts with no rows and gets only the
                // load-more item, as long as its childCount is above 0.
                CompSearchEvent.CompnameInfoResult firstPage = res.firstPageSubitems.get(item.floor);
                if (firstPage != null) {
                    for (CompSearchEvent.CompnameInfo comp : firstPage.compnames) {
                        CompSearchAdapter.ChildItem child = new CompSearchAdapter.ChildItem();
                        child.code = item.floor;
                        child.compName = comp.compname;
                        child.floorName = item.name;
                        child.subClassName = comp.subcompclass;
                        child.size = comp.size;
                        child.checked = allSelected;  // 刷新时全部取消选择
                        if (group.checked) {
                            child.checked = true;
                        }
                        group.children.add(child);
                    }
                }
                // Example: childCount 45 with a 20-row first page gives 20 rows followed by one
                // load-more item.
                if (group.children.size() < group.childCount) {
                    // add item for "load more"
                    group.children.add(CompSearchAdapter.ChildItem.newLoadMoreItem());
                }
                floorItems.add(group);
            }
        }

        // Only the first floor whose first child is a real row is expanded and scrolled to; every
        // other floor is collapsed. The scroll is posted so that it runs after the list lays out
        // the new data.
        boolean first = true;
        int pos = 0;
        for (CompSearchAdapter.GroupItem group : floorItems) {
            if (first && !group.children.isEmpty() && group.children.get(0).type != 1) {
                expandableList.expandGroup(pos);
                final int position = pos;
                expandableList.post(new Runnable() {
                    @Override
                    public void run() {
                        expandableList.setSelection(position);
                        View itemView = expandableList.getChildAt(position);
                        if (itemView != null) {
                            Rect locationRect = new Rect(0, 0, itemView.getWidth(), itemView.getHeight());
                            expandableList.requestChildRectangleOnScreen(itemView, locationRect, false);
                        }
                    }
                });
                first = false;
            } else {
                expandableList.collapseGroup(pos);
            }
            pos++;
        }

        // Reload data

        adapter.setKeyword(searchKeyword);
        adapter.notifyDataSetChanged();
    }

    /**
     * Acts only when the floor's last child is a load-more item that is not already loading; the
     * floor must have at least one child. The page number counts the load-more item too: 20 rows
     * plus it gives 21/20+1 = 2, and a floor with no rows gives 1/20+1 = 1. Pages hold 20 names.
     */
    @Override
    public void onLoadMoreClick(int position) {
        CompSearchAdapter.GroupItem group = floorItems.get(position);
        CompSearchAdapter.ChildItem lastItem = group.children.get(group.children.size() - 1);
        if (lastItem.type == 1 && !lastItem.loading) {
            int pageNum = group.children.size() / 20 + 1;

            CompSearchEvent.SearchFloorCompNameArg arg = new CompSearchEvent.SearchFloorCompNameArg();
            arg.fill(searchArg);
            arg.floorList = new ArrayList<String>();
            // The page request is limited to this floor's code and otherwise carries the current
            // search filters.
            arg.floorList.add(group.code);
            arg.page = new Common.BasicPage(pageNum, 20);
            if (!useExJob) {
                SearchCompNameListJob job = new SearchCompNameListJob(arg);
                startJob(job);
                // Setting loading blocks a second request for the same page until the response
                // clears it or replaces the row.
                lastItem.loading = true;
                jobTags.add(job.getTag());
                adapter.notifyDataSetChanged();
            } else {
                SearchCompNameListExJob job = new SearchCompNameListExJob(arg);
                startJob(job);
                lastItem.loading = true;
                jobTags.add(job.getTag());
            }
        }
    }

    /**
     * Responses whose tag was cancelled or already consumed are dropped. On failure the load-more
     * row's loading flag is cleared so the user can tap it again.
     */
    public void onEventMainThread(CompSearchEvent.SearchFloorCompNameRes res) {
        if (jobTags.contains(res.jobTag)) {
            jobTags.remove(res.jobTag);
        } else {
            return;
        }
        if (res.isSucc) {
            appendComps(res);
        } else {
            resetLoadingFlags(res.floorList);
            if (!res.isExceptionHandled) {
                ((BaseActivity) getActivity()).showCenterToast(res.getErrMsg());
            }
        }
    }

    /**
     * The Ex response wraps the same result; a failure also leaves Ex mode, so the pending handle
     * request is abandoned.
     */
    public void onEventMainThread(CompSearchEvent.SearchFloorCompNameResEx res) {
        if (jobTags.contains(res.result.jobTag)) {
            jobTags.remove(res.result.jobTag);
        } else {
            return;
        }
        if (res.result.isSucc) {
            appendComps(res.result);
        } else {
            useExJob = false;
            resetLoadingFlags(res.result.floorList);
            if (!res.isExceptionHandled) {
                ((BaseActivity) getActivity()).showCenterToast(res.getErrMsg());
            }
        }
    }

    /**
     * Each tag is cancelled in the background, and the set is cleared so any response that still
     * arrives is ignored.
     */
    public void cancelJobs() {
        for (String tag : jobTags) {
            AppContext.getJobManager().cancelJobsInBackground(null, TagConstraint.ALL, tag);
        }
        jobTags.clear();
        useExJob = false;
    }

    public void appendComps(CompSearchEvent.SearchFloorCompNameRes res) {
        for (CompSearchEvent.CompnameInfoResult item : res.list) {
            appendFloorComps(item);
        }
    }

    /**
     * Appends a page to the matching floor and is skipped if the floor is no longer listed. The
     * trailing load-more item is removed, the rows are added, and a new load-more item is added
     * while rows remain. With childCount 45: 20+20 gives 40 rows plus load-more, and the next 5
     * rows give 45 rows and none.
     */
    public void appendFloorComps(CompSearchEvent.CompnameInfoResult item) {
        // 在已有的项目后添加
        int pos = findFloorIndex(item.floor);
        if (pos != -1) {
            CompSearchAdapter.GroupItem group = floorItems.get(pos);
            // remove the last one ("load more" item)
            int last = group.children.size() - 1;
            if (last >= 0 && group.children.get(last).type == 1) {
                group.children.remove(last);
            }
            assert group.children.size() < group.childCount;
            // A page that arrives when the floor already holds childCount rows adds nothing.
            if (group.children.size() < group.childCount) {
                for (CompSearchEvent.CompnameInfo comp : item.compnames) {
                    CompSearchAdapter.ChildItem child = new CompSearchAdapter.ChildItem();
                    child.code = item.floor;
                    child.floorName = item.name;
                    child.compName = comp.compname;
                    child.subClassName = comp.subcompclass;
                    child.size = comp.size;
                    child.checked = allSelected;
                    // New rows take their check state from allSelected or from a checked floor, so
                    // a fully selected floor stays consistent after paging.
                    if (group.checked) {
                        child.checked = true;
                    }
                    group.children.add(child);
                }
                if (group.children.size() < group.childCount) {
                    group.children.add(CompSearchAdapter.ChildItem.newLoadMoreItem());
                }

                // In the Ex flow a handle request follows the redraw. Either way the Ex
                // flag is cleared afterwards.
                if (!useExJob) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyDataSetChanged();
                    // With a null row, requestHandle takes the first child of the first selected
                    // floor, which is now a real row since the load-more item was removed.
                    requestHandle(buildResultParam(), null);
                }
                useExJob = false;
            }
        }
    }

    /**
     * Clears the loading flag on each listed floor's load-more item so it can be tapped again;
     * unknown floors are skipped.
     */
    protected void resetLoadingFlags(List<String> floorList) {
        if (floorList == null || floorList.isEmpty()) {
            return;
        }
        for (String floor : floorList) {
            int index = findFloorIndex(floor);
            if (index != -1) {
                CompSearchAdapter.GroupItem group = floorItems.get(index);
                int last = group.children.size() - 1;
                if (last >= 0 && group.children.get(last).type == 1) {
                    group.children.get(last).loading = false;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search by floor code that returns the first match or -1.
     */
    public int findFloorIndex(String floor) {
        for (int i = 0; i < floorItems.size(); i++) {
            if (floorItems.get(i).code.compareTo(floor) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only real rows (type 0) are checked, so load-more items stay unchecked here. The count
     * becomes the sum of every floor's compSize, not just the loaded rows.
     */
    protected void selectAll(boolean checked) {
        allSelected = checked;
        for (CompSearchAdapter.GroupItem group : floorItems) {
            group.checked = checked;
            for (CompSearchAdapter.ChildItem child : group.children) {
                if (child.type == 0) {
                    child.checked = checked;
                }
            }
        }
        // Selecting all counts each floor's full compSize, not just loaded rows.
        int newSelectedCount = checked ? getTotalCount() : 0;
        setSelectedCount(newSelectedCount);
        // An over-limit total stays selected and only shows a toast; checkSelectionValid then
        // blocks the actions until the count drops.
        if (newSelectedCount > 10000) {
            ((BaseActivity) getActivity()).showCenterToast(String.format("选择的构件数过多，不能超过%d！", 10000));
        } else {
            if (!getActivity().findViewById(R.id.ib_compAttr).findViewById(R.id.ibtn_self).isEnabled()) {
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds one entry per floor with checked content. total counts real rows only. A floor
     * becomes allFloor with null names when everything is selected, every loaded row is checked
     * and there is not exactly one such row. A checked floor becomes allFloor but keeps its names;
     * anything else sends just the checked names.
     */
    protected Common.CompnameResultParam buildResultParam() {
        Common.CompnameResultParam param = new Common.CompnameResultParam();
        param.ppid = searchArg.ppid;
        param.searchKey = searchArg.searchKey;
        param.groups = searchArg.groups;
        param.projType = projType;
        param.floorCompnames = new ArrayList<Common.FloorCompname>(floorItems.size());
        for (CompSearchAdapter.GroupItem group : floorItems) {
            Common.FloorCompname item = new Common.FloorCompname();
            item.floor = group.code;
            int total = group.children.size();
            List<Common.CompnameSubcompclass> compnameSubcompclasses = new ArrayList<Common.CompnameSubcompclass>();
            for (CompSearchAdapter.ChildItem child : group.children) {
                if (child.type == 1) {
                    --total;
                }
                if (child.checked) {

                    floorName = group.name;

                    compnameSubcompclasses.add(new Common.CompnameSubcompclass((child.compName), (child.subClassName), null));
                }
            }
            // Example: after select-all, a floor with 3 loaded rows gives allFloor with null
            // names, while a floor with 1 row falls through to the group.checked branch and sends
            // that one name.
            if (allSelected && compnameSubcompclasses.size() == total && compnameSubcompclasses.size() != 1) {
                item.allFloor = true;
                item.compNames = null;
            } else if (group.checked) {
                item.allFloor = true;
                item.compNames = compnameSubcompclasses;
            } else {
                item.allFloor = false;
                item.compNames = compnameSubcompclasses;
            }
            //数组去空处理
            if (item.compNames != null && item.compNames.size() > 0) {
                Iterator<Common.CompnameSubcompclass> nCompnameSubcompclasses = item.compNames.iterator();
                while (nCompnameSubcompclasses.hasNext()) {
                    Common.CompnameSubcompclass strTemp = nCompnameSubcompclasses.next();
                    if (strTemp.compname == null || strTemp.compname.equals("")) {
                        nCompnameSubcompclasses.remove();
                    }
                }
            }

            // Floors with no checked rows and no floor-level check are left out of floorCompnames.
            if (item.allFloor || !compnameSubcompclasses.isEmpty()) {
                param.floorCompnames.add(item);
            }
        }
        return param;
    }

    /**
     * Builds the consumption request for one floor only, the first floor with a usable checked
     * entry. The name list is shared across floors and the loop stops as soon as it is non-empty
     * or a fully selected floor is found. If neither happens, floor stays unset and the flags come
     * from the last floor.
     */
    protected GetMultiCompConsumptionEvent.SearchCompRequestArg buildConsumptionArg() {
        GetMultiCompConsumptionEvent.SearchCompRequestArg param = new GetMultiCompConsumptionEvent.SearchCompRequestArg();
        param.ppid = searchArg.ppid;
        List<GetMultiCompConsumptionEvent.SearchCompParam> compnameSubcompclasses = new ArrayList<GetMultiCompConsumptionEvent.SearchCompParam>();
        for (CompSearchAdapter.GroupItem group : floorItems) {
            int total = group.children.size();
            for (CompSearchAdapter.ChildItem child : group.children) {
                if (child.type == 1) {
                    --total;
                }
                if (child.checked) {
                    compnameSubcompclasses.add(new GetMultiCompConsumptionEvent.SearchCompParam((child.compName), (child.subClassName), null));
                }
            }
            if (allSelected && compnameSubcompclasses.size() == total && compnameSubcompclasses.size() != 1) {
                param.allFloor = true;
                param.compParam = null;
                param.floor = group.code;
                break;
            } else if (group.checked) {
                param.allFloor = true;
                param.compParam = compnameSubcompclasses;
            } else {
                param.allFloor = false;
                param.compParam = compnameSubcompclasses;
            }

            //数组去空处理
            if (compnameSubcompclasses != null && compnameSubcompclasses.size() > 0) {
                Iterator<GetMultiCompConsumptionEvent.SearchCompParam> nCompnameSubcompclasses = compnameSubcompclasses.iterator();
                while (nCompnameSubcompclasses.hasNext()) {
                    GetMultiCompConsumptionEvent.SearchCompParam strTemp = nCompnameSubcompclasses.next();
                    if (strTemp.compName == null || strTemp.compName.equals("")) {
                        nCompnameSubcompclasses.remove();
                    }
                }
            }

            if (!compnameSubcompclasses.isEmpty()) {
                param.floor = group.code;
                break;
            }
        }
        return param;
    }

    protected void setSelectedCountVisible(boolean visible) {
        selectedCountText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sum of every floor's compSize, including components on pages not yet loaded.
     */
    protected int getTotalCount() {
        int total = 0;
        for (CompSearchAdapter.GroupItem group : floorItems) {
            total += group.compSize;
        }
        return total;
    }

    /**
     * Every count change goes through here so the field and the label never disagree.
     */
    protected void setSelectedCount(int count) {
        this.selectedCount = count;
        selectedCountText.setText(String.format("共选中%d个构件", selectedCount));
    }

    /**
     * Works out the count the toggle would produce and applies the change only if it stays within
     * 10000. Example: a count of 9995 and a row of size 8 gives 10003, so the row stays unchecked
     * and a toast is shown. Unchecking any row also ends select-all.
     */
    @Override
    public void onChildCheckClick(int position, int childPosition, View view) {
        int curCount = selectedCount;
        CompSearchAdapter.GroupItem root = floorItems.get(position);
        CompSearchAdapter.ChildItem child = floorItems.get(position).children.get(childPosition);
        if (!child.checked) {
            curCount = curCount + child.size;
        } else {
            allSelected = false;
            // A checked floor was counted as its full compSize. Unchecking one row replaces that
            // with the loaded rows' sizes, minus this row. Example: compSize 50, loaded sizes 10,
            // 10, 5, row 10 → count - 50 + 25 - 10.
            if (root.checked) {
                curCount = curCount - root.compSize;
                for (CompSearchAdapter.ChildItem item : root.children) {
                    curCount = curCount + item.size;
                }
                curCount = curCount - child.size;
            } else {
                curCount = curCount - child.size;
            }
        }
        if (curCount <= 10000) {
            child.checked = !child.checked;
            if (child.checked) {
                ((ImageView) view).setImageResource(R.drawable.comp_list_check);
            } else {
                ((ImageView) view).setImageResource(R.drawable.comp_list_uncheck);
            }

            setSelectedCount(curCount);
            // A floor counts as checked only when all childCount rows are loaded and every one of
            // them is checked; a floor with pages still unloaded is never marked checked this way.
            if (root.children.size() == root.childCount) {
                boolean checked = true;
                for (CompSearchAdapter.ChildItem item : root.children) {
                    checked = checked && item.checked;
                }
                root.checked = checked;
            } else {
                root.checked = false;
            }
        } else if (child.checked) {
            child.checked = child.checked ? false : true;
            root.checked = false;
            ((ImageView) view).setImageResource(R.drawable.comp_list_uncheck);
            setSelectedCount(curCount);
        } else {
            ((BaseActivity) getActivity()).showCenterToast(String.format("选择的构件数过多，不能超过%d！", 10000));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Unchecking a floor subtracts its compSize. Either way, an applied toggle sets every child,
     * the load-more item included, to the floor's new state.
     */
    @Override
    public void onGroupCheckClick(int position, View view) {
        // A checked floor counts as its compSize, replacing the sizes of rows already checked one
        // by one.
        int curCount = selectedCount;
        CompSearchAdapter.GroupItem root = floorItems.get(position);
        // Example: compSize 120 with rows of size 3 and 4 already checked and a count of 7 → 7 -
        // 3 - 4 + 120 = 120.
        if (!root.checked) {
            for (CompSearchAdapter.ChildItem item : root.children) {
                if (item.checked) {
                    curCount = curCount - item.size;
                }
            }
            curCount = curCount + root.compSize;
        } else {
            curCount = curCount - root.compSize;
        }
        if (curCount <= 10000) {
            root.checked = !root.checked;
            if (!root.checked) {
                for (CompSearchAdapter.ChildItem item : root.children) {
                    item.checked = false;
                }
            } else {
                for (CompSearchAdapter.ChildItem item : root.children) {
                    item.checked = true;
                }
            }

            setSelectedCount(curCount);
        } else if (root.checked) {
            root.checked = root.checked ? false : true;
            for (CompSearchAdapter.ChildItem item : root.children) {
                item.checked = false;
            }
            ((ImageView) view).setImageResource(R.drawable.comp_list_uncheck);
            setSelectedCount(curCount);
        } else {
            ((BaseActivity) getActivity()).showCenterToast(String.format("选择的构件数过多，不能超过%d！", 10000));
        }
        adapter.notifyDataSetChanged();
    }

    private boolean hasSelectedFloor() {
        for (CompSearchAdapter.GroupItem group : floorItems) {
            if (group.checked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers the codes of checked floors and the floor codes of checked real rows with a
     * non-empty code, and stops as soon as two distinct codes are found.
     */
    private boolean isMultiFloorSelected() {
        List<CompSearchAdapter.ChildItem> selectedItems = getSelectedItems();
        Set<String> floors = new HashSet<String>();
        for (CompSearchAdapter.GroupItem group : floorItems) {
            if (group.checked) {
                floors.add(group.code);
            }
        }
        for (CompSearchAdapter.ChildItem child : selectedItems) {
            if (child.type != 1
                    && (child.code != null && !child.code.isEmpty())) {
                floors.add(child.code);
            }
            if (floors.size() >= 2) {   // 已超过1层
                return true;
            }
        }
        return floors.size() >= 2;
    }

    /**
     * A checked floor whose compSize is 0 shows no toast but still fails, because only a count
     * from 1 to 10000 passes.
     */
    protected boolean checkSelectionValid() {
        if (selectedCount <= 0 && !hasSelectedFloor()) {
            ((BaseActivity) getActivity()).showCenterToast("构件不能为空，请选择构件");
        } else if (selectedCount > 10000) {
            ((BaseActivity) getActivity()).showCenterToast(String.format("选择的构件数过多，不能超过%d！", 10000));
        }
        return selectedCount > 0 && selectedCount <= 10000;
    }

    /**
     * Called from the retry view that onEventMainThread sets when the first search fails.
     */
    @Override
    public void onNetRetry() {
        searchFloors();
    }

    /**
     * 解析构件GUID，再打开属性
     *
     * @param itemBean 构件节点
     */
    protected void resolveAndOpen(Common.CompnameResultParam param, CompSearchAdapter.ChildItem itemBean) {
        // When the handle is not cached, pendingAction 0 is set before any request, so
        // CompHandleRes calls this method again and then finds the handle in the cache. A
        // load-more entry loads a page in Ex mode first, which then requests the handle.
        String key = BvPhoneTool.joinDashed(itemBean.code, itemBean.subClassName, itemBean.compName);
        String guid = handleCache.get(key);
        if (guid != null) {
            openCompInfoWithGuid(param, guid, true, itemBean.floorName);
        } else {
            pendingAction = 0;
            if (itemBean != null && itemBean.type == 1 && !itemBean.loading) {
                if (param.floorCompnames.size() == 1) {
                    useExJob = true;
                    onLoadMoreClick(findFloorIndex(param.floorCompnames.get(0).floor));
                }
            } else if (!itemBean.loading) {
                requestHandle(param, itemBean);
            }
        }
    }

    /**
     * A null row means the Ex page flow, and the first child of the first floor in param is used.
     * The request narrows the search filters to this one name on its floor and covers the whole
     * floor when param holds exactly one whole-floor entry.
     */
    private void requestHandle(Common.CompnameResultParam param, CompSearchAdapter.ChildItem itemBean) {
        if (itemBean == null) {
            int floor = findFloorIndex(param.floorCompnames.get(0).floor);
            itemBean = floorItems.get(floor).children.get(0);
        }
        ComLocationEvent.CompHandleArg arg = new ComLocationEvent.CompHandleArg();
        ComLocationEvent.CompnameHandleParam getComHandleArg = new ComLocationEvent.CompnameHandleParam();
        getComHandleArg.ppid = searchArg.ppid;
        getComHandleArg.searchKey = searchArg.searchKey;
        getComHandleArg.groups = searchArg.groups;
        Common.FloorCompname floorCompname = new Common.FloorCompname();
        List<Common.CompnameSubcompclass> compnameSubcompclass = new ArrayList<Common.CompnameSubcompclass>();
        compnameSubcompclass.add(new Common.CompnameSubcompclass(itemBean.compName, itemBean.subClassName, null));
        floorCompname.compNames = compnameSubcompclass;
        floorCompname.floor = itemBean.code;
        floorCompname.allFloor = false;
        if (param.floorCompnames != null && param.floorCompnames.size() == 1 && param.floorCompnames.get(0).allFloor) {
            floorCompname.allFloor = true;  // 本层全选
        }
        getComHandleArg.floorCompname = floorCompname;
        arg.getComHandleArg = getComHandleArg;
        // param and the row travel inside the job argument and come back in CompHandleRes, which
        // uses them to build the cache key and to open the screen.
        arg.resultParam = param;
        arg.selection = itemBean;

        startJobWithBusyIndicator(new GetCompHandleJob(arg), R.string.searching);
    }

    /**
     * Opens the information screen on the status page (fragment index 1). For a single component,
     * the details come from the first floor's first name, so compNames must be non-null there. A
     * fresh consumption arg and the multi-floor flag are included too.
     */
    private void openCompInformation(Common.CompnameResultParam param, boolean singleComp, String guid, String floor) {

        Integer mPpid = searchArg.ppid;

        Intent targetIntent = new Intent(getActivity(), CompInformationActivity.class);
        targetIntent.putExtra("com.luban.select.fragment", 1);
        targetIntent.putExtra("com.luban.singlecomp", singleComp);
        targetIntent.putExtra("com.luban.subtype", projSubtype);
        targetIntent.putExtra("projinfo", projInfo);
        targetIntent.putExtra("com.luban.state.param", param);
        targetIntent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelFileUuid);
        targetIntent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid", 12));
        targetIntent.putExtra("com.luban.entertype", 0);

        if (singleComp) {
            GraphDefine.CompInfo compInfo = new GraphDefine.CompInfo();
            compInfo.floor = param.floorCompnames.get(0).floor;
            compInfo.guid = guid;
            compInfo.compName = param.floorCompnames.get(0).compNames.get(0).compname;
            compInfo.smallCatalog = param.floorCompnames.get(0).compNames.get(0).subcompclass;
            targetIntent.putExtra("floorAlias", floor);
            targetIntent.putExtra("compinfo", compInfo);
        }
        targetIntent.putExtra("com.luban.componentInfo", (Serializable) null);
        targetIntent.putExtra("com.luban.consumption.param", buildConsumptionArg());
        targetIntent.putExtra("CompInformationActivity.isMultiFloor", isMultiFloorSelected());
        getActivity().startActivity(targetIntent);

    }

    /**
     * Opens the information screen on fragment index 5 with the consumption arg it is given.
     * Unlike the other openers, it allows a null compNames, which a whole-floor entry from
     * buildResultParam can have.
     */
    protected void openConsumption(Common.CompnameResultParam param, GetMultiCompConsumptionEvent.SearchCompRequestArg arg, String guid, boolean singleComp, String floor) {

        Integer mPpid = searchArg.ppid;

        Intent targetIntent = new Intent(getActivity(), CompInformationActivity.class);
        targetIntent.putExtra("com.luban.singlecomp", singleComp);
        targetIntent.putExtra("com.luban.select.fragment", 5);
        targetIntent.putExtra("projinfo", projInfo);
        targetIntent.putExtra("com.luban.subtype", projSubtype);
        targetIntent.putExtra("com.luban.state.param", param);
        targetIntent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelFileUuid);
        targetIntent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid", 12));
        targetIntent.putExtra("com.luban.entertype", 0);
        if (singleComp) {
            GraphDefine.CompInfo compInfo = new GraphDefine.CompInfo();
            compInfo.floor = param.floorCompnames.get(0).floor;
            compInfo.guid = guid;
            compInfo.compName = param.floorCompnames.get(0).compNames == null ? null : param.floorCompnames.get(0).compNames.get(0).compname;
            compInfo.smallCatalog = param.floorCompnames.get(0).compNames == null ? null : param.floorCompnames.get(0).compNames.get(0).subcompclass;
            targetIntent.putExtra("compinfo", compInfo);
            targetIntent.putExtra("floorAlias", floor);
        }
        targetIntent.putExtra("com.luban.consumption.param", arg);

        getActivity().startActivity(targetIntent);

    }


    /**
     * 解析构件GUID，再打开消耗量
     *
     * @param itemBean 构件节点
     */
    protected void resolveConsumption(Common.CompnameResultParam param, GetMultiCompConsumptionEvent.SearchCompRequestArg
            arg, CompSearchAdapter.ChildItem itemBean) {
        // Same flow as resolveAndOpen, but pendingAction 2 makes CompHandleRes call back here with
        // a freshly built consumption arg.
        String key = BvPhoneTool.joinDashed(itemBean.code, itemBean.subClassName, itemBean.compName);
        String guid = handleCache.get(key);
        if (guid != null) {
            openConsumption(param, arg, guid, true, itemBean.floorName);
        } else {
            pendingAction = 2;
            if (itemBean != null && itemBean.type == 1 && !itemBean.loading) {
                if (param.floorCompnames.size() == 1) {
                    useExJob = true;
                    onLoadMoreClick(findFloorIndex(param.floorCompnames.get(0).floor));
                }
            } else if (!itemBean.loading) {
                requestHandle(param, itemBean);
            }
        }
    }


    /**
     * The busy indicator from requestHandle is closed first. The handle is used only when exactly
     * one comes back; it is cached under the row's key and then passed to whichever action
     * pendingAction names. Action 0 calls resolveAndOpen again, which now finds the handle in the
     * cache.
     */
    public void onEventMainThread(ComLocationEvent.CompHandleRes res) {
        ((LubanActivity) getActivity()).dismissBusyIndicator();
        if (res.isSucc && res.comBasicInfo != null && res.comBasicInfo.handleList != null && res.comBasicInfo.handleList.size() == 1) {
            Common.CompnameResultParam param = (Common.CompnameResultParam) res.resultParam;
            CompSearchAdapter.ChildItem itemBean = (CompSearchAdapter.ChildItem) res.selection;
            ComLocationEvent.CompBasicInfo basicInfo = res.comBasicInfo.handleList.get(0);
            String key = BvPhoneTool.joinDashed(itemBean.code, itemBean.subClassName, itemBean.compName);
            handleCache.put(key, basicInfo.handle);
            if (pendingAction == 0) {
                resolveAndOpen(param, itemBean);
            } else if (pendingAction == 1) {
                openCompInformation(param, true, handleCache.get(key), itemBean.floorName);
            } else if (pendingAction == 2) {
                resolveConsumption(param, buildConsumptionArg(), itemBean);
            }
        } else if (!res.isExceptionHandled) {
            ((BaseActivity) getActivity()).showCenterToast(res.getErrMsg());
        }
    }

    /**
     * Opens the information screen on fragment index 0 (attributes), adding a fresh consumption
     * arg and the multi-floor flag like openCompInformation.
     */
    protected void openCompInfoWithGuid(Common.CompnameResultParam param, String guid, boolean singleComp, String floor) {
        Integer mPpid = searchArg.ppid;

        Intent targetIntent = new Intent(getActivity(), CompInformationActivity.class);
        targetIntent.putExtra("com.luban.singlecomp", singleComp);
        targetIntent.putExtra("com.luban.select.fragment", 0);
        targetIntent.putExtra("projinfo", projInfo);
        targetIntent.putExtra("com.luban.subtype", projSubtype);
        targetIntent.putExtra("com.luban.state.param", param);
        targetIntent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelFileUuid);
        targetIntent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid", 12));
        targetIntent.putExtra("com.luban.entertype", 0);

        if (singleComp) {
            GraphDefine.CompInfo compInfo = new GraphDefine.CompInfo();
            compInfo.floor = param.floorCompnames.get(0).floor;
            compInfo.guid = guid;
            compInfo.compName = param.floorCompnames.get(0).compNames.get(0).compname;
            compInfo.smallCatalog = param.floorCompnames.get(0).compNames.get(0).subcompclass;
            targetIntent.putExtra("compinfo", compInfo);
            targetIntent.putExtra("floorAlias", floor);
        }
        targetIntent.putExtra("com.luban.consumption.param", buildConsumptionArg());
        targetIntent.putExtra("CompInformationActivity.isMultiFloor", isMultiFloorSelected());
        getActivity().startActivity(targetIntent);

    }

    /**
     * Returns checked children in floor order and then row order, including any load-more item
     * checked through a floor check.
     */
    protected List<CompSearchAdapter.ChildItem> getSelectedItems() {
        List<CompSearchAdapter.ChildItem> results = new ArrayList<CompSearchAdapter.ChildItem>();
        for (CompSearchAdapter.GroupItem group : floorItems) {
            for (CompSearchAdapter.ChildItem child : group.children) {
                if (child.checked) {
                    results.add(child);
                }
            }
        }
        return results;
    }


}
