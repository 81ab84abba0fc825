/*
 * Creates a collaboration as a background job built on the compress-and-upload base class.
 * doExecute compresses the photos, then uploads the big images, the thumbnails and the speech
 * clip. It copies the returned file metadata into the argument's picture and speech entries and
 * posts the argument to the collaboration server. On success it reads the new id from the response
 * body; for a patrol entry it also stores that id on the patrol record and saves it through
 * SavePatrolCoJob.saveRsLog. If compression or upload fails, it returns early with an error
 * message on the event.
 */
package com.selroria.bimview4phone.jobs;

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

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Creates a collaboration: photos are compressed and uploaded with their thumbnails, the speech
 * clip is uploaded as it is, then the collaboration is posted. A patrol entry then links its
 * follow-up records to the new collaboration.
 */
public class CreateCollaborationJob extends UpLoadCompressPicJob {

    public CreateCollaborationJob(CreateCollaborationEvent.Arg arg) {
        super(arg, StorageHelper.getImageCachePath());
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        CreateCollaborationEvent.Arg arg = (CreateCollaborationEvent.Arg) param;
        CreateCollaborationEvent result = new CreateCollaborationEvent();
        result.param = arg;

        // filePaths and fileFlags are base-class fields that are reset on every run, so files from
        // an earlier execution are not uploaded again.
        filePaths = new HashSet<>();
        fileFlags = new HashMap<>();
        List<CompressPictureEvent.CompressPicArg> compressed = new ArrayList<>();
        // Maps each photo's original local path to its file name; the picture entries below look
        // names up by path.
        Map<String, String> names = new HashMap<>();
        List<CreateCollaborationEvent.Photo> photos = arg.files == null ? null : arg.files.photos;
        if (photos != null && !photos.isEmpty()) {
            List<String> paths = new ArrayList<>();
            for (CreateCollaborationEvent.Photo photo : photos) {
                paths.add(photo.localPath);
                names.put(photo.localPath, photo.fileName);
            }
            // A null result from the compressor ends the job before anything is uploaded.
            compressed = mgr.startCompressPic(paths);
            if (compressed == null) {
                result.errMsg = "压缩图片文件失败啦！";
                return result;
            }
            for (CompressPictureEvent.CompressPicArg pic : compressed) {
                filePaths.add(pic.bigImagePath);
                filePaths.add(pic.thumbImagePath);
                // The big image and the thumbnail are both given upload flag 1; the speech clip
                // gets no flag.
                fileFlags.put(pic.bigImagePath, 1);
                fileFlags.put(pic.thumbImagePath, 1);
            }
        }
        CreateCollaborationEvent.Speech speech = arg.files == null ? null : arg.files.speech;
        if (speech != null && speech.localPath != null) {
            filePaths.add(speech.localPath);
        }

        // Starts empty, so a collaboration with no files skips the upload and is still posted.
        Map<String, FileMetaInfo> uploaded = new HashMap<>();
        if (!filePaths.isEmpty()) {
            initUploadFiles(filePaths);
            setUploadFileFlag(fileFlags);
            uploaded = startUpload(null);
            // A cancelled job is reported as an upload failure, even if the upload itself
            // returned.
            if (uploaded == null || isCancelled()) {
                result.errMsg = "上传文件失败啦！";
                return result;
            }
        }

        // The picture list is rebuilt from the compressed entries, with one picture per compressed
        // photo.
        arg.pictures = new ArrayList<>();
        for (CompressPictureEvent.CompressPicArg pic : compressed) {
            FileMetaInfo big = uploaded.get(pic.bigImagePath);
            FileMetaInfo thumb = uploaded.get(pic.thumbImagePath);
            CreateCollaborationEvent.CoPicture picture = new CreateCollaborationEvent.CoPicture();
            picture.name = names.get(pic.path);
            picture.uuid = big.fileUUID;
            picture.md5 = big.fileMD5;
            picture.size = big.fileSize;
            picture.thumbnailUuid = thumb.fileUUID;
            picture.thumbnailMd5 = thumb.fileMD5;
            picture.thumbnailSize = thumb.fileSize;
            arg.pictures.add(picture);
        }
        // The speech entry is set only when its clip came back from the upload. Its duration comes
        // from the local recording, not from the upload.
        if (speech != null && uploaded.get(speech.localPath) != null) {
            FileMetaInfo info = uploaded.get(speech.localPath);
            arg.speach = new CreateCollaborationEvent.CoSpeech();
            arg.speach.uuid = info.fileUUID;
            arg.speach.md5 = info.fileMD5;
            arg.speach.size = info.fileSize;
            arg.speach.duration = speech.duration;
        }

        // The argument itself, which now carries the picture and speech metadata, is posted as the
        // request body.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethod(Rest.class, "createCollaboration", CreateCollaborationEvent.CollaborationCreateInfo.class), arg);
        result.fill(restResult);
        if (restResult.isSucc) {
            // The text of the response body is taken as the new collaboration id.
            result.coId = ((ResponseBody) restResult.result).string();
            if (arg.patrolCo != null) {
                // The patrol record is linked only after the server has returned an id, and it is
                // saved within this same job.
                arg.patrolCo.coId = result.coId;
                SavePatrolCoJob.saveRsLog(arg.patrolCo);
            }
        } else if (result.errMsg == null || result.errMsg.isEmpty()) {
            result.errMsg = "新建协作失败";
        }
        return result;
    }

    public interface Rest {
        @ServerName("bimco")
        @POST("rs/co/createCollaboration")
        Call<ResponseBody> createCollaboration(@Body CreateCollaborationEvent.CollaborationCreateInfo info) throws Exception;
    }
}
