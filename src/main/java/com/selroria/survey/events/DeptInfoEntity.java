/*
 * Holds the project department's survey details fetched by GetSurveyPointJob; DeptInfo is
 * Serializable, so it can be put into an Intent or Bundle.
 */
package com.selroria.survey.events;

import java.io.Serializable;

/**
 * 勘测项目部信息
 */
public class DeptInfoEntity {

    public static class DeptInfo implements Serializable {
        public String deptName;     // 项目名称
        public String proprietor;   // 业主单位
        public String inspector;    // 勘测单位
        public String range;        // 勘测范围半径，单位米
    }
}
