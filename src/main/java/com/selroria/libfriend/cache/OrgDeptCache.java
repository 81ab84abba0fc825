/*
 * Caches, per enterprise id, the org/dept list and the user list fetched for that enterprise,
 * inside one lazily created singleton that releaseInstance discards. Every accessor is
 * synchronized on the instance, so the two HashMaps are only touched under its lock. The lists are
 * stored and returned by reference, so callers share the cached objects.
 */
package com.selroria.libfriend.cache;

import com.selroria.libfriend.jobparam.EpOrgDeptListEntity;
import com.selroria.libfriend.jobparam.EpUserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrgDeptCache {

    private static volatile OrgDeptCache instance;

    private Map<Integer, ArrayList<EpOrgDeptListEntity.EpOrgDeptBean>> orgDeptMap = new HashMap<>();
    private Map<Integer, List<EpUserEntity.EpUserBean>> userMap = new HashMap<>();


    public static OrgDeptCache getInstance() {
        if (null == instance) {
            synchronized (OrgDeptCache.class) {
                if (null == instance) {
                    instance = new OrgDeptCache();
                }
            }
        }
        return instance;
    }

    public static void releaseInstance() {
        if (instance != null) {
            synchronized (OrgDeptCache.class) {
                instance = null;
            }
        }
    }

    private OrgDeptCache() {

    }

    synchronized public void putOrgDepts(Integer epId, ArrayList<EpOrgDeptListEntity.EpOrgDeptBean> orgDepts) {
        orgDeptMap.put(epId, orgDepts);
    }

    /**
     * Returns null both for an epId never stored and for one stored with a null list;
     * GetEpOrgDeptListJob treats null as a miss and fetches from the server.
     */
    synchronized public ArrayList<EpOrgDeptListEntity.EpOrgDeptBean> getOrgDepts(Integer epId) {
        if (!orgDeptMap.containsKey(epId)) {
            return null;
        }
        return orgDeptMap.get(epId);
    }

    /**
     * Putting again for the same epId replaces the earlier list.
     */
    synchronized public void putUsers(Integer epId, List<EpUserEntity.EpUserBean> users) {
        userMap.put(epId, users);
    }

    synchronized public List<EpUserEntity.EpUserBean> getUsers(Integer epId) {
        if (!userMap.containsKey(epId)) {
            return null;
        }

        return userMap.get(epId);
    }

}
