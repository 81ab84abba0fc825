/*
 * Pairs a project id with an enterprise id; the constructor stores its ppid argument as projectId.
 */
package com.selroria.mylubancommon.commondata;

public class MylubanToken {
    public MylubanToken(String ppid, String epId) {
        this.projectId = ppid;
        this.epId = epId;
    }

    public String projectId;
    public String epId;
}
