/*
 * Wraps the text in a SpannableString and adds one foreground-colour span for each non-overlapping
 * match of the keyword, found by comparing copies of the text and keyword lower-cased in the
 * default locale, then sets that as the text.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * TextView that shows a text with every occurrence of a keyword (ignoring case) in the highlight
 * colour.
 */
public class HighlightTextView extends AppCompatTextView {

    private static final int HIGHLIGHT_COLOR = 0xFF5C58F9;

    public HighlightTextView(Context context) {
        super(context);
    }

    public HighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null text is shown as empty; a null or empty keyword shows the text with no highlighting.
     */
    public void setHighlightText(String text, String keyword) {
        if (text == null) {
            text = "";
        }
        SpannableString span = new SpannableString(text);
        if (!TextUtils.isEmpty(keyword)) {
            String lowerText = text.toLowerCase(Locale.getDefault());
            String lowerKey = keyword.toLowerCase(Locale.getDefault());
            int start = lowerText.indexOf(lowerKey);
            while (start >= 0) {
                // A new span object is needed for each match, because setting the same span
                // instance again only moves it.
                span.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), start, start + lowerKey.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes at the end of the previous match, so matches never overlap:
                // the keyword "aa" in "aaaa" gives spans at 0–2 and 2–4, but none at 1.
                start = lowerText.indexOf(lowerKey, start + lowerKey.length());
            }
        }
        setText(span);
    }
}
