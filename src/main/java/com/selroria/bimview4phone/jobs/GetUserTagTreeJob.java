/*
 * Loads the user's label tree for a department and returns it as a LabelListRes, filtered when a
 * search key or group is given. The tree is cached in the LabelTreeManager singleton.
 * loadLabelTree calls fetchTagTree only when forceRefresh is set or the cache is empty, and
 * fetchTagTree stores a successful response there before filtering reads it back. filterNodes
 * either picks one of three recursive filters (name and group, name, or group) or returns the
 * whole cached tree. Each filter walks children by calling back into filterNodes, so matches from
 * every depth end up in one flat list that orderNodes sorts.
 */
package com.selroria.bimview4phone.jobs;

import android.text.TextUtils;

import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.events.SearchLabelParam;
import com.selroria.bimview4phone.manager.LabelTreeManager;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 获取用户标签树
 */
public class GetUserTagTreeJob extends ParamJob
{
    /**
     * The inputs to loadLabelTree come only from these constructor fields, because the job's own
     * argument is null and loadLabelTree does not read it.
     */
    private boolean searchMode;
    /**
     * Supplies deptId for the fetch, and the search key and group list for filterNodes.
     */
    private SearchLabelParam.SearchLabelBVParam searchParam;
    /**
     * When true, the tree is fetched again even if the cache already holds one.
     */
    private boolean forceRefresh;

    @Override
    protected Object doExecute(Object arg) throws Throwable
    {
        return loadLabelTree(arg);
    }

    public interface Rest
    {
        @GET("rs/bvm/docinfo/userTagTree/{deptId}")
        Call<List<ProLabelEvent.Node>> getUserTagTree(@retrofit2.http.Path("deptId") String deptId) throws Exception;
    }

    public GetUserTagTreeJob(boolean searchMode,SearchLabelParam.SearchLabelBVParam searchLabel,boolean forceRefresh)
    {
        super(null);
        this.searchMode = searchMode;
        this.searchParam = searchLabel;
        this.forceRefresh = forceRefresh;
    }

    protected ProLabelEvent.LabelListRes loadLabelTree(Object arg) throws Throwable
    {
        ProLabelEvent.LabelListRes res = new ProLabelEvent.LabelListRes();

        // A fetch happens only when asked for or when nothing is cached. Otherwise the cached tree
        // is filtered and the result is marked successful without any network call.
        if (forceRefresh || LabelTreeManager.getInstance().getLabelTree().isEmpty())
        {
            res = fetchTagTree(searchParam.deptId);

            // Filtering reads the cache that fetchTagTree has just replaced. On failure, res is
            // returned as filled from the REST result and no filtering runs.
            if(res.isSucc){
                res.labelList = filterNodes(LabelTreeManager.getInstance().getLabelTree(),searchParam);
           }
        }
        else
        {
            res.labelList = filterNodes(LabelTreeManager.getInstance().getLabelTree(),searchParam);
            res.isSucc = true;
        }
        return res;
        
    }

    /**
     * A first group key of "0" is treated as no group filter. An empty nodes list yields an empty
     * list. A null searchParam, or no key and no effective group filter, returns the whole cached
     * tree rather than nodes.
     */
    public List<ProLabelEvent.Node> filterNodes(List<ProLabelEvent.Node> nodes, SearchLabelParam.SearchLabelBVParam searchParam){
       List<ProLabelEvent.Node> labelList = new ArrayList<ProLabelEvent.Node>();
        if(!nodes.isEmpty()){
            if(searchParam == null){
                return LabelTreeManager.getInstance().getLabelTree();
            }
            if(TextUtils.isEmpty(searchParam.searchKey) && (searchParam.groups == null || searchParam.groups.isEmpty() || !searchParam.groups.isEmpty() && searchParam.groups.get(0).value.key != null && searchParam.groups.get(0).value.key.equals("0"))){
                return LabelTreeManager.getInstance().getLabelTree();
            }else if(!TextUtils.isEmpty(searchParam.searchKey) && !searchParam.groups.isEmpty() && !searchParam.groups.get(0).value.key.equals("0")){
                   // Example: key "A" with group key "2" keeps the nodes whose name contains "A"
                   // and whose type is 2.
                   return filterByNameAndGroup(nodes);
            }else if(!TextUtils.isEmpty(searchParam.searchKey) && (searchParam.groups.isEmpty()  || searchParam.groups.get(0).value.key != null && searchParam.groups.get(0).value.key.equals("0"))){
                   return filterByName(nodes);
            } else if(TextUtils.isEmpty(searchParam.searchKey)  && !searchParam.groups.isEmpty() && !searchParam.groups.get(0).value.key.equals("0")){
                   return filterByGroup(nodes);
            }
        }
        return labelList;
    }

    /**
     * 按关键字 和 分组查找
     */
    private List<ProLabelEvent.Node> filterByNameAndGroup(List<ProLabelEvent.Node> nodes){
        ArrayList<ProLabelEvent.Node> labels = new ArrayList<ProLabelEvent.Node>();
        for(ProLabelEvent.Node node:nodes){
            // The group key is compared with the node type as a string, so key "2" matches type 2.
            if(node.name.contains(searchParam.searchKey) && searchParam.groups.get(0).value.key.equals(""+node.type)){
                labels.add(node);
            }
            if(node.children != null && !node.children.isEmpty()){
                // Recursion goes through filterNodes, which sends the children back to this same
                // filter with the same searchParam. The child matches come back already ordered
                // and are merged into this level's list.
                labels.addAll( filterNodes(node.children, searchParam));
            }
        }
        // Ordering again here sorts this level's matches together with all descendant matches into
        // one sequence.
        return orderNodes(labels);
    }

    /**
     * 按关键字查找
     */
    private List<ProLabelEvent.Node> filterByName(List<ProLabelEvent.Node> nodes){
        ArrayList<ProLabelEvent.Node> labels = new ArrayList<ProLabelEvent.Node>();
        for(ProLabelEvent.Node node:nodes){
            // contains is case-sensitive and matches the key anywhere in the name.
            if(node.name.contains(searchParam.searchKey)){
                labels.add(node);
            }
            if(node.children != null && !node.children.isEmpty()){
                labels.addAll(filterNodes(node.children, searchParam));
            }
        }
       return orderNodes(labels);
    }

    /**
     * 按分组查找
     */
    private List<ProLabelEvent.Node> filterByGroup(List<ProLabelEvent.Node> nodes){
        ArrayList<ProLabelEvent.Node> labels = new ArrayList<ProLabelEvent.Node>();
        for(ProLabelEvent.Node node:nodes){
            if(searchParam.groups.get(0).value.key.equals(""+node.type)){
                labels.add(node);
            }
            if(node.children != null && !node.children.isEmpty()){
                labels.addAll(filterNodes(node.children, searchParam));
            }
        }
        return orderNodes(labels);
    }

    /**
     * 区域, 楼层进行排序
     */
    private List<ProLabelEvent.Node> orderNodes(List<ProLabelEvent.Node> nodes){
        List<ProLabelEvent.Node> labels = new ArrayList<ProLabelEvent.Node>();
        List<ProLabelEvent.Node> areaLabels = new ArrayList<ProLabelEvent.Node>();
        List<ProLabelEvent.Node> floorLabels = new ArrayList<ProLabelEvent.Node>();

        if(nodes != null && !nodes.isEmpty()){
            for(ProLabelEvent.Node node:nodes){
                //区域 按列表排在前面
                if(node.type == 1){
                    areaLabels.add(node);
                }else {
                    floorLabels.add(node);
                }
            }
        }
        sortByName(areaLabels);
        sortByName(floorLabels);
        labels.addAll(areaLabels);
        labels.addAll(floorLabels);
        return labels;
    }

    /**
     * 按名字进行排序
     * @param list
     */
    public void sortByName(List<ProLabelEvent.Node> list) {

        if (null != list && list.size() > 1) {

            // Collections.sort is stable, so nodes with equal names keep their input order. Names
            // are compared with String.compareTo, which is case-sensitive and orders by character
            // code. The comparison is reduced to -1, 0 or 1.
            Collections.sort(list, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareNodes((ProLabelEvent.Node) o1, (ProLabelEvent.Node) o2);
                }

                public int compareNodes(ProLabelEvent.Node node1, ProLabelEvent.Node node2) {
                    return node1.name.compareTo(node2.name) > 0 ? 1 :
                            node1.name.compareTo(node2.name) == 0 ? 0 : -1;
                }
            });
        }
    }

    private ProLabelEvent.LabelListRes fetchTagTree(String deptId)
    {
        ProLabelEvent.LabelListRes res = new ProLabelEvent.LabelListRes();

        // The Rest.getUserTagTree method is looked up by name and String parameter type, then
        // invoked through LbRestMethodProxy with deptId.
        RestInvoker.RestResult result = LbRestMethodProxy.callMethod(Rest.class,
                RestInvoker.getMethod(Rest.class, "getUserTagTree", String.class), deptId);
        res.fill(result);

        if(result.isSucc)
        {
            res.labelList = (List<ProLabelEvent.Node>) result.result;
            // Only a successful response replaces the cache, so a failed refresh keeps the
            // previous tree.
            LabelTreeManager.getInstance().setLabelTree(res.labelList);
        }
        return res;
    }
}
