package com.selroria.mylubancommon.helper;

public class SearchEnums {

    /**
     * 加载方式
     */
    public enum LoadMode {
        DEFAULT,
        REFRESH,
        LOAD
    }

    /**
     * 搜索类型
     */
    public enum SearchType{
        /**
         * Ordinals follow declaration order. Add new search types at the end if ordinals are
         * stored or compared anywhere.
         */
        SEARCH_COMP,        //组织树搜索
        SEARCH_COLLABORATION,   //协同搜索
        SEARCH_DOC,         //文档搜索
        SEARCH_NODE,        //协同个人搜索
        SEARCH_DYNAMIC,     //动态搜索
        SEARCH_CONTACTS,    //联系人搜索
        SEARCH_LABEL,
        SEARCH_FOLDER,      //文件夹搜索
        SEARCH_CONSUME,     //消耗管理 人员汇总
        SEARCH_DWG,         //工程图纸
        SEARCH_PDF_DRAWING,     //PDF图纸
        SEARCH_PROJ_MONITOR,    //项目监控
        SEARCH_DEPT_MONITOR,    //部门监控
        SEARCH_MINEFOLLOW_DEPT  //我关注的搜索部门
    }

}
