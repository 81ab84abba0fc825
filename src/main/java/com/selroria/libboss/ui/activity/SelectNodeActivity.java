/*
 * Lets the user pick, add or delete a node type for one department, and hands the picked node back
 * to the caller as result 101 with the serialized node under "select_node". Pull-to-refresh and
 * the initial auto refresh send a GetNodeJob, and the replies arrive as event-bus events handled
 * on the main thread. Adding goes through a validated dialog and an AddNodeJob, and deleting goes
 * through the row's swipe menu and a DeteleNodeJob. Both actions are gated by FeaturePermission
 * and logged through collectLog. The nodes list is handed to the adapter, nodeTypeNames mirrors
 * the loaded names in order, and deleteIndex carries the row position from the delete tap to the
 * delete result.
 */
package com.selroria.libboss.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libboss.R;
import com.selroria.libboss.aspect.BossGroupLogger;
import com.selroria.libboss.cache.NodeCache;
import com.selroria.libboss.events.NodeEvent;
import com.selroria.libboss.job.AddNodeJob;
import com.selroria.libboss.job.DeteleNodeJob;
import com.selroria.libboss.job.GetNodeJob;
import com.selroria.libboss.log.BossLogService;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeMenuRecyclerView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.List;

public class SelectNodeActivity extends MyLubanBaseActivity {

	/**
	 * Intent extra key: start writes the department id under it and bindView reads it back.
	 */
	private final static String PARAM_DEPID = "dept_id";
	private MaterialRefreshLayout refreshLayout;
	private SwipeMenuRecyclerView recyclerView;
	private TopBar topBar;
	private SelectNodeAdapter adapter;
	private List<NodeEvent.Node> nodes = new ArrayList<>();
	private String deptId;
	/**
	 * Rebuilt in load order on each successful fetch and used by the add dialog to reject a name
	 * already in the list before any request is sent.
	 */
	private List<String> nodeTypeNames = new ArrayList<>();
	/**
	 * Set when a delete is tapped and read only when the DeleteNodeResult arrives.
	 */
	private int deleteIndex;
	/**
	 * Becomes true on the first GetNodeResult, whether it succeeded or failed, and is passed in
	 * every later request parameter.
	 */
	private boolean loaded = false;

	/**
	 * Request code 100 is used here, and the caller recognises the picked node by result code 101.
	 */
	public static void start(Activity activity, String deptId) {
		Intent intent = new Intent(activity, SelectNodeActivity.class);
		intent.putExtra(PARAM_DEPID, deptId);
		activity.startActivityForResult(intent, 100);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_select_node);
	}

	@Override
	protected void bindView() {
		super.bindView();
		topBar = (TopBar) findViewById(R.id.topbar);
		refreshLayout = (MaterialRefreshLayout) findViewById(R.id.refresh);
		recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.recycler_content);
		// Null when the extra is absent, in which case requestNodes sends nothing.
		deptId = getIntent().getStringExtra(PARAM_DEPID);
	}

	@Override
	protected void initView() {
		super.initView();
		topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_create_co_selector2, "选择节点", R.drawable.topbar_bg2);
		topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
			@Override
			public void onClick() {
				SelectNodeActivity.this.finish();
			}
		});
		topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
			@Override
			public void onClick() {
				// The dialog and the log entry happen only when the permission check passes.
				if (FeaturePermission.getInstance().checkPermission(SelectNodeActivity.this, "添加节点类型")) {
					showAddNodeDialog();
					collectLog(BossLogService.LogGroup.PROGRESS.getLabel(), BossLogService.LogFunction.PROGRESS_ADD_NODE.getLabel());
				}
			}
		});
		refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
			@Override
			public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
				requestNodes();
			}
		});
		adapter = new SelectNodeAdapter(R.layout.item_select_node, nodes);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		// Starts the refresh, which calls onRefresh and so requestNodes, so the first load takes
		// the same path as pull-to-refresh.
		refreshLayout.autoRefresh();
	}

	private void requestNodes() {
		if (deptId != null) {
			startJob(new GetNodeJob(new NodeEvent.ReqGetNodeParam(deptId, loaded)));
		}
	}

	/**
	 * Stops the spinner on every outcome, then on success passes the list to the adapter and
	 * rebuilds the name list from it; failures show a toast only if nothing else handled them.
	 */
	public void onEventMainThread(NodeEvent.GetNodeResult event) {
		refreshLayout.finishRefresh();
		loaded = true;
		if (event.isSucc) {
			adapter.a(event.nodeList);
			nodeTypeNames.clear();
			for (NodeEvent.Node node : event.nodeList) {
				nodeTypeNames.add(node.nodeTypeName);
			}
		} else if (!event.isExceptionHandled) {
			showToast(event.getErrMsg());
		}
	}

	/**
	 * Success reloads the whole list instead of inserting locally, and a server error saying the
	 * node already exists also reloads, because the local name list was stale.
	 */
	public void onEventMainThread(NodeEvent.AddNodeResult event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			refreshLayout.autoRefresh();
		} else if (!event.isExceptionHandled) {
			if (event.getErrMsg().contains("节点已存在")) {
				refreshLayout.autoRefresh();
			} else {
				showToast(event.getErrMsg());
			}
		}
	}

	/**
	 * On success removes the entry at the same deleteIndex from the adapter, the name list and
	 * NodeCache, keeping the three aligned by position.
	 */
	public void onEventMainThread(NodeEvent.DeleteNodeResult event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			showToast("刪除成功");
			adapter.b(deleteIndex);
			nodeTypeNames.remove(deleteIndex);
			NodeCache.getInstance().removeNode(deleteIndex);
		} else if (!event.isExceptionHandled) {
			showToast(event.getErrMsg());
		}
	}

	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}

	private void showAddNodeDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.add_node_edit, null);
		final EditText edtNodeName = (EditText) view.findViewById(R.id.edt_addnode);
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("新建节点类型")
			.setView(view)
			.setPositiveButton("确定", null)
			.setNegativeButton("取消", null)
			.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// Set after show() because AlertDialog.getButton returns null before the dialog is shown;
		// replacing the listener keeps the dialog open when validation fails instead of
		// auto-dismissing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(edtNodeName.getText())) {
					showToast("名称不能为空");
				} else if (nodeTypeNames.contains(edtNodeName.getText().toString())) {
					showToast(edtNodeName.getText().toString() + "，该节点已存在！");
				} else {
					startJobWithBusyIndicator(new AddNodeJob(new NodeEvent.ReqAddNodeParam(deptId, edtNodeName.getText().toString())), "正在添加...");
					dialog.dismiss();
				}
			}
		});

		//获取焦点，弹出软键盘
		AppContext.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 250 ms after show(), so the edit field is on screen when the keyboard is
				// requested.
				DensityUtil.showKeyboard(SelectNodeActivity.this, edtNodeName);
			}
		}, 250);

		// Hides the keyboard on every dismissal, whether by confirm or cancel.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DensityUtil.hideSoftInput(SelectNodeActivity.this, edtNodeName);
			}
		});
	}

	// Join point of collectLog, handed to the logging aspect
	private static final JoinPoint.StaticPart collectLogJoinPoint;

	static {
		// Built once per class; collectLog wraps it into a fresh join point on each call.
		Factory factory = new Factory("SelectNodeActivity.java", SelectNodeActivity.class);
		collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.libboss.ui.activity.SelectNodeActivity", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 258);
	}

	/**
	 * Packs the two labels into a join point and forwards both to BossGroupLogger under the
	 * progress group.
	 */
	private void collectLog(String functionGroup, String function) {
		JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, functionGroup, function);
		BossGroupLogger.getInstance().logEventJ(joinPoint, functionGroup, function);
	}


	/**
	 * Binds one node row: tapping the name returns that node to the caller, and tapping delete
	 * closes the swipe menu, checks permission, logs and sends the delete request.
	 */
	class SelectNodeAdapter extends h<NodeEvent.Node> {

		public SelectNodeAdapter(int layoutResId, List<NodeEvent.Node> nodes) {
			super(layoutResId, nodes);
		}

		@Override
		protected void a(final e_2 holder, final NodeEvent.Node node) {
			final SwipeItemLayout layout = (SwipeItemLayout) holder.a(R.id.select_node_item);
			TextView tvNodeName = (TextView) holder.a(R.id.tv_node_name);
			tvNodeName.setText(node.nodeTypeName);
			tvNodeName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Node travels as a Serializable extra; the caller reads it back with
					// getSerializableExtra.
					intent.putExtra("select_node", node);
					setResult(101, intent);
					SelectNodeActivity.this.finish();
				}
			});
			final TextView tvDelete = (TextView) holder.a(R.id.tv_delete_node);
			tvDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					layout.close();
					// Without the permission, checkPermission is called and the delete stops
					// there.
					if (!FeaturePermission.getInstance().hasPermission("删除节点类型")) {
						FeaturePermission.getInstance().checkPermission(k, "删除节点类型");
						return;
					}
					collectLog(BossLogService.LogGroup.PROGRESS.getLabel(), BossLogService.LogFunction.PROGRESS_DELETE_NODE.getLabel());
					startJobWithBusyIndicator(new DeteleNodeJob(new NodeEvent.ReqDeleteNodeParam(node.nodeTypeId)), "正在删除...");
					// The row position is captured at tap time and consumed by the
					// DeleteNodeResult handler.
					deleteIndex = holder.getLayoutPosition();
				}
			});
		}
	}
}
