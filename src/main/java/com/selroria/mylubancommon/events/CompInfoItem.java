/*
 * Serializable key/value entry for a component detail, with a display value, a type code, document
 * info and a custom-attribute flag.
 */
package com.selroria.mylubancommon.events;

import java.io.Serializable;

public class CompInfoItem implements Serializable {
    public String ik = ""; // 属性名称
    public String iv = ""; // 属性值
    public String pv = ""; // 展示值
    /**
     * Defaults to -1 until a constructor or caller sets it.
     */
    public int type = -1; // 检索类型: 后期再定；如所面所说，可以通过这个去分别检索已生成和未生成的树结构; 或者直接按内容检索
    public GetProjDocEvent.DocInfo docInfo = new GetProjDocEvent.DocInfo(); // 文档信息
    public boolean hasCustomAttrList = false;//是否有自定义属性接口


    public CompInfoItem() {
    }

    /**
     * Leaves hasCustomAttrList at its false default; the six-argument constructor below sets it
     * explicitly. Both overwrite docInfo, possibly with null.
     */
    public CompInfoItem(String ik, String iv, String pv, int type, GetProjDocEvent.DocInfo docInfo) {
        this.ik = ik;
        this.iv = iv;
        this.pv = pv;
        this.type = type;
        this.docInfo = docInfo;
    }

    public CompInfoItem(String ik, String iv, String pv, int type, GetProjDocEvent.DocInfo docInfo, boolean hasCustomAttrList) {
        this.ik = ik;
        this.iv = iv;
        this.pv = pv;
        this.type = type;
        this.docInfo = docInfo;
        this.hasCustomAttrList = hasCustomAttrList;
    }
}
