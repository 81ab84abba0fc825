/*
 * Serializable value object for one previewable photo: media type, source URL, thumbnail URL,
 * title, size and an extra string.
 */
package com.selroria.lbcommon.ui.previewphoto;

import java.io.Serializable;

public class PhotoItem implements Serializable {
    public int mediaType;
    public String url;
    public String thumbnailUrl;
    public String title;
    public long size;
    public String extra;
}
