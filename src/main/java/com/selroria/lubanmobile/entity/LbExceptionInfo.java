/*
 * Error details handed to error handlers: a code and its name, messages, a user-facing hint and a
 * stack trace.
 */
package com.selroria.lubanmobile.entity;

public class LbExceptionInfo {
	/** 错误码 */
	public int infoCode;
	/** 错误码对应的名字 */
	public String infoName;
	/** 详细错误信息 */
	public String detail;
	/** 异常的顶层错误的详细信息 */
	public String message;
	/** 用户界面提示信息 */
	public String fitTo;
	/** 异常堆栈信息 */
	public String stackTraceInfo;

	/**
	 * Prints one labeled field per line, with message placed before detail.
	 */
	@Override
	public String toString() {
		return "InfoCode:" + infoCode + "\nInfoName:" + infoName
				+ "\nErrMessage:" + message + "\nFitTo:" + fitTo + "\nDetail:"
				+ detail + "\nStackTraceInfo:" + stackTraceInfo;
	}
}
