package com.selroria.lubanmobile.handler;

import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.LbExceptionInfo;

/**
 * Called when handling one file fails. param carries the file's names and its meta and key info.
 */
public interface FileErrorHandler {
	/**
	 * 文件处理出错时的回调
	 * @param exceptionInfo 异常信息
	 * @param param 文件名等上下文
	 * @return 处理结果
	 */
	int handle(LbExceptionInfo exceptionInfo, FileInfo param);
}
