/*
 * Serializable holder for one dwg file with its ids, bare name and full path; md5 and uuid start
 * as empty strings rather than null.
 */
package com.selroria.mylubancommon.commondata;

import java.io.Serializable;

/**
 * 生成 创建icon相关 dwg文件对象
 */
public class DwgFile implements Serializable {
    public int ppid;
    public String docId;
    public String docName; //不带路径的文件名
    public String filePath; //带路径文件名
    public String md5 = "";
    public String uuid = "";
}
