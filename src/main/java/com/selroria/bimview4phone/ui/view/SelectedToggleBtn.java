package com.selroria.bimview4phone.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A toggle that asks for confirmation before it is switched to one given state (e.g. switching a
 * reminder off).
 */
public class SelectedToggleBtn extends ToggleButton {
    private boolean confirmState;
    private String confirmTitle;
    private String confirmMessage;

    public SelectedToggleBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Switching to checkedState asks first with this title and message. */
    public void setConfirmDialog(boolean checkedState, String title, String message) {
        confirmState = checkedState;
        confirmTitle = title;
        confirmMessage = message;
    }

    @Override
    public void toggle() {
        if (confirmTitle == null || isChecked() == confirmState) {
            super.toggle();
            return;
        }
        new AlertDialog.Builder(getContext()).setTitle(confirmTitle).setMessage(confirmMessage)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SelectedToggleBtn.super.toggle();
                    }
                })
                .setNegativeButton("取消", null).show();
    }
}
