/*
 * Top bar that shows the current project department from BranchCache as its title and lets the
 * user switch departments through a popup. Each constructor calls initViews, which reads the
 * current config, wires the third-button and back callbacks to an optional OnTopbarListener, and
 * makes a title tap open the picker and log. When the user picks a different department, the
 * title, BranchCache and curDept are updated before the listener is notified, so BranchCache
 * already holds the new department when onDeptChanged runs.
 */
package com.selroria.myluban.commonui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.myluban.R;
import com.selroria.myluban.home.GetDeptListAdapter.DeptGroup;
import com.selroria.myluban.home.GetDeptListAdapter.DeptItem;
import com.selroria.myluban.useroplog.MainPageLogAspect;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.CompInfo;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.List;

/**
 * 可切换项目部的 TopBar <br>
 */
public class SelectDeptTopbar extends HomeTopbar {

    public SelectDeptTopbar(Context context) {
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

    public void setOnTopbarListener(OnTopbarListener listener) {
        topbarListener = listener;
    }

    private OnTopbarListener topbarListener;

    public interface OnTopbarListener {
        void onThirdBtnClick();

        void onDeptChanged(CompInfo.CompItem compItem);

        void onBackClick();
    }

    /**
     * Matches the BranchCache config at construction and after each switch made through this bar.
     * A change made to BranchCache elsewhere is not reflected here.
     */
    private CompInfo.CompItem curDept;

    public CompInfo.CompItem getCurDeptInfo() {
        return curDept;
    }

    /**
     * The config's name is read here, so BranchCache must already hold a current department when
     * the bar is created. A direct click listener on thirdBtn reports onBackClick, and both
     * callbacks are skipped while no listener is registered.
     */
    private void initViews() {
        curDept = BranchCache.getInstance().getConfig();
        updateUi(R.drawable.topbar_back_selector, R.drawable.topbar_unfilter_selector2, -1, curDept.name, R.drawable.topbar_bg1);
        setOnThirdBtnClickListener(new ThirdBtnClickListener() {
            @Override
            public void onThirdBtnClick() {
                if (topbarListener != null) {
                    topbarListener.onThirdBtnClick();
                }
            }
        });
        thirdBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topbarListener != null) {
                    topbarListener.onBackClick();
                }
            }
        });
        setOnTitleClickListener(new TitleClickListener() {
            @Override
            public void onTitleClick() {
                showDeptPicker();
                collectLog();
            }
        });
    }

    /**
     * A new popup is built on every title tap from the current company list, so the options
     * reflect BranchCache at that moment. Selecting the department that is already current does
     * nothing. Because onDeptChanged is called without a null check, a listener must be set before
     * a different department can be picked.
     */
    private void showDeptPicker() {
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        SelectPopupWindow popupWindow = new SelectPopupWindow(activity, 2, buildDeptItems(BranchCache.getInstance().getCompList()), new SelectPopupWindow.DeptSelectListener() {
            @Override
            public void onSelect(CompInfo.CompItem item) {
                // 和当前项目部不同，则切换项目部
                if (BranchCache.getInstance().getConfig().id != item.id) {
                    setTitle(item.name);
                    BranchCache.getInstance().setConfig(item);
                    curDept = item;
                    topbarListener.onDeptChanged(item);
                }
            }

            @Override
            public void onShow() {
                // The arrow and any popShowListener follow the popup's visibility; the arrow
                // points up while the popup is shown and down after it is dismissed.
                setArrowExpanded(true);
                if (popShowListener != null) {
                    popShowListener.onPopShowChanged(true);
                }
            }

            @Override
            public void onDismiss() {
                setArrowExpanded(false);
                if (popShowListener != null) {
                    popShowListener.onPopShowChanged(false);
                }
            }
        });

        popupWindow.show(this);
    }

    private void setArrowExpanded(boolean expanded) {
        setArrowDrawable(expanded ? R.drawable.common_arrow_up_r : R.drawable.common_arrow_down_r);
    }

    /**
     * Each CompInfo becomes one group titled with its orgName and keyed by its code. Its items become
     * child DeptItems only when the list is non-null and non-empty; otherwise the group is still
     * added with no children. The argument itself must be non-null.
     */
    private List<com.chad.library.a.a.c.c> buildDeptItems(List<CompInfo> compInfos) {
        List<com.chad.library.a.a.c.c> itemList = new ArrayList<>();
        for (CompInfo compInfo : compInfos) {
            DeptGroup deptGroup = new DeptGroup();
            deptGroup.title = compInfo.orgName;
            deptGroup.key = compInfo.code;

            if (compInfo.items != null && !compInfo.items.isEmpty()) {
                List<DeptItem> items = new ArrayList<>();
                for (CompInfo.CompItem item : compInfo.items) {
                    DeptItem deptItem = new DeptItem();
                    deptItem.id = item.id;
                    deptItem.name = item.name;
                    items.add(deptItem);
                }
                deptGroup.setSubItems(items);
            }

            itemList.add(deptGroup);
        }
        return itemList;
    }

    private static JoinPoint.StaticPart staticPart = null;

    static {
        initJoinPoints();
    }

    /**
     * Builds, once when the class loads, the static join point for the execution of collectLog, a
     * no-argument void method on this class.
     */
    private static void initJoinPoints() {
        Factory factory =
                new Factory("SelectDeptTopbar.java", SelectDeptTopbar.class);
        staticPart =
                factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.myluban.commonui.view.SelectDeptTopbar", "", "", "", "void"), 148);
    }

    /**
     * Runs on every title tap, right after the picker opens and before any selection is known. The
     * logged event is therefore the opening of the picker, not the department chosen.
     */
    private void collectLog() {
        JoinPoint joinPoint = Factory.makeJP(SelectDeptTopbar.staticPart, this, this);

        MainPageLogAspect.getInstance().switchProg(joinPoint);
    }

}
