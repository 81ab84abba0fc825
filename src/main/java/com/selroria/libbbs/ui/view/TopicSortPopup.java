/*
 * Adds a sort panel behaviour to FilterPanel's expandable list. Clicking an expandable child opens
 * its next level. Clicking a plain child selects it. Clicking the sort option that is already
 * selected in the first group flips it between ascending and descending by swapping its label
 * pair.
 */
package com.selroria.libbbs.ui.view;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.ui.view.FilterPanel;

/**
 * 排序筛选面板，再次点击已选中的排序项时切换升降序
 */
public class TopicSortPopup extends FilterPanel {

    public TopicSortPopup(Context context, RelativeLayout itemLayout, ModuleType module) {
        super(context, itemLayout, module);
    }

    @Override
    protected void bindChildClickListener() {
        //控制子选项的状态切换
        filterListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() { //子项目的点击监听
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) { //groupPosition代表父项目的位置, childPosition代表子项目的位置
                // Expandable children only open their next level and never change the selection.
                if (filteredGroups.get(groupPosition).options.get(childPosition).expandable) {  //子项目中的expandable这一属性，判断该子项目能否展开
                    toggleChildren(groupPosition, childPosition); //二级下级
                } else { //不可展开
                    //判断是否是已经选中该项，如果选中项相同，则取反

                    String lastChild = filteredGroups.get(groupPosition).options.get(childPosition).itemPair.second;
                    // The second values of the clicked option and the group's current selection
                    // are compared to detect a repeat click.
                    String lastSelected = filteredGroups.get(groupPosition).selectedOption.itemPair.second;

                    //FIXME 这样判断不通用
                    if(groupPosition == 0 && lastChild.equals(lastSelected)) {
                        switch (lastChild) {
                            case "按创建时间升序↑":
                                Pair<String, String> pair = new Pair<>("按创建时间降序↓", "按创建时间降序↓");
                                // Both the selection and the list option get the same new pair, so
                                // the next click matches again and flips back.
                                filteredGroups.get(groupPosition).selectedOption.itemPair = pair;
                                filteredGroups.get(groupPosition).options.get(childPosition).itemPair = pair;
                                break;
                            case "按创建时间降序↓":
                                pair = new Pair<>("按创建时间升序↑", "按创建时间升序↑");
                                filteredGroups.get(groupPosition).selectedOption.itemPair = pair;
                                filteredGroups.get(groupPosition).options.get(childPosition).itemPair = pair;
                                break;
                            case "按回复数量升序↑":
                                pair = new Pair<>("按回复数量降序↓", "按回复数量降序↓");
                                filteredGroups.get(groupPosition).selectedOption.itemPair = pair;
                                filteredGroups.get(groupPosition).options.get(childPosition).itemPair = pair;
                                break;
                            case "按回复数量降序↓":
                                pair = new Pair<>("按回复数量升序↑", "按回复数量升序↑");
                                filteredGroups.get(groupPosition).selectedOption.itemPair = pair;
                                filteredGroups.get(groupPosition).options.get(childPosition).itemPair = pair;
                                break;
                        }
                        // A label outside the four cases leaves both pairs unchanged, but the list
                        // still refreshes.
                        filterAdapter.notifyDataSetChanged();
                    }else {
                        // The selection gets copyItem of the option rather than the option object
                        // itself, so later label swaps write to each separately.
                        filteredGroups.get(groupPosition).selectedOption = copyItem(filteredGroups.get(groupPosition).options.get(childPosition)); //点击之后即可设置筛选组头的选项名称
                        filterAdapter.notifyDataSetChanged();
                        //点击完毕之后关闭二级父菜单
                        if(groupPosition != 0) {
                            filterListView.collapseGroup(groupPosition);
                        }
                    }
                }
                // Returning false means the click is not marked as consumed.
                return false;
            }
        });
    }
}
