/*
 * Shows a project's component hierarchy (floor, component class, subclass, component name) in a
 * pull-to-refresh checkable tree, and turns the user's picks into requests that open attribute,
 * status, consumption, model-location or consumption-entry screens. Pulling down starts a
 * GetCompListJob, and its CompListRes handler does one of three things: it flattens the result
 * into ListItems for the CheckableTreeAdapter, appends lazily loaded children under an expanded
 * subclass, or continues a pending handle lookup. Selection lives in each TreeNode's type (0
 * selected, 1 not, 3 partial) and is pushed down to children and up to ancestors.
 * getSelectedNodes, rebuildFloorMap and buildCompnameParam reduce it to per-floor request
 * parameters. The flags queryType, loadingSubtree and pendingHandleQuery must be set before the
 * job whose result event reads them.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ComLocationEvent;
import com.selroria.bimview4phone.events.ComLocationEvent.CompBasicInfo;
import com.selroria.bimview4phone.events.CompSearchEvent;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.events.ConsumptionEntity.ConsumptionRefModel;
import com.selroria.bimview4phone.events.ConsumptionEntity.GetConsumptionQuantityArg;
import com.selroria.bimview4phone.events.ConsumptionEntity.GetTjQdDimArg;
import com.selroria.bimview4phone.events.GetCompListEvent;
import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent.SearchCompParam;
import com.selroria.bimview4phone.events.GetMultiCompConsumptionEvent.SearchCompRequestArg;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.jobs.GetCompHandleJob;
import com.selroria.bimview4phone.jobs.GetCompListJob;
import com.selroria.bimview4phone.jobs.GetConsumptionQuantityJob;
import com.selroria.bimview4phone.jobs.HandleAndQdDimJob;
import com.selroria.bimview4phone.ui.activity.AddConsumptionActivity;
import com.selroria.bimview4phone.ui.activity.CompInformationActivity;
import com.selroria.bimview4phone.ui.activity.CompLocationActivity;
import com.selroria.bimview4phone.ui.activity.ConsumptionEditActivity;
import com.selroria.bimview4phone.ui.adapter.CheckableTreeAdapter;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.ui.activity.BaseActivity;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.Common.CompnameResultParam;
import com.selroria.mylubancommon.events.Common.CompnameSubcompclass;
import com.selroria.mylubancommon.events.Common.FloorCompname;
import com.selroria.mylubancommon.events.CompListInfo;
import com.selroria.mylubancommon.graph.GraphDefine.CompInfo;
import com.selroria.mylubancommon.ui.activity.LubanActivity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.selroria.mylubancommon.ui.view.treeview.Label;
import com.selroria.mylubancommon.ui.view.treeview.ListInfo;
import com.selroria.mylubancommon.ui.view.treeview.NodeId;
import com.selroria.mylubancommon.ui.view.treeview.ParentId;
import com.selroria.mylubancommon.ui.view.treeview.TreeAdapter;
import com.selroria.mylubancommon.ui.view.treeview.TreeNode;
import com.selroria.mylubancommon.ui.view.treeview.Type2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 构件搜索界面
 */

public class SearchCompFragment extends BVBaseFragment implements PullToRefreshBase.OnRetryListener
{
    /**
     * Carries one resolved component choice through a handle lookup: it is stored in the job
     * argument as the selection and read back from the CompHandleRes event. Its floor,
     * subCompClass and compName together form the handleMap key. wholeFloorName is non-null only
     * when a whole-floor node was chosen, and that alone makes the handle request ask for the
     * whole floor.
     */
    public class CompSelection
    {
        //选中的楼层
        public String floor;
        //构件类型
        public String compClass;
        //构件子类型
        public String subCompClass;
        //构件名称
        public String compName;
        //整个楼层选中时的楼层名
        public String wholeFloorName;
    }

    private ConsumptionEntity.QdDim qdDim;//选中的清单尺寸
    private int selectedCount=0;//选中的构件数量
    private TextView selectedCountText;//选中的构件数量文本区域
    private PullToRefreshListView pullToRefreshList;
    private CheckableTreeAdapter adapter;
    private List<ListItem> nodeList;
    /**
     * Set only by refreshIfEnabled. When false, the selected-count text stays hidden, the
     * 10000-component limit checks are skipped and setAllSelected does not total counts, though
     * the tap handlers still add and subtract node counts.
     */
    private boolean needCount;
    private List<TreeNode> selectedNodes;//选择的构件集
    private CreateCollaborationEvent.ProjInfo projInfo;
    private Integer projType;
    private String subType;  //专业类型
    private String modelUuid;    //工程下的模型
    private String projName;//工程名称
    private String deptId;
    private String deptName;
    private long projectId;
    /**
     * True when the last full load returned exactly one floor, in which case that floor is
     * expanded automatically after insertion.
     */
    private boolean singleRoot;
    /**
     * Adapter position just below the subclass being expanded. Recorded on the click and used by
     * appendNodes when the lazily loaded children arrive.
     */
    private int insertPosition;

    /**
     * One row of the flat list the tree adapter is built from. parentId points at another item's
     * id, and floors use 0. level is always 1 for rows built by buildNodeList. info holds the raw
     * names, floor names, node kind and component count that the request builders read.
     */
    public static class ListItem implements Serializable
    {
        public ListItem(long id, long parentId, String name, int level, CompListInfo info){
            this.id=id;
            this.parentId=parentId;
            this.name=name;
            this.level=level;
            this.info=info;
        }
        @NodeId
        public long id;
        @ParentId
        public long parentId;
        @Label
        public String name;
        @Type2
        public int level;
        @ListInfo
        public CompListInfo info;
    }
    
    // 复选模式和工具条
    private View coverView;
    private CircleBtn multiSelButton;
    private boolean allChecked;
    private boolean isRelation;//用于区分是否是选择构件关联
    private String consumptionValue;//选择构件关联时用来区分是哪一个关联唯一id
    //0:查看构件属性
    //1:查看构件状态
    //2:查看构件消耗量
    private int queryType = -1;
    private CompSearchEvent.SearchFloorArg searchArg;
    /**
     * Top-level nodes of the last full load. setAllSelected sums their num to get the total count
     * when everything is checked.
     */
    private List<GetCompListEvent.Node> rawNodes;
    /**
     * Tells the CompListRes handler that the pending result holds children of expandedNode and is
     * not a full reload. It is cleared when the result arrives or the busy dialog is cancelled.
     */
    private boolean loadingSubtree;
    private TreeNode expandedNode;
    private boolean pendingHandleQuery;//获取构件列表后再查询Handle
    /**
     * Node checked most recently in relation mode. Used to clear all other checks when the next
     * check falls under a different floor, class or subclass.
     */
    private TreeNode lastSelected;
	/**
	 * 楼层、构件子类型、构件名称和Handle的映射关系
	 */
	private Map<String, String> handleMap = new HashMap<String, String>();
    /**
     * Chooses whether startConsumptionActivity opens the add screen (true) or the edit screen
     * (false). The value is also forwarded to the location screen as addOrEdit.
     */
    private boolean addMode=true;

    public void setAddMode(boolean addMode)
    {
        this.addMode = addMode;
    }

    //获取所选构件的Handle和计算项目
    public void addConsumption(){
        // Only checked nodes (state 0) at the component-name level (kind 4) are collected. Whether
        // they may be used is judged from the first one's parent alone, so they are assumed to
        // share one floor, class and subclass.
        List<TreeNode> nodes = new ArrayList<>();
        if (adapter != null) {
            List<TreeNode> list = adapter.getNodes();
            for (TreeNode node : list) {
                if (node.getType() == 0 && node.getListInfo().type == 4) {
                    nodes.add(node);
                }
            }
        }
        if(nodes.isEmpty()){
            Toast.makeText(getActivity(), "请至少选择一个构件", Toast.LENGTH_SHORT).show();
        }else{
            TreeNode firstNode=nodes.get(0);
            // The subclass node, not the component itself, decides whether consumption entry is
            // allowed. See isNodeSelectable for the labels rejected per project type.
            if(!isNodeSelectable(firstNode.getParent())){
                Toast.makeText(getActivity(),"所选"+firstNode.getParent().getLabel()+"不支持添加消耗量，请重新选择", Toast.LENGTH_SHORT).show();
            }else{
                ConsumptionEntity.GetHandleAndQdDimArg arg = new ConsumptionEntity.GetHandleAndQdDimArg();
                //根据构件所属ppid、楼层名、构件下所有子构件得到所有handle
                ComLocationEvent.CompnameHandleParam param=new ComLocationEvent.CompnameHandleParam();
                arg.compHandleArg=param;
                param.ppid =(int)projectId;
                FloorCompname compname = new FloorCompname();
                param.floorCompname = compname;
                compname.allFloor=false;
                // A kind-4 node sits three levels below its floor (component → subclass → class →
                // floor), so this walk needs a full four-level path. A missing ancestor would
                // throw.
                TreeNode floorNode=firstNode.getParent().getParent().getParent();
                compname.floor = floorNode.getListInfo().rawName;//构件所在楼层
                List<Common.CompnameSubcompclass> compNames = new ArrayList<>();
                for (TreeNode node : nodes) {
                    String compClass = node.getListInfo().rawName;//构件名称
                    String subClassName = node.getParent().getListInfo().rawName;//构件子类名
                    String compClassName = node.getParent().getParent().getListInfo().rawName;//构件类型
                    compNames.add(new CompnameSubcompclass(compClass,subClassName,compClassName));
                }
                compname.compNames=compNames;
                // Project type "3" does not ask for calculation items, and its result handler
                // skips the item check. All other types request them for the first node's floor,
                // class, subclass and name.
                if(projInfo.projType.equals("3")){
                    arg.needQdDim=false;
                }else{
                    GetTjQdDimArg qdDimArg=new GetTjQdDimArg();
                    qdDimArg.ppId=(int)projectId;
                    arg.needQdDim=true;
                    arg.qdDimArg=qdDimArg;
                    qdDimArg.floor=nodes.get(0).getParent().getParent().getParent().getListInfo().rawName;
                    qdDimArg.compClass=nodes.get(0).getParent().getParent().getListInfo().rawName;
                    qdDimArg.subCompClass = nodes.get(0).getParent().getListInfo().rawName;
                    qdDimArg.attrName=nodes.get(0).getListInfo().rawName;
                }
                // Its result comes back through onEventMainThread(GetHandleAndQdDimResult), which
                // dismisses the busy indicator started here.
                startJobWithBusyIndicator(new HandleAndQdDimJob(arg), "请稍候...");
            }
        }
    }

    /**
     * Turns each returned handle into a ConsumptionRefModel with the event's floor and class and
     * the handle's own subclass. For type "3" the models go straight to the quantity query. Other
     * types need at least one calculation item: exactly one is taken as qdDim automatically, and
     * several open a picker dialog first. A failed call, or a missing result or handle list, shows
     * a generic failure toast.
     */
    public void onEventMainThread(ConsumptionEntity.GetHandleAndQdDimResult event)
    {
        ((MyLubanBaseActivity) getActivity()).dismissBusyIndicator();
        if(event.isSucc&& event.compHandleResult!=null&& event.compHandleResult.handleList!=null) {
            if (projInfo.projType.equals("3")) {
                List<ConsumptionRefModel> list = new ArrayList<>();
                for (CompBasicInfo cb : event.compHandleResult.handleList) {
                    ConsumptionRefModel refModel = new ConsumptionRefModel();
                    refModel.floor = event.floor;
                    refModel.compclass = event.compClass;
                    refModel.subclass = cb.subClass;
                    refModel.handle = cb.handle;
                    list.add(refModel);
                }
                queryConsumptionQuantity(list);
            }else {
                if(event.qdDimList==null||event.qdDimList.isEmpty()){
                    Toast.makeText(getActivity(), "所选构件无计算项目，不支持录入消耗量", Toast.LENGTH_SHORT).show();
                }else{
                    List<ConsumptionRefModel> list = new ArrayList<>();
                    for (CompBasicInfo cb : event.compHandleResult.handleList) {
                        ConsumptionRefModel refModel = new ConsumptionRefModel();
                        refModel.floor = event.floor;
                        refModel.compclass = event.compClass;
                        refModel.subclass = cb.subClass;
                        refModel.handle = cb.handle;
                        list.add(refModel);
                    }
                    // qdDim must be set before queryConsumptionQuantity runs, because project type
                    // "1" reads its fields there. The dialog path sets it by preselecting the
                    // first entry.
                    if(event.qdDimList.size()==1){
                        qdDim=event.qdDimList.get(0);
                        queryConsumptionQuantity(list);
                    }else{
                        showQdDimDialog(event.qdDimList,list);
                    }
                }
            }
        }else{
            Toast.makeText(getActivity(), "请求失败",Toast.LENGTH_SHORT).show();
        }
    }

    //查询消耗量
    private void queryConsumptionQuantity(List<ConsumptionRefModel> list){
        // Asks for the total quantity of the chosen components. Its result handler opens the
        // consumption screen only when the total is above zero.
        GetConsumptionQuantityArg arg = new GetConsumptionQuantityArg();
        arg.ppId = projInfo.ppid;
        // One reference model gives relate type 3 and two or more give 2. For example, a single
        // handle returned gives 3.
        arg.relateType = (list.size() == 1) ? 3 : 2;
        arg.consumptionRefModelList = (ArrayList<ConsumptionEntity.ConsumptionRefModel>) list;
        // Only project type "1" sends the chosen calculation item, so qdDim must be non-null here
        // for that type. The cast below holds because both callers build the list as an ArrayList.
        if(projInfo.projType.equals("1")){
            arg.formBak = qdDim.formBak;
            arg.projQdDimKey=qdDim.projQdDimKey;
        }
        startJobWithBusyIndicator(new GetConsumptionQuantityJob(arg), "请稍候...");
    }


    /**
     * A positive total opens the add or edit screen with the same reference models carried in the
     * event's argument. A zero or negative total shows a type-specific rejection message. Errors
     * the base layer has not already handled are shown as a toast.
     */
    public void onEventMainThread(ConsumptionEntity.GetConsumptionQuantityResult event)
    {
        ((MyLubanBaseActivity) getActivity()).dismissBusyIndicator();
        if(event.isSucc){
            if(event.number.doubleValue()>0.0){
                startConsumptionActivity(event.arg.consumptionRefModelList);
            }else{
                if(projInfo.projType.equals("3")){
                    Toast.makeText(getActivity(), "所选构件模型未做净重计算，请重新选择",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(), "所选构件模型工程量为0，请重新选择",Toast.LENGTH_SHORT).show();
                }
            }
        } else if (!event.isExceptionHandled)
        {
            Toast.makeText(getActivity(), event.getErrMsg(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the calculation items with a check mark on the chosen one. Tapping a row moves the
     * check and updates qdDim, and confirming runs the quantity query with whatever qdDim holds at
     * that moment.
     */
    private void showQdDimDialog(final ArrayList<ConsumptionEntity.QdDim> qdDims,final List<ConsumptionEntity.ConsumptionRefModel> list){
        View view= LayoutInflater.from(getActivity()).inflate(R.layout.list_qddim, null);
        ListView listView=(ListView)view.findViewById(R.id.lv_qddim);
        // The first item is preselected and assigned so that pressing confirm without tapping a
        // row still sends a valid item.
        qdDims.get(0).isSelected=true;
        qdDim=qdDims.get(0);
        final SimpleAdapter<ConsumptionEntity.QdDim> adapter=new SimpleAdapter<ConsumptionEntity.QdDim>(getActivity(),R.layout.listitem_qddim,qdDims) {
            @Override
            protected void convert(AdapterHelper helper, ConsumptionEntity.QdDim item) {
                helper.setText(R.id.tv_qddim_name,item.formBak)
                .setVisible(R.id.iv_qddim_check,item.isSelected);
            }
        };
        listView.setAdapter(adapter);
        // With more than three items the list is capped at 168 dp tall with 12 dp side margins, so
        // the dialog scrolls instead of growing. Three or fewer keep the layout's own size.
        if(qdDims.size()>3){
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,DensityUtil.dp2px(getActivity(),168));
            lp.setMargins(DensityUtil.dp2px(getActivity(),12),0,DensityUtil.dp2px(getActivity(),12),0);
            listView.setLayoutParams(lp);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("请选择计算项目")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        queryConsumptionQuantity(list);
                    }
                })
                .setNegativeButton("取消",null)
                .show();
        // Clears every item's flag before setting the tapped one, so only one check mark is shown,
        // then refreshes the rows and records the choice in qdDim.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for(ConsumptionEntity.QdDim qdDim1:qdDims){
                    qdDim1.isSelected=false;
                }
                qdDims.get(position).isSelected=true;
                adapter.notifyDataSetChanged();
                qdDim=qdDims.get(position);
            }
        });
    }

    /**
     * Sends the reference models, a fixed relation type of 2, the relation id read from the
     * launching intent, and the chosen calculation item, which may be null for project type "3".
     */
    private void startConsumptionActivity(List<ConsumptionRefModel> list){
        Intent intent;
        if(addMode){
            intent = new Intent(getActivity(), AddConsumptionActivity.class);
        }else{
            intent = new Intent(getActivity(), ConsumptionEditActivity.class);
        }
        // CLEAR_TOP brings an existing instance of the target activity forward and closes the
        // activities above it, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("AddConsumptionActivity.consumptionRefModel", (Serializable) list);
        intent.putExtra("AddConsumptionActivity.relationType", 2);
        intent.putExtra("ChooseCompTypeActivity.consumptionValue",consumptionValue);
        intent.putExtra("AddConsumptionActivity.qdDim",qdDim);
        getActivity().startActivity(intent);
    }

    @Override
    protected boolean shouldRegisterEventBus()
    {
        return true;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // initViews must run first: initListAndButtons uses pullToRefreshList, selectedCountText
        // and multiSelButton, which initViews looks up.
        View view = inflater.inflate(R.layout.fragment_search_comp, container, false);
        initViews(view);
        initListAndButtons(view);
        return view;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The first load starts only after the pull header has finished initialising.
        // setRefreshing then runs onPullDownToRefresh, which calls refreshCompList.
        pullToRefreshList.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener()
        {
            @Override
            public void onFinish()
            {
                pullToRefreshList.setRefreshing();
            }
        });
        
    }
    
    private void initViews(View view)
    {
        // Project context comes from the host activity's intent. A missing id or type falls back
        // to -1, and the id is narrowed to int wherever a request needs ppid.
        projectId = getActivity().getIntent().getLongExtra("com.luban.ProjNavigationActivity.id", -1L);
        projType = getActivity().getIntent().getIntExtra("com.luban.ProjNavigationActivity.type", -1);
        subType = getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity.subtype");
        deptId=getActivity().getIntent().getStringExtra("hey_deptid");
        modelUuid = getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid");
        projName=getActivity().getIntent().getStringExtra("com.luban.ProjNavigationActivity.projname");
        deptName=getActivity().getIntent().getStringExtra("proj_deptname");
        isRelation=getActivity().getIntent().getBooleanExtra("CompSearchActivity.isRelation", false);
        consumptionValue=getActivity().getIntent().getStringExtra("ChooseCompTypeActivity.consumptionValue");
        // searchArg holds the project id for later requests. Its convert() output is passed to the
        // location screen.
        searchArg = new CompSearchEvent.SearchFloorArg();
        searchArg.ppid = (int) projectId;

        // projInfo.projType is the string form of projType, so a missing type becomes "-1". The
        // type checks elsewhere compare this string with "1", "3" and "4".
        projInfo = new CreateCollaborationEvent.ProjInfo(deptId, searchArg.ppid,
                String.valueOf(projType), projName, deptName, subType, modelUuid);
        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.pulltorefresh_list);
        
        // 底部空白
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer_item, null);
        // Adds a blank footer below the last row. Its touch listener consumes all touches, so taps
        // in the blank area have no effect.
        pullToRefreshList.getRefreshableView().addFooterView(footer);
        footer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Eat all the event
                return true;
            }
        });
        
        // The count text is shown only in checkable mode when needCount is true. coverView blocks
        // touches while the tool buttons animate.
        selectedCountText = (TextView) view.findViewById(R.id.comp_selected_count_text);
        coverView = view.findViewById(R.id.search_cover);
        multiSelButton = (CircleBtn) view.findViewById(R.id.ib_mulSel);
    }
    
    private void initListAndButtons(final View rootView)
    {
        // Builds the tree adapter over nodeList and wires the pull-to-refresh, node-click and
        // node-check listeners, plus the six tool buttons: multi-select, cancel, status,
        // attributes, consumption, check-all and model.
        selectedNodes = new ArrayList<>();
        rawNodes = new ArrayList<>();
        // Only the adapter's constructor and listener setup sit in the try. If
        // IllegalAccessException is thrown, the trace is printed and the list stays without its
        // handlers.
        try
        {
            nodeList = new ArrayList<ListItem>();
            // The adapter reads nodeList directly, which is why the CompListRes handler refills
            // this same list instead of replacing it.
            adapter = new CheckableTreeAdapter<>(pullToRefreshList.getRefreshableView(), getActivity(),
                nodeList, 0, 1,isRelation,projType);
            pullToRefreshList.setAdapter(adapter);
            pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
            {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
                {
                    // Disabling the ListView blocks taps while loading and also serves as a busy
                    // flag: refreshIfEnabled refuses to reload while it is disabled, and the list
                    // is enabled again in the CompListRes handler.
                    pullToRefreshList.getRefreshableView().setEnabled(false);//禁止ListView的响应
                    refreshCompList();
                }
                
                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
                {

                }
            });
            adapter.setOnNodeClickListener(new TreeAdapter.OnNodeClickListener()
            {
                @Override
                public void onClick(TreeNode node, int currentLevel, int position)
                {
                   //只处理没有子节点的节点
                    if(node.getChildren().isEmpty()){
                        if (adapter.isCheckable()) {
                            if (node.getListInfo().type == 4) {
                                // select is true when the node is currently unchecked (1) or
                                // partial (3), meaning this toggle will check it. For example, a
                                // node in state 1 with num 40 adds 40 to selectedCount.
                                boolean select = node.getType()
                                    == 1 || node.getType()
                                    == 3;
                                if (select) {
                                    // The limit is checked before the count changes. For example,
                                    // selectedCount 9800 plus a node with num 300 gives 10100,
                                    // which is over 10000, so the tap is refused and nothing is
                                    // toggled.
                                    if (needCount && (selectedCount + node.getListInfo().num) > 10000) {
                                        ((LubanActivity) getActivity()).showToast(String.format("选择的构件数过多，不能超过%d！", 10000));
                                        return;
                                    }
                                    selectedCount = selectedCount + node.getListInfo().num;
                                } else {
                                    selectedCount = selectedCount - node.getListInfo().num;
                                }
                                selectedCountText.setText(String.format("共选中%d个构件", selectedCount));
                                toggleNode(node);
                                loadingSubtree = false;
                            } else if (node.getListInfo().type == 3) {
                                node.setExpanded(true);
                                expandedNode = node;
                                loadingSubtree = true;
                                // The children are inserted right after the tapped row. For
                                // example, a tap at position 7 inserts them starting at 8.
                                insertPosition = position + 1;
                                loadSubNodes();
                            }
                        } else {
                            if (node.getListInfo().type == 3) {
                                node.setExpanded(true);
                                expandedNode = node;
                                loadingSubtree = true;
                                insertPosition = position + 1;
                                loadSubNodes();
                            } else if (node.getListInfo().type == 4) {
                                // In relation mode the component's subclass must pass
                                // isNodeSelectable before the location screen opens, the same rule
                                // addConsumption uses.
                                if(isRelation){
                                    if(!isNodeSelectable(node.getParent())){
                                        Toast.makeText(getActivity(),"所选"+node.getParent().getLabel()+"不支持添加消耗量，请重新选择", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                                loadingSubtree = false;
                                CompLocationActivity.StartupParam param = new CompLocationActivity.StartupParam();
                                param.projInfo=new CreateCollaborationEvent.ProjInfo();
                                param.projInfo.ppid=searchArg.ppid;
                                param.projInfo.projType=String.valueOf(projType);
                                param.projInfo.projName=projName;
                                param.projInfo.deptId=deptId;
                                param.projInfo.deptName=deptName;
                                param.projInfo.subType=subType;
                                param.projInfo.modelUuid=modelUuid;
                                param.aliasName = node.getListInfo().floor;
                                param.floor=node.getListInfo().floorRaw;
                                // fromCache is set only when the node has a grandparent whose
                                // count is exactly 1. A null parent or grandparent gives false
                                // instead of throwing.
                                param.fromCache = (node.getParent() != null) && (node.getParent().getParent() != null)
                                    && (node.getParent().getParent().getListInfo().num == 1);
                                param.compSubclasses = new ArrayList<>();
                                // The component is passed as (name, subclass label, class raw
                                // name). The subclass is given by its display label here, while
                                // other builders use raw names.
                                param.compSubclasses.add(new CompnameSubcompclass(node.getLabel(), node.getParent().getLabel(),
                                    node.getParent().getParent().getListInfo().rawName));
                                param.compParam = searchArg.convert();
                                param.subType = subType;
                                param.modelFileUuid = modelUuid;
                                param.ducId = getActivity().getIntent().getIntExtra("proj_ducid", 12);
                                Intent intent = new Intent(getActivity(), CompLocationActivity.class);
                                intent.putExtra("startup_param", param);
                                intent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid",12));
                                intent.putExtra("isRelation", isRelation);
                                intent.putExtra("consumptionId",consumptionValue);
                                intent.putExtra("addOrEdit",addMode);
                                //构件定位
                                CompLocationActivity.launch((MyLubanBaseActivity) getActivity(), searchArg.ppid, intent);
                                
                            }
                        }
                    }

                }
            });

            // Handles check-box toggles. In relation mode it enforces a single selection context
            // and does not maintain the count. Otherwise it applies the same 10000 limit and count
            // bookkeeping as a leaf tap.
            adapter.setOnNodeClickListener(new CheckableTreeAdapter.OnNodeCheckListener() {
                @Override
                public void onNodeCheck(TreeNode node) {
                    if (isRelation) {
                        // For project type "1" only one node may be checked at a time: every other
                        // checked or partial node is reset to unchecked before the toggle.
                        if (projInfo.projType.equals("1")) {
                            List<TreeNode> allNodes = adapter.getNodes();
                            for (TreeNode n : allNodes) {
                                if (!n.equals(node) && (n.getType() == 0 || n.getType() == 3)) {
                                    n.setType(1);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            if (null != lastSelected) {
                                // For other types, checks may add up within one floor, class and
                                // subclass. As soon as a node outside that path is checked, every
                                // checked or partial node is cleared first. isSameComponent
                                // returns false for any node that is not kind 4.
                                if (!isSameComponent(lastSelected, node)) {
                                    List<TreeNode> allNodes = adapter.getNodes();
                                    for (TreeNode n : allNodes) {
                                        if (n.getType() == 0 || n.getType() == 3) {
                                            n.setType(1);
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        toggleNode(node);
                        lastSelected = node;
                    } else {
                        // Same arithmetic as the leaf tap. Unchecking subtracts the node's num,
                        // and a missing count was stored as -1, which then adds 1.
                        boolean select = node.getType()
                                == 1 || node.getType()
                                == 3;
                        if (select) {
                            if (needCount && (selectedCount + node.getListInfo().num) > 10000) {
                                ((LubanActivity) getActivity()).showToast(String.format("选择的构件数过多，不能超过%d！", 10000));
                                return;
                            }
                            selectedCount = selectedCount + node.getListInfo().num;
                        } else {
                            selectedCount = selectedCount - node.getListInfo().num;
                        }
                        selectedCountText.setText(String.format("共选中%d个构件", selectedCount));
                        toggleNode(node);
                    }
                }
            });
            
            // Enters checkable mode: shows the count text only when counting is on, turns on check
            // boxes, swaps the multi-select button for the close button and slides the tool
            // buttons out.
            rootView.findViewById(R.id.ib_mulSel).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectedCountText.setVisibility(needCount ? View.VISIBLE : View.GONE);
                    adapter.setCheckable(true);
                    adapter.notifyDataSetChanged();
                    
                    rootView.findViewById(R.id.ib_close).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.ib_mulSel).setVisibility(View.INVISIBLE);
                    animateButtons(rootView, true, 340);
                }
            });
            
            // 取消选择
            rootView.findViewById(R.id.ib_close).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clearSelection();
                }
            });
            
            // 状态
            rootView.findViewById(R.id.ib_compStatus).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Checked before the selection is read. With needCount false the limit never
                    // applies.
                    if (needCount && selectedCount > 10000)
                    {
                        ((LubanActivity) getActivity()).showToast(String.format("选择的构件数过多，不能超过%d！",
                            10000));
                        return;
                    }
                    // The shared selectedNodes field is refreshed here, because
                    // buildCompnameParam, buildConsumptionArg and startSingleCompHandle all read
                    // it.
                    selectedNodes = getSelectedNodes();
                    if (selectedNodes.isEmpty()) {
                        Toast.makeText(getActivity(), "当前没有选择构件", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    queryType = 1;
                    CompnameResultParam param = buildCompnameParam();
                    // 开始查询构件状态
                    queryType = 1;
                    // A count of 1 goes through a handle lookup to show one component. A count
                    // above 1, or more than one topmost selected node when the count is zero or
                    // not kept, opens the multi-component status view. A single selected node with
                    // count zero or less also resolves its handle, via startSingleCompHandle, with
                    // queryType already set to 1.
                    if (selectedCount == 1) {
                        startCompLocationQuery(param, null);//查询单个构件状态
                    }
                    else if (selectedCount > 1) {
                        startCompInformationWithFloor(param, false, null, "");
                    }
                    else if (selectedNodes.size() > 1)
                    {
                        startCompInformationWithFloor(param, false, null, "");
                    } else
                    {
                        // 查询单个构件状态
                        startSingleCompHandle(param);
                    }
                }
            });
            
            // 属性
            rootView.findViewById(R.id.ib_compAttr).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (needCount && selectedCount > 10000)
                    {
                        ((LubanActivity) getActivity()).showToast(String.format("选择的构件数过多，不能超过%d！",
                            10000));
                        return;
                    }
                    selectedNodes = getSelectedNodes();
                    if (selectedNodes.isEmpty()) {
                        Toast.makeText(getActivity(), "当前没有选择构件", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    queryType = 0;
                    CompnameResultParam param = buildCompnameParam();
                    // Same routing as status but with queryType 0. One component goes through
                    // startCompLocationByCache and a handle lookup, and several open the attribute
                    // view directly.
                    if (selectedCount == 1) {
                        startCompLocationByCache(param, null);
                    }
                    else if (selectedCount > 1) {
                        startCompInformation(param, null, false, "");
                    }
                    else if (selectedNodes.size() > 1) {
                        startCompInformation(param, null, false, "");
                    } else {
                        startSingleCompHandle(param);
                    }
                }
            });
            
            // 消耗量
            rootView.findViewById(R.id.ib_compConsumption).findViewById(R.id.ibtn_self)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                    // Consumption needs a non-empty selection on a single floor. countFloors over
                    // topmost selected nodes must be 1, so for example nodes from two floors are
                    // refused.
                    selectedNodes = getSelectedNodes();
                    if (selectedNodes.isEmpty()) {
                        ((LubanActivity) getActivity()).showToast("当前没有选择构件");
                    } else if (countFloors(selectedNodes) > 1) {
                        ((LubanActivity) getActivity()).showToast("不支持跨楼层查看消耗量");
                    } else {
                        queryType = 2;
                        boolean invalid = needCount && (selectedCount > 10000);
                        if (invalid) {
                            ((LubanActivity) getActivity()).showToast(String.format("选择的构件数过多，不能超过%d！",
                                                                                    10000));
                        } else {
                            // detailArg is null only when nothing is selected, which the earlier
                            // empty check already rules out. The routing below mirrors the status
                            // and attribute buttons, with queryType 2.
                            SearchCompRequestArg detailArg = buildConsumptionArg();
                            if (detailArg == null) {
                                Toast.makeText(getActivity(), "请至少选择一个构件", Toast.LENGTH_SHORT).show();
                            } else {
                                CompnameResultParam param = buildCompnameParam();
                                if (selectedCount == 1) {
                                    startConsumptionQuery(param, null);
                                } else if (selectedCount > 1) {
                                    startMultiCompInformation(param, detailArg, null, false, "");
                                } else if (selectedNodes.size() > 1) {
                                    startMultiCompInformation(param, detailArg, null, false, "");
                                } else {
                                    startSingleCompHandle(param);
                                }
                            }
                        }
                    }
                        }
                    });
            
            // 全选
            rootView.findViewById(R.id.ib_checkALL).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // Flips between check-all and uncheck-all. The icon and colour swap to offer
                    // the opposite action next time, and setAllSelected also updates allChecked.
                    if (allChecked) {
                        ((CircleBtn) rootView.findViewById(R.id.ib_checkALL)).setColors(R.drawable.cbtn_comp_check_all,
                            getActivity().getResources().getColor(R.color.cir_btn_color1));
                        setAllSelected(false);
                        allChecked = false;
                    } else {
                        ((CircleBtn) rootView.findViewById(R.id.ib_checkALL)).setColors(
                            R.drawable.cbtn_comp_uncheck_all,
                            getActivity().getResources().getColor(R.color.cir_btn_color2));
                        setAllSelected(true);
                        allChecked = true;
                    }

                }
            });
            
            rootView.findViewById(R.id.ib_compModel).findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)//查看模型
                {
                    if (needCount && selectedCount > 10000)
                    {
                        ((LubanActivity) getActivity()).showToast(String.format("选择的构件数过多，不能超过%d！",
                            10000));
                        return;
                    }
                    List<TreeNode> selectedNodes = getSelectedNodes();
                    if (selectedNodes.isEmpty()) {
                        ((LubanActivity) getActivity()).showToast("请选择构件！");
                    } else
                    {
                        // Compares each node's floor with the previous one's. For example, floors
                        // A, A, B fail on the third node. An empty floor name is treated as not
                        // yet seen.
                        boolean sameFloor = true;
                        String floor = "";
                        for (TreeNode n : selectedNodes) {
                            if (!floor.equals("") && !floor.equals(n.getListInfo().floor)) {
                                sameFloor = false;
                                break;
                            }
                            floor = n.getListInfo().floor;
                        }
                        if (!sameFloor) {
                            ((LubanActivity) getActivity()).showToast("只能查看相同楼层下模型");
                            return;
                        }
                        if (!selectedNodes.isEmpty())
                        {
                            CompLocationActivity.StartupParam param = new CompLocationActivity.StartupParam();
                            param.projInfo=new CreateCollaborationEvent.ProjInfo();
                            param.projInfo.ppid=searchArg.ppid;
                            param.projInfo.projType=String.valueOf(projType);
                            param.projInfo.projName=projName;
                            param.projInfo.deptId=deptId;
                            param.projInfo.deptName=deptName;
                            param.projInfo.subType=subType;
                            param.projInfo.modelUuid=modelUuid;
                            param.aliasName = selectedNodes.get(0).getListInfo().floor;
                            param.floor=selectedNodes.get(0).getListInfo().floorRaw;
                            param.compSubclasses = new ArrayList<>();
                            // A single whole-floor selection lets the location screen load from
                            // cache with no component list. Otherwise each selection is described
                            // at its own depth, leaving the finer positions null.
                            if (selectedNodes.size() == 1 && selectedNodes.get(0).getListInfo().type == 0) {
                                param.fromCache = true;
                            } else {
                                param.fromCache = false;
                                for (TreeNode node : selectedNodes) {
                                    if (node.getListInfo().type == 2) {
                                        param.compSubclasses.add(new CompnameSubcompclass(null, null,
                                                                                          node.getListInfo().rawName));
                                    } else if (node.getListInfo().type == 3) {
                                        param.compSubclasses.add(new CompnameSubcompclass(null, node.getListInfo().rawName,
                                                                                          node.getParent().getListInfo().rawName));
                                    } else if (node.getListInfo().type == 4) {
                                        param.compSubclasses.add(new CompnameSubcompclass(node.getListInfo().rawName,
                                                                                          node.getParent().getListInfo().rawName,
                                                                                          node.getParent().getParent().getListInfo().rawName));
                                    }
                                }
                            }
                            param.compParam = searchArg.convert();
                            param.subType = subType;
                            param.modelFileUuid = modelUuid;
                            param.ducId = getActivity().getIntent().getIntExtra("proj_ducid", 12);
                            final Intent intent = new Intent(getActivity(), CompLocationActivity.class);
                            intent.putExtra("startup_param", param);
                            intent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid",12));

                            CompLocationActivity.launch((MyLubanBaseActivity) getActivity(), searchArg.ppid, intent);

                        }

                    }
                }
            });
            
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        // Hidden until a successful load shows rows. The CompListRes handler makes it visible.
        multiSelButton.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Reloads the whole hierarchy, with counts only when needCount is set. The result is handled
     * as a full reload because loadingSubtree and pendingHandleQuery are false on this path.
     */
    private void refreshCompList()
    {
        allChecked = false;
        final GetCompListEvent.ComponentHierarchyParam param = new GetCompListEvent.ComponentHierarchyParam();
        param.ppid = (int) projectId;
        param.needCount = needCount;
        startJob(new GetCompListJob(param, null, null));
    }

    /**
     * Fetches the components under expandedNode, filtered by its parent's raw name as class, its
     * own raw name as subclass, and its floor name. The list is disabled until the result or a
     * cancel.
     */
    private void loadSubNodes() {
        pullToRefreshList.getRefreshableView().setEnabled(false);
        final GetCompListEvent.ComponentHierarchyParam param = new GetCompListEvent.ComponentHierarchyParam();
        param.ppid = (int) projectId;
        param.compClass = expandedNode.getParent() != null && expandedNode.getParent().getListInfo() != null ?
                          expandedNode.getParent().getListInfo().rawName : null;
        param.subClass = expandedNode.getListInfo() != null ? expandedNode.getListInfo().rawName : null;
        param.floor = expandedNode.getListInfo() != null ? expandedNode.getListInfo().floor : null;
        param.needCount = needCount;
        // Cancelling the busy dialog clears loadingSubtree and re-enables the list. Without it the
        // list would stay disabled and refreshIfEnabled would keep refusing to reload.
        startJobWithBusyIndicator(new GetCompListJob(param, null, null), "正在加载", new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loadingSubtree = false;
                pullToRefreshList.getRefreshableView().setEnabled(true);
            }
        });
    }
    
    /**
     * Builds the consumption request from the topmost selected nodes and returns null when nothing
     * is selected. If the first node is a whole floor, the request covers all of that floor and
     * sends no component list. Otherwise each node is described at its level (class, subclass or
     * name), with empty strings where an ancestor is missing.
     */
    protected SearchCompRequestArg buildConsumptionArg()
    {
        selectedNodes = getSelectedNodes();
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return null;
        }
        SearchCompRequestArg searchCompRequestArg = new SearchCompRequestArg();
        searchCompRequestArg.ppid = (int) projectId;
        // Only the first selected node decides allFloor and supplies the floor, so callers first
        // make sure the selection lies on one floor.
        searchCompRequestArg.allFloor = selectedNodes.get(0).getListInfo().type == 0;
        if (!searchCompRequestArg.allFloor) {
            List<SearchCompParam> compParamList = new ArrayList<>();
            for (TreeNode node : selectedNodes) {
                if (node.getListInfo().type == 2) {
                    String name = node.getListInfo() == null ? "" : node.getListInfo().rawName;//构件类型名称
                    compParamList.add(new SearchCompParam(null, null, name));
                } else if (node.getListInfo().type == 3) {
                    String name1 = node.getListInfo() == null ? "" : node.getListInfo().rawName;//构件子类型名称
                    String name2 = node.getParent() == null?"":(node.getParent().getListInfo() == null ? "" : node.getParent().getListInfo().rawName);//构件类型名称
                    compParamList.add(new SearchCompParam(null, name1, name2));
                } else if (node.getListInfo().type == 4) {
                    String name1 = node.getListInfo() == null ? "" : node.getListInfo().rawName;//构件名称
                    String name2 = node.getParent() == null?"":(node.getParent().getListInfo() == null ? "" : node.getParent().getListInfo().rawName);//构件子类型名称
                    String name3 = (node.getParent() == null)?"":(node.getParent().getParent() == null?"":(node.getParent().getParent().getListInfo() == null ? "" : node.getParent().getParent().getListInfo().rawName));//构件类型名称
                    compParamList.add(new SearchCompParam(name1, name2, name3));
                }
            }
            searchCompRequestArg.compParam = compParamList;
        }
        searchCompRequestArg.floor = selectedNodes.get(0).getListInfo() == null ? "" : selectedNodes.get(0).getListInfo().floor;
        return searchCompRequestArg;
    }
    
    /**
     * Returns null for an empty selection. Otherwise it describes each floor in compsByFloor:
     * either as a whole floor or as a list of (name, subclass, class) triples at each node's
     * depth, with nulls for the levels above the node.
     */
    protected CompnameResultParam buildCompnameParam()
    {
        if (selectedNodes.isEmpty())
        {
            return null;
        }
        // Must run before the loop, because compsByFloor is rebuilt from selectedNodes on each
        // call.
        rebuildFloorMap();//构件按照楼层分别存放在Map<String, List<TreeNode>>中
        CompnameResultParam param = new CompnameResultParam();
        param.ppid = searchArg.ppid;
        param.projType = projType;
        //使用rebuildFloorMap中得到的compsByFloor构建参数信息
        param.floorCompnames = new ArrayList<Common.FloorCompname>();
        for (String floor : compsByFloor.keySet())
        {
            // A group holding just one kind-0 node is sent as a whole floor. rebuildFloorMap
            // guarantees such a group has that node alone.
            if (compsByFloor.get(floor).size() == 1 && compsByFloor.get(floor).get(0).getListInfo().type == 0)
            {
                FloorCompname floorCompname = new FloorCompname();
                floorCompname.allFloor = true;
                floorCompname.floor = floor;
                floorCompname.compNames = new ArrayList<Common.CompnameSubcompclass>();
                FloorCompname fllFloorCompname = floorCompname;
                String compClass = "";
                if (!compsByFloor.get(floor).get(0).getChildren().isEmpty())
                {
                    if (!compsByFloor.get(floor).get(0).getChildren().get(0).getChildren().isEmpty())
                    {
                        compClass = compsByFloor.get(floor).get(0).getChildren().get(0).getChildren().get(0).getListInfo().rawName;
                    }
                }
                // With a count of exactly 1, the whole-floor entry also carries one triple whose
                // second position is the raw name of the floor's first grandchild. The later
                // single-component screens read compNames.get(0) and depend on it.
                if (selectedCount == 1)
                    fllFloorCompname.compNames.add(new CompnameSubcompclass(null, compClass, null));
                floorCompname = fllFloorCompname;
                param.floorCompnames.add(floorCompname);
            } else
            {
                FloorCompname floorCompname = new FloorCompname();
                floorCompname.allFloor = false;
                floorCompname.floor = floor;
                List<CompnameSubcompclass> list = new ArrayList<>();
                for (TreeNode n : compsByFloor.get(floor)) {
                    CompnameSubcompclass compnameSubcompclass;
                    // Maps node kind to triple positions: 4 fills all three from itself, its
                    // parent and its grandparent; 3 fills subclass and class; 2 fills class only.
                    // Any other kind gives an all-null triple.
                    switch (n.getListInfo().type) {
                        case 4:
                            compnameSubcompclass =
                                new CompnameSubcompclass(n.getListInfo().rawName, n.getParent().getListInfo().rawName,
                                                         (n.getParent() == null || n.getParent().getParent() == null ?
                                                          null : n.getParent().getParent().getListInfo().rawName));
                            break;
                        case 2:
                            compnameSubcompclass = new CompnameSubcompclass(null, null, n.getListInfo().rawName);
                            break;
                        case 3:
                            compnameSubcompclass = new CompnameSubcompclass(null, n.getListInfo().rawName, n.getParent().getListInfo().rawName);
                            break;
                        default:
                            compnameSubcompclass = new CompnameSubcompclass(null, null, null);
                    }
                    list.add(compnameSubcompclass);
                }
                floorCompname.compNames = list;
                param.floorCompnames.add(floorCompname);
            }
        }
        return param;
    }
    
    //以楼层作为键值对一个key，所有选中的构件组成此key的值存放在列表中，并且如果所选的构件中有整个楼层节点，则只保存整个楼层节点
    //不同楼层的key-value串联起来，完整的描述了用户的选择
    private Map<String, List<TreeNode>> compsByFloor = new HashMap<>();
    
    /**
     * Groups selectedNodes by floor name. Any group that contains a whole-floor node is then
     * reduced to that node alone, because the floor already covers its other members.
     */
    protected void rebuildFloorMap()
    {
        compsByFloor.clear();
        for (TreeNode n : selectedNodes)
        {
            if (compsByFloor.containsKey(n.getListInfo().floor))
            {
                
                compsByFloor.get(n.getListInfo().floor).add(n);
                
            } else
            {
                List<TreeNode> l = new ArrayList<>();
                l.add(n);
                compsByFloor.put(n.getListInfo().floor, l);
            }
        }
        for (String m : compsByFloor.keySet())
        {
            for (TreeNode n : compsByFloor.get(m))
            {
                if (n.getListInfo().type == 0)
                {
                    compsByFloor.get(m).clear();
                    compsByFloor.get(m).add(n);
                    
                    // The group is cleared and refilled while it is being iterated. Stopping right
                    // after avoids a ConcurrentModificationException on the next step, and one
                    // whole-floor node per group is enough.
                    break;
                }
            }
        }
    }
    
    /**
     * Opens the information activity on fragment index 0 with the project, the selection parameter
     * and the consumption request. When singleNode is true, it also passes a CompInfo built from
     * the first floor entry's first triple and the resolved handle.
     */
    protected void startCompInformation(CompnameResultParam param, String handle, boolean singleNode, String floorAlias)
    {
        Integer ppid = searchArg.ppid;
        Intent intent = new Intent(getActivity(), CompInformationActivity.class);
        intent.putExtra("com.luban.singlecomp", singleNode);
        intent.putExtra("com.luban.select.fragment", 0);//fragment索引，初始状态选择哪一个fragment
        intent.putExtra("projinfo", projInfo);
        intent.putExtra("com.luban.subtype", subType);//projInfo中的字段
        intent.putExtra("com.luban.state.param", param);//压入选择的节点
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelUuid);
        intent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid",12));
        intent.putExtra("com.luban.entertype", 0);
        if (singleNode)
        {
            CompInfo compInfo = new CompInfo();
            compInfo.floor = param.floorCompnames.get(0).floor;
            compInfo.guid = handle;
            compInfo.compName =
                param.floorCompnames.get(0).compNames != null
                    && !param.floorCompnames.get(0).compNames.isEmpty() ? param.floorCompnames.get(0).compNames.get(0).compname
                    : null;
            compInfo.smallCatalog =
                param.floorCompnames.get(0).compNames != null
                    && !param.floorCompnames.get(0).compNames.isEmpty() ? param.floorCompnames.get(0).compNames.get(0).subcompclass
                    : null;
            intent.putExtra("compinfo", compInfo);
            intent.putExtra("floorAlias", floorAlias);
        }
        // buildConsumptionArg and getSelectedNodes read the current tree again, so the flags here
        // reflect the selection at launch time.
        intent.putExtra("com.luban.consumption.param", buildConsumptionArg());
        intent.putExtra("CompInformationActivity.isMultiFloor", countFloors(getSelectedNodes()) > 1);
        getActivity().startActivity(intent);
    }

    /**
     * Like startCompInformation but opens fragment index 5 and takes an already built consumption
     * request. In single mode it expects the first floor entry to have at least one triple
     * whenever its list is non-null.
     */
    protected void startMultiCompInformation(CompnameResultParam param, SearchCompRequestArg detailArg,
        String handle, boolean singleNode, String floorAlias)
    {
        Integer ppid = searchArg.ppid;
        Intent intent = new Intent(getActivity(), CompInformationActivity.class);
        intent.putExtra("com.luban.singlecomp", singleNode);
        intent.putExtra("com.luban.select.fragment", 5);
        intent.putExtra("projinfo", projInfo);
        intent.putExtra("com.luban.subtype", subType);
        intent.putExtra("com.luban.state.param", param);
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelUuid);
        intent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid",12));
        intent.putExtra("com.luban.entertype", 0);
        if (singleNode)
        {
            CompInfo compInfo = new CompInfo();
            compInfo.floor = param.floorCompnames.get(0).floor;
            compInfo.guid = handle;
            compInfo.compName =
                param.floorCompnames.get(0).compNames != null ? param.floorCompnames.get(0).compNames.get(0).compname : null;
            compInfo.smallCatalog =
                param.floorCompnames.get(0).compNames != null ? param.floorCompnames.get(0).compNames.get(0).subcompclass : null;
            intent.putExtra("compinfo", compInfo);
            intent.putExtra("floorAlias", floorAlias);
        }
        intent.putExtra("com.luban.consumption.param", detailArg);
        getActivity().startActivity(intent);
    }
    
    /**
     * Every GetCompListJob result lands here, and the flags pick the case. pendingHandleQuery
     * means a component name was fetched to finish a handle lookup. Otherwise loadingSubtree false
     * means a full reload that replaces the tree and resets the count, and true means the children
     * of expandedNode are appended.
     */
    public void onEventMainThread(GetCompListEvent.CompListRes event)
    {
        pullToRefreshList.onRefreshComplete();
        pullToRefreshList.getRefreshableView().setEnabled(true);
        // Dismisses whichever busy indicator started the request. Pull-to-refresh itself shows
        // none, so the check avoids dismissing a missing one.
        if (((LubanActivity) getActivity()).getBusyIndicator() != null)
            ((LubanActivity) getActivity()).getBusyIndicator().dismiss();
        if (event.isSucc)
        {
            // Completes queryCompHandle's two-step path. The first returned component's value
            // becomes the name in both the handle request and the stored result parameter, then
            // the handle job starts. An empty result ends the lookup with a toast.
            if (pendingHandleQuery)
            {
                pendingHandleQuery = false;
                if (!event.result.isEmpty()) {
                    ComLocationEvent.CompHandleArg comHandleArg = (ComLocationEvent.CompHandleArg) event.arg;
                    List<CompnameSubcompclass> compNames = new ArrayList<>();
                    compNames.add(new CompnameSubcompclass(event.result.get(0).value, event.subClassName, event.compClassName));
                    comHandleArg.getComHandleArg.floorCompname.compNames = compNames;
                    ((CompnameResultParam) comHandleArg.resultParam).floorCompnames.get(0).compNames.get(0).compname = event.result.get(0).value;
                    startJobWithBusyIndicator(new GetCompHandleJob(comHandleArg), R.string.searching);
                } else {
                    ((LubanActivity) getActivity()).showToast("没有获取到构件Handle");
                }
            } else if (!loadingSubtree) {
            // 将选中数置零
            selectedCount = 0;
            selectedCountText.setText(String.format("共选中%d个构件", selectedCount));

            // Full reload: nodeList is refilled in place, because the adapter was built over it.
            // rawNodes keeps the server's top level for count totals.
            pullToRefreshList.clearErrorMsg();
            nodeList.clear();
            rawNodes.clear();
            rawNodes.addAll(event.result);
            nodeList.addAll(buildNodeList(event.result));
            // Position -1 inserts the list as the whole tree, as opposed to appendNodes, which
            // inserts at insertPosition.
            adapter.insertData(-1, nodeList);
            if (singleRoot) {
                adapter.toggleExpand(0);
            }
            if (nodeList.isEmpty()) {
                multiSelButton.setVisibility(View.INVISIBLE);
                pullToRefreshList.setErrorMsg(R.drawable.hint_content_empty,
                    "没有搜索到相关信息", null);
            } else {
                multiSelButton.setVisibility(View.VISIBLE);
            }
            // Relation mode has no multi-select tools, so the button stays hidden even when rows
            // exist.
            if(isRelation){
                multiSelButton.setVisibility(View.INVISIBLE);
            }
            } else {
                ((LubanActivity) getActivity()).dismissBusyIndicator();
                // Subtree case: the new children go under expandedNode. An empty result leaves the
                // tree as it was and shows a toast.
                loadingSubtree = false;
                appendNodes(event.result, expandedNode);
                if (event.result.isEmpty()) {
                    ((LbBaseActivity) getActivity()).showToast("没有搜索到构件");
                }
            }
        } else if (!event.isExceptionHandled)
        {
            pendingHandleQuery = false;
            // Error 1005 is shown as an empty-content hint without a retry action. Other errors
            // show a retry hint wired to onNetRetry when the tree is empty, and only a toast when
            // rows are already shown.
            if (event.errCode == 1005)
            {
                pullToRefreshList.setErrorMsg(R.drawable.hint_content_empty, event.getErrMsg(), null);
                getActivity().findViewById(R.id.ib_mulSel).setVisibility(View.INVISIBLE);
                
            } else
            {
                if (nodeList.isEmpty())
                {
                    pullToRefreshList.setErrorMsg(R.drawable.hint_net_error, event.getErrMsg(), this);
                    multiSelButton.setVisibility(View.INVISIBLE);
                } else
                {
                    ((BaseActivity) getActivity()).showCenterToast(event.getErrMsg());
                }
            }
        }
    }
    
    /**
     * Flattens up to four nested levels depth-first, giving ids 1, 2, 3, … in visit order. For
     * example, one floor with one class holding two subclasses gives floor 1, class 2, and
     * subclasses 3 and 4, with parent ids 0, 1, 2 and 2. Every item records its floor's value in
     * floorRaw, and a missing count becomes -1.
     */
    private List<ListItem> buildNodeList(List<GetCompListEvent.Node> engineerlist)
    {
        List<ListItem> nodeList = new ArrayList<ListItem>();
        
        if (engineerlist == null || engineerlist.isEmpty())
        {
            singleRoot = false;
            return nodeList;
        }
        // An empty or null result clears singleRoot, and exactly one floor sets it.
        singleRoot = engineerlist.size() == 1;
        // 构件树从0开始
        int id = 0;
        
        for (int i = 0; i < engineerlist.size(); i++)
        {
            id++;
            GetCompListEvent.Node floornode = engineerlist.get(i);
            CompListInfo info = new CompListInfo();
            info.type = floornode.type;
            info.floor = floornode.value;
            info.rawName = floornode.value;
            info.floorRaw=floornode.value;
            info.num = floornode.num != null ? floornode.num : -1;
            nodeList.add(new ListItem(id, 0, floornode.name, 1, info));
            
            if (floornode.children != null && !floornode.children.isEmpty())
            {
                int floorId = id;
                for (int j = 0; j < floornode.children.size(); j++)
                {
                    id++;
                    GetCompListEvent.Node compclassnode = floornode.children.get(j);
                    
                    CompListInfo info2 = new CompListInfo();
                    info2.type = compclassnode.type;
                    info2.floor = floornode.value;
                    info2.rawName = compclassnode.value;
                    info2.num = compclassnode.num != null ? compclassnode.num : -1;
                    info2.floorRaw=floornode.value;
                    nodeList.add(new ListItem(id, floorId, compclassnode.name, 1, info2));
                    
                    if (compclassnode.children != null && !compclassnode.children.isEmpty())
                    {
                        int compclassId = id;
                        for (int k = 0; k < compclassnode.children.size(); k++)
                        {
                            id++;
                            GetCompListEvent.Node subcompclassnode = compclassnode.children.get(k);
                            
                            CompListInfo info3 = new CompListInfo();
                            info3.type = subcompclassnode.type;
                            info3.floor = floornode.value;
                            info3.rawName = subcompclassnode.value;
                            info3.num = subcompclassnode.num != null ? subcompclassnode.num : -1;
                            info3.floorRaw=floornode.value;
                            nodeList.add(new ListItem(id, compclassId, subcompclassnode.name, 1, info3));
                            
                            if (subcompclassnode.children != null && !subcompclassnode.children.isEmpty())
                            {
                                int subcompclassId = id;
                                for (int l = 0; l < subcompclassnode.children.size(); l++)
                                {
                                    id++;
                                    GetCompListEvent.Node compnamenode = subcompclassnode.children.get(l);
                                    
                                    CompListInfo info4 = new CompListInfo();
                                    info4.type = compnamenode.type;
                                    info4.floor = floornode.name;
                                    info4.rawName = compnamenode.value;
                                    info4.num = compnamenode.num != null ? compnamenode.num : -1;
                                    info4.floorRaw=floornode.value;
                                    nodeList.add(new ListItem(id, subcompclassId, compnamenode.name,
                                        1, info4));
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return nodeList;
    }
    
    // 选中状态：0已选中，1未选中，3部分选中
    private void toggleNode(TreeNode node)
    {
        // Partial and unchecked both become checked, and checked becomes unchecked. The change
        // then spreads to the node's children and ancestors.
        boolean select = node.getType() == 1 || node.getType() == 3;
        
        setNodeState(node, select ? 0 : 1);
    }
    
    /**
     * Marks every node currently in the adapter as checked or unchecked. When counting is on, the
     * count becomes the sum of the top-level counts or zero.
     */
    protected void setAllSelected(boolean select) {
        allChecked = select;
        final List<TreeNode> nodes = adapter.getNodes();
        if (!nodes.isEmpty()) {
            for (TreeNode node : nodes) {
                node.setType(select ? 0 : 1);
            }
            adapter.notifyDataSetChanged();
        }
        if (!needCount) {
            return;
        }
        // For example, two floors with num 120 and 80 give 200. If rawNodes is empty, the previous
        // count and text are left as they were.
        if (select) {
            if (!rawNodes.isEmpty()) {
                selectedCount = 0;
                for (GetCompListEvent.Node node : rawNodes) {
                    selectedCount += node.num;
                }
                selectedCountText.setText(String.format("共选中%d个构件", selectedCount));
            }
        } else {
            selectedCount = 0;
            selectedCountText.setText(String.format("共选中%d个构件", selectedCount));
        }
    }
    
    /**
     * Leaves checkable mode: resets the count and every node to unchecked, drops the floor
     * grouping, restores the multi-select button and slides the tool buttons back. It needs the
     * fragment's view to exist.
     */
    protected void clearSelection() {
        allChecked = false;
        View rootView = getView();
        rootView.findViewById(R.id.ib_mulSel).setVisibility(View.VISIBLE);
        selectedCount = 0;
        selectedCountText.setText(String.format("共选中%d个构件", selectedCount));
        selectedCountText.setVisibility(View.GONE);
        List<TreeNode> nodes = adapter.getNodes();
        for (TreeNode node : nodes) {
            node.setType(1);
        }
        compsByFloor.clear();
        adapter.setCheckable(false);
        adapter.notifyDataSetChanged();
        rootView.findViewById(R.id.ib_close).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.ib_mulSel).setVisibility(View.VISIBLE);
        animateButtons(rootView, false, 340);
    }
    
    /**
     * Returns false when back was used to leave checkable mode, and true when the caller should
     * carry on with its own back handling.
     */
    public boolean handleBack() {
        if (adapter.isCheckable()) {
            clearSelection();
            return false;
        }
        return true;
    }
    
    /**
     * Returns false without reloading while a load is running, which the disabled ListView
     * signals. needCount is stored either way, so the next reload uses it.
     */
    public boolean refreshIfEnabled(boolean needCount) {
        this.needCount = needCount;
        boolean result = pullToRefreshList.getRefreshableView().isEnabled();
        if (result) {
            if (adapter.isCheckable()) {
                clearSelection();
            }
            pullToRefreshList.setRefreshing();
        }
        return result;
    }

    /**
     * Retry from the network-error hint starts the same pull-to-refresh load as the first one.
     */
    @Override
    public void onNetRetry() {
        pullToRefreshList.setRefreshing();
    }
    
    /**
     * The node and its whole subtree take the new state. Ancestors are then recomputed from their
     * children, bottom-up, before one redraw.
     */
    protected void setNodeState(TreeNode node, int state) {
        node.setType(state);
        setChildrenState(node, state);
        if (node.getParent() != null)//设置子结点状态同时更新父结点状态
        {
            updateNodeState(node.getParent());
        }
        adapter.notifyDataSetChanged();
    }

    // 子节点状态同父节点
    public void setChildrenState(TreeNode node, int state) {
        // Walks the subtree depth-first and sets every node to the same state, leaves included.
        if (!node.isLeaf()) {
            node.setType(state);
            for (TreeNode child : node.getChildren()) {
                setChildrenState(child, state);
            }
        } else {
            node.setType(state);
        }
    }

    /**
     * Recomputes each ancestor up to the root. Each parent's state depends on its children only,
     * so the bottom-up order is required.
     */
    private void updateNodeState(TreeNode node)
    {
        int state = computeParentState(node);
        node.setType(state);
        if (node.getParent() != null) {
            updateNodeState(node.getParent());
        }
    }
    
    /**
     * Counts distinct floor names. For example, nodes on floors A, A and B give 2.
     */
    private int countFloors(List<TreeNode> nodes) {
        Set<String> floors = new HashSet<>();
        for (TreeNode node : nodes) {
            floors.add(node.getListInfo().floor);
        }
        return floors.size();
    }
    
    /**
     * Any partial child makes the parent partial. Otherwise no checked child gives 1, all checked
     * gives 0, and some checked gives 3. For example, children in states 0, 0 and 1 give checked 2
     * of 3, so the parent is partial.
     */
    private int computeParentState(TreeNode node) {//更新父节点状态
        List<TreeNode> children = node.getChildren();
        int allChecked = children.size();
        int partial = 0;
        int checked = 0;
        for (TreeNode child : children) {
            if (child.getType() == 0) {
                checked++;
            } else if (child.getType() == 3) {
                partial = 1;
            }
        }
        return (partial == 1 ? 3 : (checked == 0 ? 1
                                                 : (checked == allChecked ? 0
                                                                          : 3)));
    }
    
    /**
     * Turns the lazily loaded children into ListItems under parent and inserts them at
     * insertPosition. Each takes its floor name from the parent and its raw floor from the
     * parent's grandparent, or empty if that is missing. Nothing is inserted for an empty result.
     */
    private void appendNodes(List<GetCompListEvent.Node> data, TreeNode parent) {
        List<ListItem> list = new ArrayList<>();

        if (!data.isEmpty()) {
            for (GetCompListEvent.Node n : data) {
                // Ids continue past the current list. For example, with 40 items in nodeList, the
                // first new child gets 41 and the second 42.
                int id = nodeList.size() + list.size() + 1;
                CompListInfo info = new CompListInfo();
                info.floor = parent.getListInfo().floor;
                info.type = n.type;
                info.rawName = n.value;
                info.num = n.num != null ? n.num : -1;
                info.floorRaw=parent.getParent()==null||parent.getParent().getParent()==null?"":parent.getParent().getParent().getListInfo().floorRaw;
                list.add(new ListItem(id, parent.getId(), n.name, parent.getType(), info));
            }
            adapter.insertData(insertPosition, list);
        }
    }

    //选中更多操作动画
    protected void animateButtons(View rootView, boolean show, int height) {
        // Each tool button moves straight up, and the offsets scale with height in dp using
        // integer division. For example, with 340 the check-all button passes -22, -136 and -68,
        // and the consumption button passes -113, -226 and -340.
        animateView(rootView.findViewById(R.id.ib_checkALL), show,
                    0, 0, 0,
                    -height / 15, -height * 2 / 5, -height / 5);
        animateView(rootView.findViewById(R.id.ib_compModel), show,
                    0, 0, 0,
                    -height * 2 / 15, -height * 4 / 15, -height * 2 / 5);
        animateView(rootView.findViewById(R.id.ib_compAttr), show,
                    0, 0, 0,
                    -height / 5, -height * 2 / 5, -height * 3 / 5);
        animateView(rootView.findViewById(R.id.ib_compStatus), show,
                    0, 0, 0,
                    -height * 4 / 15, -height * 8 / 15, -height * 4 / 5);
        animateView(rootView.findViewById(R.id.ib_compConsumption), show,
                    0, 0, 0,
                    -height / 3, -height * 2 / 3, -height);
    }
    
    protected void animateView(final View v, final boolean show,
        float translateX1, float translateX2, float translateX3, float translateY1, float translateY2, float translateY3)
    {
        // The offsets come in as dp and are converted to pixels before building the keyframes.
        translateX1 = DensityUtil.dp2px(getActivity(), translateX1);
        translateY1 = DensityUtil.dp2px(getActivity(), translateY1);
        translateX2 = DensityUtil.dp2px(getActivity(), translateX2);
        translateY2 = DensityUtil.dp2px(getActivity(), translateY2);
        translateX3 = DensityUtil.dp2px(getActivity(), translateX3);
        translateY3 = DensityUtil.dp2px(getActivity(), translateY3);
        PropertyValuesHolder pvh2 = null, pvh3 = null;
        // Showing runs from the resting spot through the three offsets, and hiding plays the same
        // keyframes in reverse, ending back at zero.
        if (show)
        {
            pvh2 = PropertyValuesHolder.ofFloat("translationX", 0, translateX1, translateX2, translateX3);
            pvh3 = PropertyValuesHolder.ofFloat("translationY", 0, translateY1, translateY2, translateY3);
        } else
        {
            pvh2 = PropertyValuesHolder.ofFloat("translationX", translateX3, translateX2, translateX1, 0);
            pvh3 = PropertyValuesHolder.ofFloat("translationY", translateY3, translateY2, translateY1, 0);
        }
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(v, pvh2, pvh3);
        oa.setDuration(200);
        oa.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                v.setVisibility(View.VISIBLE);
                // For the animation's 200 ms, the cover is shown and swallows all touches, so
                // buttons in motion cannot be tapped. It is hidden again at the end.
                coverView.setVisibility(View.VISIBLE);
                coverView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return true;
                    }
                });
            }
            
            @Override
            public void onAnimationRepeat(Animator animation)
            {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Only a hide leaves the button invisible afterwards. A show keeps the VISIBLE set
                // at the start.
                if (!show)
                {
                    v.setVisibility(View.INVISIBLE);
                }
                coverView.setVisibility(View.GONE);
            }
            
            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
        });
        oa.start();
        
    }

    /**
     * Resolves the handle for the single selected node. It fills a CompSelection by taking the
     * node's own level and descending through first children for the missing finer names, then
     * starts GetCompHandleJob. The result is routed by the queryType the caller already set.
     */
    private void startSingleCompHandle(final CompnameResultParam param) {
        // Selections of more than one node are ignored. Callers reach here only after checking
        // that the selection is not empty.
        if (selectedNodes == null || selectedNodes.size() > 1) {
            return;
        }
        ComLocationEvent.CompHandleArg arg = new ComLocationEvent.CompHandleArg();
        ComLocationEvent.CompnameHandleParam compHandleArg = new ComLocationEvent.CompnameHandleParam();
        FloorCompname floorCompname = new FloorCompname();
        compHandleArg.ppid = searchArg.ppid;
        TreeNode node = selectedNodes.get(0);
        CompSelection compSelection = new CompSelection();
        compSelection.floor = node.getListInfo().floor;
        switch (node.getListInfo().type) {
            // A whole floor records its raw name as wholeFloorName, which later makes the handle
            // request ask for the whole floor. Its first class, first subclass label and first
            // component are used as the sample names.
            case 0://整个楼层
                compSelection.wholeFloorName = node.getListInfo().rawName;
                if (node.getChildren() != null && !node.getChildren().isEmpty() && node.getChildren().get(0).getChildren() != null) {
                    compSelection.compClass = node.getChildren().get(0).getListInfo().rawName;
                    compSelection.subCompClass = node.getChildren().get(0).getChildren().get(0).getLabel();
                    compSelection.compName =
                        node.getChildren().get(0).getChildren().get(0).getChildren().isEmpty() ? null : node.getChildren().get(0).getChildren().get(0).getChildren().get(0).getListInfo().rawName;
                }
                break;
            case 2://构件类型
                compSelection.compClass = node.getListInfo().rawName;
                if (node.getChildren() != null) {
                    compSelection.subCompClass = node.getChildren().get(0).getLabel();
                    compSelection.compName = node.getChildren().get(0).getChildren().isEmpty() ? null : node.getChildren().get(0).getChildren().get(0).getListInfo().rawName;
                }
                break;
            case 3://构件子类型
                compSelection.subCompClass = node.getListInfo().rawName;
                if (!node.getChildren().isEmpty()) {
                    compSelection.compName = node.getChildren().get(0).getListInfo().rawName;
                }
                compSelection.compClass = node.getParent().getListInfo().rawName;
                break;
            case 4://构件名称
                compSelection.compName = node.getListInfo().rawName;
                if (node.getParent() != null) {
                    compSelection.subCompClass = node.getParent().getListInfo().rawName;
                }
                if (node.getParent().getParent() != null) {
                    compSelection.compClass = node.getParent().getParent().getListInfo().rawName;
                }
                break;
            default:
                break;
        }
        arg.resultParam = param;//直接保存，待Handle获取成功后传递给搜索后的详情界面
        arg.selection = compSelection;
        // A whole-floor request carries no component list. Any other selection sends one triple.
        floorCompname.allFloor = (compSelection.wholeFloorName != null);
        floorCompname.floor = compSelection.floor;
        if (!floorCompname.allFloor) {
            List<CompnameSubcompclass> compNames = new ArrayList<>();
            compNames.add(new CompnameSubcompclass(compSelection.compName, compSelection.subCompClass, compSelection.compClass));
            floorCompname.compNames = compNames;
        }
        compHandleArg.floorCompname = floorCompname;
        arg.getComHandleArg = compHandleArg;
        startJobWithBusyIndicator(new GetCompHandleJob(arg), R.string.searching);
    }

    /**
     * Fills the single multiSel object from each selected node in turn, so it ends with the last
     * node's fields plus any earlier fields that node did not overwrite. With both name and
     * subclass known, it asks for the handle at once and patches the first triple of param.
     * Otherwise it first fetches the component list to learn a name.
     */
    private void queryCompHandle(final CompnameResultParam param, CompSelection multiSel) {
        ComLocationEvent.CompHandleArg arg = new ComLocationEvent.CompHandleArg();
        ComLocationEvent.CompnameHandleParam compHandleArg = new ComLocationEvent.CompnameHandleParam();
        FloorCompname floorCompname = new FloorCompname();
        compHandleArg.ppid = searchArg.ppid;
        if (selectedNodes != null) {
            for (TreeNode node : selectedNodes) {
                CompSelection compSelection = multiSel;
                compSelection.floor = node.getListInfo().floor;
                switch (node.getListInfo().type) {
                    case 0://整个楼层
                        compSelection.wholeFloorName = node.getListInfo().rawName;
                        if (node.getChildren() != null && !node.getChildren().isEmpty() && node.getChildren().get(0).getChildren() != null) {
                            compSelection.compClass = node.getChildren().get(0).getListInfo().rawName;
                            compSelection.subCompClass = node.getChildren().get(0).getChildren().get(0).getLabel();
                            compSelection.compName =
                                node.getChildren().get(0).getChildren().get(0).getChildren().isEmpty() ? null : node.getChildren().get(0).getChildren().get(0).getChildren().get(0).getListInfo().rawName;
                        }
                        break;
                    case 2://构件类型
                        compSelection.compClass = node.getListInfo().rawName;
                        if (node.getChildren() != null) {
                            compSelection.subCompClass = node.getChildren().get(0).getLabel();
                            compSelection.compName = node.getChildren().get(0).getChildren().isEmpty() ? null : node.getChildren().get(0).getChildren().get(0).getListInfo().rawName;
                        }
                        break;
                    case 3://构件子类型
                        compSelection.subCompClass = node.getListInfo().rawName;
                        if (!node.getChildren().isEmpty()) {
                            compSelection.compName = node.getChildren().get(0).getListInfo().rawName;
                        }
                        compSelection.compClass = node.getParent().getListInfo().rawName;
                        break;
                    case 4://构件名称
                        compSelection.compName = node.getListInfo().rawName;
                        if (node.getParent() != null) {
                            compSelection.subCompClass = node.getParent().getListInfo().rawName;
                        }
                        if (node.getParent().getParent() != null) {
                            compSelection.compClass = node.getParent().getParent().getListInfo().rawName;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        arg.resultParam = param;//直接保存，待Handle获取成功后传递给搜索后的详情界面

        CompSelection compSelection = multiSel;
        arg.selection = compSelection;
        floorCompname.allFloor = (compSelection.wholeFloorName != null);
        floorCompname.floor = compSelection.floor;
        // Both the name and the subclass are needed for a direct handle lookup. A subclass whose
        // components are not loaded yet has no name, so the two-step path is taken.
        if (compSelection.compName != null && compSelection.subCompClass != null) {
            List<CompnameSubcompclass> compNames = new ArrayList<>();
            compNames.add(new CompnameSubcompclass(compSelection.compName, compSelection.subCompClass, compSelection.compClass));
            floorCompname.compNames = compNames;
            compHandleArg.floorCompname = floorCompname;
            arg.getComHandleArg = compHandleArg;
            if (!param.floorCompnames.isEmpty() && !param.floorCompnames.get(0).compNames.isEmpty()) {
                param.floorCompnames.get(0).compNames.get(0).compname = compSelection.compName;
                param.floorCompnames.get(0).compNames.get(0).subcompclass = compSelection.subCompClass;
            }
            startJobWithBusyIndicator(new GetCompHandleJob(arg), R.string.searching);
        } else {
            // 先获取构件名称
            compHandleArg.floorCompname = floorCompname;
            arg.getComHandleArg = compHandleArg;
            queryCompList(multiSel, arg);
        }
    }

    /**
     * Sets pendingHandleQuery before starting the job. The CompListRes handler then treats the
     * result as a step of the handle lookup rather than a tree reload, and reads arg back from the
     * event.
     */
    private void queryCompList(CompSelection selection, ComLocationEvent.CompHandleArg arg) {
        pendingHandleQuery = true;
        final GetCompListEvent.ComponentHierarchyParam param = new GetCompListEvent.ComponentHierarchyParam();
        param.ppid = (int) projectId;
        param.compClass = selection.compClass;
        param.subClass = selection.subCompClass;
        param.floor = selection.floor;
        param.needCount = needCount;
        startJob(new GetCompListJob(param, param.subClass, arg));
    }

    /**
     * Exactly one handle is cached under the selection's key and opens the single-component screen
     * picked by queryType: 0 attributes, 1 status, 2 consumption. Any other number of handles
     * rebuilds the parameter and opens the multi-component screen for the same query type.
     */
    public void onEventMainThread(ComLocationEvent.CompHandleRes event) {
        ((LubanActivity) getActivity()).dismissBusyIndicator();
        if (event.isSucc && event.comBasicInfo != null && event.comBasicInfo.handleList != null) {
            if(event.comBasicInfo.handleList.size() == 1) {
                CompnameResultParam param = (CompnameResultParam) event.resultParam;
                CompSelection compSelection = (CompSelection) event.selection;
                CompBasicInfo basicInfo = event.comBasicInfo.handleList.get(0);
                // The key combines floor, subclass and name. The start…ByCache and start…Query
                // methods rebuild the same key to read the handle back, so all of them must use
                // the same three fields.
                String key = BvPhoneTool.joinDashed(compSelection.floor, compSelection.subCompClass, compSelection.compName);
                handleMap.put(key, basicInfo.handle);
                if (queryType == 0) {
                    // 构件属性
                    startCompLocationByCache(param, compSelection);
                } else if (queryType == 1) {
                    // 构件状态
                    startCompInformationWithFloor(param, true, handleMap.get(key), compSelection.floor);
                } else if (queryType == 2) {
                    // 构件消耗量
                    startConsumptionQuery(param, compSelection);
                }
            } else {
                CompnameResultParam param = buildCompnameParam();
                if (queryType == 0) {
                    startCompInformation(param, null, false, "");
                } else if (queryType == 1) {
                    startCompInformationWithFloor(param, false, null, "");
                } else if (queryType == 2) {
                    startMultiCompInformation(param, buildConsumptionArg(), null, false, "");
                }
            }
        } else {
            if (!event.isExceptionHandled) {
                ((BaseActivity) getActivity()).showCenterToast(event.getErrMsg());
            }
        }
    }

    /**
     * Opens the information activity on fragment index 1. In single mode it needs the first floor
     * entry to have at least one triple, and it passes floor as the floor alias.
     */
    private void startCompInformationWithFloor(CompnameResultParam param,
        boolean singleComp, String guid, String floor)
    {
        Integer ppid = searchArg.ppid;
        Intent intent = new Intent(getActivity(), CompInformationActivity.class);
        intent.putExtra("com.luban.select.fragment", 1);
        intent.putExtra("com.luban.singlecomp", singleComp);
        intent.putExtra("com.luban.subtype", subType);
        intent.putExtra("projinfo", projInfo);
        intent.putExtra("com.luban.state.param", param);
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelUuid);
        intent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid",12));
        intent.putExtra("com.luban.entertype", 0);
        if (singleComp)
        {
            CompInfo compInfo = new CompInfo();
            compInfo.floor = param.floorCompnames.get(0).floor;
            compInfo.guid = guid;
            compInfo.compName = param.floorCompnames.get(0).compNames.get(0).compname;
            compInfo.smallCatalog = param.floorCompnames.get(0).compNames.get(0).subcompclass;
            intent.putExtra("floorAlias", floor);
            intent.putExtra("compinfo", compInfo);
        }

        intent.putExtra("com.luban.componentInfo", (Serializable) null);
        intent.putExtra("com.luban.consumption.param", buildConsumptionArg());
        intent.putExtra("CompInformationActivity.isMultiFloor", countFloors(getSelectedNodes()) > 1);
        getActivity().startActivity(intent);
    }

    /**
     * With a selection, it opens the single-component attribute view if the handle is cached, and
     * does nothing otherwise. Without a selection, it sets queryType 0 and starts a handle lookup,
     * whose result handler calls back here with the filled selection.
     */
    protected void startCompLocationByCache(final CompnameResultParam param, CompSelection multiSel) {
        if (multiSel != null) {
            String key = BvPhoneTool.joinDashed(multiSel.floor, multiSel.subCompClass, multiSel.compName);
            String handle = handleMap.get(key);
            if (handle != null) {
                startCompInformation(param, handle, true, multiSel.wholeFloorName);
            }
        } else {
            queryType = 0;
            queryCompHandle(param, new CompSelection());
        }
    }

    /**
     * Status counterpart: a cached handle opens the status view for one component. Without a
     * selection, queryType 1 is set and a handle lookup starts.
     */
    protected void startCompLocationQuery(final CompnameResultParam param, CompSelection multiSel) {
        if (multiSel != null) {
            String key = BvPhoneTool.joinDashed(multiSel.floor, multiSel.subCompClass, multiSel.compName);
            String handle = handleMap.get(key);
            if (handle != null) {
                startCompInformationWithFloor(param, true, handle, multiSel.wholeFloorName);
            }
        } else {
            queryType = 1;
            queryCompHandle(param, new CompSelection());
        }
    }

    /**
     * Consumption counterpart with queryType 2. With a cached handle it builds the consumption
     * request from the current selection and opens the consumption view.
     */
    protected void startConsumptionQuery(final CompnameResultParam param, CompSelection multiSel) {
        if (multiSel != null) {
            String key = BvPhoneTool.joinDashed(multiSel.floor, multiSel.subCompClass, multiSel.compName);
            String handle = handleMap.get(key);
            if (handle != null) {
                SearchCompRequestArg detailArg = buildConsumptionArg();
                if (detailArg == null) {
                    Toast.makeText(getActivity(), "请至少选择一个构件", Toast.LENGTH_SHORT).show();
                }
                startMultiCompInformation(param, detailArg, handle, true, multiSel.wholeFloorName);
            }
        } else {
            queryType = 2;
            queryCompHandle(param, new CompSelection());
        }
    }
    
    /**
     * Reduces checked nodes to the topmost ones. A checked node is kept if it is a whole floor or
     * its parent is not checked. For example, a fully checked class under a partially checked
     * floor is kept, while its checked subclasses are dropped.
     */
    private List<TreeNode> getSelectedNodes()
    {
        List<TreeNode> subCompclasses = new ArrayList<>();
        List<TreeNode> res = new ArrayList<>();
        for (TreeNode n : (List<TreeNode>) adapter.getNodes())
        {
            if (n.getType() == 0) {
                subCompclasses.add(n);
            }
        }
        if (!subCompclasses.isEmpty()) {
            for (TreeNode c : subCompclasses) {
                //整个楼层或者父节点未选中的节点
                if (c.getListInfo().type == 0 ||
                    (c.getParent() != null && c.getParent().getType() != 0)) {
                    res.add(c);
                }
            }
        }
        return res;
    }
    
    /**
     * Two nodes count as the same component context only if both are kind 4 and their parent,
     * grandparent and great-grandparent labels match. This walk needs three ancestors on each
     * node.
     */
    private boolean isSameComponent(TreeNode lastNode, TreeNode currentNode)
    {
        return lastNode.getListInfo().type == 4
            && currentNode.getListInfo().type == 4
            && lastNode.getParent().getParent().getParent().getLabel().equals(currentNode.getParent().getParent().getParent().getLabel())
            && lastNode.getParent().getParent().getLabel().equals(currentNode.getParent().getParent().getLabel())
            && lastNode.getParent().getLabel().equals(currentNode.getParent().getLabel());
    }
    
    /**
     * Rejects a fixed set of subclass labels that depends on the project type: five labels for
     * type "1", three for type "3" and one for type "4". Any other type accepts every label.
     */
    private boolean isNodeSelectable(TreeNode node)
    {
        return projInfo.projType.equals("1")?
        !node.getLabel().equals("轴网")&&
                !node.getLabel().equals("施工段")&&
                !node.getLabel().equals("地下室范围")&&
                !node.getLabel().equals("净高检查分区")&&
                !node.getLabel().equals("房间"):projInfo.projType.equals("3")?
                !node.getLabel().equals("轴网")&&
                        !node.getLabel().equals("施工段")&&
                        !node.getLabel().equals("建筑面积"):!projInfo.projType.equals("4")||!node.getLabel().equals("轴网");
    }
    
}
