/*
 * Lets the user pick people to copy on a process form task, then submits that copy request. A
 * refresh fetches the candidate groups for serialNum with GetCcUserListJob. The result handler
 * stores them in ccUsers, and refreshContactList turns them into header and person rows, filtered
 * by the search keyword. Row taps, group select-all and taps on the horizontal selected strip all
 * edit the shared selectedUsers list and keep each row's and group's checked flag in step with it.
 * Confirm asks for a comment in CommentDialog and then starts ProcessCcJob with formTaskId; its
 * result closes the screen.
 */
package com.selroria.libco.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.c_2;
import com.chad.library.a.a.d.a_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libco.R;
import com.selroria.libco.dialog.CommentDialog;
import com.selroria.libco.job.GetCcUserListJob;
import com.selroria.libco.job.ProcessCcJob;
import com.selroria.libco.jobparam.ProcessEntity.ApprovalUsers;
import com.selroria.libco.jobparam.ProcessEntity.ProcessCcParam;
import com.selroria.libco.jobparam.ProcessEntity.ProcessCcResult;
import com.selroria.libco.jobparam.ProcessEntity.ProcessCcUser;
import com.selroria.libco.jobparam.ProcessEntity.ProcessCcUserListParam;
import com.selroria.libco.jobparam.ProcessEntity.ProcessCcUserListResult;
import com.selroria.libco.ui.adapter.CcUserAdapter;
import com.selroria.libco.ui.adapter.CcUserAdapter.CcUserChildItem;
import com.selroria.libco.ui.adapter.CcUserAdapter.CcUserGroupItem;
import com.selroria.libco.ui.adapter.SelectedCcUserAdapter;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChooseCcPersonActivity extends MyLubanBaseActivity {

    /**
     * Both extras are read back in initView under the same keys. serialNum drives the candidate
     * lookup and formTaskId the final submission.
     */
    public static void start(Activity activity, String formTaskId, String serialNum) {
        Intent intent = new Intent(activity, ChooseCcPersonActivity.class);
        intent.putExtra("ChooseCcPersonActivity.formTaskId", formTaskId);
        intent.putExtra("ChooseCcPersonActivity.serialNum", serialNum);
        activity.startActivity(intent);
    }

    /**
     * The two onEventMainThread handlers below, which receive the job results, rely on this
     * returning true.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    private MaterialRefreshLayout refreshLayout;
    private RecyclerView contactList;
    private CcUserAdapter contactAdapter;
    /**
     * Current search text. It is null until the first search or refresh, and refreshContactList
     * turns a null into an empty string.
     */
    private String keyword;
    private LinearLayout searchLayout;
    private EditText searchEdit;
    private LinearLayout selectedLayout;
    private RecyclerView selectedList;
    private TextView confirmText;
    private SelectedCcUserAdapter selectedAdapter;
    /**
     * Raw groups from the last non-empty successful result, kept so that a search can re-filter
     * locally without another request.
     */
    private ArrayList<ProcessCcUser> ccUsers = new ArrayList<>();
    /**
     * The selection that everything else follows: refreshContactList sets row checked flags from
     * it, and the strip and the confirm count reflect it. Membership is tested with contains and
     * remove, so it depends on how CcUserChildItem defines equals.
     */
    private ArrayList<CcUserChildItem> selectedUsers = new ArrayList<>();
    private String formTaskId;
    private String serialNum;

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_choose_cc_person);
        refreshLayout = (MaterialRefreshLayout) getViewById(R.id.mrl_choose_contact);
        contactList = (RecyclerView) getViewById(R.id.rv_choose_contact);
        searchLayout = (LinearLayout) getViewById(R.id.llyt_search);
        searchEdit = (EditText) getViewById(R.id.cedt_search);
        selectedLayout = (LinearLayout) getViewById(R.id.llyt_selected_contact);
        selectedList = (RecyclerView) getViewById(R.id.rv_selected_contact);
        confirmText = (TextView) getViewById(R.id.tv_confirm_choose);
    }

    @Override
    protected void initView() {
        super.initView();
        formTaskId = getIntent().getStringExtra("ChooseCcPersonActivity.formTaskId");
        serialNum = getIntent().getStringExtra("ChooseCcPersonActivity.serialNum");
        TopBar topBar = (TopBar) getViewById(R.id.topbar_choose_contact);
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "选择抄送人", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        //初始化搜索
        searchEdit.setHint("请输入抄送人关键字");
        // A search runs only on the IME search action and re-filters the cached ccUsers with no
        // network call. Returning false leaves the editor's default handling in place.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = searchEdit.getText().toString();
                    refreshContactList();
                }
                return false;
            }
        });
        //初始化刷新布局
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // The keyword is captured here so that, once the reloaded list arrives,
                // refreshContactList applies whatever text is in the search box.
                keyword = searchEdit.getText().toString();
                ProcessCcUserListParam param = new ProcessCcUserListParam();
                param.serialNum = serialNum;
                // Only serialNum is sent; keyword filtering happens locally once the result comes
                // back.
                startJob(new GetCcUserListJob(param));
            }
        });
        //初始化列表
        contactList.setLayoutManager(new LinearLayoutManager(ChooseCcPersonActivity.this));
        //列表适配器
        contactAdapter = new CcUserAdapter(null);
        // The adapter starts with no data; its rows are supplied later by refreshContactList.
        contactList.setAdapter(contactAdapter);
        //列表分组展开收起及人员选中事件监听
        contactAdapter.a(new a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                c entity = (c) adapter.c(position);
                // As the casts show, type 1 is treated as a CcUserGroupItem and type 2 as a
                // CcUserChildItem; any other type is ignored.
                switch (entity.getItemType()) {
                    case 1:
                        // For a header tap, the group's current isExpanded state picks which of
                        // the two adapter calls runs.
                        if (((CcUserGroupItem) entity).isExpanded()) {
                            adapter.b(position, false);
                        } else {
                            adapter.a(position, false);
                        }
                        break;
                    case 2:
                        CcUserChildItem childItem = (CcUserChildItem) entity;
                        // Toggles the person, then mirrors the change in selectedUsers. The
                        // contains check keeps an equal entry from being added twice.
                        childItem.checked = !childItem.checked;
                        if (childItem.checked) {
                            if (!selectedUsers.contains(childItem)) {
                                selectedUsers.add(childItem);
                                updateConfirmCount();
                            }
                        } else {
                            selectedUsers.remove(childItem);
                            updateConfirmCount();
                        }
                        // Recomputes the header's flag from its children: it becomes true only
                        // when every child is checked. For a group of three with two checked, the
                        // loop stops at the third person and the flag stays false.
                        int groupPos = adapter.d(childItem);
                        CcUserGroupItem groupItem = (CcUserGroupItem) adapter.c(groupPos);
                        boolean isChoice = true;
                        for (CcUserChildItem item : groupItem.getSubItems()) {
                            if (!item.checked) {
                                isChoice = false;
                                break;
                            }
                        }
                        groupItem.checked = isChoice;
                        // Everything is redrawn because both the child and its header may have
                        // changed.
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        });
        //列表分组全选状态监听
        contactAdapter.setSelectListener(new CcUserAdapter.CcUserSelectListener() {
            @Override
            public void onItemSelected(CcUserGroupItem groupItem) {
                // Select-all flips the group's current flag and applies that value to every child,
                // so a partly selected group (flag false) becomes fully selected. Adding skips
                // people already in selectedUsers, and removing someone who was not selected
                // leaves the list unchanged.
                boolean isChecked = !groupItem.checked;
                List<CcUserChildItem> subItemList = groupItem.getSubItems();
                for (CcUserChildItem item : subItemList) {
                    item.checked = isChecked;
                    if (isChecked) {
                        if (!selectedUsers.contains(item)) {
                            selectedUsers.add(item);
                            updateConfirmCount();
                        }
                    } else {
                        selectedUsers.remove(item);
                        updateConfirmCount();
                    }
                }
                groupItem.checked = isChecked;
                contactAdapter.notifyDataSetChanged();
            }
        });

        //初始化选中列表
        selectedList.setLayoutManager(new LinearLayoutManager(ChooseCcPersonActivity.this, LinearLayoutManager.HORIZONTAL, false));
        selectedAdapter = new SelectedCcUserAdapter(R.layout.selected_cc_user_recycler_item, selectedUsers);
        selectedList.setAdapter(selectedAdapter);
        // With no item animator, removals from the strip redraw without animation.
        selectedList.setItemAnimator(null);
        //列表item子条目单击事件监听
        selectedAdapter.a(new a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // Returns early for a negative position or one past the last index checked here,
                // so the cast below only sees an in-range position.
                if (position < 0 || position > selectedAdapter.g().size() - 1) {
                    return;
                }
                CcUserChildItem childItem = (CcUserChildItem) adapter.c(position);
                selectedUsers.remove(childItem);
                updateConfirmCount();
                // Unchecks the matching person in the contact list, and the group header with it,
                // since that group can no longer be fully selected. The search covers every group,
                // so if a user is listed under several roles, every copy is unchecked.
                for (c item : contactAdapter.g()) {
                    if (item.getItemType() != 1) {
                        continue;
                    }
                    CcUserGroupItem selectedGroupItem = (CcUserGroupItem) item;
                    for (CcUserChildItem childItem1 : selectedGroupItem.getSubItems()) {
                        if (childItem1.equals(childItem)) {
                            childItem1.checked = false;
                            selectedGroupItem.checked = false;
                            break;
                        }
                    }
                }
                contactAdapter.notifyDataSetChanged();
            }
        });
        //初始化确认
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedUsers.isEmpty()) {
                    showToast("请选择抄送人");
                } else {
                    submitCc();
                }
            }
        });
        //初始化数据
        refreshLayout.autoRefresh();
    }

    /**
     * Builds the dialog prompt from the selected realNames and the request list from their
     * userNames, in selection order. With Ann (ann01) and Bo (bo02) selected, the prompt ends
     * Ann;Bo; and copyToUsers is [ann01, bo02]. The job starts only when the dialog callback
     * delivers input.
     */
    private void submitCc() {
        final ArrayList<String> userList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("抄送给：");
        for (CcUserChildItem childItem : selectedUsers) {
            sb.append(childItem.realName).append(";");
            userList.add(childItem.userName);
        }
        CommentDialog.show("抄送意见", false, sb.toString(), new CommentDialog.CommentInputCallback() {
            @Override
            public void onInput(String input) {
                ProcessCcParam param = new ProcessCcParam();
                param.formTaskId = formTaskId;
                param.copyToUsers = userList;
                // An empty comment leaves message unset rather than sending an empty string.
                if (!TextUtils.isEmpty(input)) {
                    param.message = input;
                }
                startJobWithBusyIndicator(new ProcessCcJob(param), "正在抄送...");
            }
        });
    }

    public void onEventMainThread(ProcessCcResult result) {
        dismissBusyIndicator();
        if (result.isSucc) {
            // On success, needRefreshDetail on the object that AppState.getInstance() returns is
            // set before the screen closes.
            AppState.getInstance().needRefreshDetail = true;
            finish();
            if (result.leaveUserList == null || result.leaveUserList.isEmpty()) {
                Toast.makeText(ChooseCcPersonActivity.this, "抄送成功", Toast.LENGTH_SHORT).show();
                return;
            }
            // leaveUserList holds userNames, so each is mapped back to a realName through
            // selectedUsers, and userNames not in the selection are dropped. If ann01 is reported,
            // the toast lists Ann; between the two fixed phrases.
            ArrayList<String> leaveNames = new ArrayList<>();
            for (CcUserChildItem user : selectedUsers) {
                if (result.leaveUserList.contains(user.userName)) {
                    leaveNames.add(user.realName);
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("抄送成功,");
            for (String name : leaveNames) {
                sb.append(name).append(";");
            }
            sb.append("无法抄送，用户已离职");
            Toast.makeText(ChooseCcPersonActivity.this, sb, Toast.LENGTH_SHORT).show();
        } else if (!result.isExceptionHandled) {
            showToast(result.getErrMsg());
        }
    }

    /**
     * Rebuilds the flat row list, with each header followed by its children, from ccUsers and
     * keyword, and skips groups with no users. With no keyword every group appears. Otherwise a
     * group whose role contains the keyword (case-insensitively) appears whole; for other groups
     * only people whose userName or realName contains it are kept, and the group appears only if
     * at least one matches. Checked flags come from selectedUsers, so a selection survives
     * filtering.
     */
    private void refreshContactList() {
        if (TextUtils.isEmpty(keyword)) {
            keyword = "";
        }
        ArrayList<c> resultData = new ArrayList<>();
        for (ProcessCcUser groupUsers : ccUsers) {
            if (groupUsers.users == null || groupUsers.users.isEmpty()) {
                continue;
            }
            if (TextUtils.isEmpty(keyword)) {//没有搜索关键词
                //分组
                CcUserGroupItem groupItem = new CcUserGroupItem(groupUsers.role);
                groupItem.setExpanded(true);
                resultData.add(groupItem);
                //子条目
                boolean hasSelected = true;
                for (ApprovalUsers user : groupUsers.users) {
                    CcUserChildItem childItem = new CcUserChildItem(user.portraitUuid, user.userName, user.realName);
                    if (selectedUsers.contains(childItem)) {
                        childItem.checked = true;
                    } else {
                        hasSelected = false;
                    }
                    resultData.add(childItem);
                    groupItem.addSubItem(childItem);
                }
                groupItem.checked = hasSelected;
            } else { // 有搜索关键字
                if (groupUsers.role.toLowerCase().contains(keyword.toLowerCase())) {
                    //分组
                    CcUserGroupItem groupItem = new CcUserGroupItem(groupUsers.role);
                    groupItem.setExpanded(true);
                    resultData.add(groupItem);
                    //子条目
                    boolean hasSelected = true;
                    for (ApprovalUsers user : groupUsers.users) {
                        CcUserChildItem childItem = new CcUserChildItem(user.portraitUuid, user.userName, user.realName);
                        if (selectedUsers.contains(childItem)) {
                            childItem.checked = true;
                        } else {
                            hasSelected = false;
                        }
                        resultData.add(childItem);
                        groupItem.addSubItem(childItem);
                    }
                    groupItem.checked = hasSelected;
                } else {
                    // Here the header flag counts only matching people. With keyword li, a group
                    // holding lily (selected) and tom shows just lily, under a checked header.
                    ArrayList<CcUserChildItem> childArrayList = new ArrayList<>();
                    //子条目
                    boolean hasSelected = true;
                    for (ApprovalUsers user : groupUsers.users) {
                        if (user.userName.toLowerCase().contains(keyword.toLowerCase()) ||
                                user.realName.toLowerCase().contains(keyword.toLowerCase())) {
                            CcUserChildItem childItem = new CcUserChildItem(user.portraitUuid, user.userName, user.realName);
                            if (selectedUsers.contains(childItem)) {
                                childItem.checked = true;
                            } else {
                                hasSelected = false;
                            }
                            childArrayList.add(childItem);
                        }
                    }
                    if (!childArrayList.isEmpty()) {
                        //分组
                        CcUserGroupItem groupItem = new CcUserGroupItem(groupUsers.role);
                        groupItem.setExpanded(true);
                        // The header's sub-items are only the matches, so select-all on this
                        // header affects just the filtered people.
                        groupItem.setSubItems(childArrayList);
                        groupItem.checked = hasSelected;
                        resultData.add(groupItem);
                        resultData.addAll(childArrayList);
                    }
                }
            }
        }
        // The keyword goes to the adapter even when it is empty.
        contactAdapter.setHighlightKey(keyword);
        // With no rows, the adapter is given null and the no-match hint instead.
        if (resultData.isEmpty()) {
            contactAdapter.a((List) null);
            contactAdapter.a(this, R.drawable.hint_content_empty, "没有搜索到相关人员", null);
        } else {
            contactAdapter.a(resultData);
        }
    }

    /**
     * Refreshes the strip and the confirm label; with three people selected, the label reads 确定
     * (3).
     */
    private void updateConfirmCount() {
        selectedAdapter.notifyDataSetChanged();
        confirmText.setText(String.format(Locale.CHINA, "确定 (%d)", selectedUsers.size()));
    }

    /**
     * A non-empty success replaces ccUsers and rebuilds the rows, keeping the current selection
     * and keyword, and shows the search and selection bars. A success with an empty list shows the
     * empty hint with the result's message. errCode 1032 shows the data-empty hint and hides both
     * bars. Any other unhandled error shows a retry hint when contactAdapter.g() is empty and only
     * a toast otherwise.
     */
    public void onEventMainThread(ProcessCcUserListResult result) {
        // The refresh indicator is stopped whatever the outcome.
        refreshLayout.finishRefresh();
        if (result.isSucc) {
            if (result.userList != null && !result.userList.isEmpty()) {
                ccUsers.clear();
                ccUsers.addAll(result.userList);
                refreshContactList();
                searchLayout.setVisibility(View.VISIBLE);
                selectedLayout.setVisibility(View.VISIBLE);
            } else {
                contactAdapter.a((List) null);
                contactAdapter.a(this, R.drawable.hint_content_empty, result.getErrMsg(), null);
            }
        } else if (!result.isExceptionHandled) {
            if (result.errCode == 1032) {
                contactAdapter.a((List) null);
                contactAdapter.a(this, R.drawable.hint_data_empty, result.getErrMsg(), null);
                searchLayout.setVisibility(View.GONE);
                selectedLayout.setVisibility(View.GONE);
            } else {
                if (contactAdapter.g().isEmpty()) {
                    contactAdapter.a(this, R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                        @Override
                        public void a() {
                            // Retry goes through the same refresh path as a pull.
                            refreshLayout.autoRefresh();
                        }
                    });
                } else {
                    showToast(result.getErrMsg());
                }
            }
        }
    }
}
