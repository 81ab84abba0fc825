/*
 * Shows a list of strings in a rising dialog, reports the tapped row's index and text to a
 * listener, then closes. Callers build it with newInstance, chain setOnItemSelectedListener,
 * setGrouped or setTitleColor, and then call showIn. The list travels through the fragment
 * arguments and is read back in onCreate, before createContentView builds the ListView. The inner
 * ItemAdapter reads the enclosing dialog's grouped and titleColor fields each time it binds a row,
 * so those setters must run before the rows are drawn.
 */
package com.selroria.mylubancommon.ui.view.treeview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.ui.view.BaseRiseDialog;

import java.io.Serializable;
import java.util.List;

/**
 * 列表选择弹出框 支持点击返回选中的Item文本与索引
 */
public class BaseListRiseDialog extends BaseRiseDialog {
    // 数据源
    private List<String> itemNames;
    // 选中条目监听
    private OnItemSelectedListener listener;
    // 列表控件
    private ListView listView;
    // 是否分组显示
    private boolean grouped;
    /**
     * Holds a color resource id, not a color value, since it is passed to
     * ContextCompat.getColorStateList; -1 is the sentinel that leaves the layout's own text color
     * untouched.
     */
    private int titleColor = -1;//-1表示默认原有的颜色

    /**
     * 设置{@link OnItemSelectedListener}
     */
    public BaseListRiseDialog setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 创建{@link BaseListRiseDialog}弹框
     */
    public static BaseListRiseDialog newInstance(List<String> listData) {
        BaseListRiseDialog dialog = new BaseListRiseDialog();

        Bundle args = new Bundle();
        // The cast needs a List type that is Serializable, such as ArrayList, and any other List
        // fails here with ClassCastException; keeping the list in the arguments under
        // "ItemNameList" is what lets onCreate read it back.
        args.putSerializable("ItemNameList", (Serializable) listData);
        dialog.setArguments(args);

        return dialog;
    }

    public BaseListRiseDialog showIn(FragmentActivity activity) {
        // A null activity makes this a no-op that still returns the dialog, so a chain of calls
        // does not break.
        if (null != activity) {
            show(activity.getSupportFragmentManager(), "TextCommentDialog");
        }
        return this;
    }

    /**
     * 显示分组背景
     */
    public BaseListRiseDialog setGrouped() {
        this.grouped = true;
        return this;
    }

    public BaseListRiseDialog setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取数据源
        final Bundle args = getArguments();
        // Without arguments itemNames stays null, and the click handler then reports an empty
        // string as the item text.
        if (args != null) {
            itemNames = (List<String>) args.getSerializable("ItemNameList");
        }
    }

    /**
     * 显示列表对话框UI
     *
     * @param inflater  {@link LayoutInflater}
     * @param container {@link ViewGroup} view 容器对象
     * @return {@link View}
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.baselistdialog, container, false);
        listView = view.findViewById(R.id.listview);
        setupListView();

        return view;
    }

    @Override
    protected boolean isFullWidth() {
        return false;
    }

    /**
     * 设置列表选项
     */
    private void setupListView() {
        // The adapter gets the current activity from the app's activity stack rather than this
        // fragment's own context.
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        ItemAdapter adapter = new ItemAdapter(activity, R.layout.listitem_baselistdialog, itemNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The text passed is empty when the list is null or shorter than position; the
                // dialog is dismissed after every click, even when no listener is set.
                if (listener != null) {
                    listener.onItemSelected(
                            position, itemNames != null && itemNames.size() > position ? itemNames.get(position) : "");
                }
                dismiss();
            }
        });
    }

    class ItemAdapter extends SimpleAdapter<String> {

        public ItemAdapter(Context context, int layoutId, List<String> beanList) {
            super(context, layoutId, beanList);
        }

        @Override
        protected void convert(AdapterHelper helper, String item) {
            // In grouped mode the background depends on the row's place: with three rows, row 0
            // gets the top drawable, row 1 the middle one and row 2 the bottom one, while a lone
            // row gets the single drawable.
            if (grouped) {//是否分组显示
                if (helper.getPosition() == 0) {
                    //第一项item
                    if (getData().size() == 1) {
                        //只有一项
                        helper.setBackgroundRes(R.id.rlyt_item, com.selroria.mylubancommon.R.drawable.baselistdialog_list_item_single_selector);
                    } else {
                        helper.setBackgroundRes(R.id.rlyt_item, com.selroria.mylubancommon.R.drawable.baselistdialog_list_top_item_selector);
                    }
                } else {
                    if (helper.getPosition() == getData().size() - 1) {
                        helper.setBackgroundRes(R.id.rlyt_item, com.selroria.mylubancommon.R.drawable.baselistdialog_list_bottom_item_selector);
                    } else {
                        helper.setBackgroundRes(R.id.rlyt_item, com.selroria.mylubancommon.R.drawable.baselistdialog_list_item_selector);
                    }
                }
            } else {
                helper.setBackgroundRes(R.id.rlyt_item, com.selroria.mylubancommon.R.drawable.common_list_item_selector);
            }

            // Applied only when a color was set, so -1 keeps the layout default.
            if (BaseListRiseDialog.this.titleColor != -1)
                ((TextView) helper.getView(R.id.tv_title)).setTextColor(ContextCompat.getColorStateList(BaseListRiseDialog.this.getContext(), titleColor));

            helper.setText(R.id.tv_title, item);
            // The divider is hidden only under the last row, so the list never ends with a
            // trailing line.
            helper.setVisible(R.id.divider, helper.getPosition() != getData().size() - 1);
        }
    }

    /**
     * 列表项点击监听
     */
    public interface OnItemSelectedListener {
        /**
         * 列表选中选择项后的处理逻辑
         *
         * @param position 选择索引
         * @param itemName 选择文本名称
         */
        void onItemSelected(int position, String itemName);
    }
}
