/*
 * Loads the member list of one collaboration space (keyed by epid) from the LBBV server, keeps it
 * in OrgDeptCache under that epid, and turns it into a_2 lists for display. Three entry points
 * share this cache. queryEpUsers, which is the job path, removes users without a department before
 * caching. queryEpUserTree and fetchAllEpUsers cache the list exactly as fetched. A later cache
 * hit therefore returns whatever list the first caller stored. Private helpers build the a_2 list,
 * group users by department and drop repeated usernames.
 */
package com.selroria.libfriend.job;

import android.text.TextUtils;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.cache.OrgDeptCache;
import com.selroria.libfriend.jobparam.EpOrgDeptListEntity;
import com.selroria.libfriend.jobparam.EpUserEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.multilevel.treelist.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * <p>获取协同空间人员列表的任务</p>
 */

public class GetEpUserListJob extends ParamJob {
	/**
	 * RestInvoker.getMethod finds getEpUserList by its name and its single Integer parameter, so
	 * renaming it or changing that type breaks all three lookups below.
	 */
	public interface GetEpUserList {
		@ServerName("LBBV")
		@GET("rs/bvm/projectinfo/listEpUserOrgInfo/{epid}")
		Call<List<EpUserEntity.EpUserBean>> getEpUserList(@Path("epid") Integer epid) throws Exception;
	}

	protected GetEpUserListJob() {
		super(null);
	}

	@Override
	protected Object doExecute(final Object param) throws Throwable {
		return queryEpUsers(param);
	}

	/**
	 * On a cache miss this fetches, filters, caches and converts the list; on a hit it converts
	 * the cached list without filtering it again. nodeList, enterpriseId and position are set only
	 * on success, so a failed fetch leaves them unset.
	 */
	protected EpUserEntity.EpUserListResult queryEpUsers(final Object param) throws Throwable {
		EpUserEntity.EpUserListResult result = new EpUserEntity.EpUserListResult();
		EpUserEntity.EpUserListParam params = (EpUserEntity.EpUserListParam) param;
		// Only null counts as a miss; a cached empty list is reused and yields an empty nodeList
		// without a network call.
		if (null == OrgDeptCache.getInstance().getUsers(params.epid)) {
			RestInvoker.RestResult rr = LbRestMethodProxy.callMethod(GetEpUserList.class,
					RestInvoker.<GetEpUserList>getMethod(GetEpUserList.class, "getEpUserList", Integer.class), params.epid);
			result.fill(rr);
			// rr.result is cast only when isSucc holds after fill.
			if (result.isSucc) {
				List<EpUserEntity.EpUserBean> rawList = (List<EpUserEntity.EpUserBean>) rr.result;
				// Entries are removed in place from the fetched list before it is cached, so a
				// cache filled here holds only users with a department.
				rawList = removeUnassignedUsers(rawList);
				OrgDeptCache.getInstance().putUsers(params.epid, rawList);
				List<a_2> tempNodes = buildTreeNodes(rawList, params);
				result.nodeList = tempNodes;
				result.enterpriseId = params.epid;
				result.position = params.position;
			}
		} else {
			// A cache hit is reported as success with no network call.
			result.isSucc = true;
			List<EpUserEntity.EpUserBean> rawList = OrgDeptCache.getInstance().getUsers(params.epid);
			List<a_2> tempNodes = buildTreeNodes(rawList, params);
			result.nodeList = tempNodes;
			result.enterpriseId = params.epid;
			result.position = params.position;
		}
		return result;
	}

	/**
	 * Same cache-first flow as queryEpUsers, but the fetched list is stored unfiltered. Both
	 * branches also fill nodeMap and epUserList.
	 */
	public static EpUserEntity.EpUserListResult queryEpUserTree(final Object param) {
		EpUserEntity.EpUserListResult result = new EpUserEntity.EpUserListResult();
		EpUserEntity.EpUserListParam params = (EpUserEntity.EpUserListParam) param;
		if (null == OrgDeptCache.getInstance().getUsers(params.epid)) {
			RestInvoker.RestResult rr = LbRestMethodProxy.callMethod(GetEpUserList.class,
					RestInvoker.<GetEpUserList>getMethod(GetEpUserList.class, "getEpUserList", Integer.class), params.epid);
			result.fill(rr);
			if (result.isSucc) {
				List<EpUserEntity.EpUserBean> rawList = (List<EpUserEntity.EpUserBean>) rr.result;
				OrgDeptCache.getInstance().putUsers(params.epid, rawList);
				// nodeMap leaves out users who have neither deptId nor orgId, while epUserList
				// below still contains them.
				result.nodeMap = groupUsersByDept(rawList, params.allNodeId);
				List<a_2> tempNodes = buildTreeNodes(rawList, params);
				result.nodeList = tempNodes;
				result.epUserList = distinctUsers(rawList);
				result.enterpriseId = params.epid;
				result.position = params.position;
			}
		} else {
			result.isSucc = true;
			List<EpUserEntity.EpUserBean> rawList = OrgDeptCache.getInstance().getUsers(params.epid);
			result.nodeMap = groupUsersByDept(rawList, params.allNodeId);
			List<a_2> tempNodes = buildTreeNodes(rawList, params);
			result.nodeList = tempNodes;
			List<EpUserEntity.EpUserBean> userList = distinctUsers(rawList);
			result.epUserList = userList;
			result.enterpriseId = params.epid;
			result.position = params.position;
		}
		return result;
	}

	/**
	 * Returns the whole list, neither filtered nor converted, in epAllUserList;
	 * SearchAllEpMemberJob calls this once per company.
	 */
	public static EpUserEntity.EpUserListResult fetchAllEpUsers(final Integer epId) {
		EpUserEntity.EpUserListResult result = new EpUserEntity.EpUserListResult();
		if (null == OrgDeptCache.getInstance().getUsers(epId)) {
			RestInvoker.RestResult rr = LbRestMethodProxy.callMethodV2(GetEpUserList.class,
					RestInvoker.<GetEpUserList>getMethod(GetEpUserList.class, "getEpUserList", Integer.class), epId);
			result.fill(rr);
			if (result.isSucc) {
				List<EpUserEntity.EpUserBean> rawList = (List<EpUserEntity.EpUserBean>) rr.result;
				OrgDeptCache.getInstance().putUsers(epId, rawList);
				result.epAllUserList = rawList;
			}
		} else {
			result.isSucc = true;
			List<EpUserEntity.EpUserBean> rawList = OrgDeptCache.getInstance().getUsers(epId);
			result.epAllUserList = rawList;
		}
		return result;
	}

	/**
	 * 根据用户列表构建树型节点列表
	 *
	 * @param userList 用户列表
	 * @param param    查询参数
	 * @return 节点列表
	 */
	private static List<a_2> buildTreeNodes(List<EpUserEntity.EpUserBean> userList,
											EpUserEntity.EpUserListParam param) {
		List<a_2> nodeList = new ArrayList<>();
		if (null == userList || userList.isEmpty()) {
			return nodeList;
		}
		// Keyed by username, so when several users share a username only the last one's entry
		// survives.
		Map<String, a_2> nodeMap = new HashMap<>();
		List<String> deptIdList = new ArrayList<>();
		// Collects the deptIds of Dep-type entries in param.nodeList; a user's department entry is
		// emitted only when that user's deptId is among them.
		List<a_2> epOrgDeptBeanList = param.nodeList;
		if (null != epOrgDeptBeanList && !epOrgDeptBeanList.isEmpty()) {
			for (int k = 0; k < epOrgDeptBeanList.size(); k++) {
				a_2 deptBean = epOrgDeptBeanList.get(k);
				Object object = deptBean.a;
				if (object instanceof EpOrgDeptListEntity.EpOrgDeptBean) {
					if (((EpOrgDeptListEntity.EpOrgDeptBean) object).type == EpOrgDeptListEntity.EpOrgDeptType.Dep) {
						deptIdList.add(((EpOrgDeptListEntity.EpOrgDeptBean) object).deptId);
					}
				}
			}
		}
		for (int i = 0; i < userList.size(); i++) {
			EpUserEntity.EpUserBean epUserBean = userList.get(i);
			if (null != epUserBean) {
				// Ids are fresh random UUIDs, so they differ on every call even for the same user.
				String nodeId = UUID.randomUUID().toString();
				// The label falls back to username when realName is null or empty.
				a_2 userNode = new a_2<>(nodeId, param.allNodeId,
						TextUtils.isEmpty(epUserBean.realName) ? epUserBean.username : epUserBean.realName, epUserBean);
				nodeMap.put(epUserBean.username, userNode);
				String friendGroupId = UUID.randomUUID().toString();
				a_2 friendGroup = new a_2<>();
				friendGroup.a((Object) friendGroupId);
				friendGroup.a(TextUtils.isEmpty(epUserBean.realName) ? epUserBean.username : epUserBean.realName);
				// friendGroup reaches the output only when its deptId is in deptIdList; the value
				// passed to b joins orgId and deptId as text, so orgId 12 and deptId "7" give
				// "127".
				if (null != epUserBean.deptId) {
					if (deptIdList.contains(epUserBean.deptId)) {
						friendGroup.b(epUserBean.orgId + epUserBean.deptId);
						friendGroup.a = epUserBean;
						nodeList.add(friendGroup);
					}
				} else if (null != epUserBean.orgId) {
					friendGroup.b(epUserBean.orgId + "");
				} else {
					friendGroup.b(epUserBean.enterpriseId + "");
				}
			}
		}
		// Per-user entries are appended after all department entries, in HashMap order rather than
		// input order.
		for (Map.Entry<String, a_2> entry : nodeMap.entrySet()) {
			nodeList.add(entry.getValue());
		}
		return nodeList;
	}

	/**
	 * 把用户列表根据部门分组，并返回所有用户
	 *
	 * @param userList  用户列表
	 * @param allNodeId 全部用户节点ID
	 * @return 分组结果，全部用户节点ID下为去重后的所有用户
	 */
	private static Map<String, List<a_2>> groupUsersByDept(List<EpUserEntity.EpUserBean>
																   userList,
														   String allNodeId) {
		Map<String, List<a_2>> nodeMap = new HashMap<>();
		if (null == userList || userList.isEmpty()) {
			return nodeMap;
		}
		List<a_2> allList = new ArrayList<>();
		List<String> idList = new ArrayList<>();
	 	// There is no null check on entries here, unlike buildTreeNodes.
	 	for (int i = 0; i < userList.size(); i++) {
			EpUserEntity.EpUserBean epUserBean = userList.get(i);
			String nodeId = UUID.randomUUID().toString();
			a_2 epUserNode = new a_2<>();
			epUserNode.a((Object) nodeId);
			epUserNode.a(TextUtils.isEmpty(epUserBean.realName) ? epUserBean.username : epUserBean.realName);
			// The key is deptId, else orgId; a user with neither hits continue and so appears in
			// no group and not under allNodeId either.
			if (null != epUserBean.deptId) {
				epUserNode.b(epUserBean.deptId + "");
			} else if (null != epUserBean.orgId) {
				epUserNode.b(epUserBean.orgId + "");
			} else {
				epUserNode.b(epUserBean.enterpriseId + "");
				continue;
			}
			epUserNode.a = epUserBean;
			// Users are collected into lists under the value of d(); the first user for a key
			// creates the list, with the key cast to String.
			if (nodeMap.containsKey(epUserNode.d())) {
				nodeMap.get(epUserNode.d()).add(epUserNode);
			} else {
				List<a_2> subUserList = new ArrayList<>();
				subUserList.add(epUserNode);
				nodeMap.put((String) epUserNode.d(), subUserList);
			}
			// The all-users list keeps the first occurrence of each username, and its label is
			// username rather than realName.
			if (!idList.contains(epUserBean.username)) {
				String rootUserId = UUID.randomUUID().toString();
				a_2 rootUserNode = new a_2<>(rootUserId, allNodeId, epUserBean.username, epUserBean);
				allList.add(rootUserNode);
				idList.add(epUserBean.username);
			}
		}
		// Put last, so it replaces any department group whose key equals allNodeId.
		nodeMap.put(allNodeId, allList);
		return nodeMap;
	}

	/**
	 * Keeps the first bean for each username, in input order; for example, users a, b, a give a,
	 * b.
	 */
	private static List<EpUserEntity.EpUserBean> distinctUsers(List<EpUserEntity.EpUserBean> userList) {
		List<EpUserEntity.EpUserBean> list = new ArrayList<>();
		if (null == userList || userList.isEmpty()) {
			return list;
		}
		List<String> names = new ArrayList<>();
		for (int i = 0; i < userList.size(); i++) {
			EpUserEntity.EpUserBean epUserBean = userList.get(i);
			if (!names.contains(epUserBean.username)) {
				names.add(epUserBean.username);
				list.add(epUserBean);
			}
		}
		return list;
	}

	/**
	 * 移除未分配部门的人员
	 */
	private static List<EpUserEntity.EpUserBean> removeUnassignedUsers(List<EpUserEntity.EpUserBean> userList) {
		// Modifies and returns the same list; the list must be non-null and its iterator must
		// support remove. Null entries are kept.
		Iterator<EpUserEntity.EpUserBean> iterator = userList.iterator();
		while (iterator.hasNext()) {
			EpUserEntity.EpUserBean epUserBean = iterator.next();
			if (null != epUserBean) {
				if (TextUtils.isEmpty(epUserBean.deptId)) {
					iterator.remove();
				} else if (epUserBean.deptId.equals("null")) {
					iterator.remove();
				}
			}
		}
		return userList;
	}
}
