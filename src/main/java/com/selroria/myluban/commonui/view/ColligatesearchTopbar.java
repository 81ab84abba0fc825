/*
 * Builds a search bar as a compound view: every constructor inflates one fixed layout into the
 * frame, sizes a status-bar spacer, and wires the edit box, clear icon, left button and cancel
 * text to three optional listener interfaces. Typing toggles the clear icon and forwards each
 * change to the SearchListener, and the keyboard's search key becomes onSearchSubmit. setupTopbar
 * applies hint, left icon and background in one call after construction. Listeners may be set at
 * any time, because each listener callback checks for null at the moment of the event.
 */
package com.selroria.myluban.commonui.view;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

public class ColligatesearchTopbar extends FrameLayout {

    protected ImageButton leftButton;
    private EditText searchEt;
    private ImageView clearButton;
    private TextView cancelText;
    private View topBar;
    public interface BackListener {
        void onBackClick();
    }
    public interface CancelListener {
        void onCancelClick();
    }
    /**
     * onSearchTextChanged receives the raw TextWatcher.onTextChanged arguments, so start, before
     * and count describe only the changed span. For example, typing one letter after "ab" gives
     * start 2, before 0, count 1. onSearchSubmit fires only for the search action.
     */
    public interface SearchListener {
        void onSearchTextChanged(CharSequence s, int start, int before, int count);
        void onSearchSubmit();
    }

    private BackListener backListener;
    private CancelListener cancelListener;
    private SearchListener searchListener;

    public ColligatesearchTopbar(Context context) {
        super(context);
        initViews();
    }

    public ColligatesearchTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ColligatesearchTopbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * @param resId 左边按钮资源 ， 若<0 ， 则隐藏
     */
    public void setupTopbar(int resId , String hint , int bgResId) {
        //设置搜索框提示
        setEtHint(hint);
        //设置按钮
        setFirstBtnUI(resId);
        //设置背景
        setParentBackgroundColor(bgResId);
    }

    /**
     * 设置EditText的提示
     */
    public void setEtHint(String hint){
        // A null hint keeps whatever hint the layout already sets, while an empty string clears
        // it.
        if(hint != null){
            searchEt.setHint(hint);
        }
    }

    /**
     * 设置EditText输入的文本
     */
    public void setEtText(String str){
        if(searchEt != null){
            searchEt.setText(str);
        }
    }
    /**
     * 设置EditText的光标
     */
    public void setEtSelection(int len){
        // len must lie between 0 and the current text length, or EditText throws; after
        // setEtText(str), passing str.length() puts the cursor at the end.
        if(searchEt != null){
            searchEt.setSelection(len);
        }
    }

    /**
     * 获得EditText
     */
    public EditText getSearchEt(){
        return searchEt;
    }

    /**
     * @param resId 左边按钮资源 ， 若<0 ， 则隐藏
     */
    public void setFirstBtnUI(int resId){
        // A negative id hides the button with INVISIBLE, so it keeps its space and the edit box
        // does not shift. Zero is not negative and goes to setImageResource.
        if (resId < 0){
            leftButton.setVisibility(View.INVISIBLE);
        }else{
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setImageResource(resId);
        }
    }

    private void initViews(){
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) getContext().getSystemService(infService);
        li.inflate(R.layout.view_colligatesearch_topbar, this);

        topBar = findViewById(R.id.topbar_top);
        // Below API 21 the spacer is removed. From 21 on, its height is set to the status bar
        // height reported by DensityUtil.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            topBar.setVisibility(View.GONE);
        }else{
            // LinearLayout.LayoutParams only fits if the spacer's parent in the layout is a
            // LinearLayout; any other parent type fails with a ClassCastException during layout.
            LinearLayout.LayoutParams topbarLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.getStatusBarHeight(getContext()));
            topBar.setLayoutParams(topbarLp);
        }
        leftButton = (ImageButton) findViewById(R.id.ib_left);
        searchEt = (EditText) findViewById(R.id.et_search);
        clearButton = (ImageView) findViewById(R.id.iv_search_clear);
        cancelText = (TextView) findViewById(R.id.tv_cancel);

        // The search action is set together with single-line mode, because a multi-line field uses
        // the enter key for new lines.
        searchEt.setSingleLine();
        searchEt.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE keeps the clear icon's layout space, so the field width stays the same
                // as text appears and disappears.
                if (s.length() > 0){
                    clearButton.setVisibility(VISIBLE);
                }else{
                    clearButton.setVisibility(INVISIBLE);
                }

                if (searchListener != null){
                    // This also fires for changes made in code, such as setEtText and the clear
                    // icon. Clearing therefore reaches the listener as a change that leaves the
                    // text at length 0.
                    searchListener.onSearchTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId ==  EditorInfo.IME_ACTION_SEARCH){
                    if (searchListener != null){
                        searchListener.onSearchSubmit();
                    }
                }
                // Returning false leaves the editor's default handling of the action in place
                // after the submit callback.
                return false;
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the TextWatcher above, which hides this icon and notifies
                // the SearchListener.
                searchEt.setText("");
            }
        });

        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) {
                    backListener.onBackClick();
                }
            }
        });
        cancelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancelClick();
                }
            }
        });
    }

    /** 设置单色背景 , resId为颜色资源Id , -1则不变 **/
    private void setParentBackgroundColor(int bgResId){
        // Only -1 keeps the layout's background. Any other value, including other negatives, is
        // passed on as a resource id.
        if(bgResId != -1){
            // This local topBar is the layout's topbar_parent container, not the status-bar spacer
            // held in the field of the same name.
            LinearLayout topBar = (LinearLayout) findViewById(R.id.topbar_parent);
            topBar.setBackgroundResource(bgResId);
        }
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }
    public void setCancelistener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }
    public void setSearchEtListener(SearchListener searchEtListener) {
        this.searchListener = searchEtListener;
    }
}
