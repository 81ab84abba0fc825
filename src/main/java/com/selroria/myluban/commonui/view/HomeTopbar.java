/*
 * Provides the home screen title bar: a status-bar spacer, a left button, a clickable title area
 * with an optional arrow, and two right-hand buttons, all inflated from one layout by every
 * constructor. updateUi sets the title, three button icons and background in one call, and the
 * separate setters change one piece at a time. Taps on the buttons and the title go to optional
 * single-method listeners held in fields, and each handler skips the call when its listener is
 * null. Subclasses reach the views through the protected fields.
 */
package com.selroria.myluban.commonui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.myluban.R;

/**
 * Description: 通用TopBar
 */

public class HomeTopbar extends FrameLayout {

	private View topBarView;
	protected ImageButton firstBtn;
	protected TextView titleText;
	protected ImageButton secondBtn;
	protected ImageButton thirdBtn;
	protected LinearLayout titleLayout;
	protected ImageView arrowImage;

	public interface PopShowListener {
		void onPopShowChanged(boolean isShow);
	}

	/**
	 * This listener is only stored here; nothing in this class invokes it.
	 */
	protected PopShowListener popShowListener;

	public void setOnPopShowListener(PopShowListener listener) {
		this.popShowListener = listener;
	}

	public HomeTopbar(Context context) {
		super(context);
		initViews();
	}

	public HomeTopbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public HomeTopbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	/**
	 * 更新整个标题栏
	 * @param resId1 左边按钮资源 ， 若<0 ， 则隐藏
	 * @param resId2 第2个按钮资源 ， 若<0 ， 则隐藏
	 * @param resId3 第3个按钮资源 ， 若<0 ， 则隐藏
	 * @param title 中间标题
	 * @param bgResId 标题栏背景色 != -1有效
	 */
	public void updateUi(int resId1 , int resId2 , int resId3 , String title , int bgResId){
		//设置标题
		setTitle(title);
		//设置按钮
		setFirstBtnUI(resId1);
		setSecondBtnUI(resId2);
		setThirdBtnUI(resId3);
		//设置背景
		setParentBackgroundColor(bgResId);
	}

	/**
	 * 设置中间标题文本
	 */
	public void setTitle(String str){
		// A null title leaves the current text as it is, while an empty string clears it.
		if(str != null){
			titleText.setText(str);
		}
	}
	/**
	 * 若无第一个按钮，则隐藏
	 */
	public void setFirstBtnUI(int resId){
		// The left button hides with GONE, which frees its width. The two right buttons use
		// INVISIBLE and keep their space, so the title stays where it is.
		if (resId<0){
			firstBtn.setVisibility(View.GONE);
		}else{
			firstBtn.setVisibility(View.VISIBLE);
			firstBtn.setImageResource(resId);
		}
	}
	/**
	 * 若无第2个按钮，则隐藏
	 */
	public void setSecondBtnUI(int resId){
		if (resId<0){
			secondBtn.setVisibility(View.INVISIBLE);
		}else{
			secondBtn.setVisibility(View.VISIBLE);
			secondBtn.setImageResource(resId);
		}
	}
	/**
	 * 若无第3个按钮，则隐藏
	 */
	public void setThirdBtnUI(int resId){
		if (resId<0){
			thirdBtn.setVisibility(View.INVISIBLE);
		}else{
			thirdBtn.setVisibility(View.VISIBLE);
			thirdBtn.setImageResource(resId);
		}
	}

	/**
	 * 若无标题后面的的小箭头，则隐藏
	 */
	protected void setArrowDrawable(int resId){
		// Only subclasses can set the arrow. A negative id removes the arrow from the layout with
		// GONE, so the title text sits alone in its container.
		if (resId<0){
			arrowImage.setVisibility(View.GONE);
		}else{
			arrowImage.setVisibility(View.VISIBLE);
			arrowImage.setImageResource(resId);
		}
	}

	/**
	 * This is the same container whose tap triggers TitleClickListener. Setting another click
	 * listener on it replaces that forwarding.
	 */
	public LinearLayout getTitleLnly(){
		return titleLayout;
	}

	public ImageView getArrowIv(){
		return arrowImage;
	}
	public interface FirstBtnClickListener {
		void onFirstBtnClick();
	}

	public interface SecondBtnClickListener {
		void onSecondBtnClick();
	}
    public interface ThirdBtnClickListener {
        void onThirdBtnClick();
    }

	public interface TitleClickListener {
		void onTitleClick();
	}

	private FirstBtnClickListener firstBtnListener;
	private SecondBtnClickListener secondBtnListener;
    private ThirdBtnClickListener thirdBtnListener;
    private TitleClickListener titleListener;

	public void setOnFirstBtnClickListener(FirstBtnClickListener listener) {
		this.firstBtnListener = listener;
	}

	public void setOnSecondBtnClickListener(SecondBtnClickListener listener) {
		this.secondBtnListener = listener;
	}
    public void setOnThirdBtnClickListener(ThirdBtnClickListener listener) {
        this.thirdBtnListener = listener;
    }

	public void setOnTitleClickListener(TitleClickListener listener) {
		this.titleListener = listener;
	}

	private void initViews(){
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(infService);
		li.inflate(R.layout.view_home_topbar, this);

		topBarView = findViewById(R.id.topbar_top);
		// Below API 21 the spacer is removed. Otherwise it takes the status bar height, which
		// requires its parent in the layout to be a LinearLayout for these LayoutParams.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			topBarView.setVisibility(View.GONE);
		}else{
			LinearLayout.LayoutParams topbarLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.getStatusBarHeight(getContext()));
			topBarView.setLayoutParams(topbarLp);
		}
		firstBtn = (ImageButton) findViewById(R.id.ib_left);
		secondBtn = (ImageButton) findViewById(R.id.ib_right);
		thirdBtn = (ImageButton) findViewById(R.id.ib_right2);
		titleLayout = (LinearLayout) findViewById(R.id.lnly_title);
		titleText = (TextView) findViewById(R.id.tv_title);
		arrowImage = (ImageView) findViewById(R.id.iv_arrow);

		firstBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HomeTopbar.this.firstBtnListener != null) {
					HomeTopbar.this.firstBtnListener.onFirstBtnClick();
				}
			}
		});

		secondBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HomeTopbar.this.thirdBtnListener != null) {
					HomeTopbar.this.thirdBtnListener.onThirdBtnClick();
				}
			}
		});

		// The whole title container, including the arrow, is the tap target for the title
		// listener.
		titleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HomeTopbar.this.titleListener != null) {
					HomeTopbar.this.titleListener.onTitleClick();
				}
			}
		});

		thirdBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HomeTopbar.this.secondBtnListener != null) {
					HomeTopbar.this.secondBtnListener.onSecondBtnClick();
				}
			}
		});
	}

	/** 设置单色背景 , resId为颜色资源Id , -1则不变 **/
	private void setParentBackgroundColor(int bgResId){
		if(bgResId != -1){
			// Only -1 means keep the background; any other negative value is still passed on as a
			// resource id.
			LinearLayout topBar = (LinearLayout) findViewById(R.id.topbar_parent);
			topBar.setBackgroundResource(bgResId);
		}
	}
}
