/*
 * Holds one node of the tree: the id and parent id read from a bean, a display label, a type,
 * state event and list info objects, and the parent and children links that TreeUtils.linkParents
 * fills in. Root status, leaf status and depth are computed from those links rather than stored.
 * Collapsing a node cascades down, so a hidden subtree is never left expanded.
 */
package com.selroria.mylubancommon.ui.view.treeview;

import com.selroria.mylubancommon.events.CompListInfo;
import com.selroria.mylubancommon.events.CompStateEvent;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    // id,自身id
    private long id;
    // parentId,父id
    private long parentId = 0;
    // 自身类型
    private int type;
    // 该节点是否展开
    private boolean expanded = false;
    // 父节点,如果没有父节点则为null
    private TreeNode parent;
    // 该节点包含的子节点
    private List<TreeNode> children = new ArrayList<TreeNode>();

    // label ,节点显示的名字
    private String label;

    private CompStateEvent stateEvent;

    private CompListInfo listInfo;

    private boolean selectable;

    public TreeNode() {
    }

    public TreeNode(long id, long parentId, String label, boolean selectable, int type, CompStateEvent stateEvent, CompListInfo listInfo) {
        this.id = id;
        this.parentId = parentId;
        this.label = label;
        this.selectable = selectable;
        this.type = type;
        this.stateEvent = stateEvent;
        this.listInfo = listInfo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public long getParentId() {
        return parentId;
    }

    public String getLabel() {
        return label;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public CompStateEvent getStateEvent() {
        return stateEvent;
    }

    public CompListInfo getListInfo() {
        return listInfo;
    }

    public boolean isRoot() {
        return parent == null;
    }

    /**
     * A root has no parent and reports false here, which is why filterVisible checks isRoot first.
     */
    public boolean isParentExpanded() {
        if (parent != null) {
            return parent.isExpanded();
        } else
            return false;

    }

    public boolean isLeaf() {
        return children.size() == 0;
    }

    /**
     * 得到节点所在的树的深度
     *
     * @return 深度
     */
    public int getDepth() {
        // Counts parent links up to the root: a root is 0, its child 1 and a grandchild 2.
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Only collapsing recurses; expanding opens just this node, so its children keep their own
        // state.
        if (!expanded) {
            for (TreeNode child : children) {
                child.setExpanded(false);
            }
        }
    }
}
