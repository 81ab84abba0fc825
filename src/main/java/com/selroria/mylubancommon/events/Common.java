/*
 * Holds shared request and response shapes: a paging pair, a component-filter model and file or
 * session descriptors. The filter model is the core. DynamicGroup and DynamicItem describe the
 * choices on offer as a tree. DynamicGroupParam and DynamicItemParam describe the chosen path as a
 * linked chain. FilterParam and CompnameParam carry those choices alongside a search key.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class Common {
    public static class BasicPage {
        public Integer currentPage;
        public Integer pageSize;

        public BasicPage() {
        }

        /**
         * The int arguments are autoboxed into the Integer fields; the no-arg constructor leaves
         * both fields null instead.
         */
        public BasicPage(int currentPage, int pageSize) {
            this.currentPage = currentPage;
            this.pageSize = pageSize;
        }
    }

    /**
     * 构件条件过滤器的条件条目
     */
    public static class DynamicGroup implements Serializable {
        //类型，0表示单选，1表示多选，2表示树形单选,3是树形多选，4是查询(输入关键字),5是filter?
        public Integer type;
        //名字
        public String name;
        //二级节点条目
        public List<DynamicItem> list;
    }

    /**
     * 构件条件过滤器的二级条目
     */
    public static class DynamicItem implements Serializable {
        //二级条目键值
        public String key;
        //二级条目名称
        public String name;
        /**
         * Each item can hold further DynamicItem children, so one group can describe a tree of any
         * depth; the two-argument constructor leaves this list null.
         */
        public List<DynamicItem> childList;

        public DynamicItem() {
        }

        public DynamicItem(String key, String name) {
            this.key = key;
            this.name = name;
        }

    }

    /**
     * 构件条件过滤器的二级条目
     */
    public static class DynamicGroupParam implements Serializable {
        /**
         * The type here pairs with a single chosen value, unlike DynamicGroup, which holds the
         * whole list of choices.
         */
        public Integer type;
        //二级条目键值
        public DynamicItemParam value;
    }

    /**
     * Each param holds one key and at most one child, so a selection deep in the DynamicItem tree
     * is expressed as a chain of nested params, one per level.
     */
    public static class DynamicItemParam implements Serializable {
        //二级条目键值
        public String key = "";
        //子条目
        public DynamicItemParam child;
    }

    /**
     * 构件条件过滤器的过滤串
     */
    public static class FilterParam implements Serializable {
        public List<DynamicGroupParam> groupParamList;
        public String searchKey;
    }


    /**
     * 构件条件参数列表
     */
    public static class CompnameParam implements Serializable {
        public Integer ppid;//项目id
        public String searchKey;//关键字
        public List<DynamicGroupParam> groups;
    }


    public static class CompnameSubcompclass implements Serializable {
        /**
         * The arguments run compname, subcompclass, compClass, which is not the order the fields
         * are declared in. All three are Strings, so swapped arguments still compile.
         */
        public CompnameSubcompclass(String compname, String subcompclass, String compClass) {
            this.compname = compname;
            this.subcompclass = subcompclass;
            this.compClass = compClass;
        }

        public String compClass;
        public String compname;
        public String subcompclass;
    }

    public static class FloorCompname implements Serializable {
        public String floor; //  楼层
        public boolean allFloor; //是否 全楼查询
        public List<CompnameSubcompclass> compNames;
    }

    /**
     * 构件条件参数列表
     */
    public static class CompnameResultParam extends CompnameParam implements Serializable {
        /**
         * Inherits ppid, searchKey and groups from CompnameParam and adds the per-floor component
         * names; projType here is an Integer.
         */
        public List<FloorCompname> floorCompnames;
        public Integer projType;
    }

    public static class FloorHandle implements Serializable {
        public String floor; //  楼层
        public String handle; //构建id
        public FloorHandle() {
        }
        public FloorHandle(String floor, String handle) {
            this.floor = floor;
            this.handle = handle;
        }
    }

    public static class ProjectBVMFileInfo implements Serializable{
        public Integer ppid;
        public String fileUUID;
        public Long   fileSize;
        public String fileName;
        public String md5;
        public Integer filetype;
        public String downloadURL;
        /**
         * The only constructor takes the UUID, so every instance is created with fileUUID set and
         * the other fields null or unset.
         */
        public ProjectBVMFileInfo(String fileUUID) {
            this.fileUUID = fileUUID;
        }
    }


    /**
     * Unlike the nested types around it, this class is not static, so creating an instance needs
     * an enclosing Common instance.
     */
    public class ModleFileInfo {
        public Integer ppid; //项目id
        public String fileUUID; //模型文件的UUID
        public String fileMD5; //模型文件的MD5
        public String fileName;//名字
        public long fileSize;//大小
        public List<String> urlList;

    }

    //授权
    public static class HandleSessionArg {
        public HandleSessionArg(String casAuthURL, String targetURL) {
            this.casAuthURL = casAuthURL;
            this.targetURL = targetURL;
        }

        public String casAuthURL;
        public String targetURL;
    }

    public static class HandleSessionRes extends RestInvoker.RestStatus {
        /**
         * Defaults to true unless the response or a caller sets it otherwise.
         */
        public boolean showErrMsg = true;
    }

    /**
     * Adds no fields, so it carries only what RestInvoker.RestStatus defines.
     */
    public static class CommonNoDataResult extends RestInvoker.RestStatus {
        
    }

}
