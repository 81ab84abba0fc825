/*
 * Type list result. Its result entries are CoTypeVo, which keeps only typeId, name and color from
 * the fuller CoType record. Param.isRefresh is a primitive flag that starts false.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class GetCooperationTypeEvent extends RestInvoker.RestStatus {
    public List<CoTypeVo> result;

    public static class CoType {
        public String typeId;
        /**
         * 0:协同 1:预警,不可见
         */
        public Integer type;
        public String name;
        public Integer isRev;
        public Integer isShow;
        public Integer epId;
        /**
         * 产品线id
         */
        public Integer productId;
        public String color;
        public String createBy;
        public String updateBy;
        /**
         * The audit times createAt and updateAt are kept as strings, not as millisecond numbers.
         */
        public String createAt;
        public String updateAt;
    }

    public static class CoTypeVo implements Serializable {
        public String typeId;
        public String name;
        public String color;
    }

    public static class Param {
        public boolean isRefresh;
    }
}
