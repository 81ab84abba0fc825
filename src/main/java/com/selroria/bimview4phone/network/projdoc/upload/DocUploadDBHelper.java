/*
 * Static helpers that create, update, query and delete upload records in the record table reached
 * through DaoManager. Every query is limited to the current enterprise id from SessionManager, and
 * every update or delete filter either excludes SUCCESS rows or requires FAIL, so a finished
 * upload is never rewritten or removed here. The update steps chain: updateMD5FilePath2DB matches
 * by path and writes MD5s, updateUUID2DB matches by those MD5s and writes UUIDs, and
 * updateCompleteTime2DB matches by those UUIDs, so each step only finds rows the previous step
 * filled in. Every method catches and logs its exceptions, so a caller cannot tell whether a write
 * happened.
 */
package com.selroria.bimview4phone.network.projdoc.upload;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.DocUploadRecord;
import com.selroria.mylubancommon.database.DocUploadRecordDao;

import java.util.List;

/**
 * Holds only static methods; the private constructor below keeps it from being instantiated.
 */
public class DocUploadDBHelper {

    private DocUploadDBHelper() {

    }

    public static void insertUploadRecord2DB(List<DocUploadRecord> records) {
        // All records are written in one transaction, and a record whose key already exists
        // replaces the stored row; an empty list writes nothing.
        try {
            DaoManager.getInstance().getDocUploadRecordDao().insertOrReplaceInTx(records);
        } catch (Exception e) {
            // The failure is only logged; the caller gets no signal that the insert did not
            // happen.
            Logger.log("zt",Logger.getStackTraceString(e));
        }
    }

    //按文件路径找到未成功的记录，更新文件路径和md5值
    public static void updateMD5FilePath2DB(String filePath,DocUploadEntity.DocUploadItem recordItem) {
        // filePath is the lookup key and recordItem.getRawFilePath() is the value written, so the
        // two may differ and each matched row's path is moved to the item's path. The match also
        // needs the item's raw type and doc data id, and every match gets the same MD5s and
        // status.
        try {
            DocUploadRecordDao tableDao = DaoManager.getInstance().getDocUploadRecordDao();
            List<DocUploadRecord> docUploadRecords = tableDao.queryBuilder()
                    .where(DocUploadRecordDao.Properties.RawFilePath.eq(filePath), DocUploadRecordDao.Properties.RawFileType.eq(recordItem.getRawFileType()), DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId()), DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                            , DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal()))
                    .list();

            // An empty result skips the loop; the null check only guards the iteration.
            if (docUploadRecords != null) {
                for (DocUploadRecord record : docUploadRecords) {
                    record.setRawFilePath(recordItem.getRawFilePath());
                    record.setThumbFilePath(recordItem.getThumbFilePath());
                    record.setRawFileMD5(recordItem.getRawFileMD5());
                    record.setThumbFileMD5(recordItem.getThumbFileMD5());
                    record.setUploadStatus(recordItem.getUploadStatus());
                    record.setUpdateTime(DocUploadEntity.formatTime());
                    // Each row is updated on its own, not in one transaction, so an exception part
                    // way leaves the earlier rows already changed.
                    tableDao.update(record);
                }
            }

        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));
        }
    }

    //按md5值找到记录，保存唯一标志uuid值
    public static void updateUUID2DB(DocUploadEntity.DocUploadItem recordItem) {
        try {
            DocUploadRecordDao tableDao = DaoManager.getInstance().getDocUploadRecordDao();

            List<DocUploadRecord> records;
            // With a thumb MD5 on the item both MD5s must match; without one only the raw MD5 is
            // compared, so rows with raw MD5 A are all updated whatever thumb MD5 they hold.
            if(recordItem.getThumbFileMD5()!=null) {
                records =tableDao.queryBuilder()
                        .where(DocUploadRecordDao.Properties.RawFileMD5.eq(recordItem.getRawFileMD5()), DocUploadRecordDao.Properties.ThumbFileMD5.eq(recordItem.getThumbFileMD5()),DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                                ,DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                                ,DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())).list();
            } else {
                records =tableDao.queryBuilder()
                        .where(DocUploadRecordDao.Properties.RawFileMD5.eq(recordItem.getRawFileMD5()), DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                                ,DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                                ,DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())).list();
            }

            // Records already at SUCCESS are skipped. Every other record with these MD5s in this
            // doc data gets the UUID and status.
            if (records != null) {
                for (DocUploadRecord record : records) {
                    // The raw UUID is always written, even when the item's is null.
                    record.setRawFileUUID(recordItem.getRawFileUUID());
                    if (recordItem.getThumbFileUUID() != null) {
                        // A null thumb UUID on the item leaves the row's stored thumb UUID as it
                        // was.
                        record.setThumbFileUUID(recordItem.getThumbFileUUID());
                    }
                    record.setUploadStatus(recordItem.getUploadStatus());
                    record.setUpdateTime(DocUploadEntity.formatTime());
                    tableDao.update(record);
                }
            }
        } catch (Exception e) {
            Logger.log("zt",Logger.getStackTraceString(e));
        }
    }

    //记录完成时间
    public static void updateCompleteTime2DB(DocUploadEntity.DocUploadItem recordItem) {
        try {
            DocUploadRecordDao tableDao = DaoManager.getInstance().getDocUploadRecordDao();

            List<DocUploadRecord> records;
            // Whether a thumbnail exists is read from the thumb MD5, not the thumb UUID; when it
            // is set, both UUIDs must match.
            if(recordItem.getThumbFileMD5()!=null) {
                records =tableDao.queryBuilder()
                        .where(DocUploadRecordDao.Properties.RawFileUUID.eq(recordItem.getRawFileUUID()), DocUploadRecordDao.Properties.ThumbFileUUID.eq(recordItem.getThumbFileUUID()),DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                                ,DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                                ,DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())).list();
            } else {
                records =tableDao.queryBuilder()
                        .where(DocUploadRecordDao.Properties.RawFileUUID.eq(recordItem.getRawFileUUID()), DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                                ,DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                                ,DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())).list();
            }

            if (records != null) {
                for (DocUploadRecord record : records) {
                    // The status is taken from the item as given; once it is SUCCESS, no later
                    // update or delete in this class can reach the row.
                    record.setUploadStatus(recordItem.getUploadStatus());
                    record.setUpdateTime(DocUploadEntity.formatTime());
                    // Update and complete times come from two separate formatTime calls.
                    record.setCompleteTime(DocUploadEntity.formatTime());
                    tableDao.update(record);
                }
            }

        } catch (Exception e) {
            Logger.log("zt",Logger.getStackTraceString(e));
        }
    }

    public static List<DocUploadRecord> queryFailedUploadRecords() {
        List<DocUploadRecord> records = null;
        try {
            DocUploadRecordDao tableDao = DaoManager.getInstance().getDocUploadRecordDao();
            // Only FAIL rows are returned, not WAITING or UPLOADING ones.
            records = tableDao.queryBuilder().where(DocUploadRecordDao.Properties.UploadStatus.eq(DocUploadEntity.DOC_UPLOAD_STATUS.FAIL.ordinal())
                    ,DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())).list();
        } catch (Exception e) {
            Logger.log("zt",Logger.getStackTraceString(e));
        }
        // Null comes back when the query throws, so callers must handle null as well as an empty
        // list.
        return records;
    }

    /**
     * 当前企业下所有未上传成功的记录, 统一转为上传失败状态
     */
    public static void updateUnDoneUploadRecords() {
        try {
            DocUploadRecordDao tableDao = DaoManager.getInstance().getDocUploadRecordDao();
            // This covers every non-SUCCESS status, including WAITING, UPLOADING and the compress
            // states.
            List<DocUploadRecord> records = tableDao.queryBuilder()
                    .where(
                            DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())
                            , DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                        )
                    .list();
            if (records != null) {
                for (DocUploadRecord record : records) {
                    // Only the status changes; UpdateTime stays as it was, which keeps it usable
                    // as the key in updateDocUploadRecordWaiting.
                    record.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.FAIL.ordinal());
                    tableDao.update(record);
                }
            }
        } catch (Exception e) {
            Logger.log("zt",Logger.getStackTraceString(e));
        }
    }

    //未上传成功的记录置为失败状态
    public static void updateDocUploadRecordFail(DocUploadEntity.DocUploadItem recordItem) {
        try {
            DocUploadRecordDao tableDao = DaoManager.getInstance().getDocUploadRecordDao();

            // The lookup key depends on how far the item got. With no raw MD5 yet, it matches by
            // path, type and doc data id. With both UUIDs set, it matches by UUID. Otherwise it matches by MD5.
            List<DocUploadRecord> records;
            if (recordItem.getRawFileMD5() == null) {
                records =tableDao.queryBuilder()
                        .where(DocUploadRecordDao.Properties.RawFilePath.eq(recordItem.getRawFilePath()), DocUploadRecordDao.Properties.RawFileType.eq(recordItem.getRawFileType())
                                ,DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                                ,DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())
                                ,DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                        ).list();
            } else if (recordItem.getRawFileUUID() != null && recordItem.getThumbFileUUID() != null) {
                // Both UUIDs must be set to get here, yet the thumb UUID is compared only when the
                // thumb MD5 is also set. An item with raw MD5 A, raw UUID u and no thumb UUID
                // skips this branch and is matched by MD5 instead.
                if(recordItem.getThumbFileMD5()!=null) {
                    records =tableDao.queryBuilder()
                            .where(DocUploadRecordDao.Properties.RawFileUUID.eq(recordItem.getRawFileUUID()), DocUploadRecordDao.Properties.ThumbFileUUID.eq(recordItem.getThumbFileUUID())
                                    ,DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                                    ,DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())
                                    ,DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                            ).list();
                } else {
                    records =tableDao.queryBuilder()
                            .where(DocUploadRecordDao.Properties.RawFileUUID.eq(recordItem.getRawFileUUID()), DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                                    ,DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())
                                    ,DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                            ).list();
                }
            } else if(recordItem.getThumbFileMD5()!=null) {
                records =tableDao.queryBuilder()
                        .where(DocUploadRecordDao.Properties.RawFileMD5.eq(recordItem.getRawFileMD5()), DocUploadRecordDao.Properties.ThumbFileMD5.eq(recordItem.getThumbFileMD5())
                                ,DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                                ,DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())
                                ,DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                        ).list();
            } else {
                records =tableDao.queryBuilder()
                        .where(DocUploadRecordDao.Properties.RawFileMD5.eq(recordItem.getRawFileMD5()), DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                                ,DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())
                                ,DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                        ).list();
            }

            if (records != null) {
                for (DocUploadRecord record : records) {
                    // As in updateUnDoneUploadRecords, only the status is written and UpdateTime
                    // is left alone.
                    record.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.FAIL.ordinal());
                    tableDao.update(record);
                }
            }
        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));
        }
    }

    //上传失败状态的记录置为等待状态
    public static void updateDocUploadRecordWaiting(DocUploadEntity.DocUploadItem recordItem) {
        try {
            DocUploadRecordDao tableDao = DaoManager.getInstance().getDocUploadRecordDao();
            // UpdateTime is compared as the exact stored string at second resolution, so the item
            // must carry the value read from the row; if the row was updated after that, nothing
            // matches and nothing changes.
            List<DocUploadRecord> records = tableDao.queryBuilder()
                    .where(DocUploadRecordDao.Properties.RawFilePath.eq(recordItem.getRawFilePath())
                            , DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                            , DocUploadRecordDao.Properties.UpdateTime.eq(recordItem.getUpdateTime())
                            , DocUploadRecordDao.Properties.UploadStatus.eq(DocUploadEntity.DOC_UPLOAD_STATUS.FAIL.ordinal())
                            , DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                    )
                    .list();
            if (records != null) {
                for (DocUploadRecord record : records) {
                    // UpdateTime is not refreshed, so the same item can later still match this row
                    // by time.
                    record.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.WAITING.ordinal());
                    tableDao.update(record);
                }
            }

        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));
        }
    }

    //删除相应的未上传成功的记录
    public static void deleteDocUploadRecord(DocUploadEntity.DocUploadItem recordItem) {
        try {
            DocUploadRecordDao tableDao = DaoManager.getInstance().getDocUploadRecordDao();
            // The query runs first and its whole result is deleted in one transaction; unlike the
            // update methods, the raw type is not part of the match, so every unfinished row with
            // this path and doc data id goes.
            tableDao.deleteInTx(tableDao.queryBuilder()
                    .where(DocUploadRecordDao.Properties.RawFilePath.eq(recordItem.getRawFilePath())
                            , DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                            , DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                            , DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())
                    ).list());
        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));
        }
    }

    //删除相应的上传失败的记录
    public static void deleteFailedDocUploadRecord(DocUploadEntity.DocUploadItem recordItem) {
        try {
            DocUploadRecordDao tableDao = DaoManager.getInstance().getDocUploadRecordDao();
            // Only FAIL rows are removed; WAITING, UPLOADING or compress-state rows with the same
            // path remain.
            tableDao.deleteInTx(tableDao.queryBuilder()
                    .where(DocUploadRecordDao.Properties.RawFilePath.eq(recordItem.getRawFilePath())
                            , DocUploadRecordDao.Properties.DocDataId.eq(recordItem.getDocDataId())
                            , DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                            , DocUploadRecordDao.Properties.UploadStatus.eq(DocUploadEntity.DOC_UPLOAD_STATUS.FAIL.ordinal())
                    ).list());
        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));
        }
    }

    public static void deleteUnDoneUploadRecords() {
        try {
            DocUploadRecordDao tableDao = DaoManager.getInstance().getDocUploadRecordDao();
            // Every unfinished row of the current enterprise is deleted in one transaction; rows
            // of other enterprises and SUCCESS rows are kept.
            tableDao.deleteInTx(tableDao.queryBuilder()
                .where(
                        DocUploadRecordDao.Properties.UploadStatus.notEq(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS.ordinal())
                        , DocUploadRecordDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId())
                ).list());
        } catch (Exception e) {
            Logger.log("zt", Logger.getStackTraceString(e));
        }
    }
}
