/*
 * Shows a bottom-anchored dialog for picking a day, month, season, year or custom range, and
 * reports the choice through a listener. Callers configure it with Builder, whose build() packs
 * every option into the fragment arguments and shows the dialog at once. onCreate unpacks those
 * arguments, and onCreateView then builds five pages of WheelMainFragment inside a ViewPager. A
 * TabLayout drives that pager when ShowType is ALL; otherwise the pager is locked to one page. The
 * confirm button reads the range from the fragment on the current page, and every way of closing
 * ends in the listener's onDismissed.
 */
package com.selroria.mylubancommon.ui.view.date;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.ui.view.CustomViewPager;

import java.io.Serializable;

/**
 * Page positions 0 to 4 stand for DAY, MONTH, SEASON, YEAR and CUSTOM. The same order is kept by
 * the switch in setupViews, by the adapter titles and positions, and by addTabs, so changing one
 * of them means changing all of them.
 */
public class DateSelectDialog extends DialogFragment {

    /**
     * In ALL mode the user can swipe and tap tabs across all five pages; any other value locks the
     * dialog to the page of that type.
     */
    private ShowType showType = ShowType.ALL;

    /**
     * Chooses the page the dialog opens on. It is also the only page whose fragment gets the
     * isInit flag.
     */
    private WheelMainFragment.DateType dateType = WheelMainFragment.DateType.DAY;

    private boolean isInit;
    private long startStamp;
    private long endStamp;
    private boolean supportNoneTime;
    private boolean showHm;//是否显示时分

    private DateSelectListener listener;

    private TabLayout tabLayout;
    private View divider;
    private CustomViewPager viewPager;
    private TextView negativeButton;
    private TextView positiveButton;

    /**
     * Position of the page on screen. The confirm button uses it to look up the fragment and
     * updateViewPagerHeight uses it to pick a height, so both listeners below must keep it
     * current.
     */
    private int pageIndex;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FromBottomRiseDialog);
        Bundle bundle = getArguments();
        // With no arguments the field defaults stay in place. Builder always supplies every key,
        // so this only matters when the dialog is created some other way.
        if (bundle != null) {
            dateType = (WheelMainFragment.DateType) bundle.getSerializable("DateSelectDialog.dateType");
            showType = (ShowType) bundle.getSerializable("DateSelectDialog.showType");
            isInit = bundle.getBoolean("DateSelectDialog.isInit");
            startStamp = bundle.getLong("DateSelectDialog.startStamp");
            endStamp = bundle.getLong("DateSelectDialog.endStamp");
            supportNoneTime = bundle.getBoolean("DateSelectDialog.supportNoneTime", false);
            showHm = bundle.getBoolean("DateSelectDialog.showHm", false);
            listener = (DateSelectListener) bundle.getSerializable("DateSelectDialog.listener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        // Transparent background plus bottom gravity lets the layout's own background show and
        // pins the dialog to the bottom edge. This works together with the FromBottomRiseDialog
        // style set in onCreate.
        Window window = getDialog().getWindow();
        //依附于底部
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);

        View view = inflater.inflate(R.layout.dialog_dateselect, container, false);
        initViews(view);
        setupViews();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog does not outlive its host leaving the foreground. It closes on pause and the
        // listener still gets onDismissed. A pause caused by the dialog's own removal has already
        // reported it.
        if (!isRemoving()) {
            dismiss();
        }
    }

    public void initViews(View rootView) {
        tabLayout = (TabLayout) rootView.findViewById(R.id.indicator_tab);
        divider = rootView.findViewById(R.id.divider_indicator_tab);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.viewPager);
        negativeButton = (TextView) rootView.findViewById(R.id.tv_negative);
        positiveButton = (TextView) rootView.findViewById(R.id.tv_positive);
    }

    /**
     * The CUSTOM page (index 4) gets 207dp and every other page 137dp. For example, swiping from
     * the year page (3) to the custom page (4) grows the pager by 70dp.
     */
    private void updateViewPagerHeight() {
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        params.height = DensityUtil.dp2px(requireActivity(), pageIndex == 4 ? 207.0F : 137.0F);
        viewPager.setLayoutParams(params);
    }

    /**
     * Must run after initViews, because it uses every view found there.
     */
    private void setupViews() {
        // Maps the starting dateType to a page position. Only CUSTOM adjusts the height here; the
        // other pages start with the height the layout gives them.
        switch (dateType) {
            case DAY:
                pageIndex = 0;
                break;
            case MONTH:
                pageIndex = 1;
                break;
            case SEASON:
                pageIndex = 2;
                break;
            case YEAR:
                pageIndex = 3;
                break;
            case CUSTOM:
                pageIndex = 4;
                updateViewPagerHeight();
                break;
        }
        addTabs();
        final DatePagerAdapter adapter = new DatePagerAdapter(getChildFragmentManager());
        if ((showType == ShowType.ALL)) {

            // Four off-screen pages on each side of five pages keeps every page's fragment alive.
            // As a result, adapter.getFragment finds a fragment for whichever page is selected
            // when confirm is pressed.
            viewPager.setOffscreenPageLimit(4);
            viewPager.setCanScroll(true);
            tabLayout.setupWithViewPager(viewPager);
            TabLayout.Tab tab = tabLayout.getTabAt(pageIndex);
            if(tab != null){
                tab.select();
            }
        } else {

            // Single-type mode: swiping is off and the tab strip with its divider is hidden. The
            // pager is then moved to pageIndex below, so only that one page is ever used.
            viewPager.setCanScroll(false);
            tabLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        // The adapter is attached only after the tab setup above, and setCurrentItem without
        // animation then jumps straight to the starting page.
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pageIndex, false);
        // Keeps pageIndex and the pager height in step when the user swipes between pages.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageIndex = position;
                updateViewPagerHeight();
            }
        });
        // Tab taps move the pager without animation. They also update pageIndex and the height
        // directly, so the state is right even before the page-change callback fires.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), false);
                pageIndex = tab.getPosition();
                updateViewPagerHeight();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment comes from the adapter's record of created pages. If no fragment is
                // recorded for pageIndex, the listener gets no selection, yet the dialog still
                // closes and onDismissed still fires.
                WheelMainFragment fragment = adapter.getFragment(pageIndex);
                if (fragment != null) {
                    // The reported date type comes from the page's fragment, not from the dialog's
                    // dateType field. Picking on the month tab therefore reports MONTH even when
                    // the dialog opened on DAY.
                    WheelMainFragment.DateType dateType1 = fragment.getDateType();
                    long startStamp1 = fragment.getStartStamp();
                    long endStamp1 = fragment.getEndStamp();
                    String displayText = fragment.getDisplayText();
                    if (listener != null) {
                        listener.onDateSelected(dateType1, displayText, startStamp1, endStamp1);
                    }
                }
                dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Builds the five pages on demand and remembers each created fragment by position, so the
     * confirm button can read its current selection.
     */
    private class DatePagerAdapter extends FragmentPagerAdapter {

        String[] titles = new String[]{"日", "月", "季", "年", "自定义"};
        /**
         * Filled in getItem and cleared in destroyItem, so it holds only the fragments the pager
         * currently keeps.
         */
        SparseArray<WheelMainFragment> fragments = new SparseArray<>();

        DatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same start and end stamps and the same flags. Only the date type
            // differs, and setInit is true only on the page matching the opening dateType. For
            // example, with dateType MONTH and isInit true, page 1 gets init true and pages 0, 2,
            // 3 and 4 get false.
            WheelMainFragment fragment;
            switch (position) {
                case 0:
                    fragment = new WheelMainFragment.Builder()
                            .setDateType(WheelMainFragment.DateType.DAY)
                            .setInit(dateType == WheelMainFragment.DateType.DAY && isInit)
                            .setStartStamp(startStamp)
                            .setEndStamp(endStamp)
                            .setShowHm(showHm)
                            .setSupportNoneTime(supportNoneTime)
                            .build();
                    break;
                case 1:
                    fragment = new WheelMainFragment.Builder()
                            .setDateType(WheelMainFragment.DateType.MONTH)
                            .setInit(dateType == WheelMainFragment.DateType.MONTH && isInit)
                            .setStartStamp(startStamp)
                            .setEndStamp(endStamp)
                            .setShowHm(showHm)
                            .setSupportNoneTime(supportNoneTime)
                            .build();
                    break;
                case 2:
                    fragment = new WheelMainFragment.Builder()
                            .setDateType(WheelMainFragment.DateType.SEASON)
                            .setInit(dateType == WheelMainFragment.DateType.SEASON && isInit)
                            .setStartStamp(startStamp)
                            .setEndStamp(endStamp)
                            .setShowHm(showHm)
                            .setSupportNoneTime(supportNoneTime)
                            .build();
                    break;
                case 3:
                    fragment = new WheelMainFragment.Builder()
                            .setDateType(WheelMainFragment.DateType.YEAR)
                            .setInit(dateType == WheelMainFragment.DateType.YEAR && isInit)
                            .setStartStamp(startStamp)
                            .setEndStamp(endStamp)
                            .setShowHm(showHm)
                            .setSupportNoneTime(supportNoneTime)
                            .build();
                    break;

                case 4:
                    fragment = new WheelMainFragment.Builder()
                            .setDateType(WheelMainFragment.DateType.CUSTOM)
                            .setInit(dateType == WheelMainFragment.DateType.CUSTOM && isInit)
                            .setStartStamp(startStamp)
                            .setEndStamp(endStamp)
                            .setShowHm(showHm)
                            .setSupportNoneTime(supportNoneTime)
                            .build();
                    break;
                default:
                    fragment = new WheelMainFragment.Builder()
                            .setDateType(WheelMainFragment.DateType.DAY)
                            .setInit(isInit)
                            .setStartStamp(startStamp)
                            .setEndStamp(endStamp)
                            .setShowHm(showHm)
                            .setSupportNoneTime(supportNoneTime)
                            .build();
                    break;
            }
            // Fragments are told to use their custom style when the dialog is locked to one type,
            // meaning the tab strip is hidden.
            fragment.setCustomStyle(showType != ShowType.ALL);
            // Recording the fragment here is what makes getFragment work. A fragment that the
            // pager restores without calling getItem never gets an entry.
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry stops the confirm button from reading a fragment whose view the
            // pager has torn down.
            fragments.remove(position);
        }

        /**
         * Returns null for any position with no fragment currently recorded.
         */
        WheelMainFragment getFragment(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Uses the same five titles, in the same order, as DatePagerAdapter.titles.
     */
    private void addTabs() {
        tabLayout.addTab(tabLayout.newTab().setText("日"));
        tabLayout.addTab(tabLayout.newTab().setText("月"));
        tabLayout.addTab(tabLayout.newTab().setText("季"));
        tabLayout.addTab(tabLayout.newTab().setText("年"));
        tabLayout.addTab(tabLayout.newTab().setText("自定义"));
    }

    /**
     * Collects the options and hands them to the dialog as arguments. build() shows the dialog, so
     * it needs a FragmentManager that is able to commit at that moment.
     */
    public static class Builder {

        private FragmentManager manager;

        private ShowType showType = ShowType.ALL;

        private WheelMainFragment.DateType dateType = WheelMainFragment.DateType.DAY;

        private boolean isInit;
        private long startStamp;
        private long endStamp;
        private boolean supportNoneTime;
        private boolean showHm;//是否显示时分
        private boolean cancelable = true;

        private DateSelectListener listener;

        public Builder(FragmentManager manager) {
            this.manager = manager;
        }

        /**
         * A single-type ShowType also forces dateType to the matching type. ALL leaves dateType as
         * it was.
         */
        public Builder setShowType(ShowType showType) {
            this.showType = showType;
            switch (showType) {
                case DAY:
                    this.dateType = WheelMainFragment.DateType.DAY;
                    break;
                case MONTH:
                    this.dateType = WheelMainFragment.DateType.MONTH;
                    break;
                case YEAR:
                    this.dateType = WheelMainFragment.DateType.YEAR;
                    break;
                case SEASON:
                    this.dateType = WheelMainFragment.DateType.SEASON;
                    break;
                case CUSTOM:
                    this.dateType = WheelMainFragment.DateType.CUSTOM;
                    break;
            }
            return this;
        }

        /**
         * Only allowed in ALL mode. After setShowType(MONTH), calling setDateType throws. If
         * setDateType(DAY) is called first and setShowType(MONTH) afterwards, dateType ends up
         * MONTH, because in single mode the ShowType always decides the page.
         */
        public Builder setDateType(WheelMainFragment.DateType dateType) {
            if(showType != ShowType.ALL){
                throw new IllegalArgumentException("setDateType only valid while showType is ALL!");
            }
            this.dateType = dateType;
            return this;
        }

        public Builder setInit(boolean init) {
            isInit = init;
            return this;
        }

        public Builder setStartStamp(long startStamp) {
            this.startStamp = startStamp;
            return this;
        }

        public Builder setEndStamp(long endStamp) {
            this.endStamp = endStamp;
            return this;
        }

        public Builder setSupportNoneTime(boolean supportNoneTime) {
            this.supportNoneTime = supportNoneTime;
            return this;
        }

        public Builder setShowHm(boolean showHm) {
            this.showHm = showHm;
            return this;
        }

        public Builder setListener(DateSelectListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Applied to the dialog before it is shown. By default the dialog can be cancelled with
         * back or an outside tap.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each option is stored under the same key that onCreate reads. The listener travels in
         * the arguments as a Serializable, which is why DateSelectListener extends Serializable.
         */
        public DateSelectDialog build() {
            DateSelectDialog dialog = new DateSelectDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable("DateSelectDialog.showType", showType);
            bundle.putSerializable("DateSelectDialog.dateType", dateType);
            bundle.putBoolean("DateSelectDialog.isInit", isInit);
            bundle.putLong("DateSelectDialog.startStamp", startStamp);
            bundle.putLong("DateSelectDialog.endStamp", endStamp);
            bundle.putBoolean("DateSelectDialog.supportNoneTime", supportNoneTime);
            bundle.putBoolean("DateSelectDialog.showHm", showHm);
            bundle.putSerializable("DateSelectDialog.listener", listener);
            dialog.setArguments(bundle);
            dialog.setCancelable(cancelable);
            dialog.show(manager, "DateSelectDialog");
            return dialog;
        }
    }

    /**
     * ALL shows the tabbed five-page picker. Each other value names the single page the dialog is
     * locked to.
     */
    public enum ShowType {
        ALL,
        DAY,
        MONTH,
        SEASON,
        YEAR,
        CUSTOM,
    }

    /**
     * onDateSelected fires only from the confirm button. onDismissed fires on every close,
     * including right after a confirm.
     */
    public interface DateSelectListener extends Serializable {
        void onDateSelected(WheelMainFragment.DateType dateType, String displayText, long startStamp, long endStamp);
        void onDismissed();
    }
}
