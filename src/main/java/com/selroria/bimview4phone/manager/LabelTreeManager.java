package com.selroria.bimview4phone.manager;

import com.selroria.bimview4phone.events.ProLabelEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's document label tree as last loaded from the server (empty until then).
 */
public class LabelTreeManager {
    private static final LabelTreeManager instance = new LabelTreeManager();

    private List<ProLabelEvent.Node> labelTree = new ArrayList<>();

    public static LabelTreeManager getInstance() {
        return instance;
    }

    public synchronized List<ProLabelEvent.Node> getLabelTree() {
        return labelTree;
    }

    public synchronized void setLabelTree(List<ProLabelEvent.Node> labelTree) {
        this.labelTree = labelTree;
    }
}
