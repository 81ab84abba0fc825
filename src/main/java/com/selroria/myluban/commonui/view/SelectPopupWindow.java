/*
 * Shows a drop-down list under an anchor view, either of companies (type 1) or of a department
 * tree with group rows (type 2), and reports the tapped entry to a listener. Each constructor
 * stores the type and calls init(type), which inflates the content, wires the RecyclerView and
 * creates only the adapter and click handler for that type. The constructor then attaches its
 * listener and hands its list to that adapter, so init must run first. show() displays the popup
 * and calls onShow; a selection reports the entry and dismisses, a tap on the cover view
 * dismisses, and every dismissal reaches onDismiss.
 */
package com.selroria.myluban.commonui.view;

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

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.myluban.R;
import com.selroria.myluban.home.GetDeptListAdapter;
import com.selroria.mylubancommon.helper.CompInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉框选择公司、部门
 */
public class SelectPopupWindow extends PopupWindow {

    private RecyclerView recyclerView;
    private Activity activity;
    /**
     * 1 for the company list, 2 for the department tree; init and show branch on it, and it must
     * agree with the constructor used so that the matching adapter and listener exist.
     */
    private int type;

    /**
     * Binds a company row by passing the view id tv_compname and the entry's enterpriseName to the
     * helper.
     */
    static class CompanyAdapter extends h<LoginEvent.CompanyInfo> {
        public CompanyAdapter(int layoutResId, List<LoginEvent.CompanyInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void a(e_2 helper, LoginEvent.CompanyInfo item) {
            helper.a(R.id.tv_compname, item.enterpriseName);
        }
    }

    /**
     * Department rows come in two item types with their own layouts: type 1 uses the child-company
     * layout and is bound from DeptGroup.title, type 2 uses the department layout and is bound
     * from DeptItem.name. The casts at bind time rely on the items of each type being those
     * classes, and rows of any other type are left unbound.
     */
    static class DeptTreeAdapter extends GetDeptListAdapter {

        public DeptTreeAdapter(List<c> data) {
            super(data);

            a(1, R.layout.listitem_popwindow_childcomp);
            a(2, R.layout.listitem_popwindow_dept);
        }

        @Override
        protected void a(e_2 helper, c item) {
            switch (item.getItemType()) {
                case 1:
                    GetDeptListAdapter.DeptGroup deptGroup = (GetDeptListAdapter.DeptGroup)item;
                    helper.a(R.id.tv_childcomp, deptGroup.title);
                    break;
                case 2:
                    GetDeptListAdapter.DeptItem deptItem = (GetDeptListAdapter.DeptItem)item;
                    helper.a(R.id.tv_deptname, deptItem.name);
                    break;
                default:
                    break;
            }
        }
    }

    private SelectPopupWindow.CompanySelectListener companyListener;

    public interface CompanySelectListener extends PopupStateListener {
        void onSelect(LoginEvent.CompanyInfo company);
    }

    private DeptSelectListener deptListener;
    private CompanyAdapter companyAdapter;
    private DeptTreeAdapter deptAdapter;

    public interface DeptSelectListener extends PopupStateListener {
        void onSelect(CompInfo.CompItem company);
    }

    public SelectPopupWindow(Activity activity, int type, List<LoginEvent.CompanyInfo> compList, CompanySelectListener listener) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.activity = activity;
        this.type = type;
        init(type);
        this.companyListener = listener;
        companyAdapter.a(compList);
    }

    public SelectPopupWindow(Activity activity, int type, List<c> data, DeptSelectListener listener) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.activity = activity;
        this.type = type;
        init(type);
        this.deptListener = listener;
        deptAdapter.a(data);

        // Every item of type 1, a group row, is passed by its index to deptAdapter.a with false;
        // type 2 rows are not touched.
        int len = data.size();
        for(int i = 0; i < len; i++){
            if(data.get(i).getItemType() == 1){
                deptAdapter.a(i, false);
            }
        }
    }

    /**
     * Shows the popup first and then calls onShow on the listener for the current type.
     */
    public void show(View anchor) {
        showAsDropDown(anchor);

        if (type == 1) {
            companyListener.onShow();
        } else if (type == 2) {
            deptListener.onShow();
        }
    }

    @Override
    public void showAsDropDown(View anchor) {

        // 设置弹窗高度适配
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 on, the height is set to the space between the anchor's visible bottom
            // and the bottom of the screen, so the list and cover fill the rest of the screen. For
            // example, a 1920 px tall display with the anchor ending at y=400 gives a 1520 px
            // popup.
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }

        super.showAsDropDown(anchor);
    }

    private void init(int type) {
        View content = LayoutInflater.from(this.activity).inflate(R.layout.popwindow_entp_dept, null);
        setContentView(content);
        setAnimationStyle(R.style.ListPopWinAnimation);
        // A transparent background, together with outside-touchable and focusable, lets a touch
        // outside the popup or the back key dismiss it.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
        setFocusable(true);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        recyclerView = (RecyclerView) content.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        if (type == 1) {
            companyAdapter = new CompanyAdapter(R.layout.listitem_popwindow_comp, new ArrayList<LoginEvent.CompanyInfo>());
            recyclerView.setAdapter(companyAdapter);

            companyAdapter.a(new com.chad.library.a.a.d.a_2() {
                @Override
                public void a(c_2 adapter, View view, int position) {
                    // The tapped position indexes the list from companyAdapter.g(). The entry is
                    // reported before dismiss(), so onSelect runs before onDismiss.
                    companyListener.onSelect(companyAdapter.g().get(position));
                    SelectPopupWindow.this.dismiss();
                }
            });

        } else if (type == 2) {
            deptAdapter = new DeptTreeAdapter(new ArrayList<c>());
            recyclerView.setAdapter(deptAdapter);

            deptAdapter.a(new com.chad.library.a.a.d.a_2() {
                @Override
                public void a(c_2 adapter, View view, int position) {
                    // Only DeptItem rows select; a tap on a group row does nothing and leaves the
                    // popup open. The listener receives a new CompInfo.CompItem holding only the
                    // department's id and name.
                    if (deptAdapter.g().get(position) instanceof GetDeptListAdapter.DeptItem) {
                        GetDeptListAdapter.DeptItem deptItem = (GetDeptListAdapter.DeptItem) deptAdapter.g().get(position);
                        CompInfo.CompItem compItem = new CompInfo.CompItem();
                        compItem.id = deptItem.id;
                        compItem.name = deptItem.name;

                        deptListener.onSelect(compItem);
                        SelectPopupWindow.this.dismiss();
                    }
                }
            });
        }


        // The cover view dismisses the popup on tap.
        View cover = content.findViewById(R.id.v_cover);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPopupWindow.this.dismiss();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Both fields are checked because each constructor sets only one of them.
                if (companyListener != null) {
                    companyListener.onDismiss();
                }
                if (deptListener != null) {
                    deptListener.onDismiss();
                }
            }
        });
    }

    /**
     * onShow follows show(). onDismiss follows every dismissal.
     */
    public interface PopupStateListener {
        void onShow();

        void onDismiss();
    }
}
