/*
 * Hosts one selection fragment, chosen by the elementType extra; callers start the screen for a
 * result. Type 2 shows ChooseProcessPriorityFragment. Type 1, a missing extra or any other value
 * shows ChooseProcessTypeFragment, the only fragment given the optional DwgToCoParam. The title
 * text follows the same choice, and the back button closes the screen.
 */
package com.selroria.libco.ui.activity;

import android.app.Activity;
import android.content.Intent;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libco.R;
import com.selroria.libco.ui.fragment.ChooseProcessPriorityFragment;
import com.selroria.libco.ui.fragment.ChooseProcessTypeFragment;
import com.selroria.mylubancommon.events.AddDwgCoEvent;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.fragment.CommonRecyclerBaseFragment;

public class ChooseProcessElementActivity extends MyLubanBaseActivity {

    public static void start(Activity activity, int type, int requestCode) {
        Intent intent = new Intent(activity, ChooseProcessElementActivity.class);
        intent.putExtra("ChooseProcessElementActivity.elementType", type);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as start, but it also attaches the Serializable DwgToCoParam read back in initView.
     * Without it, getSerializableExtra yields null and the fragment receives null.
     */
    public static void startWithParam(Activity activity, int type, int requestCode, AddDwgCoEvent.DwgToCoParam param) {
        Intent intent = new Intent(activity, ChooseProcessElementActivity.class);
        intent.putExtra("ChooseProcessElementActivity.elementType", type);
        intent.putExtra("ChooseProcessElementActivity.dwgToCoParam", param);
        activity.startActivityForResult(intent, requestCode);
    }

    private TopBar topBar;

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_choose_process_priority);
        topBar = (TopBar) getViewById(R.id.topbar_choose_process_priority);
    }

    @Override
    protected void initView() {
        int type = getIntent().getIntExtra("ChooseProcessElementActivity.elementType", 1);
        AddDwgCoEvent.DwgToCoParam param = (AddDwgCoEvent.DwgToCoParam) getIntent().getSerializableExtra("ChooseProcessElementActivity.dwgToCoParam");
        String title = "选择审批类型";
        CommonRecyclerBaseFragment fg;
        switch (type) {
            // default sits with case 1, so unknown types fall through to the type fragment and its
            // title.
            default:
            case 1:
                title = "选择审批类型";
                fg = ChooseProcessTypeFragment.newInstance(param);
                break;
            case 2:
                title = "选择优先级";
                fg = ChooseProcessPriorityFragment.newInstance();
                break;
        }
        setTitleBar(title);
        // The fragment is added into R.id.content only after the title bar is set up.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content, fg).commit();
    }

    private void setTitleBar(String title) {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, title, R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
    }
}
