/*
 * Relative layout that is always measured square, with its height forced to equal its measured
 * width.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 保持宽度和高度一致的layout
 */
public class SquareLayout extends RelativeLayout {
	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context) {
		super(context);
	}

	/**
	 * The first pass only determines the width the parent allows. Children are then measured
	 * against a width-based spec for both dimensions.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 基准值确定好
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));

		// 获取重新测量后的宽/高
		int childWidthSize = getMeasuredWidth();
		int childHeightSize = getMeasuredHeight();
		// 再次进行测量，高度取宽度的值
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
		// The height reuses the width spec, so a 400px width makes both dimensions exactly 400px,
		// whatever height the parent offered.
		heightMeasureSpec = widthMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
