/*
 * Holds BIM project search data. ProjectSearchBVMResult wraps a ProjectResult, whose count and
 * list of ProjectBVMInfo describe the projects found. Each project may point to a model FileInfo
 * and to a ProjectPicFileInfo that holds small and large picture info.
 */
package com.selroria.mylubancommon.events;

import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class LibBimCommonEvent implements Serializable {

            public static class ProjectBVMInfo implements c, Serializable {

                /**
                 * Always returns 3, so every ProjectBVMInfo reports the same item type whatever
                 * its fields hold.
                 */
                @Override
                public int getItemType() {
                    return 3;
                }

                public Long ppid ; // 项目Id

                public Integer productId; // 项目产品

                public String projName; // 项目名称

                public Integer projType;

                //模型信息 可能为空
                public FileInfo modelInfo;


                public String updateTime; // 项目近期更新时间


                public Integer projModle; //类型


                public String deptId;    //分公司Id


                public String deptName;    //分公司名称
                public String subType; //项目专业
                public ProjectPicFileInfo picFileInfo; //项目缩略图

            }



                public static class ProjectSearchBVMResult extends RestInvoker.RestStatus{
                    public ProjectResult projectResult; // 模型信息
                }

                public static class ProjectResult{
                    public int count; // 项目总数
                    public List<ProjectBVMInfo> infos; // 项目信息
                }
    /**
     * Declared without static, so a FileInfo can only be created through an enclosing
     * LibBimCommonEvent instance. Serializing it also writes out that enclosing instance.
     */
    public class FileInfo implements Serializable{
        public String fileUUID; // 模型文件uuid
        public String fileName; // 模型名称
        public String md5;    // 模型文件md5
        public Long fileSize; //模型文件大小
    }
    public static class ProjectPicFileInfo implements Serializable {
        public Common.ProjectBVMFileInfo smallPicFileInfo; //	小图信息
        public Common.ProjectBVMFileInfo  bigPicFileInfo;//	大图信息
    }
}
