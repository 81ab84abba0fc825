/*
 * Lists material groups for one ppid and id in a pull-to-refresh expandable list. Once the list
 * header is ready, a refresh starts, and each refresh runs a GetMaterialsInfoJob. Its result comes
 * back through the event bus to onEventMainThread, which refills the shared group list or shows an
 * empty or error state. Tapping a child that has an attachment opens it in online preview.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.MaterialsInfoEvent;
import com.selroria.bimview4phone.jobs.GetMaterialsInfoJob;
import com.selroria.bimview4phone.ui.adapter.MaterialsInfoAdapter;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;

/**
 * 材料库
 */
public class MaterialsInfoActivity extends MyLubanBaseActivity {

  private TopBar topBar;
  private PullToRefreshExpandableListView listView;
  private MaterialsInfoAdapter adapter;

  /**
   * Shared with the adapter and cleared and refilled in place, so notifyDataSetChanged sees the
   * new data.
   */
  private ArrayList<MaterialsInfoEvent.MaterialsGroupEntity> groups;

  private int ppid;
  private String id;

  /**
   * 启动材料库界面.
   */
  public static void start(Activity activity, int ppid, String id) {
    // The extra keys here are read back in initView.
    Intent intent = new Intent(activity, MaterialsInfoActivity.class);
    intent.putExtra("MaterialsInfoActivity.ppid", ppid);
    intent.putExtra("MaterialsInfoActivity.id", id);
    activity.startActivity(intent);
  }

  /** {@inheritDoc} */
  @Override
  protected void setContentView() {
    setContentView(R.layout.activity_materialsinfo);
  }

  /** {@inheritDoc} */
  @Override
  protected void bindView() {
    topBar = (TopBar) findViewById(R.id.top_bar);
    listView = (PullToRefreshExpandableListView) findViewById(R.id.elv_materials_info);
  }

  /** {@inheritDoc} */
  @Override
  protected void initView() {
    Intent intent = getIntent();
    if (intent != null) {
      // Missing extras leave ppid at -1 and id null.
      ppid = intent.getIntExtra("MaterialsInfoActivity.ppid", -1);
      id = intent.getStringExtra("MaterialsInfoActivity.id");
    }

    topBar.init(R.drawable.topbar_back_selector,
        -1,
        -1,
        "材料信息",
        R.drawable.topbar_bg2);

    topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
      @Override
      public void onClick() {
        finish();
      }
    });

    groups = new ArrayList<MaterialsInfoEvent.MaterialsGroupEntity>();
    adapter = new MaterialsInfoAdapter(this, groups);
    adapter.setChildClickListener(new MaterialsInfoAdapter.MaterialsChildClickListener() {
      @Override
      public void onChildClick(MaterialsInfoEvent.MaterialsChildEntity child) {
        // Children without an attachment do nothing when tapped.
        if (child != null && child.attachment != null) {
          OnlinePreviewDocActivity.start(MaterialsInfoActivity.this, child.attachment.fileUUID, child.attachment.fileName, null, -1L);
        }

      }
    });

    listView.getRefreshableView().setAdapter(adapter);
    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

      @Override
      public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {

        // Each pull starts a new job with the same ppid and id.
        loadMaterials(ppid, id);
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        System.out.println("" + position);
      }
    });
    // The first load starts when the header is ready: refresh calls setRefreshing, which fires
    // onRefresh.
    listView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
      @Override
      public void onFinish() {
        refresh();
      }
    });
  }

  public void refresh() {
    if (listView != null) {
      listView.setRefreshing();
    }
  }

  private void loadMaterials(int ppid, String id) {

    MaterialsInfoEvent.GetMaterialsInfoParam param = new MaterialsInfoEvent.GetMaterialsInfoParam(ppid, id);
    startJob(new GetMaterialsInfoJob(param));
  }

  public void onEventMainThread(MaterialsInfoEvent.GetMaterialsInfoResult result) {
    // The pull indicator is closed first, whether the result succeeded or failed.
    if (listView.isRefreshing()) {
      listView.onRefreshComplete();
    }
    if (result.isSucc) {
      // A successful result always replaces the old groups, even when the new list is empty.
      groups.clear();
      if (result.groupEntityList != null && !result.groupEntityList.isEmpty()) {
        groups.addAll(result.groupEntityList);
        adapter.notifyDataSetChanged();
        // Every group is collapsed, then only the first group is expanded.
        for (int i = 0; i < result.groupEntityList.size(); i++) {
          listView.getRefreshableView().collapseGroup(i);
        }
        listView.getRefreshableView().expandGroup(0);
      } else {
        adapter.notifyDataSetChanged();
        listView.setErrorMsg(com.selroria.bimview4phone.R.drawable.hint_content_empty, "暂无材料库信息", null);
      }
    } else {
      // Failures already handled elsewhere show nothing here. With no data shown, an error view
      // with a retry appears; otherwise a toast keeps the old data visible.
      if (!result.isExceptionHandled) {
        String errMsg = TextUtils.isEmpty(result.errMsg) ? "网络错误" : result.errMsg;
        if (groups.isEmpty()) {
          listView.setErrorMsg(com.selroria.bimview4phone.R.drawable.hint_net_error, errMsg, new PullToRefreshBase.OnRetryListener() {
            @Override
            public void onNetRetry() {
              refresh();
            }
          });
        } else {
          showToast(errMsg);
        }
      }
    }
  }

  @Override
  protected boolean shouldRegisterEventBus() {
    // Event bus registration is what lets onEventMainThread receive GetMaterialsInfoResult.
    return true;
  }
}
