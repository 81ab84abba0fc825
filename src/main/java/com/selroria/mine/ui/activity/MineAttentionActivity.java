/*
 * Shows the user's followed items in a pull-to-refresh list. Every load goes through the refresh
 * layout: its listener calls loadData, which starts GetMineAttentionJob, and the
 * MineAttentionResult handler stops the spinner and fills the adapter. Adapter callbacks either
 * reload the list or unfollow a problem through IBossService, and a successful FollowProblemResult
 * reloads the list again. The shared AppState.needRefresh flag, which MineAttentionDeptFragment
 * sets after its changes, is read and cleared in onResume. initView uses the views found in
 * bindView, so bindView has to run first.
 */
package com.selroria.mine.ui.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.module.service.IBossService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mine.R;
import com.selroria.mine.events.MineAttentionEvent;
import com.selroria.mine.job.GetMineAttentionJob;
import com.selroria.mine.ui.adapter.MineAttentionListAdapter;
import com.selroria.mylubancommon.events.LibBossCommonEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;

public class MineAttentionActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private MineAttentionListAdapter adapter;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_libmine_mineattention);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The null check covers a resume before bindView has run. Clearing the flag after
        // autoRefresh means one outside change causes one reload, not one on every later resume.
        if (refreshLayout != null && AppState.getInstance().needRefresh) {
            refreshLayout.autoRefresh();
            AppState.getInstance().needRefresh = false;
        }
    }

    @Override
    protected void bindView() {
        super.bindView();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        topBar = ((TopBar) findViewById(R.id.topbar));
        refreshLayout = ((MaterialRefreshLayout) findViewById(R.id.refresh));
    }

    @Override
    protected void initView() {
        super.initView();

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "我的关注", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                loadData();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts empty; rows arrive only through the MineAttentionResult handler.
        adapter = new MineAttentionListAdapter(R.layout.item_mineattention, new ArrayList<>());
        adapter.setListener(new MineAttentionListAdapter.AttentionActionListener() {
            @Override
            public void onDataChanged() {
                // After a change made from a row, this list reloads and needDeptRefresh is set, so
                // a department list can tell that it is out of date.
                refresh();
                AppState.getInstance().needDeptRefresh = true;
            }

            @Override
            public void onProblemRemove(LibBossCommonEvent.Problem problem) {
                followProblem(problem);
            }
        });
        recyclerView.setAdapter(adapter);

        // The first load also goes through autoRefresh, so the spinner shows and onRefresh calls
        // loadData.
        refresh();
    }

    private void followProblem(LibBossCommonEvent.Problem problem) {
        IBossService service = ServiceLocator.getBossService();
        // Without a boss service the unfollow tap does nothing and shows no message.
        if (service == null) return;

        startJob(service.followProblem(
                false,
                problem.coid,
                false,
                problem.markerId));
    }

    public void onEventMainThread(LibBossCommonEvent.FollowProblemResult result) {
        if (result.isSucc){
            // The toast text depends on result.isFollow, and then the list reloads to drop or show
            // the item.
            showToast("整改" + (result.isFollow ? "关注成功" : "取消关注成功"));
            refresh();
        } else if (!result.isExceptionHandled){
            showToast(result.getErrMsg());
        }
    }

    private void loadData() {
        startJob(new GetMineAttentionJob(null));
    }

    public void onEventMainThread(MineAttentionEvent.MineAttentionResult res) {
        // The spinner is stopped first, so it ends on success and on failure alike.
        stopRefresh();

        if (res.isSucc) {
            // A null list and an empty list are treated the same way: the adapter gets a new empty
            // list plus an empty-content hint that has no retry callback.
            if (res.attentionItemList != null && !res.attentionItemList.isEmpty()) {
                adapter.a(res.attentionItemList);
            } else {
                adapter.a(new ArrayList());
                adapter.a(this, R.drawable.hint_content_empty, "没有搜索到相应关注内容", null);
            }
        } else {
            if (!res.isExceptionHandled) {
                // A failure with nothing on screen shows a network-error hint whose callback
                // reloads. If rows are already shown, they stay and only a toast appears.
                if (adapter.g().isEmpty()) {
                    adapter.a(this, R.drawable.hint_net_error, res.getErrMsg(), new c_2.b() {
                        @Override
                        public void a() {
                            refresh();
                        }
                    });
                } else {
                    showToast(res.getErrMsg());
                }
            }
        }
    }

    private void refresh() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    private void stopRefresh() {
        // finishRefresh is called only while refreshing, so a result that arrives when no refresh
        // is running leaves the layout alone.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }
}
