/*
 * Outcome of loading the user's department list: the REST status, the entries in items, and a
 * separate error message in attentionErrMsg, with nested data types and the request argument.
 */
package com.selroria.myluban.home;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取登录用户的项目部列表
 */

public class GetDeptsEvent extends RestInvoker.RestStatus {

  public List<com.chad.library.a.a.c.c> items = new ArrayList<>();
  public String attentionErrMsg;

  public static class BranchComp {
    public String orgName;          // 分支机构名称
    public String title;
    public String orgId;

    public int epid;

    public List<DeptEntityWeb> depts = new ArrayList<>();
  }

  public static class AttentionDepartment {
    public String deptName;
    public String deptId;
    public boolean hasNew;
    public String uuid;
    public boolean hasAuth;
    public boolean topping;

  }

  /**
   * getItemType always returns 2. hasAuth starts true, and hasNew is a boxed Boolean that may be
   * null, unlike the primitive flags.
   */
  public static class DeptEntityWeb implements com.chad.library.a.a.c.c, Serializable{
    public String uuid;
    public String deptName;
    public String deptId;
    public Boolean hasNew;

    public boolean topping;         // 是否置顶
    public long toppingTime;        // 置顶时间
    public boolean attention;       // 是否为常用标记
    public boolean hasAuth = true;  // 默认true

    @Override
    public int getItemType() {
      return 2;
    }
  }

  public static class Arg {
    public boolean isRefresh;       // 是否是刷新
  }


}
