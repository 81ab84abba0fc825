/*
 * Single-line EditText that shows a clear icon as its right compound drawable while it has focus
 * and holds text, and empties the field when that icon is tapped. Focus and text listeners
 * registered on itself toggle the icon, and onTouchEvent hit-tests each release against the icon's
 * area.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.R;

public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener {

    private Drawable clearIcon;
    private boolean hasFocus;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    protected void setClearIconVisible(boolean visible) {
        // Replaces only the right drawable and passes the other three through unchanged.
        Drawable rightIcon = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], rightIcon,
                getCompoundDrawables()[3]);
    }

    private void initView(){
        // A right drawable set in XML becomes the icon; otherwise the default selector is used.
        clearIcon = getCompoundDrawables()[2];
        if (null == clearIcon) {
            clearIcon = this.getResources()
                    .getDrawable(R.drawable.delete_btn_selector);
        }
        // setCompoundDrawables draws with the drawable's existing bounds, so they are set to its
        // intrinsic size here.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
                clearIcon.getIntrinsicHeight());
        setCompoundDrawablePadding(DensityUtil.dp2px(getContext(), 10));
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);

        setLines(1);
        setMaxLines(1);
        //设置删除按钮的可点击区域
        setPadding(0,0, DensityUtil.dp2px(getContext(), 8), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // The horizontal hit zone spans the icon plus its 10dp drawable padding, between
                // the total and the plain right padding. Example: width 400, total right padding
                // 70 and right padding 24 accept x from 331 to 375.
                boolean touchable = (int) event.getX() > (getWidth() - getTotalPaddingRight())
                        && ((int) event.getX() < ((getWidth() - getPaddingRight())));
                int x = (int) event.getX();
                int y = (int) event.getY();
                int drawH = getCompoundDrawables()[2].getBounds().height();
                // The vertical zone is the icon height centered in the view. Example: height 120
                // and icon height 48 give drawY 36, so y from 37 to 83 clears the text.
                int drawY = (getHeight() - drawH) / 2;

                if (touchable && (y > drawY && y < (drawY + drawH))) {
                    setText("");
                }
            }
        }
        // The event still reaches super, so normal touch handling continues even after a clear.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text set while unfocused leaves the icon alone; onFocusChange updates it when focus
        // returns.
        if(hasFocus){
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
