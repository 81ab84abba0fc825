/*
 * An image page, stretched to fit its bounds, that fires a callback when it is the final guide
 * page and a touch lands in a fixed bottom-centre zone. The screen size is converted to dp once at
 * construction. Each touch-down is converted to dp by toDpPoint and compared as a fraction of that
 * screen size. Only the int-type constructor sets type, so pages inflated from XML keep type 0 and
 * never fire.
 */
package com.selroria.lbcommon.ui.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selroria.lubanmobile.util.DensityUtil;

public class NewFunctionImageView extends ImageView {

	protected int type;   //0表示普通view，1表示功能介绍的最后一页

	protected float screenWidthDp;
	protected float screenHeightDp;

	protected boolean lastView;

	protected JumpListener jumpListener;

	/**
	 * Each constructor casts its context to Activity, so the view must be created with an Activity
	 * context.
	 */
	public NewFunctionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setScaleType(ScaleType.FIT_XY);
		Pair<Integer,Integer> screenSize = DensityUtil.getScreenSize((Activity) getContext());
		this.screenWidthDp = DensityUtil.pxToDp(this.getContext(), screenSize.first);
		this.screenHeightDp = DensityUtil.pxToDp(this.getContext(), screenSize.second);
	}

	public NewFunctionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setScaleType(ScaleType.FIT_XY);
		Pair<Integer,Integer> screenSize = DensityUtil.getScreenSize((Activity) getContext());
		this.screenWidthDp = DensityUtil.pxToDp(this.getContext(), screenSize.first);
		this.screenHeightDp = DensityUtil.pxToDp(this.getContext(), screenSize.second);
	}

	public NewFunctionImageView(Context context, int aType) {
		super(context);
		this.type = aType;

		setScaleType(ScaleType.FIT_XY);
		Pair<Integer,Integer> screenSize = DensityUtil.getScreenSize((Activity) getContext());
		this.screenWidthDp = DensityUtil.pxToDp(this.getContext(), screenSize.first);
		this.screenHeightDp = DensityUtil.pxToDp(this.getContext(), screenSize.second);
	}

	/**
	 * Every event is consumed by returning true, and only ACTION_DOWN is examined. A jump needs
	 * both type 1 and lastView true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switch (this.type) {
					case 1:
						// Example: on a 360x640 dp screen, a touch at (180, 560) dp gives ratios
						// of 0.5 and 0.875. These fall inside the 0.25–0.75 and 0.75–0.95 bounds,
						// so jump fires.
						Point dpPoint = toDpPoint(event);
						//如果点击了最后一页底部的跳转区域就触发跳转
						if (lastView
								&& dpPoint.x / this.screenWidthDp > 0.25 && dpPoint.x / this.screenWidthDp < 0.75
								&& dpPoint.y / this.screenHeightDp > 0.75 && dpPoint.y / this.screenHeightDp < 0.95) {
							jumpListener.jump();
						}
						break;
					default:
						break;
				}
		}

		return true;
	}

	public void setLastView(boolean lastView) {
		this.lastView = lastView;
	}

	public void setJumpListener(JumpListener jumpListener) {
		this.jumpListener = jumpListener;
	}

	/**
	 * Pixel values are cast to int before conversion and the dp results are truncated again, so
	 * the point has whole-dp precision only.
	 */
	protected Point toDpPoint(MotionEvent event) {
		float x = DensityUtil.pxToDp(this.getContext(), (int) event.getX());
		float y = DensityUtil.pxToDp(this.getContext(), (int) event.getY());

		Point pt = new Point();
		pt.x = (int) x;
		pt.y = (int) y;

		return pt;
	}

	public interface JumpListener {
		public void jump();
	}

}
