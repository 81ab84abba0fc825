/*
 * Keeps an emoji panel and the soft keyboard from occupying the space under an input field at the
 * same time. It is wired with a chained builder in which setPanel must precede setEditText and any
 * touch, because those listeners dereference panel. SoftKeyboardWatcher reports the keyboard
 * height, and the panel copies it so switching does not resize the screen. During a switch the
 * content view is pinned to its pixel height and given weight 1 again 100 ms later.
 */
package com.selroria.libbbs.ui.emojikeyboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.util.SoftKeyboardWatcher;

/**
 * 表情面板帮助类
 */
public class EmojiKeyboard {
	private InputMethodManager inputMethodManager;

	private Activity activity;
	private View panel;
	private EditText editText;
	private View contentView;
	private OnKeyboardStateListener listener;
	private boolean keyboardVisible;
	private int keyboardHeight;

	private EmojiKeyboard() {
	}

	public EmojiKeyboard setListener(OnKeyboardStateListener listener) {
		this.listener = listener;
		return this;
	}

	public static EmojiKeyboard from(Activity activity) {
		EmojiKeyboard m = new EmojiKeyboard();
		m.activity = activity;
		m.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		return m;
	}

	public EmojiKeyboard setContentView(View contentView) {
		this.contentView = contentView;
		return this;
	}

	@SuppressLint("ClickableViewAccessibility")
	public EmojiKeyboard setEditText(EditText editText) {
		this.editText = editText;
		this.editText.requestFocus();
		// Tapping the field while the panel is up hides the panel and brings the keyboard back.
		// Returning false lets normal touch handling continue.
		this.editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (panel.isShown())
						hidePanel(true);
				}
				return false;
			}
		});

		SoftKeyboardWatcher.getInstance().register(activity, new SoftKeyboardWatcher.KeyboardListener() {

			@Override
			public void onKeyboardShown(int height) {
				keyboardVisible = true;
				EmojiKeyboard.this.keyboardHeight = height;
				ViewGroup.LayoutParams params = panel.getLayoutParams();
				params.height = height;
				// The panel takes the keyboard's height but stays INVISIBLE, so it keeps that
				// space without being drawn.
				panel.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onKeyboardHidden(int height) {
				keyboardVisible = false;
				// GONE frees the space once the keyboard closes.
				panel.setVisibility(View.GONE);
			}
		});

		return this;
	}

	public EmojiKeyboard bindToggle(View toggleMenu) {
		toggleMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// There are three cases. If the panel is up, it swaps to the keyboard. If the
				// keyboard is up, it hides it and shows the panel 100 ms later. If neither is up,
				// the panel shows at once.
				if (panel.isShown()) {
					collapseContent();
					hidePanel(true);
					expandContent();

				} else if (keyboardVisible) {
					collapseContent();
					inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					expandContent();
					AppContext.getMainHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showPanel();
						}
					}, 100);

				} else {
					showPanel();
				}

			}
		});

		return this;
	}

	public EmojiKeyboard setPanel(View panel) {
		this.panel = panel;
		return this;
	}

	public EmojiKeyboard build() {
		return this;
	}

	private void showPanel() {
		if (listener != null)
			listener.onPanelShown();
		// keyboardHeight is 0 until the keyboard has been shown once; until then the panel keeps
		// its layout height.
		if (keyboardHeight > 0)
			panel.getLayoutParams().height = keyboardHeight;
		panel.setVisibility(View.VISIBLE);
	}

	private void hidePanel(boolean showKeyboard) {
		if (panel.isShown()) {
			// INVISIBLE rather than GONE keeps the panel's space while the keyboard comes up.
			panel.setVisibility(View.INVISIBLE);

			if (showKeyboard)
				showKeyboard();
		}
	}

	private void collapseContent() {
		// The parent must be a LinearLayout. Weight 0 with the current height stops the content
		// from stretching or shrinking mid-switch.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.contentView.getLayoutParams();
		params.height = this.contentView.getHeight();
		params.weight = 0;
	}

	private void expandContent() {
		editText.postDelayed(new Runnable() {

			@Override
			public void run() {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
				params.weight = 1.0f;
			}
		}, 100);
	}

	private void showKeyboard() {
		if (listener != null)
			listener.onKeyboardShown();
		editText.requestFocus();
		// showSoftInput is posted so that it runs after the focus request has taken effect.
		editText.post(new Runnable() {
			@Override
			public void run() {
				inputMethodManager.showSoftInput(editText, 0);
			}
		});
	}

	public interface OnKeyboardStateListener {

		void onKeyboardShown();

		void onPanelShown();

	}
}
