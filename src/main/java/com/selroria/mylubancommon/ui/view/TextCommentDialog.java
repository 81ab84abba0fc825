/*
 * Dialog with a text field and a send button that passes the typed text to OnCommentListener.
 * showDialog creates the dialog, attaches the listener and shows it through the activity's support
 * fragment manager. The send button is enabled only while the text is non-empty, and the keyboard
 * opens 300ms after the views are bound. onCancelled fires from dismiss(), including the dismiss
 * that follows a send, and also from onCancel.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selroria.mylubancommon.R;

public class TextCommentDialog extends BaseRiseDialog {
	private String commentText;
	private EditText editText;
	private TextView sendView;
	private TextCommentDialog.OnCommentListener listener;

	public void setCommentListener(TextCommentDialog.OnCommentListener listener) {
		this.listener = listener;
	}

	/**
	 * Shown under the tag "TextCommentDialog" in the activity's support fragment manager.
	 */
	public static TextCommentDialog showDialog(FragmentActivity act, TextCommentDialog.OnCommentListener listener) {
		TextCommentDialog dialog = new TextCommentDialog();
		dialog.setCommentListener(listener);
		dialog.show(act.getSupportFragmentManager(), "TextCommentDialog");
		return dialog;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.llyt_textcomment, container, false);
		this.bindViews(view);
		return view;
	}

	@Override
	protected boolean isFullWidth() {
		return true;
	}

	private void bindViews(View view) {
		this.editText = (EditText) view.findViewById(R.id.et_content);
		this.editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Updated on every edit, so send always passes the latest text.
				TextCommentDialog.this.commentText = charSequence.toString();
				TextCommentDialog.this.sendView.setEnabled(charSequence.length() > 0);
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		this.sendView = (TextView) view.findViewById(R.id.tv_send);
		this.sendView.setEnabled(false);
		this.sendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener, tapping send does nothing and the dialog stays open.
				if(TextCommentDialog.this.listener != null) {
					TextCommentDialog.this.listener.onSend(TextCommentDialog.this.commentText);
					TextCommentDialog.this.dismiss();
				}
			}
		});
		// The null check skips opening the keyboard if the dialog has lost its context before the
		// delay ends.
		this.editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(TextCommentDialog.this.getContext() != null) {
					TextCommentDialog.this.showKeyboard();
				}
			}
		}, 300L);
	}

	/**
	 * Every dismissal, including the one after onSend, reports onCancelled to the listener.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if(this.listener != null) {
			this.listener.onCancelled();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if(this.listener != null) {
			this.listener.onCancelled();
		}
	}

	private void showKeyboard() {
		this.editText.setFocusableInTouchMode(true);
		this.editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService("input_method");
		if(imm != null) {
			// Flag 1 is InputMethodManager.SHOW_IMPLICIT.
			imm.showSoftInput(this.editText, 1);
		}
	}

	public interface OnCommentListener {
		void onSend(String text);

		void onCancelled();
	}
}
