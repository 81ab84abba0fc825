/*
 * Request body for a label search, made of a search key, a department id and a list of dynamic
 * group parameters.
 */
package com.selroria.bimview4phone.events;

import com.selroria.mylubancommon.events.Common;

import java.util.List;

public class SearchLabelParam {

    public static class SearchLabelBVParam {
        public String searchKey;
        public String deptId;
        public List<Common.DynamicGroupParam> groups;
    }

}
