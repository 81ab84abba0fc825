// Stand-in for com.chad.library (RecyclerView adapter helper): an item that expands into sub items, under its shrunk name.
package com.chad.library.a.a.c;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2<T> {
    private boolean expanded;
    private List<T> subItems;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<T> getSubItems() {
        return subItems;
    }

    public void setSubItems(List<T> subItems) {
        this.subItems = subItems;
    }

    public boolean hasSubItem() {
        return subItems != null && !subItems.isEmpty();
    }

    public void addSubItem(T item) {
        if (subItems == null) subItems = new ArrayList<>();
        subItems.add(item);
    }

    /** Depth of the item in the tree, 0 at the top. */
    public abstract int getLevel();
}
