// Stand-in for the multi-level tree list library (com.multilevel.treelist), which no registry
// serves: a RecyclerView adapter that shows a list of nodes as a tree. Nodes are linked by
// parent id; rows show the roots and the children of expanded nodes; a row tap expands or
// collapses its node and tells the listener. Subclasses make the view holders and bind rows.
package com.multilevel.treelist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class e extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context b_3;
    /** The rows shown: roots, and the children of expanded nodes, in tree order. */
    protected final List<a_2> c_3 = new ArrayList<>();
    protected LayoutInflater d_3;
    protected b f;
    private final List<a_2> all = new ArrayList<>();
    private int defaultExpandLevel;

    public e(RecyclerView recyclerView, Context context, List<a_2> datas, int defaultExpandLevel) {
        this(recyclerView, context, datas, defaultExpandLevel, -1, -1);
    }

    /** The icon ids are not used: the subclasses here draw their own expand icons. */
    public e(RecyclerView recyclerView, Context context, List<a_2> datas, int defaultExpandLevel,
             int expandIconRes, int collapseIconRes) {
        b_3 = context;
        d_3 = LayoutInflater.from(context);
        setData(datas, defaultExpandLevel);
    }

    /** Binds one row. */
    public abstract void a(a_2 node, RecyclerView.ViewHolder holder, int position);

    public void setOnTreeNodeClickListener(b listener) {
        f = listener;
    }

    /** Replaces the nodes; nodes above defaultExpandLevel start expanded. */
    public void a(List<a_2> datas, int defaultExpandLevel) {
        setData(datas, defaultExpandLevel);
        notifyDataSetChanged();
    }

    /** Adds nodes to the tree, linked by parent id. */
    public void a(List<a_2> datas) {
        all.addAll(datas);
        link();
        for (a_2 node : datas) {
            node.expand = node.l() < defaultExpandLevel;
        }
        refresh();
    }

    /** Removes a node and its subtree. */
    public void b(a_2 node) {
        removeTree(node);
        link();
        refresh();
    }

    /** Removes the node of the row at position, with its subtree. */
    public void a(int position) {
        b(c_3.get(position));
    }

    /** Sets the check state of a node and its subtree, and recomputes its ancestors. */
    public void b(a_2 node, a_2.a_3 state) {
        checkTree(node, state);
        for (a_2 p = node.parent; p != null; p = p.parent) {
            p.a(stateOf(p.children));
        }
        notifyDataSetChanged();
    }

    /** Expands or collapses the node of the row at position; a leaf stays as it is. */
    public void toggleExpand(int position) {
        a_2 node = c_3.get(position);
        if (!node.k()) {
            node.expand = !node.expand;
            refresh();
        }
    }

    @Override
    public int getItemCount() {
        return c_3.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= c_3.size()) {
                    return;
                }
                a_2 node = c_3.get(pos);
                toggleExpand(pos);
                if (f != null) {
                    f.onClick(node, pos);
                }
            }
        });
        a(c_3.get(position), holder, position);
    }

    private void setData(List<a_2> datas, int level) {
        defaultExpandLevel = level;
        all.clear();
        all.addAll(datas);
        link();
        for (a_2 node : all) {
            node.expand = node.l() < level;
        }
        rows();
    }

    private void link() {
        Map<Object, a_2> byId = new HashMap<>();
        for (a_2 node : all) {
            node.parent = null;
            node.children.clear();
            if (node.c() != null && !byId.containsKey(node.c())) {
                byId.put(node.c(), node);
            }
        }
        for (a_2 node : all) {
            a_2 parent = byId.get(node.d());
            if (parent != null && parent != node) {
                node.parent = parent;
                parent.children.add(node);
            }
        }
    }

    private void rows() {
        c_3.clear();
        for (a_2 node : all) {
            if (node.parent == null) {
                addRows(node);
            }
        }
    }

    private void addRows(a_2<?> node) {
        c_3.add(node);
        if (node.expand) {
            for (a_2 child : node.children) {
                addRows(child);
            }
        }
    }

    private void refresh() {
        rows();
        notifyDataSetChanged();
    }

    private void removeTree(a_2<?> node) {
        all.remove(node);
        for (a_2 child : node.children) {
            removeTree(child);
        }
    }

    private void checkTree(a_2<?> node, a_2.a_3 state) {
        node.a(state);
        for (a_2 child : node.children) {
            checkTree(child, state);
        }
    }

    private static a_2.a_3 stateOf(List<a_2> children) {
        boolean anyAll = false;
        boolean anyOther = false;
        for (a_2 child : children) {
            if (child.b() == a_2.a_3.CHECK_ALL) {
                anyAll = true;
            } else {
                anyOther = true;
            }
            if (child.b() == a_2.a_3.CHECK_SOME) {
                return a_2.a_3.CHECK_SOME;
            }
        }
        return anyAll && anyOther ? a_2.a_3.CHECK_SOME : anyAll ? a_2.a_3.CHECK_ALL : a_2.a_3.CHECK_NONE;
    }
}
