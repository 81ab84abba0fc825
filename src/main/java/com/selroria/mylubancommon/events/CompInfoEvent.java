/*
 * Defines the request and response shapes for fetching and configuring component details.
 * CompInfoEvent itself and the result classes extend RestInvoker.RestStatus and return lists of
 * CompInfoEntity groups plus attribute templates. The parameter classes carry project, handle,
 * class and floor identifiers. The remaining nested types describe the detail payload: recursive
 * attribute nodes, Revit attribute groups, quantity trees and grouped attribute items.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CompInfoEvent extends RestInvoker.RestStatus {
    public String uuid;
    public List<CompInfoEntity> result;//构建详情
    /**
     * Each template groups attribute names with their possible values through
     * BVSubAttrTemplateInfo.
     */
    public List<BVAttrTmplInfo> attrTmplList; // BIMVideo属性模板，z 开头的key

    public static class BVSubAttrTemplateInfo {
        /*
           "attr_values": [ //属性值数组
               string
           ],
           "attrName": string //属性名称
        */
        public String attrName;
        public List<String> attrValues;

    }

    public static class BVAttrTmplInfo {
        /*
           "attr_group_name" string //属性组名称
           "sub_attr_infos": [ //子属性数组
               BIMVideo attr template info
           ]
         */
        public String attrGroupName;
        public List<BVSubAttrTemplateInfo> subAttrInfos;

    }


    /**
     * Wraps the settings object for a save request; SaveAttrRemoteResult adds no fields of its
     * own.
     */
    public static class SaveAttrRemoteArg {
        public RevitUserAttrSettingParam param;
    }

    public static class SaveAttrRemoteResult extends RestInvoker.RestStatus {

    }

    /***
     * Revit Attr
     */
    public static class RevitAttrInfo {
        public String name;
        public String value;
    }

    public static class RevitAttrGroupInfo {
        public String groupName;
        public List<RevitAttrInfo> attrList;
    }

    /**
     * One named attribute type with its selectable Revit attributes, each with an id and a name.
     */
    public static class RevitGroupAttrInfo {
        public String attrTypeName;

        public List<RevitAttr> revitAttrs;
    }

    public static class RevitUserAttrRemote {
        public Boolean showBlank;

        /**
         * 没选中的id值
         */
        public List<String> noSelectIds;

        public List<RevitGroupAttrInfo> attrList;

        public Boolean isUserSetAttr;
    }

    public static class RevitAttr {
        public String id;

        public String name;

    }

    public static class GetAttrRemoteResult extends RestInvoker.RestStatus {
        public RevitUserAttrRemote attrRemote;
    }

    public static class RevitUserAttrSettingParam {
        public Boolean showBlank;//是否使用空白节点
        public List<String> ids;//选择Id
        /**
         * Per its own note, -1 here stands for the user's preference setting rather than a single
         * project.
         */
        public Integer ppid; //项目Id 用户首选项 参数-1
        public String projtype;//项目分类
    }

    /**
     * 项目ID
     */
    public static class GetAttrRemoteArg {
        public Integer ppid; //项目id
        public String projtype; //项目分类
    }

    public static class QuantitiesInfo {
        /**
         * Self-referencing, so quantities can nest to any depth; the leaf fields hold code, unit,
         * amount and name.
         */
        public List<QuantitiesInfo> quantitiesInfos;
        public String itemType;
        public String projCode;
        public String projUnit;
        public double quantities;
        public String projName;
    }

    public static class TuyuanAttrInfo {
        public String attrInfo;
        public String compName;
        public String floor;
        public String posinfo;
        public String compdimInfo;
    }

    public static class QuantitiesAZInfo {
        /**
         * Same recursive shape as QuantitiesInfo, with two extra string fields, tydatakey and
         * attrname.
         */
        public List<QuantitiesAZInfo> quantitiesInfos;
        public String itemType;
        public String projCode;
        public String projUnit;
        public double quantities;
        public String projName;
        public String tydatakey;
        public String attrname;
    }

    public static class AZTuyuanAttrInfo {
        public String attrInfo;
        public String compName;
        public String posinfo;
        public String sysCode;
        public String tydatakey;
        public String compdimInfo;
    }

    public static class AttrNode1_1 {
        public String ik = ""; // 属性名称
        public String iv = ""; // 属性值
        /**
         * Defaults to 0, whereas CompInfoItem.type defaults to -1.
         */
        public int it = 0; // 属性类型: 0; 如果文档有相关被引用的话
        public String pv; // 展示值
        public GetProjDocEvent.DocInfo docInfo; // 文档信息
        public String cpk; // 如果有下载跳转的信息
        /**
         * Children of the same type make this a tree of attribute nodes; pv, docInfo, cpk and
         * subList start null.
         */
        public List<AttrNode1_1> subList; // (节点下的上一级连接的部件)
    }

    /**
     * Gathers every detail variant (attribute tree, arrays of Revit and quantity info, aliases,
     * product id and templates) in one object, using arrays for the grouped data.
     */
    public static class CompDetailInfo1_1 {

        public AttrNode1_1 attr;
        public AZTuyuanAttrInfo[] azAttrInfos;
        public RevitAttrGroupInfo[] revitGroupInfo;
        public RevitAttrGroupInfo[] revitBaseGroupInfo;
        public TuyuanAttrInfo attrInfo;
        public String uuid;
        public String floorAlias;
        public String classAlias;
        public QuantitiesInfo[] quantity;
        public QuantitiesAZInfo[] azQuantity;
        public String phase;
        public Integer productId;
        public List<BVAttrTmplInfo> attrTmplList; // BIMVideo属性模板，z 开头的key
    }

    public static class CompInfoParamV2 {
        public Long projId;
        public String handle; //构建id
        public String compClass; //构件名称
        public String subClass; //构件名称
        public String floor;
        public String projType;
        /**
         * A boxed Integer, so it is null until set; CompInfoParam2 has the same fields but an int
         * type that defaults to 0.
         */
        public Integer type;


    }

    public static class CompInfoV2 {

        public Integer productId;

        public String classAlias;
        public String floorAlias;
        public AttrNode1_1 attr;
        /**
         * ArrayList of groups, each with a key, a name and name/value items, as a flatter
         * alternative to the AttrNode1_1 tree in attr.
         */
        public ArrayList<CompAttrGroupVo> attrGroups;


        public ArrayList<BVAttrTmplInfo> attrTmplList; // BIMVideo属性模板，z 开头的key
        public String uuid;
    }

    public static class CompAttrGroupVo {

        public String groupKey; //组key——群组(额外属性/必有属性等),文档(文件等),所有构件数据等) 自定义 所有文档 群组->文档

        public ArrayList<CompAttrItemVo> attrItems;  // 构建基础属性-部件基础属性-基础属性

        public String groupName;

    }

    public static class CompAttrItemVo {

        public String name;

        public String value;

    }

    public static class CompInfoParam2 {
        public int type;
        public String handle; //构建id
        public Long projId;
        public String compClass; //构件名称
        public String subClass; //构件名称
        public String floor;
    }

    public static class GetCompInfoByNameParam {
        public String compName;
        public CompInfoByNameParam compnameResultParam;
    }

    public static class CompInfoLocalParam {
        public boolean isPartMode;
        public String compName;

        public CompInfoLocalParam(boolean isPartMode, String compName) {
            this.isPartMode = isPartMode;
            this.compName = compName;
        }
    }

    public static class CompInfoParam {
        public Long projId;
        public String handle; //构建id
        public String compClass; //构件名称
        public String subClass; //构件名称
        public String floor;
        public String projType;
        /**
         * Marked transient, so Java serialization and any serializer that honors the modifier
         * leave this flag out.
         */
        public transient boolean isPartMode; //是否为部件模式
    }

    /**
     * Extends Common.CompnameParam, so ppid, searchKey and groups come along, adding a sub-type
     * name and per-floor component names.
     */
    public static class CompInfoByNameParam extends Common.CompnameParam implements Serializable {
        public String subType; //子项分类名称
        public List<Common.FloorCompname> floorCompnames;
    }

    public static class GetCompInfoByNameResult extends RestInvoker.RestStatus {
        /**
         * Paired with the list of CompInfoEntity groups and the template list below.
         */
        public boolean single;
        public String uuid;
        //构建详情
        public List<CompInfoEntity> result;
        /**
         * BIMVideo属性模板组
         */
        public List<BVAttrTmplInfo> attrTmplList;
    }

    public static class CompInfoResult extends RestInvoker.RestStatus {
        public String uuid;
        public List<CompInfoEntity> result;//构建详情
        public List<BVAttrTmplInfo> attrTmplList; // BIMVideo属性模板，z 开头的key
    }

    public static class CompDetailWrap {
        /**
         * Sits beside two alternative bodies: singleComp for one component and mutilComp for
         * several.
         */
        public boolean singleCompnent; //单个构件
        public String uuid;

        public CompInfoV2 singleComp;

        public MultiCompInfo mutilComp; //多个构件
    }

    /**
     * Wraps the filtered attribute tree from MultiCompInfoEvent.
     */
    public static class MultiCompInfo {
        //该树为使用了 属性过滤器后的树
        public MultiCompInfoEvent.AttrMultiNode attrMultiNode; //多个构件
    }
}
