/*
 * Drives the forum screens against the server that SignedIn starts before each test and stops
 * after it, asserting both on views and on records in the server's store. Background jobs are
 * awaited with until. List tests host the TopicListFragment that the bridge's ServiceLocator
 * creates. Detail tests open topic 1 with a BbsData extra and fire the page-finished callback by
 * hand. They then feed page actions through the WebViewClient as asset URLs whose param carries
 * URL-encoded JSON. Store reads in lookLog run under the store's monitor.
 */
package com.selroria.libbbs;

import static com.selroria.libbbs.SignedIn.server;
import static com.selroria.libbbs.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selroria.libbbs.jobparam.TopicEntity;
import com.selroria.libbbs.model.BbsData;
import com.selroria.libbbs.ui.activity.AddCommentActivity;
import com.selroria.libbbs.ui.activity.CreateTopicActivity;
import com.selroria.libbbs.ui.activity.TopicDetailActivity;
import com.selroria.libbbs.ui.adapter.TopicListAdapter;
import com.selroria.libbbs.ui.fragment.TopicListFragment;
import com.selroria.libbbs.ui.view.TopicDetailWebview;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mobileui.widget.BusyIndicator;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;

import java.io.File;
import java.io.FileOutputStream;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The forum: topic list and its filter, new topic, topic detail with likes and replies, new reply, top and delete. */
@RunWith(RobolectricTestRunner.class)
public class BbsTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    @Test
    public void topicListShowsToppedFirstFiltersAndSwitchesProject() throws Exception {
        TopicListFragment fragment = (TopicListFragment) ServiceLocator.getBBSService().createFragment();
        // Hosted through SignedIn, whose host activity later provides the BusyIndicator.
        SignedIn.host(fragment);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.rv_topic_list);
        TopicListAdapter adapter = (TopicListAdapter) list.getAdapter();
        until(() -> adapter.g().size() == 2);
        BusyIndicator busy = ((SignedIn.Host) fragment.getActivity()).getBusyIndicator();
        assertTrue(busy == null || !busy.isShowing()); // nothing left to dismiss
        assertEquals("本周安全例会纪要", adapter.g().get(0).topic);
        assertTrue(adapter.g().get(0).top && adapter.g().get(1).canDelete && !adapter.g().get(0).canDelete);
        // looking at a topic is logged with the project it was looked at in
        list.getChildAt(0).performClick();
        until(() -> lookLog() != null);
        // The look log carries the current project id as a one-element JSON array.
        assertEquals("[\"dept-101-01\"]", String.valueOf(lookLog().get("operdeptIds")));

        TopicEntity.TopicFilterParam filter = new TopicEntity.TopicFilterParam();
        // An empty search key with author demo and no ordering narrows the list to that author's
        // single topic.
        filter.searchKey = "";
        filter.author = "demo";
        filter.orders = new ArrayList<>();
        fragment.applyFilter(filter, true);
        until(() -> adapter.g().size() == 1);
        assertEquals("一号楼基坑支护方案讨论", adapter.g().get(0).topic);
        assertEquals("共找到1条结果", ((TextView) adapter.k().getChildAt(0)).getText().toString());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, adapter.h());

        // Another project of the branch: its list, here empty, shows the hint row alone.
        fragment.switchProject("dept-101-02");
        until(() -> adapter.g().isEmpty() && adapter.getItemCount() == 1);
    }

    /** The log of looking at a topic, once the log service has sent it (at most 10 s). */
    private static JsonObject lookLog() {
        // Searches while holding the store's monitor, so the read does not overlap other code
        // synchronising on the same store.
        synchronized (server.store()) {
            return server.store().find("operLogs", "function", "查看话题");
        }
    }

    @Test
    public void createTopicNeedsATitleAndPostsTheTopic() throws Exception {
        CreateTopicActivity activity = Robolectric.buildActivity(CreateTopicActivity.class).setup().get();
        EditText title = (EditText) activity.findViewById(R.id.edt_topic_title);
        // A title of spaces alone counts as empty and is refused before anything is sent.
        title.setText("  ");
        activity.findViewById(R.id.tv_confirm).performClick();
        assertEquals("主题不能为空！", ShadowToast.getTextOfLatestToast());

        title.setText("塔吊检查");
        ((EditText) activity.findViewById(R.id.edt_topic_content)).setText("a<b");
        ((LBPhotoView) activity.findViewById(R.id.lbpv_create_topic)).addAttachment(photo("crane.png"));
        // The content "a<b" checks HTML escaping: it must be stored as "a&lt;b".
        activity.findViewById(R.id.tv_confirm).performClick();
        until(activity::isFinishing);
        assertTrue(AppState.getInstance().needRefreshTopicList);
        JsonObject topic = server.store().find("bbsTopics", "topic", "塔吊检查");
        // The new topic is filed under the current project, dept-101-01.
        assertEquals("dept-101-01", topic.get("projectId").getAsString());
        String content = topic.get("content").getAsString();
        assertTrue(content.contains("a&lt;b"));
        // the photo is stored and its address, embedded in the topic, reads it back
        Matcher img = Pattern.compile("<img src=\"[^\"]*/file/([^\"]+)\"").matcher(content);
        assertTrue(content, img.find());
        assertTrue(server.store().bytes(img.group(1)).length > 0);
    }

    /**
     * Writes a 64x48 PNG into the app cache dir and wraps it as an attachment item carrying its
     * path, name and byte length.
     */
    static Attachments.AttachmentItem photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff22aa66);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Attachments.AttachmentItem item = new Attachments.AttachmentItem();
        item.filePath = file.getPath();
        item.name = name;
        item.size = file.length();
        item.type = 1;
        return item;
    }

    private static TopicDetailActivity openTopic1() throws Exception {
        BbsData topic = new BbsData();
        topic.topicId = 1;
        // Starting at one like, so the like test expects the count to read 2 after a click.
        topic.approveCount = 1;
        topic.canDelete = true;
        topic.canTop = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class).putExtra("KEY_TOPIC_ID", topic);
        TopicDetailActivity activity = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
        TopicDetailWebview web = (TopicDetailWebview) activity.findViewById(R.id.webview);
        // Robolectric's WebView runs no page, so the test waits for the URL to be loaded, then
        // fires onPageFinished by hand for the screen to carry on as if the page had loaded.
        until(() -> shadowOf(web).getLastLoadedUrl() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return activity;
    }

    private static String pageAction(WebView web, String json) throws Exception {
        // Simulates the page navigating to the topic asset with the action JSON URL-encoded in
        // param, for the client to intercept; json is returned unchanged.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/topic/index.html?param=" + URLEncoder.encode(json, "utf-8"));
        return json;
    }

    @Test
    public void topicDetailShowsRepliesAndTakesLikesAndDeletes() throws Exception {
        TopicDetailActivity activity = openTopic1();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The reply list script must contain the reply text and mark the viewer as admin.
        assertTrue(js.startsWith("getReplyList(") && js.contains("建议增加一道锚索。") && js.contains("\"admin\":true"));
        assertEquals(4, server.store().find("bbsTopics", "topicId", "1").get("readCount").getAsInt());

        activity.findViewById(R.id.iv_like).performClick();
        until(() -> ((TextView) activity.findViewById(R.id.tv_like_count)).getText().toString().equals("2"));

        // optType 1 on reply 1 is expected to come back to the page as doPraise with count 1.
        pageAction(web, "{\"optType\":1,\"cid\":1,\"flag\":1}");
        until(() -> shadowOf(web).getLastEvaluatedJavascript().equals("doPraise({\"id\":1,\"count\":1})"));

        // Reset first, so the final assertion shows that deleting the reply set the flag.
        AppState.getInstance().needRefreshTopicList = false;
        // optType 2 asks to delete reply 1; the step takes effect only after the confirm dialog's
        // positive button is clicked.
        pageAction(web, "{\"optType\":2,\"cid\":1}");
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(web).getLastEvaluatedJavascript().equals("delRepay({\"id\":1})"));
        // The store field is spelt "replayId".
        assertNull(server.store().find("bbsReplies", "replayId", "1"));
        assertTrue(AppState.getInstance().needRefreshTopicList);
    }

    private static void chooseInMenu(TopicDetailActivity activity, String opera) throws Exception {
        // Opens the more menu, a dialog fragment tagged "TextCommentDialog", waits for its two
        // rows, clicks the row whose title matches opera, and idles so the click's effects run.
        activity.findViewById(R.id.ib_right).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TextCommentDialog");
        RecyclerView items = (RecyclerView) dialog.getDialog().findViewById(R.id.rv_taskOperate);
        until(() -> items.getChildCount() == 2);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().equals(opera)) {
                items.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void moreMenuTopsAndDeletesTheTopic() throws Exception {
        TopicDetailActivity activity = openTopic1();
        chooseInMenu(activity, "置顶");
        until(() -> "置顶成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.store().find("bbsTopics", "topicId", "1").get("top").getAsBoolean());

        chooseInMenu(activity, "删除");
        // Deleting the topic needs confirmation in an alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(activity::isFinishing);
        assertNull(server.store().find("bbsTopics", "topicId", "1"));
        // Deleting the topic also removes its replies from the store.
        assertNull(server.store().find("bbsReplies", "topicId", "1"));
    }

    @Test
    public void addCommentPostsTheReplyWithItsEmoji() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCommentActivity.class).putExtra("topicId", 2);
        AddCommentActivity activity = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
        TextView send = (TextView) activity.findViewById(R.id.tv_confirm);
        // Send stays disabled while the content is empty.
        assertFalse(send.isEnabled());
        ((EditText) activity.findViewById(R.id.et_content)).setText("好的\uD83D\uDC4D");
        // The surrogate pair forms one code point, which the stored reply must hold as the decimal
        // reference "&#128077;".
        send.performClick();
        until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("2", server.store().find("bbsReplies", "content", "好的&#128077;").get("topicId").getAsString());
    }

    @Test
    public void theEmojiPanelOpenedBeforeTheKeyboardHasItsHeight() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCommentActivity.class).putExtra("topicId", 2);
        AddCommentActivity activity = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
        activity.findViewById(R.id.iv_emoji).performClick();
        // The panel gets a positive height even though the keyboard was never shown to measure one
        // from.
        assertTrue(activity.findViewById(R.id.emojicons).getLayoutParams().height > 0);
    }

    @Test
    public void backWithAnEmptyDraftClosesTheCommentScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCommentActivity.class).putExtra("topicId", 2);
        AddCommentActivity activity = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // A full back press, down then up, with nothing typed finishes the screen without any
        // confirm dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
