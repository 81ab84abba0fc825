/*
 * Holds display names for the module, page and function of operation-log entries, each enum
 * constant keeping its name string for getValue. buildFunctionGroup combines a module and a page
 * name through ProjectLogService.joinWithArrow.
 */
package com.selroria.mine.collect;

import com.selroria.mylubancommon.helper.ProjectLogService;

/**
 * 我的模块的操作日志名称
 */
public class CollectManager {

    /**
     * Takes plain strings, for example Module.MY.getValue() and Page.MY_ATTENTION.getValue(), not
     * the enum constants.
     */
    public static String buildFunctionGroup(String module, String page) {
        return ProjectLogService.joinWithArrow(module, page);
    }

    public enum Module {
        MY("我的");

        private final String value;

        Module(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Page {
        MY_ATTENTION("我的关注");

        private final String value;

        Page(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Function {
        MY_ATTENTION_DEPT("查看关注项目部"),
        MY_ATTENTION_RECTIFICATION("查看关注整改");

        private final String value;

        Function(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
