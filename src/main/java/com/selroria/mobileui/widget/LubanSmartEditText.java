/*
 * Turns the keyboard's search action, or a pressed Enter key, into a search callback carrying the
 * raw text. The suggestions are held here but shown and hidden through two empty hooks that
 * subclasses fill in, and setData chooses which one runs. Input changes reach the listener only if
 * a subclass adds a SearchTextWatcher to the text; init does not register one.
 */
package com.selroria.mobileui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A search box. The search key of the keyboard starts a search; subclasses show the suggestions
 * set through setData and register a SearchTextWatcher to report input changes.
 */
public class LubanSmartEditText extends EditText {
    public interface SearchListener {
        void onKeywordChanged(String keyword);

        void onInputChanged();
    }

    /**
     * Holds a copy of the last list given to setData, so later changes to the caller's list do not
     * affect it.
     */
    protected final List<String> suggestions = new ArrayList<>();
    private SearchListener searchListener;

    public LubanSmartEditText(Context context) {
        super(context);
        init();
    }

    public LubanSmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LubanSmartEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter counts only on key down, so one press fires one search, not two for down
                // and up; event can be null for IME actions.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    onSearch();
                    // Returning true consumes the action, so the keyboard's default handling does
                    // not also run.
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    public String getLowerCaseKeyword() {
        // For example "  Abc " gives "abc"; the device's default locale decides the lower-casing.
        return getText().toString().trim().toLowerCase(Locale.getDefault());
    }

    /**
     * Replaces the suggestions and shows them, or hides them when there are none.
     */
    public void setData(List<String> data) {
        suggestions.clear();
        // A null list clears the suggestions the same way an empty list does.
        if (data != null) {
            suggestions.addAll(data);
        }
        if (suggestions.isEmpty()) {
            dismissSuggestions();
        } else {
            showSuggestions();
        }
    }

    public void showSuggestions() {
    }

    protected void dismissSuggestions() {
    }

    protected void onSearch() {
        // Suggestions close on every search, before the listener runs.
        dismissSuggestions();
        if (searchListener != null) {
            // Passes the untrimmed, original-case text, unlike getLowerCaseKeyword.
            searchListener.onKeywordChanged(getText().toString());
        }
    }

    protected class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including text set from code, and carries no text, so the
            // listener reads the field itself.
            if (searchListener != null) {
                searchListener.onInputChanged();
            }
        }
    }
}
