/*
 * Holds the process-wide organisation data: the company list, the branch nodes and the selected
 * configuration, all reached through one eagerly built instance. Setting a configuration also
 * writes its id to AppPrefs, so the choice outlives the cached object.
 */
package com.selroria.mylubancommon.cache;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.mylubancommon.events.BranchCompNode;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存可用的组织配置信息
 */
public class BranchCache extends SessionManager {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static BranchCache instance = new BranchCache();

    private List<CompInfo> compList = new ArrayList<CompInfo>();
    private List<BranchCompNode> branchNodes = new ArrayList<BranchCompNode>();
    private CompInfo.CompItem currentConfig;

    public synchronized void setCompList(List<CompInfo> compList){
        this.compList = compList;
    }

    public List<CompInfo> getCompList(){
        return compList;
    }

    public synchronized void setBranchNodes(List<BranchCompNode> branchNodes){
        this.branchNodes = branchNodes;
    }

    public List<BranchCompNode> getBranchNodes(){
        return branchNodes;
    }

    /**
     * A null config clears the current selection but leaves the saved preference unchanged.
     */
    public void setConfig(CompInfo.CompItem config) {
        if (config != null) {
            AppPrefs.saveLastLoginDept(config.id);
        }
        this.currentConfig = config;
    }

    public CompInfo.CompItem getConfig() {
        return currentConfig;
    }

    public static BranchCache getInstance(){
        return instance;
    }

    /**
     * Empties, in place, the list object last passed to setCompList rather than replacing it, so
     * any caller still holding that list sees it emptied too.
     */
    public void clearCompList(){
        compList.clear();
    }

    public void clearBranchNodes(){
        branchNodes.clear();
    }
}
