/*
 * Carries the picker's settings through the intent as a Parcelable. Callers fill a Builder, and
 * its build fills in defaults for anything left unset, then copies the values into final fields
 * that ChoosePhotoActivity reads directly. writeToParcel and the Parcel constructor handle the
 * same fields in the same order.
 */
package com.selroria.lbcommon.ui.photos;

import android.os.Parcel;
import android.os.Parcelable;

import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCommonActivity;

public final class ChoosePhotoConfiguration implements Parcelable {

    public static final Creator<ChoosePhotoConfiguration> CREATOR = new Creator<ChoosePhotoConfiguration>() {

        @Override
        public ChoosePhotoConfiguration createFromParcel(Parcel source) {
            return new ChoosePhotoConfiguration(source);
        }

        @Override
        public ChoosePhotoConfiguration[] newArray(int size) {
            return new ChoosePhotoConfiguration[size];
        }

    };

    /**
     * ChoosePhotoActivity starts its remaining count at quality and adds quality to maxSelectable
     * for the total; maxFileSize is in bytes and limits videos only.
     */
    final int maxSelectable, quality, maxFileSize;
    final String[] videoMimeTypes;
    final String[] imageMimeTypes;
    final MediaType2 mediaType;
    final Class previewClass;

    public enum MediaType2 {
        PHOTO,
        VIDEO
    }

    public ChoosePhotoConfiguration(Builder builder) {
        maxSelectable = builder.maxSelectable; // 最大可选择的附件数量

        quality = builder.quality;

        maxFileSize = builder.maxFileSize;  // 文件大小限制

        videoMimeTypes = builder.videoMimeTypes; // 支持的视频文件格式

        imageMimeTypes = builder.imageMimeTypes; // 支持的图片文件格式

        mediaType = builder.mediaType; // 媒体类型：图片/视频

        previewClass = builder.previewClass; // 预览界面
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The media type is written as its ordinal, with -1 for null, so reordering MediaType2
        // changes what existing parcels decode to.
        dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
        dest.writeInt(this.maxSelectable);
        dest.writeInt(this.quality);
        dest.writeInt(this.maxFileSize);
        dest.writeStringArray(this.videoMimeTypes);
        dest.writeStringArray(this.imageMimeTypes);
        dest.writeSerializable(this.previewClass);
    }

    protected ChoosePhotoConfiguration(Parcel in) {
        // Reads the fields in exactly the order writeToParcel wrote them, so any change to one
        // side must be mirrored in the other.
        int tmpMediaType = in.readInt();
        this.mediaType = tmpMediaType == -1 ? null : MediaType2.values()[tmpMediaType];
        this.maxSelectable = in.readInt();
        this.quality = in.readInt();
        this.maxFileSize = in.readInt();
        this.videoMimeTypes = in.createStringArray();
        this.imageMimeTypes = in.createStringArray();
        this.previewClass = (Class) in.readSerializable();
    }


    public static class Builder {
        private int maxSelectable = 0;
        private int quality = 0;
        private int maxFileSize = 0;
        private MediaType2 mediaType;
        private String[] videoMimeTypes;
        private String[] imageMimeTypes;
        private Class previewClass;

        public Builder setMediaType(MediaType2 mediaType) {
            // A null argument is ignored, and any earlier value is kept.
            if (mediaType != null) {
                this.mediaType = mediaType;
            }
            return this;
        }

        /**
         * 设置最大可选择的数量
         */
        public Builder setMaxSelectable(int selectable) {
            this.maxSelectable = selectable;
            return this;
        }

        /**
         * 设置用户选择的数量
         */
        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder setPreviewClass(Class previewClass) {
            this.previewClass = previewClass;
            return this;
        }

        public ChoosePhotoConfiguration build() {
            applyDefaults();
            return new ChoosePhotoConfiguration(this);
        }

        /**
         * Zero or null counts as unset, so an explicit setQuality(0) still ends up as 100. Left
         * unset, the media type becomes PHOTO, the size limit 200 * 1024 * 1024 bytes, the videos
         * mp4, the images jpeg and png, and the preview screen PreviewPhotoCommonActivity.
         */
        private void applyDefaults() {
            if (mediaType == null) {
                mediaType = MediaType2.PHOTO;
            }
            if (maxSelectable == 0) {
                maxSelectable = 0;
            }
            if (quality == 0) {
                quality = 100;
            }
            if (maxFileSize == 0) {
                maxFileSize = 200 * 1024 * 1024;
            }
            if (videoMimeTypes == null) {
                videoMimeTypes = new String[]{"video/mp4"};
            }
            if (imageMimeTypes == null) {
                imageMimeTypes = new String[]{"image/jpeg", "image/png"};
            }
            if (previewClass == null) {
                previewClass = PreviewPhotoCommonActivity.class;
            }
        }
    }
}
