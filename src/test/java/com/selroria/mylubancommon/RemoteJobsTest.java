/*
 * Runs remote jobs against a StubServer, either through Backend.run or through their static fetch
 * methods, after a sign-in before each test, and checks results against the server's store. attrs
 * and saveAttrs read and write revit attribute settings per ppid. contacts and names fetch a
 * department's members and flatten them to group:name strings. The other tests cover attribute
 * edits, document details, and the download and upload addresses of a stored file.
 */
package com.selroria.mylubancommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.events.CompInfoEvent;
import com.selroria.mylubancommon.events.GetContactsEvent;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.events.MlDownloadUrlEvent;
import com.selroria.mylubancommon.events.MlUploadUrlEvent;
import com.selroria.mylubancommon.events.ModifyAttrEvent;
import com.selroria.mylubancommon.jobs.GetAttrRemoteJob;
import com.selroria.mylubancommon.jobs.GetContactsJob;
import com.selroria.mylubancommon.jobs.GetDocDetailJob;
import com.selroria.mylubancommon.jobs.MlDownloadUrlJob;
import com.selroria.mylubancommon.jobs.MlUploadUrlJob;
import com.selroria.mylubancommon.jobs.ModifyAttrJob;
import com.selroria.mylubancommon.jobs.SaveAttrRemoteJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** Attribute settings and edits, contacts, document details and the cloud document addresses, each job run against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() {
        Backend.signIn(server);
    }

    /**
     * Fetches a revit project's attribute settings, failing the test with the job's errMsg when
     * unsuccessful.
     */
    static CompInfoEvent.RevitUserAttrRemote attrs(int ppid) {
        CompInfoEvent.GetAttrRemoteArg arg = new CompInfoEvent.GetAttrRemoteArg();
        arg.ppid = ppid;
        arg.projtype = "revit";
        CompInfoEvent.GetAttrRemoteResult res = Backend.run(new GetAttrRemoteJob(arg), CompInfoEvent.GetAttrRemoteResult.class);
        assertTrue(res.errMsg, res.isSucc);
        return res.attrRemote;
    }

    /**
     * Saves the given ids as the selected attributes for ppid. showBlank is a Boolean object, so
     * the field may also take null.
     */
    static void saveAttrs(int ppid, Boolean showBlank, String... ids) {
        CompInfoEvent.SaveAttrRemoteArg arg = new CompInfoEvent.SaveAttrRemoteArg();
        arg.param = new CompInfoEvent.RevitUserAttrSettingParam();
        arg.param.ppid = ppid;
        arg.param.projtype = "revit";
        arg.param.showBlank = showBlank;
        arg.param.ids = Arrays.asList(ids);
        assertTrue(Backend.run(new SaveAttrRemoteJob(arg), CompInfoEvent.SaveAttrRemoteResult.class).isSucc);
    }

    @Test
    public void savedAttributeChoiceIsReadBack() {
        CompInfoEvent.RevitUserAttrRemote before = attrs(5001);
        // Before any save there are three attribute groups, and isUserSetAttr is false.
        assertEquals(3, before.attrList.size());
        assertEquals("长度", before.attrList.get(0).revitAttrs.get(0).name);
        assertFalse(before.isUserSetAttr);

        // The user's default (ppid -1) holds for every project until a project has its own.
        saveAttrs(-1, true, "rv-length", "rv-area", "rv-volume", "rv-material", "rv-mark");
        // Project 5001 gets its own setting with only rv-length selected. Every other attribute is
        // therefore reported unselected in this order, including rv-comment, which the default
        // also left out.
        saveAttrs(5001, false, "rv-length");
        CompInfoEvent.RevitUserAttrRemote project = attrs(5001);
        assertTrue(project.isUserSetAttr);
        assertFalse(project.showBlank);
        assertEquals(Arrays.asList("rv-area", "rv-volume", "rv-material", "rv-mark", "rv-comment"), project.noSelectIds);
        // Project 5003 has no setting of its own. It falls back to the default, which left out
        // only rv-comment.
        assertEquals(Collections.singletonList("rv-comment"), attrs(5003).noSelectIds);
    }

    @Test
    public void modifiedAttributeIsStoredAndAnEmptyEditIsRefused() {
        // A single edit setting 注释 under 标识数据 to 已复核 on the element with handle h-1001, floor 1F,
        // project 5001.
        ModifyAttrEvent.MultiModifyParam param = new ModifyAttrEvent.MultiModifyParam();
        param.ppid = 5001L;
        param.projType = "revit";
        ModifyAttrEvent.AttrModify mod = new ModifyAttrEvent.AttrModify();
        mod.pk = "标识数据";
        mod.ik = "注释";
        mod.iv = "已复核";
        ModifyAttrEvent.HandleInfo handle = new ModifyAttrEvent.HandleInfo();
        handle.handle = "h-1001";
        handle.floor = "1F";
        param.modifyInfoList = Collections.singletonList(mod);
        param.handleInfos = Collections.singletonList(handle);
        assertTrue(Backend.run(new ModifyAttrJob(param), ModifyAttrEvent.class).isSucc);
        // The value is looked up by handle in the server's compAttrValues, which shows the edit
        // reached the server.
        JsonObject stored = server.store().find("compAttrValues", "handle", "h-1001");
        assertEquals("已复核", stored.get("iv").getAsString());

        // The same param with an empty edit list is refused with an errMsg, and isExceptionHandled
        // stays false.
        param.modifyInfoList = new ArrayList<>();
        ModifyAttrEvent refused = Backend.run(new ModifyAttrJob(param), ModifyAttrEvent.class);
        assertFalse(refused.isSucc);
        assertEquals("没有要修改的属性", refused.errMsg);
        assertFalse(refused.isExceptionHandled);
    }

    /**
     * Fetches dept-101-01's contacts with an optional keyword. refresh chooses between asking the
     * server and using the department's cached list.
     */
    static GetContactsEvent contacts(String keyword, boolean refresh) {
        GetContactsEvent.Param param = new GetContactsEvent.Param();
        param.deptId = "dept-101-01";
        param.keyword = keyword;
        param.isRefresh = refresh;
        GetContactsEvent res = Backend.run(new GetContactsJob(param), GetContactsEvent.class);
        assertTrue(res.errMsg, res.isSucc);
        return res;
    }

    /**
     * Flattens groups to group:realname strings in the order returned, so assertions check
     * grouping and order at once.
     */
    static List<String> names(GetContactsEvent res) {
        List<String> names = new ArrayList<>();
        for (ContactEntity.BvContactsGroup group : res.data) {
            for (ContactEntity.CoUserInfoItem item : group.contactItems) names.add(group.groupName + ":" + item.realname);
        }
        return names;
    }

    @Test
    public void contactsAreGroupedByRoleAndCachedPerDepartment() {
        GetContactsEvent all = contacts(null, true);
        // Three members in three role groups. The keyword 张 keeps only the matching member.
        assertEquals("[项目经理:演示用户, 施工员:张三, 质检员:李四]", names(all).toString());
        assertEquals("[施工员:张三]", names(contacts("张", true)).toString());

        JsonObject member = new JsonObject();
        member.addProperty("deptId", "dept-101-01");
        member.addProperty("username", "wangwu");
        member.addProperty("realname", "王五");
        member.addProperty("roleName", "施工员");
        // Adding 王五 to the store after the first fetch makes cached and fresh results differ.
        server.store().add("deptMembers", member);
        // A search is not cached, so the department's list is still the cached one until a refresh.
        assertEquals(3, names(contacts(null, false)).size());
        // Without refresh the count stays 3, from the cache of the first full fetch. With refresh
        // 王五 appears in the 施工员 group after 张三.
        assertEquals("[项目经理:演示用户, 施工员:张三, 施工员:王五, 质检员:李四]", names(contacts(null, true)).toString());
    }

    @Test
    public void documentDetailsCarryTheStoredFile() {
        // Document 500101 is backed by the stored file 5b1f0c7e-doc-construction-notes, whose
        // fileSize the details must report.
        GetProjDocEvent.ProjDocDetailRes res = Backend.run(new GetDocDetailJob("500101"), GetProjDocEvent.ProjDocDetailRes.class);
        assertTrue(res.isSucc);
        assertEquals("施工说明", res.DocDetailRes.filename);
        assertEquals(server.store().file("5b1f0c7e-doc-construction-notes").get("fileSize").getAsLong(), res.DocDetailRes.filesize);
        // An unknown id through the static fetch returns an unsuccessful result with no details
        // rather than throwing.
        GetProjDocEvent.ProjDocDetailRes missing = GetDocDetailJob.fetchDocDetail("doc-none");
        assertFalse(missing.isSucc);
        assertNull(missing.DocDetailRes);
    }

    @Test
    public void cloudDocumentAddressesServeAndQuickUpload() throws Exception {
        String uuid = "5b1f0c7e-doc-construction-notes";
        MlDownloadUrlEvent.MlDownloadUrlRes download = MlDownloadUrlJob.fetchDownloadUrl(new MlDownloadUrlEvent.MlDownloadUrlArg(uuid, "dept-101-01"));
        assertTrue(download.errMsg, download.isSucc);
        // The address is fetched with the app's own OkHttp client, and the body must equal the
        // stored bytes. try-with-resources closes the response.
        try (Response response = OkHttpClientMgr.Instance().getOkHttpClient().newCall(new Request.Builder().url(download.downloadUrl).build()).execute()) {
            assertArrayEquals(server.store().bytes(uuid), response.body().bytes());
        }
        assertFalse(MlDownloadUrlJob.fetchDownloadUrl(new MlDownloadUrlEvent.MlDownloadUrlArg("no-file", "dept-101-01")).isSucc);

        MlUploadUrlEvent.MlUploadUrlArg arg = new MlUploadUrlEvent.MlUploadUrlArg();
        arg.projectId = "dept-101-01";
        // The md5 and size of a stored file give isQuick true. With the same md5 but the size
        // raised by one, the upload is not quick.
        arg.fileMd5 = server.store().file(uuid).get("fileMD5").getAsString();
        arg.fileSize = server.store().file(uuid).get("fileSize").getAsInt();
        MlUploadUrlEvent.MlUploadUrlRes quick = MlUploadUrlJob.fetchUploadUrl(arg);
        assertTrue(quick.errMsg, quick.uploadUrlResult.isQuick);
        arg.fileSize++;
        assertFalse(MlUploadUrlJob.fetchUploadUrl(arg).uploadUrlResult.isQuick);
    }
}
