/*
 * Holds one shared instance that converts attachment lists into label nodes and filters them by
 * type. The static instance is created eagerly and is public, so getInstance and direct field
 * access give the same object.
 */
package com.selroria.bimview4phone.helper;

import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProLabelHelper {
    public static ProLabelHelper instance = new ProLabelHelper();

    private List<ProLabelEvent.Node> labelNodes;

    public static ProLabelHelper getInstance() {
        return instance;
    }

    /**
     * 将BvDocInfo集合中的标签附件组装成标签信息集合
     */
    public List<ProLabelEvent.Node> toLabelNodes(List<AddAttachBaseAdapter.BvDocInfo> bvDocInfos) {
        List<ProLabelEvent.Node> taglist = new ArrayList<>();
        // Only type 1 entries become label nodes, with filename as the name and tagid as the
        // value, in input order.
        for (AddAttachBaseAdapter.BvDocInfo bvDocInfo : bvDocInfos) {
            if (bvDocInfo.type == 1) {
                ProLabelEvent.Node tag = new ProLabelEvent.Node();
                tag.type = 1;
                tag.name = bvDocInfo.filename;
                tag.value = bvDocInfo.tagid;
                taglist.add(tag);
            }
        }
        return taglist;
    }


    /**
     * 设置标签信息集合
     */
    public void setLabelNodes(List<ProLabelEvent.Node> labelNodes) {
        // Stores the caller's list reference as given.
        this.labelNodes = labelNodes;
    }

    /**
     * 从BvDocInfo集合中过滤出type为3的文档
     */
    public List<AddAttachBaseAdapter.BvDocInfo> filterTagDocs(List<AddAttachBaseAdapter.BvDocInfo> bvDocInfos) {
        List<AddAttachBaseAdapter.BvDocInfo> docInfos = new ArrayList<>();
        for (AddAttachBaseAdapter.BvDocInfo bvDocInfo : bvDocInfos) {
            // Type 3 entries are kept in their input order.
            if (bvDocInfo.type == 3) {
                docInfos.add(bvDocInfo);
            }
        }

        return docInfos;
    }
}
