/*
 * Defines labels for user-operation logging, as enums for mine, log groups and functions that each
 * wrap a display string, and a LogService subclass whose addLog hands records to the parent.
 * joinWithArrow builds two-level labels.
 */
package com.selroria.libboss.log;

import android.text.TextUtils;

import com.selroria.lbcommon.userlog.LogService;
import com.selroria.lbcommon.userlog.SendLogInfoEvent;

public class BossLogService extends LogService {

  public enum MineGroup {
    MY("我的"),
    ;
    private final String label;

    MineGroup(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

  }

  public enum LogGroup {
    SPECTACULARS("看板"),
    RECTIFICATION("整改"),
    OUTPUT("产值"),
    MY_ATTENTION("我的关注"),
    PROGRESS("进度")
    ;
    private final String label;

    LogGroup(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

  }

  public enum LogFunction {
    RECTIFICATION_DETAIL("查看详情（整改）"),
    OUTPUT_DETAIL("查看详情（产值）"),
    PROBLEM("问题"),
    FILTER("筛选"),
    RELATED_PERSON_DIALING("相关人拨号"),
    MY_ATTENTION_RECTIFICATION("我关注的整改"),
    OUTPUT_MAP_OPERATION("地图操作"),
    OUTPUT_VIEW_DETAILS("查看详情"),
    OUTPUT_CURRENT_MONTH("本月"),
    OUTPUT_CURRENT_SEASON("本季"),
    OUTPUT_CURRENT_YEAR("本年"),
    OUTPUT_LAST_MONTH("上月"),
    OUTPUT_LAST_SEASON("上季"),
    OUTPUT_LAST_YEAR("上年"),
    PROGRESS_DEPT("项目部"),
    PROGRESS_UPLOAD_PHOTO("上传图片"),
    PROGRESS_ADD_NODE("添加节点类型"),
    PROGRESS_DELETE_NODE("删除节点类型"),
    PROGRESS_EDIT_PHOTO("我的上传-编辑"),
    PROGRESS_DELETE_PHOTO("我的上传-删除"),;
    /**
     * Unlike the other enums, label is not final and setLabel can change it; enum constants are
     * shared, so a change is seen by every user of that constant.
     */
    private String label;

    LogFunction(String label) {
      this.label = label;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Returns primary alone when secondary is null or empty, otherwise both joined by an arrow, e.g.
   * ("A", "B") gives "A→B".
   */
  public static String joinWithArrow(String primary, String secondary) {
    return TextUtils.isEmpty(secondary)? primary : primary + "→" + secondary;
  }

  @Override public void addLog(SendLogInfoEvent.BVUserOperLog log) {
    String group= log.functionGroup;
    super.addLog(log);
  }
}
