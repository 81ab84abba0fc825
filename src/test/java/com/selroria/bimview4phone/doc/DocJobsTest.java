/*
 * Robolectric tests that run document jobs through the app's job manager and wait for the result
 * event of a given type with Backend.await. Backend.signIn runs before each test. search and
 * folderPage build the request parameters for project 5001, and names and docIds flatten results
 * into strings for the assertions. The tests cover the folder trees, folder pages, keyword search
 * with cursor paging, the filter conditions, the upload folder tree, tag changes, document upload
 * and the signature.
 */
package com.selroria.bimview4phone.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.path.android.jobqueue.Job;
import com.selroria.bimview4phone.events.AddSignatureEvent;
import com.selroria.bimview4phone.events.DocUploadEvent;
import com.selroria.bimview4phone.events.GetProjDocEvent;
import com.selroria.bimview4phone.events.GetTagListEvent;
import com.selroria.bimview4phone.events.OperaLableEvent;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.events.SearchLabelParam;
import com.selroria.bimview4phone.helper.ProLabelHelper;
import com.selroria.bimview4phone.jobs.AddSignatureJob;
import com.selroria.bimview4phone.jobs.GetDeptLabelJob;
import com.selroria.bimview4phone.jobs.GetDocByProjForlderJob;
import com.selroria.bimview4phone.jobs.GetDocFilterConditionJob;
import com.selroria.bimview4phone.jobs.GetProjDocJob;
import com.selroria.bimview4phone.jobs.GetProjLabelJob;
import com.selroria.bimview4phone.jobs.GetSignatureJob;
import com.selroria.bimview4phone.jobs.GetTagListJob;
import com.selroria.bimview4phone.jobs.GetUserTagTreeJob;
import com.selroria.bimview4phone.jobs.OperaLableJob;
import com.selroria.bimview4phone.jobs.UploadDocJob;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity;
import com.selroria.drawings.Backend;
import com.selroria.lbcommon.business.previewpdf.GetSignatureEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The document jobs against the backend stand-in: folders, folder pages, search, filter, tags, upload, signature. */
@RunWith(RobolectricTestRunner.class)
public class DocJobsTest {

    @Before
    public void signIn() throws Exception {
        Backend.signIn();
    }

    static <T> T run(Class<T> type, Job job) {
        // Queues the job in the background from inside the lambda given to await, which returns
        // the event of the requested type.
        return Backend.await(type, () -> AppContext.getJobManager().addJobInBackground(job));
    }

    static List<String> names(List<ProLabelEvent.Node> nodes) {
        List<String> res = new ArrayList<>();
        for (ProLabelEvent.Node n : nodes) res.add(n.name);
        return res;
    }

    static List<String> docIds(List<AddAttachBaseAdapter.BvDocInfo> docs) {
        List<String> res = new ArrayList<>();
        // Entries of type 1 are folders and are listed as "folder:" plus their name; every other
        // entry is listed by docId, so a mixed result reads as one list.
        for (AddAttachBaseAdapter.BvDocInfo d : docs) res.add(d.type == 1 ? "folder:" + d.filename : d.docId);
        return res;
    }

    static GetProjDocEvent.ProjDocRes search(String key, List<Common.DynamicGroupParam> groups, String cursor, int same, int count) {
        GetProjDocEvent.SearchDocInfoByProjectMobileParam p = new GetProjDocEvent.SearchDocInfoByProjectMobileParam();
        p.ppid = 5001;
        p.searchKey = key;
        p.groups = groups;
        p.modifyTime = cursor;
        p.modifyTimeCount = same;
        p.count = count;
        // The second job argument is key != null, so searches without a keyword pass false; the
        // third is always true here.
        GetProjDocEvent.ProjDocRes res = run(GetProjDocEvent.ProjDocRes.class, new GetProjDocJob(p, key != null, true));
        // The job's error message becomes the failure text when a search fails.
        assertTrue(res.getErrMsg(), res.isSucc);
        return res;
    }

    static List<Common.DynamicGroupParam> group(int type, String key) {
        Common.DynamicGroupParam g = new Common.DynamicGroupParam();
        g.type = type;
        g.value = new Common.DynamicItemParam();
        g.value.key = key;
        // A single immutable group. Callers assign it as the whole list instead of adding to it.
        return Collections.singletonList(g);
    }

    static List<AddAttachBaseAdapter.BvDocInfo> folderPage(String pathId) {
        GetProjDocEvent.SearchByPathParam p = new GetProjDocEvent.SearchByPathParam();
        p.pathId = pathId;
        p.ppid = 5001;
        // Folder pages are requested 12 at a time.
        p.pageSize = 12;
        GetProjDocEvent.ProjDocRes res = run(GetProjDocEvent.ProjDocRes.class, new GetDocByProjForlderJob(p));
        assertTrue(res.getErrMsg(), res.isSucc);
        return res.DocRes;
    }

    @Test
    public void foldersFolderPagesAndKeywordSearch() {
        ProLabelEvent.LabelListRes tree = run(ProLabelEvent.LabelListRes.class, new GetProjLabelJob(5001));
        // Project 5001 has two top-level folders, in this order, and the first folder has 现场照片 as
        // its first child.
        assertEquals(java.util.Arrays.asList("施工资料", "竣工资料"), names(tree.labelList));
        assertEquals("现场照片", tree.labelList.get(0).children.get(0).name);
        ProLabelEvent.LabelListRes dept = run(ProLabelEvent.LabelListRes.class, new GetDeptLabelJob("dept-101-01"));
        // The department tree for dept-101-01 contains its own folder.
        assertTrue(names(dept.labelList).contains("部门制度"));

        List<AddAttachBaseAdapter.BvDocInfo> page = folderPage("fd-5001-1");
        // Folder fd-5001-1 holds a single document, 500101, of type 3 and with a size above zero.
        assertEquals(Collections.singletonList("500101"), docIds(page));
        assertEquals(3, page.get(0).type);
        assertTrue(page.get(0).filesize > 0);

        // A keyword search lists the matching folder first, and the job hands it back as a folder node.
        GetProjDocEvent.ProjDocRes found = search("照片", null, null, 0, 12);
        assertEquals(java.util.Arrays.asList("folder:现场照片", "500102"), docIds(found.DocRes));
        assertEquals("fd-5001-1-1", found.folderNodes.get(0).value);
        // filterTagDocs drops the folder entry from the search result, leaving only the document
        // 500102.
        assertEquals(Collections.singletonList("500102"), docIds(ProLabelHelper.getInstance().filterTagDocs(found.DocRes)));
    }

    @Test
    public void pagesFollowTheModifyTimeCursor() {
        // The first page has a count of 1.
        AddAttachBaseAdapter.BvDocInfo first = search(null, null, null, 0, 1).DocRes.get(0);
        // The second page passes the first doc's modifyTime as the cursor and 1 as
        // modifyTimeCount.
        List<AddAttachBaseAdapter.BvDocInfo> next = search(null, null, first.modifyTime, 1, 1).DocRes;
        assertEquals(1, next.size());
        assertNotEquals(first.docId, next.get(0).docId);
        // The next document differs from the first and is no newer than it, so pages run from
        // newest to oldest.
        assertTrue(next.get(0).modifyTime.compareTo(first.modifyTime) <= 0);
    }

    @Test
    public void filterConditionsNarrowTheSearch() {
        FilterConditionEvent.BaseFilterRequestParam arg = new FilterConditionEvent.BaseFilterRequestParam();
        arg.deptId = "dept-101-01";
        // Loads the filter conditions for the department; the first group has type 401.
        FilterConditionEvent.FilterResult conditions = run(FilterConditionEvent.FilterResult.class, new GetDocFilterConditionJob(arg));
        assertTrue(conditions.isSucc);
        assertEquals(401, (int) conditions.dynamicGroups.get(0).type);
        // The job also stores its groups in FilterCache under the DOC module and the department,
        // and two are expected there.
        assertEquals(2, FilterCache.getInstance().getGroups(ModuleType.DOC, "dept-101-01").size());

        // A group of type 402 with tag key tag-101-2, or of type 401 with key "3", narrows the
        // search to 500102. Key "2" of type 401 excludes it.
        assertEquals(Collections.singletonList("500102"), docIds(search(null, group(402, "tag-101-2"), null, 0, 12).DocRes));
        assertEquals(Collections.singletonList("500102"), docIds(search(null, group(401, "3"), null, 0, 12).DocRes));
        assertFalse(docIds(search(null, group(401, "2"), null, 0, 12).DocRes).contains("500102"));
    }

    @Test
    public void uploadFolderTreeIsFilteredByNameAndGroup() {
        SearchLabelParam.SearchLabelBVParam p = new SearchLabelParam.SearchLabelBVParam();
        p.deptId = "dept-101-01";
        p.searchKey = "照片";
        p.groups = new ArrayList<>();
        // A name search on the upload folder tree keeps only the folder whose name matches 照片.
        ProLabelEvent.LabelListRes byName = run(ProLabelEvent.LabelListRes.class, new GetUserTagTreeJob(false, p, true));
        assertEquals(Collections.singletonList("现场照片"), names(byName.labelList));
        p.searchKey = "";
        p.groups = group(0, "2");
        // With an empty key and a group of type 0 keyed "2", only 竣工资料 remains.
        ProLabelEvent.LabelListRes byGroup = run(ProLabelEvent.LabelListRes.class, new GetUserTagTreeJob(false, p, false));
        assertEquals(Collections.singletonList("竣工资料"), names(byGroup.labelList));
    }

    @Test
    public void tagsAreAddedRenamedAndDeleted() {
        // operaType 1 adds a tag, and the event reports the new id in addTagId.
        OperaLableEvent added = run(OperaLableEvent.class, new OperaLableJob(opera(1, "", "验收")));
        assertTrue(added.getErrMsg(), added.isSucc);
        // The returned tag list includes an entry for the new id.
        assertTrue(added.result.contains(new GetTagListEvent.TagInfo(added.addTagId, "")));
        OperaLableEvent again = run(OperaLableEvent.class, new OperaLableJob(opera(1, "", "验收")));
        // Adding a tag with the same name a second time fails.
        assertFalse(again.isSucc);

        // operaType 3 renames the tag, and the new name is read back through the tag list.
        assertTrue(run(OperaLableEvent.class, new OperaLableJob(opera(3, added.addTagId, "验收资料"))).isSucc);
        assertEquals("验收资料", tag(added.addTagId).tagName);
        // operaType 2 deletes the tag, after which the lookup finds nothing.
        assertTrue(run(OperaLableEvent.class, new OperaLableJob(opera(2, added.addTagId, ""))).isSucc);
        assertEquals(null, tag(added.addTagId));
    }

    private static OperaLableEvent.Arg opera(int type, String id, String name) {
        OperaLableEvent.Arg arg = new OperaLableEvent.Arg();
        arg.operaType = type;
        arg.tagInfo = new GetTagListEvent.TagInfo(id, name);
        return arg;
    }

    private static GetTagListEvent.TagInfo tag(String id) {
        GetTagListEvent list = run(GetTagListEvent.class, new GetTagListJob(true));
        // Fetches the full tag list and scans it for the id, returning null when none matches.
        for (GetTagListEvent.TagInfo t : list.result) if (t.tagId.equals(id)) return t;
        return null;
    }

    @Test
    public void uploadedDocumentIsFiledInItsFolderWithItsTags() {
        DocUploadEvent.UploadDocArg arg = new DocUploadEvent.UploadDocArg();
        arg.uploadItem = new DocUploadEntity.DocUploadItem();
        arg.uploadDocInfo = new DocUploadEvent.UploadDocInfo();
        arg.uploadDocInfo.ppid = 5001;
        arg.uploadDocInfo.relType = 1;
        arg.uploadDocInfo.tagList.add("tag-5001-1");
        DocUploadEvent.FileInfo file = new DocUploadEvent.FileInfo();
        file.uuid = "5b1f0c7e-doc-construction-notes";
        file.extension = "pdf";
        file.fileName = "竣工报告.pdf";
        file.size = 10L;
        arg.uploadDocInfo.files = Collections.singletonList(file);

        // An upload without a pathId fails. The result still carries back the upload item, so the
        // caller can tell which upload failed.
        DocUploadEvent.UploadDocResult noFolder = run(DocUploadEvent.UploadDocResult.class, new UploadDocJob(arg));
        assertFalse(noFolder.isSucc);
        assertEquals(noFolder.uploadItem, arg.uploadItem);

        // With the folder set, the same argument succeeds.
        arg.uploadDocInfo.pathId = "fd-5001-2";
        assertTrue(run(DocUploadEvent.UploadDocResult.class, new UploadDocJob(arg)).isSucc);
        AddAttachBaseAdapter.BvDocInfo doc = folderPage("fd-5001-2").get(0);
        // The file is listed under its name without the ".pdf" extension.
        assertEquals("竣工报告", doc.filename);
        // The tag id tag-5001-1 comes back resolved to its name 施工方案.
        assertEquals("施工方案", doc.tags.get(0).tagName);
    }

    @Test
    public void signatureIsUploadedThenRead() throws Exception {
        String uuid = uploadSignature();
        // Reads the signature back with an empty argument; its uuid must match the one returned by
        // the upload.
        GetSignatureEvent read = run(GetSignatureEvent.class, new GetSignatureJob(""));
        assertTrue(read.isSucc);
        assertEquals(uuid, read.result.signatureInfo.uuid);
    }

    /** A signature image drawn and uploaded as the signature screen does it; its uuid. */
    static String uploadSignature() throws Exception {
        // The PNG goes into the image cache folder, which mkdirs creates if it is missing, so the
        // stream below can open the file.
        File png = new File(StorageHelper.getImageCachePath(), "sign-test.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A white 40 by 20 image, compressed as PNG at quality 100, is the file the signature job
        // uploads.
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AddSignatureEvent.LocalRequestArg arg = new AddSignatureEvent.LocalRequestArg();
        arg.path = png.getPath();
        arg.fileName = png.getName();
        AddSignatureEvent.LocalResponseResult added = run(AddSignatureEvent.LocalResponseResult.class, new AddSignatureJob(arg));
        assertTrue(added.getErrMsg(), added.isSucc);
        // The uuid from the upload is what signatureIsUploadedThenRead compares with the signature
        // it reads back.
        return added.uuid;
    }
}
