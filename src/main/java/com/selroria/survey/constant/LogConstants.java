/*
 * Holds the labels for survey operation log entries. Three enums give the module, group and
 * function labels through getValue, and buildGroup joins a module label and a group label into one
 * function-group string.
 */
package com.selroria.survey.constant;

import com.selroria.mylubancommon.helper.ProjectLogService;

/**
 * 勘测模块的操作日志名称
 */
public class LogConstants {

    /**
     * Delegates the joining to ProjectLogService.joinWithArrow; for example,
     * buildGroup(AppModule.HOME_PAGE.getValue(), AppGroup.SURVEY.getValue()) joins 首页 and 勘测定点.
     */
    public static String buildGroup(String module, String group) {
        return ProjectLogService.joinWithArrow(module, group);
    }

    public enum AppModule {
        HOME_PAGE("首页");

        private final String value;

        AppModule(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum AppGroup {
        SURVEY("勘测定点");

        private final String value;

        AppGroup(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum AppFunction {
        SURVEY_ADD("添加勘测点信息"),
        SURVEY_EDIT("编辑勘测点信息");

        private final String value;

        AppFunction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
