/*
 * Base DialogFragment that shows its content in a title-less window pinned to the bottom of the
 * screen, with a transparent background and dismissal on an outside touch. Subclasses provide the
 * view and choose full or partial width through isFullWidth.
 */
package com.selroria.mylubancommon.ui.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.selroria.mylubancommon.R;

/**
 * 提供dialog从底部弹出的一个基类
 */
public abstract class BaseRiseDialog extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only before the dialog is created, hence onCreate; isFullWidth is
        // consulted once, here.
        int dialogStyleId = isFullWidth() ? R.style.FullWidthDialog : R.style.NoFullWidthDialog;
        setStyle(STYLE_NO_TITLE, dialogStyleId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog is non-null only when the fragment is shown as a dialog, so this method relies
        // on being used that way.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        final Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        //设置对话框底部显示
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);

        return createContentView(inflater, container);
    }


    /**
     * 必须重写该方法，用于创建布局文件:不包含数据
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    /**
     * 判断是否铺满屏幕宽度
     */
    protected abstract boolean isFullWidth();
}
