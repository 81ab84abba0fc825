/*
 * Compresses a batch of pictures and blocks the caller until the batch is done. startCompressPic
 * creates one CompressPicJob per path, queues the jobs on the app's job manager and waits on a
 * wait/notify lock. The jobs report back through the ICompressNotify callbacks that this class
 * implements. runningTask, keyed by job tag, shrinks as jobs finish, completedFiles collects their
 * arguments, and the lock is signalled when the map empties. The first failure, or a call to
 * cancle(), cancels the remaining jobs, deletes the finished outputs and wakes the caller, who
 * then gets null.
 */
package com.selroria.lbcommon.business.piccompress;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.sync.WaitNotifyLock;
import com.selroria.lubanmobile.util.FileUtil;
import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.TagConstraint;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 暂时是压缩一系列图片，压缩成功会返回的那些相关对象
 */
public class CompressPicMgr implements ICompressNotify{

    protected WaitNotifyLock event = new WaitNotifyLock();
    protected Map<String, CompressPicJob> runningTask = new ConcurrentHashMap<>();
    /**
     * Once set, this makes both callbacks return at once, so late reports after a failure or
     * cancel cannot change the lists.
     */
    protected boolean isAllTaskCompleted = false;
    protected List<CompressPictureEvent.CompressPicArg> completedFiles = new CopyOnWriteArrayList<>();
    protected boolean isFaild = false;
    protected String userImageDir;

    public CompressPicMgr(String userImageDir){
        this.userImageDir = userImageDir;
    }

    /**
     * 开始压缩图片， 这个调用会堵塞当前线程，直到完成压缩或者失败， 返回null一定为失败
     * @param localPaths 要压缩的图片原始路径
     * @return 压缩成功，并返回对应的结构，如果 return null,一定是失败了
     */
    public List<CompressPictureEvent.CompressPicArg> startCompressPic(List<String> localPaths){

        if (localPaths == null){
            return null;
        }
        //检查所有的文件都存在，否则抛出异常
        for (String localPath : localPaths){
            if (!FileUtil.fileExists(localPath)) {
                // This check runs before any state is reset, so a missing file throws with no job
                // queued and the previous batch's fields untouched.
                throw new RuntimeException("file not exists");
            }
        }

        // An empty batch has nothing to wait for and succeeds at once.
        isAllTaskCompleted = localPaths.isEmpty();
        isFaild = false;
        completedFiles.clear();
        // The collections are reset before any job is queued, so callbacks from this batch start
        // from empty collections.
        runningTask.clear();

        for (String localPath : localPaths){
            CompressPicJob job = new CompressPicJob(makeCompressArg(localPath), this);
            // Every job is put in the map before any is queued, so a job that finishes early
            // cannot empty the map and signal completion while others are still being added.
            runningTask.put(job.getTag(), job);
        }

        for (CompressPicJob job : runningTask.values()){
            AppContext.getJobManager().addJob(job);
        }

        waitForAllSubTaskCompleted();

        // For example, three paths that all succeed return three args in the order their jobs
        // completed, not in input order. The returned list is the field itself and is cleared by
        // the next start or by cancle.
        return isFaild ? null : completedFiles;
    }

    public void cancle(){
        // The flags are set before jobs are cancelled, so callbacks that arrive during
        // cancellation return immediately.
        isAllTaskCompleted = true;
        isFaild = true;
        cancleAllTask();
        deleteCompleteFiles();
        event.signalAll();
    }

    public void waitForAllSubTaskCompleted(){
        // The caller waits only while the batch is unfinished; an empty path list or a batch that
        // already completed returns at once.
        if (!isAllTaskCompleted){
            event.await();
        }
    }

    protected CompressPictureEvent.CompressPicArg makeCompressArg(String localPath){

        CompressPictureEvent.CompressPicArg arg = new CompressPictureEvent.CompressPicArg();

        String fileNameNoExt = FileUtil.getFileNameWithoutExtension(new File(localPath).getName());
        // A fresh UUID per source keeps outputs apart when two sources share a name. For example,
        // /a/IMG.png and /b/IMG.jpg in dir D give D/<u1>_IMG.jpeg and D/<u2>_IMG.jpeg, each with a
        // matching _thumb_ file.
        String uuid = UUID.randomUUID().toString();

        // generate file path
        String bigImagePath = userImageDir + File.separator + uuid + "_" + fileNameNoExt + ".jpeg";
        String thumbImagePath = userImageDir + File.separator + uuid + "_thumb_" + fileNameNoExt + ".jpeg";

        arg.path = localPath;
        arg.bigImagePath = bigImagePath;
        arg.thumbImagePath =  thumbImagePath;

        // quality is not set here and keeps its default of 2, so every job from this manager
        // writes the big image as well as the thumbnail.
        return arg;
    }

    @Override
    public void compressProgress(String jobName, int percent) {

    }

    //=====================================
    //压缩完成
    //=====================================
    @Override
    public void compressCompleted(String jobName, String data, String compressIamge) {

        if (isAllTaskCompleted){
            return;
        }

        // Tags that are not in the map, such as jobs already removed, are ignored. The waiter is
        // signalled only when the last running job is removed.
        CompressPicJob job = runningTask.get(jobName);
        if (job != null){
            completedFiles.add(job.getCompressArg());
            runningTask.remove(jobName);

            if (runningTask.isEmpty()){
                isAllTaskCompleted = true;
                event.signalAll();
            }
        }

    }

    @Override
    public void compressFailed(String jobName, String reason) {

        if (isAllTaskCompleted){
            return;
        }

        // Only a known job's failure triggers cancle. After that, isAllTaskCompleted is set, so
        // further failures return early.
        if (runningTask.containsKey(jobName)) {
            runningTask.remove(jobName);
            cancle();
        }
    }

    //=====================================
    //       取消压缩
    //=====================================
    protected void cancleAllTask(){

        // Each remaining job is cancelled in the background by its tag. The callback is empty, so
        // this does not wait for the cancellation to finish before clearing the map.
        for (String jobName : runningTask.keySet()){
            AppContext.getJobManager().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                @Override
                public void onCancelled(CancelResult cancelResult) {

                }
            }, TagConstraint.ALL, jobName);
        }

        runningTask.clear();
    }

    //=====================================
    //      删除已完成的压缩文件
    //=====================================
    protected void deleteCompleteFiles(){

        for (CompressPictureEvent.CompressPicArg arg : completedFiles){

            FileUtil.deleteFile(arg.bigImagePath);
            FileUtil.deleteFile(arg.thumbImagePath);
        }

        completedFiles.clear();
    }
}
