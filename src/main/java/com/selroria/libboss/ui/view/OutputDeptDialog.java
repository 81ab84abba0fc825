/*
 * Shows a dialog that pages through department location records, one card each, with a counter
 * that also closes the dialog when tapped. newInstance puts the list in the arguments bundle, and
 * onCreate copies it into deptList, which the adapter uses for the page count and card contents.
 * Each card fills in its own title, status, logo, address, area and dates. The progress bar and
 * the progress and error texts are left to an optional ItemCreatedListener, which is read as each
 * page is built. Taps on the detail link go to an optional ItemClickListener, read at tap time.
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
import android.widget.TextView;

import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.libboss.R;
import com.selroria.libboss.events.OutPutGeneralEvent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OutputDeptDialog extends DialogFragment {
	/**
	 * Bundle key under which the record list travels in the fragment arguments.
	 */
	private static final String OUTPUT_DEPT_LIST_KEY = "ProgressDeptDialog.outputDeptList";

	private ArrayList<OutPutGeneralEvent.DeptLocationInfo> deptList = new ArrayList<>();
	private ItemClickListener itemClickListener;
	private ItemCreatedListener itemCreatedListener;

	public interface ItemClickListener{
		/** 我要看详情 */
		void onClick(int position);
	}
	/**
	 * Called each time a page is built, with the views the dialog leaves unfilled, so the caller
	 * can set the bar's percent and both texts.
	 */
	public interface ItemCreatedListener{
		void onItemCreated(int position,OutPutBar bar, TextView tvProgress, TextView tvError);
	}

	public static OutputDeptDialog newInstance(ArrayList<OutPutGeneralEvent.DeptLocationInfo> deptInfoList) {
		OutputDeptDialog progressDeptDialog = new OutputDeptDialog();
		Bundle bundle = new Bundle();
		// Stored as a Serializable, so the list is restored with the arguments when the fragment
		// is recreated; its elements must therefore serialize.
		bundle.putSerializable(OUTPUT_DEPT_LIST_KEY,deptInfoList);
		progressDeptDialog.setArguments(bundle);
		return progressDeptDialog;
	}

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setItemCreatedListener(ItemCreatedListener itemCreatedListener) {
		this.itemCreatedListener = itemCreatedListener;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取数据
		Bundle bundle = getArguments();
		// Without arguments the list stays empty and the pager has no pages.
		if(bundle != null) {
			deptList.addAll((ArrayList<OutPutGeneralEvent.DeptLocationInfo>) bundle.getSerializable(
					OUTPUT_DEPT_LIST_KEY));
		}

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_dept_info_dialog, container, false);
		HeightSelfAdaptionViewPager mViewPager = (HeightSelfAdaptionViewPager) view.findViewById(R.id.vp_dept_info);
		final TextView mTvIndex = (TextView) view.findViewById(R.id.tv_dept_index);
		mViewPager.setAdapter(new DeptPagerAdapter());
		// Keeps every page alive once built, so swiping does not destroy and rebuild pages or call
		// the created-listener again for them.
		mViewPager.setOffscreenPageLimit(deptList.size());
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The counter is 1-based: the third of five pages reads 3/5.
				mTvIndex.setText((position+1)+"/"+deptList.size());
			}
		});
		mTvIndex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 单个就不用展示了
		if(deptList.size() == 1) {
			mTvIndex.setVisibility(View.GONE);
		} else {
			// Otherwise the counter starts at 1/size, because onPageSelected does not fire for the
			// page shown first.
			mTvIndex.setVisibility(View.VISIBLE);
			mTvIndex.setText("1/"+deptList.size());
		}
		return view;
	}

	/**
	 * Builds a centred, title-less, full-width dialog that closes on an outside tap. The view from
	 * onCreateView replaces the content set here once the fragment attaches it.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// 初始化属性
		final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_dept_info_dialog);
		dialog.setCanceledOnTouchOutside(true);// 点击触摸黑色部分消失

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.CENTER;
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);

		return dialog;
	}


	private class DeptPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return deptList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Inflated without a parent because the pager needs the view added to the container by
			// hand, which happens at the end of this method.
			View v = View.inflate(container.getContext(),R.layout.item_view_pager_dept_info,null);

			TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
			TextView tvState = (TextView) v.findViewById(R.id.tv_state);
			ImageView ivLogo = (ImageView) v.findViewById(R.id.iv_logo);
			TextView tvAddress = (TextView) v.findViewById(R.id.tv_address);
			TextView tvArea = (TextView) v.findViewById(R.id.tv_area);
			TextView tvStartDate = (TextView) v.findViewById(R.id.tv_startDate);
			TextView tvEndDate = (TextView) v.findViewById(R.id.tv_endDate);

			TextView tvBarTitle = (TextView) v.findViewById(R.id.tv_bar_title);
			TextView tvProgress = (TextView) v.findViewById(R.id.tv_progress);
			OutPutBar pbDownload = (OutPutBar) v.findViewById(R.id.pb_download);

			TextView tvViewDetail = (TextView) v.findViewById(R.id.tv_view_detail);
			TextView tvError = (TextView) v.findViewById(R.id.tv_error);

			OutPutGeneralEvent.DeptLocationInfo mLocationInfo = deptList.get(position);

			tvTitle.setText(mLocationInfo.name);
			tvState.setText("("+mLocationInfo.statusName+")");
			loadLogo(ivLogo, mLocationInfo.logo);
			tvAddress.setText(buildAddress(mLocationInfo));
			// Prints at most two decimals with no trailing zeros: 80.0 becomes 80 and 120.456
			// becomes 120.46.
			tvArea.setText(new DecimalFormat("#.##").format(mLocationInfo.area) + "平方米");
			tvStartDate.setText(new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE).format(mLocationInfo.startDate));
			tvEndDate.setText(new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE).format(mLocationInfo.endDate));

			pbDownload.setTextVisible(false);
			tvBarTitle.setText(getActivity().getResources().getString(R.string.dept_dialog_output_completion_rate));

			tvViewDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(itemClickListener != null) {
						itemClickListener.onClick(position);
					}
				}
			});

			// The caller fills the per-record bar and texts before the page is added to the pager.
			if(itemCreatedListener != null) {
				itemCreatedListener.onItemCreated(position, pbDownload, tvProgress, tvError);
			}

			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key is its own root view, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged discard and rebuild every page rather than
			// keep stale ones.
			return POSITION_NONE;
		}

		/** 构建地址 */
		private String buildAddress(OutPutGeneralEvent.DeptLocationInfo deptInfo) {
			// Province, city and county are joined with no separator. Empty or null parts become
			// empty strings. A city equal to the province is dropped, and so is a county equal to
			// the city. For example, province X, city X and county Y give XY.
			if (deptInfo == null) {
				return "";
			}

			String provinceName = TextUtils.isEmpty(deptInfo.provinceName) ? "" : deptInfo.provinceName;
			String cityName = TextUtils.isEmpty(deptInfo.cityName) ? "" : deptInfo.cityName;
			String countryName = TextUtils.isEmpty(deptInfo.countyName) ? "" : deptInfo.countyName;

			StringBuilder sb = new StringBuilder();
			sb.append(provinceName)
					.append(TextUtils.equals(provinceName, cityName) ? "" : cityName)
					.append(TextUtils.equals(cityName, countryName) ? "" : countryName);
			return sb.toString();
		}

		private void loadLogo(ImageView iv,String url){
			// Without a URL the default logo is set directly; with one, the same default drawable
			// is passed twice to the loader's disk options.
			if (!TextUtils.isEmpty(url)) {
				ImageLoaderHelper.getInstance().displayImage(url, iv
						, ImageLoaderHelper.createDiskOptions(R.drawable.ic_default_dept, R.drawable.ic_default_dept));
			} else {
				iv.setImageResource(R.drawable.ic_default_dept);
			}
		}
	}
}
