/*
 * Data types for the followed-departments and followed-reform lists: request bodies for following
 * and pinning departments, one list row per kind of followed content, and the REST result types
 * the jobs fill. GetMineAttentionJob builds MineAttentionBean rows from a MineAttentionDeptResult
 * and, when present, a problem list.
 */
package com.selroria.mine.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的关注：关注的项目部及整改
 */
public class MineAttentionEvent {

    /**
     * DEPT rows hold MineAttentionDept entries; REFORM rows hold entries from the boss service's
     * problem list.
     */
    public enum AttentionType {
        DEPT, REFORM
    }

    /** 我的关注列表的一行：一类关注内容及其条目 */
    public static class MineAttentionBean {
        public AttentionType attentionType;
        public String attentionItemName;
        /**
         * Count shown for the row; for REFORM rows it can be the server's total rather than the
         * size of attentionList.
         */
        public int attentionListNum;
        /**
         * Typed as Object so one row type can carry departments or problem entries; starts empty,
         * never null.
         */
        public List<Object> attentionList = new ArrayList<>();
    }

    public static class MineAttentionDept implements Serializable {
        public String deptId;
        public String deptName;
        public String uuid;
        public boolean hasNew;
        public boolean hasAuth;
        public boolean topping;
    }

    /**
     * Request body for the follow/unfollow POST; the flag is also echoed back as isAttention in
     * the job's result.
     */
    public static class SetAttentionParam {
        public List<String> deptIds;
        public boolean attention;

        public SetAttentionParam(List<String> deptIds, boolean attention) {
            this.deptIds = deptIds;
            this.attention = attention;
        }
    }

    /**
     * Request body for the pin/unpin POST; the flag is echoed back as isTop in the job's result.
     */
    public static class SetToppingParam {
        public List<String> deptIds;
        public boolean topping;

        public SetToppingParam(List<String> deptIds, boolean topping) {
            this.deptIds = deptIds;
            this.topping = topping;
        }
    }

    public static class MineAttentionResult extends RestInvoker.RestStatus {
        public List<MineAttentionBean> attentionItemList;
    }

    public static class MineAttentionDeptResult extends RestInvoker.RestStatus {
        public List<MineAttentionDept> mineAttentionDeptList;
    }
}
