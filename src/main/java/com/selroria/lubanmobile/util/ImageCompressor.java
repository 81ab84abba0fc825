package com.selroria.lubanmobile.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Writes a smaller JPEG copy of an image.
 */
public class ImageCompressor {

    /**
     * Scales the image at srcPath down to fit in maxWidth x maxHeight (never up) and writes it to
     * dstPath as JPEG at quality (0..1). With fixOrientation the copy is turned upright by its
     * EXIF orientation.
     */
    public static boolean compress(Context context, String srcPath, int maxWidth, int maxHeight, float quality,
                                   String dstPath, boolean fixOrientation) {
        Bitmap bitmap = BitmapUtil.decodeSampledBitmap(srcPath, maxWidth, maxHeight);
        if (bitmap == null) {
            Logger.error("ImageCompressor", "decode " + srcPath + " failed!");
            return false;
        }
        int degrees = fixOrientation ? BitmapUtil.readRotationDegree(srcPath) : 0;
        boolean swapSides = degrees % 180 != 0;
        int fitWidth = swapSides ? maxHeight : maxWidth;
        int fitHeight = swapSides ? maxWidth : maxHeight;
        float scale = Math.min(1f, Math.min((float) fitWidth / bitmap.getWidth(), (float) fitHeight / bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        if (degrees != 0) {
            Bitmap rotated = BitmapUtil.rotateBitmap(bitmap, degrees);
            bitmap.recycle();
            bitmap = rotated;
        }
        boolean saved = BitmapUtil.saveBitmap(bitmap, dstPath, Bitmap.CompressFormat.JPEG, Math.round(quality * 100));
        bitmap.recycle();
        return saved;
    }
}
