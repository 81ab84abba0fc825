/*
 * Request and result types for pinning or unpinning departments: Arg lists the department ids and
 * the flag, and Result carries only the REST status.
 */
package com.selroria.myluban.home;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

public class DeptToppingEvent {

  public static class Arg {
    public List<String> deptIds = new ArrayList<>();
    public boolean topping;     // topping设置置顶/取消置顶
  }

  public static class Result extends RestInvoker.RestStatus {

  }

}
