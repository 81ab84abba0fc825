/*
 * Fills one approval row per ProcessItem with the name (passed together with searchKey), a status
 * label, the current node, a person line and the last update time. When processType is 1, the
 * person line lists the current handlers joined by "、"; every other type shows the creator.
 * statusText maps the four process-status constants to labels, and ProcessHistoryAdapter in the
 * same package uses it too.
 */
package com.selroria.libco.ui.adapter;

import android.text.TextUtils;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libco.R;
import com.selroria.libco.jobparam.ProcessEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 审批列表行：名称（搜索词高亮）、状态、当前节点、更新时间；“我发起”列表显示当前处理人，其他列表显示发起人
 */
public class ProcessListAdapter extends h<ProcessEntity.ProcessItem> {
    private final int processType;
    /**
     * Null until setSearchKey is called; it is only read while a row is being bound, so rows
     * already shown keep the old key until they are bound again.
     */
    private String searchKey;

    public ProcessListAdapter(int layoutResId, int processType, List<ProcessEntity.ProcessItem> data) {
        super(layoutResId, data);
        this.processType = processType;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    @Override
    protected void a(e_2 holder, ProcessEntity.ProcessItem item) {
        String person;
        // Type 1 builds the handler list; any other processType value takes the creator branch.
        if (processType == 1) {
            StringBuilder sb = new StringBuilder();
            if (item.approvalUsers != null) {
                for (ProcessEntity.ApprovalUser user : item.approvalUsers) {
                    // The separator goes before the second and later names only, so two users give
                    // "张三、李四"; a null or empty approvalUsers leaves just "处理人：".
                    sb.append(sb.length() > 0 ? "、" : "").append(userName(user));
                }
            }
            person = "处理人：" + sb;
        } else {
            person = "发起人：" + userName(item.creator);
        }
        holder.a(R.id.tv_process_title, item.name, searchKey)
                .a(R.id.tv_process_status, statusText(item.processStatus))
                .a(R.id.tv_process_node, TextUtils.isEmpty(item.currentFlowNodeName) ? "" : item.currentFlowNodeName)
                .a(R.id.tv_process_person, person)
                .a(R.id.tv_process_time, new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(new Date(item.lastUpdateTime)));
    }

    /**
     * A null user gives ""; an empty or null realName falls back to userName.
     */
    private static String userName(ProcessEntity.ApprovalUser user) {
        return user == null ? "" : TextUtils.isEmpty(user.realName) ? user.userName : user.realName;
    }

    /**
     * The constants are the receivers of equals, and any status matching none of the four gives an
     * empty label.
     */
    static String statusText(String status) {
        if (ProcessEntity.PROCESS_STATUS_IN_PROGRESS.equals(status)) return "处理中";
        if (ProcessEntity.PROCESS_STATUS_PASSED.equals(status)) return "已通过";
        if (ProcessEntity.PROCESS_STATUS_BACKED.equals(status)) return "已退回";
        if (ProcessEntity.PROCESS_STATUS_CANCELED.equals(status)) return "已撤销";
        return "";
    }
}
