/*
 * Defines the paged request for a drawing list and the drawing record that the list returns. Arg
 * pages a project list; DeptParam, wrapped in DeptArg, pages a space list. Both page by lastTime
 * together with pageSize and count. Each DwgInfo mixes server fields with local download fields
 * such as status, progress and lastOpenTime. It also has an updateStatus that DwgListAdapter uses
 * to mark updated or deleted drawings, and the event holds the loaded list.
 */
package com.selroria.drawings.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetDwgFileListEvent extends RestInvoker.RestStatus {
    public static class Arg {

        public Integer ppid;// 项目id
        public String searchKey;// 搜索关键字
        public List<Common.DynamicGroupParam> groups;// 动态分组参数
        public Long lastTime;// 分页的最后时间
        public Integer pageSize;// 每页数目
        public Integer count;// 前端已经加载条数

        /**
         * Builds a debug string in which searchKey and lastTime are wrapped in single quotes; a
         * null field prints as null.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Arg{");
            sb.append("ppid=").append(ppid);
            sb.append(", searchKey='").append(searchKey).append('\'');
            sb.append(", groups=").append(groups);
            sb.append(", lastTime='").append(lastTime).append('\'');
            sb.append(", pageSize=").append(pageSize);
            sb.append(", count=").append(count);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Pairs the space query with a flag that asks for recently used CAD files to be loaded as
     * well.
     */
    public static class DeptArg {
        public DeptParam param;
        public boolean loadRecentlyDwg; // 是否要加载最近使用的cad
    }

    public static class DeptParam {
        public Integer ppid; // 项目id
        public String deptId; // 空间id

        public String searchKey;// 搜索关键字
        public List<Common.DynamicGroupParam> groups;// 动态分组参数
        public Long lastTime; //读取cad-list截止的时间
        public Integer pageSize;// 每页数目
        public Integer count;// 前端实际已经加载条数
    }

    /**
     * Serializable, which needs every non-transient field type to be serializable too; the status
     * field is an enum, since DwgListAdapter switches on its constants, so it qualifies.
     */
    public static class DwgInfo implements Serializable {
        public String docId; // 图纸docId
        public Integer ppId; // 项目Id
        public String fileName;// 图纸名称
        public String extension; // 文件后缀
        public Integer fileSize;// 图纸大小
        public String fileUUID; // 图纸UUID
        public String fileMD5;  //图纸文档md5 (这就是旧的md5,旧的uuid)
        public Long createTimeMills; // 创建时间
        public Long modifyTimeMills; // 修改时间
        public String createUser; // 创建人
        public String modifyUser; //修改人
        public Integer enterpriseId; // 公司Id
        public Integer docType; // 文档类型 1001：最新版文档 1002：旧版文档 1003：历史版本文档 1004：回收站文档 1005：公共空间文档 2001：我的附件 2002：我的收藏 2003：我的分享 2004：本地文档
        public Integer relType; // 文档引用状态 0：直接上传 1：文档 2：收藏 3：附件 4：最新版本文档
        public String serverUuid; //服务器图纸md5
        public DownloadRecord.PROJ_DOC_STATUS status; // 图纸状态，是否下载及下载中
        public long lastOpenTime; // 最近一次打开时间
        public int progress; // 下载进度
        public Long weaveTimeMills; //cad版本时间
        public Integer fileType; // 文件类型
        public boolean isPreview; // 是否为预览图纸
        /**
         * Defaults to NORMAL, so a record that was never compared with the server counts as
         * unchanged; in mode 0, DwgListAdapter then routes a row tap to onItemClick.
         */
        public UpdateStatus updateStatus = UpdateStatus.NORMAL; // 图纸更新状态,有新增，修改，删除
    }

    public enum UpdateStatus implements Serializable {
        NORMAL, DELETE, UPDATE
    }

    /**
     * Starts empty rather than null, so readers can iterate it even when nothing was loaded.
     */
    public List<DwgInfo> dwgInfos = new ArrayList<>();
}
