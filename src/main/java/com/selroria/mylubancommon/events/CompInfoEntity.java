/*
 * Serializable group of component info items under a group name and a key.
 */
package com.selroria.mylubancommon.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CompInfoEntity implements Serializable {
    public String mGroupName = ""; // 组名; 如所有分类
    public List<CompInfoItem> mItemList = new ArrayList<>();
    public String mAZkey = ""; // 键值对列表; 如Form_建筑材料_涂料：淋水涂喷涂/B01M，文档信息，所有图纸

    public CompInfoEntity() {
    }

    /**
     * Stores the given list reference directly, so changes made through the caller's list show up
     * here, and a null argument replaces the empty default.
     */
    public CompInfoEntity(String groupName, List<CompInfoItem> itemList,
                          String zKey) {
        mGroupName = groupName;
        mItemList = itemList;
        mAZkey = zKey;
    }
}
