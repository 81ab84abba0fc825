/*
 * Binds attachment rows: each row gets a thumbnail, a shortened file name and a formatted size,
 * and its click, rename and delete controls report to an OnItemActionListener. Type 1 items take
 * their thumbnail from url, then from the second value of a Pair in data, then from a String in
 * data, else a placeholder. Every other type goes to loadThumbnail, which is empty here and meant
 * for subclasses. Renaming edits only the base name in an AlertDialog, writes the result back into
 * the item, refreshes that row and then tells the listener.
 */
package com.selroria.mylubancommon.ui.view.attachment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class AttachmentAdapter extends h<Attachments.AttachmentItem> {

    /**
     * Read on every bind to enable or disable swiping. setEditable only sets the flag, so callers
     * must refresh the rows themselves, as LBWebPhotoView.setEditable does with
     * notifyDataSetChanged.
     */
    protected boolean editable = true;

    protected OnItemActionListener listener;
    /**
     * Protected so subclasses reuse the same options in loadThumbnail; the default drawable is
     * passed for both placeholder arguments.
     */
    protected DisplayImageOptions displayOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_40x40, R.drawable.default_myluban_40x40);


    /**
     * The listener may be null; every callback below checks it before use.
     */
    public AttachmentAdapter(int layoutResId, List<Attachments.AttachmentItem> data, OnItemActionListener listener, boolean editable) {
        super(layoutResId, data);
        this.listener = listener;
        this.editable = editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Fills one row from item. All click handlers are attached again on each bind, so they capture
     * the item bound now and read the row position only when clicked.
     */
    @Override
    protected void a(final e_2 helper, final Attachments.AttachmentItem item) {
        final SwipeItemLayout itemLayout = (SwipeItemLayout) helper.a(R.id.sil_item);
        // Swipe follows the current editable flag on every bind.
        itemLayout.setSwipeEnable(editable);

        //绑定
        //加载缩略图
        ImageView imageView = (ImageView) helper.a(R.id.iv_thumb);
        // The url check comes first, so a type 1 item with both url and data shows url.
        if (item.type == 1) {
            // For a Pair in data, second is used as the thumbnail, which matches
            // LBWebPhotoView.getPhotoList, where first is the full image and second the thumbnail.
            if (!TextUtils.isEmpty(item.url)) {
                //本地图片
                ImageLoaderHelper.getInstance().display(new ImageLoaderHelper.ImageSource(item.url), imageView, displayOptions);
            } else if (item.data instanceof Pair) {
                //需要对云端数据进行处理
                ImageLoaderHelper.getInstance().displayImage((String) ((Pair) item.data).second, imageView, displayOptions);
            } else if (item.data instanceof String) {
                //需要对云端数据进行处理
                ImageLoaderHelper.getInstance().displayImage((String) item.data, imageView, displayOptions);
            } else {
                //数据源地址默认
                imageView.setImageResource(R.drawable.default_myluban_40x40);
            }
        } else {
            // Types other than 1 are handled only by loadThumbnail; the base version draws
            // nothing.
            loadThumbnail(imageView, item);
        }
        final String fileName = FileUtil.getFileNameWithoutExtension(item.name);
        final String fileExtension = FileUtil.getFileExtension(item.name);
        // The name is trimmed only when both the base name and the extension are non-empty;
        // otherwise the full name is shown. A base
        // name over 36 characters is cut to its first 36, so a 40-character name plus "jpg" shows
        // 36 characters + ".jpg".
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileExtension)) {
            //对文件名修剪
            String name = fileName.length() > 36 ? (fileName.substring(0, 36) + "." + fileExtension) :
                    (fileName + "." + fileExtension);
            helper.a(R.id.tv_name, name);
        } else {
            helper.a(R.id.tv_name, item.name);
        }

        //文件大小
        helper.a(R.id.tv_size, FileUtil.formatFileSize(item.size));

        //文件本体
        helper.a(R.id.llyt_item, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The position is read at click time rather than when the row was bound.
                    listener.onItemClick(item, helper.getLayoutPosition());
                }
            }
        });
        //重命名
        if (helper.a(R.id.tv_rename) != null) {
            helper.a(R.id.tv_rename, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The swipe menu is closed before the dialog opens.
                    itemLayout.close();
                    showRenameDialog(item, helper.getLayoutPosition());
                }
            });
        }

        //删除
        helper.a(R.id.tv_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemLayout.close();
                if (listener != null) {
                    listener.onItemDelete(item, helper.getLayoutPosition());
                }
            }
        });
    }

    /**
     * Hook for item types other than 1; ImageAttachmentAdapter overrides it to show file icons.
     */
    protected void loadThumbnail(ImageView imageView, Attachments.AttachmentItem item) {

    }

    /**
     * Keeps the original extension, so renaming "report.pdf" to "final" gives "final.pdf"; a name
     * with no extension stays without one. The position is captured when the dialog opens.
     */
    private void showRenameDialog(final Attachments.AttachmentItem item, final int position) {
        View view = LayoutInflater.from(k).inflate(R.layout.view_rename, null);
        final EditText edt_rename = (EditText) view.findViewById(R.id.edt_rename);

        String fileName = FileUtil.getFileNameWithoutExtension(item.name);
        final String fileExtension = FileUtil.getFileExtension(item.name);

        edt_rename.setText(fileName);

        final AlertDialog dialog = new AlertDialog.Builder(k)
                .setTitle("重命名")
                .setView(view)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The positive listener is attached to the button after show(), because a listener given
        // to the builder would dismiss the dialog even on an empty name. Here an empty name only
        // shows a toast and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(edt_rename.getText())) {
                    Toast.makeText(k, "名称不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    item.name = TextUtils.isEmpty(fileExtension) ? edt_rename.getText().toString()
                            : edt_rename.getText().toString() + "." + fileExtension;
                    // The row is refreshed with the position captured when the dialog opened,
                    // before the listener hears of the rename.
                    notifyItemChanged(position);
                    dialog.dismiss();

                    if (listener != null) {
                        listener.onItemRename(item, position);
                    }
                }
            }
        });

        // The keyboard is requested on the main handler 250 ms after show().
        AppContext.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DensityUtil.showKeyboard(k, edt_rename);
            }
        }, 250);


        // Runs on every dismissal, whether by confirm or by cancel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DensityUtil.hideSoftInput(k, edt_rename);
            }
        });
    }

    /**
     * Positions are the ones the row reports when clicked; for rename it is the one captured when
     * the dialog opened.
     */
    public interface OnItemActionListener {
        void onItemClick(Attachments.AttachmentItem item, int position);

        void onItemDelete(Attachments.AttachmentItem item, int position);

        void onItemRename(Attachments.AttachmentItem item, int position);

    }
}
