/*
 * A dialog fragment that pages through project department records, one page per record, with a
 * "current/total" label. newInstance puts the list into the arguments bundle, and onCreate copies
 * it into deptInfos. The pager adapter and the index label both read that list. Each page shows
 * the name, status, logo, address, area, start and end dates and a progress percentage. Its detail
 * link passes the page position to the listener given to setListener, and tapping the index label
 * dismisses the dialog.
 */
package com.selroria.libboss.ui.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.libboss.R;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.lubanmobile.image.ImageLoaderHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 项目部信息弹框
 */
public class ProgressDeptDialog extends DialogFragment {

    /**
     * May stay null: the detail link checks it before calling, so taps do nothing until
     * setListener has run.
     */
    private DeptClickListener listener;

    public static interface DeptClickListener {

        /**
         * 点击了某个项目部入口
         *
         * @param pos 项目部的索引
         */
        void onClick(int pos);
    }

    /**
     * Filled in onCreate from the arguments; its size sets the page count, the offscreen page
     * limit and the index text.
     */
    private ArrayList<ProgressEntity.ProgressDeptInfo> deptInfos = new ArrayList<>();

    /**
     * @param progressDeptList 项目部信息
     */
    public static ProgressDeptDialog newInstance(ArrayList<ProgressEntity.ProgressDeptInfo> progressDeptList) {
        ProgressDeptDialog dialog = new ProgressDeptDialog();

        Bundle bundle = new Bundle();
        // The list goes into the arguments as a Serializable so it comes back when the system
        // recreates the fragment; this key must match the one read in onCreate.
        bundle.putSerializable("ProgressDeptDialog.progressDeptList", progressDeptList);
        dialog.setArguments(bundle);

        return dialog;
    }

    public void setListener(DeptClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            ArrayList<ProgressEntity.ProgressDeptInfo> deptInfos =
                    (ArrayList<ProgressEntity.ProgressDeptInfo>) bundle.getSerializable("ProgressDeptDialog.progressDeptList");
            // ArrayList.addAll throws NullPointerException when the bundle holds no list under the
            // key.
            this.deptInfos.addAll(deptInfos);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_dept_info_dialog, container, false);

        HeightSelfAdaptionViewPager vp = (HeightSelfAdaptionViewPager) view.findViewById(R.id.vp_dept_info);
        final TextView tvIndex = (TextView) view.findViewById(R.id.tv_dept_index);
        vp.setAdapter(new DeptPagerAdapter());
        // Using the list size as the offscreen limit keeps every page alive, so pages are built
        // once rather than on each swipe.
        vp.setOffscreenPageLimit(deptInfos.size());
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The pager position is zero-based, so position 1 of 3 pages shows "2/3".
                tvIndex.setText(String.format("%s/%s", position + 1, deptInfos.size()));
            }
        });
        tvIndex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A single record hides the label; otherwise it starts at "1/N" because onPageSelected
        // fires only on later page changes.
        if (deptInfos.size() == 1) {
            tvIndex.setVisibility(View.GONE);
        } else {
            tvIndex.setVisibility(View.VISIBLE);
            tvIndex.setText(String.format("%s/%s", "1", deptInfos.size()));
        }
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogStyle);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_dept_info_dialog);
        dialog.setCanceledOnTouchOutside(true);

        // Centers the window and stretches it to full screen width.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);

        return dialog;
    }

    /**
     * Builds each page from deptInfos at the same index as the page position.
     */
    private class DeptPagerAdapter extends PagerAdapter {

        /**
         * @return the number of views available.
         */
        @Override
        public int getCount() {
            return deptInfos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The page is inflated without a parent, added to the container by hand and removed in
            // destroyItem; the view itself is the key object, which is why isViewFromObject
            // compares identity.
            View view = View.inflate(container.getContext(), R.layout.item_view_pager_dept_info, null);

            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            TextView tvState = (TextView) view.findViewById(R.id.tv_state);
            ImageView ivLogo = (ImageView) view.findViewById(R.id.iv_logo);
            TextView tvAddress = (TextView) view.findViewById(R.id.tv_address);
            TextView tvArea = (TextView) view.findViewById(R.id.tv_area);
            TextView tvStartDate = (TextView) view.findViewById(R.id.tv_startDate);
            TextView tvEndDate = (TextView) view.findViewById(R.id.tv_endDate);
            TextView tvProgress = (TextView) view.findViewById(R.id.tv_progress);
            OutPutBar outPutBar = (OutPutBar) view.findViewById(R.id.pb_download);
            TextView tvError = (TextView) view.findViewById(R.id.tv_error);
            TextView tvDetail = (TextView) view.findViewById(R.id.tv_view_detail);

            ProgressEntity.ProgressDeptInfo deptInfo = deptInfos.get(position);

            tvTitle.setText(deptInfo.name);
            tvState.setText("(" + deptInfo.statusName + ")");

            loadLogo(ivLogo, deptInfo.logo);
            tvAddress.setText(buildAddress(deptInfo));
            // "#.##" keeps at most two decimals and drops trailing zeros, so 1234.567 shows
            // "1234.57" and 80.0 shows "80", followed by the square-metre unit.
            tvArea.setText(new DecimalFormat("#.##").format(deptInfo.area) + "平方米");
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE);
            tvStartDate.setText(format.format(deptInfo.startDate));
            tvEndDate.setText(format.format(deptInfo.endDate));

            // progressRatio is a fraction and null counts as 0; for example, 0.456 becomes 45.6
            // and rounds to 46.
            int progress = (int) Math.round((deptInfo.progressRatio == null ? 0 : deptInfo.progressRatio) * 100);

            outPutBar.setVisibility(View.VISIBLE);
            outPutBar.setPercent(progress);
            // The bar's own text is hidden because tvProgress shows the percentage.
            outPutBar.setTextVisible(false);
            tvError.setVisibility(View.GONE);
            setProgressText(tvProgress, progress);

            tvDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // position is the final parameter of instantiateItem, so the listener gets
                        // the same index used to read deptInfos.
                        listener.onClick(position);
                    }
                }
            });

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Determines whether a page View is associated with a specific key object
         * as returned by {@link #instantiateItem(ViewGroup, int)}. This method is
         * required for a PagerAdapter to function properly.
         *
         * @param view   Page View to check for association with <code>object</code>
         * @param object Object to check for association with <code>view</code>
         * @return true if <code>view</code> is associated with the key object <code>object</code>
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page instead of
            // keeping old ones.
            return PagerAdapter.POSITION_NONE;
        }

        private String buildAddress(ProgressEntity.ProgressDeptInfo data) {
            if (data == null) {
                return "";
            }
            // Null or empty parts become empty strings, so the concatenation never contains
            // "null".
            String proStr = TextUtils.isEmpty(data.provinceName) ? "" : data.provinceName;
            String cityStr = TextUtils.isEmpty(data.cityName) ? "" : data.cityName;
            String countryStr = TextUtils.isEmpty(data.countyName) ? "" : data.countyName;

            // 区县与原始城市名比较，须在城市名被清空之前
            if (TextUtils.equals(cityStr, countryStr)) {
                countryStr = "";
            }
            if (TextUtils.equals(proStr, cityStr)) {
                cityStr = "";
            }
            // Repeated names are dropped: province "A", city "A", county "B" gives "AB", and city
            // "A" with county "A" drops the county.
            return proStr + cityStr + countryStr;
        }

        private void setProgressText(final TextView tv, int progress) {
            final String s = progress + "%";
            tv.post(new Runnable() {
                @Override
                public void run() {
                    // Fixes the label width to that of "1000%" plus padding, so the layout does
                    // not shift with the value. The work is posted because the page is only added
                    // to the container after this call, and the cast expects a LinearLayout
                    // parent.
                    int width = (int) Math.ceil(tv.getPaint().measureText("1000%"));
                    width += tv.getPaddingLeft();
                    width += tv.getPaddingRight();
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
                    lp.width = width;
                    tv.setLayoutParams(lp);
                }
            });
            tv.setText(s);
        }

        private void loadLogo(ImageView ivLogo, String url) {
            // A null or empty URL sets the default drawable directly; otherwise the loader gets
            // that same drawable for both image options.
            if (!TextUtils.isEmpty(url)) {
                ImageLoaderHelper.getInstance().displayImage(url
                        , ivLogo, ImageLoaderHelper.createDiskOptions(R.drawable.ic_default_dept, R.drawable.ic_default_dept));
            } else {
                ivLogo.setImageResource(R.drawable.ic_default_dept);
            }
        }
    }

}
