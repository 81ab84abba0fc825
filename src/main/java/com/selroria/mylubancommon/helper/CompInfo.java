package com.selroria.mylubancommon.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 组织信息
 */
public class CompInfo {

    public String id;
    public String name;
    public String code;

    public List<CompItem> items = new ArrayList<CompItem>();

    public static class CompItem implements Serializable {
        public String id;
        public String name;
        public String code;
        public boolean enabled;
        public String parentId;

        /**
         * Boxed, so checked can also be null, a third state beside true and false.
         */
        public Boolean checked;
        public boolean expanded;
        public boolean leaf;
    }
}
