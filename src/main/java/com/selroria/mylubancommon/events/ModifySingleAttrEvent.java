/*
 * Parameters for editing the attributes of one component. The two variants differ only in projType
 * as text versus type as an int. The outer event has the same outcome fields as ModifyAttrEvent.
 */
package com.selroria.mylubancommon.events;

import java.util.List;

public class ModifySingleAttrEvent {

    public static class SingleModifyParam {
        public List<AttrNodeModify> modifyInfoList;
        public ModifyAttrEvent.HandleInfo handleInfo;

        public Long ppid;
        public String projType; // 项目类型
    }


    public static class SingleModifyParam2 {
        public List<AttrNodeModify> modifyInfoList;
        public ModifyAttrEvent.HandleInfo handleInfo;

        public Long ppid;
        public int type;
    }

    public static class AttrNodeModify {
        public String pk;

        /**
         * ik and iv default to empty strings and it defaults to 0, so these fields are never null
         * unless set that way. cpk and pv start as null.
         */
        public String ik = "";
        public int it = 0;
        public String iv = ""; // 属性值

        public String cpk;
        public String pv;
    }


    public boolean isSucc;
    public String errMsg;
    public boolean isExceptionHandled;
}
