/*
 * A title bar with a back button and a tappable title that opens a drop-down list of photo groups.
 * The caller sets a listener and a group list. A title tap creates the popup on first use from the
 * current activity and shows the group names. Choosing a group puts its name in the title and
 * notifies the listener. The arrow icon switches between up and down as the popup shows and
 * dismisses. On Lollipop and later, a strip the height of the status bar sits above the bar.
 */
package com.selroria.libboss.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.libboss.R;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.widget.ListPopWin;

import java.util.ArrayList;
import java.util.List;

/**
 * 带选择分组的TopBar
 */
public class SelectGroupTopbar extends FrameLayout {

    /* 标题栏的TOP部分，标题栏的真正视图区域从此部分之下 */
    private View topBar;
    /* 返回按钮 */
    private ImageButton leftButton;
    /* TopBar标题 */
    private LinearLayout titleLayout;
    private TextView titleText;
    /* 标题下拉箭头 */
    private ImageView arrowView;

    /* 监听 */
    private TopbarListener topbarListener;

    /**
     * Used both for the popup's names and for the lookup on selection; setGroupList replaces the
     * reference, so a pick maps to whatever list is current when it happens.
     */
    private List<ProgressEntity.ProgressPhotoGroupItem> groupList;
    /**
     * Created on the first show and reused afterwards; its callback reads the fields at call time.
     */
    private ListPopWin groupPopup;

    public SelectGroupTopbar(Context context) {
        super(context);
        initView();
    }

    public SelectGroupTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SelectGroupTopbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setOnTopbarListener(TopbarListener topbarListener) {
        this.topbarListener = topbarListener;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_selectgroup_topbar, this);
        topBar = findViewById(R.id.topbar_top);
        // Below Lollipop the strip is hidden; otherwise it reserves the status bar height, and the
        // LinearLayout params assume a LinearLayout parent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            topBar.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.getStatusBarHeight(getContext()));
            topBar.setLayoutParams(params);
            topBar.setVisibility(View.VISIBLE);
        }

        leftButton = (ImageButton) findViewById(R.id.ib_left);
        leftButton.setOnClickListener(new OnClickListener() {
            // 导航条左按钮点击事件
            @Override
            public void onClick(View v) {
                if (topbarListener != null) topbarListener.onBackClick();
            }
        });

        titleLayout = (LinearLayout) findViewById(R.id.llyt_title);
        titleText = (TextView) findViewById(R.id.tv_title);
        arrowView = (ImageView) findViewById(R.id.iv_arrow);

        titleLayout.setOnClickListener(new OnClickListener() {
            // 导航条标题点击事件
            @Override
            public void onClick(View v) {
                showGroupPopup();
            }
        });
    }

    /**
     * 设置TopBar的标题
     */
    public void setTitle(String title) {
        titleText.setText(title);
        // Shows the arrow whenever a title is set, even if no groups have been given.
        arrowView.setVisibility(View.VISIBLE);
    }

    public void setGroupList(List<ProgressEntity.ProgressPhotoGroupItem> groupList) {
        this.groupList = groupList;
    }

    public void showGroupPopup() {
        // With a null or empty list, title taps do nothing and no popup is created.
        if (groupList == null || groupList.isEmpty()) {
            return;
        }

        if (groupPopup == null) {
            createPopup();
        }
        // Names are rebuilt on every show, so a list set after the popup exists still shows
        // current entries.
        groupPopup.show(this, buildGroupNames(groupList));
    }

    private void createPopup() {
        // The popup takes the activity at the top of the app's stack when it is first created.
        Activity activity = AppContext.getActivityStack().getCurrentActivity();

        groupPopup = new ListPopWin(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        groupPopup.setCallback(new ListPopWin.PopWinCallback() {
            @Override
            public void onItemSelected(View v, int position) {
                // Dismisses before the bounds check, so the popup closes even for an out-of-range
                // position.
                groupPopup.dismiss();

                // Guards against a list replaced by a shorter or null one after the names were
                // shown.
                if (groupList == null || position >= groupList.size()) {
                    return;
                }

                ProgressEntity.ProgressPhotoGroupItem groupItem = groupList.get(position);

                titleText.setText(groupItem.groupName);

                if (topbarListener != null) {
                    topbarListener.onGroupSelected(groupItem);
                }
            }

            @Override
            public void onShow() {
                setArrowDrawable(R.drawable.common_arrow_up_r);
            }

            @Override
            public void onDismiss() {
                setArrowDrawable(R.drawable.common_arrow_down_r);
            }
        });
    }

    protected void setArrowDrawable(int drawableId) {
        // A negative id hides the arrow; the callers here pass only drawable resource ids.
        if (drawableId < 0) {
            arrowView.setVisibility(View.GONE);
        } else {
            arrowView.setVisibility(View.VISIBLE);
            arrowView.setImageResource(drawableId);
        }
    }

    private List<String> buildGroupNames(List<ProgressEntity.ProgressPhotoGroupItem> groups) {
        List<String> groupNames = new ArrayList<>();
        if (groups == null || groups.isEmpty()) {
            return groupNames;
        }

        for (int i = 0; i < groups.size(); i += 1) {
            ProgressEntity.ProgressPhotoGroupItem groupItem = groups.get(i);
            // Null entries become empty strings so names stay index-aligned with groupList and a
            // popup position maps to the right item.
            if (groupItem == null) {
                groupNames.add("");
            } else {
                groupNames.add(groupItem.groupName);
            }
        }

        return groupNames;
    }

    public interface TopbarListener {

        /**
         * 点击了TopBar的返回按钮
         */
        void onBackClick();

        /**
         * 选择了某个分组
         *
         * @param group 当前选择了的分组
         */
        void onGroupSelected(ProgressEntity.ProgressPhotoGroupItem group);
    }

}
