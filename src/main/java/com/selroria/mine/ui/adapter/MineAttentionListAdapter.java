/*
 * Renders the 我的关注 screen as a vertical list of sections. Each bean supplies a title, a count and
 * a horizontal row of covers built with AttentionItemAdapter. Cover taps are routed by the bean's
 * attention type. A department either opens the main screen through BranchCache or offers to
 * unfollow. A problem either opens its detail through the boss service or offers removal through
 * AttentionActionListener. Unfollowing queues a SetAttentionDeptJob on a private EventBus, and its
 * result comes back to onEventMainThread, where a pending-job counter decides when to unregister.
 */
package com.selroria.mine.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libmodulebridge.module.service.IBossService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.libmodulebridge.router.ModuleNavigator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mine.R;
import com.selroria.mine.aspect.CollectAspect;
import com.selroria.mine.collect.CollectManager;
import com.selroria.mine.events.MineAttentionEvent;
import com.selroria.mine.job.SetAttentionDeptJob;
import com.selroria.mine.ui.activity.MineAttentionDeptActivity;
import com.selroria.mine.ui.view.HorizontalRecyclerView;
import com.selroria.mylubancommon.events.LibBossCommonEvent;
import com.selroria.mylubancommon.events.LibMineCommonEvent;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.module.ModuleManager;

import de.greenrobot.event.EventBus;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 我的关注 - list
 * </pre>
 *
 */
public class MineAttentionListAdapter extends h<MineAttentionEvent.MineAttentionBean> {

    /**
     * Set to a DEPT section's cover adapter whenever that section's header or one of its covers is
     * tapped.
     */
    private AttentionItemAdapter summaryAdapter;
    /**
     * Holds the list of the most recently built DEPT section; onMoreClick reads this field rather
     * than the tapped bean's own list.
     */
    private List<Object> attentionList;

    // 最近一次点击的子项位置
    private int selectedPosition;

    public void setListener(AttentionActionListener listener) {
        this.listener = listener;
    }

    public interface AttentionActionListener {
        void onDataChanged();
        void onProblemRemove(LibBossCommonEvent.Problem problem);
    }

    /**
     * Null until setListener is called; the dialog and result handlers skip the callback when it
     * is absent.
     */
    private AttentionActionListener listener;
    /**
     * Built per adapter, so SetAttentionDeptResult events posted through it reach only this
     * adapter and not subscribers of the default bus.
     */
    private EventBus eventBus = EventBus.builder().build();

    // 尚未返回结果的取消关注任务数
    private int pendingAttentionJobs;

    public MineAttentionListAdapter(int layoutResId, List<MineAttentionEvent.MineAttentionBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void a(final e_2 holder, final MineAttentionEvent.MineAttentionBean bean) {

        int totalNum = bean.attentionListNum;
        // A count of 100 or more is capped in the label: 99 shows as 99, and 250 shows as 99+.
        holder.a(R.id.text_problem_type, bean.attentionItemName)
                .a(R.id.text_problem_num, totalNum < 100 ? String.valueOf(totalNum) : "99+");

        final HorizontalRecyclerView rv_problem_cover = holder.a(R.id.rv_problem_summary);
        // A new horizontal layout manager and a new cover adapter are created on every bind, so
        // nothing from a previous bean carries over to a reused row.
        rv_problem_cover.setLayoutManager(new LinearLayoutManager(k, LinearLayoutManager.HORIZONTAL, false));

        final AttentionItemAdapter itemAdapter = buildSummaryAdapter(bean);
        rv_problem_cover.setAdapter(itemAdapter);

        LinearLayout llyt_problem_summary_all = holder.a(R.id.llyt_problem_summary_all);
        llyt_problem_summary_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (bean.attentionType == MineAttentionEvent.AttentionType.DEPT) {
                    summaryAdapter = itemAdapter;
                }

                onMoreClick(bean);
            }

        });

        // selectedPosition is stored before routing so that onProblemItemClick can find the tapped
        // cover view at that position.
        itemAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {

                selectedPosition = position;

                if (bean.attentionType == MineAttentionEvent.AttentionType.DEPT) {
                    summaryAdapter = itemAdapter;
                }

                onItemChildClick(bean.attentionType, holder, adapter, position);
            }
        });
    }

    private AttentionItemAdapter buildSummaryAdapter(MineAttentionEvent.MineAttentionBean bean) {
        // 「关注项目部」展示最多五个
        if (bean.attentionType == MineAttentionEvent.AttentionType.DEPT) {
            // Side effect: this field now points to the DEPT bean's full list, which the 'all'
            // link later copies into the department activity.
            attentionList = bean.attentionList;
            List<Object> show = new ArrayList<>();
            if (null != attentionList && !attentionList.isEmpty()) {
                for (int i = 0; i < attentionList.size(); i++) {
                    // Only indices 0 to 4 are copied, so 8 followed departments show 5 covers; a
                    // null or empty list gives an empty row.
                    if (i < 5) {
                        show.add(attentionList.get(i));
                    }
                }
            }
            return new AttentionItemAdapter(R.layout.item_mineattention_item, show);
        }

        // Other types pass the bean's list uncapped, without copying it into a new list.
        return new AttentionItemAdapter(R.layout.item_mineattention_item, bean.attentionList);
    }

    private void onItemChildClick(MineAttentionEvent.AttentionType attentionType, final e_2 holder, c_2 adapter, int position) {
        // The item comes from the cover adapter's data at the tapped position. Its class must
        // match the section's type, or the tap does nothing.
        Object item = adapter.g().get(position);
        switch (attentionType) {
            case DEPT: {
                if (item instanceof MineAttentionEvent.MineAttentionDept) {
                    MineAttentionEvent.MineAttentionDept dept = (MineAttentionEvent.MineAttentionDept) item;
                    if (dept.hasAuth) {
                        checkDeptAuth(dept);
                    } else {
                        showLostPermissionDialog(dept);
                    }

                    // The tap is logged for authorized and unauthorized departments alike, but
                    // only when the item really is a department.
                    logAttention(CollectManager.buildFunctionGroup(CollectManager.Module.MY.getValue(), CollectManager.Page.MY_ATTENTION.getValue()), CollectManager.Function.MY_ATTENTION_DEPT.getValue());
                }

                break;
            }
            case REFORM: {
                if (item instanceof LibBossCommonEvent.Problem) {
                    LibBossCommonEvent.Problem problem = (LibBossCommonEvent.Problem) item;
                    onProblemItemClick(holder, problem);
                }
                break;
            }
        }
    }

    private void onProblemItemClick(final e_2 holder, final LibBossCommonEvent.Problem problem) {

        // Any non-zero modifyStatus blocks opening; the message says 已删除 for 1 and 无权限 for every
        // other value, such as 2.
        if (problem.modifyStatus != 0) {
            // The dialog is built on the top activity from the app's activity stack, not on the
            // adapter's own context.
            Activity context = AppContext.getActivityStack().getCurrentActivity();
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("提示")
                    .setMessage("问题" + (problem.modifyStatus == 1 ? "已删除" : "无权限") + ",是否移出？")
                    .setPositiveButton("移出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (null != listener) {
                                listener.onProblemRemove(problem);
                            }
                        }

                    })
                    .setNegativeButton("暂不移出", null)
                    .show();
            // Tapping outside dismisses the dialog without removing the problem, the same as 暂不移出.
            dialog.setCanceledOnTouchOutside(true);
        } else {
            HorizontalRecyclerView rvProblem = holder.a(R.id.rv_problem_summary);
            // The cover is looked up at selectedPosition. If the layout manager has no view there,
            // the holder's lookup for the same image id is used instead.
            View child = rvProblem.getLayoutManager().findViewByPosition(selectedPosition);
            ImageView problemImageViewer = null != child ? (ImageView) child.findViewById(R.id.image_problem_cover_item) : (ImageView) holder.a(R.id.image_problem_cover_item);
            // When no boss service is registered, the tap opens nothing but is still logged below.
            IBossService bossService = ServiceLocator.getBossService();
            if (null != bossService) {
                bossService.openProblemDetail(problem, problemImageViewer, true);
            }

            logAttention(CollectManager.buildFunctionGroup(CollectManager.Module.MY.getValue(), CollectManager.Page.MY_ATTENTION.getValue()), CollectManager.Function.MY_ATTENTION_RECTIFICATION.getValue());
        }
    }

    /**
     * Does not check hasAuth itself; its only caller invokes it for departments with hasAuth set.
     * A null department does nothing.
     */
    private void checkDeptAuth(MineAttentionEvent.MineAttentionDept dept) {
        if (dept != null) {
            // 是否有模块授权
            if (ModuleManager.getInstance().getMainServerModules().isEmpty()) {
                Toast.makeText(k, "模块授权丢失，请联系管理员", Toast.LENGTH_SHORT).show();
            } else {
                // 更新 cache
                CompInfo.CompItem item = new CompInfo.CompItem();
                item.id = dept.deptId;
                item.name = dept.deptName;

                // The selected department is stored before openMainActivity is called.
                BranchCache.getInstance().setConfig(item);

                ModuleNavigator.openMainActivity();
            }
        }
    }

    private void onMoreClick(MineAttentionEvent.MineAttentionBean showItem) {
        switch (showItem.attentionType) {
            case DEPT: {
                // The list is built from attentionList, keeping only MineAttentionDept entries,
                // and is passed with false to MineAttentionDeptActivity.start.
                Activity context = AppContext.getActivityStack().getCurrentActivity();
                List<MineAttentionEvent.MineAttentionDept> depts = new ArrayList<>();
                if (null != attentionList) {
                    for (Object item : attentionList) {
                        if (item instanceof MineAttentionEvent.MineAttentionDept) {
                            depts.add((MineAttentionEvent.MineAttentionDept) item);
                        }
                    }
                }
                MineAttentionDeptActivity.start(context, false, depts);
                break;
            }
            case REFORM: {
                IBossService bossService = ServiceLocator.getBossService();
                if (null != bossService) {
                    bossService.openMineProblems();
                }
                break;
            }
        }
    }

    private void showLostPermissionDialog(final MineAttentionEvent.MineAttentionDept dept) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(k)
                .setTitle("您失去了该项目部访问权限，仍然关注该项目？")
                .setPositiveButton("取消关注", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here unfollowing runs the job directly instead of going through a
                        // listener.
                        setDeptAttention(dept.deptId, false);
                    }

                })
                .setNegativeButton("关注", null)
                .create();
        dialog.show();

        // Colors are applied after show() because the dialog's buttons are created when it is
        // shown.
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(Color.parseColor("#A772FF"));

        Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnNegative.setTextColor(Color.parseColor("#A2A2A8"));
    }

    private void setDeptAttention(String deptId, boolean isAttention) {
        // Registration happens on the first request and is skipped afterwards, because registering
        // a subscriber that is already registered throws in EventBus.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // Incremented before the job is queued, so the result cannot arrive before its job is
        // counted.
        pendingAttentionJobs++;

        List<String> deptIds = new ArrayList<>();
        deptIds.add(deptId);
        MineAttentionEvent.SetAttentionParam param = new MineAttentionEvent.SetAttentionParam(deptIds, isAttention);

        SetAttentionDeptJob job = new SetAttentionDeptJob(param);
        job.setEventBus(eventBus);

        // The job runs in the background and reports through the bus set on it; this method
        // returns at once.
        AppContext.getJobManager().addJobInBackground(job);
    }

    /**
     * Delivered on the main thread through the private bus. It unregisters once no queued job
     * is still waiting for its result.
     */
    public void onEventMainThread(LibMineCommonEvent.SetAttentionDeptResult event) {
        // Two unfollows queued leave the count at 2. The first result drops it to 1 and keeps the
        // subscription; the second reaches 0 and unregisters. The clamp to 0 keeps an extra result
        // from leaving a negative count.
        if (--pendingAttentionJobs <= 0) {
            pendingAttentionJobs = 0;
            eventBus.unregister(this);
        }

        // On success the toast follows isAttention and the listener is asked to refresh. A failure
        // shows its error message only when isExceptionHandled is false.
        if (event.isSucc) {
            Toast.makeText(k, event.isAttention ? "关注成功" : "取消关注成功", Toast.LENGTH_SHORT).show();

            if (listener != null) {
                listener.onDataChanged();
            }

        } else if (!event.isExceptionHandled) {
            Toast.makeText(k, event.getErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    ////////////////////////////////////////////// aop ///////////////////////////////////////////////

    private void logAttention(String functionGroup, String function) {
        // Builds the join point the same way as the department list adapter, but passes it to the
        // aspect's attention-list collector.
        CollectAspect.aspectOf().collectAttentionListLog(Factory.makeJP(collectLogJoinPoint, this, this, functionGroup, function), functionGroup, function);
    }

    /**
     * Set once by the static initializer when the class loads, before any instance exists.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint = null;

    private static void initJoinPoints() {
        Factory factory = new Factory("MineAttentionListAdapter.java", MineAttentionListAdapter.class);
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAddLog", "com.selroria.mine.ui.adapter.MineAttentionListAdapter", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 246);
    }

    static {
        initJoinPoints();
    }
}
