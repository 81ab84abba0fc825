/*
 * Shows an editable list of friend fields in a vertical RecyclerView backed by EditFriendAdapter.
 * setFriendParam builds the label list, dropping the pass label when the friend has no username,
 * and hands the adapter a copy of the given parameters; getEditparam reads the edited values back
 * from the adapter.
 */
package com.selroria.libfriend.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.selroria.libfriend.R;
import com.selroria.libfriend.jobparam.EditFriendEvent.EditFriendParam;
import com.selroria.libfriend.ui.adapter.EditFriendAdapter;

import java.util.ArrayList;
import java.util.List;

public class EditFriendRV extends RecyclerView {
    /**
     * Row labels in display order; setFriendParam compares against the entry at index 2, so
     * reordering this array changes which label is conditional.
     */
    private static final String[] labels = new String[]{"姓名", "备注名", "通行证", "手机号", "职位", "邮箱", "单位", "单位地址"};
    private EditFriendAdapter adapter;

    public EditFriendRV(Context context) {
        super(context);
        initView();
    }

    public EditFriendRV(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EditFriendRV(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Every constructor ends here, so the adapter exists before setFriendParam or getEditparam can
     * use it.
     */
    private void initView() {
        adapter = new EditFriendAdapter(R.layout.listitem_edit_friend, new ArrayList<>());
        setLayoutManager(new LinearLayoutManager(getContext()));
        setAdapter(adapter);

    }

    public void setFriendParam(EditFriendParam param){
        List<String> labelList = new ArrayList<>();
        for (String label : labels) {
            // the pass label is only shown when the friend has a username
            if (param.friendUsername != null || !label.equals(labels[2]))
                labelList.add(label);
        }
        adapter.setData(labelList, copyParam(param));
    }

    /**
     * Copies field by field so the adapter never holds the caller's object. Any field of
     * EditFriendParam not assigned here keeps its default value in the copy.
     */
    private EditFriendParam copyParam(EditFriendParam param){
        EditFriendParam copy = new EditFriendParam();
        copy.friendId = param.friendId;
        copy.addFrom = param.addFrom;
        copy.company = param.company;
        copy.companyAddress = param.companyAddress;
        copy.email = param.email;
        copy.friendName = param.friendName;
        copy.friendUsername = param.friendUsername;
        copy.mobile = param.mobile;
        copy.post = param.post;
        copy.nickName = param.nickName;
        return copy;
    }

    public EditFriendParam getEditparam(){
        return adapter.getEditParam();
    }
}
