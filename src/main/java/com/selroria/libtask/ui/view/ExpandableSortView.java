/*
 * Handles child clicks in a sort panel, where each group keeps a current sort in selectedOption.
 * Clicking an option whose selected flag is set goes to toggleChildren. Clicking the group's
 * current sort again flips it to its partner label and code. Clicking any other option makes it
 * the current sort. Both data-changing paths end with notifyDataSetChanged so the list redraws.
 */
package com.selroria.libtask.ui.view;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.ui.view.FilterPanel;

public class ExpandableSortView extends FilterPanel {
    public ExpandableSortView(Context context, RelativeLayout rootView, ModuleType moduleType){
        super(context, rootView, moduleType);
    }

    @Override
    protected void bindChildClickListener() {
        filterListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
                // The option's own selected flag is checked first, so only unselected options
                // reach the sort-code logic below.
                if(filteredGroups.get(groupPos).options.get(childPos).selected == true){
                    toggleChildren(groupPos, childPos);
                } else{
                    Pair pair;
                    // The label, the Pair's second element, identifies the sort both in the
                    // comparison with selectedOption and in the switch cases.
                    String sortType = filteredGroups.get(groupPos).options.get(childPos).itemPair.second;
                    // The clicked option is the group's current sort, so it is replaced by its
                    // opposite-direction pair. Code and label change together, and the option and
                    // selectedOption end up sharing the same new Pair.
                    if(sortType.equals(filteredGroups.get(groupPos).selectedOption.itemPair.second)) {
                        // Example: when the current label matches the first case, both Pairs
                        // become code "1004" with the second case's label. A further click then
                        // matches the second case and restores code "1003" with the first label. A
                        // label outside the four cases changes neither Pair, but the adapter is
                        // still notified.
                        switch (sortType){
                            case "按创建时间升序↑":
                                pair = new Pair<String, String>("1004", "按创建时间降序↓");
                                filteredGroups.get(groupPos).selectedOption.itemPair = pair;
                                filteredGroups.get(groupPos).options.get(childPos).itemPair = pair;
                                break;
                            case "按创建时间降序↓":
                                pair = new Pair<String, String>("1003", "按创建时间升序↑");
                                filteredGroups.get(groupPos).selectedOption.itemPair = pair;
                                filteredGroups.get(groupPos).options.get(childPos).itemPair = pair;
                                break;
                            case "按优先级升序↑":
                                pair = new Pair<String, String>("1002", "按优先级降序↓");
                                filteredGroups.get(groupPos).selectedOption.itemPair = pair;
                                filteredGroups.get(groupPos).options.get(childPos).itemPair = pair;
                                break;
                            case "按优先级降序↓":
                                pair = new Pair<String, String>("1001", "按优先级升序↑");
                                filteredGroups.get(groupPos).selectedOption.itemPair = pair;
                                filteredGroups.get(groupPos).options.get(childPos).itemPair = pair;
                                break;
                        }
                        filterAdapter.notifyDataSetChanged();
                    } else{
                        // selectedOption is replaced by what copyItem returns for the clicked
                        // option. A later click on this option then takes the flip branch, because
                        // its label now matches selectedOption's label.
                        filteredGroups.get(groupPos).selectedOption = copyItem(filteredGroups.get(groupPos).options.get(childPos));
                        filterAdapter.notifyDataSetChanged();
                    }
                }
                // Returning false tells ExpandableListView that the click was not consumed here.
                return false;
            }
        });
    }
}
