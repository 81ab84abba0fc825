// Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library), which
// no registry serves: a frame around one scrolling view (getRefreshableView) that refreshes
// when pulled down at its top (or up at its bottom in Mode.BOTH) or on setRefreshing(), and
// shows an error view with an image, a text and an optional retry tap.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Unlike the library's frame, a LinearLayout whose loading layouts (a label and an arrow) slide in
 * as they are pulled, this stub is a FrameLayout that shows a bare spinner over the wrapped view
 * and only shifts that view while it is pulled.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    /**
     * The library's Mode also has PULL_FROM_END and MANUAL_REFRESH_ONLY, which this stub lacks.
     */
    public enum Mode { DISABLED, PULL_FROM_START, BOTH }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRetryListener {
        void onNetRetry();
    }

    /** Called once the frame has been laid out for the first time. */
    public interface OnHeaderInitCompleteListener {
        void onFinish();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final T refreshableView;
    private final ProgressBar header;
    private final ProgressBar footer;
    private final LinearLayout errorView;
    private final ImageView errorImage;
    private final TextView errorText;
    private final int touchSlop;
    private final float pullDistance;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> refreshListener;
    private OnRefreshListener2<T> refreshListener2;
    private OnHeaderInitCompleteListener headerListener;
    private boolean laidOut;
    private boolean refreshing;
    private float downY;
    // 1 while pulling down from the start, -1 while pulling up from the end, 0 otherwise.
    private int pull;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = 64 * getResources().getDisplayMetrics().density;
        // The inner view takes the tag's attributes (divider, scrollbars...) but not its id,
        // visibility or padding, which stay with this frame.
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(android.R.id.list);
        refreshableView.setVisibility(VISIBLE);
        refreshableView.setPadding(0, 0, 0, 0);
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        errorView = new LinearLayout(context);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(Color.WHITE);
        errorView.setVisibility(GONE);
        errorImage = new ImageView(context);
        errorText = new TextView(context);
        errorText.setGravity(Gravity.CENTER);
        errorView.addView(errorImage);
        errorView.addView(errorText);
        super.addView(errorView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        header = spinner(context, Gravity.TOP);
        footer = spinner(context, Gravity.BOTTOM);
    }

    /** Makes the scrolling view that this frame wraps. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private ProgressBar spinner(Context context, int gravity) {
        ProgressBar bar = new ProgressBar(context);
        bar.setVisibility(GONE);
        super.addView(bar, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                gravity | Gravity.CENTER_HORIZONTAL));
        return bar;
    }

    /** Children given in a layout go into the wrapped view (e.g. the content of a ScrollView). */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The library passes every child to the wrapped view and throws when that view is not a
        // ViewGroup. This stub instead puts the child into the frame itself when the wrapped view
        // is an AdapterView or not a ViewGroup.
        if (refreshableView instanceof ViewGroup && !(refreshableView instanceof AdapterView)) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener2 = listener;
    }

    public void setHeaderInitCompleteListener(OnHeaderInitCompleteListener listener) {
        headerListener = listener;
        if (laidOut) {
            postHeaderInit();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Starts a pull-down refresh without a pull; the listener runs on the next turn of the main loop. */
    public void setRefreshing() {
        if (mode != Mode.DISABLED) {
            startRefresh(1);
        }
    }

    /**
     * Hides the spinners at once, where the library first scrolls its header back with an
     * animation.
     */
    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    public void setErrorMsg(int imageRes, String msg, final OnRetryListener listener) {
        errorImage.setImageResource(imageRes);
        errorText.setText(msg);
        errorView.setVisibility(VISIBLE);
        if (listener == null) {
            errorView.setOnClickListener(null);
            errorView.setClickable(false);
        } else {
            errorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearErrorMsg();
                    listener.onNetRetry();
                }
            });
        }
    }

    public void clearErrorMsg() {
        errorView.setVisibility(GONE);
    }

    public View getErrorView() {
        return errorView;
    }

    private void startRefresh(final int direction) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        ProgressBar bar = direction > 0 ? header : footer;
        bar.setVisibility(VISIBLE);
        bar.bringToFront();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshListener != null) {
                    refreshListener.onRefresh(PullToRefreshBase.this);
                }
                // Both listeners run when both are set, while each of the library's setters clears
                // the other listener.
                if (refreshListener2 != null) {
                    if (direction > 0) {
                        refreshListener2.onPullDownToRefresh(PullToRefreshBase.this);
                    } else {
                        refreshListener2.onPullUpToRefresh(PullToRefreshBase.this);
                    }
                }
            }
        });
    }

    private void postHeaderInit() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (headerListener != null) {
                    headerListener.onFinish();
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut) {
            laidOut = true;
            postHeaderInit();
        }
    }

    // Which way a move of dy may pull: 1 down at the top, -1 up at the bottom (BOTH only), else 0.
    private int pullFor(float dy) {
        if (mode == Mode.DISABLED || refreshing || !isEnabled()) {
            return 0;
        }
        if (dy > touchSlop && !refreshableView.canScrollVertically(-1)) {
            return 1;
        }
        if (mode == Mode.BOTH && dy < -touchSlop && !refreshableView.canScrollVertically(1)) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pull = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull == 0) {
            pull = pullFor(ev.getY() - downY);
        }
        return pull != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pull = 0;
                return mode != Mode.DISABLED;
            case MotionEvent.ACTION_MOVE:
                if (pull == 0) {
                    pull = pullFor(dy);
                }
                if (pull != 0) {
                    float d = pull * Math.max(0, pull * dy);
                    refreshableView.setTranslationY(Math.max(-pullDistance, Math.min(pullDistance, d / 2)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                refreshableView.setTranslationY(0);
                int direction = pull;
                pull = 0;
                if (direction != 0 && ev.getActionMasked() == MotionEvent.ACTION_UP && direction * dy >= pullDistance) {
                    startRefresh(direction);
                }
                return true;
            default:
                return true;
        }
    }
}
