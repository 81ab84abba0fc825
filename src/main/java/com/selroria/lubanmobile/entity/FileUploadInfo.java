/*
 * A local file queued for upload: path, MD5, size, assigned address and whether chunking is
 * allowed.
 */
package com.selroria.lubanmobile.entity;

public class FileUploadInfo {
	public String filePath;
	public String fileMd5;
	public long fileSize;

	public FileUploadAddress uploadAddress;

	/**
	 * 是否支持分块上传
	 */
	public boolean bEnableChunckUpload = true;
}
