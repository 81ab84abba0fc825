/*
 * Shows a list of problems, each with a cover image, an overlay for removed or inaccessible
 * problems, priority and status icons, and a "new" marker, and routes taps either to a remove
 * prompt or to the detail screen. The constructor installs one ProblemItemClickListener carrying
 * the mine flag and the ProblemRemoveListener. The row binder reads ProblemCache for priority
 * names and marker lists, and the click handler marks the problem read in the same cache before
 * opening details. In the personal list, rows whose modifyStatus is nonzero offer removal instead
 * of opening details, and opening a problem records a log entry.
 */
package com.selroria.libboss.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.libboss.R;
import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.log.BossLogService;
import com.selroria.libboss.ui.activity.ProblemDetailActivity;
import com.selroria.libboss.ui.activity.ProblemListActivity;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.events.LibBossCommonEvent.Problem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * 问题列表适配器
 */

public class ProblemListAdapter extends com.chad.library.a.a.h<Problem> {

    /**
     * Set once from myProblem and copied into the click listener in the constructor.
     */
    private boolean mine;
    private DisplayImageOptions imageOptions;

    public ProblemListAdapter(int layoutResId, boolean myProblem, List<Problem> data,
                              ProblemRemoveListener removeListener) {
        super(layoutResId, data);
        this.mine = myProblem;
        this.imageOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_white, R.drawable
                .default_myluban_white);
        // The click listener is built once here, capturing mine and removeListener at construction
        // time.
        a(new ProblemItemClickListener(mine, removeListener));
    }

    @Override
    protected void a(e_2 helper, final Problem item) {
        final ImageView coverImage = helper.a(R.id.image_problem_cover_item);
        // CENTER is reset on every bind so a recycled view that last showed a loaded photo in
        // CENTER_CROP starts again with its placeholder centred; only a completed load switches
        // back to CENTER_CROP.
        coverImage.setScaleType(ImageView.ScaleType.CENTER);
        if (item.pictureList != null && !item.pictureList.isEmpty() && item.pictureList.get(0) != null) {
            // The default image is set on the shared ImageLoaderHelper instance, not just for this
            // load.
            ImageLoaderHelper.getInstance().setDefaultImageRes(R.drawable.default_myluban_white);
            ImageLoaderHelper.getInstance().displayImage(item.pictureList.get(0),
                    coverImage, imageOptions, new
                            ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imagePath, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imagePath, View view, Bitmap bitmap) {
                                    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
        } else {
            // With no usable first picture the placeholder is set directly and the image loader is
            // not involved.
            coverImage.setImageResource(R.drawable.default_myluban_white);
        }

        // modifyStatus 1 shows the cover overlay labelled "已删除", 2 shows it labelled "无权限", and
        // any other value hides it; the click dialog uses the same two labels.
        switch (item.modifyStatus) {
            case 1:
                helper.e(R.id.rlyt_problem_cover_item, View.VISIBLE);
                helper.a(R.id.text_problem_status, "已删除");
                break;
            case 2:
                helper.e(R.id.rlyt_problem_cover_item, View.VISIBLE);
                helper.a(R.id.text_problem_status, "无权限");
                break;
            default:
                helper.e(R.id.rlyt_problem_cover_item, View.GONE);
                break;
        }
        // Calls are chained because each returns the helper; the priority label is looked up in
        // ProblemCache with the code 701 and the priority string.
        helper.a(R.id.text_problem_title_item, item.name)
                .a(R.id.view_problem_level_item, getPriorityIcon(item.priority))
                .a(R.id.text_problem_level_item, ProblemCache.getInstance().findItemName(701, item.priority))
                .a(R.id.image_problem_status_item, getStatusIcon(item.status))
                .a(R.id.text_problem_status_item, item.statusStr);


        // INVISIBLE rather than GONE keeps the marker's space in the row layout.
        helper.e(R.id.view_problem_new, hasMarker(item.markerId, item.priority, item.coid) ?
                View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Maps priority "1", "2" and "3" to their level icons; any other string falls back to the
     * level-one icon, and a null priority makes the string switch throw NullPointerException.
     */
    public static int getPriorityIcon(String priority) {
        int iconId;
        switch (priority) {
            case "1":
                iconId = R.drawable.ic_problem_level_one;
                break;
            case "2":
                iconId = R.drawable.ic_problem_level_two;
                break;
            case "3":
                iconId = R.drawable.ic_problem_level_three;
                break;
            default:
                iconId = R.drawable.ic_problem_level_one;
                break;
        }
        return iconId;
    }

    /**
     * Codes 1 to 5 each have their own icon, 8, 10 and 12 share one, and 11 plus every unlisted
     * code use the status-11 icon; for example status 7 shows ic_problem_status_11.
     */
    public static int getStatusIcon(int status) {
        int iconId;
        switch (status) {
            case 1:
                iconId = R.drawable.ic_problem_status_1;
                break;
            case 2:
                iconId = R.drawable.ic_problem_status_2;
                break;
            case 3:
                iconId = R.drawable.ic_problem_status_3;
                break;
            case 4:
                iconId = R.drawable.ic_problem_status_4;
                break;
            case 5:
                iconId = R.drawable.ic_problem_status_5;
                break;
            case 8:
            case 10:
            case 12:
                iconId = R.drawable.ic_problem_status_8_10_12;
                break;
            case 11:
                iconId = R.drawable.ic_problem_status_11;
                break;
            default:
                iconId = R.drawable.ic_problem_status_11;
                break;
        }
        return iconId;
    }

    /**
     * The key joins the first two arguments with "_", so markerId 3 and priority "2" look up "3_2"
     * in selectedIds; the result is true only when that list exists and contains coid.
     */
    private boolean hasMarker(int problemType, String priority, String coid) {
        List<String> list = ProblemCache.getInstance().selectedIds.get(problemType
                + "_" + priority);
        return list != null && list.contains(coid);
    }

    // 日志由切面在方法执行时记录
    private
    @MineLog
    void collectAddLog(String loggerGroup, String loggerFunction) {
    }

    /**
     * Lets the hosting screen remove a problem once the user confirms in the prompt.
     */
    public interface ProblemRemoveListener {

        void onRemove(Problem problem);
    }

    /**
     * Keeps its own copies of mine and removeListener, taken from the adapter constructor.
     */
    private class ProblemItemClickListener implements com.chad.library.a.a.d.a_2 {

        private boolean mine;
        private ProblemRemoveListener removeListener;

        public ProblemItemClickListener(boolean myProblem, ProblemRemoveListener removeListener) {
            this.mine = myProblem;
            this.removeListener = removeListener;
        }

        @Override
        public void a(c_2 adapter, View view, int position) {
            final Problem problem = (Problem) g().get(position);
            // Both the dialog and the detail launch use the activity on top of AppContext's
            // activity stack, not the tapped view's context.
            Activity currentActivity = AppContext.getActivityStack().getCurrentActivity();

            // Only the personal list intercepts removed (1) or inaccessible (2) problems; the
            // general list still opens their details.
            if (mine && problem.modifyStatus != 0) {
                // The negative button has no listener, so it only closes the dialog; confirming
                // calls removeListener only when one was supplied, and the return below stops the
                // detail screen from opening.
                new AlertDialog.Builder(currentActivity)
                        .setTitle("提示")
                        .setMessage("问题" + (problem.modifyStatus == 1 ?
                                "已删除" : "无权限") + ",是否移出？")
                        .setPositiveButton("移出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (removeListener != null) {
                                    removeListener.onRemove(problem);
                                }
                            }
                        })
                        .setNegativeButton("暂不移出", null)
                        .show()
                        .setCanceledOnTouchOutside(true);
                return;
            }

            String awaitCoId = problem.coid;
            int markerId = problem.markerId;
            // enterType is 4 for the personal list and 1 otherwise, and is passed in LaunchParams.
            int enterType = mine ? 4 : 1;
            // Falls back to "" when the picture list is null or empty.
            String coverPicUrl = problem.pictureList != null && !problem.pictureList.isEmpty() ?
                    problem.pictureList.get(0) : "";
            // The row's cover ImageView is handed to launchReform along with the launch params.
            ImageView sharedImageView = (ImageView) view.findViewById(R.id.image_problem_cover_item);
            // The problem is marked read using the same markerId, priority and coid that hasMarker
            // checks, before the detail screen is launched.
            ProblemCache.getInstance().moveToRead(problem.markerId, problem.priority,
                    problem.coid);
            // When the problem list screen is current, it receives the problem's coid through
            // applyKeyword before the launch.
            if (currentActivity instanceof ProblemListActivity) {
                ((ProblemListActivity) currentActivity).applyKeyword(problem.coid);
            }
            ProblemDetailActivity.launchReform(new ProblemDetailActivity.LaunchParams(enterType, awaitCoId,
                            markerId, coverPicUrl),
                    currentActivity, sharedImageView, true, mine);

            // Only the personal list logs; the group label joins the MY and MY_ATTENTION labels
            // with joinWithArrow.
            if (mine) {
                //问题整改
                ProblemListAdapter.this.collectAddLog(BossLogService.joinWithArrow(BossLogService
                        .MineGroup.MY.getLabel(), BossLogService.LogGroup.MY_ATTENTION.getLabel()),
                        BossLogService.LogFunction.MY_ATTENTION_RECTIFICATION.getLabel());
            }
        }
    }

}
