/*
 * A full-width, wrap-height popup holding the PDF editor's insert-text and sign buttons. Each
 * button forwards its click, with the button itself, to the optional toolbar listener, and with no
 * listener set clicks do nothing. The three-argument superclass constructor leaves the popup not
 * focusable, and showing and placing it are left to the caller.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.selroria.bimview4phone.R;

/**
 * Bottom bar of the PDF editor: insert a text comment or a signature.
 */
public class EditToolbar extends PopupWindow {
    /**
     * Read at click time, so it can be set after construction.
     */
    private OnToolbarClickListener listener;

    /**
     * enterType: the editor's entry mode; both modes offer the same two buttons.
     */
    public EditToolbar(Context context, int enterType) {
        // Inflated with a null parent, so the popup's own width and height below decide its size.
        super(LayoutInflater.from(context).inflate(R.layout.popup_edit_toolbar, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Final so the anonymous handlers can capture them and pass the clicked button itself to
        // the listener.
        final Button insertText = (Button) getContentView().findViewById(R.id.btn_insert_text);
        final Button sign = (Button) getContentView().findViewById(R.id.btn_sign);
        insertText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInsertTextClick(insertText);
                }
            }
        });
        sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSignClick(sign);
                }
            }
        });
    }

    public void setOnToolbarClickListener(OnToolbarClickListener listener) {
        this.listener = listener;
    }

    public interface OnToolbarClickListener {
        void onInsertTextClick(Button button);

        void onSignClick(Button button);
    }
}
