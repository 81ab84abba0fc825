package com.selroria.lubanmobile.handler;

import com.selroria.lubanmobile.entity.FileUploadAddress;
import com.selroria.lubanmobile.entity.FileUploadInfo;
import com.selroria.lubanmobile.entity.LbExceptionInfo;

/**
 * 上传时的错误处理接口
 */
public interface UploadErrorHandler {
	/**
	 * 
	 * @param exceptionInfo 异常信息
	 * @param fileInfo 文件信息
	 * @param fileUploadAddress 文件上传地址
	 * @return 处理结果
	 */
	int handle(LbExceptionInfo exceptionInfo,
			FileUploadInfo fileInfo, FileUploadAddress fileUploadAddress);
}
