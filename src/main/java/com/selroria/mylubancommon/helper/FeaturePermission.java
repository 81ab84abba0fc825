/*
 * Turns a set of numeric permission codes into feature flags keyed by Chinese feature labels, then
 * uses those flags to gate UI actions. loadPermissions builds the map, and hasPermission,
 * checkPermission and isAllowed read it. showFragmentGuide and showActivityGuide recognise the
 * current screen from its toString text and find a target view by resource name. When the feature
 * is denied, they bind a ClickManager handler so that tapping the view opens the no-permission
 * dialog instead. Until loadPermissions has run the map is empty, so every feature reads as
 * denied.
 */
package com.selroria.mylubancommon.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.selroria.lbcommon.click.ClickCallbacks;
import com.selroria.lbcommon.click.ClickConfig;
import com.selroria.lbcommon.click.ClickManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 功能控制权限
 */
public class FeaturePermission {

    private FeaturePermission() {
    }

    /**
     * Eagerly created shared instance; getInstance just returns this field.
     */
    public static FeaturePermission instance = new FeaturePermission();
    /**
     * Maps a feature label to its allowed flag; loadPermissions rebuilds it from scratch.
     */
    private Map<String, Boolean> flags = new HashMap<>();

    public static FeaturePermission getInstance() {
        return instance;
    }

    /**
     * Recomputes every flag from the given codes. A feature can depend on more than one code: 监控查看
     * is true when either 00010001 or 00010002 is present.
     */
    public void loadPermissions(Set<String> permissions) {
        // A null set is treated as empty, so every feature becomes denied rather than keeping the
        // flags from an earlier load.
        if (null == permissions) {
            permissions = new HashSet<>();
        }

        // Clearing first means no flag from a previous load survives. Each label below is then put
        // explicitly as true or false.
        flags.clear();

        // Each flag is an exact string-membership test on one code, so leading zeros matter:
        // "00011001" matches, "11001" does not.
        flags.put("编辑构件属性", permissions.contains("27002001"));
        //定义自定义状态
        flags.put("定义状态", permissions.contains("27003001"));
        //编辑构件状态
        flags.put("编辑构件状态", permissions.contains("27003002"));
        //查看完成状态
        flags.put("查看完成状态", permissions.contains("27003003"));
        //删除状态
        flags.put("删除构件状态", permissions.contains("27003004"));

        //下载资料
        flags.put("下载资料", permissions.contains("27004001"));

        //新建协作
        flags.put("新建协作", permissions.contains("27005001"));
        //添加更新
        flags.put("添加更新", permissions.contains("27005002"));
        //删除他人协作
        flags.put("删除他人协作", permissions.contains("27005003"));
        //管理协作
        flags.put("管理协作", permissions.contains("00011001"));

        //上传资料
        flags.put("上传资料", permissions.contains("27004002"));

        //新建标签
        flags.put("新建标签", permissions.contains("27006001"));
        //重命名标签
        flags.put("重命名标签", permissions.contains("27006002"));
        //删除标签
        flags.put("删除标签", permissions.contains("27006003"));

        //'添加消耗量',
        flags.put("添加消耗量", permissions.contains("27007001"));
        //'查看消耗量',
        flags.put("查看消耗量", permissions.contains("27007002"));
        //'编辑消耗量',
        flags.put("编辑消耗量", permissions.contains("27007003"));

        //'监控查看',
        flags.put("监控查看", permissions.contains("00010001") || permissions.contains("00010002"));

        //新建话题
        flags.put("新建话题", permissions.contains("27009001"));
        //发表评论
        flags.put("发表评论", permissions.contains("27009002"));

        //查看历史巡检日志
        flags.put("查看巡检历史日志", permissions.contains("27008001"));

        //上传照片
        flags.put("上传照片", permissions.contains("27010001"));
        //添加节点类型
        flags.put("添加节点类型", permissions.contains("27010002"));
        //删除节点类型
        flags.put("删除节点类型", permissions.contains("27010003"));

        //查看全部巡检点
        flags.put("查看全部巡检点", permissions.contains("27008003"));
        //删除巡检日志
        flags.put("删除巡检日志", permissions.contains("27008002"));
    }

    /**
     * A label that was never put, for example because of a typo, yields false, so unknown features
     * count as denied.
     */
    public boolean hasPermission(String feature) {
        return flags.get(feature) != null ? flags.get(feature).booleanValue() : false;
    }

    /**
     * Each block matches a prefix of fragment.toString(), which for a support Fragment begins with
     * its simple class name. It then resolves a view named ibtn_self and binds the no-permission
     * handler when the feature is denied.
     */
    public void showFragmentGuide(Fragment fragment, ClickConfig.ClickConfigBuilder clickConfig) {
        View view = fragment.getView();
        // Nothing happens while the fragment has no view, before its view is created or after it
        // is destroyed.
        if (view != null) {
            //编辑构件属性
            if (fragment.toString().startsWith("CompInfoFragment")) {
                // getIdentifier returns 0 when the host package has no id with this name, and the
                // viewId > 0 check then skips the block.
                int viewId = getFragmentViewId(fragment, "ibtn_self");
                if (viewId > 0) {
                    // findViewById returns null if this layout lacks the id; showGuideForView
                    // ignores a null view.
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("编辑构件属性");
                    showGuideForView(isAllowed, fragment.getActivity(), v, clickConfig, "编辑构件属性");

                }
            }
            if (fragment.toString().startsWith("CollaborationFragment")) {
                int viewId = getFragmentViewId(fragment, "ibtn_self");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    // Either managing or creating collaborations is enough to enable the create
                    // button.
                    final boolean isAllowed = hasPermission("管理协作") || hasPermission("新建协作");
                    showGuideForView(isAllowed, fragment.getActivity(), v, clickConfig, "新建协作");
                }
            }
            if (fragment.toString().startsWith("CompStateFragment")) {
                int viewId = getFragmentViewId(fragment, "ibtn_self");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("定义状态");
                    showGuideForView(isAllowed, fragment.getActivity(), v, clickConfig, "定义状态");
                }
            }

            if (fragment.toString().startsWith("ProjDocFragment")) {
                int viewId = getFragmentViewId(fragment, "ibtn_self");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("上传资料");
                    showGuideForView(isAllowed, fragment.getActivity(), v, clickConfig, "上传资料");
                }
            }

            if (fragment.toString().startsWith("ProjLabelFragment")) {
                int viewId = getFragmentViewId(fragment, "ibtn_self");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("上传资料");
                    showGuideForView(isAllowed, fragment.getActivity(), v, clickConfig, "上传资料");
                }
            }

            if (fragment.toString().startsWith("ConsumeStatisticsFragment")) {
                int viewId = getFragmentViewId(fragment, "ibtn_self");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("添加消耗量");
                    showGuideForView(isAllowed, fragment.getActivity(), v, clickConfig, "添加消耗量");
                }
            }
        }
    }

    /**
     * Searches the first child of android.R.id.content, the root of the layout set by
     * setContentView. Screens are matched with contains on activity.toString(), whose default form
     * starts with the class name.
     */
    public void showActivityGuide(Activity activity, ClickConfig.ClickConfigBuilder clickConfig) {
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        // getChildAt returns null if no content has been set yet, and then nothing is bound.
        View view = contentView.getChildAt(0);
        if (view != null) {
            //编辑消耗量
            if (activity.toString().contains("ConsumeDetailActivity")) {
                int viewId = getActivityViewId(activity, "ibtn3_topbar");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("编辑消耗量");
                    showGuideForView(isAllowed, activity, v, clickConfig, "编辑消耗量");
                }
            }

            //新建协作
            if (activity.toString().contains("AllCooperationActivity")) {
                // Same rule as CollaborationFragment: manage or create collaboration.
                int viewId = getActivityViewId(activity, "ibtn2_topbar");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("管理协作") || hasPermission("新建协作");
                    showGuideForView(isAllowed, activity, v, clickConfig, "新建协作");
                }
            }

            //监控查看
            if (activity.toString().contains("ProjNavigationActivity")) {
                int viewId = getActivityViewId(activity, "ibtn2_topbar");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("监控查看");
                    showGuideForView(isAllowed, activity, v, clickConfig, "监控查看");
                }
            }
            //发表评论
            if (activity.toString().contains("TopicDetailActivity")) {
                // Here the target is a view named view_discuss instead of a top-bar button.
                int viewId = getActivityViewId(activity, "view_discuss");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("发表评论");
                    showGuideForView(isAllowed, activity, v, clickConfig, "发表评论");
                }
            }

            //上传照片
            if (activity.toString().contains("ProgressDetailActivity")) {
                int viewId = getActivityViewId(activity, "ibtn3_topbar");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("上传照片");
                    showGuideForView(isAllowed, activity, v, clickConfig, "上传照片");
                }
            }

            //添加节点
            if (activity.toString().contains("SelectNodeActivity")) {
                int viewId = getActivityViewId(activity, "ibtn3_topbar");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("添加节点类型");
                    showGuideForView(isAllowed, activity, v, clickConfig, "添加节点类型");
                }
            }

            //删除巡检日志
            if (activity.toString().contains("PatrolLogActivity")) {
                int viewId = getActivityViewId(activity, "ibtn3_topbar");
                if (viewId > 0) {
                    View v = view.findViewById(viewId);
                    final boolean isAllowed = hasPermission("删除巡检日志");
                    showGuideForView(isAllowed, activity, v, clickConfig, "删除巡检日志");
                }
            }

        }
    }


    //权限验证----------------------------------------------------------------

    public boolean checkPermission(Context activity, String feature) {
        // Use this to gate an action: when the feature is denied it shows the dialog naming that
        // feature and returns false, so the caller only has to stop on false. Any Context able to
        // host a dialog works.
        boolean allowed = hasPermission(feature);
        if (!allowed) {
            showNoPermissionDialog(activity, feature);
        }
        return allowed;
    }

    public boolean isAllowed(Activity activity, String feature) {
        // Silent variant of checkPermission: returns the flag without showing a dialog.
        return hasPermission(feature);
    }

    /**
     * Acts only when the view was found and the feature is denied. It sets a listener on the
     * caller's builder, which stays set on that builder afterwards, and binds the built config to
     * the view so that taps show the dialog. Allowed or missing views are left untouched.
     */
    private void showGuideForView(boolean isAllowed, final Context context, View view, ClickConfig.ClickConfigBuilder clickConfig, final String permission) {
        if (view == null || isAllowed) {
            return;
        } else {
            clickConfig.setClickListener(new ClickCallbacks.ClickCallback() {
                @Override
                public void onViewClick(View view) {
                    showNoPermissionDialog(context, permission);
                }
            });
            ClickManager.getInstance().bind(ClickConfig.fromBuilder(clickConfig), view);
        }
    }

    /**
     * Wraps the feature label in Chinese quotation marks and asks the user to contact the
     * enterprise administrator. OK has no action, and tapping outside closes the dialog.
     */
    public void showNoPermissionDialog(Context context, String permission) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("无“" + permission + "”功能使用权限，请联系企业管理员")
                .setPositiveButton("确定", null)
                .show().setCanceledOnTouchOutside(true);
    }

    /**
     * Same dialog style with caller-supplied text; it is static, so it can be used without the
     * singleton.
     */
    public static void showMessageDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show().setCanceledOnTouchOutside(true);
    }

    /**
     * The fragment must be attached, because the package name comes from getActivity().
     */
    private int getFragmentViewId(Fragment fragment, String name) {
        Resources resources = fragment.getResources();
        return resources.getIdentifier(name, "id", fragment.getActivity().getPackageName());
    }

    /**
     * Takes the package name from the application context; returns 0 when the id name is unknown.
     */
    private int getActivityViewId(Activity activity, String name) {
        Resources resources = activity.getResources();
        return resources.getIdentifier(name, "id", activity.getApplicationContext().getPackageName());
    }
}
