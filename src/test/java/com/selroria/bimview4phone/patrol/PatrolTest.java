/*
 * Exercises the patrol feature under Robolectric against the shared signed-in server, with
 * enterprise 101 selected before each test and the session stopped after it. Tests drive the app's
 * jobs through run, open screens with open and poll asynchronous UI with until. They then check
 * the returned events, the app's caches and what the server's store holds under bvPatrolLogs. The
 * record helper builds the single-entry add request that three of the tests submit. logCount lets
 * a test prove that a refused request wrote nothing.
 */
package com.selroria.bimview4phone.patrol;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.OfflineTaskCache;
import com.selroria.bimview4phone.cache.PatrolCountCache;
import com.selroria.bimview4phone.cache.RsMarkCache;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.GetPatrolTaskProgressEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.jobs.AddPatrolJob;
import com.selroria.bimview4phone.jobs.DeletePatrolLogJob;
import com.selroria.bimview4phone.jobs.GetDeptPatrolTaskProgressJob;
import com.selroria.bimview4phone.jobs.GetEnterpriseMarksJob;
import com.selroria.bimview4phone.jobs.GetPatrolDetailJob;
import com.selroria.bimview4phone.jobs.GetPatrolLogListJob;
import com.selroria.bimview4phone.ui.activity.PatrolRecordActivity;
import com.selroria.bimview4phone.ui.adapter.PatrolPointListAdapter;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseEvent;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseJob;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Patrols: the marks, a project's day list and the calendar counts, adding records (online and offline) and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class PatrolTest {

    @Before
    public void setUp() throws Exception {
        // The session is started before the enterprise switch so that ChangeEnterpriseJob runs
        // signed in; enterprise 101 is the key the mark cache assertions look up later, as in
        // rsMarkMap.get(101).
        SignedIn.start();
        assertTrue(run(new ChangeEnterpriseJob(101), ChangeEnterpriseEvent.class).isSucc);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, pass or fail, so every test gets its own start and stop pair.
        SignedIn.stop();
    }

    /**
     * Builds an add-patrol request with exactly one log entry for markId and the given result, a
     * fixed remark and origin 1; proxyId picks the patrol point, and the offline test passes a qs-
     * prefixed code in its place.
     */
    private static AddPatrolEvent.Arg record(String proxyId, String markId, int result) {
        AddPatrolEvent.Arg arg = new AddPatrolEvent.Arg();
        arg.proxyId = proxyId;
        arg.origin = 1;
        // The current time puts the record on the same day the tests later query with
        // System.currentTimeMillis(), both for the point detail and for the day counts.
        arg.clientCreateTime = System.currentTimeMillis();
        PatrolEntity.RsLogDataLocal data = new PatrolEntity.RsLogDataLocal();
        data.rsMarkId = markId;
        data.result = result;
        // The fixed remark is what the log list and the offline store lookup later match on.
        data.remark = "护栏缺失";
        // Wrapping the singleton in an ArrayList keeps the entry list mutable, which
        // Collections.singletonList alone is not.
        arg.RsLogDataList = new ArrayList<>(Collections.singletonList(data));
        return arg;
    }

    private static int logCount() {
        // Comparing this count before and after a refused add shows that no entry reached the
        // store.
        return server.store().list("bvPatrolLogs").size();
    }

    @Test
    public void marksDayListAndCalendarCounts() throws Exception {
        // The test expects this job to fill RsMarkCache: two marks under enterprise 101, and a
        // name-to-id map that resolves the given name to mark-101-2.
        assertTrue(run(new GetEnterpriseMarksJob(null), PatrolEntity.GetEnterpriseMarksResult.class).isSucc);
        assertEquals(2, RsMarkCache.getInstance().rsMarkMap.get(101).size());
        assertEquals("mark-101-2", RsMarkCache.getInstance().markIdsByEnterprise.get(101).get("质量检查"));

        CreateCollaborationEvent.ProjInfo proj = new CreateCollaborationEvent.ProjInfo();
        proj.ppid = 5001;
        // Opens the record screen with the project (ppid 5001) in extra arg1 and the current time
        // in arg2.
        Intent intent = new Intent().putExtra("arg1", proj).putExtra("arg2", System.currentTimeMillis());
        PatrolRecordActivity screen = open(PatrolRecordActivity.class, intent);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_content);
        // The list fills asynchronously, so the test polls until an adapter is attached and
        // reports one point, rather than reading the list right after open.
        until(() -> list.getAdapter() != null && ((PatrolPointListAdapter) list.getAdapter()).g().size() == 1);
        assertEquals("一号楼塔吊", ((PatrolPointListAdapter) list.getAdapter()).g().get(0).pointName);
        // The value -1 is expected for a point nobody has recorded yet; the detail check in the
        // next test shows -1 for a task without a record as well.
        assertEquals(-1, (int) ((PatrolPointListAdapter) list.getAdapter()).g().get(0).latestResult);

        // the department's two points are due today; after one is patrolled one of two is done
        long now = System.currentTimeMillis();
        // The record uses result 0 on point pp-5002-1, and it still counts as done: the done count
        // below goes from none to 1.
        assertTrue(run(new AddPatrolJob(record("pp-5002-1", "mark-101-1", 0)), AddPatrolEvent.class).isSucc);
        PatrolEntity.GetDeptPatrolTaskProgressParam param = new PatrolEntity.GetDeptPatrolTaskProgressParam();
        param.arg = new PatrolEntity.GetDeptPatrolTaskProgressArg();
        param.arg.deptId = "dept-101-01";
        // Start and end are both the current time, so the query covers only today, the same day
        // getDayCount reads back below.
        param.arg.startDateMillis = now;
        param.arg.endDateMillis = now;
        param.arg.groups = new ArrayList<>();
        GetPatrolTaskProgressEvent progress = run(new GetDeptPatrolTaskProgressJob(param), GetPatrolTaskProgressEvent.class);
        assertTrue(progress.isSucc);
        // The counts are read from PatrolCountCache by department and day rather than from the
        // event, so the assertions prove the job stored them.
        GetPatrolTaskProgressEvent.RsPointDayCountVO today = PatrolCountCache.getInstance().getDayCount("dept-101-01", now);
        assertEquals(2, (int) today.taskTotal);
        assertEquals(1, (int) today.doneCount);
    }

    @Test
    public void abnormalRecordShowsOnThePointAndInItsLogs() throws Exception {
        // Result 1 is the abnormal case. A successful add returns one id in yRsLogIds for the
        // stored entry and leaves nRsLogIds empty. That id is matched against the log list further
        // down.
        AddPatrolEvent added = run(new AddPatrolJob(record("pp-5001-1", "mark-101-1", 1)), AddPatrolEvent.class);
        assertTrue(added.isSucc);
        assertEquals(1, added.result.yRsLogIds.size());
        assertTrue(added.result.nRsLogIds.isEmpty());

        PatrolEntity.RsPointParam point = new PatrolEntity.RsPointParam();
        point.proxyId = "pp-5001-1";
        point.dateMillis = System.currentTimeMillis();
        // fetchPatrolDetail is called directly and returns its result, so no event wait is needed;
        // of the point's first two tasks, only the one just recorded shows result 1.
        PatrolEntity.RsPointVO detail = GetPatrolDetailJob.fetchPatrolDetail(point).rsPointVO;
        assertEquals(1, detail.rsTasks.get(0).latestResult);
        assertEquals(-1, detail.rsTasks.get(1).latestResult);

        PatrolEntity.QueryRsLogParam query = new PatrolEntity.QueryRsLogParam();
        query.proxyId = "pp-5001-1";
        query.result = 1;
        // A page size of 12 exceeds the two logs expected, so a single page holds them all.
        query.pageSize = 12;
        PatrolEntity.GetPatrolLogListResult logs = GetPatrolLogListJob.fetchPatrolLogList(query);
        // Two abnormal logs come back although one was just added, so the point already had one,
        // and the new log is expected first, at index 0.
        assertEquals(2, logs.rsLogVOs.size());
        assertEquals(added.result.yRsLogIds.get(0), logs.rsLogVOs.get(0).id);
        assertEquals("护栏缺失", logs.rsLogVOs.get(0).rsLogRemark);

        // a mark of another enterprise is refused as changed marks, and nothing is stored
        int before = logCount();
        AddPatrolEvent refused = run(new AddPatrolJob(record("pp-5001-1", "mark-102-1", 0)), AddPatrolEvent.class);
        assertFalse(refused.isSucc);
        assertEquals(1005, refused.errCode);
        // An unchanged count shows the refusal happens before any entry is written.
        assertEquals(before, logCount());
    }

    @Test
    public void offlineRecordResolvesItsScannedCodeOnce() throws Exception {
        // The proxy id has the qs- prefix of a scanned code; the offline add must resolve it to
        // pp-5001-1, cache that mapping and store the log under the resolved id.
        AddPatrolEvent.Arg arg = record("qs-pp-5001-1", "mark-101-2", 0);
        arg.isOffline = true;
        arg.offlineTaskId = "offline-1";
        assertTrue(run(new AddPatrolJob(arg), AddPatrolEvent.class).isSucc);
        assertEquals("pp-5001-1", OfflineTaskCache.getInstance().proxyIds.get("qs-pp-5001-1"));
        assertEquals("pp-5001-1", server.store().find("bvPatrolLogs", "rsLogRemark", "护栏缺失").get("proxyId").getAsString());

        // A code that resolves to no point must fail the add, leave no cache entry and write no
        // log.
        AddPatrolEvent.Arg unknown = record("qs-unknown", "mark-101-2", 0);
        unknown.isOffline = true;
        unknown.offlineTaskId = "offline-2";
        int before = logCount();
        AddPatrolEvent failed = run(new AddPatrolJob(unknown), AddPatrolEvent.class);
        assertFalse(failed.isSucc);
        assertNull(OfflineTaskCache.getInstance().proxyIds.get("qs-unknown"));
        assertEquals(before, logCount());
    }

    @Test
    public void onlyTheAuthorDeletesARecord() throws Exception {
        // rslog-2 is expected to be refused with the author-only message and to stay in the store,
        // while rslog-1 is deleted and disappears from it.
        PatrolEntity.DeletePatrolLogEvent others = run(new DeletePatrolLogJob("rslog-2"), PatrolEntity.DeletePatrolLogEvent.class);
        assertFalse(others.isSucc);
        assertEquals("只能删除自己的巡检记录", others.getErrMsg());
        assertNotNull(server.store().find("bvPatrolLogs", "id", "rslog-2"));

        assertTrue(run(new DeletePatrolLogJob("rslog-1"), PatrolEntity.DeletePatrolLogEvent.class).isSucc);
        assertNull(server.store().find("bvPatrolLogs", "id", "rslog-1"));
    }
}
