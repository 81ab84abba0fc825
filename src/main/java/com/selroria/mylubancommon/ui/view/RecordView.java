/*
 * Manages one voice note for a form. It shows either an add prompt or a playback row. It records
 * new audio with AudioRecorder inside a RecordPanel and plays it with AudioPlayer. When the bound
 * entity has no local path, it downloads the file by fileUuid. A completed recording or a deletion
 * replaces recordEntity, calls refreshUi and notifies RecordEntityChangedListener. Download
 * results arrive through the DownloadListener callbacks, which are filtered by downloadTaskId and
 * handled on the main thread. The context must be an Activity, and an LbBaseActivity for the
 * download busy indicator. onDetachedFromWindow releases the recorder, the player and the wake
 * lock.
 */
package com.selroria.mylubancommon.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lbcommon.network.download.LbDownloadMgrProxy;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.DownloadManager;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.recorder.play.AudioPlayer;
import com.selroria.lubanmobile.recorder.play.PlayerStatus;
import com.selroria.lubanmobile.recorder.record.AudioRecorder;
import com.selroria.lubanmobile.recorder.record.RecordConfig;
import com.selroria.lubanmobile.recorder.entity.RecordEntity;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.path.StorageHelper;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class RecordView extends RelativeLayout implements FileDownloader.DownloadListener
{
    private Context context;
    private LinearLayout playRecordLayout;
    private ImageButton playButton;
    private TextView durationText;
    private ImageButton rerecordButton;
    private ImageButton deleteButton;
    private TextView addRecordText;
    private LinearLayout recordContainer;

    /**
     * Key of the remote file; used only when recordEntity has no filePath, to download the audio.
     */
    private String fileUuid;
    /**
     * Null means no recording, and refreshUi then shows the add prompt instead of the playback
     * row.
     */
    private RecordEntity recordEntity;
    private AudioRecorder recorder;
    private AudioPlayer player;
    private RecordPanel recordPanel;

    private PowerManager.WakeLock wakeLock;

    /**
     * Id returned by downloadByInfoWithTag; it picks this view's task out of all observer
     * callbacks and is the id cancelled from the busy indicator.
     */
    private String downloadTaskId;
    private RecordEntityChangedListener entityChangedListener;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors chain here, so initViews runs once per instance.
     */
    public RecordView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public void setOnRecordEntityChangedListener(
            RecordEntityChangedListener entityChangedListener)
    {
        this.entityChangedListener = entityChangedListener;
    }

    /**
     * refreshUi runs first so the visible row matches the new entity. Buttons hidden for a
     * read-only record are not shown again by a later call with modifiable true.
     */
    public void bindRecord(String fileUUid, RecordEntity entity, boolean modifiable)
    {
        this.recordEntity = entity;
        this.fileUuid = fileUUid;

        refreshUi();

        if (!modifiable) {
            rerecordButton.setVisibility(GONE);
            deleteButton.setVisibility(GONE);
        }
    }

    public void stopPlayback()
    {
        // Stops only an active playback; other player states are left as they are.
        if (player != null && player.getState() == PlayerStatus.State.PLAYING)  {
            player.stop();
        }
    }

    private void initViews()
    {
        // Inflated with this view as parent, so the layout's views become children here and
        // findViewById finds them.
        LayoutInflater.from(context).inflate(R.layout.include_record, this);
        playRecordLayout = (LinearLayout) findViewById(R.id.rlly_play_record);
        playButton = (ImageButton) findViewById(R.id.btn_start_play);
        durationText = (TextView) findViewById(R.id.tv_play_duration);
        rerecordButton = (ImageButton) findViewById(R.id.btn_rerecord);
        deleteButton = (ImageButton) findViewById(R.id.btn_del_record);
        addRecordText = (TextView) findViewById(R.id.tv_add_record);
        recordContainer = (LinearLayout) findViewById(R.id.lnly_record_container);

        //录音模块
        recorder = new AudioRecorder();
        player = new AudioPlayer();
        // The cast requires the context to be an Activity.
        recordPanel = new RecordPanel((Activity)context, recorder);
        PowerManager pManager  =(PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on while recording. It is acquired when recording starts and released
        // when recording completes or fails, or in onDetachedFromWindow, and only if held.
        wakeLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "app:My Lock");
        // Not reference counted, so one release frees the lock however many times onStarted
        // acquired it.
        wakeLock.setReferenceCounted(false);
        recorder.setRecordListener(new AudioRecorder.RecordListener() {
            @Override
            public void onStarted() {
                recordPanel.show();
                wakeLock.acquire();
            }

            @Override
            public void onRecording(int recordDuration) {
                // A 12-second recording shows the tip 12s.
                String tip = String.format(Locale.CHINA, "%ds", recordDuration);
                recordPanel.updateStatus(0, recordDuration);
                recordPanel.setTip(tip);
            }

            @Override
            public void onPaused() {
                recordPanel.updateStatus(1, -1);
            }

            @Override
            public void onCompleted(RecordEntity entity) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                // The new entity replaces any earlier one, which is how a rerecording swaps the
                // note; the listener receives the same entity.
                recordEntity = entity;
                refreshUi();

                recordPanel.dismiss();
                if(null != entityChangedListener)
                {
                    entityChangedListener.onRecordEntityChanged(entity);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Codes 1001 and 1002 also show the permission dialog; every error dismisses the
                // panel and frees the wake lock.
                if(errorCode == 1001 || errorCode == 1002)
                {
                    showPermissionDialog();
                }
                recordPanel.dismiss();
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });

        player.setPlayListener(new AudioPlayer.PlayListener() {
            @Override
            public void onStopped() {
                playButton.setImageResource(R.drawable.record_down_selector);

            }

            @Override
            public void onStarted(int duration) {
                // duration is in seconds, so 12 becomes 12000 ms for formatDuration. The play icon
                // is swapped for an animation, which must be an AnimationDrawable for the cast to
                // hold.
                durationText.setText(TimeUtil.formatDuration(duration * 1000));
                playButton.setImageResource(R.drawable.anim_record_play);
                AnimationDrawable animationDrawable = (AnimationDrawable) playButton.getDrawable();
                animationDrawable.start();
            }

            @Override
            public void onCompleted() {
                // Restores the idle icon and the entity's full duration; recordEntity.duration is
                // cast to Integer, so the entity must carry an Integer there.
                playButton.setImageResource(R.drawable.record_down_selector);
                durationText.setText(TimeUtil.formatDuration((Integer) recordEntity.duration * 1000L));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });

        //run on mainThread
        addRecordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording starts only after RECORD_AUDIO is granted. The player is stopped
                // first, and each recording gets a fresh random .mp3 name under the project docs
                // path. A denial shows the settings dialog.
                AndPermission.with(context).runtime().permission(android.Manifest.permission.RECORD_AUDIO).onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        player.stop();
                        String absolutePath = StorageHelper.getProjectDocsPath() + File.separator + UUID.randomUUID() + ".mp3";
                        recorder.startRecord(new RecordConfig(absolutePath, RecordConfig.AudioFormat.MP3), 60);
                    }
                }).onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        showPermissionDialog();
                    }
                }).start();
            }
        });

        recordContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that AppHelper.isRapidClick rejects are ignored. A tap while playing stops
                // playback. Otherwise it plays the local file; with no local path but a fileUuid,
                // it shows a cancellable busy indicator and starts the download. With no entity
                // nothing happens.
                if(!AppHelper.isRapidClick())
                {
                    if (player.getState() == PlayerStatus.State.PLAYING) {
                        player.stop();
                    } else {
                        if (null != recordEntity) {
                            if (!TextUtils.isEmpty(recordEntity.filePath)) {
                                player.play(recordEntity.filePath, (Integer) recordEntity.duration);
                            } else {
                                if (!TextUtils.isEmpty(fileUuid)) {
                                    ((LbBaseActivity) context).showBusyIndicator("录音下载中...",
                                            new DialogInterface.OnCancelListener()
                                            {
                                                @Override
                                                public void onCancel(DialogInterface dialog)
                                                {
                                                    // Cancelling removes this view as observer and
                                                    // cancels the task id that startDownload stores,
                                                    // which runs right after the indicator is shown.
                                                    LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(
                                                            RecordView.this);
                                                    LbDownloadMgrProxy.getFileDownloadJobMgr().cancel(
                                                            new String[]{downloadTaskId});
                                                }
                                            });

                                    startDownload();
                                }
                            }
                        }
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 播放时删除
                player.stop();

                // Deleting only clears the in-memory entity and notifies the listener with null.
                // It needs confirmation, and tapping outside closes the dialog without change.
                AlertDialog dialog = new AlertDialog.Builder(context).setTitle("提示")
                        .setMessage("删除后语音将无法找回，您真的要删除这条语音？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                recordEntity = null;
                                refreshUi();

                                if (null != entityChangedListener)
                                {
                                    entityChangedListener.onRecordEntityChanged(null);
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        }).show();
                dialog.setCanceledOnTouchOutside(true);
            }
        });

        rerecordButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //点击重录 即停止播放录音
                player.stop();
                if (player.getState() == PlayerStatus.State.PLAYING) {
                    player.stop();
                }

                // Confirming starts a new recording at once, with no permission request here. The
                // current entity stays until onCompleted replaces it, so a failed rerecording
                // keeps the old note.
                AlertDialog dialog = new AlertDialog.Builder(context).setTitle("提示")
                        .setMessage("仅支持一条语音，确定需要重新录制替换当前录音？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // 直接录制
                                String absolutePath =
                                        StorageHelper.getProjectDocsPath() + File.separator
                                                + UUID.randomUUID() + ".mp3";

                                recorder.startRecord(
                                        new RecordConfig(absolutePath, RecordConfig.AudioFormat.MP3),
                                        60);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        }).show();
                dialog.setCanceledOnTouchOutside(true);
            }
        });

        // Runs at setup while recordEntity is still null, so the add prompt shows until bindRecord
        // or a finished recording sets an entity.
        refreshUi();
    }

    private void refreshUi()
    {
        // Exactly one of the playback row and the add prompt is visible. The duration text
        // converts the entity's seconds to milliseconds, so 12 becomes 12000.
        if (null != recordEntity)
        {
            playRecordLayout.setVisibility(VISIBLE);
            addRecordText.setVisibility(GONE);
            durationText.setText(TimeUtil.formatDuration((Integer) recordEntity.duration * 1000L));
        }
        else
        {
            playRecordLayout.setVisibility(GONE);
            addRecordText.setVisibility(VISIBLE);
        }
    }

    private void showPermissionDialog()
    {
        //录音权限提示
        String message = String.format(
                "%sApp需要开启录音权限，请到系统设置中进行设置", "示例");

        // Built on the activity at the top of the app's activity stack rather than this view's
        // context; confirming opens the general system settings screen.
        AlertDialog dialog = new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity()).setTitle("提示").setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        AppContext.getActivityStack().getCurrentActivity().startActivity(intent);
                    }
                })
                .setNegativeButton("知道了", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).show();
        dialog.setCanceledOnTouchOutside(true);
    }

    private void startDownload()
    {
        // Does nothing without a fileUuid, so no observer is added and downloadTaskId keeps its
        // previous value.
        if (!TextUtils.isEmpty(fileUuid))
        {
            // The listener receives callbacks for every task, hence the taskId checks in onSuccess
            // and onFailed. It is removed when this task succeeds or fails, or when the busy
            // indicator is cancelled.
            LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(this);

            FileInfo fileInfo = new FileInfo();
            // The file is saved in the project file path as fileUuid plus .mp3, so repeated
            // downloads of one uuid target the same file.
            fileInfo.finalFileName = StorageHelper.getProjectFilePath() + File.separator
                    + fileUuid + ".mp3";
            FileKeyInfo fileKeyInfo = new FileKeyInfo();
            fileKeyInfo.fileUUID = fileUuid;

            fileInfo.fileKeyInfo = fileKeyInfo;

            // Options come from AppHelper with a size-limit check labelled for recording files.
            FileDownloader.DownloadOptions downloadOptions = AppHelper.buildSizeLimitParam("录音文件", false);

            downloadTaskId = DownloadManager.getInstance().downloadByInfoWithTag(
                    fileInfo,
                    new LbExceptionHandler(),
                    new LbDownloadAdapter(),
                    null,
                    downloadOptions);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Releases the recorder and player each time the view leaves the window; the wake lock is
        // freed only if it is still held.
        recorder.release();
        player.release();

        if (wakeLock.isHeld()){
            wakeLock.release();
        }
    }

    @Override
    public void onApplyDownloadSuccess(String taskId, FileMetaInfo fileMetaInfo)
    {

    }

    @Override
    public void onProgress(String taskId, int percentage)
    {

    }

    @Override
    public void onSuccess(String taskId, final FileInfo info)
    {
        // The manager reports every task to each observer, so only this view's task is handled,
        // and the work is posted to the main handler before touching views.
        if(taskId.equals(downloadTaskId))
        {
            AppContext.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(RecordView.this);
                    ((LbBaseActivity)context).dismissBusyIndicator();

                    // Storing the downloaded path means later taps play the local file without
                    // downloading again.
                    recordEntity.filePath = info.finalFileName;
                    player.play(recordEntity.filePath, (Integer) recordEntity.duration);
                }
            });
        }
    }

    @Override
    public void onFailed(String taskId, final String errorMsg)
    {
        // Same filtering as onSuccess. On failure the observer is removed, the indicator closed
        // and a toast shown. filePath stays empty, so the next tap starts the download again.
        if(taskId.equals(downloadTaskId))
        {
            AppContext.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    LbDownloadMgrProxy.getFileDownloadJobMgr().removeObserver(RecordView.this);
                    ((LbBaseActivity) context).dismissBusyIndicator();
                    Toast.makeText(context, "录音文件下载失败！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onCancel(String taskId)
    {

    }

    /**
     * Receives the new entity after a recording completes and null after a deletion.
     */
    public interface RecordEntityChangedListener {
        void onRecordEntityChanged(RecordEntity entity);
    }

}
