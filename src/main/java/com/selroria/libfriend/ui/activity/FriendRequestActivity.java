/*
 * Loads page 1 of the user's friend requests and lets them be agreed to, refused or deleted after
 * a confirm dialog. Every job goes through run(), which points it at a private EventBus, so
 * results reach only this activity's onEventMainThread handlers. After a successful operation the
 * whole list is reloaded from the server rather than patched locally. A successful agree also sets
 * result 101 with isNeedRefresh, which the starting fragment receives because start() uses
 * startActivityForResult.
 */
package com.selroria.libfriend.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.d;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libfriend.R;
import com.selroria.libfriend.job.AgreeAddFriendJob;
import com.selroria.libfriend.job.DeleteFriendReqestJob;
import com.selroria.libfriend.job.GetFriendRequestListJob;
import com.selroria.libfriend.job.RefuseAddFriendJob;
import com.selroria.libfriend.jobparam.FriendRequestListEvent;
import com.selroria.libfriend.jobparam.FriendRequestOperateEnity;
import com.selroria.libfriend.logaspectj.FriendLogAspect;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.util.ToastHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The friend requests sent to the user: agree, refuse, or delete one by a long press. Its jobs
 * report on this screen's own bus, so the friend list's badge is not changed by this list. After
 * an agree the caller gets result 101 with isNeedRefresh, so it reloads the friends.
 */
public class FriendRequestActivity extends MyLubanBaseActivity {
    /**
     * Built per instance rather than taken from the default bus; it is registered in initView and
     * unregistered in onDestroy.
     */
    private final EventBus eventBus = EventBus.builder().build();
    private RequestAdapter adapter;

    /**
     * Uses request code 0; the caller sees result 101 only if at least one agree succeeded.
     */
    public static void start(Fragment fragment) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), FriendRequestActivity.class), 0);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_friend_request);
    }

    @Override
    protected void initView() {
        // Registration comes before load() because the job runs in the background and its result
        // could otherwise be posted with no subscriber.
        eventBus.register(this);
        TopBar topBar = getViewById(R.id.topbar);
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "新的好友", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        RecyclerView recyclerView = getViewById(R.id.rv_friend_request);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RequestAdapter();
        recyclerView.setAdapter(adapter);
        // The listener opens a confirm dialog; only the positive button logs and queues a delete
        // job.
        adapter.a(new d.c() {
            @Override
            public void a(c_2 a, View view, final int position) {
                new AlertDialog.Builder(FriendRequestActivity.this).setTitle("确定删除该申请？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FriendLogAspect.getInstance().logApplyDelete(null);
                                // The position is captured as final when the listener fires, and
                                // the item is looked up again by that index only when the user
                                // confirms; the job receives a one-element list holding that
                                // item's mqId.
                                run(new DeleteFriendReqestJob(Collections.singletonList(adapter.c(position).mqId)));
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
        load();
    }

    /**
     * Always asks for page 1, newest-first by send_time with direction 1, type 1 and empty
     * keywords; readStatus and projectId stay 0 by default.
     */
    private void load() {
        FriendRequestListEvent.FriendRequestListParam param = new FriendRequestListEvent.FriendRequestListParam();
        param.keywords = "";
        param.pageParam = new FriendRequestListEvent.FriendRequestListParam.PageParamBean();
        param.pageParam.page = 1;
        param.pageParam.orders = new ArrayList<>();
        param.pageParam.orders.add(new FriendRequestListEvent.OrdersBean(1, false, "send_time"));
        param.type = 1;
        run(new GetFriendRequestListJob(param));
    }

    /**
     * Each job must go through here: without setEventBus its result would not reach this
     * activity's private bus.
     */
    private void run(ParamJob job) {
        job.setEventBus(eventBus);
        AppContext.getJobManager().addJobInBackground(job);
    }

    /**
     * On success, a null bean or null content becomes an empty list, and an empty list shows the
     * "暂无好友申请" hint. On failure the error hint's retry callback calls load() again.
     */
    public void onEventMainThread(FriendRequestListEvent.FriendRequestListResult result) {
        if (result.isSucc) {
            List<FriendRequestListEvent.ContentBean> list = result.friendRequestListBean == null ? null : result.friendRequestListBean.content;
            adapter.a(list == null ? new ArrayList<FriendRequestListEvent.ContentBean>() : list);
            if (adapter.g().isEmpty()) {
                adapter.a(this, R.drawable.hint_content_empty, "暂无好友申请", null);
            }
        } else {
            adapter.a(this, R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                @Override
                public void a() {
                    load();
                }
            });
        }
    }

    public void onEventMainThread(FriendRequestOperateEnity.AgreeAddFriendResult result) {
        if (result.isSucc) {
            // Set again on every successful agree; refuse and delete never set a result, so a
            // caller that only saw those gets the default RESULT_CANCELED.
            setResult(101, new Intent().putExtra("isNeedRefresh", true));
        }
        onOperated(result.isSucc, result.getErrMsg());
    }

    public void onEventMainThread(FriendRequestOperateEnity.RefuseAddFriendResult result) {
        onOperated(result.isSucc, result.getErrMsg());
    }

    public void onEventMainThread(FriendRequestOperateEnity.DeleteFriendRequestResult result) {
        onOperated(result.isSucc, result.getErrMsg());
    }

    /**
     * Success reloads the list so statuses and removals come from the server; failure only shows
     * errMsg and leaves the rows as they were.
     */
    private void onOperated(boolean isSucc, String errMsg) {
        if (isSucc) {
            load();
        } else {
            ToastHelper.show(this, errMsg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so results from jobs still running are not delivered to a destroyed
        // activity.
        eventBus.unregister(this);
    }

    /**
     * A non-static inner class, so its click listeners can call the activity's run().
     */
    class RequestAdapter extends h<FriendRequestListEvent.ContentBean> {

        RequestAdapter() {
            super(R.layout.listitem_friend_request, new ArrayList<FriendRequestListEvent.ContentBean>());
        }

        @Override
        protected void a(e_2 holder, final FriendRequestListEvent.ContentBean item) {
            // A null or empty sendRealName falls back to sendUsername.
            holder.a(R.id.tv_name, item.sendRealName == null || item.sendRealName.isEmpty() ? item.sendUsername : item.sendRealName);
            holder.a(R.id.tv_content, item.content == null ? "" : item.content);
            // Status 1 shows "已同意", 2 shows "已拒绝", and 0 shows no text; both buttons are shown
            // only for 0 and hidden for any other value.
            holder.a(R.id.tv_status, item.status == 1 ? "已同意" : item.status == 2 ? "已拒绝" : "");
            holder.e(R.id.btn_agree, item.status == 0 ? View.VISIBLE : View.GONE);
            holder.e(R.id.btn_refuse, item.status == 0 ? View.VISIBLE : View.GONE);
            // The listeners are set again on each bind, so a recycled row acts on the mqId of the
            // item it now shows.
            holder.a(R.id.btn_agree, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only agree is logged; refuse is queued without a log call.
                    FriendLogAspect.getInstance().logAgreeAdd(null);
                    run(new AgreeAddFriendJob(item.mqId));
                }
            });
            holder.a(R.id.btn_refuse, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    run(new RefuseAddFriendJob(item.mqId));
                }
            });
        }
    }
}
