/*
 * Search input that shows its suggestions in a full-size SearchHistoryPopup and lets callers
 * observe text changes. Each constructor builds the popup and attaches an InnerTextWatcher.
 * showSuggestions fills and anchors the popup. Picking an entry copies it into the field and runs
 * onSearch, and dismissSuggestions closes the popup.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selroria.mobileui.widget.LubanSmartEditText;

public class BVSmartEditText extends LubanSmartEditText {

    private SearchHistoryPopup popup;

    public BVSmartEditText(Context context) {
        super(context);
        popup = new SearchHistoryPopup(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addTextChangedListener(new BVSmartEditText.InnerTextWatcher());
    }

    public BVSmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        popup = new SearchHistoryPopup(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addTextChangedListener(new BVSmartEditText.InnerTextWatcher());
    }

    public BVSmartEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        popup = new SearchHistoryPopup(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addTextChangedListener(new BVSmartEditText.InnerTextWatcher());
    }

    @Override
    public void showSuggestions() {
        // Nothing is shown when the suggestions list is empty. The anchor is this view's
        // grandparent, which must be a LinearLayout for the cast to succeed.
        if (popup != null && !suggestions.isEmpty()) {
            popup.showHistory((LinearLayout) getParent().getParent(), suggestions);
            // Both listeners are set again on every show; the state callbacks are empty.
            popup.setPopupListener(new SearchHistoryPopup.PopupStateListener() {
                @Override
                public void onShow() {
                }

                @Override
                public void onDismiss() {
                }
            });
            popup.setItemClickListener(new SearchHistoryPopup.OnHistoryClickListener() {
                @Override
                public void onItemSelected(int position) {
                    // position indexes the same suggestions list passed to showHistory, and
                    // setText runs before onSearch.
                    BVSmartEditText.this.setText(BVSmartEditText.this.suggestions.get(position));
                    onSearch();
                }
            });
        }
    }

    @Override
    protected void dismissSuggestions() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Keeps the base watcher's behaviour, then forwards the edited text to the optional listener.
     * With no listener set, only the base behaviour runs.
     */
    protected class InnerTextWatcher extends SearchTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            if (afterTextChangedListener != null) {
                afterTextChangedListener.onChanged(s);
            }
        }
    }

    private AfterTextChangedListener afterTextChangedListener;

    public void setAfterTextChangedListener(AfterTextChangedListener listener) {
        afterTextChangedListener = listener;
    }

    public interface AfterTextChangedListener {
        void onChanged(Editable s);
    }
}
