/*
 * Runs the survey screens against a StubServer that Backend signs in. Before each test, the point
 * map is opened, and the list result it loads is kept in points; the other tests pass its
 * department info and items on to later screens. Backend.await runs a UI action and returns the
 * response of the given type that the action produced. Assertions read both the screens and the
 * server's store, and the store is not reset between tests. The location shown on the add screen
 * comes from the stub.location setting, read by AMapLocationClient.fix.
 */
package com.selroria.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selroria.drawings.Backend;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBWebPhotoView;
import com.selroria.survey.events.AddSurveyPointEntity;
import com.selroria.survey.events.SurveyPointDetailEntity;
import com.selroria.survey.events.SurveyPointEntity;
import com.selroria.survey.ui.activity.AddOrEditSurveyPointActivity;
import com.selroria.survey.ui.activity.SurveyPointActivity;
import com.selroria.survey.ui.activity.SurveyPointDetailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/** The survey screens against the backend stand-in: the planned points of a department, adding a surveyed point, its details. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    /**
     * Kept so tests can inspect the server's store directly.
     */
    private StubServer server;
    private SurveyPointActivity map;
    /**
     * The map's point list response, whose deptInfo and items feed the add and detail screens.
     */
    private SurveyPointEntity.Result points;

    @Before
    public void openMap() throws Exception {
        server = Backend.signIn();
        // The activity is built inside the await, so the list request it sends while starting up
        // is the one captured.
        points = Backend.await(SurveyPointEntity.Result.class,
                () -> map = Robolectric.buildActivity(SurveyPointActivity.class).setup().get());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next screen the activity starts, created and shown. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Checking the class name first makes a wrong screen fail here with a clear message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void mapShowsThePointsAndTheirCounts() {
        assertTrue(points.isSucc);
        assertEquals("星筑勘察院", text(map, R.id.tv_survey_company));
        int unfinished = 0;   // status 0 is not surveyed yet; the store may already hold another test's survey
        // Status 0 counts the points not surveyed yet in the store's "surveyPoints" list.
        for (com.google.gson.JsonElement p : server.store().list("surveyPoints")) {
            if (p.getAsJsonObject().get("status").getAsInt() == 0) unfinished++;
        }
        assertEquals(unfinished + "个", text(map, R.id.tv_survey_unfinished));
        // The total is fixed at 3. For example, if the add test already surveyed one point,
        // unfinished is 2 and the labels read 2个 and 1个.
        assertEquals((3 - unfinished) + "个", text(map, R.id.tv_survey_finished));
        assertEquals("3个", text(map, R.id.tv_survey_point_sum));
    }

    @Test
    public void addingAPointStoresItsSurveyAndDetailsShowIt() throws Exception {
        // Opens the add page for point sp-101-01, passing the department info and the items from
        // the map's response.
        AddOrEditSurveyPointActivity.launchAddPage(map, "sp-101-01", points.deptInfo, points.responseResult.items);
        AddOrEditSurveyPointActivity add = next(map, AddOrEditSurveyPointActivity.class);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);   // the location is read 200 ms after opening
        // The longitude comes first: the default fix is latitude 31.2304, longitude 121.4737.
        assertEquals("121.4737,31.2304", text(add, R.id.tv_location_value));

        // Without a photo the point is not sent.
        add.findViewById(R.id.tv_confirm).performClick();
        // The missing-photo check shows a dialog and leaves the activity open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());

        ((TextView) add.findViewById(R.id.et_survey_point_type)).setText("钻孔");
        ((TextView) add.findViewById(R.id.et_samling_hole_depth)).setText("8.5");
        // A 4x4 PNG in the app's cache directory is enough to serve as the point's photo.
        File photo = new File(AppContext.getContext().getCacheDir(), "zk1.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Attachments.AttachmentItem item = new Attachments.AttachmentItem();
        item.filePath = photo.getPath();
        item.name = "ZK1.png";
        item.type = 1;
        ((LBWebPhotoView) add.findViewById(R.id.lbav_create_co)).addAttachment(item);
        Thread.sleep(600);   // past the rapid-click guard
        // The confirm tap must produce an add response; its error message becomes the assertion
        // message if it fails.
        AddSurveyPointEntity.Result saved = Backend.await(AddSurveyPointEntity.Result.class,
                () -> add.findViewById(R.id.tv_confirm).performClick());
        assertTrue(saved.getErrMsg(), saved.isSucc);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        SurveyPointDetailActivity.launch(map, "sp-101-01", points.deptInfo, true);
        Intent intent = shadowOf(map).getNextStartedActivity();
        // The detail activity is built inside the await so its load request is captured.
        SurveyPointDetailEntity.Result detail = Backend.await(SurveyPointDetailEntity.Result.class,
                () -> Robolectric.buildActivity(SurveyPointDetailActivity.class, intent).setup().get());
        SurveyPointDetailEntity.Entity point = detail.responseData.entity;
        assertEquals("钻孔", point.type);
        assertEquals("8.5", point.depth);
        assertEquals("31.2304", point.realLat);
        assertEquals(1, point.pictures.size());
        // The picture's uuid must resolve to a file the server stored.
        assertNotNull(server.store().file(point.pictures.get(0).uuid));
        // The later checks reuse this object without calling find again, so they rely on the store
        // changing it in place.
        JsonObject stored = server.store().find("surveyPoints", "id", "sp-101-01");
        // Status 1 marks the point as surveyed, which moves it out of the unfinished count on the
        // map.
        assertEquals(1, stored.get("status").getAsInt());

        // Editing keeps the existing photo and the surveyed place, and stores the new type.
        SurveyPointDetailActivity.launch(map, "sp-101-01", points.deptInfo, true);
        Intent again = shadowOf(map).getNextStartedActivity();
        // A one-slot array lets the lambda hand back the activity, because locals captured by a
        // lambda must be effectively final.
        SurveyPointDetailActivity[] shown = new SurveyPointDetailActivity[1];
        Backend.await(SurveyPointDetailEntity.Result.class,
                () -> shown[0] = Robolectric.buildActivity(SurveyPointDetailActivity.class, again).setup().get());
        Thread.sleep(600);
        shown[0].findViewById(R.id.tv_edit).performClick();
        AddOrEditSurveyPointActivity edit = next(shown[0], AddOrEditSurveyPointActivity.class);
        ((TextView) edit.findViewById(R.id.et_survey_point_type)).setText("探井");
        Thread.sleep(600);
        // Only the type was changed; the save must still succeed with the existing photo kept.
        assertTrue(Backend.await(AddSurveyPointEntity.Result.class, () -> edit.findViewById(R.id.tv_confirm).performClick()).isSucc);
        assertEquals("探井", stored.get("type").getAsString());
        // The stored picture uuid is the same one the detail screen showed, so no new upload
        // replaced it.
        assertEquals(point.pictures.get(0).uuid, stored.getAsJsonArray("pictures").get(0).getAsJsonObject().get("uuid").getAsString());
        assertEquals("31.2304", stored.get("realLat").getAsString());
    }

    @Test
    public void panningAMapWithoutALocationFixKeepsTheScreenOpen() {
        // "none" is not two numbers, so fix() returns a failed fix with error code 12. The
        // property is global, and the finally block restores the default fix for the other tests.
        System.setProperty("stub.location", "none");   // no fix, so no point gets an auth entry
        try {
            SurveyPointActivity[] noFix = new SurveyPointActivity[1];
            Backend.await(SurveyPointEntity.Result.class,
                    () -> noFix[0] = Robolectric.buildActivity(SurveyPointActivity.class).setup().get());
            View mapView = noFix[0].findViewById(R.id.mapView);
            float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
            // A drag of 40 px to the right from the centre of the map, with event times of 0, 10
            // and 20 ms.
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 40, y, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 40, y, 0));
            // The total still reads 3, which shows the screen survived the pan.
            assertEquals("3个", text(noFix[0], R.id.tv_survey_point_sum));
        } finally {
            System.clearProperty("stub.location");
        }
    }

    @Test
    public void aDeletedPointShowsTheErrorWithoutRetry() {
        // sp-gone is not in the store, and the server answers its detail request with 404.
        SurveyPointDetailActivity.launch(map, "sp-gone", points.deptInfo, false);
        Intent intent = shadowOf(map).getNextStartedActivity();
        SurveyPointDetailActivity[] detail = new SurveyPointDetailActivity[1];
        SurveyPointDetailEntity.Result r = Backend.await(SurveyPointDetailEntity.Result.class,
                () -> detail[0] = Robolectric.buildActivity(SurveyPointDetailActivity.class, intent).setup().get());
        assertEquals(404, r.errCode);
        assertEquals(View.VISIBLE, detail[0].findViewById(R.id.error_view).getVisibility());
        // For this error, the error view is shown with its retry button hidden.
        assertEquals(View.GONE, detail[0].findViewById(R.id.error_view_retry_btn).getVisibility());
        assertEquals("勘测点已被删除", text(detail[0], R.id.error_view_text));
    }
}
