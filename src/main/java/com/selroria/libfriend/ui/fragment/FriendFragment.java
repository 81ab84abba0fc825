/*
 * Inflates the contacts tab and links a two-page ViewPager with the SlideSelectView in both
 * directions. It also gives the friend list page two hooks: one locks paging while its quick index
 * is in use, and one reloads the list after an add. Every listener closes over the same
 * FriendListFragment instance. That instance is looked up in the child fragment manager before a
 * new one is made, so the listeners reach the fragment the pager actually shows.
 */
package com.selroria.libfriend.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selroria.libfriend.R;
import com.selroria.libfriend.ui.activity.EditFriendActivity;
import com.selroria.libfriend.ui.view.SlideSelectView;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;

/**
 * The contacts tab: friends and organisation on two pages, switched by the slide selector or by
 * swiping; the add button opens the add-friend screen.
 */
public class FriendFragment extends BVBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend, container, false);
        final SlideSelectView slideView = (SlideSelectView) view.findViewById(R.id.ssv_friend);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.vp_friend);
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<item id>",
        // and by default the item id is the position. After the fragment is recreated, the child
        // manager restores page 0 under that tag and the adapter reuses it without calling
        // getItem. A fresh instance would then get the listeners while never being shown.
        Fragment restored = getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0");
        final FriendListFragment friendList = restored instanceof FriendListFragment
                ? (FriendListFragment) restored : FriendListFragment.newInstance();
        // Only page 0 is looked up. The organisation page gets no listeners, so whichever instance
        // the pager ends up showing for it is never referenced here.
        final Fragment[] pages = {friendList, OrganizationListFragment.newInstance()};
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions come only from the pager, within 0 to getCount() - 1, so the array is
                // never indexed outside its two entries.
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 0 maps to Left and any other position to Right. With two pages, that
                // means 1 maps to Right.
                slideView.setState(position == 0 ? SlideSelectView.Side.Left : SlideSelectView.Side.Right);
            }
        });
        slideView.setChangeListener(new SlideSelectView.OnStateChangeListener() {
            @Override
            public void onStateChanged(int index) {
                // The selector's index is used directly as the page position, so Left must report
                // 0 and Right 1 for the mapping above to agree.
                pager.setCurrentItem(index);
            }
        });
        // While a letter of the index bar is held, a sideways move must not turn the page.
        friendList.setStateListener(new FriendListFragment.QuickIndexStateListener() {
            @Override
            public void onStateChanged(boolean isSelecting) {
                // Passing false when selection ends hands horizontal drags back to the pager.
                // Without that call, swiping would stay off after the first use of the index bar.
                pager.requestDisallowInterceptTouchEvent(isSelecting);
            }
        });
        view.findViewById(R.id.ib_add_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty Bundle means the add screen opens blank. The organisation popup instead
                // passes a filled friend_info.
                EditFriendActivity.startForResult(EditFriendActivity.EditType.ADD, new Bundle(), new EditFriendActivity.OnEditResultListener() {
                    @Override
                    public void onResult(EditFriendActivity.EditType type, boolean isPassportAdd) {
                        // A friend added by mobile is in the list at once; a pass account add waits for the answer.
                        if (!isPassportAdd) {
                            friendList.refreshList();
                        }
                    }
                });
            }
        });
        return view;
    }
}
