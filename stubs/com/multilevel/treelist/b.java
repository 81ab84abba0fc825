// Stand-in for the multi-level tree list library (com.multilevel.treelist), which no registry
// serves: the listener told when a row of the tree is tapped.
package com.multilevel.treelist;

public interface b {

    void onClick(a_2 node, int position);
}
