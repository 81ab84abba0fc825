/*
 * Hosts one selection list, chosen by an integer key passed in the launching intent. start() puts
 * the key in the intent and maps it to a request code. initView() reads the key back, adds the
 * matching list fragment into the content container, and gives the top bar the matching title and
 * a back button that finishes the page. bindView() must run before initView(), because it sets the
 * layout, top bar and fragment manager that initView() uses. For key 6 the list data comes from a
 * serialized extra supplied by the caller.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.fragment.CollaborationIdentifyListFragment;
import com.selroria.bimview4phone.ui.fragment.CollaborationPriorityListFragment;
import com.selroria.bimview4phone.ui.fragment.CollaborationTypeListFragment;
import com.selroria.bimview4phone.ui.fragment.FeedbackTypeListFragment;
import com.selroria.bimview4phone.ui.fragment.RectifyStatusListFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.List;

/**
 * <br> 类描述: 显示项列表页，包括问题反馈反馈类型、问题管理协作类型、优先级等
 */
public class ElementListActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private FragmentManager fragmentManager;

    @Override protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_element_list);
        topBar = (TopBar) getViewById(R.id.topbar_element);
        fragmentManager = getSupportFragmentManager();
    }

    @Override protected void initView() {
        super.initView();
        // Falls back to -1 when the extra is absent; that key, like any key without a case below,
        // adds no fragment and leaves the title empty.
        int elementKey = getIntent().getIntExtra("element_key", -1);

        FragmentTransaction fragmentTransaction = null;
        String title = "";

        fragmentTransaction = fragmentManager.beginTransaction();

        switch (elementKey) {
        // 我的协作，协作类型
        case 1:
            title = "选择协作类型";
            CollaborationTypeListFragment collaborationTypeListFragment = new CollaborationTypeListFragment();
            fragmentTransaction.add(R.id.content_container, collaborationTypeListFragment)
                .commit();
            break;

        // 我的协作，优先级
        case 2:
            title = "选择优先级";
            CollaborationPriorityListFragment collaborationPriorityListFragment = new CollaborationPriorityListFragment();
            fragmentTransaction.add(R.id.content_container, collaborationPriorityListFragment).commit();
            break;

        // 我的协作，标识
        case 3:
            title = "选择标识";
            CollaborationIdentifyListFragment collaborationIdentifyListFragment = new CollaborationIdentifyListFragment();
            // Only this list is given an explicit row layout before it is added.
            collaborationIdentifyListFragment.setLayoutId(R.layout.listitem_cooperation_identify);
            fragmentTransaction.add(R.id.content_container, collaborationIdentifyListFragment).commit();
            break;
        // 整改状态
        case 5:
            title = "选择整改状态";
            RectifyStatusListFragment rectifyStatusListFragment = new RectifyStatusListFragment();
            fragmentTransaction.add(R.id.content_container, rectifyStatusListFragment).commit();
            break;
        // 反馈类型
        case 6:

            // The caller's list arrives under this same extra name; the raw cast accepts whatever
            // Serializable was stored there, and a missing extra yields null.
            FeedbackTypeListFragment feedbackTypeListFragment =
                FeedbackTypeListFragment.newInstance(
                    (List) getIntent().getSerializableExtra("FeedbackCommonActivity.ProblemTypeInfoList"));
            fragmentTransaction.add(R.id.content_container, feedbackTypeListFragment).commit();

            title = "选择反馈类型";

            break;
        }

        // Called after the switch so that the title chosen by the matching case is the one shown.
        initTopBar(title);
    }

    private void initTopBar(String title) {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, title, R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                // The back button closes the page without setting any result.
                finish();
            }
        });
    }

    /**
     * <br> 功能简述: 启动该页面
     * @param act
     * @param elementKey 页面标识，比如这里表示协作类型列表页
     */
    public static void start(Activity act, int elementKey) {
        Intent intent = new Intent(act, ElementListActivity.class);
        // This is the request code the caller later sees in onActivityResult: key 1 gives 5, key 2
        // gives 6, key 3 gives 7 and key 5 gives 10, while any other key, such as 6, keeps -1.
        int elementResultKey = -1;
        intent.putExtra("element_key", elementKey);
        // 按页面标识选择返回结果的请求码
        switch (elementKey) {
        case 1:
            elementResultKey = 5;
            break;

        case 5:
            elementResultKey = 10;
            break;

        case 2:
            elementResultKey = 6;
            break;

        case 3:
            elementResultKey = 7;
            break;
        }
        act.startActivityForResult(intent, elementResultKey);
    }
}
