/*
 * Numbers each flow node from 1 in list order and shows its approvalNodeName beside the number.
 */
package com.selroria.libco.ui.adapter;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libco.R;
import com.selroria.libco.jobparam.ProcessEntity;

import java.util.List;

/**
 * 新建审批页的流程节点：序号和节点名称
 */
public class ProcessNodeAdapter extends h<ProcessEntity.ProcessNode> {

    public ProcessNodeAdapter(int layoutResId, List<ProcessEntity.ProcessNode> data) {
        super(layoutResId, data);
    }

    @Override
    protected void a(e_2 holder, ProcessEntity.ProcessNode item) {
        // For example, layout position 3 with h() returning 1 gives 3 - 1 + 1 = "3".
        holder.a(R.id.tv_process_number, String.valueOf(holder.getLayoutPosition() - h() + 1))
                .a(R.id.tv_process_name, item.approvalNodeName);
    }
}
