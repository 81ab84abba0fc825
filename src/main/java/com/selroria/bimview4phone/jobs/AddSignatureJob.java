/*
 * Uploads one signature image and registers it with the collaboration server. doExecute hands the
 * request to addSignature2. It compresses the local picture into a large image and a thumbnail
 * with the inherited compressor, then uploads both through the inherited upload steps. The
 * returned file metadata and the decoded pixel size of the first large image go into the REST
 * body. The REST outcome is copied into the local result, and the uploaded uuid is reported only
 * on success.
 */
package com.selroria.bimview4phone.jobs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.selroria.bimview4phone.events.AddSignatureEvent;
import com.selroria.lbcommon.business.piccompress.CompressPictureEvent;
import com.selroria.lbcommon.business.piccompress.UpLoadCompressPicJob;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.path.StorageHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class AddSignatureJob extends UpLoadCompressPicJob {


    public AddSignatureJob(Object param) {
        super(param, StorageHelper.getImageCachePath());
    }

    /**
     * Param must be an AddSignatureEvent.LocalRequestArg or the cast throws. errMsg is set when
     * compression or upload fails. If the upload fails after the job was cancelled, the result
     * comes back with no message.
     */
    protected AddSignatureEvent.LocalResponseResult addSignature2(Object param) throws Throwable {


        AddSignatureEvent.LocalResponseResult localResult = new AddSignatureEvent.LocalResponseResult() ;
        AddSignatureEvent.LocalRequestArg localRequestArg = (AddSignatureEvent.LocalRequestArg) param;

        // Paths to upload; being a set, a path that is both a large image and a thumbnail is sent
        // once.
        Set<String> uploadFiles = new CopyOnWriteArraySet<String>();
        // Every compressed path is flagged with 1 before setUploadFileFlag is called.
        HashMap<String,Integer> uploadFileFlags = new HashMap<String,Integer>();
        // picNameList maps the original path to its display name, and path2BigPath maps a large
        // compressed path back to that original path.
        Map<String,String> picNameList = new HashMap<String,String>();
        Map<String,String> path2BigPath = new HashMap<String,String>();

        List<String> bigImagePaths = new ArrayList<String>();
        List<String> thumbImagePaths = new ArrayList<String>();
        // With an empty path nothing is compressed or uploaded, so bigImagePaths stays empty.
        if (!TextUtils.isEmpty(localRequestArg.path)){
            List<String> tmpList = new ArrayList<String>();
            tmpList.add(localRequestArg.path);
            picNameList.put(localRequestArg.path,localRequestArg.fileName);

            // A null result from the compressor is treated as a compression failure, and the
            // method returns before any upload.
            List<CompressPictureEvent.CompressPicArg> compressRes = mgr.startCompressPic(tmpList);

            if (compressRes != null){
                for(CompressPictureEvent.CompressPicArg picEntity : compressRes){
                    bigImagePaths.add(picEntity.bigImagePath);
                    thumbImagePaths.add(picEntity.thumbImagePath);

                    uploadFileFlags.put(picEntity.bigImagePath,1);
                    uploadFileFlags.put(picEntity.thumbImagePath,1);

                    path2BigPath.put(picEntity.bigImagePath,picEntity.path);
                }

                uploadFiles.addAll(bigImagePaths);
                uploadFiles.addAll(thumbImagePaths);
            }else{
                localResult.errMsg =  "压缩图片文件失败啦！";
                return localResult;
            }


        }


        Map<String, FileMetaInfo> fileMetaInfo = null;
        // initUploadFiles and setUploadFileFlag run before startUpload. startUpload returns
        // metadata keyed by local path, or null on failure.
        if (!uploadFiles.isEmpty()) {
            initUploadFiles(uploadFiles);
            setUploadFileFlag(uploadFileFlags);
            fileMetaInfo = startUpload(null);
            if (null == fileMetaInfo) {
                // A null upload result caused by cancellation returns without an error message, so
                // a cancel is not shown as a failure.
                if (!isCancelled()) {
                    localResult.errMsg =  "上传文件失败啦！";
                }
                return localResult;
            }
        }


        //生成上传接口的请求参数
        List<AddSignatureEvent.Picture> pictures = new ArrayList<AddSignatureEvent.Picture>();

        // The big and thumb lists are filled in step, so index i pairs each large image with its
        // own thumbnail.
        for (int i = 0 ; i < bigImagePaths.size() ; i ++) {
            FileMetaInfo picInfo = fileMetaInfo.get( bigImagePaths.get(i));
            FileMetaInfo picThumbInfo = fileMetaInfo.get( thumbImagePaths.get(i));
            AddSignatureEvent.Picture picture = new AddSignatureEvent.Picture();
            picture.md5 = picInfo.fileMD5;
            picture.size = picInfo.fileSize;
            picture.uuid = picInfo.fileUUID;
            // Name lookup in two steps: big path B gives original path P through path2BigPath, and
            // P gives the fileName from the request through picNameList.
            picture.name = picNameList.get(path2BigPath.get(bigImagePaths.get(i)));
            picture.thumbnailMd5  = picThumbInfo.fileMD5;
            picture.thumbnailSize = picThumbInfo.fileSize;
            picture. thumbnailUuid = picThumbInfo.fileUUID;
            pictures.add(picture);
        }


        //远程调用接口
        AddSignatureEvent.HttpRequestArg httpRequestArg = new AddSignatureEvent.HttpRequestArg();


        // Only the first large image is decoded, to send its height and width. The stream is
        // closed in finally even if decoding throws.
        if ((null != bigImagePaths) && (!bigImagePaths.isEmpty())){
            InputStream inputStream  = new FileInputStream( bigImagePaths.get(0));
            try {
                Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                httpRequestArg.height = bmp.getHeight();
                httpRequestArg.width = bmp.getWidth();
            } finally {
                inputStream.close();
            }
        }

        // The request describes only the first picture.
        httpRequestArg.uuid  = pictures.get(0).uuid;
        httpRequestArg.md5  = pictures.get(0).md5;
        httpRequestArg.signName  = pictures.get(0).name;
        httpRequestArg.size  = pictures.get(0).size;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
                RestInvoker.getMethodEx(Rest.class, "addSignature", AddSignatureEvent.HttpRequestArg.class),
                httpRequestArg);
        localResult.fill(restResult);
        // uuid is copied back only when the REST call succeeded and a picture was built.
        if (localResult.isSucc) {
            if (!pictures.isEmpty()) {
                localResult.uuid = httpRequestArg.uuid;
            }
        }
        return localResult;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return addSignature2(param);
    }

    /**
     * Retrofit interface that posts the request body to the signature endpoint on the server named
     * by ServerName.
     */
    public interface Rest {

        @ServerName("bimco")
        @POST("rs/co/signature")
        Call<AddSignatureEvent.HttpResponseResult> addSignature(@Body AddSignatureEvent.HttpRequestArg param) throws Exception;

    }
}
