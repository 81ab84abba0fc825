/*
 * Shows a full-screen pager of progress photos passed in by intent, and fills in each photo's
 * details when its page is first shown. bindView turns the incoming ProgressPhotoInfo list into
 * PhotoInfo objects and reads the start position, which initView then needs to size the indicator
 * and choose the first page. initView starts a GetProgressPhotoInfoJob for a page's progressId
 * when that page is selected. The result arrives in onEventMainThread, which writes into the
 * photoInfos list that the adapter holds by reference and then asks the adapter to rebind. A long
 * press on a fully loaded image opens a dialog that copies the cached file into the camera
 * directory.
 */
package com.selroria.libboss.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.lbcommon.ui.previewphoto.PhotoViewPager;
import com.selroria.libboss.R;
import com.selroria.libboss.events.GetProgressPhotoInfoEvent;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.job.GetProgressPhotoInfoJob;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.helper.HighLightGuide;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewPhotoDetailActivity extends MyLubanBaseActivity
{
    private PhotoViewPager photoPager;
    private TextView pageIndicator;
    /**
     * The adapter holds this same list object, so changes made here in place show up on the next
     * bind.
     */
    private List<GetProgressPhotoInfoEvent.PhotoInfo> photoInfos = new ArrayList<>();//图片详细信息列表
    private Point screenSize;
    /**
     * Holds the index of the page on screen. It is still the old page inside onPageSelected until
     * the last step there.
     */
    private int currentPosition = 0;
    private PreviewPhotoDetailAdapter photoAdapter;
    /**
     * Holds the progressIds whose details came back successfully, so page changes do not request
     * them again. Failed ids are never added, so returning to such a page requests again.
     */
    private ArrayList<String> loadedProgressIds = new ArrayList<>();

    /**
     * curPosition must be a valid index into a non-empty list, because initView calls
     * photoInfos.get(currentPosition) and would throw otherwise.
     */
    public static void start(Activity activity, ArrayList<ProgressEntity.ProgressPhotoInfo> photoInfos, int curPosition)
    {
        Intent intent = new Intent(activity, PreviewPhotoDetailActivity.class);
        intent.putParcelableArrayListExtra("progress_photo_list", photoInfos);
        intent.putExtra("current_position", curPosition);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        HighLightGuide.getInstance().showGuideOnce("is_first_enter_previewphotodetailactivity", 50000,
                R.layout.newfunction_gravity_photodetail);
    }

    @Override
    protected boolean shouldRegisterEventBus()
    {
        // Opts into event bus registration, which onEventMainThread needs in order to receive job
        // results.
        return true;
    }

    @Override
    protected void bindView()
    {
        setContentView(R.layout.activity_progress_phodetail);
        photoPager = (PhotoViewPager) findViewById(com.selroria.lbcommon.R.id.common_vp_photo);
        pageIndicator = (TextView) getViewById(com.selroria.lbcommon.R.id.tv_back);

        // The screen size is handed to the adapter for each PhotoView.
        screenSize = new Point(DensityUtil.getScreenSize(this).first, DensityUtil.getScreenSize(this).second);
        currentPosition = getIntent().getIntExtra("current_position", 0);//得到当前需要显示的图片位置资源
        //获取的是progress_photo_list列表对象，为了便于处理，将其拆分成photo_info对象，需主讲两者的转换；
        for (ProgressEntity.ProgressPhotoInfo photoInfo : getIntent().<ProgressEntity.ProgressPhotoInfo>getParcelableArrayListExtra("progress_photo_list"))
        {
            GetProgressPhotoInfoEvent.PhotoInfo entity = new GetProgressPhotoInfoEvent.PhotoInfo();
            entity.attachmentId = photoInfo.attachmentId;
            entity.fileName = photoInfo.fileName;
            entity.progressId = photoInfo.progressId;
            entity.photoDate = photoInfo.photoDate;
            entity.thumbUuid = photoInfo.thumbUuid;
            entity.progressId = photoInfo.progressId;
            photoInfos.add(entity);
        }
    }

    @Override
    protected void initView()
    {
        // The indicator is 1-based: currentPosition 2 in a list of 5 shows "3/5".
        pageIndicator.setText(String.valueOf(currentPosition + 1) + "/" + photoInfos.size());
        pageIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // Posting defers the margin change until the view is attached and has layout params. Below
        // Lollipop the top margin is reset to 0; otherwise it equals the status bar height.
        pageIndicator.post(new Runnable() {
            @Override
            public void run()
            {
                int statusBarHeight = DensityUtil.getStatusBarHeight((Context) PreviewPhotoDetailActivity.this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageIndicator.getLayoutParams();
                params.topMargin = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 : statusBarHeight;
                pageIndicator.setLayoutParams(params);
            }
        });
        photoAdapter = new PreviewPhotoDetailAdapter(photoInfos, this, screenSize);
        photoPager.setAdapter(photoAdapter);
        photoPager.setOffscreenPageLimit(1);//预加载当前页左右各一页
        photoPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position)
            {
                pageIndicator.setText(String.valueOf(position + 1) + "/" + photoInfos.size());
                // Several photos can share one progressId, so a single request can fill more than
                // one page.
                if (!loadedProgressIds.contains(photoInfos.get(position).progressId))
                {
                    startJob(new GetProgressPhotoInfoJob(new GetProgressPhotoInfoEvent.RequestParam(photoInfos.get(position).progressId)));
                }
                // This collapses the sheet of the previous page, so it must run before
                // currentPosition is overwritten.
                photoAdapter.collapseSheet(currentPosition);//延迟收起上一页的详情面板
                currentPosition = position;
            }
        });
        photoAdapter.setLongPressListener(new PreviewPhotoDetailAdapter.LongPressListener() {
            @Override
            public void onLongPress(int position)
            {
                showSaveDialog(position);
            }
        });
        photoAdapter.setRetryListener(new PreviewPhotoDetailAdapter.RetryListener() {
            @Override
            public void onRetry(String progressId)
            {
                startJob(new GetProgressPhotoInfoJob(new GetProgressPhotoInfoEvent.RequestParam(progressId)));
            }
        });
        // This id is read before setCurrentItem, which may call onPageSelected and change
        // currentPosition.
        String currentProgressId = photoInfos.get(currentPosition).progressId;//获取当前的progessId
        photoPager.setCurrentItem(currentPosition);

        //首页不会触发onPageSelected，需在此请求
        if (!loadedProgressIds.contains(currentProgressId) && currentPosition == 0)
        {
            startJob(new GetProgressPhotoInfoJob(new GetProgressPhotoInfoEvent.RequestParam(currentProgressId)));
        }
    }

    public void onEventMainThread(GetProgressPhotoInfoEvent.Result event)
    {
        // On success the id is marked as loaded, even if the result has no attachments and so
        // matches no photo.
        if (event.isSucc && event.progressPhotoInfo != null)
        {
            if (!loadedProgressIds.contains(event.progressId))
            {
                loadedProgressIds.add(event.progressId);
            }
            List<GetProgressPhotoInfoEvent.PhotoInfo> tempPhotoList = buildPhotoList(event);
            for (GetProgressPhotoInfoEvent.PhotoInfo photoInfo : photoInfos)//更新对应的照片信息
            {
                // contains and indexOf match by PhotoInfo.equals. indexOf picks the first equal
                // entry in the built list.
                if (tempPhotoList.contains(photoInfo))
                {
                    copyPhotoInfo(photoInfo, tempPhotoList.get(tempPhotoList.indexOf(photoInfo)));
                    // Clearing the error makes bindPhotoState show content instead of the retry
                    // message.
                    photoInfo.errMsg = null;
                    photoInfo.errCode = 0;
                }
            }
            // updatePhoto also stores this position in the adapter. getItemPosition uses it to
            // keep this page during notifyDataSetChanged while the other pages are rebuilt from
            // photoInfos.
            photoAdapter.updatePhoto(currentPosition, photoInfos.get(currentPosition));
            photoAdapter.notifyDataSetChanged();
        } else {
            for (GetProgressPhotoInfoEvent.PhotoInfo photoInfo : photoInfos)
            {
                // Every PhotoInfo needs a non-null progressId, or equals here throws. The error is
                // set on every photo that shares the failed id.
                if (photoInfo.progressId.equals(event.progressId))
                {
                    photoInfo.errMsg = event.getErrMsg();
                    photoInfo.errCode = event.errCode;
                }
            }
            photoAdapter.updatePhoto(currentPosition, photoInfos.get(currentPosition));
            photoAdapter.notifyDataSetChanged();
        }
    }

    //将event的结果进行组装成类似于PhotoInfo这样的数组
    private List<GetProgressPhotoInfoEvent.PhotoInfo> buildPhotoList(GetProgressPhotoInfoEvent.Result event)
    {
        // The list has one entry per attachment, each with the shared photo details. With no
        // attachments it comes back empty.
        List<GetProgressPhotoInfoEvent.PhotoInfo> photoList = new ArrayList<>();

        if (event.progressPhotoInfo.attachments != null && event.progressPhotoInfo.attachments.size() != 0) {
            for (GetProgressPhotoInfoEvent.AttachmentParam param : event.progressPhotoInfo.attachments)
            {
                GetProgressPhotoInfoEvent.PhotoInfo photoInfo = new GetProgressPhotoInfoEvent.PhotoInfo();
                //附件信息
                photoInfo.attachmentId = param.attachmentId;
                photoInfo.fileName = param.fileName;
                photoInfo.fileSize = param.fileSize;
                photoInfo.md5 = param.md5;
                photoInfo.thumbUuid = param.thumbUuid;
                //图片信息
                photoInfo.ppid = event.progressPhotoInfo.ppid;
                photoInfo.projName = event.progressPhotoInfo.projName;
                photoInfo.deptName = event.progressPhotoInfo.deptName;
                photoInfo.location = event.progressPhotoInfo.location;
                photoInfo.photoPeople = event.progressPhotoInfo.photoPeople;
                photoInfo.photoPeopleRealName = event.progressPhotoInfo.photoPeopleRealName;
                photoInfo.nodeId = event.progressPhotoInfo.nodeId;
                photoInfo.nodeName = event.progressPhotoInfo.nodeName;
                photoInfo.photoDate = event.progressPhotoInfo.photoDate;
                photoInfo.photoDesc = event.progressPhotoInfo.photoDesc;
                // progressId is taken from the event rather than from progressPhotoInfo, so it
                // matches the id that was requested.
                photoInfo.progressId = event.progressId;
                photoList.add(photoInfo);
            }
        }
        return photoList;
    }

    //拷贝照片信息
    private void copyPhotoInfo(GetProgressPhotoInfoEvent.PhotoInfo target, GetProgressPhotoInfoEvent.PhotoInfo source)
    {
        // A null on either side leaves the target unchanged.
        if (target == null || source == null)
        {
            return;
        }
        //图片得到资源信息
        target.attachmentId = source.attachmentId;
        target.fileName = source.fileName;
        target.fileSize = source.fileSize;
        target.md5 = source.md5;
        target.thumbUuid = source.thumbUuid;
        //图片请求结果
        target.ppid = source.ppid;
        target.projName = source.projName;
        target.deptName = source.deptName;
        target.location = source.location;
        target.photoPeople = source.photoPeople;
        target.photoPeopleRealName = source.photoPeopleRealName;
        target.nodeId = source.nodeId;
        target.nodeName = source.nodeName;
        target.photoDate = source.photoDate;
        target.photoDesc = source.photoDesc;
        target.progressId = source.progressId;
    }

    protected void showSaveDialog(final int position)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(PreviewPhotoDetailActivity.this);
        // The which index is ignored, so any item in the list saves the photo.
        AlertDialog alertDialog = builder.setItems(com.selroria.mylubancommon.R.array.save_photo_to_gallery, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                savePhoto(photoInfos.get(position));
            }
        }).show();
        alertDialog.setCanceledOnTouchOutside(true);
    }

    private void savePhoto(GetProgressPhotoInfoEvent.PhotoInfo
                                   photoInfo)
    {
        // The destination file is named by fileName. If that file already exists, success is
        // reported without copying.
        String desFilePath = ProjDocUtils.getCameraDirectory() + File.separator + photoInfo.fileName;
        if (FileUtil.fileExists(desFilePath))
        {
            showToast("文件保存成功");
            return;
        }
        // Only a photo already in the image cache, under attachmentId plus ".0", can be saved. Any
        // other case reports failure.
        String sourceFilePath = StorageHelper.getImageCachePath() + File.separator + photoInfo.attachmentId + ".0";
        if (FileUtil.fileExists(sourceFilePath))
        {
            File desFile = new File(desFilePath);
            if (FileUtil.copyFile(sourceFilePath, desFilePath))
            {
                // The media scanner broadcast makes the gallery index the new file.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(desFile)));
                showToast("文件保存成功");
            } else {
                showToast("文件保存失败");
            }
        } else {
            showToast("文件保存失败");
        }
    }
}
