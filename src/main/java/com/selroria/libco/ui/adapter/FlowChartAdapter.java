/*
 * Draws an approval flow as a numbered list of node rows (type 1), each with a three-column grid
 * of approvers, followed by an end row (type 2). currentNodeId marks the node now being processed,
 * unless showOwnNode is set, in which case no node is marked and the end row says "您的节点位置" instead
 * of "归档结束". For nodes with isCanSelecte set, setSelectedPosition moves a single checked state
 * between rows by rebinding only the old and new positions.
 */
package com.selroria.libco.ui.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.libco.R;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.mylubancommon.ui.view.GradientTextView;

import java.util.List;

public class FlowChartAdapter extends g<c> {

    private String currentNodeId;
    private boolean showOwnNode;
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;

    public FlowChartAdapter(List<c> data,String currentNodeId,boolean showOwnNode) {
        super(data);
        this.currentNodeId = currentNodeId;
        this.showOwnNode = showOwnNode;
        a(1, R.layout.rvitem_flowchar);
        a(2, R.layout.rvitem_flowend);
    }

    /**
     * Moving from position 0 to 2 rebinds rows 0 and 2 only; setting the same position again does
     * nothing.
     */
    public void setSelectedPosition(int selectedPosition) {
        if(selectedPosition != this.selectedPosition){
            int oldSelectedPosition = this.selectedPosition;
            this.selectedPosition = selectedPosition;
            notifyItemChanged(oldSelectedPosition);
            notifyItemChanged(selectedPosition);
        }
    }

    @Override
    protected void a(final e_2 holder, c item) {
        if (item != null) {
            switch (item.getItemType()) {
                case 1:
                    final ProcessEntity.FlowChartNode curChartNode = (ProcessEntity.FlowChartNode) item;
                    if(showOwnNode){
                        holder.e(R.id.iv_curnode, View.INVISIBLE);
                    } else {
                        // TextUtils.equals returns true when both ids are null, so the marker also
                        // shows in that case.
                        holder.e(R.id.iv_curnode, TextUtils.equals(curChartNode.flowNodeId, currentNodeId) ? View.VISIBLE : View.INVISIBLE);
                    }
                    // Rows are numbered from 1: position 0 shows "1".
                    holder.a(R.id.tv_process_number, holder.getAdapterPosition()+1+"");
                    GradientTextView gradientTextView = holder.a(R.id.tv_process_name);
                    gradientTextView.setmColorList(new int[]{0xFF7F48EF, 0xFF5C58F9});
                    gradientTextView.setText(curChartNode.flowNodeName);
                    int curPosition = holder.getAdapterPosition();
                    // The background is reset first so a reused row does not keep the selector of
                    // a selectable node.
                    holder.c(R.id.llyt_root, 0);
                    // Icon precedence: selectable nodes show their selection state; otherwise
                    // position 0 is the start, nodes with null or fewer than two approvers are
                    // single, and larger groups are or-sign or countersign by isOrApproval. A
                    // third-row node with three approvers and isOrApproval false gets the
                    // countersign icon.
                    if(curChartNode.isCanSelecte){
                        if(curPosition == selectedPosition){
                            holder.a(R.id.iv_state, R.drawable.libco_process_selestate_checked);
                        } else {
                            holder.a(R.id.iv_state, R.drawable.libco_process_selestate_unchecked);
                        }
                        holder.c(R.id.llyt_root, R.drawable.common_list_item_selector);
                    } else if (curPosition == 0) {
                        holder.a(R.id.iv_state, R.drawable.libco_process_type_start);
                    } else if (curChartNode.approvalUsers == null || curChartNode.approvalUsers.size() < 2){
                        holder.a(R.id.iv_state, R.drawable.libco_process_type_single);
                    } else if (curChartNode.isOrApproval){
                        holder.a(R.id.iv_state, R.drawable.libco_process_type_orsign);
                    } else {
                        holder.a(R.id.iv_state, R.drawable.libco_process_type_countersign);
                    }

                    RecyclerView rvUserList = holder.a(R.id.rv_users);
                    // A new grid manager and a new ApprovalUserAdapter are built on every bind,
                    // three approvers per line.
                    rvUserList.setLayoutManager(new GridLayoutManager(k, 3));
                    ApprovalUserAdapter approvalUserAdapter = new ApprovalUserAdapter(R.layout.rvitem_approval_userlist, curChartNode.approvalUsers);
                    rvUserList.setAdapter(approvalUserAdapter);
                    // Touches on the approver grid are forwarded to the row's root layout, and its
                    // result is returned, so the row's own touch handling, such as its selector
                    // background, still responds over the grid.
                    rvUserList.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            LinearLayout linearLayout = holder.a(R.id.llyt_root);
                            return linearLayout.onTouchEvent(event);
                        }
                    });
                    break;
                case 2:
                    final ProcessEntity.FlowChartEndNode curEndNode = (ProcessEntity.FlowChartEndNode) item;
                    holder.a(R.id.tv_process_number, holder.getAdapterPosition()+1+"");
                    if(showOwnNode){
                        holder.a(R.id.tv_process_name, "您的节点位置");
                    } else {
                        holder.a(R.id.tv_process_name, "归档结束");
                    }
                    // GONE removes the end image from the layout rather than leaving blank space.
                    holder.e(R.id.iv_end, curEndNode.isShowEndImage?View.VISIBLE:View.GONE);
                    break;
                default:
                    break;
            }
        }
    }
}
