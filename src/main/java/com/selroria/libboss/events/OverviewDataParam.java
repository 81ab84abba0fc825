/*
 * Holds the row data and REST result for the overview screen. OverviewCompData is one display row
 * with a title, three item strings and two int codes; OverviewDataRes bundles problem stats,
 * output data, marker appends, filter groups and two flags; ProblemStats adds a name-to-count map
 * to the problem filter fields.
 */
package com.selroria.libboss.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;
import java.util.Map;

public class OverviewDataParam{

  public static class OverviewCompData {
    public String titleName;
    public int proType;
    public String itemDateOne;
    public String itemDateTwo;
    public String itemDateThree;
    public int dataType;

    /**
     * The three item strings come before proType and dataType in the argument order.
     */
    public OverviewCompData(String titleName, String itemDateOne, String itemDateTwo,
        String itemDateThree, int proType,int dataType) {
      this.titleName = titleName;
      this.itemDateOne = itemDateOne;
      this.itemDateTwo = itemDateTwo;
      this.itemDateThree = itemDateThree;
      this.proType = proType;
      this.dataType = dataType;
    }
  }

  public static class OverviewDataRes extends RestInvoker.RestStatus {

      public List<ProblemStats> problemStatsList;
      public List<SpecificOutputParam.NodeFundsInfo> outputDatas;//产值数据
      public List<ProblemEntity.ProblemAppend> appends;//问题标记点以及标记点合并
      public List<ProblemEntity.DynamicGroup> groups;//弹窗筛选条件
      public boolean limit; //是否显示后面看板
      public boolean refreshOutput;
  }

  public static class ProblemStats extends ProblemEntity.ProblemFilter {

    public Map<String, Integer> statsMap;
  }
}
