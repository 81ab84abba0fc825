/*
 * Passes a component selection and its floor handles from a sender to the component information
 * screen through one shared instance. setData replaces both references in one synchronized step,
 * and each getter returns the stored reference. Both getters return null until the first setData.
 */
package com.selroria.bimview4phone.cache;

import com.selroria.bimview4phone.ui.fragment.CompInfoFragment;
import com.selroria.mylubancommon.events.Common;

import java.util.List;

/**
 * Hands a component selection (too large for an intent) to the component information screen.
 */
public class CompDataCache {
    private static final CompDataCache instance = new CompDataCache();

    private List<Common.FloorHandle> floorHandles;
    private CompInfoFragment.CompInfoListHolder selectedComps;

    public static CompDataCache getInstance() {
        return instance;
    }

    public synchronized void setData(List<Common.FloorHandle> floorHandles, CompInfoFragment.CompInfoListHolder selectedComps) {
        this.floorHandles = floorHandles;
        this.selectedComps = selectedComps;
    }

    public synchronized List<Common.FloorHandle> getFloorHandles() {
        return floorHandles;
    }

    public synchronized CompInfoFragment.CompInfoListHolder getSelectedComps() {
        return selectedComps;
    }
}
