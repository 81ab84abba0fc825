/*
 * Shows a project's documents in one container, either as search results when the intent carries
 * search arguments or as a label tree otherwise. A downloaded-documents list can be pushed on top
 * of either. bindView reads the intent and creates all three fragments but adds only one; the
 * second top-bar button later hides the shown list and adds the downloaded list on the back stack.
 * Both the top-bar back button and the hardware back key go through handleBack. It closes open
 * swipe menus, steps up the label tree, pops the back stack, and finishes the activity only when
 * none of these apply. onNewIntent can ask the label lists to reload.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.fragment.ProjDocFragment;
import com.selroria.bimview4phone.ui.fragment.ProjLabelFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目文档
 */
public class ProjDocActivity extends MyLubanBaseActivity {
    private TopBar topBar;
    private ProjDocFragment searchFragment; // 文档库搜索
    private ProjDocFragment alreadyDownFragment; // 查看已下载
    private ProjLabelFragment labelFragment;  // 文档树
    private ProjLabelFragment.LabelChangeListener labelListener;
    private FragmentManager fragmentManager;
    private String title;
    /**
     * Holds the is_refresh extra of the latest new intent, and is passed to backToParent when
     * handleBack steps up the label tree.
     */
    private boolean needRefresh;
    /**
     * Records whether the downloaded button hid the parent label fragment rather than
     * labelFragment, so that after popping, handleBack navigates back on the right one.
     */
    private boolean parentLabelHiddenForDown;
    /**
     * Static, so every instance shares it; it defaults to -1 when the intent has no id and is
     * reset to -1 in onDestroy.
     */
    private static long projectId;
    private DynamicGroupEvent.ProjDocConditionParam conditionParam;
    private ArrayList<String> searchArgs;
    private List<String> titleList;
    /**
     * -100 is both the starting value and the default when the intent lacks the extra.
     */
    private int entpId = -100;
    private String deptId;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_pro_doc);
    }

    @Override
    protected void bindView() {
        titleList = new ArrayList<String>();
        title = getIntent().getStringExtra("com.luban.ProjNavigationActivity.title");
        projectId = getIntent().getLongExtra("com.luban.ProjNavigationActivity.id", -1);
        searchArgs = getIntent().getStringArrayListExtra("DocDyActivity.search_doc_arg");
        entpId = getIntent().getIntExtra("key_dy_epid", -100);
        deptId = getIntent().getStringExtra("key_dy_deptid");
        conditionParam = new DynamicGroupEvent.ProjDocConditionParam((int) projectId, searchArgs);
        topBar = (TopBar) getViewById(R.id.topbar_doc);
        fragmentManager = getSupportFragmentManager();
        // All three fragments are created here, but the downloaded one is added only when its
        // top-bar button is pressed.
        searchFragment = ProjDocFragment.newFragmentForSearch(2, false, "", -1, false);
        alreadyDownFragment = ProjDocFragment.newFragmentForSearch(2, true, "", -1, false);
        labelFragment = ProjLabelFragment.newInstance(false, (int) projectId, false, "", null, null, false, "");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Search arguments in the intent select the search list; without them the label tree is
        // shown.
        if (searchArgs != null) {
            transaction.add(R.id.flyt_search_container, searchFragment);
        } else {
            transaction.add(R.id.flyt_search_container, labelFragment);
        }
        transaction.commit();

        searchFragment.setEpidAndDeptId(entpId, deptId);
        alreadyDownFragment.setEpidAndDeptId(entpId, deptId);
    }

    @Override
    protected void onResume() {
        // A new listener is built on every resume and attached before super.onResume. Each label
        // change resets the top bar with the new title and all three buttons.
        labelListener = new ProjLabelFragment.LabelChangeListener() {
            @Override
            public void onLabelChanged(int posCount, boolean hasSubdir, String title) {
                topBar.init(
                        R.drawable.topbar_back_selector,
                        R.drawable.topbar_downloaded_selector,
                        R.drawable.topbar_search_selector,
                        title,
                        R.drawable.topbar_bg2);
            }
        };
        labelFragment.setLabelListener(labelListener);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only the activity's field is cleared here; onResume builds a new listener the next time.
        labelListener = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting the shared static id stops a later instance from seeing this project's id
        // before its own bindView sets it.
        projectId = -1;
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector,
                R.drawable.topbar_downloaded_selector,
                R.drawable.topbar_search_selector,
                title,
                R.drawable.topbar_bg2);

        // The intent title becomes the first entry of titleList.
        titleList.add(title);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                handleBack();
            }
        });

        topBar.setOnSecondBtnClickListener(new TopBar.OnSecondBtnClickListener() {
            @Override
            public void onClick() {
                DensityUtil.hideSoftInput(ProjDocActivity.this);
                // While the downloaded list is shown, the second button is set with -1 and the
                // title changes.
                ProjDocActivity.this.topBar.setSecondBtnUI(-1);
                ProjDocActivity.this.topBar.setTitle("已下载");
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(
                        R.anim.right_slide_in_anim,
                        R.anim.left_slide_out_anim,
                        R.anim.fragment_enter_anim,
                        R.anim.fragment_exit_anim);
                // 隐藏fragment
                parentLabelHiddenForDown = false;
                if (searchArgs != null) {
                    transaction.hide(searchFragment);
                } else {
                    // In label mode, a visible parent label fragment is the one hidden; otherwise
                    // labelFragment itself is hidden. restoreLabel runs in both cases.
                    if (labelFragment.getParentLabelFragment() != null && labelFragment.getParentLabelFragment().isVisible()) {
                        transaction.hide(labelFragment.getParentLabelFragment());
                        parentLabelHiddenForDown = true;
                        labelFragment.restoreLabel();
                    } else {
                        transaction.hide(labelFragment);
                        labelFragment.restoreLabel();
                    }
                }
                transaction.add(R.id.flyt_search_container, alreadyDownFragment);
                // Adding to the back stack lets handleBack pop back to the hidden list.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                Intent searchIntent = new Intent(ProjDocActivity.this, BVSearchActivity.class);
                searchIntent.putExtra("TopBar.searchType", SearchEnums.SearchType.SEARCH_DOC);
                searchIntent.putExtra("ProjDocActivity.search_doc_arg", conditionParam);
                searchIntent.putExtra("com.luban.ProjNavigationActivity.title", title);
                // Tells the search screen whether the downloaded list is showing, so the search
                // applies to that list.
                searchIntent.putExtra("is_alreadydown_fragment", alreadyDownFragment.isVisible());
                searchIntent.putExtra("key_dy_entp_id", entpId);
                searchIntent.putExtra("key_dy_dept_id", deptId);
                // The search arguments are read from the intent again. When they are present they
                // are forwarded; otherwise the search is flagged as a label search.
                ArrayList<String> searchArgs = getIntent().getStringArrayListExtra("DocDyActivity.search_doc_arg");
                if (searchArgs != null) {
                    searchIntent.putStringArrayListExtra("DocDyActivity.search_doc_arg", searchArgs);
                } else {
                    searchIntent.putExtra("is_label_search", true);
                }
                startActivity(searchIntent);
            }
        });
    }

    /**
     * 处理点击返回键逻辑
     */
    private void handleBack() {
        //处理搜索
        if (searchFragment.getAdapter() != null) {
            // Each check consumes the back press and returns, in this order: open swipe menus in
            // the search list, then the label tree, then label navigation, then the downloaded
            // list. The back stack is handled last.
            SwipeItemLayout m = searchFragment.getAdapter().getOpenedMenu();
            if (m != null && m.isOpened()) {
                m.close();
                return;
            }
        }

        //处理标签树
        if (labelFragment != null && labelFragment.getAdapter() != null) {
            SwipeItemLayout m = labelFragment.getAdapter().getOpenedMenu();
            if (m != null && m.isOpened()) {
                m.close();
                return;
            }
        }

        // A visible label tree with history steps up one level and passes needRefresh. Otherwise
        // the same is tried on the parent label fragment, and if that has no history its open
        // swipe menu is closed.
        if(labelFragment.isVisible() && ! labelFragment.getHistoryStacks().isEmpty()) {
            labelFragment.backToParent(needRefresh);
            labelFragment.navigateBack();
            return;
        }
        else if (labelFragment.getParentLabelFragment() != null) {
            if (labelFragment.getParentLabelFragment().isVisible() && !labelFragment.getParentLabelFragment().getHistoryStacks().isEmpty()) {
                labelFragment.getParentLabelFragment().backToParent(false);
                labelFragment.getParentLabelFragment().navigateBack();
                return;
            }else {
                SwipeItemLayout m = labelFragment.getParentLabelFragment().getAdapter().getOpenedMenu();
                if (m != null && m.isOpened()) {
                    m.close();
                    return;
                }
            }
        }

        //处理已经下载
        if (alreadyDownFragment.getAdapter() != null) {
            SwipeItemLayout m = alreadyDownFragment.getAdapter().getOpenedMenu();
            if (m != null && m.isOpened()) {
                m.close();
                return;
            }
        }

        // An empty back stack means no downloaded list was pushed, so the activity finishes.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            // The title is cleared first. If the parent label fragment was the one hidden, it
            // navigates back; if the search fragment is present, the original title returns;
            // otherwise labelFragment navigates back.
            if (alreadyDownFragment.isAdded()) {
                topBar.init(
                        R.drawable.topbar_back_selector,
                        R.drawable.topbar_downloaded_selector,
                        R.drawable.topbar_search_selector,
                        "",
                        R.drawable.topbar_bg2);

                if(labelFragment.getParentLabelFragment() != null && parentLabelHiddenForDown){
                    labelFragment.getParentLabelFragment().navigateBack();
                }
                else if (searchFragment.isAdded()) {
                    topBar.init(
                            R.drawable.topbar_back_selector,
                            R.drawable.topbar_downloaded_selector,
                            R.drawable.topbar_search_selector,
                            title,
                            R.drawable.topbar_bg2);
                }else {
                    labelFragment.navigateBack();
                }
            }else {
                labelFragment.navigateBack();
            }

        } else {
            finish();
        }
    }

    // 重写系统返回键，点击返回键，返回上一级目录
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always goes through handleBack and reports the event as handled, so the
        // default back handling never runs; other keys go to the superclass.
        boolean returnVal = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        } else {
            returnVal = super.onKeyDown(keyCode, event);
        }
        return returnVal;
    }

    public TopBar getTopBar() {
        return topBar;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an is_refresh of true triggers a reload: the parent label fragment reloads if it
        // exists, otherwise labelFragment reloads if it is visible. The value is also kept for the
        // next backToParent call.
        needRefresh = intent.getBooleanExtra("is_refresh", false);

        if (needRefresh) {
            if (labelFragment.getParentLabelFragment() != null) {
                labelFragment.getParentLabelFragment().refreshList();
            } else if (labelFragment.isVisible()) {
                labelFragment.refreshList();
            }
        }
    }
}
