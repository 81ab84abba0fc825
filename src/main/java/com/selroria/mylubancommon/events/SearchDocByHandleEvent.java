package com.selroria.mylubancommon.events;

import java.io.Serializable;
import java.util.List;

/**
 * 获取构件支持的文档类型
 */
public class SearchDocByHandleEvent {

    //搜索文档的param
    public static class SearchDocInfoByComponentParam {
        public long ppid;              //项目ppid
        public String searchKey;            //搜索关键字
        public int offset;             //分页offset
        public int pageSize;           //分页size
        /**
         * A boxed Long, so it can be left null, unlike ppid, offset and pageSize, which default to
         * 0.
         */
        public Long lastModifyTimeStamp;      //上传时间戳

        public List<Common.DynamicGroupParam> groups;//动态过滤规则

        public HandleInfo handle;
    }

    public static class HandleInfo implements Serializable {
        public String handle;
        public String spec;
        public String compClass;
        public String subClass;
        public String attrName;
        public String floor;
    }

    public boolean isSucc;
    public boolean isExceptionHandled;
    public int errorCode;
    public String errMsg;

    public List<DocType> result;
    public List<GetProjDocEvent.DocInfo> docInfos;

}
