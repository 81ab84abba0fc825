/*
 * Request shapes for operation logging: BVUserOperLog is one entry with function, function group,
 * two id lists and a list of LogBean key–value extensions.
 */
package com.selroria.lbcommon.userlog;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

public class SendLogInfoEvent extends RestInvoker.RestStatus {

    public static class BVUserOperLog {
        public String function;
        public String functionGroup;
        public List<String> operdeptIds;
        public List<Integer> ppids;

        //扩展字段，扩展某些参数
        public List<LogBean> extendInfos;
    }

    public static class LogBean {
        public String key;
        public String value;
    }
}
