/*
 * Request and result for reading the attributes of several components at once. MultiCompAttrParam
 * lists component handles for one ppid. The event returns entities, attribute templates and error
 * state, and AttrMultiNode and AttrVal form a tree of attribute values.
 */
package com.selroria.mylubancommon.events;

import java.util.ArrayList;
import java.util.List;

public class MultiCompInfoEvent {

    public static class MultiCompAttrParam {
        public Long ppid;
        public ComponentHandle[] handles;
        public String projType;
    }

    public static class ComponentHandle {
        public String handle;
        public String subClass;
        public String floor;
    }

    public boolean isSucc;
    public boolean isExceptionHandled;
    public int errorCode = 0;
    public String errMsg;
    public String uuid;
    public List<CompInfoEntity> result;
    public List<CompInfoEvent.BVAttrTmplInfo> attrTmplList;

    public static class AttrMultiNode {
        public String ik = ""; // 父节点为空
        public String uuid;
        public List<AttrVal> ivs;
        public List<CompInfoEvent.BVAttrTmplInfo> attrTmplList;
        public List<AttrMultiNode> subList;

        /**
         * Only ivs is created here, so a new node starts with an empty value list while subList
         * and attrTmplList stay null until they are filled.
         */
        public AttrMultiNode() {
            ivs = new ArrayList<>();
        }

    }

    public static class AttrVal {
        public int it = 0;
        public GetProjDocEvent.DocInfo docInfo;
        public String iv;
    }

}
