/*
 * Holds one key/value entry with a display value, an extra key, a content type and attached
 * document info.
 */
package com.selroria.mylubancommon.events;

public class CompCustomInfoItem {
    public String ik = "";
    public String iv = "";
    public String pv = "";
    public String cpk = "";
    /**
     * Starts at -1, which is neither of the documented kinds 0 (text) and 1 (image), until a
     * caller sets it.
     */
    public int type = -1;
    // type: 0_文本, 1_图片
    public GetProjDocEvent.DocInfo docInfo = new GetProjDocEvent.DocInfo();

    public CompCustomInfoItem() {
    }

    /**
     * Overwrites every default, including docInfo, which becomes null if null is passed.
     */
    public CompCustomInfoItem(String ik, String iv, String pv,
                              String cpk, int type, GetProjDocEvent.DocInfo docInfo) {
        this.ik = ik;
        this.iv = iv;
        this.pv = pv;
        this.cpk = cpk;
        this.type = type;
        this.docInfo = docInfo;
    }
}
