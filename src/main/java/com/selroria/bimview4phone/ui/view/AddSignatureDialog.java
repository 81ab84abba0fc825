/*
 * A DialogFragment for placing a signature, whose mode tells the host whether a signature image or
 * an add button is to be set up. newInstance stores the mode in the fragment arguments,
 * onCreateView reads it back and looks up the four views, and onViewCreated then passes the mode
 * to the listener so the host can fill the image and attach click handlers through the getters.
 * The getters return null until onCreateView has run, so the host uses them from
 * onSignatureDialogReady onward.
 */
package com.selroria.bimview4phone.ui.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;

/**
 * Dialog that places a signature on a PDF page: it shows the user's signature image, or a button
 * that leads to drawing one. The host binds the buttons once the views exist.
 */
public class AddSignatureDialog extends DialogFragment {

    public enum DialogMode {
        /** The user has a signature: it is shown. */
        SIGNATURE_IAMGE,
        /** No signature yet: the add button is shown. */
        ADD_SIGNATURE
    }

    private DialogMode mode;
    private OnSignatureDialogListener listener;
    private TextView confirmButton;
    private RelativeLayout signButton;
    private ImageView signatureImage;
    private ImageView helpButton;

    /**
     * The mode goes into the arguments bundle rather than a field, so onCreateView reads it from
     * there, and the framework keeps arguments when it recreates a fragment.
     */
    public static AddSignatureDialog newInstance(DialogMode mode) {
        AddSignatureDialog dialog = new AddSignatureDialog();
        Bundle args = new Bundle();
        args.putSerializable("mode", mode);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnSignatureDialogListener(OnSignatureDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mode = (DialogMode) getArguments().getSerializable("mode");
        View view = inflater.inflate(R.layout.dialog_add_signature, container, false);
        confirmButton = (TextView) view.findViewById(R.id.tv_sign_confirm);
        signButton = (RelativeLayout) view.findViewById(R.id.rlyt_add_sign);
        signatureImage = (ImageView) view.findViewById(R.id.iv_signature);
        helpButton = (ImageView) view.findViewById(R.id.iv_sign_help);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view tree exists, the first point at which every getter returns a view;
        // with no listener set, nothing is bound and the buttons do nothing.
        if (listener != null) {
            listener.onSignatureDialogReady(mode);
        }
    }

    public TextView getConfirmButton() {
        return confirmButton;
    }

    public RelativeLayout getSignButton() {
        return signButton;
    }

    public ImageView getSignatureImageView() {
        return signatureImage;
    }

    public ImageView getHelpButton() {
        return helpButton;
    }

    /**
     * Single callback, handed the mode from the arguments so the host can choose which of the
     * views to set up.
     */
    public interface OnSignatureDialogListener {
        void onSignatureDialogReady(DialogMode mode);
    }
}
