/*
 * Shows one friend's details in a centered, focusable popup over a dimmed host activity, with
 * buttons to add, edit or delete the friend. The constructor inflates the layout, registers on the
 * default EventBus and wires the buttons. show must run next, because it stores the host activity
 * that dimming, the dismiss listener and the lifecycle hook all use. Delete queues a
 * DeleteFriendJob given the same bus, and DeleteFriendEvent posts are handled in
 * onEventMainThread. Edit starts EditFriendActivity and waits for its EditTypeEvent, and outcomes
 * reach the owner through FriendInfoCallback.
 */
package com.selroria.libfriend.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libfriend.R;
import com.selroria.libfriend.logaspectj.FriendLogAspect;
import com.selroria.libfriend.job.DeleteFriendJob;
import com.selroria.libfriend.jobparam.DeleteFriendEvent;
import com.selroria.libfriend.jobparam.EditFriendEvent;
import com.selroria.libfriend.jobparam.GetFriendInfoEvent;
import com.selroria.libfriend.ui.activity.EditFriendActivity;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mobileui.widget.CircleImageView;
import com.selroria.mylubancommon.util.ToastHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Popup showing one friend's details with add, edit and delete actions. It is registered on the
 * default EventBus from construction until dismissal, or after an edit until the host activity is
 * back in front.
 */
public class FriendInfoPopwindow extends PopupWindow {

    protected Context context;
    protected GetFriendInfoEvent.FriendInfo friendInfo;
    protected EventBus eventBus;
    private Activity activity;
    protected DisplayImageOptions imageOptions;
    protected CircleImageView avatar;
    protected TextView nameView;
    protected TextView postView;
    protected ImageView addButton;
    protected ImageView editButton;
    protected ImageView deleteButton;
    protected FriendInfoCallback callback;
    protected FriendInfoAdapter adapter;
    /**
     * Set only by the edit button, before it dismisses; it tells the dismiss listener to keep the
     * bus registration until the host activity resumes.
     */
    private boolean editPending;


    // join point static parts for the logging aspect
    static {
        // Built once per class; collectEditLog and collectDeleteLog wrap these static parts in
        // join points for FriendLogAspect.
        Factory factory = new Factory("FriendInfoPopwindow.java", FriendInfoPopwindow.class);
        collectEditLogPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectEditLog", "com.selroria.libfriend.ui.view.FriendInfoPopwindow", "", "", "", "void"), 323);
        collectDeleteLogPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectDeleteLog", "com.selroria.libfriend.ui.view.FriendInfoPopwindow", "", "", "", "void"), 326);
    }

    public FriendInfoPopwindow(Context context, GetFriendInfoEvent.FriendInfo friendInfo) {
        // Full screen width, with the height taken from the content.
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        this.friendInfo = friendInfo;
        // initView must run first, because bindActions uses the buttons it looks up.
        initView();
        bindActions(friendInfo);
    }

    private void initView() {
        eventBus = EventBus.getDefault();
        // Unregistered in the dismiss listener, or for an edit once the host activity is back in
        // front. Until then this instance receives DeleteFriendEvent and EditTypeEvent.
        eventBus.register(this);
        imageOptions = ImageLoaderHelper.createOptions(R.drawable.setting_user_head_default, R.drawable.setting_user_head_default);
        View contentView = LayoutInflater.from(context).inflate(R.layout.popwindow_friend_info, null);
        setContentView(contentView);
        // A background together with outside-touchable and focusable lets a tap outside the
        // content or the back key dismiss the popup, which runs the dismiss listener below.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
        setFocusable(true);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_friend_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Starts empty; show fills it with fieldNames and the friend info.
        adapter = new FriendInfoAdapter(R.layout.listitem_pop_friendinfo, new ArrayList<String>());
        recyclerView.setAdapter(adapter);
        avatar = (CircleImageView) contentView.findViewById(R.id.iv_icon);
        nameView = (TextView) contentView.findViewById(R.id.tv_friend_name);
        postView = (TextView) contentView.findViewById(R.id.tv_post);
        addButton = (ImageView) contentView.findViewById(R.id.iv_add);
        editButton = (ImageView) contentView.findViewById(R.id.iv_edit);
        deleteButton = (ImageView) contentView.findViewById(R.id.iv_delete);
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setDimmed(false);
                // The edit screen posts its EditTypeEvent before it closes, so the host is back in
                // front only after that event could arrive.
                if (editPending)
                    activity.getApplication().registerActivityLifecycleCallbacks(releaseOnReturn);
                else
                    eventBus.unregister(FriendInfoPopwindow.this);
                // Runs on every dismissal, including the one inside a successful delete, so the
                // owner sees onDismissed before onDeleteSucceeded.
                if (callback != null)
                    callback.onDismissed();
            }
        });
    }

    public void show(Activity activity, View parent) {
        this.activity = activity;
        // Because the test is a substring match, an https URL also loads directly through
        // ImageLoader.
        if (TextUtils.isEmpty(friendInfo.iconUrl)) {
            avatar.setImageResource(R.drawable.dyna_ph);
        } else {
            // URLs containing "http" load directly. Any other non-empty value goes through
            // ImageLoaderHelper.displayImage.
            if (friendInfo.iconUrl.contains("http")) {
                ImageLoader.getInstance().displayImage(friendInfo.iconUrl, avatar, imageOptions);
            } else {
                ImageLoaderHelper.getInstance().displayImage(friendInfo.iconUrl, avatar, imageOptions);
            }
        }
        // With friendName "A" and nickName "B" the header reads "A(B)". With an empty friendName
        // the name view keeps the text the layout gave it, even if a nickname exists.
        if (!TextUtils.isEmpty(friendInfo.friendName)) {
            if (!TextUtils.isEmpty(friendInfo.nickName)) {
                nameView.setText(String.format("%s(%s)", friendInfo.friendName, friendInfo.nickName));
            } else {
                nameView.setText(friendInfo.friendName);
            }
        }
        postView.setText(friendInfo.post);
        // The adapter keeps friendInfo and reads it while binding each label row.
        adapter.setData(Arrays.asList(fieldNames), friendInfo);
        // Centered in the parent's window; dimming is applied only after the popup is up.
        showAtLocation(parent, Gravity.CENTER, 0, 0);
        setDimmed(true);
    }

    public void setCallback(FriendInfoCallback callback) {
        this.callback = callback;
    }

    protected void bindActions(final GetFriendInfoEvent.FriendInfo info) {
        // canAdd decides only visibility; the click listener is attached either way.
        addButton.setVisibility(info.canAdd ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding opens the edit screen with an empty bundle, leaves the popup open and
                // leaves editPending false.
                EditFriendActivity.start(EditFriendActivity.EditType.ADD, new Bundle());
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before dismiss(), which runs the dismiss listener synchronously; the
                // listener reads this flag to choose the lifecycle hook over an immediate
                // unregister.
                editPending = true;
                dismiss();
                collectEditLog();
                EditFriendEvent.EditFriendParam param = new EditFriendEvent.EditFriendParam();
                param.companyAddress = info.companyAddress;
                param.nickName = info.nickName;
                param.friendName = info.friendName;
                // An empty username becomes null, which is the test EditFriendRV uses to hide the
                // pass row. addFrom is not set on this param.
                param.friendUsername = TextUtils.isEmpty(info.friendUsername) ? null : info.friendUsername;
                param.friendId = info.friendId;
                param.mobile = info.mobile;
                param.post = info.post;
                param.email = info.email;
                param.company = info.company;
                Bundle bundle = new Bundle();
                bundle.putSerializable("friend_info", param);
                EditFriendActivity.start(EditFriendActivity.EditType.EDIT, bundle);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log entry is recorded on every delete tap, before and regardless of the
                // confirmation choice.
                collectDeleteLog();
                new AlertDialog.Builder(context).setTitle("提示").setMessage("确定删除好友？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on confirm; cancel does nothing. The job gets this popup's
                        // bus, and a DeleteFriendEvent posted there reaches onEventMainThread
                        // while the popup is registered.
                        DeleteFriendJob job = new DeleteFriendJob(info.friendId);
                        job.setEventBus(eventBus);
                        AppContext.getJobManager().addJobInBackground(job);
                    }
                }).setNegativeButton("取消", null).show();
            }
        });
    }

    /**
     * Any DeleteFriendEvent on the default bus arrives here while registered. On success the popup
     * dismisses, which unregisters it, and then the owner is told; on failure the event's message
     * is toasted and the popup stays open.
     */
    public void onEventMainThread(DeleteFriendEvent event) {
        if (event.isSucc) {
            ToastHelper.show(context, "删除成功");
            dismiss();
            if (callback != null)
                callback.onDeleteSucceeded();
        } else {
            ToastHelper.show(context, event.errMsg);
        }
    }

    /**
     * Only EDIT results notify the owner; an ADD result is ignored. This can arrive after
     * dismissal, since an edit keeps the registration until the host resumes.
     */
    public void onEventMainThread(EditFriendActivity.EditTypeEvent event) {
        if (event.type == EditFriendActivity.EditType.EDIT) {
            if (callback != null)
                callback.onEditSucceeded();
        }

    }

    /**
     * Installed by the dismiss listener after an edit. The first time the host activity resumes or
     * is destroyed, it removes both the bus registration and itself; events for other activities
     * are ignored.
     */
    private final Application.ActivityLifecycleCallbacks releaseOnReturn = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity resumed) {
            if (resumed == activity) {
                eventBus.unregister(FriendInfoPopwindow.this);
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityDestroyed(Activity destroyed) {
            // A destroyed host never resumes, so destruction releases the same way.
            onActivityResumed(destroyed);
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }
    };

    /**
     * Display order of the info rows. The adapter titles rows by position and picks the value
     * branch by comparing the item with these entries.
     */
    protected static final String[] fieldNames = new String[]{"手机号", "邮箱", "通行证", "来源", "单位", "单位地址"};

    /**
     * Binds each label row to one field of the stored friend info.
     */
    class FriendInfoAdapter extends h<String> {

        private GetFriendInfoEvent.FriendInfo friendInfo;

        public FriendInfoAdapter(int layoutResId, List<String> data) {
            super(layoutResId, data);
        }

        /**
         * friendInfo must be stored before the rows are handed over, because binding reads it.
         */
        public void setData(List<String> labels, GetFriendInfoEvent.FriendInfo friendInfo) {
            this.friendInfo = friendInfo;
            a(labels);
        }

        @Override
        protected void a(e_2 helper, String item) {
            // The title comes from the row position, not from item. This is correct only because
            // show passes fieldNames in the same order.
            helper.a(R.id.tv_title, fieldNames[helper.getAdapterPosition()]);
            // The call icon starts hidden for every row; only the mobile row with a number turns
            // it on.
            helper.e(R.id.iv_call, View.GONE);
            if (item.equals(fieldNames[0])) {
                if (!TextUtils.isEmpty(friendInfo.mobile)) {
                    helper.e(R.id.rlly_item, View.VISIBLE);
                    helper.a(R.id.tv_value, friendInfo.mobile);
                    helper.e(R.id.iv_call, View.VISIBLE);
                    // Dials the number read from friendInfo at click time.
                    helper.a(R.id.iv_call, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialPhone(friendInfo.mobile);
                        }
                    });
                } else {
                    helper.e(R.id.iv_call, View.GONE);
                }
            } else if (item.equals(fieldNames[1])) {
                if (!TextUtils.isEmpty(friendInfo.email)) {
                    helper.e(R.id.rlly_item, View.VISIBLE);
                    helper.a(R.id.tv_value, friendInfo.email);
                }
            } else if (item.equals(fieldNames[2])) {
                if (!TextUtils.isEmpty(friendInfo.friendUsername)) {
                    helper.e(R.id.rlly_item, View.VISIBLE);
                    helper.a(R.id.tv_value, friendInfo.friendUsername);
                }
            } else if (item.equals(fieldNames[3])) {
                // A value of -1 hides the source row. 1 shows the company, 0 shows one of two
                // fixed labels depending on whether a username exists, and any other value shows
                // the row without setting its value here.
                if (friendInfo.addFrom != -1) {
                    helper.e(R.id.rlly_item, View.VISIBLE);
                    if (friendInfo.addFrom == 1) {
                        helper.a(R.id.tv_value, friendInfo.company);
                    } else if (friendInfo.addFrom == 0) {
                        helper.a(R.id.tv_value, TextUtils.isEmpty(friendInfo.friendUsername) ? "手机号" : "通行证");
                    }
                } else {
                    helper.e(R.id.rlly_item, View.GONE);
                }
            } else if (item.equals(fieldNames[4])) {
                if (!TextUtils.isEmpty(friendInfo.company)) {
                    helper.e(R.id.rlly_item, View.VISIBLE);
                    helper.a(R.id.tv_value, friendInfo.company);
                }
            } else if (item.equals(fieldNames[5])) {
                if (!TextUtils.isEmpty(friendInfo.companyAddress)) {
                    helper.e(R.id.rlly_item, View.VISIBLE);
                    helper.a(R.id.tv_value, friendInfo.companyAddress);
                }
            }
        }
    }

    /**
     * Dims the host window to 0.3 alpha while the popup is up and restores full alpha on dismiss;
     * FLAG_DIM_BEHIND follows the same switch. It needs activity, which only show sets, so the
     * popup must be shown before it is dismissed.
     */
    private void setDimmed(boolean dim) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = dim ? 0.3f : 1f;
        if (layoutParams.alpha == 1.0f) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        activity.getWindow().setAttributes(layoutParams);
    }

    private void dialPhone(String phone) {
        // Starts from the top activity on the app's activity stack rather than from the host.
        // ACTION_DIAL only opens the dialer with, for example, "tel:12345" filled in.
        Activity currentActivity = AppContext.getActivityStack().getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", phone)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.startActivity(intent);

    }

    private static final JoinPoint.StaticPart collectEditLogPointcut;

    /**
     * Builds a join point for the edit action and hands it to FriendLogAspect; its static part is
     * set in the class initializer.
     */
    private void collectEditLog() {
        JoinPoint joinPoint = Factory.makeJP(collectEditLogPointcut, FriendInfoPopwindow.this, this);
        FriendLogAspect.getInstance().logEditFriend(joinPoint);
    }

    private static final JoinPoint.StaticPart collectDeleteLogPointcut;

    /**
     * Same as collectEditLog, but for the delete action and logDeleteFriend.
     */
    private void collectDeleteLog() {
        JoinPoint joinPoint = Factory.makeJP(collectDeleteLogPointcut, FriendInfoPopwindow.this, this);
        FriendLogAspect.getInstance().logDeleteFriend(joinPoint);
    }

    /**
     * Owner hooks: onDismissed follows every dismissal, onDeleteSucceeded follows a successful
     * delete, and onEditSucceeded follows an EDIT result event.
     */
    public interface FriendInfoCallback {

        void onDismissed();

        void onEditRequested();

        void onDeleteSucceeded();

        void onEditSucceeded();
    }

}
