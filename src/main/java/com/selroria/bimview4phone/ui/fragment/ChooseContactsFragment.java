/*
 * Shows contacts grouped under headers and lets the user pick one contact, or several in multi
 * mode, then hands the choice back to the caller. newInstance packs the arguments, onCreate
 * unpacks them into the creator, selected and sign username lists, and onCreateView builds the
 * views and listeners. When the pull header is ready it starts a refresh, which calls loadContacts
 * to start a GetContactsJob. The result comes back as a GetContactsEvent in onEventMainThread,
 * which marks prior selections and refills the shared groups list. The check, sign and remove
 * callbacks keep the item flags, the username lists, selectedItems and the static uuid and role
 * maps in step until confirm or a single tap returns the result.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.adapter.ContactGroupAdapter;
import com.selroria.bimview4phone.ui.adapter.SelectedContactAdapter;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.events.GetContactsEvent;
import com.selroria.mylubancommon.jobs.GetContactsJob;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.HorizontalListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Receives check, group-check and sign taps from ContactGroupAdapter and removal taps from the
 * selected-head-icon strip's SelectedContactAdapter.
 */
public class ChooseContactsFragment extends BVBaseFragment implements ContactGroupAdapter.OnContactCheckListener, SelectedContactAdapter.OnSelectedRemoveListener {

    private LayoutInflater inflater;
    private PullToRefreshExpandableListView refreshListView;
    private ExpandableListView expandableListView;
    private LinearLayout selectedParent;
    private LinearLayout selectedHeadIconContainer;
    private HorizontalListView selectedHeadIconList;
    private TextView confirmButton;

    private ContactGroupAdapter groupAdapter;
    private SelectedContactAdapter selectedAdapter;
    /**
     * The same list instance is given to groupAdapter, so it is refilled in place rather than
     * replaced; a new list here would leave the adapter showing stale rows.
     */
    private List<ContactEntity.BvContactsGroup> groups = new ArrayList<>();
    /**
     * Shared with SelectedContactAdapter and returned as the result; contains and remove use
     * CoUserInfoItem.equals, so placeholder items built from usernames must compare equal to
     * loaded items for matching to work.
     */
    private List<ContactEntity.CoUserInfoItem> selectedItems = new ArrayList<>();

    private ContactEntity.ChooseContactsArg chooseArg;

    /**
     * Username lists seeded from the caller's argument; selectedUsernames and signUsernames are
     * then edited by every check, sign and remove callback.
     */
    public List<String> creatorUsernames = new ArrayList<>();
    public List<String> selectedUsernames = new ArrayList<>();
    public List<String> signUsernames = new ArrayList<>();

    private String keyword = "";
    private String deptId;

    /**
     * False until the first contacts event or a search; pull-down passes it as isRefresh, so only
     * the very first load is requested as a non-refresh load.
     */
    private boolean refreshPending;
    private boolean searchMode;
    /**
     * Stays true until the first successful load, so placeholder entries for preselected usernames
     * are added to selectedItems only once.
     */
    private boolean firstLoad = true;

    private Class<?> returnClass;

    /**
     * Static, so entries outlive this fragment and are shared by every instance; uuidMap and
     * roleMap supply uuid and role to placeholder items built on first load.
     */
    public static HashMap<String, String> uuidMap = new HashMap<>();
    public static HashMap<String, String> roleMap = new HashMap<>();

    /**
     * The bundle keys written here must match those read back in onCreate.
     */
    public static ChooseContactsFragment newInstance(ContactEntity.ChooseContactsArg chooseArg, Class<?> returnCls, boolean isSearch, String keyword) {
        ChooseContactsFragment fragment = new ChooseContactsFragment();
        Bundle args = new Bundle();
        args.putSerializable("ChooseContactsFragment.chooseContactsArg", chooseArg);
        args.putSerializable("ChooseContactsFragment.returnCls", returnCls);
        args.putBoolean("ChooseContactsFragment.isSearch", isSearch);
        args.putString("ChooseContactsFragment.keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the selection empty so that the first load rebuilds it from selectedUsernames.
        selectedItems.clear();

        Bundle args = getArguments();
        if (args != null) {
            chooseArg = (ContactEntity.ChooseContactsArg) args.getSerializable("ChooseContactsFragment.chooseContactsArg");
            if (chooseArg != null && chooseArg.creaters != null) {
                creatorUsernames.addAll(chooseArg.creaters);
            }
            if (chooseArg != null && chooseArg.contacts != null) {
                selectedUsernames.addAll(chooseArg.contacts);
            }
            if (chooseArg != null && chooseArg.signContacts != null) {
                signUsernames.addAll(chooseArg.signContacts);
            }
            returnClass = (Class<?>) args.getSerializable("ChooseContactsFragment.returnCls");
            searchMode = args.getBoolean("ChooseContactsFragment.isSearch");
            keyword = args.getString("ChooseContactsFragment.keyword");
            // Reads deptId from chooseArg without a null check, so callers must supply a non-null
            // argument; setListeners also relies on it for isMultiMode and needSign.
            deptId = chooseArg.deptId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_choose, container, false);
        initViews(view);
        setListeners();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View view) {
        // Kept for inflating the multi-mode footer in setListeners.
        inflater = LayoutInflater.from(getActivity());
        refreshListView = (PullToRefreshExpandableListView) view.findViewById(R.id.content_ptre_lv);
        expandableListView = refreshListView.getRefreshableView();
        selectedParent = (LinearLayout) view.findViewById(R.id.llyt_selected_headicon_parent);
        selectedHeadIconContainer = (LinearLayout) view.findViewById(R.id.lnly_selected_headicon);
        selectedHeadIconList = (HorizontalListView) view.findViewById(R.id.hlv_selected_headicon);
        confirmButton = (TextView) view.findViewById(R.id.tv_confirm_choose);
        confirmButton.setEnabled(false);
    }

    private void setListeners() {
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // Every pull-down reloads; after the first response, or in search mode, the job is
                // asked for a refresh.
                loadContacts(refreshPending || searchMode);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {

            }
        });
        // Multi mode adds a non-selectable footer and shows the selected-head-icon strip; single
        // mode hides the strip and returns on the first child tap.
        if (chooseArg.isMultiMode) {
            View footView = inflater.inflate(R.layout.footview_comp_defect_list, null);
            refreshListView.getRefreshableView().addFooterView(footView, null, false);
            selectedHeadIconContainer.setVisibility(View.VISIBLE);
            selectedAdapter = new SelectedContactAdapter(getActivity(), selectedItems);
            selectedHeadIconList.setAdapter(selectedAdapter);
            selectedAdapter.setOnSelectedRemoveListener(this);
        } else {
            selectedHeadIconContainer.setVisibility(View.GONE);
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    ContactEntity.CoUserInfoItem item = groups.get(groupPosition).contactItems.get(childPosition);
                    if (item != null) {
                        // In search mode the result is delivered by relaunching returnClass with
                        // CLEAR_TOP and result code 1 in the extras, otherwise through
                        // setResult(1) and finish.
                        if (searchMode) {
                            Intent intent = new Intent(getActivity(), returnClass);
                            intent.putExtra("response", item);
                            intent.putExtra("type_key_on_new_intent", 2);
                            intent.putExtra("key_result_code", 1);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                        } else {
                            Intent data = new Intent();
                            data.putExtra("response", item);
                            getActivity().setResult(1, data);
                            getActivity().finish();
                        }
                    }
                    // Returning false leaves the click unconsumed by this listener.
                    return false;
                }
            });
        }
        // Once the pull header is ready, setRefreshing fires onPullDownToRefresh, which triggers
        // the initial load.
        refreshListView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
            @Override
            public void onFinish() {
                refreshListView.setRefreshing();
            }
        });
        // Built after chooseArg is known because the adapter's checkboxes and sign markers depend
        // on multi mode and needSign.
        groupAdapter = new ContactGroupAdapter(getActivity(), groups, chooseArg.isMultiMode, chooseArg.needSign);
        groupAdapter.setOnContactCheckListener(this);
        expandableListView.setAdapter(groupAdapter);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caps the result at 500 people: with 501 selected only a toast is shown and
                // nothing is returned.
                if (selectedItems.size() > 500) {
                    Toast.makeText(getActivity(), "选择人数不能超过500人！", Toast.LENGTH_SHORT).show();
                } else {
                    if (selectedItems != null) {
                        // Multi-select results use result code 2 and also carry the sign
                        // usernames, either via a relaunch of returnClass in search mode or via
                        // setResult and finish.
                        if (searchMode) {//搜索模式
                            Intent intent = new Intent(getActivity(), returnClass);
                            intent.putExtra("response", (Serializable) selectedItems);
                            intent.putExtra("key_result_code", 2);
                            intent.putExtra("type_key_on_new_intent", 2);
                            intent.putExtra("key_sign_contacts", (Serializable) signUsernames);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Intent data = new Intent();
                            data.putExtra("response", (Serializable) selectedItems);
                            data.putExtra("key_sign_contacts", (Serializable) signUsernames);
                            getActivity().setResult(2, data);
                            getActivity().finish();
                        }
                    }
                }
            }
        });

    }

    /**
     * Called on the main thread by the event bus, which is enabled by shouldRegisterEventBus; it
     * stops the pull spinner and busy indicator whether or not the load succeeded.
     */
    public void onEventMainThread(GetContactsEvent event) {
        refreshListView.onRefreshComplete();
        // From now on pull-downs request a refresh.
        refreshPending = true;
        ((LbBaseActivity) getActivity()).dismissBusyIndicator();
        if (event.isSucc) {
            selectedParent.setVisibility(View.VISIBLE);
            refreshListView.clearErrorMsg();
            // Clearing and refilling the existing list keeps the adapter bound to the same
            // instance.
            groups.clear();
            groups.addAll(markSelectedContacts(event.data));
            // No groups: show the empty-result hint and keep pull-from-start enabled so the user
            // can retry.
            if (groups.isEmpty()) {
                groupAdapter.notifyDataSetChanged();
                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                refreshListView.getErrorView().setClickable(true);
                refreshListView.setErrorMsg(R.drawable.hint_content_empty, "没有搜索到联系人", null);
            } else {
                // The keyword is passed to the adapter before notifying, so rows render against
                // the current search term.
                groupAdapter.setKeyword(keyword);
                groupAdapter.notifyDataSetChanged();
                expandAllGroups(expandableListView, groups.size());
            }
            firstLoad = false;
            // Multi mode copies the uuid of each loaded contact onto the equal selected item,
            // since placeholders from the first load may lack one, and rebuilds uuidMap from those
            // matches.
            if (chooseArg.isMultiMode) {
                if (!selectedItems.isEmpty()) {
                    uuidMap.clear();
                    for (ContactEntity.BvContactsGroup group : groups) {
                        if (group.contactItems != null) {
                            for (ContactEntity.CoUserInfoItem item : group.contactItems) {
                                for (ContactEntity.CoUserInfoItem item2 : selectedItems) {
                                    if (item2.equals(item)) {
                                        item2.uuid = item.uuid;
                                        uuidMap.put(item2.username, item2.uuid);
                                    }
                                }
                            }
                        }
                    }
                }
                selectedAdapter.notifyDataSetChanged();
                confirmButton.setText(String.format("确定(%d)", selectedItems.size()));
            }
        } else {
            // On failure with nothing shown, an error view offers retry, which re-enters the
            // refresh path; with a list already shown, only a toast appears and the old rows stay.
            if (groups.isEmpty()) {
                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                refreshListView.setErrorMsg(R.drawable.hint_net_error, event.errMsg, new PullToRefreshBase.OnRetryListener() {
                    @Override
                    public void onNetRetry() {
                        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        refreshListView.setRefreshing();
                    }
                });
            } else {
                Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Toggles one contact and repaints its check icon directly on the tapped view, then keeps
     * selectedUsernames and the uuid and role maps in step.
     */
    @Override
    public void onChildChecked(int groupPosition, int childPosition, View v) {
        ContactEntity.BvContactsGroup group = groups.get(groupPosition);
        ContactEntity.CoUserInfoItem item = group.contactItems.get(childPosition);
        ImageView checkIcon = (ImageView) v;
        item.isChecked = !item.isChecked;
        checkIcon.setImageResource(item.isChecked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);
        // Unchecking drops the username; checking adds it once and records uuid and role so later
        // placeholder items can be filled in.
        if (selectedUsernames.contains(item.username) && !item.isChecked) {
            selectedUsernames.remove(item.username);
        } else if (item.isChecked) {
            if (!selectedUsernames.contains(item.username)) {
                selectedUsernames.add(item.username);
            }
            uuidMap.put(item.username, item.uuid);
            roleMap.put(item.username, item.role);
        }
        // Recomputes the group's own checkbox; for a group of three where two were checked,
        // checking the third makes allChecked true and flips group.isChecked on.
        boolean allChecked = isGroupAllChecked(groups, group.groupName);
        if (allChecked != group.isChecked) {
            group.isChecked = !group.isChecked;
            groupAdapter.notifyDataSetChanged();
        }
        // In multi mode, unchecking also clears the sign flag and sign entry, since only checked
        // contacts or creators may be marked for signing.
        if (chooseArg.isMultiMode) {
            if (item.isChecked) {
                if (!selectedItems.contains(item)) {
                    selectedItems.add(item);
                }
            } else {
                signUsernames.remove(item.username);
                if (item.isSign) {
                    item.isSign = false;
                    groupAdapter.notifyDataSetChanged();
                }
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item);
                }
            }
            selectedAdapter.notifyDataSetChanged();
            // The confirm label shows the current selection count.
            confirmButton.setText(String.format("确定(%d)", selectedItems.size()));
        }
    }

    /**
     * Applies the group's new checked state to each of its children; in single mode only the item
     * flags change.
     */
    @Override
    public void onGroupChecked(int groupPosition, View v) {
        final ContactEntity.BvContactsGroup group = groups.get(groupPosition);
        group.isChecked = !group.isChecked;
        for (ContactEntity.CoUserInfoItem item : group.contactItems) {
            item.isChecked = group.isChecked;
            if (chooseArg.isMultiMode) {
                if (item.isChecked) {
                    if (!selectedUsernames.contains(item.username)) {
                        selectedUsernames.add(item.username);
                    }
                    uuidMap.put(item.username, item.uuid);
                    roleMap.put(item.username, item.role);
                    if (!selectedItems.contains(item)) {
                        // Creators are checked but kept out of selectedItems here, so they do not
                        // count toward the confirm total or the 500 cap when picked through a
                        // group.
                        if (!creatorUsernames.contains(item.username)) {
                            selectedItems.add(item);
                        }
                    }
                } else {
                    signUsernames.remove(item.username);
                    selectedUsernames.remove(item.username);
                    if (item.isSign) {
                        item.isSign = false;
                    }
                    if (selectedItems.contains(item)) {
                        selectedItems.remove(item);
                    }
                }
            }
        }
        groupAdapter.notifyDataSetChanged();
        if (chooseArg.isMultiMode) {
            selectedAdapter.notifyDataSetChanged();
            confirmButton.setText(String.format("确定(%d)", selectedItems.size()));
        }
    }

    /**
     * Toggles the sign marker only for checked contacts or creators; taps on other rows are
     * ignored.
     */
    @Override
    public void onSignToggled(int groupPosition, int childPosition, View v) {
        ContactEntity.BvContactsGroup group = groups.get(groupPosition);
        ContactEntity.CoUserInfoItem item = group.contactItems.get(childPosition);
        if (item.isChecked || item.isCreater) {
            TextView signIcon = (TextView) v;
            item.isSign = !item.isSign;
            int resId = item.isSign ? R.drawable.shape_need_sign : R.drawable.shape_not_need_sign;
            // Repaints the tapped view directly, so no adapter notify is needed.
            signIcon.setBackground(this.getResources().getDrawable(resId));
            if (item.isSign) {
                if (!signUsernames.contains(item.username)) {
                    signUsernames.add(item.username);
                }
            } else {
                signUsernames.remove(item.username);
            }
        }
    }

    /**
     * Finds the first group with this name, which must exist in the list, and returns true only
     * when it has at least one child and every child is checked; an empty group yields false.
     */
    private boolean isGroupAllChecked(List<ContactEntity.BvContactsGroup> originList, String groupName) {
        ContactEntity.BvContactsGroup group = null;
        for (ContactEntity.BvContactsGroup group2 : originList) {
            if (group2.groupName.equals(groupName)) {
                group = group2;
                break;
            }
        }
        boolean isAllChecked = false;
        for (ContactEntity.CoUserInfoItem item : group.contactItems) {
            if (!item.isChecked) {
                return false;
            }
            isAllChecked = true;
        }
        return isAllChecked;
    }

    /**
     * Removes the group indicator and collapses then expands each group so every group is shown
     * open after data changes.
     */
    private void expandAllGroups(ExpandableListView expandableListView, int groupCount) {
        if (groupCount > 0) {
            expandableListView.setGroupIndicator(null);
            for (int i = 0; i < groupCount; i++) {
                // Collapsing first resets any previous expand state before expanding again.
                expandableListView.collapseGroup(i);
                expandableListView.expandGroup(i);
            }
        }
    }

    /**
     * Ignores positions past the end of selectedItems, then removes the contact from all three
     * selection lists.
     */
    @Override
    public void onRemoveSelected(int position) {
        if (selectedItems.size() >= (position + 1)) {
            ContactEntity.CoUserInfoItem item = selectedItems.get(position);
            // The item's role is used as the group name to find its row; if no group matches, for
            // example when the role is null, only the selection lists change.
            String groupName = item.role;
            selectedItems.remove(item);
            selectedUsernames.remove(item.username);
            signUsernames.remove(item.username);
            ContactEntity.BvContactsGroup group = null;
            for (ContactEntity.BvContactsGroup group2 : groups) {
                if (group2.groupName.equals(groupName)) {
                    group = group2;
                    break;
                }
            }
            if (group != null) {
                for (ContactEntity.CoUserInfoItem item2 : group.contactItems) {
                    // Matches by username because the selected item may be a placeholder rather
                    // than the row object itself.
                    if (item2.username.equals(item.username)) {
                        item2.isChecked = false;
                        item2.isSign = false;
                        break;
                    }
                }
                // Re-derives the group checkbox after clearing one child.
                group.isChecked = isGroupAllChecked(groups, groupName);
                groupAdapter.notifyDataSetChanged();
            }
            selectedAdapter.notifyDataSetChanged();
            confirmButton.setText(String.format("确定(%d)", selectedItems.size()));
        }
    }

    /**
     * Sends the current department and keyword to GetContactsJob; the outcome arrives later as a
     * GetContactsEvent in onEventMainThread.
     */
    private void loadContacts(boolean isRefresh) {
        GetContactsEvent.Param param = new GetContactsEvent.Param();
        param.deptId = deptId;
        param.keyword = keyword;
        param.isRefresh = isRefresh;
        this.startJob(new GetContactsJob(param));
    }

    /**
     * Marks loaded contacts from the username lists and, on first load, seeds selectedItems; in
     * single mode it returns the groups untouched and the confirm button stays disabled.
     */
    private List<ContactEntity.BvContactsGroup> markSelectedContacts(List<ContactEntity.BvContactsGroup> groups) {
        if (chooseArg.isMultiMode) {
            // Drops sign entries that are neither creators nor selected: with signUsernames [a,
            // b], selectedUsernames [a] and no creators, only a remains.
            for (Iterator<String> iterator = signUsernames.iterator(); iterator.hasNext(); ) { //清理一下那些数据
                String signUsername = iterator.next();
                if (!creatorUsernames.contains(signUsername) && !selectedUsernames.contains(signUsername)) {
                    iterator.remove();
                }
            }
            for (int i = 0; i < groups.size(); i++) {
                ContactEntity.BvContactsGroup group = groups.get(i);
                for (int k = 0; k < group.contactItems.size(); k++) {
                    ContactEntity.CoUserInfoItem item = group.contactItems.get(k);
                    // Creators are both checked and flagged, which allows them to be marked for
                    // signing in onSignToggled.
                    if (creatorUsernames.contains(item.username)) {
                        item.isChecked = true;
                        item.isCreater = true;
                    }
                    if (selectedUsernames.contains(item.username)) {
                        item.isChecked = true;
                    }
                    if (signUsernames.contains(item.username)) {
                        item.isSign = true;
                    }
                }
                // A group is only ever set checked here, never cleared, so a reused group object
                // keeps its earlier checked state.
                boolean allChecked = isGroupAllChecked(groups, group.groupName);
                if (allChecked) {
                    group.isChecked = true;
                }
            }
            // Builds placeholder items from usernames alone, taking uuid and role from the static
            // maps, which may hold no entry and leave them null.
            if (firstLoad) {//第一次刷新初始化选中的人
                for (String username : selectedUsernames) {
                    ContactEntity.CoUserInfoItem item = new ContactEntity.CoUserInfoItem();
                    item.username = username;
                    item.isChecked = true;
                    boolean isSign = signUsernames.contains(username);
                    String uuid = uuidMap.get(username);
                    item.isSign = isSign;
                    item.uuid = uuid;
                    item.role = roleMap.get(username);
                    if (!selectedItems.contains(item)) {
                        selectedItems.add(item);
                    }
                }
            }
            // Enables confirm only once a load has been handled in multi mode.
            confirmButton.setEnabled(true);
        }
        return groups;
    }

    /**
     * Public entry for searches: stores the keyword, enters search mode and starts a refresh,
     * which reaches loadContacts(true) through the pull-down listener.
     */
    public void onSearch(String keyword) {
        this.keyword = keyword;
        searchMode = true;
        refreshPending = true;
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setRefreshing();
    }

    /**
     * Returns destStr unless it is null or empty; for example ("-", "") gives "-" and ("-", "x")
     * gives "x".
     */
    public static String valueOrDefault(String defaultStr, String destStr) {
        if (destStr == null || destStr.equals(""))
            return defaultStr;
        else
            return destStr;
    }

    /**
     * Formats as label(detail): ("A", "B") gives "B(A)"; a null or empty label returns the detail
     * alone.
     */
    public static String labelWithDetail(String defaultDetail, String label) {
        if (label == null || label.equals("")) {
            return defaultDetail;
        } else {
            return String.format("%s(%s)", label, defaultDetail);
        }
    }
}
