/*
 * Listener for compression jobs; each callback names the job by its tag, and CompressPicJob passes
 * null for data, image and reason.
 */
package com.selroria.lbcommon.business.piccompress;

/**
 * 用于图片压缩的提醒接口
 */
public interface ICompressNotify {

    public void compressProgress(String jobName, int percent);

    public void compressCompleted(String jobName, String data, String compressIamge);

    public void compressFailed(String jobName, String reason);
}
