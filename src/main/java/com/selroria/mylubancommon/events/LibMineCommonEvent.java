/*
 * Result types for department actions, each adding one flag to RestInvoker.RestStatus: isTop for
 * topping and isAttention for attention.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class LibMineCommonEvent {
    public static class SetToppingDeptResult extends RestInvoker.RestStatus {
        public boolean isTop;
    }


    public static class SetAttentionDeptResult extends RestInvoker.RestStatus {
        public boolean isAttention;
    }
}
