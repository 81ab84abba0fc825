/*
 * Feeds a ListView with a collapsible tree built from annotated beans. The constructor has
 * TreeUtils turn the beans into a depth-first list of all nodes (flatNodes). It then derives
 * visibleNodes by keeping roots and the children of expanded nodes, and the ListView only ever
 * sees visibleNodes. A row click toggles the node, rebuilds visibleNodes and then notifies the
 * optional listener, while subclasses supply each row view through getItemView.
 */
package com.selroria.mylubancommon.ui.view.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeAdapter<T> extends BaseAdapter {
    // 上下文
    protected Context context;
    // 所有节点(展开的和没有展开的)
    protected List<TreeNode> flatNodes;
    // 可显示的节点(根据节点是否展开判断节点显示与隐藏)
    protected List<TreeNode> visibleNodes;
    // 布局加载器
    protected LayoutInflater inflater;
    // 点击事件
    private OnNodeClickListener clickListener;
    private int level = 0;
    // listview头部视图占用的位置个数
    protected int offset;

    /**
     * Holds the nodes fed through insertData; it starts empty, so the nodes built in the
     * constructor are not in it and the first insertData rebuilds the tree from the inserted beans
     * only.
     */
    protected List<TreeNode> sourceNodes;

    public interface OnNodeClickListener {
        /**
         * 当节点被点击时触发
         *
         * @param node      节点
         * @param position  点击的位置
         * @param flatIndex 节点在所有节点中的位置
         */
        public void onClick(TreeNode node, int position, int flatIndex);
    }

    public void setOnNodeClickListener(OnNodeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * @param mTree       列表控件
     * @param context     上下文
     * @param datas       需要创建树的对象
     * @param expandLevel 默认展开的层级 0代表不展开
     * @param offset      listview顶部头部视图占用位置个数
     */
    public TreeAdapter(ListView mTree, Context context, List<T> datas, int expandLevel, int offset)
            throws IllegalArgumentException, IllegalAccessException {
        this.offset = offset;
        this.context = context;
        flatNodes = TreeUtils.buildFlatTree(datas, expandLevel);
        visibleNodes = TreeUtils.filterVisible(flatNodes);
        inflater = LayoutInflater.from(context);
        this.level = expandLevel;
        sourceNodes = new ArrayList<>();
        // 设置节点点击时,可以展开以及关闭；并且将ItemClick事件继续往外公布,上层可设置OnNodeClickListener来实现点击效果
        mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on header rows, at positions below offset, are ignored; with offset 1,
                // list position 3 maps to visibleNodes index 2.
                if (offset <= position) {
                    int finalPosition = position - offset;
                    // The toggle runs before the listener is called; because flatNodes is in
                    // depth-first order, toggling only shows or hides nodes after the clicked one,
                    // so finalPosition still points at the same node in the rebuilt visibleNodes.
                    toggleExpand(finalPosition);
                    if (clickListener != null) {
                        // flatIndex is found by comparing list info, not object identity, so nodes
                        // with equal list info report the first match.
                        clickListener.onClick(visibleNodes.get(finalPosition), finalPosition, TreeUtils.indexOfNode(visibleNodes.get(finalPosition), flatNodes));
                    }
                }
            }
        });
    }

    /**
     * 相应ListView的点击事件 展开或关闭某节点
     *
     * @param position 被点击的节点位置
     */
    public void toggleExpand(int position) {
        TreeNode node = visibleNodes.get(position);
        // Leaves have nothing to show or hide, so a click on one changes nothing here, though the
        // click handler still calls the listener.
        if (node == null || node.isLeaf())
            return;
        // Collapsing also collapses every descendant through TreeNode.setExpanded, which is what
        // lets filterVisible look only at each node's direct parent.
        node.setExpanded(!node.isExpanded());
        //重新筛选可显示的节点 同时更新视图上的节点
        visibleNodes = TreeUtils.filterVisible(flatNodes);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes as nodes are expanded or collapsed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(visibleNodes.get(position), position, convertView, parent);
    }

    public abstract View getItemView(TreeNode node, int position, View convertView, ViewGroup parent);

    public void insertData(int startPosition, List<T> list) {
        // -1 means replace everything; any other value is an index into sourceNodes and must lie
        // between 0 and its size, or addAll throws IndexOutOfBoundsException.
        if (startPosition != -1) {
            // 插入在不同的位置,自动刷新
            try {
                List<TreeNode> newFlatNodes = new ArrayList<>();
                // The whole tree is relinked from sourceNodes, so new beans may become children of
                // earlier ones through their parent ids; the freshly created nodes start
                // collapsed.
                sourceNodes.addAll(startPosition, TreeUtils.createNodes(list));
                List<TreeNode> rootNodes = TreeUtils.getRootNodes(TreeUtils.linkParents(sourceNodes));
                for (TreeNode node : rootNodes) {
                    TreeUtils.collectAll(newFlatNodes, node, 1);
                }
                visibleNodes = TreeUtils.filterVisible(newFlatNodes);
                flatNodes = newFlatNodes;
                notifyDataSetChanged();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            // 重新刷新数据
            flatNodes.clear();
            visibleNodes.clear();
            sourceNodes.clear();
            try {
                List<TreeNode> newFlatNodes = new ArrayList<>();
                sourceNodes.addAll(TreeUtils.createNodes(list));
                List<TreeNode> rootNodes = TreeUtils.getRootNodes(TreeUtils.linkParents(sourceNodes));
                for (TreeNode node : rootNodes) {
                    TreeUtils.collectAll(newFlatNodes, node, 1);
                }
                visibleNodes = TreeUtils.filterVisible(newFlatNodes);
                flatNodes = newFlatNodes;
                notifyDataSetChanged();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
