/*
 * Lets the user pick component types from a project's type tree, then either hands the checked
 * types to another screen or, in single-selection mode, checks a chosen type for a consumption
 * quantity before opening the consumption editor. The static launch methods go through
 * CompTypeLoader, which fetches the tree on its own EventBus and starts this activity with the
 * tree in the intent. initView flattens the tree with buildCompTypes into beans for
 * TreeNodeAdapter, plus a coBindMap from bean id to a CoBind holding the floor, spec, class and
 * sub-class values along that node's path. Check state lives in TreeNode type, 0 checked and 1
 * unchecked, and the third top-bar button reads it back. In single-selection mode that button
 * chains GetQdDimJob and GetConsumptionQuantityJob; their results arrive in the onEventMainThread
 * handlers, which rely on selectedNode, qdDim and coBindMap being set before.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.events.GetComptypesEvent;
import com.selroria.bimview4phone.jobs.GetCompTypesJob;
import com.selroria.bimview4phone.jobs.GetConsumptionQuantityJob;
import com.selroria.bimview4phone.jobs.GetQdDimJob;
import com.selroria.bimview4phone.ui.adapter.TreeNodeAdapter;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.commondata.CompTypeBean;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.treeview.TreeAdapter;
import com.selroria.mylubancommon.ui.view.treeview.TreeNode;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChooseCompTypeActivity
  extends MyLubanBaseActivity
{
  /**
   * True opens AddConsumptionActivity and false opens ConsumptionEditActivity; it is read from the
   * intent with true as the default.
   */
  private boolean addOrEdit;
  /**
   * Raw tree from the intent; it is flattened only when no prebuilt list was passed.
   */
  private List<GetComptypesEvent.Node> compTypeNodes;
  /**
   * Flat beans handed to TreeNodeAdapter, either built by buildCompTypes or replaced by a list
   * from the intent.
   */
  private List<CompTypeBean> compTypes = new ArrayList();
  private String consumptionId;
  /**
   * These four hold the last node seen at each level during the depth-first walk, so a deeper node
   * can copy its ancestors' values into its bind.
   */
  private GetComptypesEvent.Node floorNode;
  private TreeNodeAdapter adapter;
  private GetComptypesEvent.Node specNode;
  private GetComptypesEvent.Node compClassNode;
  private GetComptypesEvent.Node subClassNode;
  /**
   * The one checked node in single-selection mode (selectType 3), or null when nothing is checked.
   */
  private TreeNode selectedNode;
  /**
   * Calculation item chosen automatically when only one exists, or picked in the dialog; the
   * quantity query sends it only for projType "1".
   */
  private ConsumptionEntity.QdDim qdDim;
  private CreateCollaborationEvent.ProjInfo projInfo;
  /**
   * 3 means single selection and 6 routes the result to the process screen; other values use
   * multi-selection. The default is 1.
   */
  private int selectType;
  /**
   * Filled by the third button from the checked leaves; nothing in this class clears it between
   * presses.
   */
  private List<CollaborationEntity.CoBind> coBinds = new ArrayList();
  private ListView listView;
  /**
   * Keyed by bean id, which is also the TreeNode id, so a checked node's id finds its bind. Nodes
   * with a type outside 0 to 3 get no entry.
   */
  private SparseArray<CollaborationEntity.CoBind> coBindMap = new SparseArray();
  private TopBar topBar;
  /**
   * Grows by one per node across all recursion levels, so ids follow preorder.
   */
  private int nextId = 0;
  
  @Override
  protected boolean shouldRegisterEventBus()
  {
    return true;
  }
  
  // Flattens the component type tree into beans; each node's id is its index, children reference the parent's id
  private void buildCompTypes(List<GetComptypesEvent.Node> nodes, int parentId)
  {
    // Null or empty children end the recursion.
    if ((nodes == null) || (nodes.isEmpty())) {
      return;
    }
    for (int index = 0; index < nodes.size(); index++)
    {
      GetComptypesEvent.Node node = nodes.get(index);
      // Each level builds a fresh CoBind from the current ancestors. Example: floor F (id 0) >
      // spec S (id 1) > class C (id 2) > sub-class U (id 3) gives bean 3 with parent 2 and a bind
      // of {F, S, C, U}.
      switch (node.type)
      {
      case 0:
      {
        this.floorNode = node;
        CollaborationEntity.CoBind bind = new CollaborationEntity.CoBind();
        bind.floor = this.floorNode.value;
        this.coBindMap.put(this.nextId, bind);
        break;
      }
      case 1:
      {
        this.specNode = node;
        CollaborationEntity.CoBind bind = new CollaborationEntity.CoBind();
        bind.floor = this.floorNode.value;
        applyNodeValue(this.specNode, bind);
        this.coBindMap.put(this.nextId, bind);
        break;
      }
      case 2:
      {
        this.compClassNode = node;
        CollaborationEntity.CoBind bind = new CollaborationEntity.CoBind();
        bind.floor = this.floorNode.value;
        applyNodeValue(this.specNode, bind);
        applyNodeValue(this.compClassNode, bind);
        this.coBindMap.put(this.nextId, bind);
        break;
      }
      case 3:
      {
        this.subClassNode = node;
        CollaborationEntity.CoBind bind = new CollaborationEntity.CoBind();
        bind.floor = this.floorNode.value;
        applyNodeValue(this.specNode, bind);
        applyNodeValue(this.compClassNode, bind);
        applyNodeValue(this.subClassNode, bind);
        this.coBindMap.put(this.nextId, bind);
        break;
      }
      default:
        break;
      }
      // The bean takes the id before the increment, so nextId - 1 in the recursive call below is
      // this node's id and becomes its children's parentId.
      this.compTypes.add(new CompTypeBean(this.nextId, parentId, node.name, 1));
      this.nextId++;
      if ((node.children != null) && (!node.children.isEmpty())) {
        buildCompTypes(node.children, this.nextId - 1);
      }
    }
  }
  
  /**
   * Copies the node's value into the CoBind field that matches its level; a null node or bind is
   * ignored and leaves that field unset.
   */
  private void applyNodeValue(GetComptypesEvent.Node node, CollaborationEntity.CoBind bind)
  {
    if ((node != null) && (bind != null))
    {
      switch (node.type)
      {
      case 0:
        bind.floor = node.value;
        break;
      case 1:
        bind.spec = node.value;
        break;
      case 2:
        bind.compClass = node.value;
        break;
      case 3:
        bind.subClass = node.value;
        break;
      default:
        break;
      }
    }
  }
  
  // Marks the parent as checked only when all of its children are checked, then continues upwards
  private void updateParentState(TreeNode node)
  {
    // -1 is the root parentId that buildCompTypes passes in, so the walk stops at top-level nodes.
    if ((node.getParentId() != -1L) && (node.getParent() != null))
    {
      int checkedCount = 0;
      for (TreeNode sibling : node.getParent().getChildren()) {
        checkedCount = sibling.getType() == 0 ? checkedCount + 1 : checkedCount;
      }
      // Example: with three children and two checked, the parent becomes unchecked (1); with all
      // three checked, it becomes checked (0).
      if (checkedCount == node.getParent().getChildren().size()) {
        node.getParent().setType(0);
      } else {
        node.getParent().setType(1);
      }
      // Calls itself on the parent once per sibling, and each call applies the same rule one level
      // higher.
      for (TreeNode sibling : node.getParent().getChildren()) {
        updateParentState(sibling.getParent());
      }
    }
  }
  
  /**
   * Pushes a node's state to all its descendants, so checking a class checks all its sub-classes;
   * only the checkbox listener uses this.
   */
  private void updateChildrenState(TreeNode node)
  {
    if ((!node.isLeaf()) && (node.getChildren() != null) && (!node.getChildren().isEmpty()))
    {
      for (TreeNode child : node.getChildren())
      {
        child.setType(node.getType());
        updateChildrenState(child);
      }
    }
  }
  
  /**
   * Row-click handler for leaves. In multi-selection mode it updates the ancestors; a leaf has no
   * children to update.
   */
  private void toggleLeaf(TreeNode node)
  {
    if (this.selectType == 3)
    {
      // Single selection: only one node may be checked at a time
      if (node.getType() == 0)
      {
        node.setType(1);
        this.selectedNode = null;
      }
      else
      {
        // Unchecking the previous choice keeps at most one node checked.
        if (this.selectedNode != null) {
          this.selectedNode.setType(1);
        }
        node.setType(0);
        this.selectedNode = node;
      }
    }
    else
    {
      if (node.getType() == 0) {
        node.setType(1);
      } else {
        node.setType(0);
      }
      updateParentState(node);
    }
    this.adapter.notifyDataSetChanged();
  }
  
  /**
   * The loader fetches the types while the caller shows a busy indicator, then starts this
   * activity with them.
   */
  public static void launch(LbBaseActivity activity, CreateCollaborationEvent.ProjInfo projInfo, int selectType, String consumptionId, boolean addOrEdit)
  {
    new CompTypeLoader(activity, projInfo, selectType, consumptionId).load(addOrEdit);
  }
  
  /**
   * Defaults to no consumption id and add mode.
   */
  public static void launch(LbBaseActivity activity, CreateCollaborationEvent.ProjInfo projInfo, int selectType)
  {
    launch(activity, projInfo, selectType, null, true);
  }
  
  private void initTopBar()
  {
    // -1 leaves the second and third buttons without an icon; initView sets the third one
    // according to the mode.
    this.topBar.init(R.drawable.topbar_back_selector, -1, -1, "选择构件类型", R.drawable.topbar_bg2);
    this.topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener()
    {
      @Override
      public void onClick()
      {
        ChooseCompTypeActivity.this.finish();
      }
    });
  }
  
  /**
   * Rejects a fixed set of labels for projType "1" and a different set for "3"; other project
   * types allow every label. It matches on the label text and needs selectedNode to be non-null,
   * which the caller checks.
   */
  private boolean isCompTypeAllowed()
  {
    if (this.projInfo.projType.equals("1")) {
      return (!this.selectedNode.getLabel().equals("轴网")) && (!this.selectedNode.getLabel().equals("施工段")) && (!this.selectedNode.getLabel().equals("地下室范围")) && (!this.selectedNode.getLabel().equals("净高检查分区")) && (!this.selectedNode.getLabel().equals("房间"));
    }
    if (this.projInfo.projType.equals("3")) {
      return (!this.selectedNode.getLabel().equals("轴网")) && (!this.selectedNode.getLabel().equals("施工段")) && (!this.selectedNode.getLabel().equals("建筑面积"));
    }
    return true;
  }
  
  /**
   * Sends floor, class and sub-class but not spec; the answer comes back in
   * onEventMainThread(GetQdDimResult).
   */
  private void queryQdDim(CollaborationEntity.CoBind bind)
  {
    ConsumptionEntity.GetQdDimArg arg = new ConsumptionEntity.GetQdDimArg();
    arg.ppId = this.projInfo.ppid;
    arg.floor = bind.floor;
    arg.compClass = bind.compClass;
    arg.subCompClass = bind.subClass;
    startJobWithBusyIndicator(new GetQdDimJob(arg), "请稍候...");
  }
  
  /**
   * Needs a non-empty list; the caller passes only lists with more than one item.
   */
  private void showQdDimDialog(final ArrayList<ConsumptionEntity.QdDim> qdDims)
  {
    View dialogView = LayoutInflater.from(this).inflate(R.layout.list_qddim, null);
    ListView qdDimListView = (ListView)dialogView.findViewById(R.id.lv_qddim);
    // Preselecting the first item keeps qdDim valid if the user confirms without tapping.
    qdDims.get(0).isSelected = true;
    this.qdDim = qdDims.get(0);
    final SimpleAdapter<ConsumptionEntity.QdDim> qdDimAdapter = new SimpleAdapter<ConsumptionEntity.QdDim>(this, R.layout.listitem_qddim, qdDims)
    {
      @Override
      protected void convert(AdapterHelper helper, ConsumptionEntity.QdDim item)
      {
        helper.setText(R.id.tv_qddim_name, item.formBak).setVisible(R.id.iv_qddim_check, item.isSelected);
      }
    };
    qdDimListView.setAdapter(qdDimAdapter);
    // With more than three items the list gets a fixed 168dp height, so the dialog scrolls instead
    // of growing.
    if (qdDims.size() > 3)
    {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, DensityUtil.dp2px(this, 168.0F));
      params.setMargins(DensityUtil.dp2px(this, 12.0F), 0, DensityUtil.dp2px(this, 12.0F), 0);
      qdDimListView.setLayoutParams(params);
    }
    // Confirming starts the quantity query; cancelling does nothing and keeps the last tapped item
    // in qdDim.
    new AlertDialog.Builder(this).setTitle("请选择计算项目").setView(dialogView).setPositiveButton("确定", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        ChooseCompTypeActivity.this.queryConsumptionQuantity();
      }
    }).setNegativeButton("取消", null).show();
    qdDimListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
      {
        // Clears every flag before setting the tapped one, so only one check mark shows.
        Iterator iterator = qdDims.iterator();
        while (iterator.hasNext()) {
          ((ConsumptionEntity.QdDim)iterator.next()).isSelected = false;
        }
        qdDims.get(position).isSelected = true;
        qdDimAdapter.notifyDataSetChanged();
        ChooseCompTypeActivity.this.qdDim = qdDims.get(position);
      }
    });
  }
  
  /**
   * Builds one reference model from the selected node's bind with relateType 1; the result arrives
   * in onEventMainThread(GetConsumptionQuantityResult).
   */
  private void queryConsumptionQuantity()
  {
    ConsumptionEntity.GetConsumptionQuantityArg quantityArg = new ConsumptionEntity.GetConsumptionQuantityArg();
    CollaborationEntity.CoBind bind = this.coBindMap.get((int)this.selectedNode.getId());
    ConsumptionEntity.ConsumptionRefModel refModel = new ConsumptionEntity.ConsumptionRefModel();
    refModel.floor = bind.floor;
    refModel.prof = bind.spec;
    refModel.compclass = bind.compClass;
    refModel.subclass = bind.subClass;
    ArrayList<ConsumptionEntity.ConsumptionRefModel> refModels = new ArrayList<>();
    refModels.add(refModel);
    quantityArg.ppId = this.projInfo.ppid;
    quantityArg.relateType = 1;
    quantityArg.consumptionRefModelList = refModels;
    // projType "3" reaches this point without a qdDim step, so the calculation item is sent only
    // for "1".
    if (this.projInfo.projType.equals("1"))
    {
      quantityArg.formBak = this.qdDim.formBak;
      quantityArg.projQdDimKey = this.qdDim.projQdDimKey;
    }
    startJobWithBusyIndicator(new GetConsumptionQuantityJob(quantityArg), "请稍候...");
  }
  
  private void startConsumptionActivity()
  {
    Intent intent;
    // Add versus edit decides which consumption screen receives the chosen type.
    if (this.addOrEdit) {
      intent = new Intent(this, AddConsumptionActivity.class);
    } else {
      intent = new Intent(this, ConsumptionEditActivity.class);
    }
    // FLAG_ACTIVITY_CLEAR_TOP
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The same node-id key used across the class finds the bind to pass on.
    intent.putExtra("comptype", this.coBindMap.get((int)this.selectedNode.getId()));
    intent.putExtra("AddConsumptionActivity.relationType", 1);
    intent.putExtra("AddConsumptionActivity.qdDim", this.qdDim);
    if (this.consumptionId != null) {
      intent.putExtra("ChooseCompTypeActivity.consumptionValue", this.consumptionId);
    }
    startActivity(intent);
  }
  
  @Override
  protected void bindView()
  {
    super.bindView();
    // The layout must be set before the views are looked up.
    setContentView(R.layout.activity_choose_comptype);
    this.topBar = ((TopBar)getViewById(R.id.topbar_choose_comptype));
    this.listView = ((ListView)getViewById(R.id.lv_comptype));
  }
  
  @Override
  protected void initView()
  {
    super.initView();
    initTopBar();
    Intent intent = getIntent();
    this.addOrEdit = intent.getBooleanExtra("ConsumptionView.addOrEdit", true);
    this.compTypeNodes = ((List)intent.getSerializableExtra("ChooseCompTypeActivity.compTypeNodes"));
    this.selectType = getIntent().getIntExtra("select_type", 1);
    this.consumptionId = getIntent().getStringExtra("ChooseCompTypeActivity.consumptionId");
    // A prebuilt list, from the collaboration detail path, gives a view-only screen: no complete
    // button, no tree build, and projInfo stays null.
    if (intent.getSerializableExtra("CollaborationDetailActivity.comType") != null)
    {
      this.compTypes = ((List)intent.getSerializableExtra("CollaborationDetailActivity.comType"));
      this.topBar.setTitle("构件类型");
      this.topBar.setThirdBtnUI(-1);
    }
    else
    {
      this.topBar.setThirdBtnUI(R.drawable.topbar_complete_selector);
      this.projInfo = ((CreateCollaborationEvent.ProjInfo)intent.getSerializableExtra("ChooseCompTypeActivity.projectInfoParam"));
      // -1 marks top-level nodes as having no parent.
      buildCompTypes(this.compTypeNodes, -1);
    }
    this.topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener()
    {
      @Override
      public void onClick()
      {
        // Multi-selection path: collects the binds of checked leaves.
        if (ChooseCompTypeActivity.this.selectType != 3)
        {
          for (TreeNode treeNode : (List<TreeNode>)ChooseCompTypeActivity.this.adapter.getNodes())
          {
            // Only leaves count; a parent's state is derived from its children.
            if ((treeNode.isLeaf()) && (treeNode.getType() == 0))
            {
              int id = (int)treeNode.getId();
              CollaborationEntity.CoBind bind = ChooseCompTypeActivity.this.coBindMap.get(id);
              // Nodes without a bind are skipped.
              if (bind != null)
              {
                bind.ppid = ChooseCompTypeActivity.this.projInfo.ppid;
                bind.projType = String.valueOf(ChooseCompTypeActivity.this.projInfo.projType);
                ChooseCompTypeActivity.this.coBinds.add(bind);
              }
            }
          }
          if (ChooseCompTypeActivity.this.coBinds.isEmpty())
          {
            Toast.makeText(ChooseCompTypeActivity.this, "请选择需要关联的构件类型", Toast.LENGTH_SHORT).show();
          }
          else if (ChooseCompTypeActivity.this.selectType == 6)
          {
            // selectType 6 hands the binds to the process screen through ARouter.
            ARouter.getInstance().build("/Process/AddEditProcessActivity").withInt("relateType", 3).withSerializable("coBinds", (Serializable)ChooseCompTypeActivity.this.coBinds).withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(ChooseCompTypeActivity.this);
          }
          else
          {
            // Reads select_type from the intent again: 1 returns to CreateCooperationActivity, and
            // anything else to UpLoadDocActivity.
            int intentSelectType = ChooseCompTypeActivity.this.getIntent().getIntExtra("select_type", 1);
            Intent resultIntent = new Intent(ChooseCompTypeActivity.this, intentSelectType == 1 ? CreateCooperationActivity.class : UpLoadDocActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("type_key_on_new_intent", 1);
            resultIntent.putExtra("type_key", 3);
            resultIntent.putExtra("comptype", (Serializable)ChooseCompTypeActivity.this.coBinds);
            resultIntent.putExtra("proj", ChooseCompTypeActivity.this.projInfo);
            ChooseCompTypeActivity.this.startActivity(resultIntent);
          }
        }
        else if (ChooseCompTypeActivity.this.selectedNode != null)
        {
          if (!ChooseCompTypeActivity.this.isCompTypeAllowed())
          {
            Toast.makeText(ChooseCompTypeActivity.this, "所选" + ChooseCompTypeActivity.this.selectedNode.getLabel() + "不支持添加消耗量，请重新选择", Toast.LENGTH_SHORT).show();
          }
          else if (ChooseCompTypeActivity.this.projInfo.projType.equals("3"))
          {
            ChooseCompTypeActivity.this.queryConsumptionQuantity();
          }
          else
          {
            // Other project types first fetch calculation items for the selected sub-class.
            ChooseCompTypeActivity.this.queryQdDim(ChooseCompTypeActivity.this.coBindMap.get((int)ChooseCompTypeActivity.this.selectedNode.getId()));
          }
        }
        else {
          Toast.makeText(ChooseCompTypeActivity.this, "请至少选择一个构件小类", Toast.LENGTH_SHORT).show();
        }
      }
    });
    try
    {
      // The adapter receives the flat beans and the select type.
      this.adapter = new TreeNodeAdapter<>(this.listView, this, this.compTypes, 0, 0, getIntent().getIntExtra("select_type", 1));
      this.adapter.setOnNodeClickListener(new TreeAdapter.OnNodeClickListener()
      {
        @Override
        public void onClick(TreeNode node, int position, int level)
        {
          if (node.isLeaf()) {
            ChooseCompTypeActivity.this.toggleLeaf(node);
          }
        }
      });
      this.listView.setAdapter(this.adapter);
    }
    catch (IllegalAccessException exception)
    {
      exception.printStackTrace();
    }
    // Checkbox handler; unlike a row click, it also pushes the new state down to the children.
    this.adapter.setOnNodeClickListener(new TreeNodeAdapter.TreeNodeCheckListener()
    {
      @Override
      public void onItemCheckClick(TreeNode node)
      {
        if (ChooseCompTypeActivity.this.selectType == 3) {
          if (node.getType() == 0)
          {
            node.setType(1);
            ChooseCompTypeActivity.this.selectedNode = null;
          }
          else
          {
            if (ChooseCompTypeActivity.this.selectedNode != null) {
              ChooseCompTypeActivity.this.selectedNode.setType(1);
            }
            node.setType(0);
            ChooseCompTypeActivity.this.selectedNode = node;
          }
        }
        else
        {
          if (node.getType() == 0) {
            node.setType(1);
          } else {
            node.setType(0);
          }
          ChooseCompTypeActivity.this.updateParentState(node);
          ChooseCompTypeActivity.this.updateChildrenState(node);
        }
        ChooseCompTypeActivity.this.adapter.notifyDataSetChanged();
      }
    });
    this.adapter.toggleExpand(0);
  }
  
  public void onEventMainThread(ConsumptionEntity.GetConsumptionQuantityResult result)
  {
    dismissBusyIndicator();
    // A quantity above zero opens the consumption screen; zero or less shows a message worded by
    // projType. Failures show the server message unless already handled.
    if (result.isSucc)
    {
      if (result.number.doubleValue() > 0.0D)
      {
        startConsumptionActivity();
      }
      else
      {
        Toast.makeText(this, this.projInfo.projType.equals("3") ? "所选构件模型未做净重计算，请重新选择" : "所选构件模型工程量为0，请重新选择", Toast.LENGTH_SHORT).show();
      }
    }
    else if (!result.isExceptionHandled) {
      Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
    }
  }
  
  public void onEventMainThread(ConsumptionEntity.GetQdDimResult result)
  {
    dismissBusyIndicator();
    if (result.isSucc)
    {
      // One item is used directly; several open the picker; none shows a message that the type has
      // no calculation items.
      if ((result.qdDimList != null) && (!result.qdDimList.isEmpty())) {
        if (result.qdDimList.size() == 1)
        {
          this.qdDim = result.qdDimList.get(0);
          queryConsumptionQuantity();
        }
        else
        {
          showQdDimDialog(result.qdDimList);
        }
      } else {
        Toast.makeText(this, "所选构件小类无计算项目，不支持录入消耗量", Toast.LENGTH_SHORT).show();
      }
    }
    else if (!result.isExceptionHandled) {
      Toast.makeText(this, result.getErrMsg(), Toast.LENGTH_SHORT).show();
    }
  }
  
  // Loads the component types on a private event bus, then opens ChooseCompTypeActivity with them
  public static class CompTypeLoader
  {
    private boolean addOrEdit;
    private LbBaseActivity activity;
    private String consumptionId;
    /**
     * A private bus per loader means only this loader receives the result event.
     */
    protected EventBus eventBus = EventBus.builder().build();
    private CreateCollaborationEvent.ProjInfo projInfo;
    private int selectType;
    
    public CompTypeLoader(LbBaseActivity activity, CreateCollaborationEvent.ProjInfo projInfo, int selectType, String consumptionId)
    {
      this.activity = activity;
      this.projInfo = projInfo;
      this.selectType = selectType;
      this.consumptionId = consumptionId;
    }
    
    /**
     * Registers before queuing the job so the result event cannot arrive unheard.
     */
    private void load(boolean addOrEdit)
    {
      this.addOrEdit = addOrEdit;
      this.eventBus.register(this);
      GetComptypesEvent.CompConditionParam conditionParam = new GetComptypesEvent.CompConditionParam();
      conditionParam.projType = Integer.parseInt(this.projInfo.projType);
      conditionParam.ppid = this.projInfo.ppid;
      GetCompTypesJob job = new GetCompTypesJob(conditionParam);
      job.setEventBus(this.eventBus);
      AppContext.getJobManager().addJobInBackground(job);
      this.activity.showBusyIndicator("正在获取工程构件类型列表", new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // Cancelling unregisters, so a late result is dropped and the activity never starts.
          CompTypeLoader.this.eventBus.unregister(CompTypeLoader.this);
        }
      });
    }
    
    public void onEventMainThread(GetComptypesEvent event)
    {
      this.activity.dismissBusyIndicator();
      // Unregistering at once means one load starts at most one activity.
      this.eventBus.unregister(this);
      if (event.isSucc)
      {
        Intent intent = new Intent(this.activity, ChooseCompTypeActivity.class);
        // The tree travels as a Serializable extra, read back in initView under the same key.
        intent.putExtra("ChooseCompTypeActivity.compTypeNodes", (Serializable)event.result);
        intent.putExtra("ChooseCompTypeActivity.projectInfoParam", this.projInfo);
        intent.putExtra("select_type", this.selectType);
        intent.putExtra("ConsumptionView.addOrEdit", this.addOrEdit);
        if (this.consumptionId != null) {
          intent.putExtra("ChooseCompTypeActivity.consumptionId", this.consumptionId);
        }
        this.activity.startActivity(intent);
      }
      else
      {
        Toast.makeText(this.activity, event.errMsg, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
