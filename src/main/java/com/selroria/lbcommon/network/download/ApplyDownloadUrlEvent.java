/*
 * Request and response shapes for asking the server where files can be downloaded: a list of file
 * UUIDs with one shared file type, answered by a status plus file metadata.
 */
package com.selroria.lbcommon.network.download;

import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

public class ApplyDownloadUrlEvent {

	public static class Arg {
		/** 文件对应的FileUuid列表 */
		public List<String> fileUUIDList;

		/** 文件类型 */
		public Integer fileType;
	}

	public static class Res extends RestInvoker.RestStatus {
		/** 文件信息列表 */
		public List<FileMetaInfo> fileInfoList;
	}
}
