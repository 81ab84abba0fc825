/*
 * Shows one selected CC user per item, by realName or else userName, for the same CcUserChildItem
 * type that CcUserAdapter defines.
 */
package com.selroria.libco.ui.adapter;

import android.text.TextUtils;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libco.R;

import java.util.List;

/**
 * 已选抄送人横条：每人显示姓名（无姓名时用户名），点击即移除
 */
public class SelectedCcUserAdapter extends h<CcUserAdapter.CcUserChildItem> {

    public SelectedCcUserAdapter(int layoutResId, List<CcUserAdapter.CcUserChildItem> data) {
        super(layoutResId, data);
    }

    @Override
    protected void a(e_2 holder, CcUserAdapter.CcUserChildItem item) {
        // An empty or null realName falls back to userName.
        holder.a(R.id.tv_selected_cc_user_name, TextUtils.isEmpty(item.realName) ? item.userName : item.realName);
    }
}
