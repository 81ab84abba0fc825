// Stand-in for the MaterialRefreshLayout library (com.cjj), which no registry serves:
// the listener that MaterialRefreshLayout calls when a refresh starts.
package com.cjj;

public interface MaterialRefreshListener {

    void onRefresh(MaterialRefreshLayout materialRefreshLayout);
}
