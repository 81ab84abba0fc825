/*
 * Text view preset as a tip banner: every constructor ends in applyStyle, which sets its layout
 * params, colours and text size.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.selroria.lubanmobile.util.DensityUtil;

public class TipView extends AppCompatTextView {
	public TipView(Context context) {
		this(context, null);
	}

	public TipView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TipView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.applyStyle(context);
	}

	/**
	 * Sets a fixed tip style: match-parent width, a 24dp height, centred text, and 12sp text.
	 */
	private void applyStyle(Context context) {
		// These LinearLayout params are replaced if a parent adds the view with different params.
		// At density 3, 24dp is 72px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 24.0F));
		this.setLayoutParams(lp);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Color.parseColor("#dde0f9"));
		this.setTextColor(Color.parseColor("#5c58f9"));
		this.setTextSize(12.0F);
	}
}
