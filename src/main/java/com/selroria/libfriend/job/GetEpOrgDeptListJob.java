/*
 * Builds the node list for one enterprise in two stages that share one result. First the org/dept
 * list comes from OrgDeptCache or, on a miss, from the "LBBV" server, which then fills the cache,
 * and buildTreeNodes turns it into nodes. Then GetEpUserListJob.queryEpUserTree receives those
 * nodes and returns user nodes, which are appended. A failed org/dept request returns at once with
 * no user query, while a failed user query keeps the org/dept nodes already built.
 */
package com.selroria.libfriend.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.cache.OrgDeptCache;
import com.selroria.libfriend.jobparam.EpOrgDeptListEntity;
import com.selroria.libfriend.jobparam.EpUserEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.util.SerializeUtils;
import com.multilevel.treelist.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Builds an enterprise's org/dept tree, then appends its user nodes, giving one flat a_2 list
 * for the tree view.
 */
public class GetEpOrgDeptListJob extends ParamJob {

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return fetchEpOrgDeptList(param);
    }

    public GetEpOrgDeptListJob(Object param) {
        super(param);
    }

    protected EpOrgDeptListEntity.EpOrgDeptListResult fetchEpOrgDeptList(Object param) throws Throwable {
        EpOrgDeptListEntity.EpOrgDeptListResult response = new EpOrgDeptListEntity.EpOrgDeptListResult();
        EpOrgDeptListEntity.EpOrgDeptListParam eParam = (EpOrgDeptListEntity.EpOrgDeptListParam) param;
        response.position = eParam.position;
        response.epId = eParam.epid;
        List<EpOrgDeptListEntity.EpOrgDeptBean> bodyResult = null;

        // Only a null entry triggers a request. A cached empty list counts as a hit and makes
        // buildTreeNodes return no nodes at all, not even the all-members node.
        if (OrgDeptCache.getInstance().getOrgDepts(eParam.epid) == null) {
            RestInvoker.RestResult responseBody = LbRestMethodProxy.callMethod(GetEpOrgDeptList.class, RestInvoker.getMethod(GetEpOrgDeptList.class, "getEpOrgDeptList", Integer.class), eParam.epid);
            response.fill(responseBody);
            if (response.isSucc) {
                // Only a successful response is cached, so a failure is retried on the next call.
                // The same list object is cached and passed to buildTreeNodes, which sets type on
                // its beans.
                bodyResult = (ArrayList<EpOrgDeptListEntity.EpOrgDeptBean>) responseBody.result;
                OrgDeptCache.getInstance().putOrgDepts(eParam.epid, (ArrayList<EpOrgDeptListEntity.EpOrgDeptBean>) bodyResult);
                response.nodeList = buildTreeNodes(eParam.epid, eParam.allNodeId, bodyResult);
            } else {
                return response;
            }
        } else {
            response.isSucc = true;
            ArrayList<EpOrgDeptListEntity.EpOrgDeptBean> cacheBean = OrgDeptCache.getInstance().getOrgDepts(eParam.epid);
            response.nodeList = buildTreeNodes(eParam.epid, eParam.allNodeId, cacheBean);
        }

        EpUserEntity.EpUserListParam userParam = new EpUserEntity.EpUserListParam();
        userParam.epid = eParam.epid;
        userParam.allNodeId = eParam.allNodeId;
        userParam.position = eParam.position;
        userParam.nodeList = response.nodeList;
        EpUserEntity.EpUserListResult userListResult = GetEpUserListJob.queryEpUserTree(userParam);
        response.fill(userListResult);

        if (userListResult.isSucc) {
            List<a_2> userTreeNodes = userListResult.nodeList;
            if (response.nodeList == null) {
                response.nodeList = userTreeNodes;
            } else {
                response.nodeList.addAll(userTreeNodes);
            }
        }
        return response;
    }

    /**
     * Returns an empty list for null or empty input. Otherwise the order is: the all-members node,
     * then the directly-under group node and its children if there are any, then one node per
     * distinct orgId, then the dept nodes.
     */
    private List<a_2> buildTreeNodes(Integer epid, String allNodeId, List<EpOrgDeptListEntity.EpOrgDeptBean> deptList) {
        List<a_2> nodeList = new ArrayList<a_2>();
        List<a_2> deptBeans = new ArrayList<a_2>();
        if (deptList == null || deptList.isEmpty()) {
            return nodeList;
        }
        Map<String, a_2> orgBeans = new HashMap<>();
        EpOrgDeptListEntity.EpOrgDeptBean firstNode;
        String firNodeId = "-1";
        // Every bean needs a non-null parentId, since equals is called on it here and below. If no
        // bean has parentId "-1", firNodeId stays "-1", the top-level branch never matches, and
        // every org node takes its second key from its own parentId.
        for (int i = 0; i < deptList.size(); i++) {
            firstNode = deptList.get(i);
            if (firstNode.parentId.equals("-1")) {
                firNodeId = firstNode.orgId;
                break;
            }
        }

        // 构造 全部成员 根
        EpOrgDeptListEntity.EpOrgDeptAllBean allBean = new EpOrgDeptListEntity.EpOrgDeptAllBean();
        nodeList.add(new a_2(allNodeId, epid + "", "全部成员", allBean));

        // 构造 直属项目 根
        List<a_2> directlyUnderDeptBeans = new ArrayList<>();
        // A fresh UUID on each call ties the group node to its children: it is the first argument
        // of the group node and the second of each child, so it cannot be matched across builds.
        String directlyUnderId = UUID.randomUUID().toString();

        for (int i = 0; i < deptList.size(); i++) {
            EpOrgDeptListEntity.EpOrgDeptBean scrNode = deptList.get(i);

            if (scrNode.parentId.equals("-1")) {
                continue;
            }

            // A bean whose parentId equals its own orgId yields only a dept node under that group
            // and no org node.
            if (scrNode.parentId.equals(scrNode.orgId)) {   // 直属项目处理
                scrNode.type = EpOrgDeptListEntity.EpOrgDeptType.Dep;
                directlyUnderDeptBeans.add(new a_2(scrNode.orgId + scrNode.deptId, directlyUnderId, scrNode.deptName, scrNode));
            } else if (scrNode.parentId.equals(firNodeId)) {
                if (scrNode.deptId != null) {
                    scrNode.type = EpOrgDeptListEntity.EpOrgDeptType.Dep;
                    // Keys are string concatenations. With enterpriseId 5, orgId "12" and deptId
                    // 7, the dept node gets "127" and "512", and its org node's first key is also
                    // "512".
                    deptBeans.add(new a_2(scrNode.orgId + scrNode.deptId, scrNode.enterpriseId + scrNode.orgId, scrNode.deptName, scrNode));
                }

                // The copy lets the dept node keep its Dep-typed bean while the org node holds its
                // own Org-typed bean. With one shared bean, both nodes would carry whichever type
                // was set last.
                EpOrgDeptListEntity.EpOrgDeptBean orgBean = SerializeUtils.deepCopy(scrNode);
                orgBean.type = EpOrgDeptListEntity.EpOrgDeptType.Org;
                a_2<EpOrgDeptListEntity.EpOrgDeptBean> node = new a_2(scrNode.enterpriseId + scrNode.orgId, epid + "", scrNode.orgName, orgBean);
                // Keyed by orgId, so when several beans share an org, each later bean replaces the
                // earlier org node and each org appears once.
                orgBeans.put(scrNode.orgId, node);

            } else {
                if (scrNode.deptId != null) {
                    scrNode.type = EpOrgDeptListEntity.EpOrgDeptType.Dep;
                    deptBeans.add(new a_2(scrNode.orgId + scrNode.deptId, scrNode.enterpriseId + scrNode.orgId, scrNode.deptName, scrNode));
                }

                EpOrgDeptListEntity.EpOrgDeptBean orgBean = SerializeUtils.deepCopy(scrNode);
                orgBean.type = EpOrgDeptListEntity.EpOrgDeptType.Org;
                // A nested org's second key, enterpriseId + parentId, has the same form as its
                // parent org node's first key.
                a_2<EpOrgDeptListEntity.EpOrgDeptBean> node = new a_2(scrNode.enterpriseId + scrNode.orgId, scrNode.enterpriseId + scrNode.parentId, scrNode.orgName, orgBean);
                orgBeans.put(scrNode.orgId, node);
            }
        }

        // 添加直属项目根
        if (!directlyUnderDeptBeans.isEmpty()) {
            EpOrgDeptListEntity.DirectlyUnderDeptParentItem directlyUnderDeptParentItem = new EpOrgDeptListEntity.DirectlyUnderDeptParentItem();
            nodeList.add(new a_2(directlyUnderId, epid + "", "直属项目", directlyUnderDeptParentItem));
            nodeList.addAll(directlyUnderDeptBeans);
        }

        // HashMap iteration gives the org nodes no defined order among themselves.
        for (Map.Entry<String, a_2> entry : orgBeans.entrySet()) {
            a_2<EpOrgDeptListEntity.EpOrgDeptBean> node = entry.getValue();
            nodeList.add(node);
        }
        if (!(deptBeans == null || deptBeans.isEmpty())) {
            nodeList.addAll(deptBeans);
        }

        return nodeList;
    }

    public interface GetEpOrgDeptList {
        @ServerName("LBBV")
        @GET("rs/bvm/projectinfo/listEpOrgDeptInfo/{epid}")
        Call<ArrayList<EpOrgDeptListEntity.EpOrgDeptBean>> getEpOrgDeptList(@Path("epid") Integer param) throws Exception;
    }
}
