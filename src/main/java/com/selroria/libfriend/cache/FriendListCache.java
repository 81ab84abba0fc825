/*
 * Keeps one lazily created, process-wide list of friend beans. releaseInstance drops the
 * singleton, so the next getInstance starts with an empty list.
 */
package com.selroria.libfriend.cache;

import com.selroria.libfriend.jobparam.FriendListEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendListCache {

    /**
     * volatile so a thread that sees a non-null reference in the unlocked check also sees a fully
     * built object.
     */
    private static volatile FriendListCache instance;

    public List<FriendListEvent.FriendBean> friends = Collections.synchronizedList(new ArrayList<FriendListEvent.FriendBean>());

    public static FriendListCache getInstance() {
        if (null == instance) {
            synchronized (FriendListCache.class) {
                if (null == instance) {
                    instance = new FriendListCache();
                }
            }
        }
        return instance;
    }

    public static void releaseInstance() {
        if (instance != null) {
            synchronized (FriendListCache.class) {
                instance = null;
            }
        }
    }

    private FriendListCache() {
    }

    /**
     * The list wrapper locks clear and addAll one at a time, not as one step, so another thread
     * can see the list empty between them.
     */
    public void replaceFriends(List<FriendListEvent.FriendBean> list) {
        friends.clear();
        friends.addAll(list);
    }

}
