/*
 * Exercises the patrol screens end to end against the test server: a point opened as if from a
 * scanned code, its task and record screens, deleting a record, a record's photos, the point's
 * model, and adding records both online and offline. Each test signs in, switches to enterprise
 * 101 and fetches the enterprise's marks before any screen opens. Helpers build the point screen,
 * force RecyclerView layout so rows can be clicked, and take a photo by writing a bitmap to the
 * path the photo view expects and handing the camera's result to the screen. Results are checked
 * on the screens and in the server's bvPatrolLogs store, often as a before-and-after count.
 */
package com.selroria.bimview4phone.patrol;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.openNext;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;
import com.google.gson.JsonObject;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.GetPatrolTaskListEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.events.PatrolLocationEntity;
import com.selroria.bimview4phone.jobs.GetEnterpriseMarksJob;
import com.selroria.bimview4phone.ui.activity.AddPatrolActivity;
import com.selroria.bimview4phone.ui.activity.OfflineTaskActivity;
import com.selroria.bimview4phone.ui.activity.PatrolDetailActivity;
import com.selroria.bimview4phone.ui.activity.PatrolHistoryAdapter;
import com.selroria.bimview4phone.ui.activity.PatrolLogActivity;
import com.selroria.bimview4phone.ui.activity.PatrolSelectLocationActivity;
import com.selroria.bimview4phone.ui.activity.PatrolTaskDetailActivity;
import com.selroria.bimview4phone.ui.activity.SGDGraphActivity;
import com.selroria.bimview4phone.ui.adapter.LocationListAdapter;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseEvent;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseJob;
import com.selroria.libco.SignedIn;
import com.selroria.mylubancommon.graph.GraphSurfaceView;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The patrol screens: a point with its tasks and records, a task, a record; adding a record (with a picked place) online and offline. */
@RunWith(RobolectricTestRunner.class)
public class PatrolScreensTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
        assertTrue(run(new ChangeEnterpriseJob(101), ChangeEnterpriseEvent.class).isSucc);
        // The marks are fetched once here, so the record rows of every test can show mark names
        // such as the one checked on the add and log screens.
        assertTrue(run(new GetEnterpriseMarksJob(null), PatrolEntity.GetEnterpriseMarksResult.class).isSucc);
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    /** The point screen as a scanned point code opens it (PatrolDetailActivity.start with the proxy id). */
    private static PatrolDetailActivity point() throws Exception {
        // Only the proxy id is set on the point; the screen loads everything else from the server.
        GetPatrolTaskListEvent.RsPointVO vo = new GetPatrolTaskListEvent.RsPointVO();
        vo.proxyId = "pp-5001-1";
        Intent intent = new Intent().putExtra("PatrolDetailActivity.rsPoint", vo).putExtra("PatrolDetailActivity.today", true)
                .putExtra("PatrolDetailActivity.dateMillis", System.currentTimeMillis());
        PatrolDetailActivity screen = open(PatrolDetailActivity.class, intent);
        RecyclerView tasks = (RecyclerView) screen.findViewById(R.id.rv_tasklist);
        // Waiting for both tasks lets callers click row 0 right away, without waiting again.
        until(() -> tasks.getAdapter().getItemCount() == 2);
        return screen;
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView creates view holders only once it has been measured and laid out; 1080
        // wide and at most 4000 high is room for every row the tests use, so
        // findViewHolderForAdapterPosition finds a row instead of returning null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pointTaskAndRecordScreensAndTheAuthorDeletesARecord() throws Exception {
        PatrolDetailActivity point = point();
        RecyclerView logs = (RecyclerView) point.findViewById(R.id.rv_loglist);
        // The point lists two records, and the assertions wait for them because they come from a
        // separate server call.
        until(() -> ((PatrolHistoryAdapter) logs.getAdapter()).g().size() == 2);
        assertEquals("一号楼土建", text(point, R.id.tv_patrol_project));

        row((RecyclerView) point.findViewById(R.id.rv_tasklist), 0).performClick();
        // openNext takes the intent the row click started and opens it as a real screen.
        PatrolTaskDetailActivity task = openNext(PatrolTaskDetailActivity.class);
        RecyclerView taskLogs = (RecyclerView) task.findViewById(R.id.rv_patrol_task);
        // the task's header and the one record of its mark
        until(() -> ((PatrolHistoryAdapter) taskLogs.getAdapter()).g().size() == 1);
        // Row 0 of the task screen is its header and the records follow, so the task's one record
        // is at position 1.
        View header = row(taskLogs, 0);
        assertEquals("1天1次", ((TextView) header.findViewById(R.id.tv_patrol_frequency)).getText().toString());
        assertEquals("塔吊日检", ((TextView) header.findViewById(R.id.tv_patrol_taskname)).getText().toString());
        assertEquals("演示用户", ((TextView) header.findViewById(R.id.tv_patrol_person)).getText().toString());

        row(taskLogs, 1).performClick();
        PatrolLogActivity log = openNext(PatrolLogActivity.class);
        // The wait ends on the mark name because the record loads after the screen opens; the
        // other fields are filled in at the same time.
        until(() -> text(log, R.id.tv_patrol_info_mark).equals("安全检查"));
        assertEquals("演示用户", text(log, R.id.tv_patrol_person));
        assertEquals("正常", text(log, R.id.tv_patrol_info_state));
        assertEquals("附着螺栓紧固", text(log, R.id.et_patrol_info_detail));

        log.findViewById(R.id.ib_right2).performClick();
        // Confirming the dialog's positive button sends the delete; the screen finishes only when
        // the server has answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(log::isFinishing);
        // The record is gone from the server store, and the shared app state flags the patrol list
        // for a reload.
        assertNull(server.store().find("bvPatrolLogs", "id", "rslog-1"));
        assertTrue(AppState.getInstance().needRefreshPatrolList);
    }

    @Test
    public void aRecordsPhotoShowsOnceAfterTheRecordIsRefreshed() throws Exception {
        JsonObject photo = new JsonObject();
        photo.addProperty("uuid", "photo-rslog-1");
        photo.addProperty("name", "塔吊附着.jpg");
        photo.addProperty("size", 2048);
        // The photo is added to the stored record before the screen opens, so the first load
        // already has one attachment.
        server.store().find("bvPatrolLogs", "id", "rslog-1").getAsJsonArray("rsLogAttachmentList").add(photo);
        // enterType 1 with a log id opens an existing record by id, as opposed to the add screen's
        // arguments.
        PatrolLogActivity log = open(PatrolLogActivity.class, new Intent().putExtra("PatrolLogActivity.enterType", 1)
                .putExtra("PatrolLogActivity.logId", "rslog-1"));
        LBPhotoView photos = (LBPhotoView) log.findViewById(R.id.lbpv_patrol_log_look);
        until(() -> photos.getAttachment().size() == 1);

        // pulled down again
        MaterialRefreshLayout refresh = (MaterialRefreshLayout) log.findViewById(R.id.mrl_list);
        refresh.autoRefresh();
        // autoRefresh posts its work to the main looper, so the looper is idled before waiting for
        // the refresh to end.
        ShadowLooper.idleMainLooper();
        until(() -> !refresh.isRefreshing());
        // Still one photo after the refresh shows that reloading replaces the attachment list
        // instead of adding to it.
        assertEquals(1, photos.getAttachment().size());
    }

    @Test
    public void thePointsModelOpensAtItsFloor() throws Exception {
        // The point screen's locate row starts the model screen only after a server lookup, hence
        // the wait below.
        point().findViewById(R.id.rlyt_locate_graph).performClick(); // 反查模型
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        SGDGraphActivity model = openNext(SGDGraphActivity.class);
        until(((GraphSurfaceView) model.findViewById(R.id.gf_surfaceView))::isModelFileLoadFinished);
        assertEquals("当前选择：1F层", text(model, R.id.tv_floor_current));
    }

    /**
     * Takes a photo for the row: its photo header, "拍照", then the camera's answer (handed to the screen
     * directly: the permission library's asynchronous check is not part of what is tested here).
     */
    private static void takePhoto(Activity screen, RecyclerView rows, int position) throws Exception {
        // The photo view is itself a RecyclerView, so row() lays it out too, and its first row's
        // first child is the header that opens the chooser.
        LBPhotoView photos = (LBPhotoView) row(rows, position).findViewById(R.id.lbpv_patrol);
        ((ViewGroup) row(photos, 0)).getChildAt(0).performClick();
        // Item 0 of the chooser dialog is the camera entry, which sets currentPhotoPath and starts
        // the camera.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // The bitmap is filled with one colour and written as PNG to the path the view chose, just
        // as the camera app would leave its file.
        shot.eraseColor(0xff808000);
        try (FileOutputStream out = new FileOutputStream(photos.currentPhotoPath)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // onActivityResult is protected, so it is called through reflection with request code 1,
        // RESULT_OK and no data; the view reads the photo from its own path, so no intent is
        // needed.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onActivityResult", ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        assertEquals(1, photos.getAttachment().size());
    }

    private static int logCount() {
        // Counts every record in the server's bvPatrolLogs store; the tests compare counts before
        // and after a submit to show exactly one record was added.
        return server.store().list("bvPatrolLogs").size();
    }

    @Test
    public void aTaskRecordWithAPhotoIsAddedFromThePoint() throws Exception {
        PatrolDetailActivity point = point();
        // The add button on task row 0 opens the add screen for that task directly from the point.
        row((RecyclerView) point.findViewById(R.id.rv_tasklist), 0).findViewById(R.id.tv_add_patrol_record).performClick();
        AddPatrolActivity add = openNext(AddPatrolActivity.class);
        RecyclerView rows = (RecyclerView) add.findViewById(R.id.patrol_info_lv);
        // the header and the task's one mark; the place comes from the located position
        until(() -> !text(add, R.id.tv_locationName).equals("获取地理位置"));
        // Two rows: the header with place and time, then the task's one mark.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("安全检查", ((TextView) row(rows, 1).findViewById(R.id.tv_patrol_info_mark)).getText().toString());

        // another place is picked from the nearby ones
        row(rows, 0).findViewById(R.id.llyt_location).performClick();
        // The place picker is started for a result, so its intent is taken from the screen's
        // started-for-result queue and opened by hand.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        PatrolSelectLocationActivity places = open(PatrolSelectLocationActivity.class, pick);
        RecyclerView nearby = (RecyclerView) places.findViewById(R.id.recyclerview);
        // More than one nearby place is needed so that row 1, a place other than the first, can be
        // picked.
        until(() -> ((LocationListAdapter) nearby.getAdapter()).g().size() > 1);
        row(nearby, 1).performClick();
        places.findViewById(R.id.tv_sure).performClick();
        PatrolLocationEntity.LocationInfo place = (PatrolLocationEntity.LocationInfo) shadowOf(places).getResultIntent().getSerializableExtra("result.locationInfo");
        // The picker's result is handed back to the add screen, which shows the picked place name
        // in place of the located one.
        shadowOf(add).receiveResult(pick, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertEquals(place.locationName, text(add, R.id.tv_locationName));

        takePhoto(add, rows, 1);
        ((EditText) row(rows, 1).findViewById(R.id.et_patrol_info_detail)).setText("基础无积水");
        int before = logCount();
        add.findViewById(R.id.btn_submit).performClick();
        until(add::isFinishing);
        // The new record is found by its unique remark and checked for the point's proxy id, the
        // one photo, and the picked place's name and latitude.
        assertEquals(before + 1, logCount());
        JsonObject saved = server.store().find("bvPatrolLogs", "rsLogRemark", "基础无积水");
        assertEquals("pp-5001-1", saved.get("proxyId").getAsString());
        assertEquals(1, saved.getAsJsonArray("rsLogAttachmentList").size());
        assertTrue(saved.get("address").getAsString().contains(place.locationName));
        assertEquals(place.latitude, saved.get("latitude").getAsDouble(), 1e-6);
    }

    @Test
    public void anOfflineRecordIsSavedEditedThenUploadedFromTheOfflineTasks() throws Exception {
        // as the scanner starts it for a point code it could not look up
        AddPatrolEvent.Arg arg = new AddPatrolEvent.Arg();
        arg.proxyId = "qs-pp-5001-1";
        arg.patrolName = "离线巡检qs-pp-5001-1";
        arg.patrolDes = "";
        arg.origin = 0;
        // enterType 2 is the offline entry: the submit button saves the record on the device and
        // sends nothing to the server.
        Intent intent = new Intent().putExtra("AddPatrolActivity.addPatrolArg", arg).putExtra("AddPatrolActivity.enterType", 2);
        AddPatrolActivity add = open(AddPatrolActivity.class, intent);
        RecyclerView rows = (RecyclerView) add.findViewById(R.id.patrol_info_lv);
        until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        takePhoto(add, rows, 1);
        ((EditText) row(rows, 1).findViewById(R.id.et_patrol_info_detail)).setText("离线记录");
        assertEquals("保存离线任务", text(add, R.id.btn_submit));
        add.findViewById(R.id.btn_submit).performClick();
        // No wait is needed: saving offline finishes the screen at once.
        assertTrue(add.isFinishing());

        // editing the task looks its point up and reopens the record; saving it replaces the task
        OfflineTaskActivity waiting = open(OfflineTaskActivity.class, new Intent());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue; // the camera's, done with
        // Clicking the one waiting task looks its point up and reopens the saved record in the add
        // screen for editing.
        row((RecyclerView) waiting.findViewById(R.id.rv_offline_task), 0).performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AddPatrolActivity edit = openNext(AddPatrolActivity.class);
        assertEquals("编辑巡检记录", text(edit, R.id.tv_title));
        EditText remark = (EditText) row((RecyclerView) edit.findViewById(R.id.patrol_info_lv), 1).findViewById(R.id.et_patrol_info_detail);
        // The remark typed before saving is restored, which shows the offline task kept its rows.
        assertEquals("离线记录", remark.getText().toString());
        remark.setText("离线记录已复查");
        edit.findViewById(R.id.btn_submit).performClick();
        // Saving the edit opens the offline task list again, and its title shows one waiting task,
        // so the edit replaced the task instead of adding a second one.
        OfflineTaskActivity tasks = openNext(OfflineTaskActivity.class);
        assertEquals("离线任务（1）", text(tasks, R.id.tv_title));
        int before = logCount();
        tasks.findViewById(R.id.btn_offline_task_upload).performClick();
        // The count drops out of the title once the upload has emptied the list.
        until(() -> text(tasks, R.id.tv_title).equals("离线任务"));
        assertEquals(before + 1, logCount());
        JsonObject saved = server.store().find("bvPatrolLogs", "rsLogRemark", "离线记录已复查");
        // The uploaded record carries the point's looked-up proxy id instead of the scanned one,
        // keeps origin 0, and holds the one photo.
        assertEquals("pp-5001-1", saved.get("proxyId").getAsString());
        assertEquals(0, saved.get("origin").getAsInt());
        assertEquals(1, saved.getAsJsonArray("rsLogAttachmentList").size());
        // the located position (the stand-in's default fix) travels with the record
        assertEquals(31.2304, saved.get("latitude").getAsDouble(), 1e-6);
        assertEquals(121.4737, saved.get("longitude").getAsDouble(), 1e-6);
    }
}
