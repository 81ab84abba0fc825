/*
 * Shows a dialog that creates, removes or edits a document label and passes the confirmed action
 * back to a target fragment. newInstance stores the operation type, current name and id as
 * arguments, and onCreate reads them back. onCreateDialog then builds the title and either an
 * input field or a message for that type. On confirm, the text is checked for create and edit, and
 * sendResult hands the type, text and id to the target fragment's onActivityResult.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.lubanmobile.util.DensityUtil;

public class OperaLableFragment extends DialogFragment {
    // operaType: 1 = create label, 2 = remove label, 3 = edit label
    private int operaType;
    private String lableName;
    private String lableId;
    private EditText inputView;

    /**
     * Arguments go into a Bundle, not fields, so they survive fragment recreation; onCreate reads
     * them back under the same keys.
     */
    public static OperaLableFragment newInstance(int operaType, String lableName, String lableId) {
        final Bundle args = new Bundle();
        args.putInt("operaType", operaType);
        args.putString("lableName", lableName);
        args.putString("lableId", lableId);
        final OperaLableFragment fragment = new OperaLableFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        operaType = args.getInt("operaType");
        lableName = args.getString("lableName");
        lableId = args.getString("lableId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getDialogTitle())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Removal has no input field, so it skips validation; create and edit
                        // report a result only when isInputValid passes.
                        if (operaType == 2) {
                            sendResult(operaType);
                        } else if (isInputValid()) {
                            sendResult(operaType);
                        }
                    }
                })
                .setNegativeButton("取消", null);

        if (operaType == 1) {
            // Create starts with an empty single-line field capped at 10 characters by the filter,
            // with the length hint shown.
            inputView = new EditText(getActivity());
            inputView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(getActivity(), 48.0F)));
            inputView.setGravity(Gravity.CENTER_VERTICAL);
            inputView.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(10)
            });
            inputView.setMaxLines(1);
            inputView.setSingleLine();
            inputView.setHint(getActivity().getResources().getString(R.string.add_doc_lable_hint));
            builder.setView(inputView);
        } else if (operaType == 3) {
            inputView = new EditText(getActivity());
            inputView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(getActivity(), 48.0F)));
            inputView.setGravity(Gravity.CENTER_VERTICAL);
            inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            inputView.setText(lableName);
            // Puts the cursor after the existing name; lableName must be non-null for edit because
            // its length is read here.
            inputView.setSelection(lableName.length());
            builder.setView(inputView);
        } else if (operaType == 2) {
            builder.setMessage("是否确定要删除该标签？");
        }
        return builder.show();
    }

    private String getDialogTitle() {
        // An operation type other than 1, 2 or 3 leaves the title empty.
        String title = "";

        if (operaType == 2) {
            title = "提示";
        } else if (operaType == 1) {
            title = "创建标签";
        } else if (operaType == 3) {
            title = "编辑标签";
        }
        return title;
    }

    /**
     * A missing or empty field, or text over 10 characters, fails with a toast. Example: editing
     * "Plan" to "Plan" returns false without any toast.
     */
    private boolean isInputValid() {
        boolean isValid = false;
        if (inputView == null || inputView.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), "标签不能为空", Toast.LENGTH_SHORT).show();
        } else {
            String newLableName = inputView.getText().toString();
            if (newLableName.length() > 10) {
                Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.add_doc_lable_hint), Toast.LENGTH_SHORT).show();
            } else if (operaType != 3 || !newLableName.equals(lableName)) {
                // an edit that keeps the old name is not accepted
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * The operation type fills the request-code slot of onActivityResult and RESULT_OK the result
     * slot, so the target tells create, remove and edit apart by the first argument.
     */
    protected void sendResult(int resultCode) {
        if (getTargetFragment() == null) {
            return;
        }

        Intent i = new Intent();

        // Only create and edit build an input field, so a removal result carries no label text.
        if (inputView != null) {
            i.putExtra("extra_lable_value", inputView.getText().toString());
        }

        // A null or empty id is left out of the Intent.
        if (!TextUtils.isEmpty(lableId)) {
            i.putExtra("extra_lable_id", lableId);
        }

        getTargetFragment().onActivityResult(resultCode, Activity.RESULT_OK, i);

    }
}
