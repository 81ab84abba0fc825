package com.selroria.mylubancommon.network.projdoc.download;

/**
 * 文件下载回调
 */
public interface IProjDocDownloadObserver
{
    /**
     * 下载开始的回调
     */
    public abstract void OnStart(String taskId);
    /**
     * 下载进度发生变化时的回调
     */
    public abstract  void onProgress(String taskId,int progress);

    /**下载失败
     */
    public abstract void onFailed(String taskId,String failMsg);

    /**下载取消
     */
    public abstract void OnCancle(String taskId);
    /**
     * 暂停下载回调函数
     * @param taskId 任务唯一标识
     */
    public void OnStop(String taskId);

    /**下载成功
     *@param taskId 任务唯一标识
     */
    public abstract void onSuccess(String taskId);

    /**
     * 在下载队列发生变化的时候，调用该回调通知Obsever上层的UI更新
     */
    abstract void onDownloadCountChanged(int currentDownloadCount);
}
