/*
 * Carries the upload of a drawing file. Param bundles the local DwgFile, a temporary path, a view
 * used to save the preview, and the REST Arg. The event returns the document id, md5 and uuid, and
 * reports whether the local copy or the server copy changed.
 */
package com.selroria.drawings.jobparam;

import com.selroria.drawings.ui.view.DrawingSurfaceView;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.commondata.DwgFile;

public class UploadDwgFileEvent extends RestInvoker.RestStatus {
    public static class Arg {
        public String docId; // 图纸ID
        public String md5; // md5
        public String uuid;  // 通过md5换取的图纸uuid
        public Integer ppId; //工程Id
        public Integer uploadType; //上传图纸类型 1002：上传最新版图纸，1003：上传旧版图纸,1004：以附件形式上传最新版图纸
        public String fileName; //图纸名称
        public Integer size; //图纸大小
    }

    public static class Param {

        public boolean shouldCheckUpdate; // 是否检测md5变化
        public String tempPath; // 图纸临时路径
        public int uploadType; // 0代表更新CAD，另一个值代表上传图片
        public DwgFile dwgFile; // dwg文件
        public Arg arg; // 网络请求参数
        public DrawingSurfaceView surfaceView; // 用作保存预览图
    }

    // 重命名前上传前，设置一个默认值，
    // 当从重命名界面返回时，再设置为成功上传的文件路径
    public String filePath;


    // 以下为输出参数
    public String docID; // dwg文件ID
    public String md5; // md5
    public String uuid; // 重命名时需要的uuid
    /**
     * Defaults to true, so a result that never checks for local changes reports the drawing as
     * modified; serverHasUpdate defaults to false.
     */
    public boolean localHasModify = true; // 本地dwg是否修改
    public boolean serverHasUpdate; // 服务器是否有更新
}
