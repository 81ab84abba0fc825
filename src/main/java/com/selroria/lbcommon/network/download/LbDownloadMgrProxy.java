/*
 * Static entry points that start downloads on the shared DownloadManager, each wiring in a new
 * LbExceptionHandler and a new LbDownloadAdapter to resolve file addresses. The two overloads
 * taking a key and file name swallow exceptions and return a null job id on failure. The FileInfo
 * overload checks its argument and lets exceptions propagate.
 */
package com.selroria.lbcommon.network.download;

import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lubanmobile.download.DownloadManager;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.util.Logger;

public class LbDownloadMgrProxy {
	/**
	 * 启动下载任务,要指定文件的uuid，以及最终文件名
	 *
	 * @param fileKeyInfo   文件uuid
	 * @param finalFileName 最终文件名，必须带扩展名
	 */
	public static String startDownloadJob(FileKeyInfo fileKeyInfo, String finalFileName) {
		String jobId = null;
		try {
			jobId = DownloadManager.getInstance().downloadByName(finalFileName, fileKeyInfo, new LbExceptionHandler(), new LbDownloadAdapter());
		} catch (Exception e) {
			//ignore
		}
		return jobId;
	}


	/**
	 * 启动下载任务,要指定文件的uuid，以及最终文件名
	 */
	public static String startDownloadJob(FileKeyInfo fileKeyInfo, String finalFileName, String tag) {
		String jobId = null;
		try {
			// The name and key are packed into a FileInfo so the tag-aware downloadByInfoWithTag
			// can be used.
			FileInfo fileInfo = new FileInfo();
			fileInfo.finalFileName = finalFileName;
			fileInfo.fileKeyInfo = fileKeyInfo;
			jobId = DownloadManager.getInstance().downloadByInfoWithTag(fileInfo, new LbExceptionHandler(), new LbDownloadAdapter(), tag, null);
		} catch (Exception e) {
			//ignore
		}
		return jobId;
	}

	/**
	 * 启动下载任务,fileKeyInfo与fileMetaInfo不能同时为空
	 *
	 * @param fileInfo
	 */
	public static String startDownloadJob(FileInfo fileInfo) {

		// Either a key or metadata is enough to start a job; with both missing it logs with a
		// stack trace and throws IllegalArgumentException.
		if (fileInfo.fileKeyInfo == null && fileInfo.fileMetaInfo == null) {
			Logger.error("dev", "fileKeyInfo or fileMetaInfo can not be null in bv!", new Throwable());
			throw new IllegalArgumentException("fileKeyInfo or fileMetaInfo can not be null in bv!");
		}

		return DownloadManager.getInstance().downloadByInfo(fileInfo, new LbExceptionHandler(), new LbDownloadAdapter());
	}

	public static DownloadManager getFileDownloadJobMgr() {
		return DownloadManager.getInstance();
	}

}
