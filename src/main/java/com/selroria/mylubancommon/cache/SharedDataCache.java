/*
 * Keeps contact role users and picture markers in one lazily created, releasable instance, in
 * public fields that callers read and change directly. The synchronized wrappers lock single calls
 * only; iterating them still needs a lock on the collection itself.
 */
package com.selroria.mylubancommon.cache;

import com.selroria.mylubancommon.events.GetContactsEvent;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 共享数据缓存
 */
public class SharedDataCache {

    /**
     * Volatile for the double-checked locking in getInstance; release clears it so the next call
     * builds an instance with empty collections.
     */
    private static volatile SharedDataCache instance;

    //协同人员缓存
    public Map<String, List<GetContactsEvent.CoRoleUser>> roleUsers = Collections
            .synchronizedMap(new HashMap<String, List<GetContactsEvent.CoRoleUser>>());

    //批注者缓存
    public List<GetCooperationIdentifyEvent.PicMarker> picMarkers = Collections
            .synchronizedList(new ArrayList<GetCooperationIdentifyEvent.PicMarker>());

    public static SharedDataCache getInstance(){
        if(instance==null){
            synchronized (SharedDataCache.class){
                if(instance==null){
                    instance = new SharedDataCache();
                }
            }
        }
        return instance;
    }

    public static void release(){
        if(instance!=null){
            synchronized (SharedDataCache.class){
                instance = null;
            }
        }
    }
}
