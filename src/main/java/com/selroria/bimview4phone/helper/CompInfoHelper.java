/*
 * Turns component attribute data from events into CompInfoEntity groups for display.
 * buildCompInfoEntities copies the server's attribute groups, then merges custom attribute tags
 * into them through buildCustomInfoMaps and mergeCustomAttrItems, which insert each custom item
 * after the item whose name matches its pv. buildMultiCompInfoEntities builds groups for a
 * multi-component selection and records each attribute node in the shared static map.
 * getAttrMultiNodes exposes that map and markCustomAttrLists later reads it, and each build clears
 * it first. Custom names carry a leading ※ mark, which stripPrefix removes so they can be compared
 * with plain names.
 */
package com.selroria.bimview4phone.helper;

import android.text.TextUtils;

import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.events.CompCustomInfo;
import com.selroria.mylubancommon.events.CompCustomInfoItem;
import com.selroria.mylubancommon.events.CompInfoEntity;
import com.selroria.mylubancommon.events.CompInfoEvent;
import com.selroria.mylubancommon.events.CompInfoItem;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.events.MultiCompInfoEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompInfoHelper {
    /**
     * Keyed by parent tag name concatenated with attribute name; rebuilt by each
     * buildMultiCompInfoEntities call and handed out by getAttrMultiNodes, so readers see only the
     * most recent selection.
     */
    static private Map<String, MultiCompInfoEvent.AttrMultiNode> attrMultiNodes = new HashMap<>();

    /**
     * One entity per attribute group, in server order; a null groupKey becomes an empty string so
     * the key comparisons in mergeCustomAttrItems and indexOfGroupName can call equals on it.
     */
    public static List<CompInfoEntity> buildCompInfoEntities(CompInfoEvent.CompInfoV2 compInfoV2, CompInfoEvent.CompInfoLocalParam compInfoLocalParam){
        List<CompInfoEntity> results = new ArrayList<>();
        for(CompInfoEvent.CompAttrGroupVo compAttrGroupVo : compInfoV2.attrGroups){
            CompInfoEntity compInfo = new CompInfoEntity();
            compInfo.mGroupName = compAttrGroupVo.groupName;
            compInfo.mAZkey = compAttrGroupVo.groupKey != null ? compAttrGroupVo.groupKey : "";
            if(compAttrGroupVo.attrItems != null) {
                for (CompInfoEvent.CompAttrItemVo compAttrItemVo : compAttrGroupVo.attrItems) {
                    CompInfoItem item = new CompInfoItem();
                    item.ik = compAttrItemVo.name;
                    // When the basic-info group's component-name item comes back empty, the
                    // locally known component name fills it; with no local name the value becomes
                    // an empty string.
                    if("基本信息".equals(compAttrGroupVo.groupName) && "构件名称".equals(compAttrItemVo.name) && TextUtils.isEmpty(compAttrItemVo.value) && compInfoLocalParam != null){
                        item.iv = !TextUtils.isEmpty(compInfoLocalParam.compName) ?
                                compInfoLocalParam.compName : "";
                    } else {
                        item.iv = compAttrItemVo.value;
                    }
                    compInfo.mItemList.add(item);
                }
            }
            results.add(compInfo);
        }
        // Custom attributes are skipped in part mode and merged when there are no local
        // parameters; the nested if means both conditions must hold for the merge.
        if (compInfoLocalParam == null || !compInfoLocalParam.isPartMode)
            //添加自定义属性信息
            if (compInfoV2.attr != null && compInfoV2.attr.subList != null)
                mergeCustomAttrItems(compInfoV2.attr.subList, results);
        return results;
    }

    //合并自定义属性
    private static void mergeCustomAttrItems(List<CompInfoEvent.AttrNode1_1> subList, List<CompInfoEntity> results) {
        //第一个循环遍历所有自定义属性标签
        for (Map<String, CompCustomInfo> map: buildCustomInfoMaps(subList)){
            //第二个循环遍历同一个标签里所有组和组下所有数据
            for (Map.Entry<String, CompCustomInfo> entry : map.entrySet()) {
               // Each map holds at most one tag, keyed by its pv. Its group name carries the ※
               // mark, so containsGroupName strips it to match a server group of the same name.
               CompCustomInfo cci = entry.getValue();
                //当已存在自定义属性组，在该组下添加子项
                if (containsGroupName(results, cci.mGroupName)) {
                    //第三个循环遍历所有子项，插入到相关联的标签下
                    for (CompCustomInfoItem child : cci.mItemList) {
                        //添加到属性表头
                        if(child.cpk == null && cci.mAZkey == null) {
                            // Without any target key the item goes into the first group with the
                            // matching name. beforeIndex starts at the last position, so an
                            // unmatched pv appends at the end, and without a break the last item
                            // whose stripped name equals pv wins.
                            CompInfoItem item = new CompInfoItem();
                            item.ik = child.ik;
                            item.iv = child.iv;
                            item.type = child.type;
                            item.docInfo = child.docInfo;
                            int index = indexOfGroupName(results, cci.mGroupName, null);
                            int beforeIndex = results.get(index).mItemList.size() - 1;
                            for (CompInfoItem compInfoItem : results.get(index).mItemList) {
                                if(stripPrefix(compInfoItem.ik).equals(child.pv))
                                    beforeIndex = results.get(index).mItemList.indexOf(compInfoItem);
                            }
                            // Example: a group with 5 items and no match gives beforeIndex 4 and
                            // inserts at 5, the end; a match at index 2 inserts at 3, directly
                            // after it.
                            results.get(index).mItemList.add(beforeIndex + 1, item);
                        }
                        else {
                            CompInfoItem item = new CompInfoItem();
                            item.ik = child.ik;
                            item.iv = child.iv;
                            item.type = child.type;
                            item.docInfo = child.docInfo;
                            // index stays 0, the first group, when no entity carries the chosen
                            // key.
                            int index = 0;
                            for (CompInfoEntity result : results) {
                                // The item's own cpk takes precedence; an empty or null cpk falls
                                // back to the tag's key.
                                String cpk = (child.cpk != null && !child.cpk.equals("")) ? child.cpk : cci.mAZkey;
                                if (result.mAZkey.equals(cpk)) {
                                    index = indexOfGroupName(results, cci.mGroupName, cpk);
                                    break;
                                }
                            }
                            int beforeIndex = results.get(index).mItemList.size() - 1;
                            for (CompInfoItem compInfoItem : results.get(index).mItemList) {
                                // Unlike the keyless branch, the first matching item is used.
                                if (stripPrefix(compInfoItem.ik).equals(child.pv)) {
                                    beforeIndex = results.get(index).mItemList.indexOf(compInfoItem);
                                    break;
                                }
                            }
                            results.get(index).mItemList.add(beforeIndex + 1, item);
                        }
                    }
                }//否则，新建组，插入
                else {
                    // No server group shares the tag's name, so the tag becomes a new group
                    // appended after all existing ones. It keeps its ※-marked name and item order,
                    // and no key or pv positioning applies.
                    CompInfoEntity compInfoEntity = new CompInfoEntity();
                    compInfoEntity.mGroupName = cci.mGroupName;
                    for (CompCustomInfoItem child : cci.mItemList) {
                        CompInfoItem item = new CompInfoItem();
                        item.ik = child.ik;
                        item.iv = child.iv;
                        item.type = child.type;
                        item.docInfo = child.docInfo;
                        compInfoEntity.mItemList.add(item);
                    }
                    results.add(compInfoEntity);
                }
            }
        }
    }

    //将自定义属性列表转换成Map List方便遍历重新排序
    private static List<Map<String, CompCustomInfo>> buildCustomInfoMaps(List<CompInfoEvent.AttrNode1_1> subList) {
        // Tags without a subList produce an empty map, which the merge loop simply passes over.
        List<Map<String, CompCustomInfo>> results = new ArrayList<>();
        for (CompInfoEvent.AttrNode1_1 attrNode1_1 : subList) {
            //每个自定义属性标签对应一个以pv为键的Map
            Map<String, CompCustomInfo> tree = new HashMap<>();
            CompCustomInfo cci = new CompCustomInfo();
            // The ※ mark distinguishes custom groups and items from server ones; stripPrefix
            // removes it for comparisons.
            cci.mGroupName = "※" + attrNode1_1.ik;
            cci.mAZkey = attrNode1_1.cpk;
            if (attrNode1_1.subList != null) {
                //遍历该组下的子属性数据
                for (CompInfoEvent.AttrNode1_1 attrNode1_2 : attrNode1_1.subList) {
                    //不同类型显示的值
                    if (attrNode1_2.it == 1) {
                        // Type 1 items display the attached document's file name instead of iv,
                        // and an empty string when docInfo is null.
                        String value = attrNode1_2.docInfo != null ? FileUtil.getFileName(attrNode1_2.docInfo.filename) : "";
                        cci.mItemList.add(createCompCustomInfoItem("※" + attrNode1_2.ik, value, attrNode1_2.pv, attrNode1_2.cpk, attrNode1_2.it, attrNode1_2.docInfo));
                    } else {
                        cci.mItemList.add(createCompCustomInfoItem("※" + attrNode1_2.ik, attrNode1_2.iv, attrNode1_2.pv, attrNode1_2.cpk, attrNode1_2.it, attrNode1_2.docInfo));
                    }
                }
                tree.put(attrNode1_1.pv, cci);
            }
            results.add(tree);
        }
        return results;
    }

    private static CompInfoItem createCompInfoItem(String ik, String iv, String pv, int type, GetProjDocEvent.DocInfo docInfo) {
        CompInfoItem item = new CompInfoItem();
        item.ik = ik;
        item.iv = iv;
        item.pv = pv;
        item.type = type;
        item.docInfo = docInfo;
        return item;
    }

    private static CompCustomInfoItem createCompCustomInfoItem(String ik, String iv, String pv, String cpk, int type, GetProjDocEvent.DocInfo docInfo) {
        CompCustomInfoItem item = new CompCustomInfoItem();
        item.ik = ik;
        item.iv = iv;
        item.pv = pv;
        item.cpk = cpk;
        item.type = type;
        item.docInfo = docInfo;
        return item;
    }
    public static List<CompInfoEntity> buildMultiCompInfoEntities(MultiCompInfoEvent.AttrMultiNode attrMultiNode){
        // Cleared first so the shared map holds only nodes from this selection.
        attrMultiNodes.clear();
        List<CompInfoEntity> results = new ArrayList<>();
        // A null node or an empty child list yields an empty list and leaves the map empty.
        if(attrMultiNode == null || (attrMultiNode.subList == null || attrMultiNode.subList.isEmpty()))
            return results;
        for(MultiCompInfoEvent.AttrMultiNode child : attrMultiNode.subList){
            CompInfoEntity compInfoEntity = new CompInfoEntity();
            compInfoEntity.mGroupName = "※" + child.ik;
            if(child.subList != null) {
                for (MultiCompInfoEvent.AttrMultiNode attrMultiNode1 : child.subList) {
                    // A node with several values adds a single '*多种*' row on the first pass and
                    // then breaks out; a single value produces one row carrying that value.
                    for (int k = 0; k < attrMultiNode1.ivs.size(); k++) {
                        attrMultiNodes.put(child.ik + attrMultiNode1.ik, attrMultiNode1);
                        if (attrMultiNode1.ivs.size() > 1) {
                            for (MultiCompInfoEvent.AttrVal val : attrMultiNode1.ivs) {
                                // Because of the break below, only the first value's type is
                                // checked: type 2 keeps type 2 on the row, and any other type
                                // becomes 0.
                                if (val.it == 2) {
                                    compInfoEntity.mItemList.add(createCompInfoItem("※" + attrMultiNode1.ik, "*多种*", "", val.it, attrMultiNode1.ivs.get(k).docInfo));
                                } else {
                                    compInfoEntity.mItemList.add(createCompInfoItem("※" + attrMultiNode1.ik, "*多种*", "",0, attrMultiNode1.ivs.get(k).docInfo));
                                }
                                break;
                            }
                            break;
                        } else {
                            // A type 1 value displays its document's file name, or an empty string
                            // when docInfo is null.
                            if (attrMultiNode1.ivs.get(k).it == 1) {
                                GetProjDocEvent.DocInfo docInfo = attrMultiNode1.ivs.get(k).docInfo;
                                String value = docInfo != null ? FileUtil.getFileName(docInfo.filename) : "";
                                compInfoEntity.mItemList.add(createCompInfoItem("※" + attrMultiNode1.ik, value, "", attrMultiNode1.ivs.get(k).it, attrMultiNode1.ivs.get(k).docInfo));
                            } else {
                                compInfoEntity.mItemList.add(createCompInfoItem("※" + attrMultiNode1.ik, attrMultiNode1.ivs.get(k).iv, "", attrMultiNode1.ivs.get(k).it, attrMultiNode1.ivs.get(k).docInfo));
                            }
                        }
                    }
                }
            }
            // Tags whose children produced no rows are dropped, so empty groups never reach the
            // display.
            if(!compInfoEntity.mItemList.isEmpty()) {
                results.add(compInfoEntity);
            }
        }
        return results;
    }


    /**
     * Compares the stripped name with entity names exactly as stored.
     */
    private static boolean containsGroupName(List<CompInfoEntity> results, String groupName){
        boolean re = false;
        for (CompInfoEntity compInfoEntity : results) {
            if(stripPrefix(groupName).equals(compInfoEntity.mGroupName)){
                re = true;
                break;
            }
        }
        return re;
    }

    //去除自定义属性名称左边的※,便于比较
    public static String stripPrefix(String name){
        // Returns the text after the first ※ and before any second one: "※Size" gives "Size", and
        // "A※B※C" gives "B".
        if(name.contains("※")){
            return name.split("※")[1];
        } else
            return name;
    }

    private static int indexOfGroupName(List<CompInfoEntity> results, String groupName,
                                        String AZkey){
        int index = -1;
        // With a key, both the key and the stripped name must match; without one, the first name
        // match wins. Returns -1 when nothing matches.
        if(AZkey != null){
            for (CompInfoEntity compInfoEntity : results) {
                if(compInfoEntity.mAZkey.equals(AZkey) && stripPrefix(groupName).equals(compInfoEntity.mGroupName)){
                    index = results.indexOf(compInfoEntity);
                    break;
                }
            }
        } else {
            for (CompInfoEntity compInfoEntity : results) {
                if(stripPrefix(groupName).equals(compInfoEntity.mGroupName)) {
                    index = results.indexOf(compInfoEntity);
                    break;
                }
            }
        }
        return index;
    }

    /**
     * 返回保存的属性多值数据
     */
    public static Map<String, MultiCompInfoEvent.AttrMultiNode> getAttrMultiNodes(){
        return attrMultiNodes;
    }

    /**
     * 标记具有自定义属性列表的属性项
     */
    public static void markCustomAttrLists(List<CompInfoEvent.BVAttrTmplInfo> subAttrInfos, List<CompInfoEntity> providerDataList, Map<String, MultiCompInfoEvent.AttrMultiNode> attrMultiNodes){
        // Does nothing unless all three inputs are non-null; flags are only ever set to true,
        // never cleared.
        if(subAttrInfos != null && providerDataList != null && attrMultiNodes != null){
            for (CompInfoEvent.BVAttrTmplInfo bvAttrTmplInfo : subAttrInfos) {
                for (CompInfoEntity compInfoEntity : providerDataList) {
                    // First pass: flags items whose ※-marked name appears among the template's
                    // sub-attributes for the group with the same stripped name.
                    if (bvAttrTmplInfo.attrGroupName.equals(CompInfoHelper.stripPrefix(compInfoEntity.mGroupName))) {
                        if (bvAttrTmplInfo.subAttrInfos != null) {
                            for (CompInfoEvent.BVSubAttrTemplateInfo bvSubAttrTemplateInfo : bvAttrTmplInfo.subAttrInfos) {
                                for (CompInfoItem compInfoItem : compInfoEntity.mItemList) {
                                    if (("※" + bvSubAttrTemplateInfo.attrName).equals(compInfoItem.ik)) {
                                        compInfoItem.hasCustomAttrList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for(Map.Entry<String, MultiCompInfoEvent.AttrMultiNode> entry : attrMultiNodes.entrySet()) {
                for(CompInfoEntity compInfoEntity : providerDataList) {
                    // Second pass: the key was built as tag name plus attribute name, so stripping
                    // the group's ※ and appending the node's name rebuilds it. For group "※Tag"
                    // and node "Width", both sides are "TagWidth".
                    if(entry.getKey().equals(CompInfoHelper.stripPrefix(compInfoEntity.mGroupName + entry.getValue().ik))){
                        // Only multi-valued nodes are flagged, and type 2 items are left out.
                        if(entry.getValue().ivs.size() > 1){
                            for(CompInfoItem compInfoItem : compInfoEntity.mItemList) {
                                if(compInfoItem.ik.equals("※" + entry.getValue().ik)){
                                    if(compInfoItem.type != 2)
                                        compInfoItem.hasCustomAttrList = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
