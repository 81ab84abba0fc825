/*
 * List node that holds organisation data and maps its numeric type onto one of two item kinds for
 * an adapter.
 */
package com.selroria.mylubancommon.events;

import com.chad.library.a.a.c.c;

public class BranchCompNode implements c {
    public String parentId;
    public int type;
    public int epid;
    public String orgId;
    public String orgName;
    public DeptInfo deptInfo;

    @Override
    public int getItemType() {
        // Folds type into two item kinds: 0 and -1 both give 0, and any other value gives 1; for
        // example, a type of 2 or 5 returns 1.
        return (type == 0 || type == -1) ? 0 : 1;
    }

    public static class DeptInfo {
        public String uuid;//组织id
        public Boolean hasNew;//是否有未读信息
        public boolean isRead;
        /**
         * Defaults to true, so a DeptInfo that nobody fills in reads as authorised.
         */
        public boolean hasAuth = true;
        public boolean attention;
        public String attentionTime;
    }
}
