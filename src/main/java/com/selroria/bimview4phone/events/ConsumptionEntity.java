/*
 * Groups the request, result and record shapes for consumption quantities as nested static classes
 * with no logic beyond constructors. Requests are the Arg and Param classes. Results extend
 * RestInvoker.RestStatus or RestInvoker.RestResult, and several of them hold a field of their own
 * request type next to the returned data. Each Local parameter variant keeps attachments as
 * Attachments.AttachmentItem, where its plain counterpart uses ConsumptionAttachmentParam. The
 * consumption type is a primitive int in some classes and a nullable Integer in others, so an
 * unset type reads as 0 in the former and null in the latter.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ConsumptionEntity {
    /**
     * The ID constants run from 1 to 4 and each has a NAME constant. The value 0 matches none of
     * them, and it is what a primitive int consumptionType holds before it is set.
     */
    public static final int CONSUMPTION_TYPE_ARTIFICIAL_ID = 1;
    /**
     * Each NAME constant is written with Unicode escapes, so the source stays ASCII while the
     * compiled string holds the same characters as a literal would.
     */
    public static final String CONSUMPTION_TYPE_ARTIFICIAL_NAME = "\u4eba\u5de5";
    public static final int CONSUMPTION_TYPE_MATERIAL_ID = 2;
    public static final String CONSUMPTION_TYPE_MATERIAL_NAME = "\u6750\u6599";
    public static final int CONSUMPTION_TYPE_MECHANICAL_LEASING_ID = 3;
    /**
     * The leasing and depreciation IDs are declared together, ahead of their NAME constants, so
     * pair IDs and names by the words in the constant names and not by position.
     */
    public static final int CONSUMPTION_TYPE_MECHANICAL_DEPRECIATION_ID = 4;
    public static final String CONSUMPTION_TYPE_MECHANICAL_LEASING_NAME = "\u673a\u68b0\uff08\u79df\u8d41\uff09";
    public static final String CONSUMPTION_TYPE_MECHANICAL_DEPRECIATION_NAME = "\u673a\u68b0\uff08\u6298\u65e7\uff09";
    
    /**
     * Holds one ConsumptionDetail, which stays null until assigned.
     */
    public static class GetConsumptionDetailResult extends RestInvoker.RestStatus {
        public ConsumptionDetail consumptionDetail;
    }
    
    /**
     * The fixed serialVersionUID lets Java deserialization read stored details across compatible
     * field changes. Changing the number makes older serialized data fail with
     * InvalidClassException.
     */
    public static class ConsumptionDetail implements Serializable {
        private static final long serialVersionUID = 1267293988171991494L;
        
        public String id;
        /**
         * Dates here are primitive millisecond longs, so an absent date reads as 0, whereas the
         * request classes below use nullable Long.
         */
        public long startDateMillis;
        public long endDateMillis;
        /**
         * @see {@link ConsumptionType}
         */
        public int consumptionType;
        /**
         * Items in a detail are the ConsumptionCustomItem subtype. Serializing a detail also
         * serializes both lists, so their element classes have to stay Serializable.
         */
        public ArrayList<ConsumptionCustomItem> consumptionItemList;
        public ArrayList<ConsumptionAttachmentVo> attachmentList;
        /**
         * projInfo, ppid and projName are separate fields, and nothing here keeps them consistent.
         * A non-null projInfo must also be serializable, or writing the detail with Java
         * serialization throws NotSerializableException.
         */
        public CreateCollaborationEvent.ProjInfo projInfo;
        public Integer ppid;
        public String projName;
    }
    
    /**
     * With no declared serialVersionUID, Java derives one from the class structure, so adding or
     * removing a field changes the UID of stored attachments.
     */
    public static class ConsumptionAttachmentVo implements Serializable {
        public String id;
        public String uuid;
        public String name;
        public String md5;
        public String extension;
        /**
         * size is a nullable Long, unlike the primitive long sizes of the document records in
         * GetLocationInfoEvent.
         */
        public Long size;
    }
    
    /**
     * Inherits every ConsumptionItem field but not its serialVersionUID, which is private and
     * static. This subclass's UID is therefore computed from its own structure.
     */
    public static class ConsumptionCustomItem extends ConsumptionItem {
        
        /**
         * 用量表ID
         */
        public String consumptionId;
        
        /**
         * 是否为三级图元
         */
        public int level;
        
        /**
         * 清单明细属性相关信息
         */
        public String quantityStr;
        
        /**
         * 清单量公式值
         */
        public String formBak;
    }
    
    /**
     * A base consumption line: a name, a quantity in consumptionUnit, the model components it
     * refers to, and projQdDimKey with its relate type.
     */
    public static class ConsumptionItem implements Serializable {
        
        private static final long serialVersionUID = 4567293988171991494L;
        
        public String consumptionName;
        /**
         * quantity is a nullable Double, while GetConsumptionQuantityResult returns a BigDecimal.
         * Converting with doubleValue can lose digits; for example, 0.1 has no exact double form.
         */
        public Double quantity;
        public String consumptionUnit;
        
        /**
         * relateType, further down, starts at 0 rather than null, so a newly built item already
         * carries code 0, one of the codes GetConsumptionQuantityArg documents for its own
         * relateType.
         */
        public ArrayList<ConsumptionRefModel> consumptionRefModelList;
        
        /**
         * 清单量刻度主键值
         */
        public String projQdDimKey;
        
        /**
         * 是否为清单量
         */
        public Integer relateType = 0;
    }
    
    /**
     * 用量引用组件信息
     */
    public static class ConsumptionRefModel implements Serializable {
        /**
         * The six string fields match floor, handle, subclass, prof, attrname and compclass in
         * DocUploadEvent.DocRela, so a component reference maps field for field between the two.
         */
        private static final long serialVersionUID = 3567266688171991494L;
        
        /**
         * 组件所在楼层
         */
        public String floor;
        
        /**
         * 组件模型句柄
         */
        public String handle;
        
        /**
         * 组件名称
         */
        public String subclass;
        
        /**
         * 组件管理属性
         */
        public String prof;
        
        /**
         * 组件属于标注/事项的属性名称
         */
        public String attrname;
        
        /**
         * 组件属于标注/事项的属性值
         */
        public String compclass;
    }
    
    public static class UpdateConsumptionAttrArg {
        public String id;
        
        /**
         * The consumpAttrName argument is stored in attrName, which is declared after the
         * constructor but is an ordinary instance field like id.
         */
        public UpdateConsumptionAttrArg(String id, String consumpAttrName) {
            this.id = id;
            this.attrName = consumpAttrName;
        }
        
        public String attrName;
    }
    
    /**
     * Holds the UpdateConsumptionAttrArg, so the id and name the result belongs to travel with it.
     */
    public static class UpdateConsumptionAttrResult extends RestInvoker.RestResult {
        public UpdateConsumptionAttrArg attrArg;
    }
    
    public static class DeleteConsumptionAttrArg {
        public ArrayList<String> ids;
        
        /**
         * Stores the caller's list itself rather than a copy, so later changes to that list show
         * through ids.
         */
        public DeleteConsumptionAttrArg(ArrayList<String> ids) {
            this.ids = ids;
        }
    }
    
    public static class DeleteConsumptionAttrResult extends RestInvoker.RestResult {
        public ArrayList<String> ids;
    }
    
    /**
     * Creation request in which every field is a boxed type, so each may be null, unlike the
     * primitives of ConsumptionDetail. Its attachment list is named attechmentList, and code that
     * sets it must use exactly that name.
     */
    public static class AddConsumptionParam {
        public Integer ppId;
        public Long startDateMillis;
        public Long endDateMillis;
        public Integer consumptionType;
        public ArrayList<ConsumptionItem> consumptionItemList;
        public ArrayList<ConsumptionAttachmentParam> attechmentList;
        
    }
    
    public static class AddConsumptionResult extends RestInvoker.RestResult {
        public String id;
    }
    
    /**
     * Has the same fields as AddConsumptionParam except the attachments: here they are
     * Attachments.AttachmentItem entries, and the list is named attachmentList.
     */
    public static class AddConsumptionLocalParam {
        public Integer ppId;
        public Long startDateMillis;
        public Long endDateMillis;
        public Integer consumptionType;
        public ArrayList<ConsumptionItem> consumptionItemList;
        public List<Attachments.AttachmentItem> attachmentList;
    }
    
    /**
     * Edit request keyed by id. It has no consumptionType field, so the type of an existing record
     * cannot be changed through this class.
     */
    public static class EditConsumptionParam {
        public String id;
        public Long startDateMillis;
        public Long endDateMillis;
        public ArrayList<ConsumptionItem> consumptionItemList;
        public ArrayList<ConsumptionAttachmentParam> attachmentList;
        public Integer ppId;
    }
    
    /**
     * Mirrors EditConsumptionParam field for field, with Attachments.AttachmentItem entries in
     * place of ConsumptionAttachmentParam.
     */
    public static class EditConsumptionLocalParam {
        public String id;
        public Long startDateMillis;
        public Long endDateMillis;
        public ArrayList<ConsumptionItem> consumptionItemList;
        public List<Attachments.AttachmentItem> attachmentList;
        public Integer ppId;
    }
    
    public static class EditConsumptionResult extends RestInvoker.RestResult {
    }
    
    /**
     * Holds the same file fields as ConsumptionAttachmentVo without the id, in a class that is not
     * Serializable.
     */
    public static class ConsumptionAttachmentParam {
        
        public String extension;
        public String md5;
        public String name;
        public Long size;
        public String uuid;
    }
    
    /**
     * Every filter is boxed and starts null, including pageNum and pageSize. projType is not
     * marked Nullable but has no initializer, so it is also null until set, unlike the projType
     * list in GetDeptConsumptionStatisticParam, which starts empty.
     */
    public static class MultiConsumptionDetailParam implements Serializable {
        public /*Nullable*/ Integer consumptionType;
        
        public /*Nullable*/ String consumptionUnit;
        
        /**
         * 查询结束日期, 如果为空则不限制当前日期
         */
        public /*Nullable*/ Long endDateMillis;
        
        /**
         * 清单名称
         */
        public /*Nullable*/ String consumptionName;
        
        public /*Nullable*/ List<Common.DynamicGroupParam> groups;
        
        /**
         * 查询开始日期, 如果为空则不限制对开始时间进行限制
         */
        public /*Nullable*/ Long startDateMillis;
        public /*Nullable*/ Integer pageNum;
        public /*Nullable*/ Integer pageSize;
        
        public /*Nullable*/ String deptId;
        
        /**
         * 延展应用的应用开关，协作（0）/备忘录（1）/进场报验（2）
         * 此处要屏蔽掉任务模块（3）
         */
        public List<Integer> projType;
    }
    
    /**
     * Adds projInfo and consumptionTypeName to the query. As a subclass of a Serializable class it
     * is Serializable too, so a non-null projInfo must be serializable for the object to be
     * written.
     */
    public static class MultiConsumptionDetailLocalParam extends MultiConsumptionDetailParam {
        public CreateCollaborationEvent.ProjInfo projInfo;
        public String consumptionTypeName;
    }
    
    public static class MultiConsumptionDetailResult extends RestInvoker.RestStatus {
        /**
         * Starts as an empty list, so readers get an empty list rather than null unless the field
         * is reassigned.
         */
        public ArrayList<ConsumptionDetail> consumptionDetails = new ArrayList<ConsumptionDetail>();
    }
    
    /**
     * Department-level statistic query. The dates are primitive longs that default to 0, projType
     * starts as an empty list, and consumptionType is the only field marked Nullable.
     */
    public static class GetDeptConsumptionStatisticParam {
        
        /**
         * 查询开始日期
         */
        public long startDateMillis;
        
        /**
         * 查询结束日期
         */
        public long endDateMillis;
        
        /**
         * 延展应用的应用开关，协作（0）/备忘录（1）/进场报验（2）
         * 此处要屏蔽掉任务模块（3）
         */
        public ArrayList<Integer> projType = new ArrayList<>();
        
        /**
         * 组别信息
         */
        public ArrayList<Common.DynamicGroupParam> groups;
        
        public String deptId;
        
        public /*Nullable*/Integer consumptionType;
    }
    
    /**
     * Project-level counterpart of the department query. Here consumptionType is a primitive int,
     * so an unset type reads as 0, which matches none of the IDs 1 to 4.
     */
    public static class GetProjConsumptionStatisticParam {
        public Integer ppId;
        
        public long startDateMillis;
        
        public long endDateMillis;
        
        public int consumptionType;
    }
    
    public static class GetConsumptionStatisticResult extends RestInvoker.RestStatus {
        /**
         * Starts as an empty list and is never null unless reassigned.
         */
        public List<ConsumptionInfo> consumptionInfoList = new ArrayList<ConsumptionInfo>();
    }
    
    /**
     * deptId is the only field not marked Nullable; the other filters are boxed and start null.
     */
    public static class GetConsumptionDynamicParam {
        public String deptId;
        public /*Nullable*/ Integer ppId;
        public /*Nullable*/ Integer consumptionType;
        public /*Nullable*/ String keyWords;
        public /*Nullable*/ String username;
        public /*Nullable*/ Long lastTime;
        public /*Nullable*/ Integer count;
        public /*Nullable*/ Long startDateMillis;
        public /*Nullable*/ Long endDateMillis;
        public /*Nullable*/ Integer pageSize;
        
    }
    
    public static class GetConsumptionDynamicResult extends RestInvoker.RestStatus {
        public List<ConsumptionDynamicInfo> consumptionDynamicInfoList = new ArrayList<>();
    }
    
    /**
     * Keeps deptId, keyWords, lastTime, count and pageSize from GetConsumptionDynamicParam, drops
     * the project, type, user and date filters, and adds groups.
     */
    public static class GetConsumptionDynamicListParam {
        public String deptId;
        public /*Nullable*/ String keyWords;
        public /*Nullable*/ Long lastTime;
        public /*Nullable*/ Integer count;
        public /*Nullable*/ Integer pageSize;
        public /*Nullable*/ ArrayList<Common.DynamicGroupParam> groups;
    }
    
    public static class GetConsumptionDynamicListResult extends RestInvoker.RestStatus {
        public List<ConsumptionDynamicInfo> consumptionDynamicList = new ArrayList<>();
    }
    
    /**
     * createTimeMills, updateTimeMills and groupNumber are primitives, so a missing value reads as
     * 0 rather than null.
     */
    public static class ConsumptionDynamicInfo implements Serializable {
        public String id;
        public int consumptionType;
        public Integer ppId;
        public String username;
        public String realname;
        public long createTimeMills;
        public long updateTimeMills;
        
        public String uuid;
        public int groupNumber;
    }
    
    public static class ConsumptionInfo {
        public double quantity;
        public String consumptionName;
        public String consumptionUnit;
        
        /**
         * quantity arrives as a long and is widened to the double field; for example, 12 becomes
         * 12.0. A fractional value can only be written to the field after construction.
         */
        public ConsumptionInfo(String consumptionName, String consumptionUnit, long quantity) {
            this.consumptionName = consumptionName;
            this.consumptionUnit = consumptionUnit;
            this.quantity = quantity;
        }
    }
    
    public static class ConsumptionType implements Serializable {
        public String name;
        public int type;
    }
    
    public static class ConsumptionAttr {
        /**
         * 属性ID
         */
        public String id;
        
        /**
         * 属性名字
         */
        public String attrName;
        
        /**
         * -1 系统属性
         * 0 自定义属性
         */
        public /*Nullable*/ Integer type;
        
        /**
         * 租户ID
         */
        public /*Nullable*/ Integer epId;
        
        /**
         * 0 标注属性
         * 1 事项属性
         * 2 部门属性
         * 3 楼层属性
         * 4 用量属性
         */
        public /*Nullable*/ Integer isCustom;
        
        public /*Nullable*/ Integer consumptionType;
        /**
         * isSelected is a primitive boolean that starts false and has no counterpart in
         * CreateConsumptionAttrArg.
         */
        public boolean isSelected;
    }
    
    /**
     * Creation request with only type, consumptionType and attrName. CreateConsumptionAttrResult
     * holds the new id next to this arg, and the consumptionType comment lists the same five codes
     * as ConsumptionAttr.isCustom.
     */
    public static class CreateConsumptionAttrArg {
        /**
         * 0 自定义属性
         */
        public /*Nullable*/ Integer type;
        
        /**
         * 0 标注属性
         * 1 事项属性
         * 2 部门属性
         * 3 楼层属性
         * 4 用量属性
         */
        public Integer consumptionType;
        
        public String attrName;
    }
    
    public static class CreateConsumptionAttrResult extends RestInvoker.RestResult {
        public String id;
        public CreateConsumptionAttrArg attrArg;
    }
    
    public static class GetConsumptionAttrListResult extends RestInvoker.RestResult {
        /**
         * attrList has no initializer, so unlike the result lists elsewhere in this file it is
         * null until assigned.
         */
        public List<ConsumptionAttr> attrList;
    }
    
    /**
     * Combines a component handle request with a GetTjQdDimArg. needQdDim is a primitive boolean
     * that starts false.
     */
    public static class GetHandleAndQdDimArg {
        public ComLocationEvent.CompnameHandleParam compHandleArg;
        public GetTjQdDimArg qdDimArg;
        
        /**
         * 是否需要请求清单维度值
         */
        public boolean needQdDim;
    }
    
    /**
     * Returns the handle result together with compClass, floor and qdDimList, which uses the same
     * QdDim records as GetQdDimResult.
     */
    public static class GetHandleAndQdDimResult extends RestInvoker.RestResult {
        public ComLocationEvent.CompHandleResult compHandleResult;
        
        public String compClass;
        
        public String floor;
        
        public ArrayList<QdDim> qdDimList;
    }
    
    /**
     * projQdDimKey and formBak are the two values that ConsumptionItem and ConsumptionCustomItem
     * carry, so a chosen QdDim supplies both. isSelected starts false.
     */
    public static class QdDim implements Serializable {
        /**
         * 清单量刻度主键值
         */
        public String projQdDimKey;
        
        /**
         * 清单量公式值
         */
        public String formBak;
        
        public boolean isSelected;
    }
    
    public static class GetQdDimArg {
        public Integer ppId;
        public String compClass;
        public String subCompClass;
        public String floor;
    }
    
    /**
     * Has the same fields as GetQdDimArg plus attrName.
     */
    public static class GetTjQdDimArg {
        public Integer ppId;
        public String compClass;
        public String attrName;
        public String subCompClass;
        public String floor;
        
    }
    
    public static class GetQdDimResult extends RestInvoker.RestResult {
        public ArrayList<QdDim> qdDimList;
    }
    
    /**
     * Bundles the inputs for a quantity lookup: the projQdDimKey and relateType of
     * ConsumptionItem, the formBak of ConsumptionCustomItem, ppId, and the referenced components.
     */
    public static class GetConsumptionQuantityArg {
        public String projQdDimKey;
        public Integer ppId;
        public String formBak;
        
        // 0：统计 量关联, 1：显示文本
        public Integer relateType;
        public ArrayList<ConsumptionRefModel> consumptionRefModelList;
    }
    
    public static class GetConsumptionQuantityResult extends RestInvoker.RestResult {
        /**
         * number is a BigDecimal while items store quantity as a Double. The arg field keeps the
         * request that the number belongs to.
         */
        public BigDecimal number;
        public GetConsumptionQuantityArg arg;
    }
    
    /**
     * Wraps a GetRevitQdKeyArg together with the component references. GetRevitQdKeyResult holds
     * this param next to the returned revitQdKeys.
     */
    public static class GetRevitQdKeyParam {
        public GetRevitQdKeyArg arg;
        public ArrayList<ConsumptionRefModel> consumptionRefModelList;
    }
    
    public static class GetRevitQdKeyArg {
        public Integer ppId;
        // 归属组件名称
        public String name;
        // 归属组件句柄
        public String handle;
        // 归属组件楼层
        public String floor;
    }
    
    public static class GetRevitQdKeyResult extends RestInvoker.RestResult {
        public ArrayList<String> revitQdKeys;
        public GetRevitQdKeyParam param;
    }
}
