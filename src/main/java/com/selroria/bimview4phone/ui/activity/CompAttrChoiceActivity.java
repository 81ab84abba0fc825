/*
 * Lists the attribute names passed in a CompAttrsHolder and shows a check mark on the ones flagged
 * checked. Tapping a row returns that row's name and index with result code 1 and closes the
 * screen.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.common.CheckedItem;
import com.selroria.bimview4phone.helper.CompInfoHelper;
import com.selroria.bimview4phone.ui.fragment.CompInfoFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 构件属性选择
 */
public class CompAttrChoiceActivity extends MyLubanBaseActivity {

    //数据源
    private List<CheckedItem> compAttrs;

    //标题
    private String titleName;

    //UI组件
    private TopBar topBar;
    private ListView attrListView;

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_comp_attr_choice);

        // The list is created before the extras are read, so a missing holder or missing attrs
        // leaves an empty list instead of null.
        compAttrs = new ArrayList<>();
        titleName = getIntent().getStringExtra("CompAttrChoiceActivity.titleName");

        CompInfoFragment.CompAttrsHolder hodler = (CompInfoFragment.CompAttrsHolder) getIntent().getSerializableExtra("CompAttrChoiceActivity.compAttrs");
        if (hodler != null && hodler.attrs != null) {
            compAttrs.addAll(hodler.attrs);
        }

        attrListView = (ListView) getViewById(R.id.lv_comp_attr);
        topBar = (TopBar) getViewById(R.id.topbar_comp_attr_choice);
    }

    @Override
    protected void initView() {

        // The title is the passed name after CompInfoHelper.stripPrefix.
        topBar.init(R.drawable.topbar_back_selector, -1, -1,
                CompInfoHelper.stripPrefix(titleName), R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        attrListView.setAdapter(new SimpleAdapter<CheckedItem>(this, R.layout.listitem_comp_attr_choice, compAttrs) {

            @Override
            protected void convert(AdapterHelper helper, CheckedItem item) {

                // The check mark is visible only for items whose checked flag is set.
                helper.setText(R.id.tv_comp_attr_choice, item.name)
                        .setVisible(R.id.iv_comp_attr_choice, item.checked);

            }
        });

        attrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Intent intent = new Intent();
                // This is a plain ListView with no header, so the click index maps directly into
                // compAttrs.
                intent.putExtra("CompAttrChoiceActivity.compAttrItem", compAttrs.get(i).name);
                intent.putExtra("CompAttrChoiceActivity.compAttrPos", i);
                setResult(1, intent);
                finish();
            }
        });
    }
}
