/*
 * Carries the request and result for checking which drawings changed on the server. Arg names the
 * project and space, and Param lists document ids. The event object holds the unchanged drawings,
 * plus a map of server entries keyed by string.
 */
package com.selroria.drawings.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 检查服务器dwg版本更新事件
 */
public class CheckDwgUpdateEvent extends RestInvoker.RestStatus {

    public static class Arg {
        public Integer ppid; // 项目id
        public String deptId; // 空间id
    }

    public static class Param {
        public List<String> docIdList;// docId集合
    }

    //返回没发生变化的dwg
    public List<GetDwgFileListEvent.DwgInfo> result = new ArrayList<>();
    //用作缓存服务器返回的dwg
    public Map<String, GetDwgFileListEvent.DwgInfo> cacheServer = new HashMap<>();
}
