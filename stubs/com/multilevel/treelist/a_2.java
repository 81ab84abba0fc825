// Stand-in for the multi-level tree list library (com.multilevel.treelist), which no registry
// serves: one node of the tree (id, parent id, name, bean), linked to its parent and children
// by the adapter, with expand, check and three-state check flags.
package com.multilevel.treelist;

import java.util.ArrayList;
import java.util.List;

public class a_2<B> {

    /** Three-state check of a node: all, some or none of its subtree checked. */
    public enum a_3 { CHECK_ALL, CHECK_SOME, CHECK_NONE }

    /** The bean this node shows. */
    public B a;

    private Object id;
    private Object pId;
    private String name;
    private boolean checked;
    private a_3 checkState = a_3.CHECK_NONE;
    boolean expand;
    a_2 parent;
    final List<a_2> children = new ArrayList<>();

    public a_2() {
    }

    public a_2(Object id, Object pId, String name) {
        this.id = id;
        this.pId = pId;
        this.name = name;
    }

    public a_2(Object id, Object pId, String name, B bean) {
        this(id, pId, name);
        this.a = bean;
    }

    /** Id. */
    public Object c() {
        return id;
    }

    public void a(Object id) {
        this.id = id;
    }

    /** Parent id. */
    public Object d() {
        return pId;
    }

    public void b(Object pId) {
        this.pId = pId;
    }

    /** Name. */
    public String e() {
        return name;
    }

    public void a(String name) {
        this.name = name;
    }

    /** Checked (on/off). */
    public boolean a() {
        return checked;
    }

    public void a(boolean checked) {
        this.checked = checked;
    }

    /** Three-state check. */
    public a_3 b() {
        return checkState;
    }

    public void a(a_3 state) {
        this.checkState = state;
    }

    /** Expanded. */
    public boolean f() {
        return expand;
    }

    /** Children, as linked by the adapter. */
    public List<a_2> g() {
        return children;
    }

    /** Root: no parent in the adapter's list. */
    public boolean i() {
        return parent == null;
    }

    /** Leaf: no children. */
    public boolean k() {
        return children.isEmpty();
    }

    /** Depth, 0 for a root. */
    public int l() {
        return parent == null ? 0 : parent.l() + 1;
    }
}
