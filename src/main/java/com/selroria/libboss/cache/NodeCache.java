/*
 * Holds one process-wide list of NodeEvent nodes behind a lazily created singleton. The list can
 * be read, replaced, trimmed by index or cleared. clearInstance makes the next getInstance return
 * a new, empty cache.
 */
package com.selroria.libboss.cache;

import com.selroria.libboss.events.NodeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NodeCache {
    private static NodeCache instance;

    /**
     * The initial list is wrapped as synchronized; a list passed to setNodes is stored as given,
     * without that wrapper.
     */
    private List<NodeEvent.Node> nodes = Collections.synchronizedList(new ArrayList<NodeEvent.Node>());

    public static NodeCache getInstance() {
        if (instance == null) {
            synchronized (NodeCache.class) {
                if (instance == null) {
                    instance = new NodeCache();
                }
            }
        }
        return instance;
    }

    //清除单例
    public static void clearInstance() {
        if (null != instance) {
            synchronized (NodeCache.class) {
                instance = null;
            }
        }
    }

    public List<NodeEvent.Node> getNodes() {
        return nodes;
    }

    public void setNodes(List<NodeEvent.Node> nodes) {
        this.nodes = nodes;
    }

    public void removeNode(int index) {
        // An out-of-range index, including a negative one, is ignored instead of throwing.
        if(index >= 0 && index < nodes.size()) {
            nodes.remove(index);
        }
    }

    public void clearNodes() {
        nodes.clear();
    }
}
