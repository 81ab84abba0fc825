/*
 * Chooses the guide-page images and indicator-dot drawables from the session's login status and
 * bundles them in a GuidePageConfig, which the guide activity reads once when it builds its pages
 * and dots.
 */
package com.selroria.lbcommon.ui.guide;

import com.selroria.lbcommon.R;
import com.selroria.lbcommon.manager.SessionManager;

public class GuideConfigs {
	public static class GuidePageConfig {
		public int[] images;
		public int normalDotRes;
		public int selectedDotRes;

		public GuidePageConfig(int[] images, int normalDotRes, int selectedDotRes) {
			this.images = images;
			this.normalDotRes = normalDotRes;
			this.selectedDotRes = selectedDotRes;
		}
	}

	/**
	 * Status 34 gets a three-image set with its own dot shapes, while status 28 and every other
	 * value get the same four-image set.
	 */
	public static GuidePageConfig createConfig() {
		switch (SessionManager.getInstance().getLoginStatus()) {
			case 28:
				return new GuidePageConfig(
						new int[]{
								R.drawable.function1
								, R.drawable.function2
								, R.drawable.function3
								, R.drawable.function4
						},
						R.drawable.new_function_dot2,
						R.drawable.new_function_dot
				);
			case 34:
				return new GuidePageConfig(
						new int[]{
								R.drawable.ic_guide_one
								, R.drawable.ic_guide_two
								, R.drawable.ic_guide_three
						},
						R.drawable.shape_guide_dot,
						R.drawable.shape_guide_dot_click
				);
			default:
				return new GuidePageConfig(
						new int[]{
								R.drawable.function1
								, R.drawable.function2
								, R.drawable.function3
								, R.drawable.function4
						},
						R.drawable.new_function_dot2,
						R.drawable.new_function_dot
				);
		}
	}
}
