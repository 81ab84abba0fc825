package com.selroria.lbcommon.ui.photos;

import java.io.Serializable;

/**
 * A picked image or video. Equality is based only on path.
 */
public class PhotoItem implements Serializable {
	public String path;
	public String thumbPath;
	public long size;
	public MediaType2 type;
	public String name;
	public int duration;
	
	/**
	 * For images the file is its own thumbnail. For videos thumbPath stays null. The int size
	 * is widened to long.
	 */
	public PhotoItem(MediaType2 type, String path, int size, String name) {
		this.type = type;
		this.path = path;
		if(type == MediaType2.Image) thumbPath = path;
		this.size = size;
		this.name = name;
	}
	public PhotoItem(MediaType2 type, String path, String thumbPath, int duration, long size,String name) {
		this.type = type;
		this.path = path;
		this.thumbPath = thumbPath;
		this.duration = duration;
		this.size = size;
		this.name = name;
	}

	/**
	 * Two items with the same path are equal regardless of type or size. Selection lookups
	 * depend on this.
	 */
	@Override
	public boolean equals(Object o) {
		return path.equals(((PhotoItem) o).path);
	}

	public enum MediaType2 {
		Image, Video
	}
}
