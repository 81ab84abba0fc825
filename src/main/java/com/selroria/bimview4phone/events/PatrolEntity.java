/*
 * Gathers request, response and local shapes for patrol inspection. Points are read with
 * RsPointParam, logs are paged with QueryRsLogParam, and new logs are sent as RsLogParam, which
 * holds location, time and a list of RsLogData, one per mark with its attachments. Responses
 * extend RestInvoker.RestResult and return a RsPointVO, RsLogVO lists or both. The combined params
 * nest the simpler ones. PatrolInfo and RsLogDataLocal hold per-mark results with AttachmentItem
 * photos, and the PATROL_RESULT constants give result codes and their display names.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PatrolEntity {

	public static class RsPointParam {
		public String proxyId;
		public Long dateMillis;
	}

	/**
	 * Every field is boxed, so any left unset stays null; ppId is a String here, while RsPointVO
	 * uses an Integer ppId.
	 */
	public static class QueryRsLogParam {
		public String ppId;
		public String proxyId;
		public String rsMarkId;
		public Integer result;
		public Integer count;
		public Integer pageSize;  // 获取每页记录数
		public Long lastTime;
	}

	public static class RsLogData {
		public String rsMarkId;
		/**
		 * Starts null so an unset result stays distinct from PATROL_RESULT_CODE_NORMAL, which is
		 * 0.
		 */
		public Integer result = null;
		public String remark;
		public ArrayList<RsLogAttachmentParam> rsLogAttachmentList;

	}
	public static class RsLogAttachmentParam {
		public String uuid;
		public String md5;
		public String name;
		public Integer size;
		public String extension;
		public String thumbnailUuid;
		public String thumbnailMd5;
		public Integer thumbnailSize;
	}
	public static class RsLogParam implements Serializable{
		public String proxyId;
		public Integer origin;  // 巡检方式
		public Long clientCreateTime;
		/**
		 * latitude and longitude are primitive doubles, so they read 0.0 until set, unlike the
		 * boxed fields beside them.
		 */
		public double latitude;
		public double longitude;
		public String address;
		public ArrayList<RsLogData> rsLogDatas;
	}

	public static class RsTaskUserVO {
		public String userName;
		public String realName;
	}

	public static class RSMarkVoBase implements Serializable {
		/**
		 * A fixed serialVersionUID keeps serialized RSMarkVoBase objects readable after compatible
		 * changes to this class; RSMarkVo inherits Serializable from it but declares no value of
		 * its own.
		 */
		private static final long serialVersionUID = 2353354988171991494L;
		public String rsMarkId;
		public String rsMarkName;
	}

	public static class RSMarkVo extends RSMarkVoBase {
		public String taskId;
		public Integer rsMarkStatus;

		/**
		 * Sets the two inherited base fields and the two own ones in one call.
		 */
		public RSMarkVo(String rsMarkId, String rsMarkName, String taskId, Integer rsMarkStatus) {
			this.rsMarkId = rsMarkId;
			this.rsMarkName = rsMarkName;
			this.taskId = taskId;
			this.rsMarkStatus = rsMarkStatus;
		}
	}

	public static class RsTaskBean implements Serializable{
		public String rsMarkId;
		public String rsMarkName;
		public String taskId;
		public String taskName;
		/**
		 * latestResult and rsMarkStatus are primitive ints, so a missing value reads 0, the same
		 * as PATROL_RESULT_CODE_NORMAL.
		 */
		public int latestResult;
		public int rsMarkStatus;
	}

	public static class RsPointVO {
		public Integer ppId;
		public Integer projType;
		public String ppIdName;
		public String floor;
		public String handle;
		public String pointName;
		public String remark;
		public Integer productId;
        public ArrayList<RSMarkVo> rsMarks;
		public List<RsTaskBean> rsTasks;


		/**
		 * Sets only the six passed values, leaving projType, ppIdName, productId and rsTasks null.
		 */
		public RsPointVO(Integer ppId, String pointName, String floor, String handle, String remark, ArrayList<RSMarkVo> rsMarks) {
			this.ppId = ppId;
			this.pointName = pointName;
			this.floor = floor;
			this.handle = handle;
			this.remark = remark;
			this.rsMarks = rsMarks;
		}
	}

	public static class RsLogVO {
		public String id;
		public String coId;
		public Long creatAtMills;

		public String userName;
		public String realName;
		public String rsMarkName;
		public String rsLogRemark;
		public Long clientCreateTimeMills;
		public List<RsLogAttachmentParam> rsLogAttachmentList;
		public Integer origin;
		public Integer result = null;

		public String thumbnailUuid;
	}

	// 获取巡检结果
	public static class GetPatrolDetailResult extends RestInvoker.RestResult {
		public RsPointVO rsPointVO;
	}

	// 获取巡检日志列表
	public static class GetPatrolLogListResult extends RestInvoker.RestResult {
		public List<RsLogVO> rsLogVOs;
	}

	// 获取巡检结果和日志列表
	public static class GetPatrolDetailAndLogListResult extends RestInvoker.RestResult {
		public RsPointVO rsPointVO;
		public List<RsLogVO> rsLogVOs;
	}
	/**
	 * Bundles a point query and a log query into one request, with a refreshDetail flag and an
	 * origin that defaults to 0.
	 */
	public static class GetPatrolDetailAndLogListParam {
		public RsPointParam rsPointParam;
		public QueryRsLogParam param;

		public boolean refreshDetail;
		public int origin;
	}

	// 根据id取巡检日志的详细信息
	public static class GetPatrolLogDetailResult extends RestInvoker.RestResult {
		public RsLogVO rsLogVO;
	}

	/**
	 * Wraps GetDeptPatrolTaskListArg with a date string and an isTodayTask flag.
	 */
	public static class GetDeptPatrolTaskListParam {
		public String date;
		public boolean isTodayTask;
		public GetDeptPatrolTaskListArg arg;
	}

	public static class GetDeptPatrolTaskProgressParam {
		public GetDeptPatrolTaskProgressArg arg;
	}

	public static class GetDeptPatrolTaskProgressArg {
		public String deptId;
		public Long startDateMillis;
		public Long endDateMillis;// 结束日期
		public ArrayList<Common.DynamicGroupParam> groups;
	}

	public static class GetDeptPatrolTaskListArg {
		public String deptId;
		public Long dateMillis;
		public ArrayList<Common.DynamicGroupParam> groups;
	}

	public static class GetEnterpriseMarksResult extends RestInvoker.RestResult {
		public List<RSMarkVoBase> marks;
	}

	// 根据任务id获取巡检点下的巡检项
	public static class GetPatrolTaskInfoAndLogParam {
		public String taskId; // 任务id
		public QueryRsLogParam queryRsLogParam; // 日志查询参数
		public boolean isUpdateTaskInfo; // 是否更新任务信息
	}

	public static class GetPatrolTaskInfoAndLogResult extends RestInvoker.RestResult {
		public GetPatrolTaskDetailEvent.RsTaskVO taskDetail; // 巡检任务信息
		public List<RsLogVO> patrolLogList; // 巡检任务日志列表
		public boolean isUpdateTaskInfo; // 是否更新了任务信息
	}

	// 删除巡检日志
	public static class DeletePatrolLogEvent extends RestInvoker.RestResult {
	}

	/**
	 * Codes pair with the names below: 0 normal, 1 abnormal, -1 all states; -1 and its name cover
	 * every result at once rather than a single one.
	 */
	public static final int PATROL_RESULT_CODE_NORMAL = 0;
	public static final int PATROL_RESULT_CODE_ABNORMAL = 1;
	public static final int PATROL_RESULT_CODE_ALL = -1;
	public static final String PATROL_RESULT_NAME_NORMAL = "正常";
	public static final String PATROL_RESULT_NAME_ABNORMAL = "异常";
	public static final String PATROL_RESULT_NAME_ALL = "全部状态";

	/**
	 * Holds one mark's result with AttachmentItem photos, where RsLogData holds
	 * RsLogAttachmentParam files instead.
	 */
	public static class RsLogDataLocal implements Serializable {
		public String rsMarkId; // 巡检项id
		public String rsMarkName; // 巡检项的名字
		public List<Attachments.AttachmentItem> photoInfos; // 图片列表
		public String remark; // 备注信息
		public Integer result;
	}

	/**
	 * 巡检检查 单项信息
	 */
	public static class PatrolInfo {
		public String id; // 巡检项id
		public String mark; // 巡检项
		public String remark; // 备注
		/**
		 * A new PatrolInfo starts as normal, with an empty photo list and isUsable true.
		 */
		public int result = PATROL_RESULT_CODE_NORMAL; // 巡检结果
		public List<Attachments.AttachmentItem> photoInfos = new ArrayList<>(); // 图片
		public boolean isUsable = true;
		public String markId; // 巡检节点id
    }
}
