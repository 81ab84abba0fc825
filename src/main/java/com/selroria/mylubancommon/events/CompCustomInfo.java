/*
 * Holds one named group of component info items together with a key string.
 */
package com.selroria.mylubancommon.events;

import java.util.ArrayList;
import java.util.List;

public class CompCustomInfo {
    public String mGroupName = "";
    // 组名; 如所有分类
    public List<CompCustomInfoItem> mItemList = new ArrayList<>();
    // 键值对列表; 如Form_建筑材料_涂料：淋水涂喷涂/B01M，文档信息，所有图纸
    public String mAZkey;

    public CompCustomInfo() {
    }

    /**
     * The list reference is stored as passed, not copied, so the caller and this object share it,
     * and a null argument replaces the default empty list.
     */
    public CompCustomInfo(String groupName, List<CompCustomInfoItem> itemList,
                          String zKey) {
        mGroupName = groupName;
        mItemList = itemList;
        mAZkey = zKey;
    }
}
