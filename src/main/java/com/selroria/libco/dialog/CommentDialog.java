/*
 * Shows a dialog with a three-line text box on the current activity and hands the trimmed text to
 * the callback when the confirm button is pressed.
 */
package com.selroria.libco.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selroria.lubanmobile.app.AppContext;

/**
 * 审批意见输入框，显示在当前界面上；message 为输入框上方的说明（可为空），required 决定提示为必填或选填
 */
public class CommentDialog {

    public interface CommentInputCallback {
        void onInput(String comment);
    }

    public static void show(String title, boolean required, String message, final CommentInputCallback callback) {
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        final EditText input = new EditText(activity);
        input.setHint(required ? "请输入（必填）" : "请输入（选填）");
        input.setMinLines(3);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is passed even when empty; required only changes the
                        // hint, so a caller that needs input must check for an empty comment
                        // itself.
                        callback.onInput(input.getText().toString().trim());
                    }
                })
                .setNegativeButton("取消", null)
                .show()
                .setCanceledOnTouchOutside(true);
    }
}
