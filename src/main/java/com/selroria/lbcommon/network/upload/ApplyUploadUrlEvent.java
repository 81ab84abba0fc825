/*
 * Data shapes for requesting upload addresses: one UploadInfo per file goes out, and one
 * UploadAddress per file comes back with its UUID, target URL and resume offset.
 */
package com.selroria.lbcommon.network.upload;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

public class ApplyUploadUrlEvent {

	public static class Arg {
		public List<UploadInfo> lstFile;
	}

	public static class UploadInfo {
		/** 文件Md5 */
		public String fileMd5;

		/** 文件大小 */
		public long fileSize;

		/** 文件名称 */
		public String fileName;
	}

	public static class Res extends RestInvoker.RestStatus {
		public List<UploadAddress> lstUploadAddr;
	}

	public static class UploadAddress {
        /** 文件uuid */
        public String uuid;

		/** 文件Md5 */
		public String fileMd5;

		/** 上传地址 */
		public String url;

		/** 断点上传必须用到的offset */
		public int offset;
	}
}
