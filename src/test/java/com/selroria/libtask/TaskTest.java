/*
 * Runs Robolectric UI and job tests of the task module against the server that SignedIn starts and
 * signs in to. Before each test the TaskCache singleton is cleared, and after it SignedIn is
 * stopped. Each test drives screens by clicking their views, then polls with until for the
 * asynchronous outcome. It checks both the toast or list on screen and the task record in
 * server.store(). The tests cover today's list and completing a task from its status icon,
 * creating a task with its empty-theme check, commenting on the detail screen, completing and
 * reactivating a task, and the operation log. They also cover renaming through the edit form,
 * choosing and adding tags with the duplicate checks, and the filter groups returned by
 * TaskFilterJob.
 */
package com.selroria.libtask;

import static com.selroria.libco.SignedIn.answer;
import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.openNext;
import static com.selroria.libco.SignedIn.server;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;
import com.google.gson.JsonObject;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.libtask.filter.TaskCache;
import com.selroria.libtask.jobparam.TaskDetailAndCommentListEvent;
import com.selroria.libtask.jobparam.TaskDetailEvent;
import com.selroria.libtask.jobs.GetTaskDetailAndCommentListJob;
import com.selroria.libtask.jobs.TaskFilterJob;
import com.selroria.libtask.ui.activity.CreateTaskActivity;
import com.selroria.libtask.ui.activity.EditTaskActivity;
import com.selroria.libtask.ui.activity.TaskDetailActivity;
import com.selroria.libtask.ui.activity.TaskTagListActivity;
import com.selroria.libtask.ui.adapter.TaskListAdapter;
import com.selroria.libtask.ui.adapter.TaskTagAdapter2;
import com.selroria.libtask.ui.fragment.TaskListFragment;
import com.selroria.libtask.ui.fragment.TaskOperateRecordFragment;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Tasks: today's list and completing from it, a new task, the detail with comments, completion and activation, edit, tags, the operation log and the filter groups. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /**
     * TaskCache keeps added tags across screens; clearing it stops tags added by one test from
     * appearing in the lists of another.
     */
    @Before
    public void setUp() throws Exception {
        SignedIn.start();
        TaskCache.clearInstance();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    /**
     * Reads the server's current record of a task by its taskId, so assertions check what the app
     * actually sent.
     */
    private static JsonObject task(String id) {
        return server.store().find("tasks", "taskId", id);
    }

    @Test
    public void todayListCompletesFromStatus() throws Exception {
        // The fragment is obtained through ServiceLocator, the same entry point other modules use.
        TaskListFragment fragment = (TaskListFragment) ServiceLocator.getTaskService().createListFragment();
        SignedIn.host(fragment);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.rv_taskList);
        TaskListAdapter adapter = (TaskListAdapter) list.getAdapter();
        // Waits for both the data (one task) and a laid-out row, because the click below needs a
        // child view.
        until(() -> adapter.g().size() == 1 && list.getChildCount() > 0);
        assertEquals("核对三层钢筋用量", adapter.g().get(0).taskName);
        assertEquals("演示用户", ((TextView) list.getChildAt(0).findViewById(R.id.tv_task_person)).getText().toString());

        // Clicking the status icon completes the task; the test then expects the toast, the row
        // leaving the list and status 1 on the server.
        list.getChildAt(0).findViewById(R.id.iv_task_status).performClick();
        until(() -> "任务已完成".equals(ShadowToast.getTextOfLatestToast()) && adapter.g().isEmpty());
        assertEquals(1, task("1").get("status").getAsInt());
    }

    @Test
    public void newTaskForToday() throws Exception {
        // A host activity is opened first so that openCreateTask has a screen to start from;
        // openNext then picks up the CreateTaskActivity it started.
        open(SignedIn.Host.class, new Intent());
        ServiceLocator.getTaskService().openCreateTask();
        CreateTaskActivity form = openNext(CreateTaskActivity.class);
        // Confirming with an empty theme must show the empty-theme toast instead of submitting.
        form.findViewById(R.id.tv_confirm).performClick();
        assertEquals("主题不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edt_theme)).setText("浇筑四层楼板");
        // The high-priority choice is stored on the server as priority 3.
        form.findViewById(R.id.tv_priority_high).performClick();
        form.findViewById(R.id.tv_confirm).performClick();
        until(() -> form.isFinishing());
        // Saving sets the flag that asks the task list to reload.
        assertTrue(AppState.getInstance().needRefreshTaskList);
        JsonObject created = server.store().find("tasks", "taskName", "浇筑四层楼板");
        // Only the theme and priority were entered, so the project, classification 0, a positive
        // start time, the signed-in user as the responsible user and the single participant are
        // all filled in by the form itself.
        assertEquals("dept-101-01", created.get("projectId").getAsString());
        assertEquals(3, created.get("priority").getAsInt());
        assertEquals(0, created.get("classification").getAsInt());
        assertTrue(created.get("startTimestamp").getAsLong() > 0);
        assertEquals("demo", created.getAsJsonObject("responsibleUser").get("passport").getAsString());
        assertEquals(1, created.getAsJsonArray("participants").size());
    }

    @Test
    public void detailCommentsCompletesAndActivates() throws Exception {
        TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent()
                .putExtra("taskId", "1").putExtra("taskIsComplete", false).putExtra("taskType", 2));
        // Waits until the name view exists and holds the loaded name, because the detail loads
        // after the screen opens.
        until(() -> detail.findViewById(R.id.tv_taskName) != null
                && "核对三层钢筋用量".equals(((TextView) detail.findViewById(R.id.tv_taskName)).getText().toString()));
        ViewGroup tags = (ViewGroup) detail.findViewById(R.id.task_tags_flowview);
        assertEquals("钢筋", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("中", ((TextView) detail.findViewById(R.id.iv_priority)).getText().toString());

        // The edit button opens the comment dialog, which is found by its fragment tag
        // "TextCommentDialog".
        detail.findViewById(R.id.tv_edit).performClick();
        SignedIn.until(() -> detail.getSupportFragmentManager().findFragmentByTag("TextCommentDialog") != null);
        DialogFragment input = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("TextCommentDialog");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // typing; the dialog asks for the keyboard after 300 ms
        ((EditText) input.getView().findViewById(R.id.et_content)).setText("已复核完毕");
        input.getView().findViewById(R.id.tv_send).performClick();
        until(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // The stored task already had one comment, so a successful send leaves two.
        assertEquals(2, task("1").getAsJsonArray("comments").size());

        // The same button toggles the state: the first click completes the task and sets
        // "complete" to true in the screen's result intent, and the second click activates it
        // again.
        detail.findViewById(R.id.llyt_complete).performClick();
        until(() -> "任务已完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, task("1").get("status").getAsInt());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("complete", false));
        MaterialRefreshLayout refresh = (MaterialRefreshLayout) detail.findViewById(R.id.mrly_refresh);
        // The second click is made only after the refresh started by the completion has ended.
        until(() -> !refresh.isRefreshing());
        detail.findViewById(R.id.llyt_complete).performClick();
        until(() -> "任务已激活".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, task("1").get("status").getAsInt());

        TaskOperateRecordFragment records = TaskOperateRecordFragment.newInstance("1", new ArrayList<>());
        SignedIn.host(records);
        // The fragment is marked visible after it is hosted, and only then is its list expected to
        // fill.
        records.setUserVisibleHint(true);
        RecyclerView rows = (RecyclerView) records.getView().findViewById(R.id.rv_taskOperateList);
        // Three records are expected, with the activation just made in the top row.
        until(() -> rows.getAdapter().getItemCount() == 3);
        assertEquals("激活了任务", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_describe)).getText().toString());
    }

    @Test
    public void editRenamesTask() throws Exception {
        TaskDetailEvent.RequestParam param = new TaskDetailEvent.RequestParam();
        param.taskId = "1";
        param.commentListParam = new TaskDetailEvent.CommentListParam();
        // Fetches the task bean through the same job the detail screen uses, and hands it to the
        // edit form under the "taskId" extra.
        TaskDetailEvent.TaskDetailBean bean = SignedIn.run(new GetTaskDetailAndCommentListJob(param), TaskDetailAndCommentListEvent.Result.class).taskDetail;
        EditTaskActivity form = open(EditTaskActivity.class, new Intent().putExtra("taskId", bean));
        ((EditText) form.findViewById(R.id.edt_theme)).setText("复核三层钢筋用量");
        form.findViewById(R.id.tv_confirm).performClick();
        until(() -> form.isFinishing());
        // A saved edit finishes the form with result code 404.
        assertEquals(404, shadowOf(form).getResultCode());
        assertEquals("复核三层钢筋用量", task("1").get("taskName").getAsString());
        // The tags and the two participants are unchanged, which shows that the form sends them
        // back together with the new name.
        assertEquals("[\"钢筋\"]", task("1").get("tags").toString());
        assertEquals(2, task("1").getAsJsonArray("participants").size());
    }

    @Test
    public void tagsAreChosenAndAdded() throws Exception {
        // A tag already in the cache is expected first in the list, ahead of the department's
        // tags.
        TaskCache.getInstance().addedTags.add("安全");
        TaskTagListActivity screen = open(TaskTagListActivity.class, new Intent()
                .putStringArrayListExtra("TaskTagListActivity.selectTagList", new ArrayList<>(Arrays.asList("钢筋")))
                .putExtra("TaskTagListActivity.deptId", "dept-101-01"));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_task_tag_list);
        TaskTagAdapter2 adapter = (TaskTagAdapter2) list.getAdapter();
        until(() -> adapter.g().size() == 3 && list.getChildCount() == 3);
        assertEquals("[安全, 质量, 钢筋]", adapter.g().toString());

        // Clicking the second row selects "质量" in addition to the preselected "钢筋".
        list.getChildAt(1).performClick();
        screen.findViewById(R.id.ib_right2).performClick();
        // answer supplies the text for the input that ib_right2 opens; a name that is already
        // listed is refused with a toast and not added.
        answer("质量");
        assertEquals("标签已经存在", ShadowToast.getTextOfLatestToast());
        // A new tag is placed at the front of both the list and the cache's addedTags.
        answer("防水");
        assertEquals("[防水, 安全, 质量, 钢筋]", adapter.g().toString());
        assertEquals("防水", TaskCache.getInstance().addedTags.get(0));

        screen.findViewById(R.id.btn_confirm).performClick();
        // Confirming returns result code 1 with only the selected tags, so the new, unselected
        // "防水" is absent.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals("[质量, 钢筋]", shadowOf(screen).getResultIntent().getStringArrayListExtra("TaskTagListActivity.selectTagList").toString());

        // opened again, the tags come from the cache; a new tag is listed once
        TaskTagListActivity again = open(TaskTagListActivity.class, new Intent()
                .putStringArrayListExtra("TaskTagListActivity.selectTagList", new ArrayList<>()).putExtra("TaskTagListActivity.deptId", "dept-101-01"));
        TaskTagAdapter2 cached = (TaskTagAdapter2) ((RecyclerView) again.findViewById(R.id.rv_task_tag_list)).getAdapter();
        again.findViewById(R.id.ib_right2).performClick();
        answer("混凝土");
        assertEquals("[混凝土, 防水, 安全, 质量, 钢筋]", cached.g().toString());
    }

    @Test
    public void aTagHiddenBySearchIsNotAddedAgain() throws Exception {
        TaskTagListActivity screen = open(TaskTagListActivity.class, new Intent()
                .putStringArrayListExtra("TaskTagListActivity.selectTagList", new ArrayList<>()).putExtra("TaskTagListActivity.deptId", "dept-101-01"));
        TaskTagAdapter2 adapter = (TaskTagAdapter2) ((RecyclerView) screen.findViewById(R.id.rv_task_tag_list)).getAdapter();
        until(() -> adapter.g().size() == 3);
        ((EditText) screen.findViewById(R.id.edt_search_et)).setText("钢");
        screen.findViewById(R.id.ib_right2).performClick();
        answer("质量");
        assertEquals("标签已经存在", ShadowToast.getTextOfLatestToast());
        assertTrue(TaskCache.getInstance().addedTags.isEmpty());
    }

    @Test
    public void theFirstTagOfADepartmentWithoutTagsIsListed() throws Exception {
        TaskTagListActivity screen = open(TaskTagListActivity.class, new Intent()
                .putStringArrayListExtra("TaskTagListActivity.selectTagList", new ArrayList<>()).putExtra("TaskTagListActivity.deptId", "dept-101-02"));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_task_tag_list);
        TaskTagAdapter2 adapter = (TaskTagAdapter2) list.getAdapter();
        // dept-101-02 has no tags: the adapter counts one item while its tag list is empty, so the
        // single row shown is not a tag.
        until(() -> adapter.getItemCount() == 1 && adapter.g().isEmpty() && list.getChildCount() == 1);
        screen.findViewById(R.id.ib_right2).performClick();
        answer("防水");
        // After the add, the only row must be a tag row with a name view holding the new tag.
        until(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.tv_tag_name) != null);
        assertEquals("防水", ((TextView) list.getChildAt(0).findViewById(R.id.tv_tag_name)).getText().toString());
    }

    @Test
    public void filterOffersSortAndTimeGroups() throws Exception {
        FilterConditionEvent.TaskFilterParam param = new FilterConditionEvent.TaskFilterParam();
        param.deptId = "dept-101-01";
        FilterConditionEvent.FilterResult result = SignedIn.run(new TaskFilterJob(param), FilterConditionEvent.FilterResult.class);
        // The first group is the sort group (type 100, named "排序"), and its second option has key
        // "1004". The next is a type 102 group with four options, and the request's deptId comes
        // back as depId.
        assertEquals(100, (int) result.dynamicGroups.get(0).type);
        assertEquals("排序", result.dynamicGroups.get(0).name);
        assertEquals("1004", result.dynamicGroups.get(0).list.get(1).key);
        assertEquals(102, (int) result.dynamicGroups.get(1).type);
        assertEquals(4, result.dynamicGroups.get(1).list.size());
        assertEquals("dept-101-01", result.depId);
    }
}
