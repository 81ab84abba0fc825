/*
 * Loads the tree of companies, branches and project departments from the LBBV server, reshapes it,
 * and keeps it in BranchCache so later calls can skip the request. fetchDeptEvent fetches modules,
 * then the followed departments, then the node list. It inserts a direct-project-department node,
 * groups type-1 nodes under their parents into the company cache, prepends a followed-departments
 * group, and stores the flat node list. searchDepts filters the company cache by a
 * case-insensitive name match, first filling it from a separate department-list request when it is
 * null or empty. Both entry points share the BranchCache lists, so a refresh through
 * fetchDeptEvent also replaces what searchDepts searches.
 */
package com.selroria.myluban.home;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.myluban.colligatesearch.ColligateSearchEvent;
import com.selroria.myluban.home.GetDeptsEvent.BranchComp;
import com.selroria.myluban.home.GetDeptsEvent.DeptEntityWeb;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.BranchCompNode;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.module.GetModuleJob;
import com.selroria.mylubancommon.module.ModuleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Unchecked casts are needed because RestResult.result comes back untyped and is cast to the list
 * type that each Rest method declares.
 */
@SuppressWarnings("unchecked")
public class GetDeptsJob extends ParamJob {

    @Override
    protected Object doExecute(Object param) throws Throwable {
        // The job result is the GetDeptsEvent built from the argument passed to the constructor.
        return executeJob(param);
    }

    public GetDeptsJob(Object arg) {
        super(arg);
    }

    protected GetDeptsEvent executeJob(Object arg) throws Throwable {
        // The argument must be a GetDeptsEvent.Arg; any other type fails this cast with
        // ClassCastException.
        return fetchDeptEvent((GetDeptsEvent.Arg) arg);
    }

    public static GetDeptsEvent fetchDeptEvent(GetDeptsEvent.Arg vars) {
        boolean refresh = vars.isRefresh;
        GetDeptsEvent event = new GetDeptsEvent();
        // The network path runs when a refresh is asked for or no branch nodes are cached yet;
        // otherwise the cached nodes are returned as a success with no request at all.
        if (refresh || BranchCache.getInstance().getBranchNodes().isEmpty()) {
            ModuleEntity.ModuleResult moduleResult = GetModuleJob.fetchModules();
            event.fill(moduleResult);
            // Department requests are made only after the module request succeeds; on failure the
            // event keeps the state filled from the module result.
            if (moduleResult.isSucc) {
                RestInvoker.RestResult attentionDeptListResult = LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "getAttentionDepartments", null));
                List<BranchCompNode> attentionDeptList = new ArrayList<>();
                List<GetDeptsEvent.AttentionDepartment> attentionDeptItemList = (List<GetDeptsEvent.AttentionDepartment>) attentionDeptListResult.result;
                // The followed group is built only for a successful, non-empty reply. Its header
                // uses one id as both orgId and parentId, with type -1. Each followed department
                // becomes a type-1 child of that header, with isRead as the negation of hasNew.
                if (attentionDeptListResult.isSucc && attentionDeptItemList != null && attentionDeptItemList.size() > 0) {
                    BranchCompNode attentionDept = new BranchCompNode();
                    attentionDept.orgId = "my attention project";
                    attentionDept.orgName = "我关注的项目";
                    attentionDept.parentId = "my attention project";
                    attentionDept.type = -1;
                    attentionDeptList.add(attentionDept);
                    for (GetDeptsEvent.AttentionDepartment attentionDeptItem : attentionDeptItemList) {
                        BranchCompNode attentionDeptItemEntity = new BranchCompNode();
                        attentionDeptItemEntity.parentId = "my attention project";
                        attentionDeptItemEntity.orgId = attentionDeptItem.deptId;
                        attentionDeptItemEntity.orgName = attentionDeptItem.deptName;
                        BranchCompNode.DeptInfo deptInfo = new BranchCompNode.DeptInfo();
                        deptInfo.attention = true;
                        deptInfo.uuid = attentionDeptItem.uuid;
                        deptInfo.hasNew = attentionDeptItem.hasNew;
                        deptInfo.hasAuth = attentionDeptItem.hasAuth;
                        deptInfo.isRead = !attentionDeptItem.hasNew;
                        attentionDeptItemEntity.deptInfo = deptInfo;
                        attentionDeptItemEntity.type = 1;
                        attentionDeptList.add(attentionDeptItemEntity);
                    }
                }

                // The event is filled again from this node request, so from here its success
                // reflects the second call, not the module call.
                RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "getBranchCompNodeList", null));
                event.fill(result);

                if (event.isSucc) {
                    if (!attentionDeptListResult.isSucc) {
                        // A failed attention request does not fail the event; its message is
                        // passed on through attentionErrMsg.
                        event.attentionErrMsg = attentionDeptListResult.errMsg;
                    }
                    // Order matters here. The direct-project node is inserted and its children
                    // re-parented before grouping, so the company cache sees the new parent. The
                    // followed group is prepended only after groupDeptNodes, so it never enters
                    // the company cache.
                    insertDirectProjectNode((List<BranchCompNode>) result.result);
                    List<CompInfo> depts = groupDeptNodes((List<BranchCompNode>) result.result);
                    BranchCache.getInstance().setCompList(depts);
                    // The same success and non-empty test as when the followed group was built, so
                    // the group is prepended only when it was actually filled.
                    if(attentionDeptListResult.isSucc && attentionDeptItemList != null && attentionDeptItemList.size() > 0){
                        ((List<BranchCompNode>) result.result).addAll(0,attentionDeptList);
                    }
                    BranchCache.getInstance().setBranchNodes((List<BranchCompNode>) result.result);
                    event.items.addAll(BranchCache.getInstance().getBranchNodes());
                } else {
                    event.errMsg = result.errMsg;
                }
            }

        } else {
            event.isSucc = true;
            // Cache hit: success is set directly and the cached nodes are copied into items.
            event.items.addAll(BranchCache.getInstance().getBranchNodes());
        }
        return event;
    }

    public static ColligateSearchEvent.GetDeptListResult searchDepts(String key) {
        List<GetDeptsEvent.DeptEntityWeb> depts;
        ColligateSearchEvent.GetDeptListResult tempRet = new ColligateSearchEvent.GetDeptListResult();
        // A null or empty company cache both trigger a fetch, so a previous load that produced no
        // groups is fetched again.
        if (BranchCache.getInstance().getCompList() == null || BranchCache.getInstance().getCompList().isEmpty()) {
            RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "getDeptList", null));
            tempRet.fill(result);
            if (tempRet.isSucc) {
                // The flat department list is turned into company groups and cached before
                // filtering, so later searches take the else branch.
                List<CompInfo> compList = convertBranchComps((List<BranchComp>) result.result);
                BranchCache.getInstance().setCompList(compList);
                depts = filterDepts(BranchCache.getInstance().getCompList(), key);
                tempRet.departmentInfoList.addAll(depts);
            } else {
                tempRet.errMsg = result.errMsg;
            }
        } else {
            depts = filterDepts(BranchCache.getInstance().getCompList(), key);
            tempRet.isSucc = true;
            tempRet.departmentInfoList.addAll(depts);
        }
        return tempRet;
    }

    /**
     * Flattens every company's items into DeptEntityWeb rows, keeping those whose name matches
     * key. Null companies, companies without items and null items are skipped, and a null or empty
     * list gives an empty result.
     */
    private static List<GetDeptsEvent.DeptEntityWeb> filterDepts(List<CompInfo> compList, String key) {
        List<GetDeptsEvent.DeptEntityWeb> result = new ArrayList<>();
        if (compList == null || compList.isEmpty()) {
            return result;
        }

        for (com.selroria.mylubancommon.helper.CompInfo comp : compList) {
            if (comp == null || comp.items == null || comp.items.isEmpty()) {
                continue;
            }

            for (com.selroria.mylubancommon.helper.CompInfo.CompItem item : comp.items) {
                if (item == null || !matchesKeyword(item.name, key)) {
                    continue;
                }

                GetDeptsEvent.DeptEntityWeb department = new GetDeptsEvent.DeptEntityWeb();
                department.deptName = item.name;
                department.deptId = String.valueOf(item.id);
                department.uuid = item.code;
                department.hasNew = item.hasNew;
                result.add(department);
            }
        }
        return result;
    }

    /**
     * A null target never matches and a null key matches every non-null name. Otherwise the test
     * is a case-insensitive substring match in the default locale, so key "tow" matches "Tower A"
     * and an empty key matches everything.
     */
    private static boolean matchesKeyword(String target, String key) {
        if (target == null) {
            return false;
        }
        if (key == null) {
            return true;
        }
        return target.toLowerCase().contains(key.toLowerCase());
    }

    /**
     * 把直属项目部插入到list中
     */
    private static void insertDirectProjectNode(List<BranchCompNode> list) {
        // The root is the first node whose orgId equals its parentId. The list must contain such a
        // node, because rootNode is dereferenced in the next loop.
        BranchCompNode rootNode = null;
        for (BranchCompNode nodes : list) {
             if(!nodes.orgId.equals(nodes.parentId) || nodes.orgId == "my attention project"){
                 continue;
             }
             rootNode = nodes;
             break;
        }

        boolean hasQRT =false; //root节点下是否有项目部，如果有就插入
        // Only a type-1 node directly under the root sets hasQRT; deeper project departments do
        // not.
        for (BranchCompNode nodes : list) {
            if(!nodes.parentId.equals(rootNode.orgId)){
                continue;
            }
            if(nodes.type == 1){
                hasQRT = true;
                break;
            }
        }

        // Example: with root A (parent A) and project P (type 1, parent A), a type-0 node
        // direct_project_department with parent A is added at the head, and P's parentId becomes
        // direct_project_department.
        if(hasQRT){
            BranchCompNode directDept = new BranchCompNode();
            directDept.orgName = "直属项目部";
            directDept.type = 0;
            directDept.orgId = "direct_project_department";
            // The root's parentId equals its own orgId, so the new node hangs directly under the
            // root. Being type 0, it is left alone by the re-parenting loop below.
            directDept.parentId = rootNode.parentId;
            directDept.deptInfo = rootNode.deptInfo;
            list.add(0,directDept);
            for(BranchCompNode nodes : list){
                if(!nodes.parentId.equals(rootNode.orgId)){
                    continue;
                }
                if(nodes.type == 1){
                    nodes.parentId = "direct_project_department";
                }
            }
        }
    }

    /**
     * 服务器传来的是列表
     * 把公司和部门数据转拼装成有层次关系的CompInfo 列表数据
     */
    private static List<CompInfo> convertBranchComps(List<BranchComp> branchComps) {
        List<CompInfo> compInfos = new ArrayList<CompInfo>();
        // Each BranchComp becomes one CompInfo whose items are its departments, so the result
        // keeps the server's company order.
        for (final BranchComp branchComp : branchComps) {
            CompInfo company = new CompInfo();
            // orgId goes into code. Search matching uses the items, not these fields.
            company.orgName = branchComp.orgName; 
            company.name = branchComp.title;
            company.code = branchComp.orgId;
            List<CompInfo.CompItem> depts = new ArrayList<CompInfo.CompItem>();
            // Departments of every company except the followed group are sorted in place, largest
            // toppingTime first. Collections.sort is stable, so ties keep server order;
            // toppingTime 300, 0, 150 becomes 300, 150, 0.
            if (!branchComp.orgId.equals("my attention project")){
                Collections.sort(branchComp.depts, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByTopping((DeptEntityWeb) o1, (DeptEntityWeb) o2);
                    }

                    public int compareByTopping(final DeptEntityWeb dept1, final DeptEntityWeb dept2) {
                        return dept1.toppingTime > dept2.toppingTime ? -1 : ((dept1.toppingTime == dept2.toppingTime) ? 0 : 1);
                    }
                });
            }
            for (DeptEntityWeb deptEntityWeb : branchComp.depts) {
                CompInfo.CompItem dept = new CompInfo.CompItem();
                dept.name = deptEntityWeb.deptName;
                dept.id = deptEntityWeb.deptId;
                dept.code = deptEntityWeb.uuid;
                dept.hasNew = deptEntityWeb.hasNew;
                // Each item records its company's orgId as parentId, tying it to the enclosing
                // CompInfo code.
                dept.parentId = branchComp.orgId;
                dept.topping = deptEntityWeb.topping;//用来标识是否置顶
                dept.attention = deptEntityWeb.attention;
                dept.hasAuth = deptEntityWeb.hasAuth;
                depts.add(dept);
            }
            company.items = depts;
            compInfos.add(company);
        }
        return compInfos;
    }

    /**
     * 根据BranchCompNode 层次关系遍历并把部门进行分组，转换成CompInfo的数据结构
     */
    private static List<CompInfo> groupDeptNodes(List<BranchCompNode> deptNodes) {
        List<CompInfo> cp = new ArrayList<CompInfo>();
        List<BranchCompNode> groupDepts = new ArrayList<BranchCompNode>();
        List<BranchCompNode> branchNodes = new ArrayList<BranchCompNode>();
        // Type-1 nodes are departments; all other types, including the type -1 root and the type-0
        // direct node, are candidate parents.
        for (BranchCompNode e : deptNodes) {
            if(e.type == 1){
                // isRead is true only when hasNew is exactly false; a null hasNew counts as
                // unread.
                e.deptInfo.isRead = !((e.deptInfo.hasNew == null) || e.deptInfo.hasNew);
                groupDepts.add(e);
            }else{
                branchNodes.add(e);
            }
        }

        // The depth-first order from findRootNodes decides the order of companies in the returned
        // list.
        List<BranchCompNode> nodes = findRootNodes(branchNodes);
        for (BranchCompNode node : nodes) {
            List<BranchCompNode> deptItems = new ArrayList<BranchCompNode>();
            for (BranchCompNode depts : groupDepts) {
                if (depts.parentId.equals(node.orgId)) {
                    deptItems.add(depts);
                }
            }
            // A parent with no direct type-1 children produces no CompInfo.
            if(!deptItems.isEmpty()){
                addGroupForNode(cp,node, deptItems);
            }
        }
        return cp;
    }

    /**
     * 从type为-1的节点开始，根据parentId深度优先遍历
     */
    private static List<BranchCompNode> findRootNodes(List<BranchCompNode> nodes) {
        // The walk starts at the first type -1 node; if there is none, addCompany returns at once
        // and no groups are built.
        BranchCompNode root = null;
        for (BranchCompNode n : nodes) {
            if (n.type == -1) {
                root = n;
                break;
            }
        }
        List<BranchCompNode> newNodes = new ArrayList<BranchCompNode>();
        addCompany(newNodes, nodes, root);
        return newNodes;
    }

    /**
     * Pre-order depth-first walk that appends workingNode, then recurses into each node whose
     * parentId is its orgId, in list order. Self-parented nodes are never taken as children, which
     * keeps a root from recursing into itself.
     */
    private static void addCompany(List<BranchCompNode> nodes, List<BranchCompNode> oldNodes, BranchCompNode workingNode) {
        if (workingNode == null) {
            return;
        }
        if (oldNodes.isEmpty()) {
            return;
        }
        nodes.add(workingNode);
        for (BranchCompNode node : oldNodes) {
            if (node.orgId.equals(node.parentId)) { // 根节点
                continue;
            }
            if (node.parentId.equals(workingNode.orgId)) {
                addCompany(nodes, oldNodes, node);
            }
        }
    }

    private static void addGroupForNode(List<CompInfo> comps, BranchCompNode node, List<BranchCompNode> deptItems) {

        // The first group is added directly. Later calls merge items into an existing group whose
        // code equals node.orgId, or append one new group, so dgs never holds more than one entry.
        if (comps.isEmpty()) {
            CompInfo dg = new CompInfo();
            dg.orgName = node.orgName;
            dg.name = node.orgName;
            dg.code = node.orgId;
            for (BranchCompNode deptItem : deptItems) {
                CompInfo.CompItem item = new CompInfo.CompItem();
                item.name = deptItem.orgName;
                item.id = deptItem.orgId;
                item.code = deptItem.deptInfo.uuid;
                item.hasNew = deptItem.deptInfo.hasNew;
                item.parentId = deptItem.parentId;
                item.attention = deptItem.deptInfo.attention;
                item.hasAuth = deptItem.deptInfo.hasAuth;
                dg.items.add(item);
            }
            comps.add(dg);
        } else {

            List<CompInfo> dgs = new ArrayList<CompInfo>();
            boolean hasGot = false;
            CompInfo nowdg = null;
            for (CompInfo comp : comps) {
                // Groups without a code are skipped instead of compared, avoiding a null
                // dereference.
                if (comp.code == null) {
                    continue;
                }
                if (comp.code.equals(node.orgId)) {
                    hasGot = true;
                    nowdg = comp;
                    break;
                }
            }
            if (hasGot) {
                for (BranchCompNode deptItem : deptItems) {
                    CompInfo.CompItem item = new CompInfo.CompItem();
                    item.name = deptItem.orgName;
                    item.id = deptItem.orgId;
                    item.code = deptItem.deptInfo.uuid;
                    item.hasNew = deptItem.deptInfo.hasNew;
                    item.parentId = deptItem.parentId;
                    item.attention = deptItem.deptInfo.attention;
                    item.hasAuth = deptItem.deptInfo.hasAuth;
                    nowdg.items.add(item);
                }

            } else {
                CompInfo dg = new CompInfo();
                dg.orgName = node.orgName;
                dg.name = node.orgName;
                dg.code = node.orgId;
                for (BranchCompNode deptItem : deptItems) {
                    CompInfo.CompItem item = new CompInfo.CompItem();
                    item.name = deptItem.orgName;
                    item.id = deptItem.orgId;
                    item.code = deptItem.deptInfo.uuid;
                    item.hasNew = deptItem.deptInfo.hasNew;
                    item.parentId = deptItem.parentId;
                    item.attention = deptItem.deptInfo.attention;
                    item.hasAuth = deptItem.deptInfo.hasAuth;
                    dg.items.add(item);
                }
                dgs.add(dg);
            }
            if (!dgs.isEmpty()) {
                comps.addAll(dgs);
            }
        }
    }

    /**
     * Endpoints on the server tagged LBBV. They are looked up by the name strings passed to
     * RestInvoker.getMethod, so renaming a method means changing those strings too.
     */
    public interface Rest {
        @ServerName("LBBV")
        @GET("rs/bvm/projectinfo/listEpDeptInfo")
        Call<List<BranchComp>> getDeptList();

        @ServerName("LBBV")
        @GET("rs/bvm/projectinfo/listEpOrgInfo")
        Call<List<BranchCompNode>> getBranchCompNodeList();

        @ServerName("LBBV")
        @GET("rs/bvm/attentionDepartment/getAttentionDepartments")
        Call<List<GetDeptsEvent.AttentionDepartment>>getAttentionDepartments();
    }
}
