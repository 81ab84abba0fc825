/*
 * Shapes material data for a grouped list. MaterialsParam carries a ppid, floor and handle, and
 * MaterialsResult returns groupEntities typed as c, mixing MaterialsGroupEntity and
 * MaterialsChildEntity items. MaterialsResponseEntity holds the raw form: a list of MaterialsTmpl
 * attribute templates and a MaterialsAttr tree whose subList nests further attributes.
 */
package com.selroria.bimview4phone.events;

import com.chad.library.a.a.c.a_2;
import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

public class MaterialsEvent {
    public static class MaterialsParam {
        public int ppid;
        public String floor;
        public String handle;

        /**
         * Takes an Integer ppid but stores it in a primitive int, so passing null throws
         * NullPointerException on unboxing.
         */
        public MaterialsParam(Integer ppid, String floor, String handle) {
            this.ppid = ppid;
            this.floor = floor;
            this.handle = handle;
        }
    }

    public static class MaterialsResult extends RestInvoker.RestStatus {
        public List<c> groupEntities;
    }

    public static class MaterialsChildEntity implements c {
        public String name;
        public String value;
        public com.selroria.mylubancommon.events.GetProjDocEvent.DocInfo docInfo;

        /**
         * Reports item type 2, against 1 for MaterialsGroupEntity, so the two kinds in
         * groupEntities can be told apart by this value.
         */
        @Override
        public int getItemType() {
            return 2;
        }
    }

    public static class MaterialsGroupEntity extends a_2<MaterialsChildEntity> implements c {
        public String mGroupName;

        public MaterialsGroupEntity(String mGroupName) {
            this.mGroupName = mGroupName;
        }

        /**
         * Every group reports level 0.
         */
        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public int getItemType() {
            return 1;
        }
    }

    /**
     * 动态属性
     */
    public static class MaterialsResponseEntity{
        public List<MaterialsTmpl> attrTmplList;
        public MaterialsAttr attr;
    }

    public static class MaterialsAttr{
        public int it = 0;
        public String pv;
        public String ik;
        public String iv;
        public String cpk;
        public com.selroria.mylubancommon.events.GetProjDocEvent.DocInfo docInfo;
        public ArrayList<MaterialsAttr> subList;
    }

    public static class MaterialsTmpl{
        public String attrGroupName;
        public List<SubAttrInfo> subAttrInfos;
    }

    public static class SubAttrInfo{
        public String attrName;
        public List<String> attrValues;
    }
}
