/*
 * File-management screen with two pager pages: downloads at position 0 and uploads at position 1.
 * createPages builds both fragments and fills the fragments list. The adapter's instantiateItem
 * then overwrites each entry with the instance the pager actually uses. currentPage, updated by
 * the page listener, indexes that list so that the back key and the top-bar back button first
 * leave a page's edit mode before closing. Fragments report check counts back through
 * OnItemCheckListener, and those counts are written into the tab labels.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.fragment.DownloadManageFragment;
import com.selroria.bimview4phone.ui.fragment.FileManageBaseFragment;
import com.selroria.bimview4phone.ui.fragment.UploadManageFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class DownloadManageActivity extends MyLubanBaseActivity implements FileManageBaseFragment.OnItemCheckListener
{
    private TopBar topBar;
    private TextView downloadTab, uploadTab;
    private ViewPager viewPager;
    private DownloadManageFragment downloadFragment;
    private UploadManageFragment uploadFragment;
    /**
     * Positions match the pager. The list must already hold two entries from createPages before
     * instantiateItem calls set, because ArrayList.set throws on a missing index.
     */
    private List<FileManageBaseFragment> fragments = new ArrayList<>();
    // 分页标识
    private int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_all_doc_down);
    }

    // 获取界面上各个控件对象
    @Override
    protected void bindView()
    {
        topBar = getViewById(R.id.topbar_node);
        downloadTab = getViewById(R.id.tv_download);
        uploadTab = getViewById(R.id.tv_upload);
        viewPager = getViewById(R.id.vp_content);
    }

    // 初始化控件
    @Override
    protected void initView()
    {
        topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.topbar_search_selector, "文件管理",
                R.drawable.topbar_bg1);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener()
        {
            @Override
            public void onClick()
            {
                // A page in edit mode leaves it instead of closing the screen.
                FileManageBaseFragment fragment = fragments.get(currentPage);
                if (fragment.isEditMode())
                {
                    fragment.exitEditMode();
                }
                else
                {
                    DownloadManageActivity.this.finish();
                }
            }
        });
        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener()
        {
            @Override
            public void onClick()
            {
                Intent intent = new Intent(DownloadManageActivity.this, BVSearchActivity.class);
                intent.putExtra("TopBar.searchType", SearchEnums.SearchType.SEARCH_DOC);
                intent.putExtra("is_down_manage", true);
                // The check-mode flag always comes from the download fragment, whichever page is
                // showing.
                if (downloadFragment != null)
                {
                    intent.putExtra("is_check_mode", downloadFragment.isEditMode());
                }
                startActivity(intent);
            }
        });

        downloadTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewPager.setCurrentItem(0);
            }
        });

        uploadTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewPager.setCurrentItem(1);
            }
        });
        // createPages runs here, so the list is filled before the pager asks for its first item.
        viewPager.setAdapter(new DownloadPagerAdapter(getSupportFragmentManager(), createPages())
        {
            // After recreation the pager may show its restored fragments, so the fields follow
            // the instances it actually uses.
            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                Object item = super.instantiateItem(container, position);
                fragments.set(position, (FileManageBaseFragment) item);
                if (item instanceof DownloadManageFragment)
                {
                    downloadFragment = (DownloadManageFragment) item;
                }
                else if (item instanceof UploadManageFragment)
                {
                    uploadFragment = (UploadManageFragment) item;
                }
                return item;
            }
        });
        // The page listener is not registered yet, so setCurrentItem(0) does not update the tabs,
        // and updateTabs is called directly.
        viewPager.setCurrentItem(0);
        updateTabs();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                currentPage = position;
                updateTabs();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Mirrors the top-bar back button, consuming the key while a page leaves edit mode.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            FileManageBaseFragment fragment = fragments.get(currentPage);
            if (fragment.isEditMode())
            {
                fragment.exitEditMode();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private List<Fragment> createPages()
    {
        downloadFragment = DownloadManageFragment.newInstance("", false);
        fragments.add(downloadFragment);
        uploadFragment = UploadManageFragment.newInstance();
        fragments.add(uploadFragment);

        // This local list shadows the field and holds the same two instances for the adapter.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(downloadFragment);
        fragments.add(uploadFragment);
        return fragments;
    }

    /**
     * FragmentStatePagerAdapter calls getItem only for positions without a restored fragment,
     * which is why instantiateItem above re-syncs the fields.
     */
    private static class DownloadPagerAdapter extends FragmentStatePagerAdapter
    {
        private List<Fragment> pages = new ArrayList<>();

        public DownloadPagerAdapter(FragmentManager fm, List<Fragment> pages)
        {
            super(fm);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position)
        {
            return pages.get(position);
        }

        @Override
        public int getCount()
        {
            return pages.size();
        }
    }

    private void updateTabs()
    {
        downloadTab.setSelected((currentPage == 0));
        uploadTab.setSelected((currentPage == 1));
        // The search button is shown only on the download page; the upload page passes -1.
        if (currentPage == 0)
        {
            topBar.setThirdBtnUI(R.drawable.topbar_search_selector);
        }
        else if (currentPage == 1)
        {
            topBar.setThirdBtnUI(-1);
        }
    }

    @Override
    public void onItemChecked(int count)
    {
        // The count goes into the download tab label, so a count of 3 reads 下载列表(3).
        downloadTab.setText(String.format("下载列表(%d)", count));
    }

    @Override
    public void onItemUnchecked(int count)
    {
        // The count goes into the upload tab label, in the same format.
        uploadTab.setText(String.format("上传列表(%d)", count));
    }
}
