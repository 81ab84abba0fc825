/*
 * Drives three flows under Robolectric. In the first, a photo attachment goes through the preview
 * screen and the image editor, and the edited file then replaces the original in the attachment
 * list. The second dismisses the new-function guide and checks that its flag is cleared. The third
 * checks that the protocol screen shows its name and version and starts view intents for its site
 * and mail links. Robolectric does not start any of these screens itself: each test takes the
 * intent the previous screen recorded on its shadow and builds the next activity from it. Results
 * are handed back through the shadows in the same way.
 */
package com.selroria.mylubancommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.imgedit.IMGEditActivity;
import com.selroria.mylubancommon.ui.activity.NewFunctionGuideActivity;
import com.selroria.mylubancommon.ui.activity.PreviewPhotoEditActivity;
import com.selroria.mylubancommon.ui.activity.SoftwareProtocolActivity;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;
import com.selroria.mylubancommon.util.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The photo edit path (attachment list, PreviewPhotoEditActivity, IMGEditActivity and back) and the software protocol screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards, so PNG files written by photo()
     * never carry over from one test to another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds an attachment item that points at a real PNG on disk. The image is a 200x100 bitmap
     * filled white and compressed as PNG; PNG is lossless, so the quality argument of 100 has no
     * effect.
     */
    Attachments.AttachmentItem photo(String name) throws Exception {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Attachments.AttachmentItem item = new Attachments.AttachmentItem();
        // The chained assignment gives url and filePath the same path.
        item.filePath = item.url = file.getPath();
        item.name = name;
        // The stream is already closed by try-with-resources at this point, so length() counts the
        // whole PNG.
        item.size = file.length();
        // type is 1, the same value SurveyTest gives its photo attachment.
        item.type = 1;
        return item;
    }

    /**
     * Sends one synthetic event with its down time and event time both set to now and metaState 0.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void attachedPhotoIsEditedAndReplaced() throws Exception {
        Backend.setUpUser();
        LbBaseActivity host = Robolectric.buildActivity(LbBaseActivity.class).setup().get();
        LBPhotoView photos = new LBPhotoView(host);
        host.setContentView(photos);
        // Arrays.asList returns a fixed-size list. Copying it into an ArrayList gives the view a
        // list that can be added to and removed from.
        photos.setAttachmentInfoList(new java.util.ArrayList<>(Arrays.asList(photo("a.png"), photo("b.png"))));
        // findViewHolderForAdapterPosition returns null for rows that are not laid out yet, so
        // pending work must run before the lookup.
        Backend.idle();
        // Row 2 is b.png (row 0 is the header).
        photos.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.llyt_item).performClick();
        // getNextStartedActivityForResult removes the recorded intent from the shadow's queue, so
        // a later call returns the next intent.
        Intent previewIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        PreviewPhotoEditActivity preview = Robolectric.buildActivity(PreviewPhotoEditActivity.class, previewIntent).setup().get();
        // The second of two photos was tapped, so the counter reads index 1 plus one over the
        // count of 2.
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.tv_back)).getText().toString());

        preview.findViewById(R.id.tv_edit_photo).performClick();
        Intent editIntent = shadowOf(preview).getNextStartedActivityForResult().intent;
        // getAttachment holds no header row, so b.png sits at index 1 there, even though it is row
        // 2 in the adapter.
        assertEquals(Uri.fromFile(new File(photos.getAttachment().get(1).filePath)), editIntent.getParcelableExtra("IMAGE_URI"));
        IMGEditActivity editor = Robolectric.buildActivity(IMGEditActivity.class, editIntent).setup().get();
        Backend.idle();
        // With the red pen chosen, the drag runs along the vertical middle from 20% to 80% of the
        // canvas width. On a 1000 px wide canvas it would go from x=200 to x=800.
        editor.findViewById(R.id.cr_img_edit_red).performClick();
        // The drawing surface is taken as the first child of the canvas frame.
        View canvas = ((ViewGroup) editor.findViewById(R.id.fl_img_edit_canvas)).getChildAt(0);
        float midY = canvas.getHeight() / 2f;
        touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() * 0.2f, midY);
        touch(canvas, MotionEvent.ACTION_MOVE, canvas.getWidth() * 0.8f, midY);
        touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() * 0.8f, midY);
        editor.findViewById(R.id.tv_img_edit_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The save path is read back from the same intent the editor was built from, not from a
        // result intent.
        String saved = editIntent.getStringExtra("IMAGE_SAVE_PATH");
        assertTrue(new File(saved).length() > 0);

        // Robolectric matches this request intent to the preview's pending startActivityForResult
        // and runs its onActivityResult with RESULT_OK and null data.
        shadowOf(preview).receiveResult(editIntent, Activity.RESULT_OK, null);
        preview.findViewById(R.id.tv_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The preview was built apart from the host, so its result does not reach the list on its
        // own. The test hands it over by calling handleActivityResult directly, with request code
        // 20 and null data.
        photos.handleActivityResult(20, Activity.RESULT_OK, null);
        // The list keeps its order and its length. Only b.png's path is swapped for the edited
        // file, and its display name stays.
        assertEquals(2, photos.getAttachment().size());
        assertTrue(photos.getAttachment().get(0).filePath.endsWith("a.png"));
        assertEquals(saved, photos.getAttachment().get(1).filePath);
        assertEquals("b.png", photos.getAttachment().get(1).name);
    }

    @Test
    public void newFunctionGuideShowsOnceUntilDismissed() {
        LbBaseActivity host = Robolectric.buildActivity(LbBaseActivity.class).setup().get();
        NewFunctionGuideActivity.start(host, R.layout.newfunction_gravity_homepage, "is_first_enter_homepage");
        // The guide is built from the intent that start() recorded on the host.
        NewFunctionGuideActivity guide = Robolectric.buildActivity(NewFunctionGuideActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        guide.findViewById(R.id.ibtn_iknow).performClick();
        assertTrue(guide.isFinishing());
        // After the guide is dismissed, the flag reads false, which is what keeps the guide from
        // showing on a later entry.
        assertFalse(AppPrefs.isFlagEnabled("is_first_enter_homepage"));
    }

    @Test
    public void softwareProtocolShowsTheVersionAndOpensTheSite() {
        SoftwareProtocolActivity activity = Robolectric.buildActivity(SoftwareProtocolActivity.class).setup().get();
        // The version line and the start of the licence text come from the app's resources.
        assertEquals("示例应用 V5.10.0", ((TextView) activity.findViewById(R.id.tv_app_name_version)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.software_protocol_content)).getText().toString().startsWith("软件许可协议"));
        // The site link must start an ACTION_VIEW intent whose data is the site address. The mail
        // link then starts an intent with a mailto data string.
        activity.findViewById(R.id.site_tv).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.company.example", site.getDataString());
        activity.findViewById(R.id.mail_tv).performClick();
        assertEquals("mailto:support@company.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
