/*
 * Holds the plain data passed to and from the search jobs: request parameters for the combined and
 * department searches, result wrappers that carry RestStatus success and error details, the title
 * row placed in combined results, and the cell model for the type picker. Only SearchDataTitleItem
 * carries behaviour, reporting item type 1 so the adapter can tell title rows from entries.
 */
package com.selroria.myluban.colligatesearch;

import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.myluban.common.SearchType;
import com.selroria.myluban.home.GetDeptsEvent;
import com.selroria.mylubancommon.events.LibBimCommonEvent;

import java.util.ArrayList;
import java.util.List;

public class ColligateSearchEvent {

  public static class ColligateSearchParam {
    public String keyWord;    // 查询的关键字
    public int searchType;    // 查询的类型
  }

  public static class ColligateSearchResult extends RestInvoker.RestStatus {
    public ColligateSearchBean searchResult;
  }

  public static class ColligateSearchBean {
    public List<GetDeptsEvent.DeptEntityWeb> departmentInfoList; // 项目集合
    public List<LibBimCommonEvent.ProjectBVMInfo> projectInfoList;    // 工程集合
  }

  /**
   * 搜索结果中的标题
   */
  public static class SearchDataTitleItem implements c {
    public String titleNmae;      // 标题名称
    public SearchType searchType; // 标题类型
    public boolean isShowMoreView; // 是否显示更多图标

    public SearchDataTitleItem(String titleNmae, SearchType searchType, boolean isShowMoreView) {
      this.titleNmae = titleNmae;
      this.searchType = searchType;
      this.isShowMoreView = isShowMoreView;
    }

    /**
     * The activity's click handler acts only on type 3, so tapping a title row starts nothing
     * there.
     */
    @Override public int getItemType() {
      return 1;
    }
  }

  public static class SearchTypeItem {
    public String typeName;      // 搜索类型
    public int typeIconResId; // 搜索类型图标id
  }

  /** 获取项目列表 */
  public static class GetDeptListParam {
    public String searchKey;
    public List<GetDeptsEvent.DeptEntityWeb> haveDeptList;
  }

  public static class GetDeptListResult extends RestInvoker.RestStatus {
    /**
     * Starts as an empty list rather than null, so a result that never sets it still gives an
     * empty list.
     */
    public List<GetDeptsEvent.DeptEntityWeb> departmentInfoList = new ArrayList<GetDeptsEvent.DeptEntityWeb>();
  }

}
