package com.selroria.libboss.events;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * An expandable row whose children are ProblemPosInfo items.
 */
public class ProblemMultiInfo extends AbstractExpandableItem<ProblemPosInfo> implements MultiItemEntity {
    public String keyName;
    private int itemType;

    public ProblemMultiInfo(int itemType) {
        this.itemType = itemType;
    }

    public ProblemMultiInfo(int itemType, String keyName) {
        this.itemType = itemType;
        this.keyName = keyName;
    }

    /**
     * Leaves itemType at 0 and keyName null.
     */
    public ProblemMultiInfo() {
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    @Override
    public int getLevel() {
        // Every instance, including subclasses, reports level 1.
        return 1;
    }
}
