/*
 * Searches the members of every company in the session for a keyword, using
 * GetEpUserListJob.fetchAllEpUsers so that each company's list comes from OrgDeptCache when it is
 * there. For each company with at least one match, nodeList holds a company header a_2 followed by
 * the matching users; companies without matches are left out. The first failed fetch ends the
 * search with isSucc false and no nodeList or searchKey set. With no companies, the result is
 * returned as created.
 */
package com.selroria.libfriend.job;

import android.text.TextUtils;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.libfriend.jobparam.EpUserEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.multilevel.treelist.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>查找所有协同空间成员的任务</p>
 */

public class SearchAllEpMemberJob extends ParamJob {
	public SearchAllEpMemberJob(Object param) {
		super(param);
	}

	@Override
	protected Object doExecute(final Object param) throws Throwable {
		return searchAllEpMembers(param);
	}

	protected EpUserEntity.SearchAllEpMemberResult searchAllEpMembers(final Object param) throws Throwable {
		EpUserEntity.SearchAllEpMemberResult result = new EpUserEntity.SearchAllEpMemberResult();
		String keyword = (String) param;
		List<LoginEvent.CompanyInfo> companyList = SessionManager.getInstance().getCompanyList();
		if (null != companyList && !companyList.isEmpty()) {
			List<a_2> subList;
			List<a_2> nodeList = new ArrayList<>();
			for (int i = 0; i < companyList.size(); i++) {
				LoginEvent.CompanyInfo companyInfo = companyList.get(i);
				EpUserEntity.EpUserListResult rr = GetEpUserListJob.fetchAllEpUsers(companyInfo.enterpriseId);
				// isSucc ends up as the last company's status, which is true once every fetch has
				// succeeded.
				result.isSucc = rr.isSucc;
				if (!rr.isSucc) {
					return result;
				}
				List<EpUserEntity.EpUserBean> userList = rr.epAllUserList;
				if (null != userList && !userList.isEmpty()) {
					List<a_2> tempNodes = buildSearchNodes(distinctUsers(userList),
							keyword, companyInfo.enterpriseId);
					if (null != tempNodes && !tempNodes.isEmpty()) {
						subList = new ArrayList<>();
						// The header takes the enterpriseId as its first argument and "-1" as its
						// second, while each match takes that enterpriseId as its second;
						// enterprise 5 gives header "5" and matches with "5".
						a_2 epNode = new a_2<>(companyInfo.enterpriseId + "", "-1",
								companyInfo.enterpriseName, companyInfo);
						subList.add(epNode);
						subList.addAll(tempNodes);
						nodeList.addAll(subList);
					}
				}
			}
			result.searchKey = keyword;
			result.nodeList = nodeList;
		}
		return result;
	}

	private List<a_2> buildSearchNodes(List<EpUserEntity.EpUserBean> userList, String
			keyword, int epid) {
		List<a_2> nodeList = new ArrayList<>();
		if (null == userList || userList.isEmpty()) {
			return nodeList;
		}
		for (int j = 0; j < userList.size(); j++) {
			EpUserEntity.EpUserBean epUserBean = userList.get(j);
			// The label falls back to username when realName is null or empty, and the match is
			// tested on that label.
			String realName = TextUtils.isEmpty(epUserBean.realName) ? epUserBean.username : epUserBean.realName;
			// Matching is a case-sensitive substring test, so an empty keyword matches every user
			// who has a label.
			if (containsKeyword(realName, keyword)) {
				String userNodeId = UUID.randomUUID().toString();
				a_2 epUserNode = new a_2<>(userNodeId, epid + "", realName,
						epUserBean);
				nodeList.add(epUserNode);
			}
		}
		return nodeList;
	}

	/**
	 * Unlike GetEpUserListJob.distinctUsers, a later bean replaces an earlier one with the same
	 * username, null entries are skipped, and the output follows HashMap order.
	 */
	private List<EpUserEntity.EpUserBean> distinctUsers(List<EpUserEntity.EpUserBean> userList) {
		List<EpUserEntity.EpUserBean> list = new ArrayList<>();
		if (null == userList || userList.isEmpty()) {
			return list;
		}
		Map<String, EpUserEntity.EpUserBean> map = new HashMap<>();
		for (int i = 0; i < userList.size(); i++) {
			EpUserEntity.EpUserBean epUserBean = userList.get(i);
			if (null != epUserBean) {
				map.put(epUserBean.username, epUserBean);
			}
		}
		for (Map.Entry<String, EpUserEntity.EpUserBean> entry : map.entrySet()) {
			list.add(entry.getValue());
		}
		return list;
	}

	private boolean containsKeyword(String testString, String keyword) {
		if (null == testString) {
			return false;
		}
		// keyword must be non-null, because String.contains throws NullPointerException on null.
		return testString.contains(keyword);
	}
}
