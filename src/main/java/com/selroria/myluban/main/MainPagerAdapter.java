/*
 * Feeds a caller-supplied list of fragments to a view pager and titles each page with the name of
 * the main server module at the same index, read from ModuleManager when the adapter is built.
 */
package com.selroria.myluban.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selroria.mylubancommon.module.ModuleEntity;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页fragment适配器
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter
{
    private List<String> titles = new ArrayList<>();
    private List<BVBaseFragment> fragments;
    public MainPagerAdapter(FragmentManager fm, List<BVBaseFragment> fragments)
    {
        super(fm);
        this.fragments = fragments;
        for (ModuleEntity.ModuleServer server : ModuleManager.getInstance().getMainServerModules()) {
            titles.add(server.moduleName);
        }
    }

    @Override
    public Fragment getItem(int i)
    {
        return fragments.get(i);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Titles are matched to fragments by position only, so the module list and the fragment
        // list need the same order and at least as many titles as pages.
        return titles.get(position);
    }
}
