package com.selroria.mylubancommon.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 组织信息
 */
public class CompInfo {

    public String orgName;
    public String name;
    public String code;

    public List<CompItem> items = new ArrayList<CompItem>();

    public static class CompItem implements Serializable {
        public String id;
        public String name;
        public String code;
        public boolean topping;
        public String parentId;

        /**
         * Boxed, so hasNew can also be null, a third state beside true and false.
         */
        public Boolean hasNew;
        public boolean hasAuth;
        public boolean attention;
    }
}
