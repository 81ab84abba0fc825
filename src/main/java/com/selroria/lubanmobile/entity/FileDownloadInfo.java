/*
 * Download record that adds a downloaded byte count to a file's names, meta info and key info.
 */
package com.selroria.lubanmobile.entity;

public class FileDownloadInfo extends FileInfo {
	public long downloadedSize;
	
	public FileDownloadInfo() {}
	
	/**
	 * Copies the four references from fi; downloadedSize starts at 0.
	 */
	public FileDownloadInfo(FileInfo fi) {
		super.tempFileName = fi.tempFileName;
		super.finalFileName = fi.finalFileName;
		super.fileMetaInfo = fi.fileMetaInfo;
		super.fileKeyInfo = fi.fileKeyInfo;
	}
}
