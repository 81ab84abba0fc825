/*
 * A full-screen portrait guide that shows one NewFunctionImageView per configured image in a
 * ViewPager, with a row of dots kept in step with the current page. bindView builds the config,
 * dots and page views, and initView then attaches the adapter and listener, so initView depends on
 * bindView having run first. Only the last page gets type 1 and a jump listener, which starts the
 * static jumpActivity and finishes this activity. Back exits the whole app.
 */
package com.selroria.lbcommon.ui.guide;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selroria.lbcommon.R;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.activity.LbBaseActivity;

/**
 * 新功能导航页类
 */
public class NewFunctionNavigationActivity extends LbBaseActivity implements ViewPager.OnPageChangeListener {
	//圆点
	private ImageView[] dotViews;
	//各个切换页面
	private NewFunctionImageView[] pageViews;
	//引导页图片资源
	private int[] imageResources;
	//跳转页面Activity
	private static Class jumpActivity;

	/**
	 * Set in bindView and reused by updateDots to choose dot drawables.
	 */
	private GuideConfigs.GuidePageConfig pageConfig;

	private ViewPager viewPager;

	@Override
	protected void bindView() {
		//设置为竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		pageConfig = GuideConfigs.createConfig();

		//全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//设置布局文件
		setContentView(R.layout.new_function_nav_activity);

		//引导界面导航点布局
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		//引导界面内容布局
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		//引导页图片资源
		imageResources = pageConfig.images;

		//定义小圆点的数组
		dotViews = new ImageView[imageResources.length];

		//添加导航点
		for (int i = 0; i < dotViews.length; i++) {
			//定义点的参数
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dp2px(this, 10f), DensityUtil.dp2px(this, 10f));
			// Each dot is a 10 dp square with 10 dp margins on both sides, and its drawable is
			// applied as the background.
			params.setMargins(DensityUtil.dp2px(this, 10f), 0, DensityUtil.dp2px(this, 10f), 0);

			ImageView view = new ImageView(this);
			view.setLayoutParams(params);
			view.setPadding(DensityUtil.dp2px(this, 20f), 0, DensityUtil.dp2px(this, 20f), 0);
			//小圆点的数组
			dotViews[i] = view;
			//默认第一个小圆点选中
			if (i == 0) {
				dotViews[i].setBackgroundResource(this.pageConfig.selectedDotRes);
			} else {
				dotViews[i].setBackgroundResource(this.pageConfig.normalDotRes);
			}
			group.addView(view);
		}

		//将引导页转换为view
		this.pageViews = new NewFunctionImageView[imageResources.length];
		for (int i = 0; i < pageViews.length; i++) {
			//倒数第一个是进去应用的图片,返回一个0表示普通view，1表示功能介绍的最后一页
			NewFunctionImageView imageView;
			// With four images, index 3 becomes the type-1 page. With a single image, that page is
			// both the first page and the last.
			if (i == pageViews.length - 1) {
				imageView = new NewFunctionImageView(NewFunctionNavigationActivity.this, 1);
			} else {
				imageView = new NewFunctionImageView(NewFunctionNavigationActivity.this, 0);
			}
			pageViews[i] = imageView;
			if (i == pageViews.length - 1) {
				//将最后一个View设置为是功能介绍的最后一个view
				pageViews[i].setLastView(true);
				pageViews[i].setJumpListener(new NewFunctionImageView.JumpListener() {
					@Override
					public void jump() {
						//点击了最后一页的跳转区域
						NewFunctionNavigationActivity.this.startActivity(new Intent(NewFunctionNavigationActivity.this, jumpActivity));
						NewFunctionNavigationActivity.this.finish();
					}
				});
			}
			imageView.setImageResource(imageResources[i]);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not return to an earlier screen; it ends the app through AppContext.
		AppContext.getInstance().exitApp();
	}

	@Override
	protected void initView() {
		// The adapter keeps a reference to the same array that bindView filled.
		viewPager.setAdapter(new PageAdapter(pageViews));

		viewPager.setOnPageChangeListener(this);

		viewPager.setCurrentItem(0);
	}

	/**
	 * The field is shared by all instances, so the class set most recently is the one launched.
	 */
	public static void setJumpActivity(Class<?> aActivity) {
		jumpActivity = aActivity;
	}


	public class PageAdapter extends PagerAdapter {

		private ImageView[] pageViews;

		public PageAdapter(ImageView[] pageViews) {
			super();
			this.pageViews = pageViews;
		}

		@Override
		public int getCount() {
			return this.pageViews.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view so the pager can add the same instance again when the page comes
			// back.
			if (position < this.pageViews.length) {
				container.removeView(pageViews[position]);
			}
		}

		/**
		 * Adds the prebuilt view for arg1 and returns that same view as the page key, which
		 * isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews[arg1], 0);
			return pageViews[arg1 % pageViews.length];
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * The pager calls this on each page change, and the selected dot moves to the new index.
	 */
	@Override
	public void onPageSelected(int arg0) {
		//当前页面的下标
		this.updateDots(arg0 % pageViews.length);
	}

	/**
	 * Only the dot at currentIndex gets the selected drawable and all others get the normal one.
	 * An index out of range leaves every dot normal.
	 */
	private void updateDots(int currentIndex) {
		for (int i = 0; i < dotViews.length; i++) {
			if (i == currentIndex) {
				this.dotViews[i].setBackgroundResource(this.pageConfig.selectedDotRes);
			} else {
				this.dotViews[i].setBackgroundResource(this.pageConfig.normalDotRes);
			}
		}
	}
}
