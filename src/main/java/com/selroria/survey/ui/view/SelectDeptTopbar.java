/*
 * A title bar that shows the current department and lets the user switch to another. On
 * construction it reads the department from BranchCache and uses its name as the title. Tapping
 * the title opens a type 2 DeptSelectPopup built from BranchCache's company list and logs the tap.
 * Picking a different department updates the title, the cache and curDept before notifying the
 * TopbarListener. Popup open and close flip the arrow and are passed on to popShowListener, while
 * the filter and second right buttons go straight to the TopbarListener.
 */
package com.selroria.survey.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.myluban.useroplog.MainPageLogAspect;
import com.selroria.survey.R;
import com.selroria.survey.ui.adapter.DeptListAdapter;

import java.util.ArrayList;
import java.util.List;

/** 选择组织的topbar
 */

public class SelectDeptTopbar extends HomeTopbar {

    private TopbarListener listener;
    /**
     * Starts as the cached department and follows every change made through the popup.
     */
    private CompInfo.CompItem curDept;

    public SelectDeptTopbar(Context context) {
        // The superclass constructor has already run HomeTopbar's own initViews; this class's
        // private initViews runs second, after the views it uses are bound.
        super(context);
        initViews();
    }

    public SelectDeptTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectDeptTopbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public interface TopbarListener {
        // 点击筛选按钮
        void onFilterClick();
        // 选择了部门(自动设置了部门给缓存)
        void onDeptChanged(CompInfo.CompItem item);
        // 点击了第二个右侧按钮
        void onSecondClick();
    }

    public void setOnTopbarListener(TopbarListener listener) {
        this.listener = listener;
    }

    public CompInfo.CompItem getCurDeptInfo() {
        return curDept;
    }

    private void initViews() {
        // getConfig must not return null here, because its name becomes the title.
        curDept = BranchCache.getInstance().getConfig();
        // The filter image goes on ib_right, and ib_right2 gets -1, which makes it INVISIBLE.
        setup(R.drawable.topbar_back_selector, R.drawable.topbar_unfilter_selector2, -1, curDept.name, R.drawable.topbar_bg1);
        // HomeTopbar routes ib_right clicks to the third click listener, so this is how filter
        // taps arrive.
        setOnThirdBtnClickListener(new ThirdClickListener() {
            @Override
            public void onThirdClick() {
                if (listener != null) {
                    listener.onFilterClick();
                }
            }
        });
        // Replaces the listener HomeTopbar put on ib_right2, so taps go to
        // TopbarListener.onSecondClick and any SecondClickListener is bypassed.
        rightBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondClick();
                }
            }
        });

        setOnTitleClickListener(new TitleClickListener() {
            @Override
            public void onTitleClick() {
                showDeptPopup();
                collectLog();
            }
        });
    }

    private void showDeptPopup() {
        // Built on the activity at the top of AppContext's stack, while the window is anchored
        // below this view.
        final Activity activity = AppContext.getActivityStack().getCurrentActivity();

        DeptSelectPopup popup = new DeptSelectPopup(activity, 2, toPopupItems(BranchCache.getInstance().getCompList()),
                new DeptSelectPopup.DeptSelectListener() {
                    @Override
                    public void onDeptSelected(CompInfo.CompItem item) {
                        // Picking the department that is already cached does nothing. Otherwise
                        // the cache is updated before onDeptChanged, so code that reads
                        // BranchCache in the callback sees the new department.
                        if (BranchCache.getInstance().getConfig().id != item.id) {
                            setTitle(item.name);
                            BranchCache.getInstance().setConfig(item);
                            curDept = item;

                            listener.onDeptChanged(item);
                        }
                    }

                    @Override
                    public void onShow() {
                        updateArrow(true);
                        if (popShowListener != null ) {
                            popShowListener.onPopShow(true);
                        }
                    }

                    @Override
                    public void onDismiss() {
                        updateArrow(false);
                        if (popShowListener != null) {
                            popShowListener.onPopShow(false);
                        }
                    }
                });
        popup.show(this);
    }

    private void updateArrow(boolean isOpen) {
        // Up while the popup is open, down after it closes.
        setArrowDrawable(isOpen ? R.drawable.common_arrow_up_r : R.drawable.common_arrow_down_r);
    }

    /**
     * Each CompInfo becomes one group with title set to orgName and key set to code. Groups with null
     * or empty items are still added, just without sub items.
     */
    private List<com.chad.library.a.a.c.c> toPopupItems(List<CompInfo> dept) {
        // Example: two CompInfo entries, the first with three items and the second with none, give
        // a two-entry list; the three DeptItem sub items hang under the first group and are not
        // top-level entries.
        List<com.chad.library.a.a.c.c> items = new ArrayList<>();

        for (CompInfo info : dept) {
            DeptListAdapter.GroupItem groupItem = new DeptListAdapter.GroupItem();
            groupItem.title = info.orgName;
            groupItem.key = info.code;

            if (info.items != null && !info.items.isEmpty()) {
                List<DeptListAdapter.DeptItem> subItems = new ArrayList<>();
                for (CompInfo.CompItem i : info.items) {
                    DeptListAdapter.DeptItem item = new DeptListAdapter.DeptItem();
                    item.deptId = i.id;
                    item.name = i.name;
                    subItems.add(item);
                }
                groupItem.setSubItems(subItems);
            }
            items.add(groupItem);
        }
        return items;
    }

    private void collectLog() {
        // staticPart describes collectLog once; each call pairs it with this object as both this
        // and target and hands the join point to MainPageLogAspect.switchProg.
        org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(SelectDeptTopbar.staticPart, this, this);
        MainPageLogAspect.getInstance().switchProg(joinPoint);
    }

    /**
     * Its null initializer comes before the static block in the source, so the value set by
     * initJoinPoint is not overwritten.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart staticPart = null;
    static {
        initJoinPoint();
    }

    private static void initJoinPoint() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("SelectDeptTopbar.java", SelectDeptTopbar.class);
        staticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.survey.ui.view.SelectDeptTopbar", "", "", "", "void"), 148);
    }
}
