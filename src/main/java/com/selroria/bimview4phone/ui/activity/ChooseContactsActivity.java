/*
 * Hosts a ChooseContactsFragment that does the actual contact picking, with a top bar for going
 * back and for searching. start() opens the screen for a result, using the request code carried in
 * the ChooseContactsArg, and records the calling activity's class as returnCls. initView reads
 * these extras back, reuses a fragment already attached to the container or creates one from them,
 * and then sets up the top bar. The search button forwards the same argument and returnCls to
 * BVSearchActivity, so results from search are handled the same way.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.fragment.ChooseContactsFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

/**
 * <pre>
 *
 * 选择联系人
 * </pre>
 */

public class ChooseContactsActivity extends MyLubanBaseActivity {

    private TopBar topBar;

    /**
     * Class of the activity that called start(); it is passed to the fragment and to the search
     * screen.
     */
    private Class<?> returnCls;
    private ContactEntity.ChooseContactsArg chooseContactsArg;
    private String title;

    private ChooseContactsFragment contactsFragment;

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_contacts_choose);

        topBar = getViewById(R.id.topbar_contacts);
    }

    @Override
    protected void initView() {
        super.initView();
        Intent intent = getIntent();
        // These keys must match the ones written in start(); a missing extra leaves the field
        // null.
        chooseContactsArg = (ContactEntity.ChooseContactsArg) intent.getSerializableExtra("ChooseContactsActivity.chooseContactsArg");
        returnCls = (Class<?>) intent.getSerializableExtra("ChooseContactsActivity.returnCls");
        title = intent.getStringExtra("ChooseContactsActivity.title");

        // fragment init
        FragmentManager manager = getSupportFragmentManager();
        // After the activity is recreated the fragment manager may still hold the earlier
        // fragment, so a new one is added only when none is found, which avoids stacking
        // duplicates in the container.
        contactsFragment = (ChooseContactsFragment) manager
                .findFragmentById(R.id.contacts_choose_fragment);
        if (contactsFragment == null) {
            contactsFragment = ChooseContactsFragment.newInstance(chooseContactsArg, returnCls, false, "");
            manager.beginTransaction().add(R.id.contacts_choose_fragment, contactsFragment).commit();
        }

        // topbar title
        initTopBar();
    }

    /**
     * The caller's class becomes returnCls, and the result comes back under
     * chooseContactsArg.requestCode, so chooseContactsArg must not be null.
     */
    public static void start(Activity activity, ContactEntity.ChooseContactsArg chooseContactsArg, String title) {
        Intent intent = new Intent(activity, ChooseContactsActivity.class);
        intent.putExtra("ChooseContactsActivity.chooseContactsArg", chooseContactsArg);
        intent.putExtra("ChooseContactsActivity.returnCls", activity.getClass());
        intent.putExtra("ChooseContactsActivity.title", title);
        activity.startActivityForResult(intent, chooseContactsArg.requestCode);
    }

    /**
     * An empty or missing title falls back to the default "选择联系人".
     */
    private void initTopBar() {
        topBar.init(R.drawable.topbar_back_selector,
                -1, R.drawable.topbar_search_selector,
                (TextUtils.isEmpty(title)) ? "选择联系人" : title,
                R.drawable.topbar_bg1);

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                ChooseContactsActivity.this.finish();
            }
        });

        // Search is offered only once a fragment exists, and it reuses the same argument and
        // return class so the search screen ends the selection the same way.
        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                if(contactsFragment!=null){
                    Intent intent = new Intent(ChooseContactsActivity.this, BVSearchActivity.class);
                    intent.putExtra("TopBar.searchType",SearchEnums.SearchType.SEARCH_CONTACTS);
                    intent.putExtra("ChooseContactsActivity.chooseContactsArg", chooseContactsArg);
                    intent.putExtra("ChooseContactsActivity.returnCls", returnCls);
                    startActivity(intent);

                }

            }
        });
    }
}
