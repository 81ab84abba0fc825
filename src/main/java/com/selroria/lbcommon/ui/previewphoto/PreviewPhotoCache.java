/*
 * Process-wide holder that passes photo lists between screens. A caller stores the photos to
 * preview, and the preview activity copies them when it binds its views. A second list tracks
 * pending photos, which are added without repeats and removed by URL. Both lists are synchronized
 * wrappers created once per instance, and the setters refill them in place, so any reference
 * already handed out by a getter sees the new contents. release() drops the instance, so the next
 * getInstance() starts with empty lists.
 */
package com.selroria.lbcommon.ui.previewphoto;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PreviewPhotoCache {
    private static PreviewPhotoCache instance;
    /**
     * 待预览的图片
     */
     private List<PhotoItem> previewPhotos = Collections.synchronizedList(new ArrayList<PhotoItem>());

     private List<PhotoItem> pendingPhotos = Collections.synchronizedList(new ArrayList<PhotoItem>());

     public static PreviewPhotoCache getInstance() {
        if (instance == null) {
            synchronized (PreviewPhotoCache.class) {
                if (instance == null) {
                    instance = new PreviewPhotoCache();
                }
            }
        }
        return instance;
    }

     public static void release() {
        if (instance != null) {
            synchronized (PreviewPhotoCache.class) {
                instance = null;
            }
        }
    }

     public void setPreviewPhotos(List<PhotoItem> previewPhotos) {
        this.previewPhotos.clear();
        this.previewPhotos.addAll(previewPhotos);
    }

     /**
      * Returns the live list rather than a copy, so a caller's changes show up for every other
      * reader.
      */
     public List<PhotoItem> getPreviewPhotos() {
        return previewPhotos;
    }

     public void setPendingPhotos(List<PhotoItem> pendingPhotos) {
        this.pendingPhotos.clear();
        this.pendingPhotos.addAll(pendingPhotos);
    }

     public List<PhotoItem> getPendingPhotos() {
        return pendingPhotos;
    }

     /**
      * Repeats are detected with contains, and PhotoItem does not override equals, so only the
      * same instance counts as a repeat. Two distinct items with equal URLs are both kept.
      */
     public void addPendingPhoto(PhotoItem pendingPhoto) {
        if (pendingPhoto != null && !pendingPhotos.contains(pendingPhoto)) {
            pendingPhotos.add(pendingPhoto);
        }
    }

     /**
      * The index follows List.add rules, from 0 up to the current size; a photo already present is
      * skipped without checking the index.
      */
     public void addPendingPhotoAt(int index, PhotoItem pendingPhoto) {
        if (pendingPhoto != null && !pendingPhotos.contains(pendingPhoto)) {
            pendingPhotos.add(index, pendingPhoto);
        }
    }

     /**
      * Removes only the first pending item whose url equals photoUrl; a null or empty URL leaves
      * the list unchanged.
      */
     public void removePendingPhoto( String photoUrl) {
        if (!TextUtils.isEmpty(photoUrl)) {
            for (Iterator<PhotoItem> iterator = pendingPhotos.iterator(); iterator.hasNext(); ) {
                PhotoItem item = iterator.next();
                if (item.url.equals(photoUrl)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }
}
