/*
 * Holds the coid argument and the REST result listing a problem's operation history; the
 * constructor starts result as an empty list rather than null.
 */
package com.selroria.libboss.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

public class GetProblemTrendsParam extends RestInvoker.RestStatus{

  public static class Arg {
    public String coid;

    public Arg(String coid) {
      this.coid = coid;
    }
  }

  public List<OperationInfo> result;

  public GetProblemTrendsParam() {
    result = new ArrayList<>();
  }

  public static class OperationInfo {

    public String operation; //操作描述
    public String operationTime; //操作时间
    public String username; //用户
    public String avatarUuid; //用户头像
    public Long operationDateTime; //时间戳

  }
}
