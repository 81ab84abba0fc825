/*
 * Plays one camera's live HLS stream in a SurfaceView and lets the user open the model view at
 * that camera's monitor points. When the surface is created, a new MediaPlayer is made, and then
 * either a background job fetches the stream address (the result comes back through
 * onEventMainThread) or the hlsUrl already known is reused. playWithNetworkCheck then shows a
 * mobile-data prompt or calls startPlayMonitor directly. A ConnectivityReceiver, registered from
 * onStart to onStop, sends network changes to onNetworkChanged, which restarts playback, prompts
 * again, or stops and shows the retry hint. The hint views and the busy indicator follow each
 * playback attempt, and the retry button fetches again or replays depending on whether hlsUrl is
 * known.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.logaspectj.MonitorTracker;
import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.bimview4phone.jobs.CameraMonitorReverseJob;
import com.selroria.bimview4phone.jobs.GetCameraMonitorHlsUrlJob;
import com.selroria.bimview4phone.ui.view.MonitorDetailTopbar;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class CameraMonitorDetailActivity extends MyLubanBaseActivity {

    // Join point description of collectAddLog, used by the operation log aspect
    private static JoinPoint.StaticPart collectAddLogPart;

    private static final String TAG;

    static {
        // Runs once when the class loads, so collectAddLogPart is set before any instance can call
        // collectAddLog.
        initJoinPoints();
        TAG = CameraMonitorDetailActivity.class.getSimpleName();
    }

    /**
     * Builds the static join point handed to MonitorTracker on every collectAddLog call; the
     * signature describes collectAddLog taking one String parameter named function and returning
     * void.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("CameraMonitorDetailActivity.java", CameraMonitorDetailActivity.class);
        collectAddLogPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectAddLog", "com.selroria.bimview4phone.ui.activity.CameraMonitorDetailActivity",
                "java.lang.String", "function", "", "void"), 454);
    }

    private MonitorDetailTopbar topbar;

    private SurfaceView surfaceView;
    private TextView openModelView;


    /**
     * Read from the launch intent and sent in both the stream-address request and the
     * reverse-lookup request.
     */
    private String cameraUuid;
    /**
     * An empty floor hides the open-model button, so the reverse lookup can only be started when a
     * floor was passed in.
     */
    private String floor;
    private ProjInfo projInfo;
    /**
     * Stays null until a successful address result with non-empty text arrives; the retry button
     * and the surface callback both branch on whether it is empty.
     */
    private String hlsUrl;

    /**
     * Measured surface size, captured by the delayed runnable in setupSurface; adjustVideoLayout
     * uses these two values as the box the video must fit in.
     */
    private int viewWidth;
    private int viewHeight;

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    /**
     * True from surfaceCreated until surfaceDestroyed, or until onStop releases a playing player;
     * it stops a repeated surfaceCreated from setting up twice and gates the connectivity
     * receiver.
     */
    private boolean surfaceReady;

    private ConnectivityReceiver connectivityReceiver;

    /**
     * Kept so that a second prompt is not stacked over a visible one and so that a switch to Wi-Fi
     * can dismiss it.
     */
    private AlertDialog wifiDialog;

    private LinearLayout hintLayout;
    private TextView hintText;
    private TextView retryButton;

    /**
     * ProjInfo goes in as a Serializable extra because initView reads it back with
     * getSerializableExtra.
     */
    public static void start(Activity activity, String cameraUuid, String cameraName, String floor, ProjInfo projInfo) {
        Intent intent = new Intent(activity, CameraMonitorDetailActivity.class);
        intent.putExtra("cameraUuid", cameraUuid);
        intent.putExtra("cameraName", cameraName);
        intent.putExtra("floor", floor);
        intent.putExtra("projInfo", projInfo);
        activity.startActivity(intent);
    }

    /**
     * Refits the surface to the video on every rotation; landscape also hides the open-model
     * button and logs a video-monitor operation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustVideoLayout();
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            openModelView.setVisibility(View.GONE);
            collectAddLog(ProjectLogService.OperationType.VIDEO_MONITOR.getLabel());
        } else {
            openModelView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_camera_monitor_detail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Opts into the event bus; the onEventMainThread methods below handle the results of the jobs
     * this screen starts.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        topbar = (MonitorDetailTopbar) findViewById(R.id.topbar);
        surfaceView = (SurfaceView) findViewById(R.id.sfv_monitor_detail);
        openModelView = (TextView) findViewById(R.id.iv_open_model);
        hintText = (TextView) findViewById(R.id.tv_hint_info);
        retryButton = (TextView) findViewById(R.id.bt_retry);
        hintLayout = (LinearLayout) findViewById(R.id.ll_hint_info);
    }

    @Override
    protected void initView() {
        // Each extra is read only if present, so a missing one leaves its field null and the
        // topbar title unchanged.
        final Intent intent = getIntent();
        if( null != intent ) {
            if( intent.hasExtra("projInfo") ) {
                projInfo = (ProjInfo) intent.getSerializableExtra("projInfo");
            }
            if( intent.hasExtra("cameraName") ) {
                String name = intent.getStringExtra("cameraName");
                topbar.setTitle(name);
            }
            if( intent.hasExtra("cameraUuid") ) {
                cameraUuid = intent.getStringExtra("cameraUuid");
            }
            if( intent.hasExtra("floor") ) {
                floor = intent.getStringExtra("floor");
            }
        }


        if( TextUtils.isEmpty(floor) ) {
            openModelView.setVisibility(View.GONE);
        } else {
            openModelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestReverseMonitor();
                    collectAddLog(ProjectLogService.OperationType.CHECKMODEL_MONITOR.getLabel());
                }
            });
        }

        topbar.setOnBtnListener(new MonitorDetailTopbar.OnBackListener() {
            @Override
            public void onBackClick() {
                finish();
            }
        });

        setupSurface();

        // With no address yet, the retry button fetches it again; with a known address it replays
        // at once on the current holder, without the mobile-data prompt.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(hlsUrl)) {
                    hideHint();
                    requestHlsUrl();
                } else {
                    startPlayMonitor(surfaceView.getHolder(), hlsUrl);
                }
            }
        });

    }

    /**
     * Called from initView and again from onRestart, and each call adds another callback to the
     * same holder. The 10 ms delay lets layout run before the view is measured.
     */
    private void setupSurface() {
        surfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewWidth = surfaceView.getMeasuredWidth();
                viewHeight = surfaceView.getMeasuredHeight();
            }
        }, 10);
        SurfaceHolder holder = surfaceView.getHolder();
        if (holder != null) {
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Logger.log(TAG, "surfaceCreate.");
                    // Only the first callback for a given surface creation does the setup, because
                    // it sets surfaceReady before any other callback checks it.
                    if (!surfaceReady) {
                        surfaceReady = true;
                        surfaceHolder = holder;
                        // onStop releases the player only while it is playing, so an old instance
                        // can still exist here and is released before it is replaced.
                        if (null != mediaPlayer) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = new MediaPlayer();
                        Logger.log(TAG, "hlsUrl:" + hlsUrl);
                        // When an address is already known (the user came back to the screen),
                        // playback starts again on the new surface without fetching it again.
                        if (TextUtils.isEmpty(hlsUrl)) {
                            requestHlsUrl();
                        } else {
                            playWithNetworkCheck();
                        }
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Logger.log(TAG, "surfaceDestroyed");
                    // The player is stopped and reset only if it is playing; the object itself is
                    // kept and is released on the next surfaceCreated.
                    surfaceReady = false;
                    if(null != mediaPlayer && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                }
            });
        }
    }

    /**
     * Shows at most one prompt at a time, and it cannot be dismissed except through its buttons.
     * Cancel closes the screen. Continue plays hlsUrl as it stands when the button is clicked,
     * using the holder passed in.
     */
    private void showNonWifiDialog(final SurfaceHolder surfaceHolder) {
        if (null == wifiDialog || !wifiDialog.isShowing()) {
            wifiDialog = new AlertDialog.Builder(this).setMessage("当前非Wifi网络，继续观看会消耗手机流量")
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CameraMonitorDetailActivity.this.finish();
                        }
                    })
                    .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startPlayMonitor(surfaceHolder, hlsUrl);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * showLoading runs first, so every path out must end in hideHint (prepared) or showNoNetwork
     * (error). An exception from setDataSource or prepareAsync is printed and shows the retry
     * hint.
     */
    private void startPlayMonitor(SurfaceHolder surfaceHolder, String hlsUrl) {
        Logger.log(TAG, "startPlayMonitor");
        showLoading();
        try {
            // The same player is reused across retries and network changes, so it is reset to the
            // idle state before setDisplay and setDataSource.
            mediaPlayer.reset();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int i, int i1) {
                    Logger.log(TAG, "on error i:" + i + "i1:" + i1);
                    // Shows the retry hint 200 ms after the error; returning false means the error
                    // is not marked as handled by this listener.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showNoNetwork();
                        }
                    }, 200);
                    return false;
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    adjustVideoLayout();
                }
            });
            // Playback starts only after asynchronous preparation finishes, and the hint and busy
            // indicator are cleared at the same moment.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    hideHint();
                    Logger.log(TAG, "onPrepared");
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setDataSource(hlsUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            showNoNetwork();
        }
    }

    /**
     * Picks the larger ratio of video side to view side, so the video fits inside the box at its
     * own aspect ratio. Example in portrait: view 1080x600 and video 1920x1080 give scale
     * max(1.778, 1.8) = 1.8, so the size is ceil(1066.7) x ceil(600) = 1067 x 600. In landscape
     * the two measured sides are swapped before the comparison.
     */
    public void adjustVideoLayout() {
        if (null == mediaPlayer) {
            return;
        }
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        float scale;
        if( getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ) {
            scale = Math.max((float)videoWidth / (float)viewWidth, (float)videoHeight / (float)viewHeight);
        } else {
            scale = Math.max((float)videoWidth / (float)viewHeight, (float)videoHeight / (float)viewWidth);
        }
        int adjustWidth = (int) Math.ceil((float)videoWidth / scale);
        int adjustHeight = (int) Math.ceil((float)videoHeight / scale);
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(adjustWidth, adjustHeight);
        surfaceView.setLayoutParams(params);
    }

    /**
     * Sends the camera key and the project's ppid in a job run under the busy indicator; the
     * result arrives in the GetMonitorHlsUrlResult handler below.
     */
    private void requestHlsUrl() {
        CameraMonitorEntity.GetMonitorHlsUrlParam param = new CameraMonitorEntity.GetMonitorHlsUrlParam();
        param.cameraKey = cameraUuid;
        param.ppid = projInfo.ppid;
        startJobWithBusyIndicator(new GetCameraMonitorHlsUrlJob(param), "正在加载中...");
    }

    /**
     * A successful result with an empty address changes nothing. A failure shows the retry hint,
     * and because hlsUrl stays empty, retry then fetches again.
     */
    public void onEventMainThread(CameraMonitorEntity.GetMonitorHlsUrlResult result) {
        if (result.isSucc) {
            if (!TextUtils.isEmpty(result.hlsUrl)) {
                hlsUrl = result.hlsUrl;
                playWithNetworkCheck();
            }
        } else {
            showNoNetwork();
        }
    }

    /**
     * Uses the holder saved in surfaceCreated; on mobile data, playback waits for the user's
     * choice in the prompt.
     */
    private void playWithNetworkCheck() {
        if (BvPhoneTool.isMobileNetworkActive(this)) {
            showNonWifiDialog(surfaceHolder);
        } else {
            startPlayMonitor(surfaceHolder, hlsUrl);
        }
    }


    /**
     * Adds the surface callback again when the activity comes back from being stopped, so a new
     * player is built once the surface is recreated.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        setupSurface();
    }

    /**
     * The receiver is created once and registered on every start. Because CONNECTIVITY_ACTION is a
     * sticky broadcast, registering it can make onReceive run at once with the current state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(TAG, "onStart");
        if(null == connectivityReceiver) {
            connectivityReceiver = new ConnectivityReceiver(this);
        }
        connectivityReceiver.register();
    }

    @Override
    protected void onStop() {
        // Clearing surfaceReady here lets the next surfaceCreated build a fresh player. The
        // unregister call pairs with the register call in onStart.
        super.onStop();
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.release();
            mediaPlayer = null;
            surfaceReady = false;
        }
        connectivityReceiver.unregister();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        if( null != mediaPlayer ) {
            mediaPlayer.release();
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer = null;
        }
    }

    /**
     * Does nothing when no project came with the intent; otherwise it runs the reverse lookup
     * under the busy indicator.
     */
    private void requestReverseMonitor() {
        if(null != projInfo) {
            CameraMonitorEntity.CameraMonitorReverseParam param = new CameraMonitorEntity.CameraMonitorReverseParam();
            param.projInfo = projInfo;
            param.cameraUuid = cameraUuid;
            startJobWithBusyIndicator(new CameraMonitorReverseJob(param), "正在加载中...");
        }
    }

    /**
     * Opens the model view only when the result is successful and the point list is non-empty. It
     * passes this screen's projInfo, or the result's projInfo when this screen's modelUuid is
     * null. On failure a toast shows, unless the error was already handled, with the job's message
     * or a fallback text.
     */
    public void onEventMainThread(CameraMonitorEntity.CameraMonitorReverseResult param) {
        dismissBusyIndicator();
        if( param.isSucc ) {
            List<CameraMonitorEntity.MonitorPointInfo> monitorPointInfos = param.monitorPointInfoList;
            if( null != monitorPointInfos && !monitorPointInfos.isEmpty() ) {
                SGDGraphActivity.launchFromCameraMonitor(this, projInfo.modelUuid == null ? param.projInfo : projInfo, floor, monitorPointInfos);
            }
        } else {
            if( !param.isExceptionHandled ) {
                showToast(TextUtils.isEmpty(param.errMsg) ? "网络错误" : param.errMsg);
            }
        }
    }

    @Override
    protected boolean isFixedOrientationVertical() {
        return false;
    }

    /**
     * Holds the activity through a WeakReference so that a registered receiver does not keep the
     * activity alive on its own.
     */
    static class ConnectivityReceiver extends BroadcastReceiver {

        WeakReference<CameraMonitorDetailActivity> activityRef;

        ConnectivityReceiver(CameraMonitorDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            activityRef.get().registerReceiver(this, intentFilter);
        }

        void unregister() {
            activityRef.get().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores other actions and a cleared reference. It forwards changes only while the
            // surface is ready, so changes before the surface exists or after it is destroyed are
            // dropped. A null active network is forwarded and treated as disconnected.
            final CameraMonitorDetailActivity activity = activityRef.get();

            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && null != activity) {
                ConnectivityManager systemService = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null != systemService) {
                    NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();
                    if (activity.surfaceReady) {
                        activity.onNetworkChanged(activeNetworkInfo);
                    }
                }
            }
        }
    }

    /**
     * Wi-Fi, WiMAX and Ethernet dismiss any prompt and restart playback if an address is known.
     * The listed 2G, 3G and 4G mobile subtypes show the prompt if an address is known. Other
     * mobile subtypes and other connected types do nothing. A missing or disconnected network
     * stops a playing stream and shows the retry hint.
     */
    public void onNetworkChanged(NetworkInfo networkInfo) {
        if( null != networkInfo &&  networkInfo.isConnectedOrConnecting()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET: {
                    Logger.log(TAG, "current network  is WIFI");
                    if( null != wifiDialog && wifiDialog.isShowing() ) {
                        wifiDialog.dismiss();
                    }
                    if( !TextUtils.isEmpty(hlsUrl)) {
                        startPlayMonitor(surfaceView.getHolder(), hlsUrl);
                    }
                    break;
                }
                case ConnectivityManager.TYPE_MOBILE: {
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B: {
                            Logger.log(TAG, "current network is 3G");
                            if(!TextUtils.isEmpty(hlsUrl)) {
                                showNonWifiDialog(surfaceView.getHolder());
                            }
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP: {
                            Logger.log(TAG, "current network is 4G");
                            if(!TextUtils.isEmpty(hlsUrl) ) {
                                showNonWifiDialog(surfaceView.getHolder());
                            }
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE: {
                            Logger.log(TAG, "current network is 2G");
                            if(!TextUtils.isEmpty(hlsUrl) ) {
                                showNonWifiDialog(surfaceView.getHolder());
                            }
                        }
                    }
                }
            }

        } else {
            if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            showNoNetwork();
        }
    }

    /**
     * Builds a join point for this call, with this activity as both this and target and function
     * as its argument, and passes it to MonitorTracker together with the label.
     */
    private void collectAddLog(String function) {
        JoinPoint joinPoint = Factory.makeJP(collectAddLogPart, this, this, function);
        MonitorTracker.getInstance().logCollectAdd(joinPoint, function);
    }

    /**
     * Does nothing if any hint view is missing. The net effect is a visible hint layout with both
     * the text and the retry button hidden, under a busy indicator whose cancel listener does
     * nothing.
     */
    private void showLoading() {
        if( null == hintLayout || null == hintText || null == retryButton ) {
            return;
        }
        hintLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        showBusyIndicator("正在加载中...", new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    /**
     * Dismisses the busy indicator before the null check, so the indicator clears even when the
     * hint views are missing.
     */
    private void showNoNetwork() {
        dismissBusyIndicator();
        if( null == hintLayout || null == hintText || null == retryButton ) {
            return;
        }
        hintLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(getString(R.string.no_network_connection));
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole hint area and the busy indicator; it is called once the player is prepared
     * and before a fresh address fetch on retry.
     */
    private void hideHint() {
        if( null == hintLayout || null == hintText || null == retryButton ) {
            return;
        }
        hintLayout.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        dismissBusyIndicator();
    }
}
