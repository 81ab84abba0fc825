/*
 * Upload outcome: the uploaded file's path, MD5 and size plus the uuid it was given.
 */
package com.selroria.lubanmobile.entity;

public class FileUploadResult extends FileUploadInfo {
	/**
	 * 文件对应的标识
	 */
	public String fileUUID;

	public FileUploadResult() {
	}

	/**
	 * Copies path, MD5 and size only; fileUUID and uploadAddress stay null.
	 */
	public FileUploadResult(FileUploadInfo fui) {
		super.filePath = fui.filePath;
		super.fileMd5 = fui.fileMd5;
		super.fileSize = fui.fileSize;
	}

	/**
	 * Copies path, MD5, size and uuid; uploadAddress is left null and the chunk flag is back at
	 * its default of true.
	 */
	@Override
	public FileUploadResult clone() {
		FileUploadResult fur = new FileUploadResult();
		fur.filePath = filePath;
		fur.fileMd5 = fileMd5;
		fur.fileSize = fileSize;
		fur.fileUUID = fileUUID;

		return fur;
	}
}
