/*
 * Groups request and response shapes for project file info: GetProRateInfoArg takes a ppid,
 * ProjectTotalFileInfo returns four BVProjFileInfo entries, and Res returns a list of
 * ImageLoaderHelper.ImageSource paths.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

public class GetProRateInfoEvent {
    public static class GetProRateInfoArg {
        public Integer ppid;
    }

    public static class ProjectTotalFileInfo extends RestInvoker.RestStatus {
        public BVProjFileInfo projPic_small;
        public BVProjFileInfo projPic_big;
        public BVProjFileInfo state_thumb;
        public BVProjFileInfo state_progress;

    }

    public static class BVProjFileInfo extends BVFileInfo{
        public String updateTime;
    }
    /**
     * BVProjFileInfo inherits these four fields and adds updateTime; fileSize is a primitive long,
     * so it defaults to 0 and is never null.
     */
    public static class BVFileInfo{
        public String fileUuid;
        public String fileName;
        public String fileMd5;
        public long fileSize;
    }

    public static class Res extends RestInvoker.RestStatus {
        public List<ImageLoaderHelper.ImageSource> pathList;
    }
}
