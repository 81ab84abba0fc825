/*
 * Shows a drop-down list under an anchor view, either of companies (type 1) or of departments
 * grouped under headings (type 2). The constructor lets initContent build the window, the list and
 * the adapter for the type, then hands the department items to deptAdapter. A tap on a selectable
 * row reports the choice to the matching listener and dismisses the window. show reports onShow
 * after the window opens, and the dismiss listener reports onDismiss however the window closes.
 * Only the adapter of the chosen type is created; the other stays null.
 */
package com.selroria.survey.ui.view;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.survey.R;
import com.selroria.survey.ui.adapter.DeptListAdapter;

import java.util.ArrayList;
import java.util.List;

/** 单位选择窗口，用于切换公司或部门
 */

public class DeptSelectPopup extends PopupWindow {

    private Activity activity;

    /**
     * 1 builds the company list and 2 the department list; any other value builds neither.
     */
    private int type;
    private RecyclerView recyclerView;

    private CompanySelectListener companyListener;
    private CompanyAdapter companyAdapter;
    private DeptSelectListener deptListener;
    private PopupDeptAdapter deptAdapter;

    /**
     * The items go to deptAdapter, which initContent creates only when type is 2.
     */
    public DeptSelectPopup(Activity activity, int type, List<com.chad.library.a.a.c.c> deptItems, DeptSelectListener listener) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = activity;
        this.type = type;
        initContent(type);

        this.deptListener = listener;
        deptAdapter.a(deptItems);

        // 展开所有部门
        for (int i = 0; i < deptItems.size(); i++) {
            // Only type 1 entries are passed by index; these are the group headings that
            // PopupDeptAdapter casts to GroupItem.
            if (deptItems.get(i).getItemType() == 1) {
                deptAdapter.a(i, false);
            }
        }
    }

    public interface PopupCallback {
        void onShow();
        void onDismiss();
    }

    public interface CompanySelectListener extends PopupCallback{
        void onCompanySelected(LoginEvent.CompanyInfo item);
    }

    public interface DeptSelectListener extends PopupCallback {
        void onDeptSelected(CompInfo.CompItem compItem);
    }

    /**
     * onShow is reported after the window is on screen, and the listener used follows the type.
     */
    public void show(View view) {
        showAsDropDown(view);
        if (type == 1) {
            companyListener.onShow();
        } else if (type == 2) {
            deptListener.onShow();
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        // From API 24 the height is set to the space between the anchor's visible bottom and the
        // screen bottom, so the window and its cover view fill the area below the anchor. For
        // example, a 1920 pixel screen with the anchor ending at 200 gives 1720. Older versions
        // keep the wrap-content height from the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);
    }

    private void initContent(int type){
        // Inflated with no parent because the popup, not a view tree, owns the content.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popwindow_entp_dept, null);
        setContentView(contentView);

        setAnimationStyle(R.style.ListPopWinAnimation);
        // Color 0 is fully transparent, so only the content layout is visible.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
        setInputMethodMode(INPUT_METHOD_NEEDED);

        recyclerView = contentView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        if (type == 1) {
            // Starts with an empty list.
            companyAdapter = new CompanyAdapter(R.layout.listitem_popwindow_comp, new ArrayList<LoginEvent.CompanyInfo>());
            recyclerView.setAdapter(companyAdapter);
            companyAdapter.a(new com.chad.library.a.a.d.a_2() {
                @Override
                public void a(c_2 adapter, View view, int position) {
                    // Reports the company at the tapped position and then dismisses, which also
                    // triggers onDismiss.
                    companyListener.onCompanySelected(companyAdapter.g().get(position));
                    dismiss();
                }
            });
        } else if (type == 2) {
            deptAdapter = new PopupDeptAdapter(new ArrayList<com.chad.library.a.a.c.c>());
            recyclerView.setAdapter(deptAdapter);
            deptAdapter.a(new com.chad.library.a.a.d.a_2() {
                @Override
                public void a(c_2 adapter, View view, int position) {
                    // Only department rows are selectable; tapping a group heading does nothing
                    // and keeps the window open.
                    if (deptAdapter.g().get(position) instanceof DeptListAdapter.DeptItem) {
                        DeptListAdapter.DeptItem item = (DeptListAdapter.DeptItem) deptAdapter.g().get(position);
                        // The row's deptId and name are copied into a CompItem, the type the
                        // listener takes.
                        CompInfo.CompItem compItem = new CompInfo.CompItem();
                        compItem.id = item.deptId;
                        compItem.name = item.name;
                        deptListener.onDeptSelected(compItem);
                        dismiss();
                    }
                }
            });
        }

        // 点击其余地方关闭窗口
        View touchOutSizeView = contentView.findViewById(R.id.v_cover);
        // Taps on the v_cover area inside the content close the window just like an outside touch.
        touchOutSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs on every dismissal (selection, cover tap, outside touch), so onDismiss always
        // follows onShow.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Both listeners are null-checked because the one that does not match the type
                // stays null.
                if (companyListener != null) {
                    companyListener.onDismiss();
                }
                if (deptListener != null) {
                    deptListener.onDismiss();
                }
            }
        });
    }

    static class CompanyAdapter extends h<LoginEvent.CompanyInfo> {

        public CompanyAdapter(int layoutResId, List<LoginEvent.CompanyInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void a(e_2 helper, LoginEvent.CompanyInfo item) {
            helper.a(R.id.tv_compname, item.enterpriseName);
        }
    }

    static class PopupDeptAdapter extends DeptListAdapter {

        public PopupDeptAdapter(List<com.chad.library.a.a.c.c> data) {
            super(data);

            a(1, R.layout.listitem_popwindow_childcomp);
            a(2, R.layout.listitem_popwindow_dept);
        }

        @Override
        protected void a(e_2 helper, com.chad.library.a.a.c.c item) {
            // Type 1 rows are cast to GroupItem and use its title, and type 2 rows are cast to
            // DeptItem and use its name; rows of any other type are skipped.
            switch (item.getItemType()) {
                case 1:
                    GroupItem groupItem = (GroupItem) item;
                    helper.a(R.id.tv_childcomp, groupItem.title);
                    break;
                case 2:
                    DeptItem deptItem = (DeptItem) item;
                    helper.a(R.id.tv_deptname, deptItem.name);
                    break;
            }
        }
    }
}
