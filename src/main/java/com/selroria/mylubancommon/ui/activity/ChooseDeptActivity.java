/*
 * Lists each cached company as a group, with its departments as children, and returns the
 * department the user taps. start opens the screen for a result from an activity or from a
 * fragment. initView loads comps from BranchCache and attaches DeptAdapter and the child-click
 * handler. The adapter and the handler both index into that shared list by group and child
 * position, so the list must not change while the screen is shown.
 */
package com.selroria.mylubancommon.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.CompInfo;

import java.util.List;

/**
 * Picks a department from the cached company list. The chosen CompInfo.CompItem comes back with
 * result code 10 under "ChooseDeptActivity.deptInfo".
 */
public class ChooseDeptActivity extends MyLubanBaseActivity {
    private TopBar topBar;
    private ExpandableListView deptList;
    private List<CompInfo> comps;

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ChooseDeptActivity.class), requestCode);
    }

    public static void start(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), ChooseDeptActivity.class), requestCode);
    }

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_choose_dept);
        topBar = getViewById(R.id.topbar_choose_dept);
        deptList = getViewById(R.id.elv_choose_dept);
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "选择项目部", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        // Read once here; later changes to the cache are not reflected until the screen is opened
        // again.
        comps = BranchCache.getInstance().getCompList();
        deptList.setAdapter(new DeptAdapter());
        // Every group is expanded up front, so departments show without tapping their company.
        for (int i = 0; i < comps.size(); i++) {
            deptList.expandGroup(i);
        }
        deptList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent data = new Intent();
                // The tapped CompItem itself travels in the result intent, which means its type
                // has to be Serializable or Parcelable for putExtra to accept it.
                data.putExtra("ChooseDeptActivity.deptInfo", comps.get(groupPosition).items.get(childPosition));
                // The result code is 10 rather than RESULT_OK. Leaving by back or the top-bar
                // button sets no result, so the caller gets the default cancelled code.
                setResult(10, data);
                finish();
                return true;
            }
        });
    }

    /**
     * Mirrors comps directly: the group count is the company count and each child count is that
     * company's items. Ids are plain positions, which is why hasStableIds is false.
     */
    private class DeptAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return comps.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return comps.get(groupPosition).items.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return comps.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return comps.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return text(convertView, parent, android.R.layout.simple_expandable_list_item_1, comps.get(groupPosition).name);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return text(convertView, parent, android.R.layout.simple_list_item_1, comps.get(groupPosition).items.get(childPosition).name);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Shared by group and child rows. It reuses convertView when one is given, otherwise
         * inflates the framework layout, and writes the name into that layout's text1 TextView.
         */
        private View text(View convertView, ViewGroup parent, int layout, String text) {
            View view = convertView != null ? convertView : getLayoutInflater().inflate(layout, parent, false);
            ((TextView) view.findViewById(android.R.id.text1)).setText(text);
            return view;
        }
    }
}
