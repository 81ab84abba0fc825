/*
 * A list item carrying an item type number and an optional keyName; getItemType returns the number
 * given at construction, 0 for the no-argument form, and getLevel always returns 1.
 */
package com.selroria.libboss.events;

import com.chad.library.a.a.c.a_2;
import com.chad.library.a.a.c.c;

public class ProblemMultiInfo extends a_2<ProblemPosInfo> implements c {
    public String keyName;
    private int itemType;

    public ProblemMultiInfo(int itemType) {
        this.itemType = itemType;
    }

    public ProblemMultiInfo(int itemType, String keyName) {
        this.itemType = itemType;
        this.keyName = keyName;
    }

    public ProblemMultiInfo() {
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    @Override
    public int getLevel() {
        return 1;
    }
}
