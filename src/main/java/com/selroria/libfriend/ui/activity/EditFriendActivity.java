/*
 * Shows a form for adding or editing a friend, with the mode passed as a serializable EditType
 * extra by start or startForResult. bindView reads the mode and the "friend_info" param from the
 * intent, and initView relies on those fields to set the title and wire the finish button. submit
 * checks the form values with validate and starts an EditFriendJob. The job's result comes back as
 * an EditFriendEvent on the EventBus in onEventMainThread. On success that method notifies the
 * static listener for adds, posts EditTypeEvent for edits, and closes the screen.
 */
package com.selroria.libfriend.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.libfriend.R;
import com.selroria.libfriend.job.EditFriendJob;
import com.selroria.libfriend.jobparam.EditFriendEvent;
import com.selroria.libfriend.ui.view.EditFriendRV;
import com.selroria.mylubancommon.util.ToastHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

public class EditFriendActivity extends MyLubanBaseActivity {

    private TopBar topBar;

    private TextView finishButton;
    private EditFriendRV contentView;

    private EditType type;
    private EditFriendEvent.EditFriendParam friendParam;

    /**
     * Launches from the activity on top of AppContext's stack. All entries of param are copied
     * first and "type" is added afterwards, so a "type" key inside param would be overwritten.
     */
    public static void start(EditType type, Bundle param) {

        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        Intent intent = new Intent(activity, EditFriendActivity.class);

        intent.putExtras(param);
        intent.putExtra("type", type);

        activity.startActivity(intent);
    }


    /**
     * Static, so it is shared by every instance. startForResult sets it before launching,
     * onDestroy clears it, and it is only called after a successful add.
     */
    private static EditFriendActivity.OnEditResultListener listener;
    public static void startForResult(EditType type, Bundle param, EditFriendActivity.OnEditResultListener listener) {
        EditFriendActivity.listener = listener;
        EditFriendActivity.start(type, param);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21. The translucent flag is cleared so that the
        // status bar colour is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.common_top_color));
        }

    }

    @Override
    protected void bindView() {
        super.bindView();

        Bundle param = this.getIntent().getExtras();
        type = (EditType) getIntent().getSerializableExtra("type");
        // May be null in ADD mode, which the ADD branch replaces with a fresh param. EDIT passes
        // it straight to the view, and hasChanges reads its fields.
        friendParam = (EditFriendEvent.EditFriendParam) param.getSerializable("friend_info");

        setContentView(R.layout.activity_edit_friend);

        topBar = (TopBar) getViewById(R.id.topbar);
        finishButton = (TextView) getViewById(R.id.tv_finish);
        contentView = (EditFriendRV) getViewById(R.id.content);
    }

    @Override
    protected void initView() {
        super.initView();

        topBar.init(R.drawable.topbar_back_selector, -1, -1, "", R.drawable.topbar_bg2);
        topBar.refresh();

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                EditFriendActivity.this.finish();
            }
        });

        // The mode decides the title, the initial form values and what the finish button does.
        switch (type) {
            case ADD: {

                topBar.setTitle("添加好友");

                if (friendParam != null) {
                    contentView.setFriendParam(friendParam);
                } else {
                    contentView.setFriendParam( new EditFriendEvent.EditFriendParam() );
                }

                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit(EditType.ADD);
                    }
                });

                break;
            }

            case EDIT: {

                topBar.setTitle("编辑");
                contentView.setFriendParam(friendParam);
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In EDIT mode, an unchanged form closes the screen without starting a
                        // job.
                        if(!hasChanges()){
                            EditFriendActivity.this.finish();
                        }else{
                            submit(EditType.EDIT);
                        }

                    }
                });
                break;

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        listener = null;
    }

    /**
     * 提交好友信息
     */
    private void submit(EditType type) {
        // Builds the job argument from the form's current values. If validation fails, a toast has
        // already been shown and no job starts.
        EditFriendEvent.Arg arg = new EditFriendEvent.Arg();
        arg.type = type;
        arg.param = contentView.getEditparam();

        if (validate(arg.param)) {
            startJob(new EditFriendJob(arg));
        }

    }

    /**
     * Delivered on the main thread because shouldRegisterEventBus returns true. On failure the
     * screen stays open with the error toast, so the user can correct the form and submit again.
     */
    public void onEventMainThread(EditFriendEvent event) {
        dismissBusyIndicator();

        if (event.isSucc) {
            if (event.type == EditType.ADD) {
                if (listener != null) {
                    listener.onResult(EditType.ADD, event.isPassportAdd);
                }
                // A toast appears only when isPassportAdd is true. The listener gets the flag in
                // either case.
                if (event.isPassportAdd) {
                    ToastHelper.show(this, "好友请求已发送，等待对方处理");
                }

            } else if (event.type == EditType.EDIT) {
                EventBus.getDefault().post(new EditTypeEvent(event.type));
                ToastHelper.show(this, "编辑好友成功");
            }
            finish();
        } else {
            ToastHelper.show(this, event.errMsg);
        }

    }

    /**
     * 验证数据合法性
     */
    private boolean validate (EditFriendEvent.EditFriendParam param) {

        // The checks run in order, and the first failure shows its toast and returns false. For
        // example, name "Li" with a 10-digit mobile passes this check but fails the length check.
        // An empty email skips the email check.
        if (TextUtils.isEmpty(param.friendName)  || TextUtils.isEmpty(param.mobile) ) {
            ToastHelper.show(this, "姓名和手机号码不能为空!");
            return false;
        }

        if (!TextUtils.isEmpty(param.mobile) && param.mobile.length() != 11) {
            ToastHelper.show(this, "请输入11位正确的手机号!");
            return false;
        }

        if (!TextUtils.isEmpty(param.email) && !com.selroria.mylubancommon.util.FileTypeUtils.isEmail(param.email)) {
            ToastHelper.show(this, "请输入正确的邮箱!");
            return false;
        }

        return true;
    }
    
    /**
     * Compares seven fields of the current form with the original param, returning true at the
     * first difference. equals is called on the form's values, so each compared field must be
     * non-null.
     */
    private boolean hasChanges() {

        EditFriendEvent.EditFriendParam param = contentView.getEditparam();

        if (!param.friendName.equals(friendParam.friendName)) {
            return true;
        }

        if (!param.nickName.equals(friendParam.nickName)) {
            return true;
        }

        if (!param.mobile.equals(friendParam.mobile)) {
            return true;
        }

        if (!param.post.equals(friendParam.post)) {
            return true;
        }

        if (!param.email.equals(friendParam.email)) {
            return true;
        }

        if (!param.company.equals(friendParam.company)) {
            return true;
        }

        if (!param.companyAddress.equals(friendParam.companyAddress)) {
            return true;
        }
        
        return false;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected boolean shouldHideKeyboard() {
        return true;
    }


    /**
     *  编辑结果监听器
     */
    public interface OnEditResultListener {
        public void onResult(EditType type,boolean isPassportAdd);
    }

    /**
     * Serializable so it can travel through putExtra and getSerializableExtra.
     */
    public enum EditType implements Serializable {
        ADD,
        EDIT,
    }
    // 编辑好友成功后通过EventBus发出的事件
    public static class EditTypeEvent {
        public EditType type;
        public EditTypeEvent(EditType type){
            this.type = type;
        }
    }
}
