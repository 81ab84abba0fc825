/*
 * Drives the camera-monitor and web sign-in features against the test server, either by running
 * their jobs directly through SignedIn.run or by opening the real screens under Robolectric. Each
 * test starts from a signed-in session switched to enterprise 101 and stops it afterwards, so the
 * server data the assertions expect (project 5001, its two cameras, the web sign-in code) is there
 * at the start of every test. The screen tests go from list to detail to model by taking each
 * started intent and opening it. The stream test supplies the media, network and surface events
 * that Robolectric does not produce by itself.
 */
package com.selroria.bimview4phone.patrol;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.openNext;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.selroria.bimview4phone.R;

import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.bimview4phone.events.WebLoginEntity;
import com.selroria.bimview4phone.jobs.CapturePicUrlJob;
import com.selroria.bimview4phone.jobs.GetCameraMonitorHlsUrlJob;
import com.selroria.bimview4phone.jobs.GetCameraMonitorListJob;
import com.selroria.bimview4phone.jobs.WebLoginConfirmJob;
import com.selroria.bimview4phone.jobs.WebLoginJob;
import com.selroria.bimview4phone.ui.activity.CameraMonitorActivity;
import com.selroria.bimview4phone.ui.activity.CameraMonitorDetailActivity;
import com.selroria.bimview4phone.ui.activity.SGDGraphActivity;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseEvent;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseJob;
import com.selroria.libco.SignedIn;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.graph.GraphSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** Camera monitoring (list, snapshots, live stream, the model at a camera) and signing in on the web by scanning its code. */
@RunWith(RobolectricTestRunner.class)
public class CameraAndWebLoginTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
        // The enterprise switch has to succeed before any test runs, because the camera list,
        // model and sign-in code the tests ask for all belong to enterprise 101.
        assertTrue(run(new ChangeEnterpriseJob(101), ChangeEnterpriseEvent.class).isSucc);
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    @Test
    public void camerasSnapshotsAndStream() throws Exception {
        CameraMonitorEntity.MonitorListParam list = new CameraMonitorEntity.MonitorListParam();
        list.ppid = 5001;
        list.pageSize = 20;
        // Page size 20 is above the two cameras of project 5001, so one page holds the whole list,
        // and cameraUuidMap groups the same two cameras under the project id.
        CameraMonitorEntity.MonitorListResult all = run(new GetCameraMonitorListJob(list), CameraMonitorEntity.MonitorListResult.class);
        assertEquals(2, all.infoList.size());
        assertEquals(2, all.cameraUuidMap.get(5001).size());
        // The same parameter object is reused, so the search keeps ppid 5001 and page size 20 and
        // only adds the key; the result narrows from two cameras to one.
        list.searchKey = "塔吊";
        CameraMonitorEntity.MonitorListResult found = run(new GetCameraMonitorListJob(list), CameraMonitorEntity.MonitorListResult.class);
        assertEquals("cam-5001-01", found.infoList.get(0).cameraKey);
        assertEquals(1, found.infoList.size());

        CameraMonitorEntity.CapturePicUrlParam pics = new CameraMonitorEntity.CapturePicUrlParam();
        pics.ppid = 5001;
        pics.camerasKeys = new ArrayList<>(Collections.singletonList("cam-5001-01"));
        CameraMonitorEntity.CapturePicUrlResult urls = run(new CapturePicUrlJob(pics), CameraMonitorEntity.CapturePicUrlResult.class);
        // The snapshot job is asked about one camera key and answers with one URL entry for it.
        assertEquals("http://127.0.0.1/cam-5001-1.jpg", urls.urls.get(0).picUrl);

        CameraMonitorEntity.GetMonitorHlsUrlParam hls = new CameraMonitorEntity.GetMonitorHlsUrlParam();
        hls.ppid = 5001;
        hls.cameraKey = "cam-5001-01";
        assertEquals("http://127.0.0.1/live/cam-5001-1.m3u8", run(new GetCameraMonitorHlsUrlJob(hls), CameraMonitorEntity.GetMonitorHlsUrlResult.class).hlsUrl);
        // This second key gets no stream: the job reports failure and carries the server's offline
        // message instead of an hlsUrl.
        hls.cameraKey = "cam-5001-2";
        CameraMonitorEntity.GetMonitorHlsUrlResult offline = run(new GetCameraMonitorHlsUrlJob(hls), CameraMonitorEntity.GetMonitorHlsUrlResult.class);
        assertFalse(offline.isSucc);
        assertEquals("摄像头不在线", offline.getErrMsg());
    }

    @Test
    public void cameraDetailOpensTheModelAtItsMonitorPoint() throws Exception {
        ProjInfo proj = new ProjInfo();
        proj.ppid = 5001;
        // the project's cameras, 塔吊东侧摄像头 first
        RecyclerView cameras = (RecyclerView) open(CameraMonitorActivity.class, new Intent().putExtra("projInfo", proj)).findViewById(R.id.rv_camera_monitor_list);
        // Both conditions are needed: the adapter can hold its two items before the RecyclerView
        // has laid out any child, and getChildAt(0) would then be null.
        until(() -> ((c_2<?>) cameras.getAdapter()).g().size() == 2 && cameras.getChildCount() > 0);
        cameras.getChildAt(0).performClick();
        CameraMonitorDetailActivity detail = openNext(CameraMonitorDetailActivity.class);
        detail.findViewById(R.id.iv_open_model).performClick();
        // the project's model comes from the server, the camera's point is marked
        until(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent graph = shadowOf(detail).getNextStartedActivity();
        assertEquals(SGDGraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals("model-5001-lbg", graph.getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid"));
        // The camera's monitor points travel to the model screen as one serializable list, and the
        // first point is flagged for the zoom check.
        List<CameraMonitorEntity.MonitorPointInfo> points = (List<CameraMonitorEntity.MonitorPointInfo>) graph.getSerializableExtra("is_camera_monitor_pointinfolist");
        assertTrue(points.get(0).isZoomReverseCheck);
        assertEquals("1F", graph.getStringExtra("model_floor"));
        SGDGraphActivity model = open(SGDGraphActivity.class, graph);
        // The floor label is only checked once the surface reports the model file loaded, so that
        // the floor passed as model_floor has had time to be applied.
        until(((GraphSurfaceView) model.findViewById(R.id.gf_surfaceView))::isModelFileLoadFinished);
        assertEquals("当前选择：1F层", ((TextView) model.findViewById(R.id.tv_floor_current)).getText().toString());
    }

    @Test
    public void theStreamPlaysAgainWhenTheUserComesBackToTheCamera() throws Exception {
        // MediaInfo takes a duration of 5000 ms and a preparation delay of 0, so the shadow player
        // can prepare this HLS source at once instead of failing on an unknown source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/live/cam-5001-1.m3u8"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        // The listener is the test's only handle on the player the screen creates; if the screen
        // makes a new one, the reference moves to it.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(created));
        // The active network is set to a connected Wi-Fi network, so any connectivity check the
        // screen runs before playing passes.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ProjInfo proj = new ProjInfo();
        proj.ppid = 5001;
        // The detail screen is built with the camera key directly, skipping the list, and setup()
        // takes it through to resumed.
        ActivityController<CameraMonitorDetailActivity> screen = Robolectric.buildActivity(CameraMonitorDetailActivity.class,
                new Intent().putExtra("projInfo", proj).putExtra("cameraUuid", "cam-5001-01")).setup();
        // A Robolectric SurfaceView never creates a surface on its own, so the test calls every
        // registered callback itself to start playback.
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) screen.get().findViewById(R.id.sfv_monitor_detail)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) callback.surfaceCreated(surface);
        until(() -> player.get() != null && player.get().isPlaying());

        // away and back: the surface goes and comes again
        screen.pause().stop();
        // The surface is destroyed after stop, in the same order as when the user leaves the
        // screen on a device.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) callback.surfaceDestroyed(surface);
        screen.restart().start().resume();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) callback.surfaceCreated(surface);
        // This passes only if the screen starts playing again after the surface comes back,
        // whether it reuses the old player or creates a new one.
        until(() -> player.get().isPlaying());
        // The screen was built here with Robolectric directly, so the test itself takes it through
        // to destroy.
        screen.pause().stop().destroy();
    }

    @Test
    public void webSignInIsAuthorizedOnceWithThePassword() throws Exception {
        // Scanning the code hands back the same token, which is what the confirm step must send.
        WebLoginEntity.WebLoginResult scanned = run(new WebLoginJob("weblogin-demo-1"), WebLoginEntity.WebLoginResult.class);
        assertTrue(scanned.isSucc);
        assertEquals("weblogin-demo-1", scanned.token);

        // The wrong password is tried first, which shows that a failed confirmation does not use
        // up the token, since the right one still succeeds after it.
        assertFalse(run(new WebLoginConfirmJob(new WebLoginEntity.AuthorizeInfo("wrong", scanned.token)), WebLoginEntity.WebLoginConfirmResult.class).isSucc);
        assertTrue(run(new WebLoginConfirmJob(new WebLoginEntity.AuthorizeInfo("demo123", scanned.token)), WebLoginEntity.WebLoginConfirmResult.class).isSucc);
        // The server record for the token is checked directly, so the test proves the status was
        // stored and not just reported.
        assertEquals("authorized", server.store().find("bvWebLogins", "token", "weblogin-demo-1").get("status").getAsString());

        // the code is used up: a second scan is refused
        WebLoginEntity.WebLoginResult again = run(new WebLoginJob("weblogin-demo-1"), WebLoginEntity.WebLoginResult.class);
        // After authorization the same code scans as invalid, and the job returns the server's
        // refresh message.
        assertFalse(again.isSucc);
        assertEquals("二维码已失效，请刷新网页后重新扫描", again.getErrMsg());
    }
}
