/*
 * Renders the full list of followed departments, where each row is a swipeable item with a cover,
 * a new-content dot, a pin toggle and an unfollow action. Pin and unfollow taps close the row's
 * swipe menu and pass the bind-time position and department to the DeptAttentionListener given in
 * the constructor; the adapter changes no data itself. Tapping the row body does one of two
 * things. For an unauthorized department it asks whether to unfollow. Otherwise it stores the
 * department in BranchCache, opens the main screen and records a usage log through the aspect join
 * point built in the static initializer.
 */
package com.selroria.mine.ui.adapter;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libmodulebridge.router.ModuleNavigator;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mine.R;
import com.selroria.mine.aspect.CollectAspect;
import com.selroria.mine.collect.CollectManager;
import com.selroria.mine.events.MineAttentionEvent;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.List;

/**
 * <pre>
 * 我的关注 - 项目部列表
 * </pre>
 *
 */
public class MineAttentionDeptListAdapter extends h<MineAttentionEvent.MineAttentionDept> {

    /**
     * May be null; every callback checks it first, so a pin or unfollow tap then only closes the
     * swipe menu.
     */
    private DeptAttentionListener listener;
    private DisplayImageOptions imageOptions;

    public MineAttentionDeptListAdapter(int layoutResId, List<MineAttentionEvent.MineAttentionDept> data, DeptAttentionListener l) {
        super(layoutResId, data);
        listener = l;
        imageOptions = ImageLoaderHelper.createDiskOptions(R.drawable.ic_default_dept, R.drawable.ic_default_dept);
    }

    @Override
    protected void a(final e_2 helper, final MineAttentionEvent.MineAttentionDept item) {
        final ImageView iv_cover = helper.a(R.id.iv_cover);
        // An empty uuid shows the bundled department icon directly instead of going through the
        // loader.
        if (item == null || TextUtils.isEmpty(item.uuid)) {
            iv_cover.setImageResource(R.drawable.ic_default_dept);
        } else {
            ImageLoaderHelper.getInstance().displayImage(item.uuid, iv_cover, imageOptions);
        }
        helper.a(R.id.tv_dept, item.deptName);

        // Read once here; all click handlers below report this bind-time value rather than a
        // position read at tap time.
        final int position = helper.getLayoutPosition();
        helper.a(R.id.rlly_dept, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDept(position, item);
            }

        });

        helper.e(R.id.v_isnew, item.hasNew ? View.VISIBLE : View.GONE);

        // Pinned rows get the two-line 取消置顶 label and View.VISIBLE for the pin marker; unpinned
        // rows get 置顶 and View.GONE.
        String topText = item.topping ? "取消\n置顶" : "置顶";
        helper.a(R.id.tv_top, topText);
        helper.e(R.id.iv_dept_top, item.topping ? View.VISIBLE : View.GONE);

        helper.a(R.id.rlly_top, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's swipe layout is looked up at tap time and closed before the listener
                // runs, so the menu is shut whatever the listener does next.
                SwipeItemLayout sil_dept_item = helper.a(R.id.sil_dept_item);
                sil_dept_item.close();

                if (null != listener) {
                    listener.onTopToggle(position, item);
                }
            }
        });

        helper.e(R.id.tv_no_permission, item.hasAuth ? View.GONE : View.VISIBLE);

        SwipeItemLayout sil_dept_item = helper.a(R.id.sil_dept_item);
        // Rows without hasAuth cannot be swiped, so their only route to unfollowing is the dialog
        // opened by tapping the row body.
        sil_dept_item.setSwipeEnable(item.hasAuth);

        helper.a(R.id.tv_attention, "取消\n关注");
        helper.a(R.id.rlly_attention, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwipeItemLayout sil_dept_item = helper.a(R.id.sil_dept_item);
                sil_dept_item.close();

                if (null != listener) {
                    listener.onCancelAttention(position, item);
                }
            }
        });
    }

    private void openDept(int position, MineAttentionEvent.MineAttentionDept dept) {
        // A department without access gets the unfollow dialog; it is not navigated to and not
        // logged.
        if (!dept.hasAuth) {
            showLostAuthDialog(position, dept);
        } else {
            // An empty main-server module list stops navigation with a toast even though the
            // department itself is authorized.
            if (ModuleManager.getInstance().getMainServerModules().isEmpty()) {
                Toast.makeText(k, "模块授权丢失，请联系管理员", Toast.LENGTH_SHORT).show();
            } else {
                // 更新 cache
                CompInfo.CompItem item = new CompInfo.CompItem();
                item.id = dept.deptId;
                item.name = dept.deptName;

                // The id and name are written to BranchCache before the main screen is opened, and
                // the log is recorded only on this path.
                BranchCache.getInstance().setConfig(item);

                ModuleNavigator.openMainActivity();

                logAttention(CollectManager.buildFunctionGroup(CollectManager.Module.MY.getValue(), CollectManager.Page.MY_ATTENTION.getValue()), CollectManager.Function.MY_ATTENTION_DEPT.getValue());
            }
        }
    }

    private void showLostAuthDialog(final int position, final MineAttentionEvent.MineAttentionDept dept) {
        // Only the positive button acts: it forwards the bind-time position to onCancelAttention.
        // The 关注 button has no listener and only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(k)
                .setTitle("您失去了该项目部访问权限，仍然关注该项目？")
                .setPositiveButton("取消关注", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != listener) {
                            listener.onCancelAttention(position, dept);
                        }
                    }

                })
                .setNegativeButton("关注", null)
                .create();
        dialog.show();

        // Colors are set after show() because an AlertDialog creates its buttons during show, and
        // getButton returns null before that.
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(Color.parseColor("#A772FF"));

        Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnNegative.setTextColor(Color.parseColor("#A2A2A8"));
    }

    /**
     * Both callbacks receive the position captured at bind time together with the bound
     * department.
     */
    public interface DeptAttentionListener {
        void onTopToggle(int position, MineAttentionEvent.MineAttentionDept dept);
        void onCancelAttention(int position, MineAttentionEvent.MineAttentionDept dept);
    }

    ////////////////////////////////////////////// aop ///////////////////////////////////////////////

    private void logAttention(String functionGroup, String function) {
        // Builds a runtime join point from the shared static part, with this adapter as both this
        // and target and the two strings as arguments. It then hands the join point to the
        // aspect's department-list collector.
        CollectAspect.aspectOf().collectDeptListLog(Factory.makeJP(collectLogJoinPoint, this, this, functionGroup, function), functionGroup, function);
    }

    /**
     * Null until initJoinPoints runs from the static initializer, which happens at class load and
     * so before any instance can log.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint = null;

    private static void initJoinPoints() {
        Factory factory = new Factory("MineAttentionDeptListAdapter.java", MineAttentionDeptListAdapter.class);
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAddLog", "com.selroria.mine.ui.adapter.MineAttentionDeptListAdapter", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 138);
    }

    static {
        initJoinPoints();
    }
}
