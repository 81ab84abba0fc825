package com.selroria.lubanmobile.handler;

import com.selroria.lubanmobile.entity.LbExceptionInfo;
import com.selroria.lubanmobile.job.RestInvoker;

public class DefaultErrorHandler {
	
	/**
	 * 如果该异常不需要处理返回false，否则返回true
	 * @param exceptionInfo 异常信息
	 * @param status 接口调用的状态
	 * @return true 如果异常已被处理
	 */
	public boolean handle(LbExceptionInfo exceptionInfo, RestInvoker.RestStatus status) {
		// Always reports the exception as not handled and clears the status flag, so callers fall
		// through to their own handling.
		status.isExceptionHandled = false;
		return false;
	}

}
