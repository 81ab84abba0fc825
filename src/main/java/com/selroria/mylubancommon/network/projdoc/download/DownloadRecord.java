/*
 * Groups the state of a download: overall progress and status, the documents in vList, the task
 * id, the target temp path, the file meta and key info, and a start timestamp. PROJ_DOC_STATUS
 * converts between the integer codes 0 to 5 and download states. ProjDocAttr carries per-document
 * attributes, and ProjDocDownloadItem adds a task id, a status and progress to them.
 */
package com.selroria.mylubancommon.network.projdoc.download;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.mylubancommon.events.GetProjDocEvent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * 下载记录
 */
public class DownloadRecord {
    public int downloadProgress = 0;
    public PROJ_DOC_STATUS fileStatus = PROJ_DOC_STATUS.UNKNOW;

    /**
     * Vector synchronizes each single call, so concurrent adds and reads don't corrupt it, but
     * iterating still needs an outside lock.
     */
    public Vector<ProjDocAttr> vList = new Vector<ProjDocAttr>();

    /**
     * 跟componentinfo的任务id对应，用户临时文件关联上下文
     */
    public String taskId;

    /**
     * 本地目标文件
     */
    public String tempFilePath;

    /**
     * 文件md5等元信息
     */
    public FileMetaInfo fileMetaInfo;

    /**
     * 文件对应的key信息
     */
    public FileKeyInfo fileKeyInfo;

    /**
     * 开始时间
     */
    public String startTime = "";

    public DownloadRecord() {
    }

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss in the default time zone, building a new
     * formatter on each call.
     */
    public void updateStartTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        startTime = sdf.format(new Date());
    }

    public static enum PROJ_DOC_STATUS implements Serializable {
        UNKNOW(0),                   // 未知状态
        FILE_EXIST(1),               // 文件存在
        FILE_ENABLE_DOWNLOAD(2),     // 文件不存在，但是可以下载
        FILE_DOWNLOAD_ING(3),        // 文件正在下载中
        FILE_DOWNLOAD_STOP(4),       // 文件下载暂停（用户暂停）
        FILE_DOWNLOAD_FAILD(5);      // 文件下载失败

        private int value = 0;

        private PROJ_DOC_STATUS(int value) {
            this.value = value;
        }

        /**
         * Reverse of value(): codes 0 to 5 map to constants and any other int returns null, so
         * callers must check the result. Taking an int, it does not clash with the built-in
         * valueOf(String).
         */
        public static PROJ_DOC_STATUS valueOf(int value) {    //    手写的从int到enum的转换函数
            switch (value) {
                case 0:
                    return UNKNOW;
                case 1:
                    return FILE_EXIST;
                case 2:
                    return FILE_ENABLE_DOWNLOAD;
                case 3:
                    return FILE_DOWNLOAD_ING;
                case 4:
                    return FILE_DOWNLOAD_STOP;
                case 5:
                    return FILE_DOWNLOAD_FAILD;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Unlike DocPoBase, DocType here is a primitive long, and thumbnailUuid is the one field with
     * accessors.
     */
    public static class ProjDocAttr {

        public String getThumbnailUuid() {
            return thumbnailUuid;
        }

        public void setThumbnailUuid(String thumbnailUuid) {
            this.thumbnailUuid = thumbnailUuid;
        }

        public String thumbnailUuid;

        public String deptId;// 分组Id

        public  String FileUUID;	//云盘文件UUID
        public  String DocID;	//文件UUID，也可能是附件的docId
        public  String FileName;	//文件名
        public  String FileExt;	//文件扩展名

        public  long DocType;	//文件所属的类型
        public  String UpdateTime;		//最后修改时间，一般是文件本身自带的属性
        public  Long ProjID;			//项目ID
        public  String UpdatePerson;	//文件的作者

        /**
         * 关联信息：用总共32bit标识，前6bit表示前6个标签是否存在，其余26bit表示详细信息的下一个偏移
         * XXX_XXXX_XXXX_XXXX_XXXX_XXXX_XXXX_XXXX
         * 对应值：1 XXX_XXXX_XXXX_XXXX_XXXX_XXXX_XXXX_XXXX_X1XX
         * 标签信息：用总共32bit标识(暂定),定义每个项目标签的相关附属信息
         */

        public  int RelateInfo;	//关联的详细信息

        /**
         * 文件类型   0:图片  1：图纸 2：其他  3: 多媒体  4: .ofd电子文档
         */
        public Integer fileType;

        /**
         * 文件大小
         */
        public long fileSize;
        /**
         * 是否(忽略)不用提示用户检查文件大小
         */
        public boolean onlyNotWifyCheckFileSize  = true;

        /**
         * 图纸的分类属性
         */
        public List<GetProjDocEvent.DocTag> docTagList;

        /**
         * 最后一次打开该文件的时间（用户本地设备，云盘无此属性）
         */
        public long lastOpenTime;

        public String completedTime;

        public String weaveTime;// 添加时间

        /**
         * Read from the session when each instance is created, so it holds the enterprise current
         * at construction.
         */
        public  Integer enterpriseId = SessionManager.getInstance().currentEnterpriseId;	//企业ID
    }

    /**
     * fileStatus has no initializer and stays null until set, unlike the record-level fileStatus,
     * which starts at UNKNOW.
     */
    public static class ProjDocDownloadItem extends ProjDocAttr{
        /**
         * 任务id
         */
        public String taskId;

        /**
         * 文件状态
         */
        public  PROJ_DOC_STATUS fileStatus;

        /**
         * 下载进度
         */
        public int progress;
    }
}
