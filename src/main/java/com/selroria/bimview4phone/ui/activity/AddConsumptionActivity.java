/*
 * Screen for entering actual consumption records: a header row holds department, project and date
 * range, each list row is one consumption item, and a footer holds attachments. bindView reads the
 * launch extras and builds the list; the header and footer are built at once when name and unit
 * attributes for the type are cached, or after GetConsumptionAttrListJob reports success. Picker
 * screens send results back through onActivityResult and onNewIntent, which edit the matching item
 * or the header state. Submitting validates the rows, logs the operation and starts
 * AddConsumptionJob. On success the item names and units are saved as history, which seeds the
 * next screen's starting rows.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.helper.DocOpenHelper;
import com.selroria.bimview4phone.jobs.AddConsumptionJob;
import com.selroria.bimview4phone.jobs.GetConsumptionAttrListJob;
import com.selroria.bimview4phone.logaspectj.ConsumptionLogGroup;
import com.selroria.bimview4phone.ui.adapter.ConsumptionAdapter2;
import com.selroria.bimview4phone.ui.view.ConsumptionHeaderView;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ConsumptionHistoryDao;
import com.selroria.mylubancommon.database.ConsumptionHistory;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.ChooseDeptActivity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments.AttachmentItem;
import com.selroria.mylubancommon.ui.view.attachment.LBAttachmentView;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class AddConsumptionActivity extends MyLubanBaseActivity {

	private TopBar topBar;              // 导航栏
	private LinearLayout operateLayout; // 操作权限布局
	private TextView addButton;         // 添加条目按钮
	private TextView commitButton;      // 提交按钮
	private RecyclerView recyclerView;  // 条目列表
	private LinearLayoutManager layoutManager; // 列表layout manager
	private ConsumptionAdapter2 adapter; // ConsumptionAdapter2


	/**
	 * Hides the bottom button bar while the soft keyboard is up; requestLayout makes the list lay
	 * out again against the changed bar.
	 */
	private void hideOperateBar() {
		operateLayout.setVisibility(View.GONE);
		recyclerView.requestLayout();
	}
	private void showOperateBar() {
		operateLayout.setVisibility(View.VISIBLE);
		recyclerView.requestLayout();
	}

	// 列表header, footer
	private ConsumptionHeaderView headerView;
	/**
	 * Attachment footer; it is only assigned in initHeaderAndFooter, so it stays null until the
	 * attribute data is ready.
	 */
	private LBAttachmentView attachmentView;
	/**
	 * Electronic documents chosen so far; it must match the type-2 items in attachmentView,
	 * because it is handed to the document picker as the current selection.
	 */
	private List<AddAttachBaseAdapter.BvDocInfo> docList = new ArrayList<>();

	/**
	 * The extra keys written here are the ones bindView reads back; deptInfo is stored as the
	 * department id string.
	 */
	public static void start(LbBaseActivity from, int consumptionType, CreateCollaborationEvent.ProjInfo projInfo, String deptInfo) {
		Intent intent = new Intent(from, AddConsumptionActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("AddConsumptionActivity.consumptionType", consumptionType);
		extras.putSerializable("AddConsumptionActivity.consumptionInitArg", projInfo);
		extras.putString("AddConsumptionActivity.consumption_dept_id", deptInfo);
		intent.putExtras(extras);
		from.startActivity(intent);
	}

	/**
	 * Returning true opts this screen into event-bus delivery, which the two onEventMainThread
	 * handlers below depend on.
	 */
	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}

	@Override
	protected boolean shouldHideKeyboard() {
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Type 1 carries a newly selected project, type 3 a document selection; any other value,
		// including the default -1, skips straight to the item-selection handling.
		int type_key_on_new_intent = intent.getIntExtra("type_key_on_new_intent", -1);
		if (type_key_on_new_intent == 1) {
			CreateCollaborationEvent.ProjInfo proj = (CreateCollaborationEvent.ProjInfo) intent.getSerializableExtra("proj");
			if (proj != null) {
				// When the same project is chosen again the method returns here, so the
				// item-selection handling further down is skipped for this intent.
				if (projInfo != null && proj.ppid.equals(projInfo.ppid)) {//项目没有改变
					return;
				} else {
					headerView.setProjectName(proj.projName);
					projInfo = proj;
					projectId = projInfo.ppid;
					adapter.updateProjInfo(proj);
				}
			}
		} else if (type_key_on_new_intent == 3) {
			applyChosenDocs(intent);
		}

		//条目选择
		int relationType = intent.getIntExtra("AddConsumptionActivity.relationType", 1);
		String consumptionId = intent.getStringExtra("ChooseCompTypeActivity.consumptionValue");
		ConsumptionEntity.QdDim consumptionQdDim = (ConsumptionEntity.QdDim) intent.getSerializableExtra("AddConsumptionActivity.qdDim");
		int elementViewPostion = adapter.findPosition(consumptionId);
		if (relationType == 1) {//构件绑定
			CollaborationEntity.CoBind coBind = (CollaborationEntity.CoBind) intent.getSerializableExtra("comptype");
			if (coBind != null) {
				ConsumptionEntity.ConsumptionRefModel consumptionRefModel = new ConsumptionEntity.ConsumptionRefModel();
				consumptionRefModel.floor = coBind.floor;
				consumptionRefModel.prof = coBind.spec;
				consumptionRefModel.compclass = coBind.compClass;
				consumptionRefModel.subclass = coBind.subClass;

				// 转发条目选择信息到列表
				ArrayList<ConsumptionEntity.ConsumptionRefModel> consumptionRefModelList = new ArrayList<>();
				consumptionRefModelList.add(consumptionRefModel);
				adapter.c(elementViewPostion).consumptionRefModelList = consumptionRefModelList;
				adapter.c(elementViewPostion).relateType = 1;

				if (consumptionQdDim!=null){
					adapter.c(elementViewPostion).projQdDimKey = consumptionQdDim.projQdDimKey;
					adapter.c(elementViewPostion).formBak = consumptionQdDim.formBak;
				}

				// The row notified is findPosition's index plus one, the same offset used wherever
				// a single item is refreshed in this class.
				adapter.notifyItemChanged(elementViewPostion+1);
			}
		}else if (relationType == 2) {//清单项目绑定
			ArrayList<ConsumptionEntity.ConsumptionRefModel> consumptionRefModelList =  (ArrayList<ConsumptionEntity.ConsumptionRefModel>) intent.getSerializableExtra("AddConsumptionActivity.consumptionRefModel");
			if (consumptionRefModelList!=null){

				// 转发条目选择信息到列表
				adapter.c(elementViewPostion).consumptionRefModelList = consumptionRefModelList;
				adapter.c(elementViewPostion).relateType = 2;
				// One bound bill item changes relateType from 2 to 3; for example a list of two
				// references keeps 2, a list of exactly one becomes 3.
				if (consumptionRefModelList.size()==1){
					adapter.c(elementViewPostion).relateType = 3;
				}

				if (consumptionQdDim != null) {
					adapter.c(elementViewPostion).projQdDimKey = consumptionQdDim.projQdDimKey;
					adapter.c(elementViewPostion).formBak = consumptionQdDim.formBak;
				}

				adapter.notifyItemChanged(elementViewPostion+1);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without result data nothing below runs, including the attachment forwarding.
		if (data == null) {
			return;
		}

		// 转发附件选择结果
		attachmentView.handleActivityResult(requestCode, resultCode, data);

		String consumptionId = data.getStringExtra("ChooseElementActivity.consumptionValue");
		int elementViewPostion = adapter.findPosition(consumptionId);
		switch (requestCode) {
			case 100://选择消耗量名称的返回结果
				adapter.c(elementViewPostion).consumptionName = data.getStringExtra("ChooseElementActivity.elementValue");
				adapter.notifyItemChanged(elementViewPostion +1);
				break;
			case 101://选择消耗量单位的返回结果
				adapter.c(elementViewPostion).consumptionUnit = data.getStringExtra("ChooseElementActivity.elementValue");

				adapter.notifyItemChanged(elementViewPostion +1);
				break;
			case 3://选择文档的返回结果
				applyChosenDocs(data);
				break;
			// Request code 10 matches ChooseDeptActivity.start in the header listener, and the
			// result is only applied when resultCode is also 10.
			case 10://选择部门的返回结果
				if (resultCode == 10) {
					CompInfo.CompItem deptInfo = (CompInfo.CompItem)data.getSerializableExtra("ChooseDeptActivity.deptInfo");
					String deptId = deptInfo.id;
					String deptName = deptInfo.name;
					headerView.setDeptName(deptName);
					// A project belongs to a department, so a new or first department clears the
					// project: projectId becomes 0, the header name empties and the adapter gets a
					// null project. Choosing the same department keeps the current project.
					if (this.deptId == null || !this.deptId.equals(deptId)) {
						this.deptId = deptId;
						headerView.setProjectName(null);
						projInfo = null;
						projectId = 0;
						adapter.updateProjInfo((CreateCollaborationEvent.ProjInfo) null);
					}
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On Lollipop and later the translucent status bar flag is cleared so the status bar can
		// be painted in the top bar's colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.common_top_color));
		}
	}

	@Override
	protected void bindView() {
		super.bindView();
		setContentView(R.layout.activity_consumption);

		// consumptionType defaults to 1 and also keys the cached name and unit attribute lists
		// used below and in buildConsumptionItems.
		consumptionType = getIntent().getIntExtra("AddConsumptionActivity.consumptionType", 1);
		projInfo = (CreateCollaborationEvent.ProjInfo) getIntent().getSerializableExtra("AddConsumptionActivity.consumptionInitArg");
		if (projInfo != null) {
			projectId = projInfo.ppid;
		}
		this.deptId = getIntent().getStringExtra("AddConsumptionActivity.consumption_dept_id");
		topBar = (TopBar) getViewById(R.id.topbar_consumption);
		operateLayout = (LinearLayout) getViewById(R.id.llyt_operate_consumption);
		addButton = (TextView) getViewById(R.id.tv_add_consumption);
		commitButton = (TextView) getViewById(R.id.tv_commit_consumption);
		recyclerView = (RecyclerView) getViewById(R.id.rv_consumption);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The adapter must exist before initHeaderAndFooter runs, as that method attaches the
		// header, footer and starting items to it.
		adapter = new ConsumptionAdapter2(R.layout.listitem_consumption, null, projInfo, true);
		recyclerView.setAdapter(adapter);

		// If either the name or the unit attributes for this type are empty, they are fetched
		// first and the header and footer wait for GetConsumptionAttrListResult; otherwise
		// everything is built immediately.
		if (ConsumptionCache.getInstance().nameAttrs.get(consumptionType).isEmpty() || ConsumptionCache.getInstance().unitAttrs.get(consumptionType).isEmpty()) {
			startJobWithBusyIndicator(new GetConsumptionAttrListJob(consumptionType), "请稍候...");
		} else {
			initHeaderAndFooter();
		}
	}

	@Override
	protected void initView() {
		super.initView();

		topBar.init(R.drawable.topbar_back_selector, -1, -1, "录入实际消耗量", R.drawable.topbar_bg2);
		topBar.refresh();

		topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
			@Override
			public void onClick() {
				finish();
			}
		});

		//添加按钮
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.addItem(consumptionType, recyclerView, layoutManager);
			}
		});
		//提交按钮
		commitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitConsumption();
			}
		});

		// 软键盘弹出时隐藏操作栏，收起时显示
		final int viewMinHeight = DensityUtil.getScreenSize(this).second / 4;
		((ViewGroup) findViewById(android.R.id.content)).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// A zero bottom on either side means the view has not been measured yet, so those
				// changes are ignored.
				if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > viewMinHeight)) {
					hideOperateBar();
				} else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > viewMinHeight)) {
					showOperateBar();
				}
			}
		});
	}

	// 初始化列表header和footer
	private void initHeaderAndFooter() {
		headerView = new ConsumptionHeaderView(this);
		headerView.setOnChooseListener(new ConsumptionHeaderView.OnChooseListener() {
			@Override public void onChooseDept() {
				// Request code 10 is handled in onActivityResult, where a changed department also
				// clears the project.
				ChooseDeptActivity.start(AddConsumptionActivity.this, 10);
			}
			@Override
			public void onChooseProject() {
				// The current deptId is passed so the project list matches the department; the
				// chosen project comes back through onNewIntent with type 1.
				SelectProjectActivity.start(AddConsumptionActivity.this, 1, 3, deptId);
			}
		});
		headerView.setData(consumptionType, deptId);
		headerView.setProjectName(projInfo != null ? projInfo.projName : null);
		headerView.setEditable(true);
		adapter.b(headerView);

		// 列表footer: 附件
		View footerView = LayoutInflater.from(this).inflate(R.layout.consumption_add_footer_view, null);
		attachmentView = (LBAttachmentView) footerView.findViewById(R.id.lbav_consumption_add);
		attachmentView.setOnOperateListener(new LBAttachmentView.OnOperateListener() {
			@Override public void onAddClick() {
				attachmentView.showItemsDialog(new LBPhotoView.DialogItemClickListener() {
					@Override public void onDialogItemClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:// 选择文档
								// Request code 3 is handled by applyChosenDocs; the allowed count
								// is the maximum minus all current attachments, for example 9
								// minus 4 leaves 5.
								ChooseDocActivity.start(AddConsumptionActivity.this, 3, attachmentView.getMaxNum() - attachmentView.getAttachment().size(), docList, null, deptId);
								break;
							case 1:// 选择附件
								attachmentView.openFileChooser();
								break;
						}
					}
				});
			}

			@Override public void onItemClick(AttachmentItem item, int index) {
				switch (item.type) {
					case 2:// 电子文档
						if (item.data instanceof AddAttachBaseAdapter.BvDocInfo) {
							DocOpenHelper.openDocument(AddConsumptionActivity.this, (AddAttachBaseAdapter.BvDocInfo) item.data);
						}
						break;
					case 5:// 本地文件
						attachmentView.openFile(item.filePath);
						break;
				}
			}

			@Override public void onItemLongClick(final AttachmentItem item, int index) {
			}

			@Override public void onItemDelete(AttachmentItem item, int index) {
				attachmentView.removeAttachment(index);
				// 同步移除所删的文档
				if (item.type == 2 && item.data instanceof AddAttachBaseAdapter.BvDocInfo) {
					docList.remove(item.data);
				}
			}
		});
		adapter.d(footerView);

		// Starting rows come from saved history or from the first cached name and unit; the
		// operation buttons become visible only after this point.
		adapter.a(buildConsumptionItems());
		adapter.g(null);
		// 显示操作按钮
		operateLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * Nothing is logged or sent when validation fails; the header's start and end times and the
	 * current attachments go out with the items.
	 */
	private void submitConsumption() {
		boolean isValid = adapter.validate(recyclerView);
		if (!isValid) {
			return;
		}

		// 上报日志
		collectLog(projectId, ProjectLogService.OperationType.ADD_CONSUMPTION.getLabel());

		ConsumptionEntity.AddConsumptionLocalParam addConsumptionLocalParam = new ConsumptionEntity.AddConsumptionLocalParam();
		addConsumptionLocalParam.ppId = projectId;
		addConsumptionLocalParam.consumptionType = consumptionType;
		addConsumptionLocalParam.startDateMillis = headerView.getStartTime();
		addConsumptionLocalParam.endDateMillis = headerView.getEndTime();
		addConsumptionLocalParam.consumptionItemList = adapter.getItems();
		addConsumptionLocalParam.attachmentList = attachmentView.getAttachment();
		startJobWithBusyIndicator(new AddConsumptionJob(addConsumptionLocalParam), "正在提交...");
	}

	/**
	 * 有缓存历史数据则优先使用；
	 * 否则取第一个名称和单位作为默认数据
	 */
	private List<ConsumptionEntity.ConsumptionCustomItem> buildConsumptionItems() {
		// An empty list is returned when the history query throws, because the exception is only
		// logged.
		List<ConsumptionEntity.ConsumptionCustomItem> itemList = new ArrayList<>();
		int enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
		try {
			// History is filtered by enterprise and consumption type but not by project, and
			// ordering by groupOrder restores the sequence saveConsumptionHistory wrote.
			List<ConsumptionHistory> consumptionHistories = DaoManager.getInstance()
					.getConsumptionHistoryDao()
					.queryBuilder()
					.where(ConsumptionHistoryDao.Properties.enterpriseId.eq(enterpriseId), ConsumptionHistoryDao.Properties.consumptionType.eq(consumptionType))
					.orderAsc(ConsumptionHistoryDao.Properties.groupOrder)
					.list();
			if (consumptionHistories == null || consumptionHistories.isEmpty()) {
				ConsumptionEntity.ConsumptionCustomItem itemDefault = new ConsumptionEntity.ConsumptionCustomItem();
				// Each item gets a fresh random id, which findPosition later uses to match picker
				// results to the right row.
				itemDefault.consumptionId = UUID.randomUUID().toString();
				// Falls back to an empty string when no cached attribute exists, otherwise takes
				// the first cached entry.
				itemDefault.consumptionName = ConsumptionCache.getInstance().nameAttrs.get(consumptionType).isEmpty() ? "" : ConsumptionCache.getInstance().nameAttrs.get(consumptionType).get(0).attrName;
				itemDefault.consumptionUnit = ConsumptionCache.getInstance().unitAttrs.get(consumptionType).isEmpty() ? "" : ConsumptionCache.getInstance().unitAttrs.get(consumptionType).get(0).attrName;
				itemList.add(itemDefault);
			} else {
				for (ConsumptionHistory consumptionHistory : consumptionHistories) {
					ConsumptionEntity.ConsumptionCustomItem itemHistory = new ConsumptionEntity.ConsumptionCustomItem();
					itemHistory.consumptionId = UUID.randomUUID().toString();
					itemHistory.consumptionName = consumptionHistory.getConsumptionName();
					itemHistory.consumptionUnit = consumptionHistory.getConsumptionUnit();
					itemList.add(itemHistory);
				}
			}
		} catch (Exception e) {
			Logger.log("zt", Logger.getStackTraceString(e));
		}
		return itemList;
	}

	/**
	 * Runs only after a successful submission and replaces the stored history for this enterprise
	 * and type with the current items.
	 */
	private void saveConsumptionHistory() {
		int enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
		List<ConsumptionEntity.ConsumptionCustomItem> consumptionItems = adapter.g();
		List<ConsumptionHistory> consumptionHistories = new ArrayList<>();
		// groupOrder follows list order, so three items are stored as 0, 1 and 2 and come back in
		// that order.
		int groupOrder = 0;
		for (ConsumptionEntity.ConsumptionCustomItem consumptionItem : consumptionItems) {
			ConsumptionHistory consumptionHistory = new ConsumptionHistory();
			consumptionHistory.setEnterpriseId(enterpriseId);
			consumptionHistory.setProjectId(projectId);
			consumptionHistory.setConsumptionType(consumptionType);
			consumptionHistory.setGroupName("default");
			consumptionHistory.setGroupOrder(groupOrder);
			consumptionHistory.setConsumptionName(consumptionItem.consumptionName);
			consumptionHistory.setConsumptionUnit(consumptionItem.consumptionUnit);
			consumptionHistories.add(consumptionHistory);
			groupOrder++;
		}
		try {
			List<ConsumptionHistory> curHis = DaoManager.getInstance()
					.getConsumptionHistoryDao()
					.queryBuilder()
					.where(ConsumptionHistoryDao.Properties.enterpriseId.eq(enterpriseId), ConsumptionHistoryDao.Properties.consumptionType.eq(consumptionType))
					.list();
			// Old rows are deleted before the insert so history never mixes two submissions; an
			// exception is only logged, which can leave the old rows deleted and the new ones not
			// inserted.
			if (curHis != null && !curHis.isEmpty()) {
				DaoManager.getInstance().getConsumptionHistoryDao().deleteInTx(curHis);
			}

			DaoManager.getInstance().getConsumptionHistoryDao().insertInTx(consumptionHistories);
		} catch (Exception e) {
			Logger.log("zt", Logger.getStackTraceString(e));
		}
	}

	/**
	 * Zero when no project is selected; set from projInfo.ppid in bindView and onNewIntent.
	 */
	private int projectId;
	private int consumptionType;

	private CreateCollaborationEvent.ProjInfo projInfo;
	private String deptId;

	/**
	 * Success builds the header and footer that bindView deferred; an unhandled failure hands the
	 * adapter an error message with a callback that restarts the same job.
	 */
	public void onEventMainThread(ConsumptionEntity.GetConsumptionAttrListResult result) {
		dismissBusyIndicator();
		if (result.isSucc) {
			initHeaderAndFooter();
		} else {
			if (!result.isExceptionHandled) {// 如果失败，并且没有被处理的话
				adapter.a(this, R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
					@Override
					public void a() {
						startJobWithBusyIndicator(new GetConsumptionAttrListJob(consumptionType), "请稍候...");
					}
				});
			}
		}
	}

	/**
	 * After a successful save, the shared flags tell other screens that consumption and dynamic
	 * data changed before this screen closes.
	 */
	public void onEventMainThread(ConsumptionEntity.AddConsumptionResult result) {
		dismissBusyIndicator();
		if (result.isSucc) {
			showToast("添加成功");

			// 成功增加消耗量后保存历史数据
			saveConsumptionHistory();
			ConsumptionDataActivity.autoSwitchOnRestart = true;
			AppState.getInstance().consumptionChanged = true;
			AppState.getInstance().dynamicChanged = true;
			finish();
		} else {
			if (!result.isExceptionHandled) {// 如果失败，并且没有被处理的话
				// Error code 1001 shows the server message, or a fixed no-permission message when
				// that message is null or empty; other codes use getErrMsg.
				showToast(result.errCode == 1001 ? (result.errMsg == null || result.errMsg.isEmpty() ? "无\"添加消耗量\"功能使用权限，请联系企业管理员" : result.errMsg) : result.getErrMsg());
			}
		}
	}

	/**
	 * 应用文档选择结果
	 */
	private void applyChosenDocs(Intent data) {
		// The chosen list replaces the previous document selection: type-2 items are removed from
		// getAttachment's list, while other types such as local files stay.
		List<AddAttachBaseAdapter.BvDocInfo> chosenDocList = (List<AddAttachBaseAdapter.BvDocInfo>) data.getSerializableExtra(ChooseDocActivity.keyAddDoc);
		docList.clear();
		for (Iterator<AttachmentItem> iterator = attachmentView.getAttachment().iterator(); iterator.hasNext(); ) {
			AttachmentItem item = iterator.next();
			if (item.type == 2) {
				iterator.remove();
			}
		}
		docList.addAll(chosenDocList);
		List<AttachmentItem> attachmentItems = new ArrayList<AttachmentItem>();
		for (AddAttachBaseAdapter.BvDocInfo bvDocInfo : chosenDocList) {
			AttachmentItem attachmentItem = new AttachmentItem();
			attachmentItem.name = bvDocInfo.filename;
			attachmentItem.size = bvDocInfo.filesize;
			attachmentItem.type = 2;
			attachmentItem.data = bvDocInfo;
			attachmentItems.add(attachmentItem);
		}
		attachmentView.addAttachments(attachmentItems);
		// The attachment adapter is refreshed explicitly after both the removals and the
		// additions.
		attachmentView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Static part describing collectLog's execution, built once when the class loads and reused
	 * for every call.
	 */
	private static JoinPoint.StaticPart collectLogJoinPoint;

	private static void initJoinPoints() {
		Factory factory = new Factory("AddConsumptionActivity.java", AddConsumptionActivity.class);
		// The signature lists collectLog's parameter types and names so the log group can read
		// them from the join point.
		collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.AddConsumptionActivity", "long:java.lang.String", "ppid:function", "", "void"), 551);
	}

	static {

		initJoinPoints();

	}

	// 交给日志切面上报
	private void collectLog(long ppid, String function) {
		// The int projectId arrives widened to long and is boxed into the join point next to the
		// operation label.
		JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, Conversions.longObject(ppid), function);
		ConsumptionLogGroup.getInstance().logConsumptionSave(joinPoint, ppid, function);
	}

}
