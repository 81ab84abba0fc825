/*
 * Hosts a ProjSelectDocFragment for picking documents and keeps a confirm button labelled with the
 * current selection count out of a running total. The caller passes, through start(), an existing
 * selection count, the documents already chosen, the uuids being edited and a department id;
 * bindView reads them back before initView builds the fragment and computes the total. The filter
 * button lazily builds one FilterController per screen, and its callback pushes each filter result
 * into the fragment and swaps the button icon. Back, whether from the key or the top bar, goes
 * through handleBack, which lets the bridged BIM service decide first, then closes an open project
 * popup before it finishes the screen.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.jobs.GetDocFilterConditionJob;
import com.selroria.bimview4phone.ui.fragment.ProjSelectDocFragment;
import com.selroria.mylubancommon.ui.view.FilterPanel;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.DropdownPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 选择资料
 * </pre>
 */

public class ChooseDocActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    FilterController filterController;
    /**
     * Public key names exposed for other classes; nothing in this class reads them.
     */
    public static String keyAddDoc = "key_add_doc";
    public static String keyDeleteDoc = "key_delete_doc";

    /**
     * Starts as the count the caller passed, or -1 if the extra is absent, and moves by one with
     * each selection change the fragment reports.
     */
    private int selectedCount;
    private int totalCount;

    /**
     * Replaced in bindView by the list from the "choosedoc" extra, so the empty initial list is
     * not what initView uses.
     */
    private List<AddAttachBaseAdapter.BvDocInfo> chosenDocs = new ArrayList<>();
    private List<String> editUuids = new ArrayList<>();

    private String deptId;

    private FragmentManager fragmentManager;
    private ProjSelectDocFragment docFragment;

    private TextView confirmText;

    @Override
    protected void bindView() {
        super.bindView();

        setContentView(R.layout.activity_choose_doc);

        selectedCount = getIntent().getIntExtra("key_select_count", -1);
        chosenDocs = (List<AddAttachBaseAdapter.BvDocInfo>) getIntent().getSerializableExtra("choosedoc");
        deptId = getIntent().getStringExtra("ChooseDocActivity.deptId");

        // Copied into the field's own list rather than kept as the extra's list; a missing extra
        // leaves it empty.
        List<String> editUuidsTemp = (List<String>) getIntent().getSerializableExtra("key_edit_uuid");
        if (editUuidsTemp != null) {
            editUuids.addAll(editUuidsTemp);
        }

        topBar = getViewById(R.id.topbar_doc);
        confirmText = getViewById(R.id.tv_confirm_choose);
    }

    @Override
    protected void initView() {
        super.initView();

        initTopBar();

        initFragment();

        // Example: selectCount 3 and two chosen docs give totalCount 5, and the label reads
        // "确定(2/5)", because totalCount minus selectedCount is just the number of chosen docs.
        totalCount = selectedCount + chosenDocs.size();
        confirmText.setText(String.format("确定(%d/%d)", totalCount - selectedCount, totalCount));
        // Without a fragment there is nothing to return, so the screen just closes; otherwise the
        // fragment finishes with its current selection.
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (docFragment == null) {
                    finish();
                } else {
                    docFragment.finishWithSelection();
                }
            }
        });
    }

    private void initTopBar() {
        topBar.init(R.drawable.topbar_back_selector,
                -1, R.drawable.topbar_unfilter_selector2, "选择资料",
                R.drawable.topbar_bg1);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                handleBack();
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // The filter panel attaches to the first child of the current activity's content
                // view, so the layout's root view must be a RelativeLayout or this cast fails.
                Activity activity = AppContext.getActivityStack().getCurrentActivity();
                RelativeLayout rootLayout = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

                // Built only on the first tap, so filter state and the request for filter
                // conditions persist for later taps on the same screen.
                if(filterController==null) {
                    filterController=new FilterController(ModuleType.DOC);
                    FilterPanel filterPopWindow=new FilterPanel(activity,rootLayout, ModuleType.DOC);


                    filterController.setFilterView(filterPopWindow);


                    // request param for the filter conditions
                    FilterConditionEvent.BaseFilterRequestParam baseReq = new FilterConditionEvent.BaseFilterRequestParam();
                    baseReq.deptId = deptId;
                    filterController.setRequestParam(baseReq);


                    GetDocFilterConditionJob filterConditionJob = new GetDocFilterConditionJob(baseReq);
                    filterController.setSearchJob(filterConditionJob);

                    // An applied filter switches the button to the filtered icon, and clearing it
                    // restores the unfiltered one.
                    filterController.setCallback(new FilterController.FilterListener() {
                        @Override
                        public void onFilter(Common.FilterParam param, boolean applied) {
                            docFragment.applyFilter(applied,param);
                            topBar.setThirdBtnUI((applied) ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                        }
                    });
                }

                // Runs on every tap, including the first, so the filter conditions are loaded each
                // time the panel is opened.
                if(filterController!=null){
                    filterController.load();
                }
            }
        });
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    private void initFragment() {

        fragmentManager = getSupportFragmentManager();

        docFragment = (ProjSelectDocFragment) fragmentManager
                .findFragmentById(R.id.doc_choose_fragment);

        // Only a freshly created fragment gets the selection listener and has its removed-uuid
        // list cleared; a fragment found after recreation is used as it is.
        if (docFragment == null) {

            docFragment = ProjSelectDocFragment
                    .newInstance(-1, chosenDocs, editUuids, deptId);
            fragmentManager.beginTransaction().add(R.id.doc_choose_fragment,
                    docFragment).commit();

            // Clears the removed uuids so this session starts with no removals recorded.
            docFragment.removedFileUuids.clear();

            docFragment.setSelectListener(new ProjSelectDocFragment.SelectCountListener() {
                @Override public void onSelectionChanged(int count, boolean isDelete) {
                    if (isDelete) {
                        selectedCount--;
                    } else {
                        selectedCount++;
                    }
                    // The label shows the count reported by the fragment, not selectedCount,
                    // against the total fixed in initView.
                    confirmText.setText(String.format("确定(%d/%d)", count, totalCount));
                }
            });

        }

    }

    /**
     * The chosen-doc and uuid lists are cast to Serializable for the intent, so the concrete list
     * types passed in must be serializable.
     */
    public static void start(Activity activity, int requestCode, int selectCount,
                             List<AddAttachBaseAdapter.BvDocInfo> chosendocs, List<String> editUuids, String deptId) {

        Intent intent = new Intent(activity, ChooseDocActivity.class);
        intent.putExtra("key_select_count", selectCount);
        intent.putExtra("choosedoc", (Serializable) chosendocs);
        intent.putExtra("key_edit_uuid", (Serializable) editUuids);
        intent.putExtra("ChooseDocActivity.deptId", deptId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 实现返回键的监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and routed through handleBack; any other key keeps the
        // default handling.
        boolean returnResult=false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            returnResult = true;
        } else {
            //做其他应做的事情
            returnResult=super.onKeyDown(keyCode,event);
        }
        return returnResult;
    }

    private void handleBack(){
        IBimService bimService= ServiceLocator.getBimService();
        // Continues only when no BIM service is registered or the service's handleSelectDocBack
        // returns true; if it returns false, the back press does nothing further here.
        if(bimService == null||(bimService!=null&& bimService.handleSelectDocBack(docFragment ))) {
            if (docFragment == null) {
                finish();
            } else {
                // A showing project popup takes the first back press and is dismissed; the screen
                // finishes only on a later back press once the popup is closed.
                DropdownPopup popupView=docFragment.getProjectPopup();
                if(docFragment !=null&&popupView !=null&&popupView.isShowing()){

                    docFragment.getProjectPopup().dismiss();

                }else{
                    finish();
                }

            }
        }
    }

}
