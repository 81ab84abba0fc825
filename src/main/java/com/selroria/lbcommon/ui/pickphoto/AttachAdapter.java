/*
 * Binds AttachItem entries into a grid in which type 0 is an "add" cell and every other type is an
 * attachment cell with a picture and a delete button. Tapping the add cell either shows a
 * two-option dialog or goes straight to the gallery, depending on mode, and reports the choice
 * through SourceListener. Taps on an attachment and on its delete button report the bound
 * AttachItem through ActionListener. A picture is loaded only for type 1, from a local file path
 * with displayOptions.
 */
package com.selroria.lbcommon.ui.pickphoto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.selroria.lbcommon.R;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class AttachAdapter extends SimpleAdapter<AttachItem> {

    /**
     * Selects how the add cell reacts; any value other than 0 or 1 makes its tap do nothing.
     */
    private int mode;
    private SourceListener sourceListener;
    private ActionListener actionListener;
    private DisplayImageOptions displayOptions;

    protected AttachAdapter() {
        super(null, 0, null);
    }

    public void setSourceListener(SourceListener sourceListener) {
        this.sourceListener = sourceListener;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    protected void convert(AdapterHelper holder, AttachItem item) {
        switch (item.type) {
            // the "add" entry
            case 0:
                // The handler is set on the cell's root view, so a tap anywhere in the add cell
                // counts.
                holder.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (mode) {
                            // ask whether to take a photo or pick one
                            case 0:
                                new AlertDialog.Builder(context)
                                        .setItems(R.array.selec_photo, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // which is the index into R.array.selec_photo, so
                                                // entry 0 calls onTakePhoto and entry 1 calls
                                                // onPickFromGallery. Touching outside cancels the
                                                // dialog without calling either.
                                                if (which == 0) {
                                                    if (sourceListener != null) sourceListener.onTakePhoto();
                                                } else if (which == 1) {
                                                    if (sourceListener != null) sourceListener.onPickFromGallery();
                                                }

                                            }
                                        }).show().setCanceledOnTouchOutside(true);

                                break;
                            // pick from the gallery directly
                            case 1:
                                if (sourceListener != null) sourceListener.onPickFromGallery();
                                break;
                        }
                    }
                });
                break;
            default:
                // Types other than 0 and 1 still get both click handlers but no picture load.
                ImageView image = (ImageView) holder.getView(R.id.iv_defect_photo);
                // type 1 is a local photo file
                if (item.type == 1) {
                    String path = ImageDownloader.Scheme.FILE.wrap(item.path);
                    ImageLoader.getInstance().displayImage(path, image, displayOptions);
                }
                ((ImageView) holder.getView(R.id.iv_del_photo)).setOnClickListener(new ItemClickListener(holder.getPosition(), true));
                ((ImageView) holder.getView(R.id.iv_defect_photo)).setOnClickListener(new ItemClickListener(holder.getPosition(), false));
                break;
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private int position;
        private boolean delete;

        public ItemClickListener(int position, boolean delete) {
            this.position = position;
            this.delete = delete;
        }

        @Override
        public void onClick(View view) {
            // A listener made for position 5 does nothing once the list has 5 or fewer items.
            // Otherwise it reports whichever item sits at that index when the tap happens.
            if (position < getData().size()) {
                if (actionListener != null) {
                    if (delete) {
                        actionListener.onDeleteClick(getData().get(position));
                    } else {
                        actionListener.onDefectClick(getData().get(position));
                    }
                }
            }
        }
    }

    /**
     * Receives the add cell's choice of photo source.
     */
    public interface SourceListener {
        void onTakePhoto();
        void onPickFromGallery();
    }

    /**
     * Receives taps on the delete button and on the picture of an attachment cell.
     */
    public interface ActionListener {
        void onDeleteClick(AttachItem item);
        void onDefectClick(AttachItem item);
    }
}
