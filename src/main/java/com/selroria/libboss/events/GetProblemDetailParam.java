/*
 * Holds the request argument and the REST result for loading one problem's detail by coid.
 * ProblemDetail extends the shared Problem type with follow state, creation time, description and
 * lists of attachments, contacts and locations, each list starting empty rather than null. The
 * nested types implement Serializable so the detail can be passed or stored as one object graph.
 */
package com.selroria.libboss.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.LibBossCommonEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetProblemDetailParam extends RestInvoker.RestStatus{

  public static class Arg {
    public String coid;
    public boolean retry;

    /**
     * Single-argument form leaves retry false.
     */
    public Arg(String coid) {
      this.coid = coid;
      this.retry = false;
    }

    public Arg(String coid, boolean retry) {
      this.coid = coid;
      this.retry = retry;
    }
  }

  public boolean retry;
  public ProblemDetail result;

  /**
   * Fixed role label strings for contacts.
   */
  public static final String CREATOR = "创建人";
  public static final String COLLABORATOR = "负责人";
  public static final String MANAGER = "项目经理";
  public static final String RELATED = "相关人";

  public static class ProblemDetail extends LibBossCommonEvent.Problem implements
      Serializable {
    public Boolean follow; //是否关注问题

    public String createTime; //创建时间

    public String desc; //问题描述

    public List<FileInfo> attachment = new ArrayList<>(); //附件列表
    public List<ContractInfo> contractList = new ArrayList<>(); //问题联系人列表
    /**
     * location holds plain strings, while problemLocations pairs each name with an orgType code.
     */
    public List<String> location = new ArrayList<>(); //问题查找定位信息
    public List<Location> problemLocations = new ArrayList<>(); //问题查找定位信息

  }

  public static class Location implements Serializable {
    public String orgName;
    public int orgType;

    public Location(String orgName, int orgType) {
      this.orgName = orgName;
      this.orgType = orgType;
    }
  }

  public static class FileInfo implements Serializable {

    public String uuid; //附件UUID
    public String name; //附件名称
    public String suffix; //附件后缀
    public Long updateTime; //附件上传时间
    public Long fileSize; //附件大小
  }

  public static class ContractInfo implements Serializable{

    public String name; //联系人名称
    public String jobName; //联系人职位
    public String avatarUuid; //联系人头像UUID
    public String mobile; //联系电话
    public String username; //联系人用户名
    public Integer type; //联系人类型
  }

}
