/*
 * Posts a comment, with optional photos and one optional speech file, to a collaboration item.
 * addUpdateComment compresses each photo into a large image and a thumbnail, adds the speech file,
 * and uploads everything in one batch. It then builds a CoCommentParam from the request fields and
 * the returned file metadata. Cancellation is checked before and after the upload, and a cancel
 * ends the job with an empty result. A failed REST call keeps the server's message, or gets a
 * default one when the server sent none.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.events.AddUpdateEvent;
import com.selroria.lbcommon.business.piccompress.CompressPictureEvent;
import com.selroria.lbcommon.business.piccompress.UpLoadCompressPicJob;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.path.StorageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class AddUpdateJob extends UpLoadCompressPicJob {


    public AddUpdateJob(Object param) {
        super(param,StorageHelper.getImageCachePath());
    }

    /**
     * Param must be an AddUpdateEvent.CoCommentArg whose files field is set; files is read without
     * a null check.
     */
    protected AddUpdateEvent.CoCommentResult addUpdateComment(Object param) throws Throwable {
        AddUpdateEvent.CoCommentResult localResult = new AddUpdateEvent.CoCommentResult();
        AddUpdateEvent.CoCommentArg coComment = (AddUpdateEvent.CoCommentArg) param;
        List<String> bigImagePaths = new ArrayList<String>();
        List<String> thumbImagePaths = new ArrayList<String>();
        Set<String> uploadFiles = new HashSet<String>();
        HashMap<String,Integer> uploadFileFlags  = new HashMap<String,Integer>();
        List<CreateCollaborationEvent.Photo> photos = coComment.files.photos;
        Map<String,String> picNameList = new HashMap<String,String>();
        Map<String,String> path2BigPath = new HashMap<String,String>();

        // With no photos, bigImagePaths stays empty and the comment gets an empty docs list.
        if ((null != photos) && (!photos.isEmpty())) {

               List<String> compressedPaths = new ArrayList<String>();
               for (CreateCollaborationEvent.Photo photo : photos) {
                   compressedPaths.add(photo.localPath);
                   picNameList.put(photo.localPath, photo.fileName);
               }

               // A null result from the compressor returns a compression-failure message before
               // anything is uploaded.
               List<CompressPictureEvent.CompressPicArg> compressRes = mgr.startCompressPic(compressedPaths);

            if (compressRes != null){

                for(CompressPictureEvent.CompressPicArg picEntity : compressRes){
                    bigImagePaths.add(picEntity.bigImagePath);
                    thumbImagePaths.add(picEntity.thumbImagePath);

                    uploadFileFlags.put(picEntity.bigImagePath,1);
                    uploadFileFlags.put(picEntity.thumbImagePath,1);

                    // The large-path-to-original-path map and picNameList together turn each
                    // compressed image back into the photo's fileName.
                    path2BigPath.put(picEntity.bigImagePath,picEntity.path);// big image path -> original path, used to look up the file name
                }

                uploadFiles.addAll(bigImagePaths);
                uploadFiles.addAll(thumbImagePaths);
            }else{
                localResult.errMsg =  "压缩图片文件失败啦！";
                return localResult;
            }
        }

        CreateCollaborationEvent.Speech paramSpeech = ((AddUpdateEvent.CoCommentArg) param).files.speech;

        // The speech file is uploaded only when it has a local path. It is not compressed and gets
        // no entry in uploadFileFlags, unlike the photos.
        if ((paramSpeech != null) && (paramSpeech.localPath != null)) {
            uploadFiles.add(paramSpeech.localPath);
        }

        if (isCancelled()){
            return localResult;
        }


        Map<String, FileMetaInfo> fileMetaInfo = null;
        if (!uploadFiles.isEmpty()) {
            initUploadFiles(uploadFiles);
            setUploadFileFlag(uploadFileFlags);
            fileMetaInfo = startUpload(null);
            // If the upload returned null because of a cancel, the check below returns instead of
            // reporting an error.
            if ((null == fileMetaInfo) && (!isCancelled())) {
                localResult.errMsg =  "上传文件失败啦！";
                return localResult;
            }
        }


        if (isCancelled()){
            return localResult;
        }


        AddUpdateEvent.CoCommentParam commentParam = new AddUpdateEvent.CoCommentParam();
        commentParam.coid = coComment.coid;

        // A status of -1 means no status is sent, so the field keeps its default; the comment gets
        // the same rule below.
        if (coComment.status != -1) {
            commentParam.status = coComment.status;
        }

        AddUpdateEvent.CoComment comment = new AddUpdateEvent.CoComment();
        comment.comment = coComment.comment;
        comment.commentator = coComment.commentator;
        comment.commentTime = coComment.commentTime;

        List<AddUpdateEvent.CoCommentDoc> docList = new ArrayList<AddUpdateEvent.CoCommentDoc>();

        // The guard ends the loop at once when there is no metadata or no photo list.
        // photos.get(i) pairs by index, so the compressor must return its results in the same
        // order and count as the photos.
        for (int i = 0 ; (i <bigImagePaths.size()) && (null != fileMetaInfo) && (null != photos)  ; i ++) {
            FileMetaInfo picInfo = fileMetaInfo.get( bigImagePaths.get(i));
            FileMetaInfo picThumbInfo = fileMetaInfo.get( thumbImagePaths.get(i));

            AddUpdateEvent.CoCommentDoc coCommentDoc = new AddUpdateEvent.CoCommentDoc();
            coCommentDoc.md5 = picInfo.fileMD5;
            coCommentDoc.size = picInfo.fileSize;
            coCommentDoc.uuid = picInfo.fileUUID;
            coCommentDoc.suffix = photos.get(i).suffix;

            coCommentDoc.name = picNameList.get(path2BigPath.get(bigImagePaths.get(i)));
            coCommentDoc.thumbnailMd5  = picThumbInfo.fileMD5;
            coCommentDoc.thumbnailSize = picThumbInfo.fileSize;
            coCommentDoc.thumbnailUuid = picThumbInfo.fileUUID;

            docList.add(coCommentDoc);
        }


        comment.docs = docList;
        CreateCollaborationEvent.Speech speech = ((AddUpdateEvent.CoCommentArg) param).files.speech;

        // coSpeech is always attached to the comment. Its fields stay empty unless the speech file
        // was uploaded and its metadata was found under its local path.
        CreateCollaborationEvent.CoSpeech coSpeech = new CreateCollaborationEvent.CoSpeech();
        if ((speech != null) && (((AddUpdateEvent.CoCommentArg) param).files.speech.localPath != null) && (null != fileMetaInfo)) {
            FileMetaInfo speechInfo = fileMetaInfo.get( ((AddUpdateEvent.CoCommentArg) param).files.speech.localPath);
            if (speechInfo != null) {
                coSpeech.uuid = speechInfo.fileUUID;
                coSpeech.duration = ((AddUpdateEvent.CoCommentArg) param).files.speech.duration;
                coSpeech.md5 = speechInfo.fileMD5;
                coSpeech.size = speechInfo.fileSize;
            }

        }

        comment.speech = coSpeech;

        if (coComment.status != -1) {
            comment.status = coComment.status;
        }

        commentParam.comment = comment;

        //远程调用接口
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(AddUpdate.class,
                RestInvoker.getMethod(AddUpdate.class, "commentToCollaboration", commentParam),
                commentParam);
        localResult.fill(restResult);
        // On failure the server's errMsg replaces what fill set; a null or empty server message
        // falls back to a default text.
        if (!restResult.isSucc){
            if ((restResult.errMsg == null) || (restResult.errMsg.isEmpty())){
                localResult.errMsg = "添加更新操作失败";
            }else{
                localResult.errMsg = restResult.errMsg;
            }
        }
        return localResult;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return addUpdateComment(param);
    }

    /**
     * Retrofit interface; the reply is taken as a raw ResponseBody, so only the success status and
     * message come through fill.
     */
    public interface AddUpdate {

        @POST("rs/co/commentToCollaboration")
        @ServerName("bimco")
        Call<ResponseBody> commentToCollaboration(@Body AddUpdateEvent.CoCommentParam param) throws Exception;
    }
}
