package com.selroria.mylubancommon.ui.activity;

import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCommonActivity;

/**
 * Full-screen photo preview: the photos in PreviewPhotoCache, starting at "photo_position".
 */
public class PreviewPhotoActivity extends PreviewPhotoCommonActivity {
}
