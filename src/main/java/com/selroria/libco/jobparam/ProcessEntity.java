/*
 * Defines the request and response shapes for an approval-process workflow: fetching types and
 * priorities, starting, adding, updating, listing, detail, flow chart, carbon copy, send back,
 * submit, comment, cancel and delete. Each response class extends RestInvoker.RestResult or
 * RestInvoker.RestStatus and adds only its payload fields. The "Local" parameter classes hold
 * on-device data (attachment items, a local speech path, whole department and priority objects),
 * while their plain counterparts hold uploaded pictures, documents and speech identified by uuid
 * and md5. The flow-chart node classes report item types 1 and 2, which match the layouts
 * FlowChartAdapter registers under those keys.
 */
package com.selroria.libco.jobparam;

import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProcessEntity {

    /**
     * Status strings are compared by exact text, so "in-progress" needs its hyphen and lower case.
     */
    public static final String PROCESS_STATUS_BACKED = "backed";//已退回
    public static final String PROCESS_STATUS_CANCELED = "canceled";//已撤销
    public static final String PROCESS_STATUS_PASSED = "passed";//已通过
    public static final String PROCESS_STATUS_IN_PROGRESS = "in-progress";//处理中

    /**
     * typeList starts as an empty list, so a response without types still gives a non-null list.
     */
    public static class GetProcessTypeResult extends RestInvoker.RestResult {
        public List<ProcessType> typeList = new ArrayList<ProcessType>();
    }

    /**
     * Serializable lets a chosen type be stored or passed on together with the serializable
     * parameter classes below.
     */
    public static class ProcessType implements Serializable {
        public String typeId;
        public String typeName;
    }

    public static class GetProcessPriorityResult extends RestInvoker.RestResult {
        public List<ProcessPriority> priorityList = new ArrayList<ProcessPriority>();
    }

    public static class ProcessPriority implements Serializable {
        /**
         * Boxed Integer, so "no priority" can be null rather than 0.
         */
        public Integer priorityId;
        public String priorityName;
    }

    /**
     * Returns the chosen type together with the ordered approval nodes a new process will pass
     * through.
     */
    public static class InitProcessResult extends RestInvoker.RestResult {
        public ProcessType processType;
        public List<ProcessNode> nodeList = new ArrayList<ProcessNode>();
    }

    public static class ProcessNode implements Serializable {
        public String approvalNodeId;
        public String approvalNodeName;
    }

    /**
     * Form state while adding a process, before attachments and speech are uploaded;
     * AddProcessParam carries the same scalar fields plus the uploaded file records.
     */
    public static class AddProcessLocalParam {
        public String approvalTypeId;
        public String approvalTypeName;
        public String deptId;
        public String name;
        public Integer priorityId;
        public String content;

        public List<Attachments.AttachmentItem> attachmentInfos;
        /**
         * Integer, so an unset ppid stays null instead of 0.
         */
        public Integer ppid;
        public String remarks;

        public Integer bindType;           //绑定类型
        public ArrayList<CollaborationEntity.CoBind> projBinds;            //协同项目反查

        /**
         * A local recording: path on the device plus duration, not yet an uploaded file.
         */
        public SpeechLocal speech;

        //关联dwg
        public ApprovalDrawingBindVo drawingBind;
    }

    //关联dwg反查vo
    public static class ApprovalDrawingBindVo {
        /**
         * The coordinates are primitive doubles, so an unset axis reads as 0.0, not null.
         */
        public String drawingId;
        public double xaxis;
        public double yaxis;
        public double zaxis;
    }

    public static class AddProcessParam {
        public String approvalTypeId;
        public String approvalTypeName;
        public String deptId;
        public String name;
        public Integer priorityId;
        /**
         * pictures and docs have no initial value and stay null unless assigned, unlike the list
         * fields of the result classes.
         */
        public ArrayList<ProcessPic> pictures;
        public ArrayList<ProcessDoc> docs;
        public String content;
        public ProcessSpeech speech;
        public Integer ppid;
        public String remarks;

        public Integer bindType;           //绑定类型
        public ArrayList<CollaborationEntity.CoBind> projBinds;            //协同项目反查

        //关联dwg
        public ApprovalDrawingBindVo drawingBind;        //坐标对象
    }

    public static class AddProcessResult extends RestInvoker.RestResult {
        public String processId;
        public String processName;
    }

    /**
     * Each uploaded picture has its own uuid, md5 and size, plus a separate set of the same three
     * for its thumbnail.
     */
    public static class ProcessPic implements Serializable {
        /**
         * Boxed Long sizes can be null when unknown.
         */
        public Long size;
        public String extension;
        public String uuid;
        public String md5;
        public String thumbnailMd5;
        public String thumbnailUuid;
        public Long thumbnailSize;
        public String name;
    }

    public static class ProcessDoc implements Serializable {
        public String docName;
        public Integer docType;
        public String docUuid;
        public String docMd5;
        public String extension;
        public Long size;
        public Integer sourceType;
    }

    public static class ProcessSpeech implements Serializable {
        public String uuid;
        public String md5;
        public Long size;
        public Long duration;
    }

    public static class SpeechLocal implements Serializable {
        public String localPath;
        /**
         * Primitive long here, while ProcessSpeech.duration is a boxed Long that may be null.
         */
        public long duration;
    }

    /**
     * Extends UpdateProcessParam, so it also has priorityId next to the whole priority object
     * here; name, deptInfo and local attachments exist only in this subclass.
     */
    public static class UpdateProcessLocalParam extends UpdateProcessParam implements Serializable {
        public String name;
        public CompInfo.CompItem deptInfo;
        public ProcessPriority priority;
        public List<Attachments.AttachmentItem> attachmentInfos;
        public SpeechLocal speechLocal;
    }

    public static class UpdateProcessParam implements Serializable {

        /**
         * id and formTaskId identify the process being changed.
         */
        public String id;
        public String formTaskId;
        public ArrayList<ProcessPic> pictures;
        public ArrayList<ProcessDoc> docs;
        public String content;
        public ProcessSpeech speech;
        public Integer ppid;
        public String remarks;
        public Integer priorityId;

        public Integer bindType;           //绑定类型
        public ArrayList<CollaborationEntity.CoBind> projBinds;            //协同项目反查
    }

    /**
     * Declares no fields; only the inherited status fields are returned.
     */
    public static class UpdateProcessResult extends RestInvoker.RestResult {

    }

    public static class GetProcessDetailResult extends RestInvoker.RestResult {
        public ProcessDetail detail;
    }

    /**
     * Full view of one process; processStatus holds one of the PROCESS_STATUS_* strings.
     */
    public static class ProcessDetail {
        public String id;
        public String formTaskId;
        public String name;
        public String serialNum;
        public ApprovalUser creatorInfo;
        public String deptId;
        public String deptName;
        public String processStatus;
        public String approvalTypeName;

        public List<Integer> approvalRoles;
        /**
         * createTime and endTime are boxed and can be null.
         */
        public Long createTime;
        public Long endTime;
        public Integer priorityId;
        public String priorityName;
        public String content;
        public String remarks;
        public Integer ppid;
        /**
         * Primitive boolean, so a missing value reads as false.
         */
        public boolean startFlowNode;

        //关联dwg
        public CollaborationEntity.DwgBind drawingBind;

        public ArrayList<ProcessComment> comments;

        public ProcessSpeech speech;
        public Integer bindType;                    //绑定类型
        public ArrayList<ProcessPic> pictures;      //图片资料
        public ArrayList<ProcessDoc> docs;          //附件资料
        public ArrayList<CollaborationEntity.CoBind> projBinds;
        public String currentFlowNodeId;
        public String currentFlowNodeName;
    }

    public static class ProcessComment {

        /**
         * The commentator is an ApprovalUsers, but the next receivers are ApprovalUser; both
         * classes have the same four fields.
         */
        public ApprovalUsers commentator;
        public String nextFlowNodeName;
        public List<ApprovalUser> nextReceivers;

        public Integer operationType;
        public String flowNodeId;
        public String flowNodeName;
        public String commentMsg;
        public Long commentTime;
    }

    /**
     * processType is an int; GetProcessListResult sends the same value back.
     */
    public static class ProcessListParam {

        public String orgId;
        public int requestSource;
        public int processType;
        public String searchKey;
        public PageParam pageParam;
        public List<Common.DynamicGroupParam> groups;
    }

    public static class PageParam {

        public int size;
        public int page;
        public List<SortParam> orders;
    }

    public static class SortParam {

        public String property;
        /**
         * Direction is an int code, not a string.
         */
        public int direction;
    }


    /**
     * Extends RestStatus rather than RestResult like most results here.
     */
    public static class GetProcessListResult extends RestInvoker.RestStatus {
        public ProcessListEntity processListEntity;
        /** The list type asked for (ProcessListParam.processType), so each list takes only its own result. */
        public int processType;
    }

    /**
     * Paging block for one page: number is the page index, numberOfElements the count on this
     * page, size the page size asked for.
     */
    public static class ProcessListEntity {
        public boolean first;
        public boolean last;
        public int number;
        public int numberOfElements;
        public int size;
        public int totalElements;
        public int totalPages;
        public List<ProcessItem> content;
    }

    public static class ProcessItem {
        public String id;
        public String name;
        public ApprovalUser creator;
        /**
         * createTime and lastUpdateTime are primitive longs, so missing values read as 0.
         */
        public long createTime;
        public String processStatus;
        public String currentFlowNodeName;
        public long lastUpdateTime;
        public List<ApprovalUser> approvalUsers;
    }

    /**
     * Has only a two-argument constructor; portraitUuid and isLeave stay null and false unless set
     * afterwards.
     */
    public static class ApprovalUser {
        public String portraitUuid;
        public String userName;
        public String realName;
        public boolean isLeave;

        public ApprovalUser(String userName, String realName) {
            this.userName = userName;
            this.realName = realName;
        }
    }

    public static class GetFlowChartResult extends RestInvoker.RestStatus {
        /**
         * The flow chart arrives as a flat node list; its position order is the step order
         * FlowChartAdapter numbers from 1.
         */
        public List<FlowChartNode> chartList;
    }

    public static class FlowChartEntity {
        public String rootNodeId;
        public List<FlowChartNode> flowNodeList;
        public List<FlowLine> flowLineList;
    }

    /**
     * An edge between two nodes, identified by tenant task ids.
     */
    public static class FlowLine {
        public String targetTenantTaskId;
        public String sourceTenantTaskId;
    }

    /**
     * getItemType returns 1, which FlowChartAdapter binds with its node layout.
     */
    public static class FlowChartNode implements c {
        public String flowNodeId;
        public String flowNodeName;
        /**
         * FlowChartAdapter reads isOrApproval only when the node has two or more approvers and is
         * not selectable.
         */
        public boolean isOrApproval;
        public List<ApprovalUsers> approvalUsers;
        /**
         * When true, FlowChartAdapter shows a checked or unchecked state icon and a selector
         * background instead of the node-type icon.
         */
        public boolean isCanSelecte;

        @Override
        public int getItemType() {
            return 1;
        }
    }

    /**
     * Item type 2 is the closing row of the chart.
     */
    public static class FlowChartEndNode implements c {

        public boolean isShowEndImage;//是否显示“审批归档”图标
        public FlowChartEndNode(boolean isShow) {
            isShowEndImage = isShow;
        }

        @Override
        public int getItemType() {
            return 2;
        }
    }

    /**
     * Has no explicit constructor, so it can be built empty and filled field by field;
     * ApprovalUserAdapter binds these.
     */
    public static class ApprovalUsers {
        public String portraitUuid;
        public String userName;
        public String realName;
        public boolean isLeave;
    }

    public static class ProcessCcUserListParam {
        public String serialNum;
        public String deptId;
        public String searchKey;
    }

    public static class ProcessCcUserListResult extends RestInvoker.RestResult {
        /**
         * Carbon-copy candidates grouped by role, each role with its own user list.
         */
        public ArrayList<ProcessCcUser> userList;
    }

    public static class ProcessCcUser {
        public String role;
        public ArrayList<ApprovalUsers> users;
    }

    public static class ProcessCcParam {
        public String formTaskId;
        /**
         * Recipients are plain strings.
         */
        public List<String> copyToUsers;
        public String message;
    }

    public static class ProcessCcResult extends RestInvoker.RestResult {
        /**
         * Returned list of recipients who have left.
         */
        public ArrayList<String> leaveUserList;
    }

    public static class ProcessBackParam {
        public String formTaskId;
        public String message;
        /**
         * The node to send the process back to.
         */
        public String flowNodeId;
    }

    public static class ProcessBackResult extends RestInvoker.RestResult {
    }

    public static class ProcessSubmitParam {
        public String formTaskId;
        public String message;
    }

    public static class ProcessSubmitResult extends RestInvoker.RestResult {
    }

    public static class ProcessCommentParam {
        public String formTaskId;
        public String message;
    }

    public static class ProcessCommentResult extends RestInvoker.RestResult {
    }

    public static class ProcessCancelParam {
        /**
         * Cancel identifies the process by serialNum, while submit, comment and carbon copy use
         * formTaskId.
         */
        public String serialNum;
        public String message;
    }

    public static class ProcessCancelResult extends RestInvoker.RestResult {
    }

    /**
     * Like the other empty results, it carries only the inherited status.
     */
    public static class ProcessDeleteResult extends RestInvoker.RestResult {
    }
}
