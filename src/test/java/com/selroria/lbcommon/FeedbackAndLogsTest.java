/*
 * Checks feedback and user operation logs against the StubServer shared through Backend. Each test
 * signs in, runs a job through Backend.run to get the event it posts, and then looks in
 * server.store() for what arrived. A feedback commit carries one picture attachment plus a
 * directory for its compressed copy: the upload must be a JPEG, and an unusable directory must
 * stop the commit before any feedback record is added. Logs go through LogService, and the test
 * polls the store for its own group.
 */
package com.selroria.lbcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selroria.lbcommon.ui.feedback.CommitFeedbackJob;
import com.selroria.lbcommon.ui.feedback.FeedbackEvent;
import com.selroria.lbcommon.ui.feedback.GetFeedbackTypeListJob;
import com.selroria.lbcommon.userlog.LogService;
import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.lubanmobile.app.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * Feedback as FeedbackCommonActivity's subclass runs it (types, then a commit with pictures that
 * are compressed and uploaded first), and user operation logs.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndLogsTest {
    StubServer server;
    File dir;

    @Before
    public void signIn() throws Exception {
        // signIn starts the server only on first use; Backend.server then returns that same
        // instance.
        Backend.signIn();
        server = Backend.server();
        dir = AppContext.getContext().getCacheDir();
    }

    @Test
    public void listsTheFeedbackTypes() throws Exception {
        FeedbackEvent.GetFeedbackTypeListResult res = Backend.run(new GetFeedbackTypeListJob(28), FeedbackEvent.GetFeedbackTypeListResult.class);
        assertTrue(res.isSucc);
        assertEquals(3, res.typeList.size());
        assertEquals("功能建议", res.typeList.get(0).typeName);
    }

    /**
     * One attachment, mapped from its path to its file name. The commit sends the content with
     * type 2, product 28 and epid 101.
     */
    static FeedbackEvent.CommitFeedbackArg feedback(File attachment) {
        FeedbackEvent.CommitFeedbackArg arg = new FeedbackEvent.CommitFeedbackArg();
        arg.attachPathNameMap = Collections.singletonMap(attachment.getPath(), attachment.getName());
        arg.content = "图纸无法放大";
        arg.type = 2;
        arg.productId = 28;
        arg.epid = 101;
        return arg;
    }

    File picture() throws Exception {
        File png = new File(dir, "screen.png");
        // A 1600 by 1200 bitmap in one colour is written as PNG, so a JPEG found on the server can
        // only be the job's own compressed output.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void commitsWithACompressedPicture() throws Exception {
        FeedbackEvent.CommitFeedbackResult res = Backend.run(new CommitFeedbackJob(feedback(picture()), dir.getPath()), FeedbackEvent.CommitFeedbackResult.class);
        assertTrue(res.errMsg, res.isSucc);

        JsonArray stored = server.store().list("feedbacks");
        JsonObject last = stored.get(stored.size() - 1).getAsJsonObject();
        assertEquals("图纸无法放大", last.get("content").getAsString());
        JsonObject attach = last.getAsJsonArray("attachs").get(0).getAsJsonObject();
        assertEquals("screen.png", attach.get("fileName").getAsString());
        byte[] uploaded = server.store().bytes(attach.get("fileId").getAsString());
        // The upload is the compressed JPEG, not the picture itself.
        assertEquals((byte) 0xff, uploaded[0]);
        assertEquals((byte) 0xd8, uploaded[1]);
    }

    @Test
    public void aPictureThatCannotBeCompressedIsNotCommitted() throws Exception {
        int before = server.store().list("feedbacks").size();
        // The output directory does not exist, so compression fails. Comparing with the count
        // taken beforehand shows that no feedback record was added.
        String noDir = new File(dir, "missing").getPath();
        FeedbackEvent.CommitFeedbackResult res = Backend.run(new CommitFeedbackJob(feedback(picture()), noDir), FeedbackEvent.CommitFeedbackResult.class);
        assertFalse(res.isSucc);
        assertEquals("压缩图片文件失败啦！", res.errMsg);
        assertEquals(before, server.store().list("feedbacks").size());
    }

    /** The logs of the group the server has received, each with the user that sent it. */
    List<String> logsOf(String group) {
        List<String> users = new ArrayList<>();
        // The list is read while holding the store's monitor, since logs keep arriving while the
        // test thread polls.
        synchronized (server.store()) {
            for (JsonElement e : server.store().list("operLogs")) {
                if (new JsonPrimitive(group).equals(e.getAsJsonObject().get("functionGroup"))) users.add(e.getAsJsonObject().get("username").getAsString());
            }
        }
        return users;
    }

    @Test
    public void userLogsReachTheServer() throws Exception {
        // The nanoTime suffix makes the group unique, so records from other tests or runs are
        // never counted.
        String group = "资料" + System.nanoTime();
        for (int i = 0; i < 5; i++) {
            SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
            log.functionGroup = group;
            log.function = "预览";
            LogService.getInstance().addLog(log);
        }
        // Sent at once when five are queued, else within the 10 s period.
        for (int i = 0; i < 300 && logsOf(group).size() < 5; i++) Thread.sleep(50);
        // Polls up to 300 times at 50 ms each, about 15 s, which covers the 10 s period and stops
        // early once five records arrive. Each record must name the signed-in user demo.
        assertEquals(Collections.nCopies(5, "demo"), logsOf(group));
    }
}
