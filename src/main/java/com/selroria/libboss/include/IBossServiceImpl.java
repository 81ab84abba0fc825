/*
 * Implements the IBossService bridge, so other modules can reach problem lists, problem details
 * and child output screens through the interface. The screen openers take the current activity
 * from AppContext's activity stack and start activities from it. The fetch methods call static job
 * methods and hand the results straight back. ProblemCache is shared state: its filters decide
 * whether a fetch is needed and which type ids a list query uses.
 */
package com.selroria.libboss.include;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.selroria.libboss.cache.FundsCache;
import com.selroria.libboss.cache.NodeCache;
import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.events.FollowProblemEvent;
import com.selroria.libboss.events.ProblemEntity;
import com.selroria.libboss.job.FollowProblemJob;
import com.selroria.libboss.job.GetProblemAppendJob;
import com.selroria.libboss.job.GetProblemListJob;
import com.selroria.libboss.ui.activity.ChildOutputActivity;
import com.selroria.libboss.ui.activity.ProblemDetailActivity;
import com.selroria.libboss.ui.activity.ProblemListActivity;
import com.selroria.libmodulebridge.module.service.IBossService;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.LibBossCommonEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class IBossServiceImpl implements IBossService {

    @Override
    public void init(Context context) {
    }

    /**
     * Loads the problem filters only when ProblemCache has none, passing the cache's autoRefresh
     * flag. On a failed load, fill copies the error into the returned result. Otherwise success is
     * reported, including when nothing needed to be loaded.
     */
    @Override
    public RestInvoker.RestResult getProblemAppend() {
        RestInvoker.RestResult result = new RestInvoker.RestResult();
        //如果没有获取过筛选项，则需要获取
        if(ProblemCache.getInstance().filters == null || ProblemCache.getInstance().filters.isEmpty()){
            ProblemEntity.GetProblemAppendResult r = GetProblemAppendJob.fetchProblemAppend(ProblemCache.getInstance().autoRefresh);
            if(!r.isSucc){
                result.fill(r);
                return result;
            }
        }
        result.isSucc = true;
        return result;
    }

    @Override
    public void openMineProblems() {
        final Activity activity = AppContext.getActivityStack().getCurrentActivity();
        Intent intent = new Intent(activity, ProblemListActivity.class);
        intent.putExtra("com.selroria.lbboss.constant.is.mine", true);
        activity.startActivity(intent);
    }

    /**
     * Builds the query for the first page of five problems that are followed and mine, with
     * priorities 1 to 3 and orderBy 2, and returns the fetched result directly.
     */
    @Override
    public LibBossCommonEvent.GetProblemListResult getProblemList() {
        ProblemEntity.GetProblemListArg arg = new ProblemEntity.GetProblemListArg();
        ProblemEntity.ProblemQueryCondition queryCondition = new ProblemEntity.ProblemQueryCondition();
        queryCondition.currentPage = 1;
        queryCondition.follow = true;
        queryCondition.orderBy = 2;
        queryCondition.pageSize = 5;
        queryCondition.mine = true;
        List<String> priorityList = Arrays.asList("1", "2", "3");
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list that can't be
        // added to or removed from.
        queryCondition.priorityList = new ArrayList<>(priorityList);
        // Type ids come from the first cached filter only and stay unset when no filters are
        // cached.
        if (ProblemCache.getInstance().filters != null && !ProblemCache.getInstance().filters.isEmpty()) {
            queryCondition.typeIdList = ProblemCache.getInstance().filters.get(0).typeIdList;
        }
        arg.param = queryCondition;
        arg.coids = new CopyOnWriteArraySet<>();
        return GetProblemListJob.fetchProblemList(arg);
    }

    /**
     * 查看问题详情
     */
    @Override
    public void openProblemDetail(LibBossCommonEvent.Problem problem, ImageView imageView, boolean isFollow) {
        final Activity activity = AppContext.getActivityStack().getCurrentActivity();
        final ProblemDetailActivity.LaunchParams params;
        // Mode 4 is used for a followed problem and 1 otherwise; both pass the first picture, or
        // an empty string when the picture list is null or empty.
        if (isFollow) {
            params = new ProblemDetailActivity.LaunchParams(4, problem.coid,
                    problem.markerId, problem.pictureList != null && !problem.pictureList.isEmpty() ? problem.pictureList.get(0) : "");
        } else {
            params = new ProblemDetailActivity.LaunchParams(1, problem.coid,
                    problem.markerId, problem.pictureList != null && !problem.pictureList.isEmpty() ? problem.pictureList.get(0) : "");
        }
        //点击问题，标记已读
        ProblemCache.getInstance().moveToRead(problem.markerId, problem.priority, problem.coid);
        // When the list screen is the current activity, its keyword is set to the problem's coid
        // before the detail screen opens.
        if (activity instanceof ProblemListActivity) {
            ((ProblemListActivity) activity).applyKeyword(problem.coid);
        }
        ProblemDetailActivity.launchEnter(params, activity, imageView, true);
    }

    /**
     * 通过id与markerId打开问题详情
     */
    @Override
    public void openProblemDetailById(String id, int markerId) {
        // Opens the detail screen by id and markerId alone through launch rather than launchEnter,
        // so no image view or picture is passed and the problem is not marked read.
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        ProblemDetailActivity.LaunchParams params = new ProblemDetailActivity.LaunchParams();
        params.coid = id;
        params.markerId = markerId;
        ProblemDetailActivity.launch(params, activity);
    }

    @Override
    public void openChildOutput(String parNodeId, int nodeTypeId, String nodeName) {
        // Starts ChildOutputActivity with the node id, type and name, activity_type 2 and the
        // notificationEnter flag set.
        final Activity activity = AppContext.getActivityStack().getCurrentActivity();
        Intent intent = new Intent(activity, ChildOutputActivity.class);
        intent.putExtra("par_node_id", parNodeId);
        intent.putExtra("node_type_id", nodeTypeId);
        intent.putExtra("node_name", nodeName);
        intent.putExtra("activity_type", 2);
        intent.putExtra("com.selroria.libboss.notificationEnter", true);
        activity.startActivity(intent);
    }


    @Override
    public ParamJob followProblem(boolean jump, String coid, boolean follow, Integer markerId) {
        // Only builds the job without running it, so the follow change happens only once the
        // caller runs the returned ParamJob.
        FollowProblemEvent.Arg arg = new FollowProblemEvent.Arg(jump, coid, follow, markerId);
        return new FollowProblemJob(arg);
    }

    @Override
    public void releaseCaches() {
        FundsCache.clearInstance();
        ProblemCache.clearInstance();
        NodeCache.clearInstance();
    }
}
