/*
 * Fills one approval-history row per ProcessComment with the operator, node, operation label,
 * comment and time. The status view is shown only on the row for the last data item and carries
 * ProcessListAdapter.statusText of the single process status given to the constructor. Every other
 * row hides that view and gets empty text for it. Null fields become empty strings, so a
 * half-filled comment still binds.
 */
package com.selroria.libco.ui.adapter;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libco.R;
import com.selroria.libco.jobparam.ProcessEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 审批记录：操作人、节点、操作、意见、时间；最后一条记录旁显示审批当前状态
 */
public class ProcessHistoryAdapter extends h<ProcessEntity.ProcessComment> {
    /**
     * operationType 1 发起, 2 提交, 3 退回, 4 抄送, 5 评论, 6 撤销, 7 再次提交
     */
    private static final String[] OPERATIONS = {"", "发起", "提交", "退回", "抄送", "评论", "撤销", "再次提交"};
    /**
     * One status for the whole process, fixed at construction; changing it needs a new adapter.
     */
    private final String processStatus;

    public ProcessHistoryAdapter(int layoutResId, List<ProcessEntity.ProcessComment> data, String processStatus) {
        super(layoutResId, data);
        this.processStatus = processStatus;
    }

    @Override
    protected void a(e_2 holder, ProcessEntity.ProcessComment item) {
        // A null commentator gives ""; an empty or null realName falls back to userName, which is
        // passed on even if it is null.
        String name = item.commentator == null ? "" : TextUtils.isEmpty(item.commentator.realName) ? item.commentator.userName : item.commentator.realName;
        // A null operationType becomes 0, which is outside 1..7, so the label is empty; for
        // example 3 gives "退回" and 8 gives "".
        int type = item.operationType == null ? 0 : item.operationType;
        // For example, layout position 5 with h() returning 1 gives 4, which equals g().size() - 1
        // when g() holds 5 items, so that row is last.
        boolean last = holder.getLayoutPosition() - h() == g().size() - 1;
        // commentTime is read as epoch milliseconds and formatted in the device's default time
        // zone, with a new formatter built on each bind.
        holder.a(R.id.tv_history_user, name)
                .a(R.id.tv_history_node, item.flowNodeName == null ? "" : item.flowNodeName)
                .a(R.id.tv_history_operation, type > 0 && type < OPERATIONS.length ? OPERATIONS[type] : "")
                .a(R.id.tv_history_message, item.commentMsg == null ? "" : item.commentMsg)
                .a(R.id.tv_history_time, item.commentTime == null ? "" : new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(new Date(item.commentTime)))
                .a(R.id.tv_history_status, last ? ProcessListAdapter.statusText(processStatus) : "")
                .e(R.id.tv_history_status, last ? View.VISIBLE : View.GONE);
    }
}
