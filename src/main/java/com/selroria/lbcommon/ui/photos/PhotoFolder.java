/*
 * Holds one media folder's path, name, item count, cover path and items.
 */
package com.selroria.lbcommon.ui.photos;

import java.util.ArrayList;
import java.util.List;

public class PhotoFolder {

	public String path;
	public String name;
	public int count;
	public String coverPath;
	public List<PhotoItem> items = new ArrayList<PhotoItem>();
}
