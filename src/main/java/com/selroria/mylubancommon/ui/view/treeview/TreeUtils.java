/*
 * Turns a list of beans into tree nodes by reading their annotated fields through reflection,
 * links the nodes into parent and child relations by id, and flattens the result into depth-first
 * lists for TreeAdapter. The usual path is createNodes, then linkParents, then getRootNodes, then
 * collectExpanded or collectAll from each root. filterVisible then picks the rows to display from
 * such a flat list. All methods are static, and the class keeps no state of its own.
 */
package com.selroria.mylubancommon.ui.view.treeview;

import com.selroria.mylubancommon.events.CompListInfo;
import com.selroria.mylubancommon.events.CompStateEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeUtils {
    /**
     * 从一个list集合根据节点关联的id,构建成树形节点集合,然后返回根据expandDepth展开的新节点集合
     *
     * @param <T>         参数类型
     * @param list        待转换的集合数据
     * @param expandDepth 展开的深度
     * @return 展开的节点集合
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public static <T> List<TreeNode> buildFlatTree(List<T> list, int expandDepth)
            throws IllegalArgumentException, IllegalAccessException {
        List<TreeNode> expandNodes = new ArrayList<TreeNode>();
        // Roots come out in input order and each subtree follows its root, so the result is a
        // pre-order walk of the forest.
        List<TreeNode> rootNodes = getRootNodes(buildTree(list));
        for (TreeNode node : rootNodes) {
            collectExpanded(expandNodes, node, expandDepth, 1);
        }
        return expandNodes;
    }

    /**
     * 找到应该显示的节点
     */
    public static List<TreeNode> filterVisible(List<TreeNode> nodes) {
        List<TreeNode> showNodes = new ArrayList<TreeNode>();
        for (TreeNode node : nodes) {
            // Checking only the direct parent is enough because collapsing a node also collapses
            // its descendants; with expand depth 1, roots are expanded, so roots and their
            // children show but grandchildren do not.
            if (node.isRoot() || node.isParentExpanded()) {
                showNodes.add(node);
            }
        }
        return showNodes;
    }

    /**
     * Matches on the floor, rawName and type of each node's list info and returns the first hit;
     * when the node's floor or rawName is null, or nothing matches, the result is 0, the same
     * value a match on the first node gives.
     */
    public static int indexOfNode(TreeNode node, List<TreeNode> nodes) {
        int index = 0;
        for (int i = 0; i < nodes.size(); i++) {
            TreeNode temp = nodes.get(i);
            CompListInfo curInfo = node.getListInfo();
            if (curInfo.floor != null && curInfo.rawName != null) {
                if (curInfo.floor.equals(temp.getListInfo().floor) &&
                        curInfo.rawName.equals(temp.getListInfo().rawName) &&
                        curInfo.type == temp.getListInfo().type) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * 转换成TreeNode集合
     */
    public static <T> List<TreeNode> createNodes(List<T> list) throws IllegalArgumentException, IllegalAccessException {
        List<TreeNode> nodeList = new ArrayList<>();
        for (T t : list) {
            // These defaults stand when the bean has no matching annotated field: id and parent id
            // -1, selectable true, type 1, and new CompStateEvent and CompListInfo objects.
            long id = -1;
            long parentId = -1;
            String label = null;
            boolean selectable = true;
            int type = 1;
            CompStateEvent stateEvent = new CompStateEvent();
            CompListInfo listInfo = new CompListInfo();

            Class<?> clazz = t.getClass();
            // getDeclaredFields returns only fields declared by the bean's own class, so annotated
            // fields inherited from a superclass are not read.
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.getAnnotation(NodeId.class) != null) {
                    field.setAccessible(true);
                    // getLong accepts long fields and narrower integer primitives widened to long;
                    // a boxed Long field makes it throw IllegalArgumentException.
                    id = field.getLong(t);
                }
                if (field.getAnnotation(ParentId.class) != null) {
                    field.setAccessible(true);
                    parentId = field.getLong(t);
                }
                if (field.getAnnotation(Label.class) != null) {
                    field.setAccessible(true);
                    label = (String) field.get(t);
                }
                if (field.getAnnotation(Selectable.class) != null) {
                    field.setAccessible(true);
                    selectable = field.getBoolean(t);
                }
                // If a bean has both a Type2 and a CheckState field, whichever getDeclaredFields
                // returns later sets type, and the language does not fix that order.
                if (field.getAnnotation(Type2.class) != null) {
                    field.setAccessible(true);
                    type = field.getInt(t);
                }
                // A check state (0 checked, 1 unchecked, 3 partly, 4 no check box) is kept as the
                // node type, which the checkable tree adapters draw.
                if (field.getAnnotation(CheckState.class) != null) {
                    field.setAccessible(true);
                    type = field.getInt(t);
                }
                if (field.getAnnotation(StateEvent.class) != null) {
                    field.setAccessible(true);
                    // A field holding another type makes this cast throw ClassCastException, and a
                    // null field value replaces the default object with null.
                    stateEvent = (CompStateEvent) field.get(t);
                }
                if (field.getAnnotation(ListInfo.class) != null) {
                    field.setAccessible(true);
                    listInfo = (CompListInfo) field.get(t);
                }
            }
            // 获取了Id label 和 pid
            TreeNode node = new TreeNode(id, parentId, label, selectable, type, stateEvent, listInfo);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * 将数据转换成树形结构
     *
     * @param list 元数据
     * @return 关联好父子关系的全部节点
     */
    public static <T> List<TreeNode> buildTree(List<T> list) throws IllegalArgumentException, IllegalAccessException {
        List<TreeNode> treeNodes = new ArrayList<>();
        treeNodes.addAll(createNodes(list));
        return linkParents(treeNodes);
    }

    /**
     * 遍历所有节点,关联父节点,子节点属性
     */
    public static List<TreeNode> linkParents(List<TreeNode> list) {
        // Two maps let each node find its parent by id and its children by its own id in one pass
        // each, instead of searching the list for every node.
        Map<Long, ArrayList<TreeNode>> childrenMap = new HashMap<Long, ArrayList<TreeNode>>();
        Map<Long, TreeNode> idNodeMap = new HashMap<Long, TreeNode>();
        //将两个map构建起来
        for (TreeNode node : list) {
            //将不同id node对象
            idNodeMap.put(node.getId(), node);
            Long pid = node.getParentId();
            //填充pid分类端list到childrenMap
            ArrayList<TreeNode> childTreeNodes = childrenMap.get(pid);
            if (childTreeNodes == null) {
                childTreeNodes = new ArrayList<TreeNode>();
                childrenMap.put(pid, childTreeNodes);
            }
            childTreeNodes.add(node);
        }
        for (TreeNode node : list) {
            // A node whose parent id matches no node's id gets a null parent and so counts as a
            // root, for example parent id 0 when no node has id 0.
            node.setParent(idNodeMap.get(node.getParentId()));
            // Nodes sharing a parent id share one children list, kept in input order; with
            // duplicate ids the node put last is the one found as parent.
            List<TreeNode> children = childrenMap.get(node.getId());
            if (children == null) {
                children = new ArrayList<TreeNode>();
            }
            // Children are replaced, not appended, so linking the same nodes again gives the same
            // links.
            node.setChildren(children);
        }
        return list;
    }

    /**
     * 得到所有的根节点
     *
     * @param list 待处理的集合
     * @return 根节点集合
     */
    public static List<TreeNode> getRootNodes(List<TreeNode> list) {
        List<TreeNode> rootNodes = new ArrayList<TreeNode>();
        for (TreeNode node : list) {
            if (node.isRoot()) {
                rootNodes.add(node);
            }
        }
        return rootNodes;
    }

    /**
     * 收集可以展开的节点到数组中
     *
     * @param nodes       收集的集合
     * @param node        待展开的节点
     * @param expandDepth 展开的深度
     * @param curDepth    当前的深度,与Node自己所在的深度不是一个概念,是相对的
     */
    public static void collectExpanded(List<TreeNode> nodes, TreeNode node, int expandDepth, int curDepth) {
        nodes.add(node);
        // 如果expandDepth大于或等于当前深度,则将其自动展开
        if (expandDepth >= curDepth) {
            node.setExpanded(true);
        }
        if (node.isLeaf())
            return;
        for (int i = 0; i < node.getChildren().size(); i++) {
            collectExpanded(nodes, node.getChildren().get(i), expandDepth, curDepth + 1);
        }
    }

    /**
     * Makes the same depth-first walk as collectExpanded but leaves every node's expanded flag
     * unchanged.
     */
    public static void collectAll(List<TreeNode> nodes, TreeNode node, int curDepth) {
        nodes.add(node);
        if (node.isLeaf())
            return;
        for (int i = 0; i < node.getChildren().size(); i++) {
            collectAll(nodes, node.getChildren().get(i), curDepth + 1);
        }
    }


}
