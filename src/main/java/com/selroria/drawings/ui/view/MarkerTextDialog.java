/*
 * Builds the dialog used to enter or edit a marker's text. MarkerTextDialogBuilder inflates an
 * input field with cancel and OK buttons. showEditor prefills and selects an existing marker's
 * text and raises the keyboard. OK checks the trimmed text and reports a new MakerText through
 * OnMarkerTextListener. setListener must be called before the buttons are used, and the dialog
 * must be opened through show or showEditor, because the button handlers act on the dialog those
 * calls store.
 */
package com.selroria.drawings.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.drawings.R;
import com.selroria.drawings.common.DrawingDefine;

public class MarkerTextDialog extends AlertDialog {

    protected MarkerTextDialog() {
        super(null);
    }

    public interface OnMarkerTextListener {
        void onConfirm(DrawingDefine.MakerText marker);

        void onCancel();
    }

    public static class MarkerTextDialogBuilder extends AlertDialog.Builder {

        private EditText editText;

        private Context context;

        /**
         * Set by show and showEditor; the cancel and OK handlers close the dialog through this
         * field.
         */
        private AlertDialog dialog;

        private OnMarkerTextListener listener;

        /**
         * The marker being edited, or null when entering a new one; it is used to skip unchanged
         * edits and to carry over the id.
         */
        private DrawingDefine.MakerText marker;

        public MarkerTextDialogBuilder(Context context) {
            super(context);
            this.context = context;
            initView();
        }

        @Override
        public AlertDialog show() {
            dialog = super.show();
            return dialog;
        }

        public AlertDialog showEditor(DrawingDefine.MakerText marker) {
            this.marker = marker;
            if (marker != null) {
                editText.setText(marker.text);
                // Putting the cursor at the end is then overridden by selecting all, so typing
                // replaces the old text.
                editText.setSelection(marker.text.length());
                Selection.selectAll(editText.getText());
                // Runs 200 ms later, after super.show below has opened the dialog, then focuses
                // the field and asks for the soft keyboard.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager manager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
                        if (manager != null) {
                            editText.requestFocus();
                            manager.showSoftInput(editText, 0);
                        }
                    }
                }, 200);
            }
            dialog = super.show();
            return dialog;
        }

        private void initView() {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_dwg_marker, null);
            editText = (EditText) view.findViewById(R.id.et_marker);
            TextView cancelButton = (TextView) view.findViewById(R.id.tv_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            TextView okButton = (TextView) view.findViewById(R.id.tv_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a fresh marker rather than changing the one passed to showEditor.
                    DrawingDefine.MakerText marker = new DrawingDefine.MakerText();
                    marker.text = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(marker.text)) {
                        Toast.makeText(context, "标注不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (marker.text.length() > 50) {
                        Toast.makeText(context, "标注不能超过50个字", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Unchanged text closes the dialog without onConfirm; editing "A1" to " A1 "
                    // trims to "A1" and counts as unchanged.
                    if (MarkerTextDialogBuilder.this.marker != null && !TextUtils.isEmpty(MarkerTextDialogBuilder.this.marker.text) && MarkerTextDialogBuilder.this.marker.text.equals(marker.text)) {
                        dialog.dismiss();
                        return;
                    } else {
                        // Every confirmed marker gets type 1 and white text, whatever the edited
                        // marker had.
                        marker.type = 1;
                        if (MarkerTextDialogBuilder.this.marker != null) {
                            // An edit keeps the original marker's id; a new marker leaves id at
                            // its default.
                            marker.id = MarkerTextDialogBuilder.this.marker.id;
                        }
                        marker.textRgb = new int[]{255, 255, 255};
                        listener.onConfirm(marker);
                        dialog.dismiss();
                    }
                }
            });
            // The cancel button and any other cancel of the dialog reach onCancel; the dismiss
            // after OK does not.
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onCancel();
                }
            });

            // The view is attached to the builder once, so every dialog this builder shows uses
            // these same views.
            setView(view);
        }

        public MarkerTextDialogBuilder setListener(OnMarkerTextListener listener) {
            this.listener = listener;
            return this;
        }
    }
}
