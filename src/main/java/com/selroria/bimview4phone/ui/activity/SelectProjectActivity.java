/*
 * Lets the user choose a project from a list fragment, with a filter panel opened from the top
 * bar. The launching intent, built by start or by any caller using the same keys, supplies the
 * list type key, the selection type and the department id. The fragment gets all three, and the
 * filter uses the department id and the selection type. The filter controller, panel and
 * condition-loading job are created on the first filter tap and kept for later taps. Each applied
 * filter is passed to the list fragment and reflected in the filter button icon.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.jobs.GetBIMFilterConditionJob;
import com.selroria.bimview4phone.ui.fragment.BIMListFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.FilterPanel;

import java.util.Iterator;

/**
 *  选择工程的页面的activity，公共部分
 */
public class SelectProjectActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private BIMListFragment listFragment;
    private int selectType;
    private String deptId;
    private FilterController filterManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_project);

        Intent intent = getIntent();
        // Used only to create the list fragment; a missing extra is -1, as for select_type.
        final int typeKey = intent.getIntExtra("type_key", -1);
        selectType = intent.getIntExtra("select_type", -1);
        deptId = intent.getStringExtra("SelectProjectActivity.deptId");

        initTopBar();

        FragmentManager fm = getSupportFragmentManager();
        listFragment = (BIMListFragment) fm.findFragmentById(R.id.content);
        // After recreation the restored fragment is reused, so a fragment is added only on first
        // creation.
        if (listFragment == null) {
            listFragment = BIMListFragment.newRelateInstance(deptId, typeKey, selectType);
            fm.beginTransaction().add(R.id.content, listFragment).commit();
        }
    }

    private void initTopBar() {

        topBar = (TopBar) getViewById(R.id.topbar_select_proj);
        topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_unfilter_selector2, "选择工程", R.drawable.topbar_bg2);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                showFilterDialog();
            }
        });
    }

    /**
     * Puts the extras under the same keys that onCreate reads, so callers need not know them.
     */
    public static void start(Activity ctx, final int typeKey, int selectType, String deptId) {
        Intent intent = new Intent(ctx, SelectProjectActivity.class);
        intent.putExtra("type_key", typeKey);
        intent.putExtra("select_type", selectType);
        intent.putExtra("SelectProjectActivity.deptId", deptId);
        ctx.startActivity(intent);
    }

    /**********************************过滤********************************************/
    private void showFilterDialog() {

        // The filter panel is hosted in the first child of the window content frame, which is the
        // root of the layout set in onCreate, cast to RelativeLayout.
        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        final RelativeLayout rootChild = (RelativeLayout) parent.getChildAt(0);
        // Built only on the first tap; later taps reuse the same controller, panel and callback
        // and just reload.
        if (filterManager == null) {

            // Selection type 3 gives the controller a different module type, while the panel below
            // is always built for projects.
            if (selectType == 3) {
                filterManager = new FilterController(ModuleType.CONSUMPTION_PROJ);
            } else {
                filterManager = new FilterController(ModuleType.PROJ);
            }

            FilterPanel filterPanel = new FilterPanel(this, rootChild, ModuleType.PROJ);
            filterManager.setFilterView(filterPanel);

            // One request object is shared by the controller and the job, so both query with this
            // department id.
            FilterConditionEvent.BimFilterParam filterParam = new FilterConditionEvent.BimFilterParam();
            filterParam.deptId = deptId;
            filterManager.setRequestParam(filterParam);

            final GetBIMFilterConditionJob getBIMFilterConditionJob = new GetBIMFilterConditionJob(filterParam);
            filterManager.setSearchJob(getBIMFilterConditionJob);

            // 过滤工程列表的回调函数。
            FilterController.FilterListener callback = new FilterController.FilterListener() {
                @Override
                public void onFilter(Common.FilterParam filterParam, boolean isDirty) {
                    if (selectType == 3) {
                        boolean hasBlack = false;
                        // 查询有key为空的项。
                        Iterator<Common.DynamicGroupParam> iter = filterParam.groupParamList.iterator();
                        // Removes only the first type-102 group with an empty key and stops; any
                        // further empty-key groups stay in the list.
                        while (iter.hasNext()) {
                            Common.DynamicGroupParam p = iter.next();
                            if (p.type.equals(102)) {
                                if (p.value.key.isEmpty()){
                                    iter.remove();
                                    hasBlack = true;
                                    break;
                                }
                            }
                        }
                        // 补全工程性质下的子项
                        if (hasBlack) {
                            // The replacements are appended after the remaining groups, with no
                            // child items. Example: the groups [type 102 with an empty key, a
                            // group of another type] become [that other group, then three type-102
                            // groups carrying the fixed keys].
                            Common.DynamicGroupParam groupParamTD = new Common.DynamicGroupParam();
                            Common.DynamicItemParam itemParamTD = new Common.DynamicItemParam();
                            groupParamTD.type = 102;
                            itemParamTD.key = "土建预算";
                            itemParamTD.child = null;
                            groupParamTD.value = itemParamTD;
                            filterParam.groupParamList.add(groupParamTD);

                            Common.DynamicGroupParam groupParamGJ = new Common.DynamicGroupParam();
                            Common.DynamicItemParam itemParamGJ = new Common.DynamicItemParam();
                            groupParamGJ.type = 102;
                            itemParamGJ.key = "钢筋预算";
                            itemParamGJ.child = null;
                            groupParamGJ.value = itemParamGJ;
                            filterParam.groupParamList.add(groupParamGJ);

                            Common.DynamicGroupParam groupParamGT = new Common.DynamicGroupParam();
                            Common.DynamicItemParam itemParamGT = new Common.DynamicItemParam();
                            groupParamGT.type = 102;
                            itemParamGT.key = "Revit";
                            itemParamGT.child = null;
                            groupParamGT.value = itemParamGT;
                            filterParam.groupParamList.add(groupParamGT);
                        }
                    }
                    // The list gets the adjusted parameters, and the button icon follows isDirty:
                    // the filtered icon when true, the unfiltered one when false.
                    listFragment.applyFilter(filterParam, isDirty);
                    int imgResId = isDirty ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2;
                    topBar.setThirdBtnUI(imgResId);
                }

            };

            filterManager.setCallback(callback);

        }

        // Runs on every tap, including the first, once setup is done.
        filterManager.load();

    }
}
