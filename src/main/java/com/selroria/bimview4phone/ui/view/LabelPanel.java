package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProjNodeListEvent;
import com.selroria.bimview4phone.ui.adapter.NodeInfoAdapter;

/**
 * Detail panel of a construction node laid over the bottom of the page: who made and changed it
 * when, its floor and level (not for product 112) and its memo. Closing it frees the node list
 * for the next detail.
 */
public class LabelPanel {
    private final RelativeLayout parent;
    private final View panel;
    private final String details;
    private boolean showing;

    public LabelPanel(Context context, RelativeLayout parent, GetProjNodeListEvent.NodalPointBVMInfo node, Integer nodeType) {
        this.parent = parent;
        StringBuilder text = new StringBuilder();
        line(text, "创建人", node.createuser);
        line(text, "创建时间", node.createtime);
        line(text, "修改人", node.modifyuser);
        line(text, "修改时间", node.modifytime);
        if (nodeType == null || nodeType != 112) {
            line(text, "楼层", node.floor);
            line(text, "标高", TextUtils.isEmpty(node.level) ? null : node.level + "mm");
        }
        line(text, "备注", node.memo);
        details = text.toString();
        panel = LayoutInflater.from(context).inflate(R.layout.panel_node_detail, null);
        ((TextView) panel.findViewById(R.id.tv_panel_title)).setText(node.name);
        ((TextView) panel.findViewById(R.id.tv_panel_content)).setText(details);
        panel.findViewById(R.id.iv_panel_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    private static void line(StringBuilder text, String label, String value) {
        if (!TextUtils.isEmpty(value)) {
            text.append(text.length() == 0 ? "" : "\n").append(label).append("：").append(value);
        }
    }

    /**
     * Returns false, showing nothing, when there is no page to lay it on or the node has no
     * details.
     */
    public boolean show() {
        if (parent == null || details.isEmpty()) {
            return false;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(panel, params);
        showing = true;
        return true;
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        if (showing) {
            parent.removeView(panel);
            showing = false;
        }
        NodeInfoAdapter.navigating = false;
        NodeInfoAdapter.selectedNpid = "";
    }
}
