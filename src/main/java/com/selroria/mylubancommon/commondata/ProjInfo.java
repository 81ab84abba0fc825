package com.selroria.mylubancommon.commondata;

import java.io.Serializable;

/**
 * Desc:      工程信息
 */
public class ProjInfo implements Serializable {
    public int productId;  //product id
    public String deptId;  //项目承载单位id
    public String deptName;  //项目所在单位
    /**
     * An Integer, so it may be null when unset, unlike productId which defaults to 0.
     */
    public Integer ppid;
    public String projName;  //工程名
    public String modelUuid; //模型uuid
    public String subType;   //域派子类型
    public String projType;  //工程类型
    public String title;     //首页资料标题
}
