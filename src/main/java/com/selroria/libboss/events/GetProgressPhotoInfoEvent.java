/*
 * Models the request and response for fetching a progress photo record by progressId.
 * ReponseResult holds project, node and shooting details plus a list of AttachmentParam entries;
 * PhotoInfo repeats those record fields together with one attachment's fields and an error code
 * and message, so one flat object describes one photo. PhotoInfo equality and hash depend only on
 * attachmentId, so in hash-based collections two entries for the same attachment count as one.
 */
package com.selroria.libboss.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class GetProgressPhotoInfoEvent {
  public static class RequestParam {
    public String progressId;

    public RequestParam(String progressId) {
      this.progressId = progressId;
    }
  }

  public static class AttachmentParam implements Serializable {

    public String attachmentId;    //附件id
    public String fileName;       //附件名称
    public Long fileSize;         //附件大小
    public String md5;            //md5
    public String thumbUuid;     //缩略图UUID
  }

  public static class Result extends RestInvoker.RestStatus {
    public String progressId;
    public ReponseResult progressPhotoInfo;
  }

  public static class ReponseResult implements Serializable {

    public Integer ppid;                          //项目ID
    public String projName;                       //项目名称
    public String deptName;                       //项目部名称
    /**
     * Primitive long, so it reads 0 when never set.
     */
    public long photoDate;                        //图片拍摄时间
    public String photoPeople;                    //图片拍摄人
    public String photoPeopleRealName;            //图片拍摄人真实姓名
    public String location;                       //地理位置
    public String nodeId;                         //节点id
    public String nodeName;                       //节点名称
    public String photoDesc;                      //图片描述
    public List<AttachmentParam> attachments;     //图片信息列表
  }

  public static class PhotoInfo {
    public String progressId;                 //计划追踪id
    public String attachmentId;    //附件id
    public String fileName;       //附件名称
    public String thumbUuid;     //缩略图UUID
    public Long fileSize;         //附件大小
    public String md5;            //md5
    public int errCode;           //错误码
    public String errMsg;         //错误信息

    public Integer ppid;                          //项目ID
    public String projName;                       //项目名称
    public String deptName;                       //项目部名称
    public long photoDate;                        //图片拍摄时间
    public String photoPeople;                    //图片拍摄人
    public String photoPeopleRealName;            //图片拍摄人真实姓名
    public String location;                       //地理位置
    public String nodeId;                         //节点id
    public String nodeName;                       //节点名称
    public String photoDesc;                      //图片描述

    /**
     * Compares attachmentId alone; every other field, progressId included, is ignored.
     */
    @Override public boolean equals(Object x) {
      return x instanceof PhotoInfo && attachmentId.equals(((PhotoInfo) x).attachmentId);
    }

    /**
     * Matches equals by hashing attachmentId alone, giving 0 for a null id.
     */
    @Override public int hashCode() {
      return attachmentId == null ? 0 : attachmentId.hashCode();
    }
  }
}
