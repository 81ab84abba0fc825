/*
 * Download progress: a status code from the constants below, starting at waiting, plus total and
 * downloaded byte counts.
 */
package com.selroria.lubanmobile.entity;

public class FileDownloadStatus {
	public static final int STATUS_SUCCESS     = 0;
	public static final int STATUS_FAILED      = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_WAITING     = 3;
	public static final int STATUS_CANCEL      = 4;
	
	public int status = STATUS_WAITING;
	public long totalSize;
	public long downloadedSize;
}
