/*
 * Plain serializable record of an id, a parent id, a name and an integer check flag, each field
 * tagged with an annotation from the tree-view package; the constructor copies all four values
 * unchanged.
 */
package com.selroria.mylubancommon.commondata;

import com.selroria.mylubancommon.ui.view.treeview.CheckState;
import com.selroria.mylubancommon.ui.view.treeview.Label;
import com.selroria.mylubancommon.ui.view.treeview.NodeId;
import com.selroria.mylubancommon.ui.view.treeview.ParentId;

import java.io.Serializable;

public class CompTypeBean implements Serializable {

    @NodeId
    public long id;
    @ParentId
    public long parentId;
    @Label
    public String name;
    @CheckState
    public int isCheck;

    public CompTypeBean(long id, long parentId, String name, int isCheck) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.isCheck = isCheck;
    }
}
