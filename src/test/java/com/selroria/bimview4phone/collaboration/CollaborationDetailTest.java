package com.selroria.bimview4phone.collaboration;

import static com.selroria.bimview4phone.collaboration.CollaborationTest.choose;
import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.openNext;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent;
import com.selroria.bimview4phone.jobs.GetCooperationTypeJob;
import com.selroria.bimview4phone.ui.activity.AddUpdateActivity;
import com.selroria.bimview4phone.ui.activity.CollaborationDetailActivity;
import com.selroria.bimview4phone.ui.activity.CreateCooperationActivity;
import com.selroria.drawings.ui.activity.DwgOpenUploadActivity;
import com.selroria.drawings.ui.view.DrawingSurfaceView;
import com.selroria.bimview4phone.ui.activity.ElementListActivity;
import com.selroria.lbcommon.ui.photos.PhotoItem;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.events.GetCoDetailShareEvent;
import com.selroria.libmodulebridge.events.NotifiCoInfoEvent;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.events.AddDwgCoEvent;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The collaboration detail: adding an update with a rectify status, editing, refused operations, the model link, push and share links. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationDetailTest {

    /**
     * Each test runs inside one `SignedIn` session started here.
     */
    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    /**
     * Stops the session after every test, including failed ones.
     */
    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    /**
     * Returns the live store record, so tests can both read server state and change it behind the
     * screen's back.
     */
    private static JsonObject co(String id) {
        return server.store().find("collaborations", "coid", id);
    }

    /**
     * Builds the info the screen is opened with: status `处理中`, the caller marked as a
     * collaborator, and a detail URL on the test server ending in `/coopdetail/` plus the coid.
     */
    private static CollaborationDetailActivity detail(String coid, String name, String typeId) {
        CollaborationEntity.BVCollaborationInfo info = new CollaborationEntity.BVCollaborationInfo();
        info.coid = coid;
        info.name = name;
        info.status = "处理中";
        info.typeId = typeId;
        info.isCollaborator = true;
        info.url = server.urlOf("bimco") + "/coopdetail/" + coid;
        return open(CollaborationDetailActivity.class, new Intent().putExtra(CollaborationDetailActivity.BV_COLLABORATION_INFO, info));
    }

    /** The page's script reporting an action, as the detail page's links do. */
    private static void pageAction(CollaborationDetailActivity screen, String json) {
        WebView web = (WebView) screen.findViewById(R.id.wv_collaboration_detail);
        // The URL is handed straight to `shouldOverrideUrlLoading`, so the screen parses the JSON
        // after `param=` exactly as it would for a link tapped inside the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "bvco://action?param=" + json);
    }

    @Test
    public void updateOfARectifyCollaborationNeedsTextAndSetsTheChosenStatus() throws Exception {
        // Loads a single permission code before the screen opens, so menu entries depend on this
        // set alone.
        FeaturePermission.getInstance().loadPermissions(new HashSet<>(Arrays.asList("27005002")));
        GetCooperationTypeEvent.Param types = new GetCooperationTypeEvent.Param();
        types.isRefresh = true;
        // Refreshes the cooperation types first, so type id 2 is known when the detail screen
        // opens.
        run(new GetCooperationTypeJob(types), GetCooperationTypeEvent.class);
        // Cleared here so the final assertion proves that handing back the update's result is what
        // sets `needRefresh`.
        AppState.getInstance().needRefresh = false;
        CollaborationDetailActivity screen = detail("co-1002", "二层楼板裂缝复核", "2");
        choose(screen, "添加更新", false);
        // Waits until a start has been recorded before `openNext` picks up the update screen.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AddUpdateActivity update = openNext(AddUpdateActivity.class);
        assertEquals(View.VISIBLE, update.findViewById(R.id.llyt_rectify_status).getVisibility());
        // The click target is the inner `ibtn_self` view of the commit control.
        View commit = update.findViewById(R.id.cbtn_add_update_commit).findViewById(R.id.ibtn_self);
        commit.performClick();
        // Committing with no text stops at an alert saying the description cannot be empty;
        // nothing is sent.
        assertEquals("描述不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        update.findViewById(R.id.tv_rectify_status).performClick();
        ElementListActivity statuses = openNext(ElementListActivity.class);
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) statuses.findViewById(R.id.plv_common_list)).getRefreshableView();
        // The status picker loads four entries; position 3 (the fourth) is chosen, and its result
        // is relayed back by hand.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        list.performItemClick(null, 3, 3);
        shadowOf(update).receiveResult(statuses.getIntent(), shadowOf(statuses).getResultCode(), shadowOf(statuses).getResultIntent());
        assertEquals("已整改", ((TextView) update.findViewById(R.id.tv_rectify_status)).getText().toString());

        ((EditText) update.findViewById(R.id.edt_add_update_content)).setText("  已凿除裂缝并灌浆  ");
        // a photo from the album: the photo header, "从相册选择", then the album's answer
        LBPhotoView photos = (LBPhotoView) update.findViewById(R.id.lbpv_add_update);
        // Measuring and laying out at 1080 px wide makes the recycler bind its first holder;
        // without it `findViewHolderForAdapterPosition(0)` returns null.
        photos.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        photos.layout(0, 0, 1080, photos.getMeasuredHeight());
        ((ViewGroup) photos.findViewHolderForAdapterPosition(0).itemView).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult album;
        // Skips any other started-for-result activities until the one with request code 2; if none
        // is left, `album` is null and the loop throws.
        do album = shadowOf(update).getNextStartedActivityForResult(); while (album.requestCode != 2);
        // A real 800×600 PNG is written to the cache directory so the path handed back exists and
        // can be uploaded.
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crack.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bundle picked = new Bundle();
        // The album answer nests a list of `PhotoItem` under `select_media_data`, inside a bundle
        // under the `select_media` extra.
        picked.putSerializable("select_media_data", new ArrayList<>(Arrays.asList(new PhotoItem(null, shot.getPath(), 0, "crack.png"))));
        shadowOf(update).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("select_media", picked));
        assertEquals(1, photos.getAttachment().size());
        commit.performClick();
        // Finishing signals the update was sent; the server record is then checked.
        until(update::isFinishing);
        // Reads the first comment: trimmed text, the signed-in user `demo` as author, and one
        // attached doc.
        JsonObject comment = co("co-1002").getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("已凿除裂缝并灌浆", comment.get("comment").getAsString());
        assertEquals("demo", comment.get("commentator").getAsString());
        JsonObject doc = comment.getAsJsonArray("docs").get(0).getAsJsonObject();
        assertEquals(photos.getAttachment().get(0).name, doc.get("name").getAsString());
        // Both the thumbnail and the full file must exist in the server's file store.
        assertTrue(server.store().file(doc.get("thumbnailUuid").getAsString()) != null && server.store().file(doc.get("uuid").getAsString()) != null);
        // Picking position 3 earlier stored `rectifyStatus` 3, shown on screen as `已整改`.
        assertEquals(3, co("co-1002").get("rectifyStatus").getAsInt());
        Intent result = shadowOf(update).getResultIntent();
        assertEquals(1, result.getIntExtra(CollaborationDetailActivity.RELOAD_CO_DETAIL_OR_REFRESH_CO_LIST, 0));
        assertEquals("已整改", result.getStringExtra(CollaborationDetailActivity.PROBLEM_RECTIFY_STATUS));
        // Delivering the result to the detail screen is what flips `needRefresh` back to true.
        shadowOf(screen).receiveResult(update.getIntent(), shadowOf(update).getResultCode(), result);
        assertTrue(AppState.getInstance().needRefresh);
    }

    @Test
    public void editingChecksOutBackChecksInAndASaveMarksTheDetailEdited() throws Exception {
        // Cleared so the later true value can only come from the save reports.
        AppState.getInstance().needRefresh = false;
        CollaborationDetailActivity screen = detail("co-1001", "一号楼外墙渗水", "1");
        WebView web = (WebView) screen.findViewById(R.id.wv_collaboration_detail);
        // Kept so the test can report page loads as the `WebView` would.
        WebViewClient page = shadowOf(web).getWebViewClient();
        choose(screen, "编辑", false);
        until(() -> co("co-1001").has("editor") && !ShadowDialog.getLatestDialog().isShowing()); // checked out, in edit mode
        // Check-out records the signed-in user as `editor` on the server.
        assertEquals("demo", co("co-1001").get("editor").getAsString());
        // Reports the edit page as loaded before pressing back.
        page.onPageFinished(web, server.urlOf("bimco") + "/editdetail/co-1001");
        // In edit mode, back checks the collaboration in and returns to detail mode instead of
        // closing the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> !co("co-1001").has("editor") && !ShadowDialog.getLatestDialog().isShowing()); // checked in, back in detail mode
        assertFalse(screen.isFinishing());

        // another user holds the collaboration
        co("co-1001").addProperty("editor", "zhangsan");
        choose(screen, "编辑", false);
        // Only the message's ending is compared; its beginning is not checked.
        until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("正在编辑该协作，请稍后再试"));

        // With the holder removed, editing can check out again.
        co("co-1001").remove("editor");
        choose(screen, "编辑", false);
        until(() -> co("co-1001").has("editor") && !ShadowDialog.getLatestDialog().isShowing()); // checked out, in edit mode
        page.onPageFinished(web, server.urlOf("bimco") + "/editdetail/co-1001");
        screen.findViewById(R.id.ib_right2).performClick(); // complete: the page saves
        // Two page reports in a row; after them `needRefresh` must be true.
        pageAction(screen, "{\"optType\":8,\"title\":\"一号楼外墙渗水复查\"}");
        pageAction(screen, "{\"optType\":9,\"isSuccess\":true}");
        assertTrue(AppState.getInstance().needRefresh);
        // Back now closes the screen, and the result carries `coIsEdit` true.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(screen::isFinishing);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("coIsEdit", false));
    }

    @Test
    public void operationsOnAChangedOrDeletedCollaborationAreRefused() throws Exception {
        CollaborationDetailActivity screen = detail("co-1002", "二层楼板裂缝复核", "2");
        co("co-1002").addProperty("status", "已通过"); // passed meanwhile by another
        // Refusing a collaboration the server already shows as `已通过` ends in a toast, and the
        // stored status stays unchanged.
        choose(screen, "拒绝", true);
        until(() -> "协作已通过，不能再操作".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已通过", co("co-1002").get("status").getAsString());

        // Deleting the record from the store makes the next operation find nothing.
        server.store().list("collaborations").remove(co("co-1002"));
        choose(screen, "结束", true);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "当前协作不存在或已删除".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Confirming the not-found dialog closes the screen and broadcasts the coid to the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(screen::isFinishing);
        // `.get()` throws if no broadcast with that action was sent, failing the test.
        Intent removed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "CollaborationFragment.broadcast_action".equals(i.getAction())).findFirst().get();
        assertEquals("co-1002", removed.getStringExtra("CollaborationFragment.broadcast_coid"));
    }

    @Test
    public void modelLinkOpensTheBoundProjectOrSaysThereIsNone() throws Exception {
        CollaborationDetailActivity screen = detail("co-1001", "一号楼外墙渗水", "1");
        // The model link for a bound collaboration starts project navigation with the project id
        // and model file uuid as extras.
        pageAction(screen, "{\"optType\":1,\"coid\":\"co-1001\"}");
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent navigation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(navigation.getComponent().getClassName().endsWith("ProjNavigationActivity"));
        assertEquals(5001L, navigation.getLongExtra("com.luban.ProjNavigationActivity.id", 0));
        assertEquals("model-5001-lbg", navigation.getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid"));

        CollaborationDetailActivity unbound = detail("co-1003", "地铁站基坑临边防护", "3");
        // `co-1003` has no bound model, so the same link only shows a toast.
        pageAction(unbound, "{\"optType\":1,\"coid\":\"co-1003\"}");
        until(() -> "当前协同没有关联模型".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDrawingsCollaborationOpensTheDrawingAtItsPinFromTheDetailPage() throws Exception {
        AddDwgCoEvent.DwgToCoParam point = new AddDwgCoEvent.DwgToCoParam();   // as the drawing's 新建协作 hands it over
        point.deptId = "dept-101-01";
        point.ppid = 5001;
        point.docId = "dwg-5001-02";
        point.x = 30;
        point.y = -8;
        // Hands the drawing point to the create form through a bare host activity, as the drawing
        // screen would.
        CreateCooperationActivity.startFromDwg(open(SignedIn.Host.class, new Intent()), point);
        CreateCooperationActivity form = openNext(CreateCooperationActivity.class);
        // The form preselects the type `质量问题` on its own; only the theme is typed.
        until(() -> "质量问题".equals(((TextView) form.findViewById(R.id.tv_type)).getText().toString()));
        ((EditText) form.findViewById(R.id.et_theme)).setText("剖面预留洞口复核");
        Thread.sleep(600); // the submit button ignores taps within 500 ms of the last
        form.findViewById(R.id.tv_confirm).performClick();
        until(form::isFinishing);
        // The new collaboration's id is taken from the form's result and used for everything
        // after.
        String coid = shadowOf(form).getResultIntent().getStringExtra("coId");

        // the detail page's link to the bound location, tapped
        CollaborationDetailActivity screen = detail(coid, "剖面预留洞口复核", "1");
        WebView web = (WebView) screen.findViewById(R.id.wv_collaboration_detail);
        // Fetches the detail page HTML straight from the test server; the `\A` delimiter reads the
        // whole stream as one token.
        String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        // The page text is the failure message, so a missing link shows what was served.
        assertTrue(page, link.find());
        // The first `href` in the page is passed to the client as a tapped link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);   // downloaded, then opened
        DwgOpenUploadActivity drawing = openNext(DwgOpenUploadActivity.class);
        // The drawing screen receives the drawing file as a `DwgFile`, checked by its document
        // name.
        assertEquals("1-1剖面图.dwg", ((DwgFile) drawing.getIntent().getSerializableExtra("key_dwgfile")).docName);
        DrawingSurfaceView surface = (DrawingSurfaceView) drawing.findViewById(R.id.surface_drawing);
        until(() -> surface.getCurMakerPushpinAttr() != null);
        // The active pin belongs to the new collaboration and sits at the x of 30 given at
        // creation.
        assertEquals(coid, surface.getCurMakerPushpinAttr().unique);
        assertEquals(30, surface.getCurMakerPushpinAttr().dwgPoint.x, 0);

        // moved on the drawing, the pin is saved at its new place; its 编辑 opens the collaboration's page
        surface.getCurMakerPushpinAttr().dwgPoint.x = 31;
        // After this call, the store is checked until the record's `xaxis` reads 31.
        drawing.setFullScreen(true);
        until(() -> co(coid).get("xaxis").getAsDouble() == 31);
        // Touching the pin, then its edit button, opens the detail screen again for the same coid.
        drawing.onPushpinTouched(coid, true, new Point(10, 10));
        drawing.findViewById(R.id.iv_edit).performClick();
        CollaborationDetailActivity again = openNext(CollaborationDetailActivity.class);
        until(() -> shadowOf((WebView) again.findViewById(R.id.wv_collaboration_detail)).getLastLoadedUrl().endsWith("/coopdetail/" + coid));
    }

    @Test
    public void pushAndShareLinksResolveTheCollaborationForTheDetail() throws Exception {
        // Both lookups go through the bim service found by `ServiceLocator`, not through a screen.
        IBimService service = ServiceLocator.getBimService();
        // A push lookup resolves to a record that marks the caller as a collaborator, with
        // `isSign` 0 and a detail URL for this coid.
        NotifiCoInfoEvent.NotifiCoInfoRes pushed = run(service.createNotifiCoInfoJob("co-1002"), NotifiCoInfoEvent.NotifiCoInfoRes.class);
        assertEquals("co-1002", pushed.coid);
        assertTrue(pushed.coInfo.isCollaborator);
        assertEquals(0, pushed.coInfo.isSign.intValue());
        assertTrue(pushed.coInfo.url.endsWith("/coopdetail/co-1002"));

        GetCoDetailShareEvent shared = run(service.createCoDetailShareJob("co-1001"), GetCoDetailShareEvent.class);
        assertEquals("一号楼外墙渗水", shared.result.name);
        assertEquals("处理中", shared.result.status);
        assertEquals("co-1001", shared.result.coid);
        // An unknown coid yields `isSucc` false with the not-found message, rather than an
        // exception.
        GetCoDetailShareEvent gone = run(service.createCoDetailShareJob("co-9"), GetCoDetailShareEvent.class);
        assertFalse(gone.isSucc);
        assertEquals("当前协作不存在或已删除", gone.errMsg);
    }
}
