/*
 * Shows the user's own progress photo groups for one department in a paged list, and lets the user
 * edit or delete a group. newInstance stores the department id, onCreate reads it back, and
 * initData wires the adapter callbacks and starts the first GetProgressMineListJob. Results arrive
 * through the onEventMainThread overloads, which are reached because shouldRegisterEventBus
 * returns true. loadData and the list result handler share the loading and refreshing flags.
 * AppState flags tie this page to the timeline and type pages: a successful delete marks those
 * pages for reload, and needRefreshMine triggers a reload here while this page is visible.
 */
package com.selroria.libboss.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.a.a.c_2;
import com.selroria.libboss.R;
import com.selroria.libboss.aspect.BossGroupLogger;
import com.selroria.libboss.events.GetProgressPhotoInfoEvent;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.job.DeleteProgressPhotoJob;
import com.selroria.libboss.job.GetProgressMineListJob;
import com.selroria.libboss.job.GetProgressPhotoInfoJob;
import com.selroria.libboss.log.BossLogService;
import com.selroria.libboss.ui.activity.PreviewPhotoDetailActivity;
import com.selroria.libboss.ui.adapter.ProgressMineAdapter;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ProgressMineFragment extends BVLazyLoadingFragment {
    //collectLog的AOP日志切点
    private static JoinPoint.StaticPart collectLogStaticPart = null;

    static {
        initStaticParts();
    }

    private static void initStaticParts() {
        Factory factory = new Factory("ProgressMineFragment.java", ProgressMineFragment.class);
        // The name, declaring class, parameter types, parameter names and return type given here
        // must match collectLog's declaration.
        collectLogStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.libboss.ui.fragment.ProgressMineFragment",
                "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 260);
    }

    private String deptId;//组织id
    private RecyclerView recyclerView;
    private ProgressMineAdapter adapter;

    /**
     * Holds the progress id of the most recent edit request, so the photo-info result handler can
     * pass it to the edit screen. A later edit tap overwrites it.
     */
    private String pendingProgressId;
    /**
     * Holds the adapter position confirmed in the delete dialog, which the delete result handler
     * reads. Like pendingProgressId, it keeps only the latest request.
     */
    private int pendingDeletePosition;

    /**
     * The bundle key must match the one onCreate reads. Without arguments, deptId stays null.
     */
    public static ProgressMineFragment newInstance(String deptId) {
        ProgressMineFragment fragment = new ProgressMineFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ProgressMineFragment.deptId", deptId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * loadData sets loading and the list result handler clears it; while it is set,
     * refreshIfVisible starts nothing. refreshing decides whether loadData sends the last item's
     * updateTime as the cursor (true) or null (false), and which branches the result handler
     * takes.
     */
    private boolean loading;
    private boolean refreshing;

    /**
     * Starts a reload only if the initial data has loaded, no request is in flight, the page is
     * visible and needRefreshMine is set. Resetting refreshing makes the request start from a null
     * cursor, and the flag is cleared afterwards so one set of the flag causes one reload.
     */
    public void refreshIfVisible() {
        if (isDataLoaded && !loading && getUserVisibleHint() && AppState.getInstance().needRefreshMine) {
            refreshing = false;

            loadData();
            // Scrolls back to the first row because the reload asks for the first page again.
            recyclerView.getLayoutManager().scrollToPosition(0);
            AppState.getInstance().needRefreshMine = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // onResume also calls refreshIfVisible, so a pending reload runs whichever of becoming
        // visible or resuming happens last.
        refreshIfVisible();
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            deptId = bundle.getString("ProgressMineFragment.deptId", "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfVisible();
    }

    /**
     * 初始化View
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_progress, null);
        bindViews(v);
        return v;
    }

    private void bindViews(View parent) {
        recyclerView = parent.findViewById(R.id.rv_progress);
    }

    @Override
    public void initData() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ProgressMineAdapter(R.layout.progress_mine_recycle_item, null);
        adapter.g(LayoutInflater.from(getActivity()).inflate(R.layout.recycler_loading_view, null));
        recyclerView.setAdapter(adapter);
        recyclerView.setPadding(DensityUtil.dp2px(getActivity(), 16.0F), 0, DensityUtil.dp2px(getActivity(), 8.0F), 0);
        adapter.d(2);//加载到还有两项时预加载
        // The callback sets refreshing before loading, so the request carries the last item's
        // updateTime and the result handler takes its refreshing branches.
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                refreshing = true;
                loadData();
            }
        });

        adapter.setMineActionListener(new ProgressMineAdapter.ProgressMineListener() {
            @Override
            public void onEdit(ProgressEntity.ProgressMineInfo entity, int position) {
                // The tap is logged before the entity is checked, so it is logged even when the
                // entity is then rejected.
                collectLog(BossLogService.LogGroup.PROGRESS.getLabel(), BossLogService.LogFunction.PROGRESS_EDIT_PHOTO.getLabel());

                // A null entity or an empty progressId gets a toast and no request. Otherwise the
                // id is stored before the job starts, so it is in place when the result comes
                // back.
                if (entity != null && !TextUtils.isEmpty(entity.progressId)) {
                    pendingProgressId = entity.progressId;
                    startJobWithBusyIndicator(new GetProgressPhotoInfoJob(new GetProgressPhotoInfoEvent.RequestParam(entity.progressId)), "请稍候...");
                } else {
                    ((LbBaseActivity) getActivity()).showToast("参数异常");
                }
            }

            @Override
            public void onDelete(final ProgressEntity.ProgressMineInfo entity, final int position) {
                collectLog(BossLogService.LogGroup.PROGRESS.getLabel(), BossLogService.LogFunction.PROGRESS_DELETE_PHOTO.getLabel());

                if (entity != null && !TextUtils.isEmpty(entity.progressId)) {
                    // Nothing is deleted until the user confirms. Only the positive button stores
                    // the position and starts the job; the negative button, or tapping outside the
                    // dialog, just dismisses it.
                    new AlertDialog.Builder(getActivity()).setTitle("提示")
                            .setMessage("是否删除该组照片？删除后数据将无法恢复")
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingDeletePosition = position;
                                    startJobWithBusyIndicator(new DeleteProgressPhotoJob(entity.progressId), "正在删除...");
                                }
                            }).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
                } else {
                    ((LbBaseActivity) getActivity()).showToast("参数异常");
                }
            }

            @Override
            public void onPhotoClick(ProgressEntity.ProgressMineInfo entity, int position) {
                PreviewPhotoDetailActivity.start(getActivity(), entity.photoList, position);
            }
        });

        // Runs the first load and clears needRefreshMine, so the refreshIfVisible call that
        // follows does not repeat it.
        loadData();
        AppState.getInstance().needRefreshMine = false;
    }

    /**
     * Does nothing before initData has created the adapter. Each request asks for 12 items. When
     * refreshing is true, the cursor is the updateTime of the last item in adapter.g(), so that
     * list must not be empty.
     */
    private void loadData() {
        if (adapter != null) {
            ProgressEntity.GetProgressMineListParam param = new ProgressEntity.GetProgressMineListParam();
            param.deptId = deptId;
            param.lastUpdateTime = refreshing ? adapter.g().get(adapter.g().size() - 1).updateTime : null;
            param.size = 12;
            startJob(new GetProgressMineListJob(param));

            loading = true;
        }
    }

    /**
     * Handles the first page and later pages alike, split by refreshing. loading is cleared at the
     * end in every branch, including failures already handled elsewhere.
     */
    public void onEventMainThread(ProgressEntity.GetProgressMineListResult result) {
        if (result.isSucc) {
            recyclerView.setBackgroundColor(Color.WHITE);

            // An empty first page shows the grey empty-state view with a null list. An empty later
            // page only calls adapter.d().
            if (result.list == null || result.list.isEmpty()) {
                if (!refreshing) {
                    recyclerView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                    adapter.a((List) null);
                    adapter.a(getActivity(), R.drawable.hint_content_empty, "暂无进度照片", null);
                } else {
                    adapter.d();
                }
            } else {
                if (!refreshing) {
                    adapter.a(result.list);
                } else {
                    adapter.e();
                    adapter.b(result.list);
                }
                // A page shorter than the 12 requested counts as the last one: 7 items calls
                // adapter.d() after they are added, while exactly 12 leaves further loads open.
                if (result.list.size() < 12) {
                    adapter.d();
                }
            }
        } else {
            // Errors already handled elsewhere show nothing here. A failed first load with no
            // items shows an error view; its callback restores the white background and the
            // loading view, then calls loadData again with refreshing still false. With items
            // already shown the error is a toast, and a failed later page calls adapter.f().
            if (!result.isExceptionHandled) {
                if (!refreshing) {
                    if (adapter.g().isEmpty()) {
                        recyclerView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                        adapter.a(getActivity(), R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                            @Override
                            public void a() {
                                recyclerView.setBackgroundColor(Color.WHITE);
                                adapter.g(LayoutInflater.from(getActivity()).inflate(R.layout.recycler_loading_view, null));

                                loadData();
                            }
                        });
                    } else {
                        ((LbBaseActivity) getActivity()).showToast(result.getErrMsg());
                    }
                } else {
                    adapter.f();
                }
            }
        }

        this.loading = false;
    }

    /**
     * Dismisses the busy indicator that onEdit started. On success it routes to the edit screen
     * with the fetched photo info, deptId and the stored pendingProgressId.
     */
    public void onEventMainThread(GetProgressPhotoInfoEvent.Result rst) {
        ((LbBaseActivity) getActivity()).dismissBusyIndicator();
        if (rst.isSucc) {
            com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/Boss/EditProgressPhotoActivity")
                    .withSerializable("initArg", rst.progressPhotoInfo)
                    .withString("deptId", deptId)
                    .withString("progressId", pendingProgressId)
                    .navigation();
        } else {
            if (!rst.isExceptionHandled) {
                ((LbBaseActivity) getActivity()).showToast(rst.getErrMsg());
            }
        }
    }

    /**
     * After a successful delete, the position stored by the dialog is passed to adapter.b. If no
     * items remain, it shows the same empty state as an empty first page.
     */
    public void onEventMainThread(ProgressEntity.DeleteProgressPhotoResult rst) {
        ((LbBaseActivity) getActivity()).dismissBusyIndicator();
        if (rst.isSucc) {
            adapter.b(pendingDeletePosition);
            if (adapter.g().isEmpty()) {
                recyclerView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                adapter.a((List) null);
                adapter.a(getActivity(), R.drawable.hint_content_empty, "暂无进度照片", null);
            }
            // ProgressTypeFragment and ProgressTimelineFragment check these flags in their
            // refreshIfVisible, so those pages reload the next time they become visible.
            AppState.getInstance().needRefreshType2 = true;
            AppState.getInstance().needRefreshType1 = true;
            AppState.getInstance().needRefreshTimeline = true;   //通知其他进度页刷新
        } else {
            if (!rst.isExceptionHandled) {
                ((LbBaseActivity) getActivity()).showToast(rst.getErrMsg());
            }
        }
    }

    /**
     * Builds a join point from the static part, with this fragment as both this and target and the
     * two labels as arguments, then hands it and the labels to BossGroupLogger.
     */
    private void collectLog(String functionGroup, String function) {
        JoinPoint joinPoint = Factory.makeJP(collectLogStaticPart, this, this, functionGroup, function);
        BossGroupLogger.getInstance().logEventF(joinPoint, functionGroup, function);
    }
}
