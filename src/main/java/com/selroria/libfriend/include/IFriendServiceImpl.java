/*
 * Connects the friend module to the bridge's IFriendService by supplying the friend fragment and,
 * on releaseCaches, dropping both cache singletons so later getInstance calls start empty; init
 * does nothing.
 */
package com.selroria.libfriend.include;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.selroria.libfriend.cache.FriendListCache;
import com.selroria.libfriend.cache.OrgDeptCache;
import com.selroria.libfriend.ui.fragment.FriendFragment;
import com.selroria.libmodulebridge.module.service.IFriendService;

public class IFriendServiceImpl implements IFriendService {
    @Override
    public Fragment createFriendFragment() {
        return new FriendFragment();
    }

    @Override
    public void releaseCaches() {
        FriendListCache.releaseInstance();
        OrgDeptCache.releaseInstance();
    }

    @Override
    public void init(Context context) {

    }
}
