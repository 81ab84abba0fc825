/*
 * Base screen driven by three hooks that subclasses override. isFixedOrientationVertical locks
 * portrait before super.onCreate. shouldHideKeyboard lets dispatchTouchEvent close the soft
 * keyboard when a press lands outside the focused EditText. isEnableDbClickBack2Exit turns the
 * back key into a two-press exit. initUI runs after super.onCreate returns.
 */
package com.selroria.mylubancommon.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.selroria.lubanmobile.app.AppContext;

/**
 * Base of the MyLuban screens: portrait unless a screen allows rotation, optional hiding of the
 * soft keyboard on a touch outside the focused text field, and optional "press back twice to
 * exit" for the home screen.
 */
public class MyLubanBaseActivity extends LubanActivity {
    /**
     * Milliseconds allowed between two back presses for the second one to exit.
     */
    private static final long EXIT_INTERVAL = 2000;
    /**
     * Time of the back press that showed the hint. It starts at 0, so the first press always shows
     * the hint.
     */
    private long lastBackTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the window starts out in portrait.
        if (isFixedOrientationVertical()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        initUI();
    }

    /**
     * Runs once the views are bound and initialised.
     */
    protected void initUI() {
    }

    protected boolean isFixedOrientationVertical() {
        return true;
    }

    protected boolean shouldHideKeyboard() {
        return false;
    }

    protected boolean isEnableDbClickBack2Exit() {
        return false;
    }

    public void startGraphActivity(Intent intent) {
        startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && shouldHideKeyboard()) {
            View focused = getCurrentFocus();
            if (focused instanceof EditText) {
                Rect rect = new Rect();
                focused.getGlobalVisibleRect(rect);
                // Raw coordinates are screen-based, which matches the field's global visible rect;
                // a press inside the field keeps the keyboard open.
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touched view still receives the press.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isEnableDbClickBack2Exit()) {
            long now = System.currentTimeMillis();
            // A press at t=0 shows the hint. A second press at 1500 ms exits; one at 2500 ms shows
            // the hint again and restarts the window. A gap of exactly 2000 ms still exits.
            if (now - lastBackTime > EXIT_INTERVAL) {
                lastBackTime = now;
                showToast("再按一次退出程序");
            } else {
                AppContext.getInstance().exitApp();
            }
            // Back is consumed in both branches, so the screen itself is never finished here.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
