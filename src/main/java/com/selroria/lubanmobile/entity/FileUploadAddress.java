/*
 * Where a file is uploaded to and from which offset, together with its MD5 and uuid.
 */
package com.selroria.lubanmobile.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件上传的时候的上传地址信息
 */
public class FileUploadAddress {
	public String fileMd5;
	public String fileUUID;
	public long offset;
	public List<String> uploadUrls;

	/**
	 * The URL list is copied into a new list, so the clone's list can change without touching this
	 * one; a null list stays null.
	 */
	@Override
	public FileUploadAddress clone() {
		FileUploadAddress rt = new FileUploadAddress();
		rt.fileMd5 = fileMd5;
		rt.fileUUID = fileUUID;
		rt.offset = offset;

		if (uploadUrls != null) {
			rt.uploadUrls = new ArrayList<String>();
			for (String url : uploadUrls) {
				rt.uploadUrls.add(url);
			}
		} else {
			rt.uploadUrls = null;
		}

		return rt;
	}
}
