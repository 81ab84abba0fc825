/*
 * Bundles the inputs for uploading a set of files in one batch: local paths, target URL, an error
 * callback, a provider that assigns upload addresses, per-file integer flags and whether chunked
 * upload is allowed.
 */
package com.selroria.lubanmobile.entity;

import com.selroria.lubanmobile.handler.UploadErrorHandler;
import com.selroria.lubanmobile.upload.HttpUploadJob;

import java.util.Map;
import java.util.Set;

/**
 * 批量文件上传输入参数
 */
public class BatchUploadParam {
	/**
	 * 文件路径集合
	 */
	public Set<String> filePaths;

	/**
	 * 文件上传路径
	 */
	public String uploadUrl;

	/**
	 * 文件上传异常的回调函数
	 */
	public UploadErrorHandler handler;

	/**
	 * 文件上传地址分配的回调
	 */
	public HttpUploadJob.UploadAddressProvider adapter;

	/**
	 * 文件的标签信息
	 */
	public Map<String, Integer> fileFlags;

	/**
	 * 是否支持分块上传
	 */
	public boolean bEnableChunckUpload = true;

	public BatchUploadParam(Set<String> filePaths, String uploadUrl,
			UploadErrorHandler handler,
			HttpUploadJob.UploadAddressProvider adapter,
			Map<String, Integer> fileFlags, boolean bEnableChunckUpload) {
		this.filePaths = filePaths;
		this.uploadUrl = uploadUrl;
		this.handler = handler;
		this.adapter = adapter;
		this.fileFlags = fileFlags;
		// The field defaults to true, but this constructor overwrites it with the argument.
		this.bEnableChunckUpload = bEnableChunckUpload;
	}
}
