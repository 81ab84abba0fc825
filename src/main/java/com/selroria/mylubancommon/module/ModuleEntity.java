/*
 * Plain data holders for module responses. ModuleResult adds the fetched list to the REST status.
 * Each ModuleServer carries an id, name, icon URL, visible flag and a ModuleParent, and
 * RecommendModule is filled entirely by its constructor. No type here does anything beyond storing
 * fields.
 */
package com.selroria.mylubancommon.module;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;

public class ModuleEntity {

    public static class RecommendModule {
        public String moduleId; // 模块Id
        public String moduleName;//模块名称
        public String iconUrl;//icon图片的url
        public String guidePage;

        public RecommendModule(String moduleId, String moduleName, String iconUrl, String guidePage) {
            this.moduleId = moduleId;
            this.moduleName = moduleName;
            this.iconUrl = iconUrl;
            this.guidePage = guidePage;
        }
    }


    public static class ModuleResult extends RestInvoker.RestResult {
        /**
         * Assigned by GetModuleJob.fetchModules only after a successful call. Otherwise it keeps
         * its default of null.
         */
        public ArrayList<ModuleServer> modules;
    }


    public static class ModuleServer {
        public String moduleId;// 模块Id
        public String moduleName;//模块名称
        public String iconUrl;//icon图片
        public boolean visible;//是否可见
        public ModuleParent parentModule;//父模块
    }

    public static class ModuleParent {
        public String moduleId;// 模块Id
        public String moduleName;// 模块名称
        public String iconUrl;// logo图片地址
        public String recommendUrl;
        public boolean isRecommend;// 是否推荐模块
        public boolean isAuth;// 是否需要授权
    }

}
