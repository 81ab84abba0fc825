/*
 * Serializable holder for one extra entry in combined search: a type, a name, a value and an
 * optional boxed id.
 */
package com.selroria.myluban.common;

import java.io.Serializable;

/**
 * 综合搜索额外项
 */

public class SearchExtra implements Serializable {
    public enum ExtraType {
        UNKNOW(0),
        CO_DETAIL(1);

        private int code = 0;

        private ExtraType(int code) {
            this.code = code;
        }

        /**
         * Only code 1 maps to CO_DETAIL; every other code, including 0, gives UNKNOW.
         */
        public static ExtraType fromCode(int code) {
            switch (code) {
                case 1:
                    return CO_DETAIL;
                default:
                    return UNKNOW;
            }
        }
    }

    public ExtraType type;
    public String extraName;
    public String extraValue;
    public Integer extraId;

}
