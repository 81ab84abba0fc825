/*
 * Collects the query, filter and result types for the problem list and its filters. Several types
 * extend ProblemFilter, which supplies type ids and marker id, colour and name, so query
 * conditions, appends and concerning-problem groups share those fields. makeDefaultConditions
 * fills a ProblemQueryCondition from ProblemCache, and Node.toId builds a combined key for project
 * tree entries.
 */
package com.selroria.libboss.events;

import android.content.Context;
import android.widget.RelativeLayout;

import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.ui.view.FilterLayout;
import com.selroria.lubanmobile.job.RestInvoker;
import com.multilevel.treelist.a_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class ProblemEntity {

  public static class GetProblemListArg {

    public ProblemQueryCondition param;
    public FollowProblemEvent.Arg followArg;
    /**
     * Copy-on-write set, so iteration works on a snapshot and needs no outside locking while other
     * threads add coids.
     */
    public CopyOnWriteArraySet<String> coids;
  }

  public static class ProblemQueryCondition extends ProblemFilter {
    public Boolean mine;
    public Boolean follow;
    public List<Integer> ppidList;
    public List<Integer> projTypeList;
    public List<Integer> statusList;
    public List<String> priorityList;
    public List<Integer> correlationList;
    public Integer currentPage;
    public Integer pageSize;
    public Integer orderBy;
  }

  public static class GetProblemAppendResult extends RestInvoker.RestStatus {

    public List<ProblemAppend> appends;
  }

  public static class ProblemAppendExtra extends ProblemAppend{
    public Integer priority1Count; //重大问题数
  }


  public static class ProblemAppend extends ProblemFilter {
    //最后查询时间,时间戳
    public Long lastSearchTime;
    //新增一级问题数量
    public Integer priority1Append;
  }

  public static class GetConcerningProblemResult extends RestInvoker.RestStatus{
    public List<ConcerningProblem> concerningProblems;
  }

  public static class ConcerningProblem extends ProblemFilter{
    public List<CoPic> pictureList;
    public Integer num;
  }

  public static class CoPic{
    public String coid;
    public String name;
    public String firstPicUuid;
    public Integer modifyStatus;
  }

  public static class ProblemFilter{
    public List<String> typeIdList;
    public Integer markerid;
    public String markerColor;
    public String markerName;
  }

  public static class GetProblemQueryConditionResult extends RestInvoker.RestStatus {

    public List<DynamicGroup> groups;
  }

  public static class DynamicGroup {
    public String name;
    public int type;
    public List<DynamicItem> list;

  }

  public static class DynamicItem {
    public String name;
    public String key;
    /**
     * Items nest through childList, forming a tree of filter choices of any depth.
     */
    public List<DynamicItem> childList;

  }

  /**
   * Overwrites param's filter fields with defaults from ProblemCache: mine and follow both take
   * isMine, and statusList uses the top-level ids when type is anything but -1, e.g. type 0 gives
   * getTopLevelIds() while -1 gives getLevelIds(). projTypeList comes from getStatusIds,
   * correlationList from getTypeIds and orderBy from getDefaultCreatorId. ppidList is reset to
   * null; paging fields and typeIdList are left as they were.
   */
  public static void makeDefaultConditions(ProblemQueryCondition param, boolean isMine, int type) {
    param.mine = isMine;
    param.follow = isMine;
    param.projTypeList = ProblemCache.getInstance().getStatusIds();
    param.statusList = type != -1? ProblemCache.getInstance().getTopLevelIds() : ProblemCache.getInstance().getLevelIds();
    param.correlationList =ProblemCache.getInstance().getTypeIds();
    param.orderBy = ProblemCache.getInstance().getDefaultCreatorId();
    param.ppidList = null;
  }

  public static class GetProjectTreeResult extends RestInvoker.RestStatus {

    public List<Node> projectTree;
  }

  public static class Node {
    public String name;
    public String value;
    public Integer type;
    public String parId;
    public List<Node> children;

    /**
     * Joins type and value with a dash, e.g. type 2 and value "15" give "2-15"; a null type yields
     * "null-15".
     */
    public String toId() {
      return type + "-" + value;
    }
  }

  public static class GetProblemConditionParam {

    public Context context;
    public int priority = -1;
    public boolean mine;
    public RelativeLayout parentLayout;
  }

  public static class GetProblemConditionResult extends RestInvoker.RestStatus {

    public FilterLayout filterLayout;
    public List<a_2> projectNodes;
    public List<a_2> filterNodes;
  }
}
