/*
 * Shows one-time new-feature guides in one of two ways: a HighLight overlay that spotlights an
 * anchor view with a tip layout, or a separate NewFunctionGuideActivity page. Each guide runs only
 * while its AppPrefs flag is set and AppPackageUtils.versionToInt reaches a threshold. For
 * overlays, tapping the tip's image button clears that flag. Screens are recognised by text in
 * their toString(). The singleton keeps one HighLight in a field, and the click handlers read that
 * field at click time, so they act on whichever overlay was created last.
 */
package com.selroria.mylubancommon.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.ui.activity.NewFunctionGuideActivity;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.AppPrefs;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnBottomPosCallback;
import zhy.com.highlight.position.OnCenterPosCallback;
import zhy.com.highlight.position.OnCenterPosTopCallback;
import zhy.com.highlight.shape.RectLightShape;
import zhy.com.highlight.util.ViewUtils;
import zhy.com.highlight.view.HightLightView;

/**
 * 新功能引导帮助类
 */
public class HighLightGuide {

    /**
     * The current overlay; showPageGuide and the fallback branch of showTaskListGuide both
     * reassign it.
     */
    private HighLight highLight;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that happen once, even across threads.
     */
    private static class SingletonHolder {
        static final HighLightGuide instance = new HighLightGuide();
    }

    public static HighLightGuide getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Shows the task-list guide over anchor once. It runs only while the current activity is a
     * MainActivity, the first-enter flag is still set and the version value is at least 50000
     * (5.0.0). A null anchor does nothing.
     */
    public void showTaskListGuide(final View anchor) {
        if (anchor != null) {
            // Uses the top of the app's activity stack rather than the anchor's context. The
            // overlay is created for that activity only if none exists yet.
            final Activity activity = AppContext.getActivityStack().getCurrentActivity();
            if (null == highLight) {
                highLight = new HighLight(activity);
            }

            if (activity.toString().contains("MainActivity")) {
                if (AppPrefs.isFirstEnterTaskPage() && AppPackageUtils.versionToInt(AppPackageUtils.getPackageName()) >= 50000) {
                    // Posted 100 ms later on the anchor's queue, so the anchor's position is read
                    // after this call returns rather than synchronously.
                    anchor.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // If an overlay is already showing, the task-list tip is appended to
                            // it and its button is wired in onNext when the sequence reaches it.
                            // Otherwise a fresh overlay is built and shown at once.
                            if (highLight.isShowing()) {

                                highLight.addHighLight(anchor, R.layout.tasklist_newfunction_gravity, new OnCenterPosTopCallback(25), new RectLightShape())
                                        .setOnNextCallback(new HighLightInterface.OnNextCallback() {
                                            @Override
                                            public void onNext(HightLightView hightLightView, View targetView, View tipView) {

                                                ImageView imageView = (ImageView) highLight.getHightLightView()
                                                        .findViewById(R.id.ibtn_tasklist_iknow);
                                                if (imageView != null) {
                                                    ViewGroup contentGroup = (ViewGroup) activity
                                                            .findViewById(android.R.id.content);
                                                    RectF targetRectF = new RectF(ViewUtils.getLocationInView(contentGroup, anchor));
                                                    // The button's bottom margin is the anchor's top in
                                                    // content coordinates plus dp2px(150). For example,
                                                    // a top of 300 and a dp2px result of 450 give a
                                                    // margin of 750.
                                                    int up_off = (int) (targetRectF.top + DensityUtil.dp2px(activity, 150));
                                                    setBottomMargin(imageView, up_off);
                                                    imageView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Moves to the next queued highlight if there is
                                                            // one, otherwise removes the overlay. In both cases
                                                            // the first-enter flag is cleared, so this guide
                                                            // does not come back.
                                                            if (highLight.isShowing() && highLight.isNext()) {
                                                                highLight.next();
                                                            } else {
                                                                highLight.remove();
                                                            }
                                                            AppPrefs.setFirstEnterTaskPage(false);
                                                        }
                                                    });

                                                }

                                            }
                                        });
                            } else {
                                // autoRemove(false) keeps the overlay from removing itself, so
                                // dismissal goes through the button handler below.
                                highLight = new HighLight(activity);
                                highLight.autoRemove(false)
                                        .intercept(true)
                                        .addHighLight(anchor, R.layout.tasklist_newfunction_gravity, new OnCenterPosTopCallback(25), new RectLightShape())
                                        .show();

                                // The listener is set without a null check, so
                                // tasklist_newfunction_gravity must contain ibtn_tasklist_iknow.
                                ImageView imageView = (ImageView) highLight.getHightLightView()
                                        .findViewById(R.id.ibtn_tasklist_iknow);
                                ViewGroup contentGroup = (ViewGroup) activity
                                        .findViewById(android.R.id.content);
                                RectF targetRectF = new RectF(ViewUtils.getLocationInView(contentGroup, anchor));
                                int up_off = (int) (targetRectF.top + DensityUtil.dp2px(activity, 150));
                                setBottomMargin(imageView, up_off);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (highLight.isShowing() && highLight.isNext()) {
                                            highLight.next();
                                        } else {
                                            highLight.remove();
                                        }
                                        AppPrefs.setFirstEnterTaskPage(false);
                                    }
                                });
                            }

                        }
                    }, 100);

                }
            } else if (activity.toString().contains("HomeActivity")) {

            }
        }
    }

    /**
     * 设置某一版本对应新功能显示一次
     */
    public void showGuideOnce(String flag, int version, int layout) {
        // Launches the guide page with the given layout and passes the flag name along. It runs
        // only while the flag is enabled and the version value is at least version; for example,
        // version 50000 needs versionToInt to return 50000 or more.
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        if (AppPrefs.isFlagEnabled(flag) && AppPackageUtils.versionToInt(AppPackageUtils.getPackageName()) >= version) {
            NewFunctionGuideActivity.start(activity, layout, flag);
        }
    }

    /**
     * 显示新功能引导-首页
     */
    public void showHomeGuide(Fragment fragment) {
        // Only HomeFragment launches a guide here, and only once: the is_first_enter_homepage flag
        // must still be set and the version value must be at least 50000.
        if (fragment.getView() != null && !fragment.toString().startsWith("AccountSetFragment")) {
            if (fragment.toString().startsWith("HomeFragment") && AppPrefs.isFirstEnterHomepage() && AppPackageUtils.versionToInt(AppPackageUtils.getPackageName()) >= 50000) {
                NewFunctionGuideActivity.start(AppContext.getActivityStack().getCurrentActivity(), R.layout.newfunction_gravity_homepage, "is_first_enter_homepage");
            }
        }
    }

    /**
     * 显示新功能引导-各页面
     */
    public void showPageGuide(final Activity activity) {
        // Replaces the overlay with one bound to this activity every time, even when no branch
        // below ends up showing anything.
        highLight = new HighLight(activity);

        if (activity.toString().contains("MainActivity")) {
            // Resolved by name in the host package; 0 if the layout has no such id.
            final int anchorId = getViewId(activity, "rly_title");
            if (AppPrefs.isFirstEnterMainPage() && AppPackageUtils.versionToInt(AppPackageUtils.getPackageName()) >= 50000) {
                highLight.autoRemove(false)
                        .intercept(true).enableNext()
                        .setOnLayoutCallback(new HighLightInterface.OnLayoutCallback() {
                            @Override
                            public void onLayouted() {
                                highLight.addHighLight(anchorId, R.layout.newfunction_gravity_selectdept_topbar, new OnCenterPosCallback(DensityUtil.dp2px(activity, 12), DensityUtil.dp2px(activity, 14)), new RectLightShape(5, 5, 20)).show();
                                //点击事件
                                ImageView imageView = (ImageView) highLight.getHightLightView().findViewById(R.id.ibtn_iknow);
                                ViewGroup contentGroup = (ViewGroup) activity.findViewById(android.R.id.content);
                                View anchor = contentGroup.findViewById(anchorId);
                                RectF targetRectF = new RectF(ViewUtils.getLocationInView(contentGroup, anchor));
                                // Same placement rule as the task-list guide: anchor top plus
                                // dp2px(150). For example, 200 plus 450 gives a bottom margin of
                                // 650.
                                int up_off = (int) (targetRectF.top + DensityUtil.dp2px(activity, 150));
                                setBottomMargin(imageView, up_off);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (highLight.isShowing() && highLight.isNext()) {
                                            highLight.next();
                                        } else {
                                            highLight.remove();
                                        }
                                        // Clearing the main-page flag stops this guide from
                                        // showing again, whether the tap advanced the overlay or
                                        // removed it.
                                        AppPrefs.setFirstEnterMainPage(false);
                                    }
                                });
                            }
                        });
            }
        } else if (activity.toString().contains("EditModuleActivity")) {
            // This guide and the more-module guide below keep their tip layout's own button
            // position and do not call setBottomMargin.
            final int anchorId = getViewId(activity, "tv_module_finish");
            if (AppPrefs.isFirstEnterEditModule() && AppPackageUtils.versionToInt(AppPackageUtils.getPackageName()) >= 50000) {
                highLight.autoRemove(false)
                        .intercept(true).enableNext()
                        .setOnLayoutCallback(new HighLightInterface.OnLayoutCallback() {
                            @Override
                            public void onLayouted() {
                                highLight.addHighLight(anchorId, R.layout.newfunction_gravity_configure_module, new OnBottomPosCallback(), new RectLightShape(5, 5, 5)).show();
                                //点击事件
                                ImageView imageView = (ImageView) highLight.getHightLightView().findViewById(R.id.ibtn_iknow);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (highLight.isShowing() && highLight.isNext()) {
                                            highLight.next();
                                        } else {
                                            highLight.remove();
                                        }
                                        // Clears the edit-module flag after the first tap on the
                                        // button.
                                        AppPrefs.setFirstEnterEditModule(false);
                                    }
                                });
                            }
                        });
            }
        } else if (activity.toString().contains("AllModuleActivity")) {
            final int anchorId = getViewId(activity, "tv_module_edit");
            if (AppPrefs.isFirstEnterMoreModule() && AppPackageUtils.versionToInt(AppPackageUtils.getPackageName()) >= 50000) {
                highLight.autoRemove(false)
                        .intercept(true).enableNext()
                        .setOnLayoutCallback(new HighLightInterface.OnLayoutCallback() {
                            @Override
                            public void onLayouted() {
                                highLight.addHighLight(anchorId, R.layout.newfunction_gravity_more_module, new OnBottomPosCallback(), new RectLightShape(5, 5, 5)).show();
                                //点击事件
                                ImageView imageView = (ImageView) highLight.getHightLightView().findViewById(R.id.ibtn_iknow);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (highLight.isShowing() && highLight.isNext()) {
                                            highLight.next();
                                        } else {
                                            highLight.remove();
                                        }
                                        // Clears the more-module flag after the first tap on the
                                        // button.
                                        AppPrefs.setFirstEnterMoreModule(false);
                                    }
                                });
                            }
                        });
            }
        } else if (activity.toString().contains("ProjNavigationActivity")) {
            // The project navigation screen uses a separate guide page instead of an overlay,
            // keyed by the is_first_enter_projnavigationactivity flag.
            if (AppPrefs.isFlagEnabled("is_first_enter_projnavigationactivity") && AppPackageUtils.versionToInt(AppPackageUtils.getPackageName()) >= 50000) {
                NewFunctionGuideActivity.start(AppContext.getActivityStack().getCurrentActivity(), R.layout.newfunction_gravity_projnavigationactivity, "is_first_enter_projnavigationactivity");
            }
        }
    }

    /**
     * 设置新功能视图底部的距离
     */
    public void setBottomMargin(View imageView, int bottomMargin) {
        // Only views whose LayoutParams support margins are moved. Left, top and right margins are
        // overwritten with 0.
        if (imageView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).setMargins(0, 0, 0, bottomMargin);
            // Requests a layout so that the new margin takes effect.
            imageView.requestLayout();
        }
    }

    /**
     * 通过name获取view的ID
     */
    private int getViewId(Activity activity, String name) {
        // Returns 0 when no id with this name exists in the application package.
        Resources resources = activity.getResources();
        return resources.getIdentifier(name, "id", activity.getApplicationContext().getPackageName());
    }


}
