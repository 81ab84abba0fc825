/*
 * Builds a task-detail title bar from an inflated layout, made up of a status-bar spacer, a
 * scrolling title, first and third image buttons, a completion button and a completion label.
 * updateTopBar sets all of these except the label in one call, and each setter can also be called
 * alone. Clicks on the first button, the third button and completeLayout are forwarded to the
 * TopBarListener when one is set. secondButton gets no click handler of its own.
 */
package com.selroria.libtask.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.libtask.R;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.widget.MarqueeTextView;

public class TaskDetailTopBar extends FrameLayout {
    public interface TopBarListener {
        void onFirstClick();

        void onCompleteClick();

        void onThirdClick();
    }

    private View topBar;
    private LinearLayout completeLayout;
    private MarqueeTextView titleView;
    private ImageButton firstButton;
    private ImageButton secondButton;
    private ImageButton thirdButton;
    private TextView completeText;
    private TopBarListener btnListener;

    public void setBtnListener(TopBarListener btnListener) {
        this.btnListener = btnListener;
    }

    public TaskDetailTopBar(Context context) {
        // The constructors chain down to the three-argument form, so initViews runs once for each
        // instance.
        this(context, null);
    }

    public TaskDetailTopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaskDetailTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * A firstBtnSrcId or thirdBtnSrcId below 0 hides that button, and a bgColorId of -1 leaves the
     * background unchanged.
     */
    public void updateTopBar(String title, int firstBtnSrcId, boolean isCompleteBtnVisible, boolean isCompleted, int thirdBtnSrcId, int bgColorId) {
        setTitle(title);
        setFirstBtnUI(firstBtnSrcId);
        setCompleteBtnUI(isCompleteBtnVisible, isCompleted);
        setThirdBtnUI(thirdBtnSrcId);
        setParentBackgroundColor(bgColorId);
    }

    private void initViews(Context context)
    {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into this FrameLayout, so the findViewById calls below
        // search its children.
        mInflater.inflate(R.layout.view_taskdetail_topbar, TaskDetailTopBar.this);

        topBar = (View)findViewById(R.id.topbar_top);

        // Below API 21 the spacer is hidden; otherwise its height is set to the status bar height.
        // Because LinearLayout.LayoutParams are used, the spacer's parent must be a LinearLayout.
        if (Build.VERSION.SDK_INT < 21) {
            topBar.setVisibility(GONE);
        } else {
            LinearLayout.LayoutParams topBarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtil.getStatusBarHeight(context));
            topBar.setLayoutParams(topBarLayoutParams);
        }

        completeLayout = (LinearLayout)findViewById(R.id.llyt_complete);
        titleView = (MarqueeTextView) findViewById(R.id.tv_title);
        firstButton = (ImageButton) findViewById(R.id.ibtn1_topbar);
        secondButton = (ImageButton) findViewById(R.id.ibtn2_topbar);
        thirdButton = (ImageButton) findViewById(R.id.ibtn3_topbar);
        completeText = (TextView) findViewById(R.id.tv_complete);

        completeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnListener != null) btnListener.onCompleteClick();
            }
        });

        firstButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnListener != null) btnListener.onFirstClick();
            }
        });

        thirdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btnListener != null) btnListener.onThirdClick();
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setFirstBtnUI(int srcId)
    {
        // Any negative id hides the button with INVISIBLE, which keeps its space in the layout.
        if (srcId<0)
            firstButton.setVisibility(INVISIBLE);
        else {
            firstButton.setVisibility(VISIBLE);
            firstButton.setImageResource(srcId);
        }
    }

    public void setCompleteBtnUI(boolean visible, boolean isChecked) {
        if(visible) {
            secondButton.setVisibility(VISIBLE);
            // isChecked picks between the complete and uncomplete drawables; a hidden button keeps
            // whichever image it last had.
            secondButton.setImageResource(isChecked ? R.drawable.btn_task_complete : R.drawable.btn_task_uncomplete);
        }
        else {
            secondButton.setVisibility(INVISIBLE);
        }
    }

    public void setThirdBtnUI(int srcId)
    {
        if (srcId<0)
            thirdButton.setVisibility(INVISIBLE);
        else {
            thirdButton.setVisibility(VISIBLE);
            thirdButton.setImageResource(srcId);
        }
    }

    public void setCompleteTvVisible(boolean visible)
    {
        // updateTopBar does not call this, so the label's visibility changes only through this
        // method.
        completeText.setVisibility(visible? VISIBLE:INVISIBLE);
    }

    private void setParentBackgroundColor(int bgColorId)
    {
        // Any value other than -1 is applied as a resource to the topbar_parent layout, and a
        // value of 0 clears that layout's background.
        if (bgColorId != -1)
        {
            LinearLayout layout = (LinearLayout)findViewById(R.id.topbar_parent);
            layout.setBackgroundResource(bgColorId);
        }
    }
}
