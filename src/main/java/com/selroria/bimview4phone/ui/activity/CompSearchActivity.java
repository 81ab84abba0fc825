/*
 * Hosts the component search screen that a SearchCompFragment renders, and wires the top bar and a
 * statistics switch to it. bindView must run before initView: it reads the project fields and the
 * relation flag from the launching Intent and builds the two argument objects that initView's
 * handlers use. The relation flag decides what the right button shows and does. In relation mode
 * it adds a consumption through the fragment; otherwise it opens BVSearchActivity with the packed
 * project arguments. Back presses from both the top bar and the hardware key go to the fragment
 * first.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.fragment.SearchCompFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.io.Serializable;

public class CompSearchActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private SearchCompFragment searchFragment;
    private SwitchCompat statisticsSwitch;

    /**
     * True when the launching Intent asks for relation mode; it selects both the right icon and
     * the right-button action.
     */
    private boolean isRelation;
    private DynamicGroupEvent.CompConditionParam compConditionParam;
    private CompInitArgs compInitArgs;

    private int projId;
    private int projType;
    private String subtype;
    private String projName;
    private String deptId;
    private String modelFileUuid;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_comp_search);
    }

    @Override
    protected void bindView() {
        topBar = (TopBar) getViewById(R.id.topbar_complist);
        statisticsSwitch = (SwitchCompat) getViewById(R.id.sc_statistics);

        // Defaults to add mode when the caller sets no flag.
        boolean isAdd = getIntent().getBooleanExtra("ConsumptionView.addOrEdit", true);

        searchFragment = (SearchCompFragment) getSupportFragmentManager().findFragmentById(R.id.comp_search_fragment);
        searchFragment.setAddMode(isAdd);


        // Read as a long and narrowed to int, with -1 when the extra is absent.
        projId = (int) getIntent().getLongExtra("com.luban.ProjNavigationActivity.id", -1);
        projType = getIntent().getIntExtra("com.luban.ProjNavigationActivity.type", -1);
        subtype = getIntent().getStringExtra("com.luban.ProjNavigationActivity.subtype");
        projName = getIntent().getStringExtra("com.luban.ProjNavigationActivity.projname");
        deptId = getIntent().getStringExtra("hey_deptid");
        modelFileUuid = getIntent().getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid");
        isRelation = getIntent().getBooleanExtra("CompSearchActivity.isRelation", false);

        // Both argument objects copy the values read above, so they must be built after those
        // reads.
        compConditionParam = new DynamicGroupEvent.CompConditionParam(projId, projType);
        compInitArgs = new CompInitArgs(projId, projType, subtype, projName, modelFileUuid, deptId);
    }

    @Override
    protected void initView() {

        // Relation mode with project type 4 leaves -1, meaning no right icon. Any other relation
        // type gets the complete icon, and non-relation mode gets the search icon.
        int rightIconId = -1;

        if (!isRelation) {
            rightIconId = R.drawable.topbar_search_selector;
        }
        else {
            switch (projType) {
                case 4:
                    rightIconId = -1;
                    break;

                default:
                    rightIconId = R.drawable.topbar_complete_selector;
                    break;
            }
        }

        // topbar
        topBar.init(R.drawable.topbar_back_selector,
                -1,
                rightIconId,
                getIntent().getStringExtra("com.luban.ProjNavigationActivity.title"),
                R.drawable.topbar_bg1);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                // The fragment returns true when it has nothing left to unwind, and only then does
                // the screen close.
                if (searchFragment.handleBack()) {
                    finish();
                }
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // In relation mode this still calls addConsumption for type 4 projects, even
                // though no icon is drawn there.
                if (isRelation) {
                    searchFragment.addConsumption();
                }
                else {
                    Intent intent = new Intent(CompSearchActivity.this, BVSearchActivity.class);
                    intent.putExtra("TopBar.searchType", SearchEnums.SearchType.SEARCH_COMP);
                    intent.putExtra("CompSearchActivity.search_comp_arg", compConditionParam);
                    intent.putExtra("CompSearchActivity.compInitArgs", compInitArgs);
                    startActivity(intent);
                }
            }
        });

        // switch
        statisticsSwitch.post(new Runnable() {
            @Override
            public void run() {
                int offset = DensityUtil.getStatusBarHeight((Context) CompSearchActivity.this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statisticsSwitch.getLayoutParams();
                params.topMargin = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 : offset;
                statisticsSwitch.setLayoutParams(params);
            }
        });

        statisticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the fragment refuses the change, the switch is set back to its previous
                // state so it matches the unchanged statistics mode.
                if (searchFragment.refreshIfEnabled(isChecked)) {
                    if (isChecked) {
                        showToast("已开启构件数量统计");
                    }
                    else {
                        showToast("已关闭构件数量统计");
                    }
                }
                else {
                    statisticsSwitch.setChecked(!isChecked);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key while the fragment is still unwinding; otherwise the
            // default back handling closes the activity.
            if (!searchFragment.handleBack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serializable so it can travel as an Intent extra to BVSearchActivity.
     */
    public static class CompInitArgs implements Serializable {

        public Integer projId;
        public Integer type;
        public String subtype;
        public String projName;
        public String modelFileUuid;
        public String deptId;

        public CompInitArgs(Integer projId, Integer type, String subtype, String projName, String modelFileUuid, String deptId) {
            this.projId = projId;
            this.type = type;
            this.subtype = subtype;
            this.projName = projName;
            this.modelFileUuid = modelFileUuid;
            this.deptId = deptId;
        }
    }
}
