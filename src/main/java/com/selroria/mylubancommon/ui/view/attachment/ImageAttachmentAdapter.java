package com.selroria.mylubancommon.ui.view.attachment;

import android.text.TextUtils;
import android.widget.ImageView;

import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments.AttachmentItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImageAttachmentAdapter extends AttachmentAdapter {
    public ImageAttachmentAdapter(int layoutResId, List<Attachments.AttachmentItem> data, OnItemActionListener listener, boolean editable) {
        super(layoutResId, data, listener, editable);
    }

    @Override
    protected void loadThumbnail(ImageView imageView, AttachmentItem item) {
        // The extension comes from a different source per type: docInfo.extension for 2,
        // compInfo.suffix for 3, and the file name in filePath for 5 and 4. Any other type leaves
        // the ImageView unchanged.
        if (item.type == 2) {
            // Type 2 items must carry a BvDocInfo in data, and type 3 items a CoTemplateNode, or
            // the casts fail.
            AddAttachBaseAdapter.BvDocInfo docInfo = (AddAttachBaseAdapter.BvDocInfo) item.data;
            //统一显示为文件
            String qqUrl = "drawable://" + FileIcons.getIconResId(docInfo.extension);
            ImageLoader.getInstance().displayImage(qqUrl, imageView, displayOptions);
        }else if (item.type == 3) {
            AddAttachBaseAdapter.CoTemplateNode compInfo = (AddAttachBaseAdapter.CoTemplateNode)item.data;
            //统一显示为文件
            String qqUrl = "drawable://" + FileIcons.getIconResId(compInfo.suffix);
            ImageLoader.getInstance().displayImage(qqUrl, imageView, displayOptions);
        } else if (item.type == 5) {
            String qqUrl = "drawable://" + FileIcons.getIconResId(FileUtil.getFileExtension(FileUtil.getFileName(item.filePath)));
            ImageLoader.getInstance().displayImage(qqUrl, imageView, displayOptions);
        } else if (item.type == 4) {
            if (TextUtils.isEmpty(item.url)) {
                //没有加载到缩略图，以文件显示
                String qqUrl = "drawable://" + FileIcons.getIconResId(FileUtil.getFileExtension(FileUtil.getFileName(item.filePath)));
                ImageLoader.getInstance().displayImage(qqUrl, imageView, displayOptions);
            } else {
                //本地图片
                ImageLoaderHelper.getInstance().display(new ImageLoaderHelper.ImageSource(item.url), imageView, displayOptions);
            }
        }
    }
}
