/*
 * Carries a batch attribute edit. MultiModifyParam pairs a list of AttrModify values with the
 * HandleInfo components they apply to within one project. The outer event reports success, an
 * error message and whether an exception was handled.
 */
package com.selroria.mylubancommon.events;

import java.util.List;

public class ModifyAttrEvent {

    public static class MultiModifyParam{
        public List<AttrModify> modifyInfoList;
        public List<HandleInfo> handleInfos;
        public Long ppid;
        public String projType; // 项目类型
    }

    public static class AttrModify {
        public String pk;
        public String ik;
        public int it;
        public String iv; // 属性值
    }

    public static class HandleInfo {
        public String handle; // 句柄
        public String spec; // 规格
        public String attrName; // 属性名字
        public String floor; //楼层
        public String subClass; //构件子类
        public String compClass; //构件大类
    }


    public boolean isSucc;
    public String errMsg;
    public boolean isExceptionHandled;
}
