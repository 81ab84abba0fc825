/*
 * Pairs a list of attribute values with a list of checked entries.
 */
package com.selroria.bimview4phone.common;

import com.selroria.mylubancommon.events.MultiCompInfoEvent;

import java.util.List;

public class ItemSelection {
    public List<MultiCompInfoEvent.AttrVal> attrVals;
    public List<CheckedItem> items;
}
