/*
 * Comment bar whose TextView only imitates an input field. Tapping it opens TextCommentDialog on
 * the app's current activity, and text sent from the dialog is passed to the registered
 * CommentListener through onSubmit. Cancelling the dialog does nothing.
 */
package com.selroria.mylubancommon.ui.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.R;

/**
 * 这是一个评论编辑栏
 */
public class CommentView extends LinearLayout {

    private CommentListener listener;
    private TextView textEdit;

    public CommentView(Context context) {
        this(context, null);
    }

    public CommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.comment_llyt, this);

        textEdit = (TextView) findViewById(R.id.tv_edit);
        //模拟输入框
        textEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity comes from AppContext's activity stack, not from this view's
                // context. If it is not a FragmentActivity, or is null, the tap does nothing.
                Activity activity = AppContext.getActivityStack().getCurrentActivity();
                if (activity instanceof FragmentActivity) {
                    TextCommentDialog.showDialog(((FragmentActivity) activity), new TextCommentDialog.OnCommentListener() {
                        @Override
                        public void onSend(String comment) {
                            // listener is read when the comment is sent, so a listener set after
                            // the dialog opened still receives it; with none set, the text is
                            // dropped.
                            if (listener != null) {
                                listener.onSubmit(comment);
                            }
                        }

                        @Override
                        public void onCancelled() {

                        }
                    });
                }
            }
        });

    }

    public void setCommentViewListener(CommentListener listener) {
        this.listener = listener;
    }

    public interface CommentListener {
        /**
         * 评论提交
         */
        void onSubmit(String comment);
    }
}
