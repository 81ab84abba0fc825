/*
 * Builds the attribute filter inside the given container: a title row for each attribute group,
 * then one check box per attribute, plus one box for blank attributes. The constructor takes the
 * last confirmed state (the unchecked attribute ids and the blank flag) from the incoming data,
 * then calls onClosed to set the boxes from it. Confirm copies the boxes into that state and
 * reports it. Cancel puts the boxes back from that state and reports it again with revert set to
 * true.
 */
package com.selroria.bimview4phone.ui.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.mylubancommon.events.CompInfoEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribute filter of the component information drawer: one check box per Revit attribute
 * (grouped), and whether blank attributes show. Confirm reports the unchecked attribute ids;
 * cancel, or closing the drawer, puts the boxes back as last confirmed.
 */
public class FilterControlView {
    public interface Listener {
        /**
         * unFilterSwitch is true when any attribute is unchecked or blank attributes are hidden.
         * selectedAttrList holds the unchecked ids as a fresh list, so changing it does not touch
         * the kept state. revert is true for cancel and false for confirm.
         */
        void onFilterConfirm(boolean unFilterSwitch, List<String> selectedAttrList, boolean withoutAttr, boolean revert);
    }

    /**
     * attrBoxes and attrIds are parallel lists: the constructor only appends to them together, so
     * the box at index i belongs to the id at index i.
     */
    private final List<CheckBox> attrBoxes = new ArrayList<>();
    private final List<String> attrIds = new ArrayList<>();
    private final CheckBox blankBox;
    /**
     * Ids unchecked at the last confirm, or the noSelectIds given at start. onClosed checks every
     * box whose id is not in this list.
     */
    private final List<String> confirmedUnchecked = new ArrayList<>();
    /**
     * Whether blank attributes show, as last confirmed.
     */
    private boolean confirmedBlank;
    private Listener listener;

    public FilterControlView(Activity activity, RelativeLayout container, CompInfoEvent.RevitUserAttrRemote attr) {
        View root = LayoutInflater.from(activity).inflate(R.layout.view_attr_filter, container, false);
        container.addView(root);
        LinearLayout items = (LinearLayout) root.findViewById(R.id.llyt_attr_filter_items);
        blankBox = (CheckBox) root.findViewById(R.id.cb_attr_show_blank);
        if (attr != null) {
            if (attr.noSelectIds != null) confirmedUnchecked.addAll(attr.noSelectIds);
            // A null showBlank counts as showing blanks, so a filter with no saved state hides
            // nothing.
            confirmedBlank = attr.showBlank == null || attr.showBlank;
            if (attr.attrList != null) {
                for (CompInfoEvent.RevitGroupAttrInfo group : attr.attrList) {
                    TextView title = new TextView(activity);
                    title.setText(group.attrTypeName);
                    items.addView(title);
                    // A group with no attribute list still gets its title row.
                    if (group.revitAttrs == null) continue;
                    for (CompInfoEvent.RevitAttr revitAttr : group.revitAttrs) {
                        CheckBox box = new CheckBox(activity);
                        box.setText(revitAttr.name);
                        items.addView(box);
                        attrBoxes.add(box);
                        attrIds.add(revitAttr.id);
                    }
                }
            }
        }
        // Sets the boxes from the confirmed state. An id in noSelectIds that has no matching box
        // stays in confirmedUnchecked and is still reported until the first confirm.
        onClosed();
        root.findViewById(R.id.tv_attr_filter_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is rebuilt only from the boxes, so ids from noSelectIds that have no
                // box are dropped here.
                confirmedUnchecked.clear();
                for (int i = 0; i < attrBoxes.size(); i++) {
                    if (!attrBoxes.get(i).isChecked()) confirmedUnchecked.add(attrIds.get(i));
                }
                confirmedBlank = blankBox.isChecked();
                if (listener != null) {
                    // If every box is checked, including the blank box, the switch is false. One
                    // unchecked attribute, or an unchecked blank box, makes it true.
                    listener.onFilterConfirm(!confirmedUnchecked.isEmpty() || !confirmedBlank,
                            new ArrayList<>(confirmedUnchecked), confirmedBlank, false);
                }
            }
        });
        root.findViewById(R.id.tv_attr_filter_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes any edits that were not confirmed before the kept state is reported.
                onClosed();
                if (listener != null) {
                    listener.onFilterConfirm(!confirmedUnchecked.isEmpty() || !confirmedBlank,
                            new ArrayList<>(confirmedUnchecked), confirmedBlank, true);
                }
            }
        });
    }

    public void setOnFilterListener(Listener listener) {
        this.listener = listener;
    }

    /** Puts the boxes back as last confirmed. */
    public void onClosed() {
        // contains scans the list, so the cost is the number of boxes times the number of
        // unchecked ids.
        for (int i = 0; i < attrBoxes.size(); i++) {
            attrBoxes.get(i).setChecked(!confirmedUnchecked.contains(attrIds.get(i)));
        }
        blankBox.setChecked(confirmedBlank);
    }
}
