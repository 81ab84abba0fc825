/*
 * Drives code scanning, feedback, account settings, portrait upload and the bim service that other
 * modules call, under Robolectric against the signed-in server with enterprise 101 selected before
 * each test. The scan helper renders text into a QR code PNG and hands its path to the scanner
 * screen. Tests then follow the started activity through shadowOf or openNext. Assertions check
 * both the screens and what the server's store recorded, such as a web login status, feedback
 * entries and the user's portrait id. The nested Tab activity hosts the patrol fragment and the
 * filter panel the way a main-page tab does.
 */
package com.selroria.bimview4phone.settings;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.openNext;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.ui.activity.CompInformationActivity;
import com.selroria.bimview4phone.ui.activity.ElementListActivity;
import com.selroria.bimview4phone.ui.activity.FeedbackActivity;
import com.selroria.bimview4phone.ui.activity.PatrolDetailActivity;
import com.selroria.bimview4phone.ui.activity.SettingActivity;
import com.selroria.bimview4phone.ui.activity.WebLoginConfirmActivity;
import com.selroria.bimview4phone.ui.adapter.PatrolPointListAdapter;
import com.selroria.bimview4phone.ui.fragment.AccountSetFragment;
import com.selroria.bimview4phone.ui.qrcode.QRCodeActivity;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseEvent;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseJob;
import com.selroria.lbcommon.ui.usericon.GetHeadIconJob;
import com.selroria.lbcommon.ui.usericon.PortraitDownloadResult;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.libmodulebridge.events.LocationEvent;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.myluban.login.LoginActivity;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Scanning codes, settings (clearing the cache, signing out), feedback, and the bim service other modules call. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndServiceTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
        // The test requires the enterprise switch to succeed, since the department and point data
        // checked below belong to enterprise 101.
        assertTrue(run(new ChangeEnterpriseJob(101), ChangeEnterpriseEvent.class).isSucc);
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    /** The scanner on a picture of the code (the camera stand-in's input). */
    private static void scan(String content) throws Exception {
        // The 400 by 400 bit matrix is copied pixel by pixel into an ARGB bitmap, set bits black
        // and clear bits white, because the scanner screen takes an image file rather than a
        // matrix.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap code = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) for (int y = 0; y < 400; y++) code.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        // Every scan writes the same file in the cache dir, so each call overwrites the previous
        // picture and scans must run one after another.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture path travels in an intent extra, and the helper returns only once the
        // scanner screen is finishing, so the caller can then inspect the activity it started.
        QRCodeActivity scanner = open(QRCodeActivity.class, new Intent().putExtra("stub.scan.image", png.getPath()));
        until(scanner::isFinishing);
    }

    @Test
    public void scannedCodesOpenAComponentWithItsDepartmentAPointAndAWebSignIn() throws Exception {
        // The JSON holds no department, yet the test expects the project info handed to
        // CompInformationActivity to carry dept-101-01 and its name, so the app must add them
        // after the scan.
        scan("{\"ppid\":\"5001\",\"handle\":\"h-crane-01\",\"floor\":\"1\",\"projtype\":\"1\",\"compname\":\"塔吊基础\",\"catalog\":\"基础/独立基础\"}");
        Intent comp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CompInformationActivity.class.getName(), comp.getComponent().getClassName());
        CreateCollaborationEvent.ProjInfo proj = (CreateCollaborationEvent.ProjInfo) comp.getSerializableExtra("projinfo");
        assertEquals("dept-101-01", proj.deptId);
        assertEquals("星筑示范一号楼项目部", proj.deptName);

        // A qrshare URL ending in 2 is expected to open a patrol point's detail for proxy id
        // qs-pp-5001-1, and one ending in 5 to open a web sign-in confirmation; the point's title
        // loads asynchronously.
        scan("http://127.0.0.1/qrshare/qs-pp-5001-1/2");
        PatrolDetailActivity point = openNext(PatrolDetailActivity.class);
        until(() -> ((TextView) point.findViewById(R.id.tv_title)).getText().toString().equals("一号楼塔吊"));

        scan("http://127.0.0.1/qrshare/weblogin-demo-1/5");
        WebLoginConfirmActivity confirm = openNext(WebLoginConfirmActivity.class);
        // Cancelling must finish the screen and set the token's record in bvWebLogins to
        // cancelled.
        confirm.findViewById(R.id.btn_web_login_cancel).performClick();
        until(confirm::isFinishing);
        assertEquals("cancelled", server.store().find("bvWebLogins", "token", "weblogin-demo-1").get("status").getAsString());
    }

    @Test
    public void feedbackIsCommittedWithTheChosenType() throws Exception {
        FeedbackActivity feedback = open(FeedbackActivity.class, new Intent());
        TextView type = (TextView) feedback.findViewById(R.id.tv_feedback_type);
        // The type label is filled in after the screen opens, so the test waits for the default
        // type; the counter shows 0 of 300 characters before any input.
        until(() -> type.getText().toString().equals("功能建议"));
        assertEquals("0/300", ((TextView) feedback.findViewById(R.id.tv_feedback_content_limit)).getText().toString());
        type.performClick();
        ElementListActivity types = openNext(ElementListActivity.class);
        // the pull-to-refresh list's first row is its header
        ListView rows = ((PullToRefreshListView) types.findViewById(R.id.plv_common_list)).getRefreshableView();
        // The list screen loads its rows asynchronously; the count of 4 includes the header row.
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4);
        // Position 2 is the second row after the header, and picking it finishes the list screen.
        rows.performItemClick(null, 2, 0);
        assertTrue(types.isFinishing());
        // Robolectric does not pass results between activities by itself, so the list screen's
        // result code and intent are fed back to the feedback screen with receiveResult.
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivityForResult().intent, shadowOf(types).getResultCode(),
                shadowOf(types).getResultIntent());
        assertEquals("程序错误", type.getText().toString());

        ((EditText) feedback.findViewById(R.id.edt_feedback_content)).setText("巡检照片加载慢");
        // Submitting is asynchronous: the test waits for exactly one more feedback entry and reads
        // the last one as the new one, which must carry type 2.
        int before = server.store().list("feedbacks").size();
        feedback.findViewById(R.id.btn_feedback_commit).performClick();
        until(() -> server.store().list("feedbacks").size() == before + 1);
        JsonArray stored = server.store().list("feedbacks");
        JsonObject last = stored.get(stored.size() - 1).getAsJsonObject();
        assertEquals("巡检照片加载慢", last.get("content").getAsString());
        assertEquals(2, last.get("type").getAsInt());
    }

    @Test
    public void theAccountPageShowsTheUserAndOpensSettingsThatClearTheCacheAndSignOut() throws Exception {
        // one offline record waits for upload
        PatrolEntity.RsLogParam offline = new PatrolEntity.RsLogParam();
        offline.proxyId = "qs-pp-5001-1";
        offline.clientCreateTime = System.currentTimeMillis();
        // Saving one offline record before the page opens is what the badge of menu item 3 is
        // expected to show as 1.
        BvPhoneTool.saveRsLogParam(offline);
        // The account page is created through the bim service, the way other modules obtain it.
        SignedIn.Host host = SignedIn.host(ServiceLocator.getBimService().newAccountSetFragment());
        assertEquals("演示用户", ((TextView) host.findViewById(R.id.account_set_realname)).getText().toString());
        File portrait = new File(StorageHelper.getProjectPath(), "userpic.jpg");
        // The portrait file appears once the page has downloaded it, and the test waits for it
        // before using the menu.
        until(portrait::exists);
        ListView menu = (ListView) host.findViewById(R.id.account_set_function_list);
        assertEquals("1", ((AccountSetFragment.MenuItemWithBadge) menu.getItemAtPosition(3)).badgeText);
        // Menu position 4 opens the settings screen.
        menu.performItemClick(null, 4, 0);
        SettingActivity settings = openNext(SettingActivity.class);

        File cached = new File(StorageHelper.getImageCachePath(), "old.png");
        // A file is placed in the image cache so that its removal shows the cache was cleared.
        assertTrue(cached.createNewFile());
        ListView items = (ListView) settings.findViewById(R.id.lv_setting);
        items.performItemClick(null, 0, 0);
        // The first settings item asks for confirmation; the positive button clears the cache
        // asynchronously, so the test waits for the file to vanish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !cached.exists());

        // The last item signs out. peekNextStartedActivity reads the started intent without
        // consuming it, and the test expects LoginActivity to start and settings to finish.
        items.performItemClick(null, items.getCount() - 1, 0);
        until(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aCroppedPhotoBecomesThePortraitThatReadsBack() throws Exception {
        Fragment account = ServiceLocator.getBimService().newAccountSetFragment();
        SignedIn.host(account);
        // The page's initial portrait download is waited for before a new photo is handed in.
        until(new File(StorageHelper.getProjectPath(), "userpic.jpg")::exists);
        Bitmap photo = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        // The fragment receives request code 2 with RESULT_OK and a 128 px bitmap in extra data,
        // which the test name calls a cropped photo.
        account.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        String old = "9d3c2a1e-portrait-demo";
        // The wait also ends on the upload-failure toast, so a failed upload makes the assertion
        // below fail at once instead of running out the timeout.
        until(() -> ShadowToast.showedToast("头像上传失败啦") || !old.equals(server.store().user("demo").get("portrait").getAsString()));
        String uuid = server.store().user("demo").get("portrait").getAsString();
        assertNotEquals(old, uuid);
        // Reading the portrait back through GetHeadIconJob must return the same new id the store
        // holds.
        assertEquals(uuid, run(new GetHeadIconJob(new PortraitDownloadResult.UsernameParam("demo")), PortraitDownloadResult.class).data.fileUUID);
    }

    /** A tab screen of the main page: its content is a RelativeLayout the filter panel slides into. */
    public static class Tab extends MyLubanBaseActivity {
        @Override
        protected void setContentView() {
            // The FrameLayout gets android.R.id.custom so a fragment can be added into it by id;
            // the RelativeLayout root is where the test later finds the filter panel.
            RelativeLayout root = new RelativeLayout(this);
            FrameLayout page = new FrameLayout(this);
            page.setId(android.R.id.custom);
            root.addView(page);
            setContentView(root);
        }
    }

    @Test
    public void theServiceLocatesDepartmentsAndShowsTheDepartmentPatrolsFilteredByProject() throws Exception {
        IBimService service = ServiceLocator.getBimService();
        LocationEvent.LocationParam where = new LocationEvent.LocationParam();
        where.provinceName = "浙江省";
        where.cityName = "杭州市";
        where.countyName = "西湖区";
        // Province, city and county names are expected to locate exactly one department,
        // dept-101-01.
        LocationEvent.LocationResult near = run(service.createLocationJob(where), LocationEvent.LocationResult.class);
        assertEquals("dept-101-01", near.dynamicGroup.list.get(0).key);
        assertEquals(1, near.dynamicGroup.list.size());

        Tab tab = open(Tab.class, new Intent());
        Fragment patrols = service.newPatrolRecordFragment();
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        tab.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, patrols).commitNow();
        RecyclerView list = (RecyclerView) patrols.getView().findViewById(R.id.rv_content);
        // Without a filter, two points are listed once loading completes.
        until(() -> list.getAdapter() != null && ((PatrolPointListAdapter) list.getAdapter()).g().size() == 2);

        service.showFilter(ModuleType.PATROL, null);
        // The filter panel is searched for under the tab's RelativeLayout, the first child of the
        // content frame.
        RelativeLayout root = (RelativeLayout) ((android.view.ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
        until(() -> root.findViewById(R.id.elv_filter) != null);
        ExpandableListView conditions = (ExpandableListView) root.findViewById(R.id.elv_filter);
        conditions.expandGroup(0);
        // group "所属工程": 一号楼土建, 一号楼钢筋
        conditions.performItemClick(null, 2, 0);
        // Confirming must narrow the list to a single point and leave the patrol filter reported
        // as checked.
        root.findViewById(R.id.btn_yes_filter).performClick();
        until(() -> ((PatrolPointListAdapter) list.getAdapter()).g().size() == 1);
        assertEquals("钢筋加工棚", ((PatrolPointListAdapter) list.getAdapter()).g().get(0).pointName);
        assertTrue(service.isFilterChecked(ModuleType.PATROL));
    }
}
