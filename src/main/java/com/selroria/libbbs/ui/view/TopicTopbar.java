/*
 * Shows a post page's top bar with back, title, like and "more" controls inside a FrameLayout.
 * Each constructor inflates the layout and wires the click handlers. bind or updateLike then fills
 * in the title and like state. Clicks are forwarded to a TopbarListener.
 */
package com.selroria.libbbs.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.libbbs.R;

public class TopicTopbar extends FrameLayout {
    private TopbarListener listener;
    private ImageView likeIcon;
    private TextView likeCountView;
    private TextView titleView;
    private RelativeLayout titleLayout;
    private TextView leftTitleView;
    private ImageButton rightButton;
    /**
     * Mirrors the last liked value given to updateLike; the like click reports it unchanged, and
     * any toggle is left to the listener.
     */
    private boolean liked;

    public TopicTopbar(@NonNull Context context) {
        super(context);
        initViews();
    }

    public TopicTopbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TopicTopbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public interface TopbarListener {
        void onLikeClick(View view, boolean like);
        void onBackClick();
        void onMoreClick();
    }

    /**
     * The click handlers call listener with no null check, so bind must run before the user can
     * press any button.
     */
    public void bind(String title, boolean like, int likeCount, TopbarListener listener) {
        setTopicTitle(title);
        updateLike(like, likeCount);

        this.listener = listener;
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because a root is passed, the layout is attached to this view and rootView is this view
        // itself.
        View rootView = inflater.inflate(R.layout.view_topic_topbar, this);

        rootView.findViewById(R.id.topbar_top);

        //标题内容所在的控件布局
        RelativeLayout topbarMain = (RelativeLayout) rootView
                .findViewById(R.id.topbar_main);
        topbarMain.setBackgroundResource(R.drawable.topbar_bg1);

        RelativeLayout topbarUnderBar = (RelativeLayout) rootView
                .findViewById(R.id.rlly_topic_title);
        topbarUnderBar.setBackgroundResource(R.drawable.topbar_under_bg1);

        ImageButton backButton = (ImageButton) rootView
                .findViewById(R.id.ib_left);
        backButton.setBackgroundResource(R.drawable.topbar_back_selector);

        //返回键事件

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The listener field is read at click time, so a later bind replaces the target of
                // every button.
                listener.onBackClick();
            }
        });

        titleView =  (TextView) rootView.findViewById(R.id.tv_topic);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.rlly_topic_title);
        leftTitleView = (TextView) rootView.findViewById(R.id.tv_topic_left);
        //点赞部分
        likeCountView = (TextView)rootView.findViewById(R.id.tv_like_count);
        likeIcon = (ImageView)rootView.findViewById(R.id.iv_like);
        likeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The like click sends the current state, not the toggled one; the view changes
                // only after updateLike is called.
                listener.onLikeClick(view, liked);
            }
        });

        rightButton = (ImageButton) rootView.findViewById(R.id.ib_right);
        // The more button starts hidden and appears only after setMoreEnable(true).
        rightButton.setVisibility(View.GONE);
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMoreClick();
            }
        });



    }

    public void setTopicTitle(String title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    public void updateLike(boolean liked, int count) {
        if(likeIcon != null) {
            this.liked = liked;
            likeIcon.setImageResource(liked ? R.drawable.ic_topic_like : R.drawable.ic_topic_unlike);
        }
        if(likeCountView != null) {
            // The count is shown as plain decimal text, for example 12 becomes "12".
            likeCountView.setText(count+"");
        }
    }

    public void setMoreEnable(boolean b) {
        rightButton.setVisibility(b ? View.VISIBLE : View.GONE);
    }
}
