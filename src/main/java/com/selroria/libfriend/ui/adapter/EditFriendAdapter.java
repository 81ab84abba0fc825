/*
 * Shows one row per label with the matching EditFriendParam field in an EditText, and writes each
 * edit straight back into that same param object. get and set map the Chinese labels to fields.
 * Each bound EditText keeps its current TextWatcher in its tag, so the next bind of that view can
 * remove the old watcher before adding a new one. setData must run before any row is bound,
 * because get and set dereference param.
 */
package com.selroria.libfriend.ui.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libfriend.R;
import com.selroria.libfriend.jobparam.EditFriendEvent;

import java.util.List;

/**
 * One row per label with the field's value in an edit box; typing writes into the param. The pass
 * account (通行证) is shown but cannot be changed.
 */
public class EditFriendAdapter extends h<String> {
    /**
     * Edited in place and returned as-is by getEditParam, so the caller's object holds every edit;
     * it is null until setData.
     */
    private EditFriendEvent.EditFriendParam param;

    public EditFriendAdapter(int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    /**
     * param is stored before a(labels) so rows bound from the new labels read the new param.
     */
    public void setData(List<String> labels, EditFriendEvent.EditFriendParam param) {
        this.param = param;
        a(labels);
    }

    public EditFriendEvent.EditFriendParam getEditParam() {
        return param;
    }

    @Override
    protected void a(e_2 holder, final String label) {
        holder.a(R.id.tv_label, label);
        EditText value = holder.a(R.id.et_value);
        // A recycled row still carries the watcher of the label it showed before.
        if (value.getTag() instanceof TextWatcher) {
            value.removeTextChangedListener((TextWatcher) value.getTag());
        }
        // The text is set after the old watcher is removed and before the new one is added, so
        // loading a value never calls set() for this or any earlier label.
        value.setText(get(label));
        // The row is disabled for "通行证", and set() has no case for it either, so friendUsername is
        // never changed here.
        value.setEnabled(!label.equals("通行证"));
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                set(label, s.toString());
            }
        };
        value.addTextChangedListener(watcher);
        // The tag is what the next bind checks to remove this watcher.
        value.setTag(watcher);
    }

    /**
     * Any label not listed, including "单位地址", falls to the default and reads companyAddress.
     */
    private String get(String label) {
        switch (label) {
            case "姓名": return param.friendName;
            case "备注名": return param.nickName;
            case "通行证": return param.friendUsername;
            case "手机号": return param.mobile;
            case "职位": return param.post;
            case "邮箱": return param.email;
            case "单位": return param.company;
            default: return param.companyAddress;
        }
    }

    /**
     * Labels with no case, such as "通行证" or an unknown label, are ignored and leave param
     * unchanged.
     */
    private void set(String label, String value) {
        switch (label) {
            case "姓名": param.friendName = value; break;
            case "备注名": param.nickName = value; break;
            case "手机号": param.mobile = value; break;
            case "职位": param.post = value; break;
            case "邮箱": param.email = value; break;
            case "单位": param.company = value; break;
            case "单位地址": param.companyAddress = value; break;
        }
    }
}
