/*
 * Helpers for topic images. Two methods open a preview activity after storing the photo list in
 * PreviewPhotoCache and passing the start position in the intent. One plays a shrinking like icon
 * that flies toward a tapped view. extractImageUrls pulls img src values out of topic HTML as
 * AttachmentView items that previewAttachments can show.
 */
package com.selroria.libbbs.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.selroria.lbcommon.ui.previewphoto.PhotoItem;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCommonActivity;
import com.selroria.libbbs.R;
import com.selroria.libbbs.jobparam.GetTopicDetailEvent;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.mylubancommon.ui.activity.PreviewPhotoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片预览相关辅助类
 */
public class PhotoHelper {

    /**
     * Wraps one image: url and thumbnailUrl both get the thumbnail, the raw URL goes in extra, and
     * position is passed on unchanged.
     */
    public static void previewPhoto(Context context, String thumbnailUrl, String rawUrl, String title, int position) {
        Intent intent = new Intent(context, PreviewPhotoCommonActivity.class);
        ArrayList<PhotoItem> photoList = new ArrayList<>();
        PhotoItem photoItem = new PhotoItem();
        photoItem.thumbnailUrl = thumbnailUrl;
        photoItem.url = thumbnailUrl;
        photoItem.extra = rawUrl;
        photoItem.title = title;
        photoItem.mediaType = 1;
        photoList.add(photoItem);
        // The list travels through PreviewPhotoCache rather than the intent, so it is stored
        // before startActivity.
        PreviewPhotoCache.getInstance().setPreviewPhotos(photoList);
        intent.putExtra("photo_position", position);
        context.startActivity(intent);
    }

    public static void previewAttachments(Context context, List<GetTopicDetailEvent.AttachmentView> attachments, int position) {
        // A null or empty list opens nothing.
        if (attachments != null && !attachments.isEmpty()) {
            Intent intent = new Intent(context, PreviewPhotoActivity.class);
            ArrayList<PhotoItem> photoList = new ArrayList<>();
            for (int i = 0; i < attachments.size(); i++) {
                GetTopicDetailEvent.AttachmentView attachment = attachments.get(i);
                PhotoItem photoItem = new PhotoItem();
                photoItem.extra = attachment.downloadUrl;
                // Each item's url is the MD5 of its download URL and its title is that hash plus
                // ".jpg", while extra keeps the original URL.
                photoItem.url = Md5Utils.md5(attachment.downloadUrl);
                photoItem.title = photoItem.url + ".jpg";
                photoItem.mediaType = 3;
                photoList.add(photoItem);
            }
            PreviewPhotoCache.getInstance().setPreviewPhotos(photoList);
            intent.putExtra("photo_position", position);
            intent.putExtra("save_type", 1);
            context.startActivity(intent);
        }
    }

    /**
     * Places view_like_anim centred in the activity's root RelativeLayout and moves it toward the
     * tapped view while shrinking; a root of any other type gets no animation.
     */
    public static void playLikeAnimation(final Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        final float startX = location[0];
        final float startY = location[1];
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View decorChild = contentView.getChildAt(0);
        //这里最外层各自自己添加的，经常是RelativeLayout
        if (decorChild instanceof RelativeLayout) {
            final RelativeLayout relativeLayout = (RelativeLayout) decorChild;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                    .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            final View likeView = LayoutInflater.from(activity).inflate(R.layout.view_like_anim, null);
            likeView.setLayoutParams(params);
            relativeLayout.addView(likeView);
            // Screen positions are only known after layout, so the target offset is measured in
            // the first global layout pass.
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int[] aimLocation = new int[2];
                    likeView.getLocationOnScreen(aimLocation);
                    float endX = aimLocation[0];
                    float endY = aimLocation[1];
                    // Example: a tapped view at (300, 800) and a centred icon at (500, 1000) give
                    // translations to (-250, -250). That puts the icon's top-left 50 px above and
                    // left of the tapped view's corner.
                    ObjectAnimator moveX = ObjectAnimator.ofFloat(likeView, "translationX",
                            0f, startX - endX - 50);
                    ObjectAnimator moveY = ObjectAnimator.ofFloat(likeView, "translationY",
                            0f, startY - endY - 50);
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(likeView, "scaleX", 1f, 0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(likeView, "scaleY", 1f, 0f);
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(moveX, moveY, scaleX, scaleY);
                    set.setDuration(500);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The icon is removed once the 500 ms animation ends, so repeated
                            // likes do not pile up views.
                            relativeLayout.removeView(likeView);
                        }
                    });
                    set.start();
                    // Layout passes repeat, so the listener unregisters itself and the animation
                    // starts only once.
                    likeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            };
            likeView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    public static List<GetTopicDetailEvent.AttachmentView> extractImageUrls(String html) {
        List<GetTopicDetailEvent.AttachmentView> imgs = new ArrayList<>();
        // Null or empty HTML gives an empty list.
        if (TextUtils.isEmpty(html)) return imgs;
        // Matches tags opened as img or IMG, not mixed case; group 2 is the text between the tag
        // name and the tag's end.
        String img = "<(img|IMG)(.*?)(>|></img>|/>)";
        Pattern p_image = Pattern.compile(img);
        Matcher m_image = p_image.matcher(html);
        boolean next = m_image.find();
        if (next) {
            while (next) {
                //获取到匹配的<img />标签中的内容
                String str_img = m_image.group(2);
                // 开始匹配<img />标签中的src
                Pattern p_src = Pattern.compile("(src|SRC)=(\"|')(.*?)(\"|')");
                Matcher m_src = p_src.matcher(str_img);
                if (m_src.find()) {
                    String str_src = m_src.group(3);
                    GetTopicDetailEvent.AttachmentView photoItem = new GetTopicDetailEvent.AttachmentView();
                    photoItem.downloadUrl = str_src;
                    imgs.add(photoItem);
                }
                next = m_image.find();
            }
        }
        return imgs;
    }

}
