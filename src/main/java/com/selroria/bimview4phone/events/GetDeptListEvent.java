/*
 * Department list result in which each CoDeptIdName gives an id, a name and a nullable Integer
 * count.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class GetDeptListEvent extends RestInvoker.RestStatus {
    public List<CoDeptIdName> result;

    public static class CoDeptIdName implements Serializable {
        public String deptId;
        public String deptName;
        public Integer count;
    }
}
