/*
 * Shows the state records of one building component, or a set of components, in a project: a
 * pull-to-refresh scroll view holds a list of the currently active states and an expandable
 * life-cycle list of every state with its date ranges. loadData builds a GetCompStateJob from
 * whichever identity the fragment was opened with (component name, floor handles or QR code,
 * chosen by enterType). The GetCompStateEvent result is filtered against the static project state
 * list, sorted, and split into the two lists. Add, edit and finish open other activities, while
 * delete runs an EditCompStateJob whose result is folded in through handleIntentUpdate, the same
 * method that applies results returned from those activities. The static projStates and
 * projStateNodes are shared by every instance and read by findProjState, so projStates must be
 * rebuilt from projStateNodes before any filtering or lookup.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.EditCompStateEvent;
import com.selroria.bimview4phone.events.GetCompStateEvent;
import com.selroria.bimview4phone.events.GetProjStateEvent;
import com.selroria.bimview4phone.jobs.EditCompStateJob;
import com.selroria.bimview4phone.jobs.GetCompStateJob;
import com.selroria.bimview4phone.logaspectj.ModelStateLog;
import com.selroria.bimview4phone.ui.activity.EditStateActivity;
import com.selroria.bimview4phone.ui.activity.SelectStateActivity;
import com.selroria.bimview4phone.ui.activity.StateFinishActivity;
import com.selroria.bimview4phone.ui.adapter.CurrentStateAdapter;
import com.selroria.bimview4phone.ui.adapter.LifeCycleAdapter;
import com.selroria.bimview4phone.ui.qrcode.QrCodeInfo;
import com.selroria.bimview4phone.ui.view.CurrentStateLv;
import com.selroria.bimview4phone.ui.view.LifeCycleExpLv;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * 构件状态fragment
 */
public class CompStateFragment extends BVBaseFragment
        implements LifeCycleAdapter.StateActionListener {


    //构件状态信息列表
    private List<GetProjStateEvent.ProjState> projStateList = new ArrayList<>();
    //keys for each currentstate item
    private List<String> stateKeys = new ArrayList<>();
    //state life info
    private List<GetCompStateEvent.CompStateInfo> compStateInfos = new ArrayList<>();
    // 是否需要刷新当前工程的构件状态
    private boolean needRefresh = true;

    //构件名称
    private Common.CompnameResultParam compnameParam;

    /**
     * Handles of the components shown; in QR mode deleteState replaces this with a one-element
     * list built from the QR code's floor and handle.
     */
    private ArrayList<Common.FloorHandle> floorHandles = new ArrayList<>();
    /**
     * Read only when enterType is 2, where it supplies the project id, floor and handle.
     */
    private QrCodeInfo qrCodeInfo;
    //0：构件名称，1: 构件handle 2: 二维码
    private int enterType = -1;
    /**
     * Project id; in QR mode onCreate overwrites the argument value with the number parsed from
     * qrCodeInfo.ppid.
     */
    private int ppid;
    /**
     * Job built by the last loadData call; if enterType matches none of loadData's cases it keeps
     * its previous value, initially null.
     */
    GetCompStateJob compStateJob = null;
    private CurrentStateLv currentStateView;
    private CurrentStateAdapter currentStateAdapter;
    private LifeCycleExpLv lifeCycleView;
    private LifeCycleAdapter lifeCycleAdapter;
    private ImageButton addButton;
    private PullToRefreshScrollView pullRefreshView;
    private LinearLayout contentLayout;
    private RelativeLayout emptyStateLayout;
    private LinearLayout currentStateLayout;
    /**
     * Set after the first GetCompStateEvent whatever its outcome; until then, becoming visible
     * schedules a delayed refresh.
     */
    private boolean dataLoaded = false;
    /**
     * Once any load has succeeded, later failures show a toast instead of replacing the content
     * with an error page.
     */
    private boolean hasSucceeded = false;
    /**
     * Key of the state whose deletion is in progress, kept so the EditCompStateEvent handler can
     * tell handleIntentUpdate which entry to drop.
     */
    private String deleteStateKey;
    /**
     * Blank footer added to the life-cycle list in onCreateView.
     */
    private View footerView;

    //是否显示时间
    private boolean showTime;

    /**
     * Packs the arguments into a Bundle that onCreate reads back; the key strings here and there
     * must stay identical, and the three objects must be Serializable.
     */
    public static CompStateFragment newInstance(int ppid, Common.CompnameResultParam compnameParam,
                                                ArrayList<Common.FloorHandle> floorHandles, QrCodeInfo qrCodeInfo, int enterType) {
        Bundle args = new Bundle();
        args.putInt("ppid", ppid);
        args.putSerializable("param", compnameParam);
        args.putSerializable("handle", floorHandles);
        args.putSerializable("qrcode", qrCodeInfo);
        args.putInt("entertype", enterType);
        CompStateFragment fragment = new CompStateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 工程状态 列表
     */
    public static List<GetProjStateEvent.ProjState> projStates = new ArrayList<>();

    /**
     * 工程状态 结构树 --- 》Map< String ppid,  ProjStateNode projStateTree>
     */
    public static HashMap<String, GetProjStateEvent.ProjStateNode> projStateNodes = new HashMap<>();

    /**
     * Returning true has the base class subscribe this fragment, which is how both
     * onEventMainThread handlers receive job results.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ppid = args.getInt("ppid");
            compnameParam = (Common.CompnameResultParam) args.getSerializable("param");
            floorHandles = (ArrayList<Common.FloorHandle>) args.getSerializable("handle");
            qrCodeInfo = (QrCodeInfo) args.getSerializable("qrcode");
            enterType = args.getInt("entertype");
            // In QR mode the project id comes from the QR code string, so qrCodeInfo must be
            // non-null and its ppid numeric, or Integer.parseInt throws NumberFormatException.
            if (enterType == 2) {
                ppid = Integer.parseInt(qrCodeInfo.ppid);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_comp_state, container, false);
        currentStateView = (CurrentStateLv) contentView.findViewById(R.id.lv_current_state);
        lifeCycleView = (LifeCycleExpLv) contentView.findViewById(R.id.exlv_life_cycle);
        // The add button sits inside the cbtn_add include, so it is found in two steps: the
        // container first, then its ibtn_self child.
        addButton = (ImageButton) contentView.findViewById(R.id.cbtn_add).findViewById(R.id.ibtn_self);
        pullRefreshView = (PullToRefreshScrollView) contentView.findViewById(R.id.sv_content_pull);
        contentLayout = (LinearLayout) contentView.findViewById(R.id.lnly_content);
        emptyStateLayout = (RelativeLayout) contentView.findViewById(R.id.lnly_empty_currentstate);
        currentStateLayout = (LinearLayout) contentView.findViewById(R.id.lnly_current_state);
        footerView = inflater.inflate(R.layout.footview_compstate, null);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen gets the same identity extras this fragment was created with,
                // plus the current show-time flag.
                Intent intentstate = new Intent(getActivity(), EditStateActivity.class);
                intentstate.putExtra("typestate", EditStateActivity.TYPE_ADD);
                intentstate.putExtra("compname", compnameParam);
                intentstate.putExtra("handle", floorHandles);
                intentstate.putExtra("qrcode", qrCodeInfo);
                intentstate.putExtra("entertype", enterType);
                intentstate.putExtra("ppid_extra", ppid);
                intentstate.putExtra("time", showTime);
                getActivity().startActivity(intentstate);
            }
        });
        // Stays hidden until a load returns the project state tree, since there is nothing to add
        // before the project's states are known.
        addButton.setVisibility(View.INVISIBLE);

        // A pull gesture, and each programmatic setRefreshing call in this class, starts a load
        // through this listener.
        pullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadData();
            }
        });

        // 添加底部空白footer
        lifeCycleView.addFooterView(footerView);
        // 点击分组时刷新列表
        lifeCycleView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Refreshes the rows on every group click; returning false lets the list carry out
                // its default expand or collapse.
                lifeCycleAdapter.notifyDataSetChanged();
                return false;
            }
        });

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapters are given the same list objects that later loads clear and refill in place,
        // so these fields are never reassigned.
        currentStateAdapter = new CurrentStateAdapter(getActivity(), projStateList);
        currentStateView.setAdapter(currentStateAdapter);

        // showTime here is its initial value; later changes reach the adapter through
        // updateTimeline or setUseLocalTime.
        lifeCycleAdapter = new LifeCycleAdapter(compStateInfos, stateKeys, getActivity(), showTime);
        lifeCycleAdapter.setListener(this);
        lifeCycleView.setAdapter(lifeCycleAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadData() {
        // One job constructor per entry mode: 0 queries by component name, 1 by floor handles, 2
        // by the single handle from the QR code; needRefresh and showTime are forwarded to the
        // job.
        switch (enterType) {
            case 0:
                compStateJob = new GetCompStateJob(ppid, compnameParam, needRefresh, showTime);
                break;
            case 1:
                compStateJob = new GetCompStateJob(ppid, floorHandles, needRefresh, showTime);
                break;
            case 2:
                // Reparses the QR project id into a local that shadows the field; onCreate already
                // put the same value into the field.
                int ppid = Integer.parseInt(qrCodeInfo.ppid);
                Common.FloorHandle handle = new Common.FloorHandle(qrCodeInfo.floor, qrCodeInfo.handle);
                List<Common.FloorHandle> handles = new ArrayList<>();
                handles.add(handle);
                compStateJob = new GetCompStateJob(ppid, handles, needRefresh, showTime);
                break;
        }
        startJob(compStateJob);
    }

    public void onEventMainThread(GetCompStateEvent event) {
        // Stops the refresh spinner first so it ends on every outcome, success or failure.
        pullRefreshView.onRefreshComplete();

        if (event.isSucc) {
            hasSucceeded = true;
            // The job reports whether times are shown, and that value overrides the local flag
            // before the lists are rebuilt.
            showTime = event.isShowTime;
            // A success without the project state tree only updates hasSucceeded and showTime; the
            // lists and button are left as they were.
            if (event.isGetTree) {//获取工程状态成功
                // 显示"添加"按钮
                addButton.setVisibility(View.VISIBLE);
                //update currentProject allState;
                projStates = SelectStateActivity.flattenStates(projStateNodes.get("" + ppid));
                // An empty result hides the content and shows the job's own message over the
                // empty-data picture.
                if (event.result.isEmpty()) {
                    contentLayout.setVisibility(View.INVISIBLE);

                    pullRefreshView.setErrorMsg(R.drawable.hint_data_empty, event.errMsg, null);
                } else {
                    // Replaces the contents in place so the adapters keep seeing the same list
                    // object.
                    compStateInfos.clear();
                    compStateInfos.addAll(event.result);
                    updateStateList(compStateInfos);
                }
            }
        } else {
            // Events flagged as already handled produce no message here.
            if (!event.isExceptionHandled) {
                // Code 1000 falls back to a message saying the project has no state information,
                // and also hides the add button and the content.
                if (event.errCode == 1000) {
                    String errMsg = (event.errMsg == null || event.errMsg.isEmpty()) ?
                            "当前工程没有状态信息！\n请先在BE中进行相关设置" : event.errMsg;
                    // 隐藏"添加"按钮
                    addButton.setVisibility(View.INVISIBLE);
                    contentLayout.setVisibility(View.INVISIBLE);
                    pullRefreshView.setErrorMsg(R.drawable.hint_data_empty, errMsg, null);
                } else if (event.errCode == 1005) {
                    // Code 1005 falls back to a no-permission message, shown as a page before any
                    // success and as a toast after.
                    String errMsg = event.errMsg != null && !event.errMsg.isEmpty() ? event.errMsg : "无当前工程权限或工程不存在！\n详情请咨询企业管理员";

                    showErrorOrToast(hasSucceeded, errMsg);
                } else {
                    // Any other failure shows a network-error page with a retry action that
                    // restarts the pull refresh, but only while nothing has loaded yet; afterwards
                    // a toast is enough.
                    String error = event.getErrMsg();
                    if (!hasSucceeded) {
                        pullRefreshView.setErrorMsg(R.drawable.hint_net_error, error, new PullToRefreshBase.OnRetryListener() {
                            @Override
                            public void onNetRetry() {
                                pullRefreshView.setRefreshing();
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // Set on every outcome, so setUserVisibleHint stops scheduling automatic refreshes once
        // any response has arrived.
        dataLoaded = true;
    }

    /**
     * Before any success, the error replaces the page and hides the add button and content; after
     * a success, the loaded data stays and the error is only toasted.
     */
    private void showErrorOrToast(boolean hasSucceeded, String error) {
        if (hasSucceeded) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        } else {
            pullRefreshView.setErrorMsg(R.drawable.hint_data_empty, error, null);
            addButton.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 各种加载成功反映出的状态调整
     */
    private void updateStateList(List<GetCompStateEvent.CompStateInfo> compStateInfos) {
        //过滤并排序
        filterAndSort(compStateInfos);

        // The list has just been filtered in place, so only states still defined in projStates
        // count here; for example, three returned states whose keys are all missing from
        // projStates leave an empty list and the "no states defined" page.
        if (compStateInfos.isEmpty()) {//构件没信息
            currentStateAdapter.notifyDataSetChanged();
            // The life-cycle adapter is still refreshed so it shows the now-empty data with the
            // current time setting.
            lifeCycleAdapter.updateTimeline(showTime);
            contentLayout.setVisibility(View.INVISIBLE);

            pullRefreshView.setErrorMsg(R.drawable.ic_empty_state, "当前构件没有定义状态", null);
        } else {
            // Removes any earlier error or empty page before showing the content.
            pullRefreshView.clearErrorMsg();
            contentLayout.setVisibility(View.VISIBLE);

            //处理当前状态表(若有构件)
            List<GetProjStateEvent.ProjState> activeStates = collectActiveStates(compStateInfos);
            // No state has an open life period, so a placeholder replaces the current-state list.
            if (activeStates.isEmpty()) {//构件无当前状态
                emptyStateLayout.setVisibility(View.VISIBLE);
                currentStateLayout.setVisibility(View.GONE);
            } else {
                emptyStateLayout.setVisibility(View.GONE);
                currentStateLayout.setVisibility(View.VISIBLE);
                projStateList.clear();
                // Refills the adapter's list in place; each collectActiveStates call also rebuilds
                // stateKeys, which the life-cycle adapter holds.
                projStateList.addAll(collectActiveStates(compStateInfos));
                // fitListViewHeight caps the list at five rows, so with more states the rest must
                // be scrolled; for example, 7 active states give a five-row list whose scrollbar
                // stays visible.
                if (projStateList.size() > 5) {
                    currentStateView.setScrollbarFadingEnabled(false);
                } else {
                    currentStateView.setScrollbarFadingEnabled(true);
                }
                currentStateAdapter.notifyDataSetChanged();
                // Must follow notifyDataSetChanged, because the height is measured from the
                // adapter's current rows.
                fitListViewHeight(currentStateView);
            }
            lifeCycleAdapter.updateTimeline(showTime);
            // Every group starts collapsed after a rebuild, so no expansion state carries over to
            // rows that now hold different states.
            collapseAllGroups();
        }
    }

    /**
     * 过滤无效状态并排序
     */
    private void filterAndSort(List<GetCompStateEvent.CompStateInfo> compStates) {
        //过滤掉失效状态，及不属于该工程的状态
        Iterator<GetCompStateEvent.CompStateInfo> stateIterator = compStates.iterator();
        // Removes entries with a null key or a key not in projStates, through the iterator so the
        // list can shrink during iteration.
        while (stateIterator.hasNext()) {
            GetCompStateEvent.CompStateInfo state = stateIterator.next();
            String stateKey = state.stateKey;
            if (stateKey != null) {
                GetProjStateEvent.ProjState projState = findProjState(stateKey);
                if (projState == null) {
                    stateIterator.remove();
                }
            } else {
                stateIterator.remove();
            }
        }

        // The comparator looks up each key's project state, and this relies on the filter above
        // having left only keys that resolve.
        Collections.sort(compStates, new StateInfoComparator());
    }

    /**
     * Orders states by earliest start date, latest first; on equal dates it compares the first
     * character of the trimmed state name, with the Chinese collator when both characters are
     * Chinese and the English collator otherwise.
     */
    class StateInfoComparator implements Comparator {
        Collator englishCollator = Collator.getInstance(Locale.ENGLISH);
        Collator chineseCollator = Collator.getInstance(Locale.CHINA);

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareInfos((GetCompStateEvent.CompStateInfo) lhs, (GetCompStateEvent.CompStateInfo) rhs);
        }

        public int compareInfos(GetCompStateEvent.CompStateInfo infoL, GetCompStateEvent.CompStateInfo infoR) {
            List<GetCompStateEvent.CompStateLife> stateDatesL = infoL.stateDates;
            List<GetCompStateEvent.CompStateLife> stateDatesR = infoR.stateDates;

            // Only the first character of each name is compared; a state name that is blank after
            // trimming makes substring throw StringIndexOutOfBoundsException.
            String sNameL = findProjState(infoL.stateKey).stateName.trim().substring(0, 1);
            String sNameR = findProjState(infoR.stateKey).stateName.trim().substring(0, 1);
            char chL = sNameL.charAt(0);
            char chR = sNameR.charAt(0);

            //按状态的最早开始时间由大到小排序，相同时按名称首字排序
            long left = earliestStartDate(stateDatesL);
            long right = earliestStartDate(stateDatesR);

            // Worked cases: left 200 and right 100 give -1, so the left state comes first; left
            // 100 and right 200 give 1; equal dates with names "B…" and "A…" use the English
            // collator, which puts "A…" first.
            if (left >= right) {
                return (left > right) ? -1 : isChineseChar(chL) && isChineseChar(chR) ?
                        chineseCollator.compare(sNameL, sNameR) : englishCollator.compare(sNameL, sNameR);
            } else {
                return 1;
            }

        }
    }


    /**
     * 判断字符是否为汉字
     */
    public static boolean isChineseChar(char c) {
        // The range is the CJK Unified Ideographs block of Unicode, so Chinese punctuation and
        // other scripts count as non-Chinese.
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    /**
     * 获取state所有life中的最早startDate
     */
    private long earliestStartDate(List<GetCompStateEvent.CompStateLife> lifes) {
        // Collects every start date and takes the smallest; an empty list makes Collections.min
        // throw NoSuchElementException, so each state needs at least one life entry.
        List<Long> startDates = new ArrayList<Long>();
        for (GetCompStateEvent.CompStateLife life : lifes) {
            startDates.add(life.startDate);
        }
        return (long) Collections.min(startDates);
    }

    /**
     * 收集当前状态表
     */
    private List<GetProjStateEvent.ProjState> collectActiveStates(List<GetCompStateEvent.CompStateInfo> compStates) {
        // A state counts as active when any of its life entries has an endDate of -1, i.e. an open
        // period; for example, lives ending at 500 and at -1 make the state active.
        List<GetProjStateEvent.ProjState> activeStates = new ArrayList<>();
        stateKeys.clear();
        for (GetCompStateEvent.CompStateInfo compState : compStates) {
            String stateKey = compState.stateKey;
            boolean isActive = false;
            if (stateKey != null) {
                for (GetCompStateEvent.CompStateLife life : compState.stateDates) {
                    if (life.endDate == -1) {
                        isActive = true;
                        break;
                    }
                }
            } else {
                continue;
            }
            if (isActive) {
                // The key is recorded even when the lookup below fails, so stateKeys and the
                // returned list line up only while every key resolves, which filterAndSort
                // ensures.
                stateKeys.add(stateKey);
                GetProjStateEvent.ProjState state = findProjState(stateKey);
                if (state != null) {
                    activeStates.add(state);
                }
            }
        }
        return activeStates;
    }

    /**
     * 依据key 找 state
     */
    public static GetProjStateEvent.ProjState findProjState(String stateKey) {
        // Linear scan returning the first state whose key equals the argument; an empty list or no
        // match returns null, and every projState.stateKey must be non-null.
        if (projStates != null && !projStates.isEmpty()) {
            for (GetProjStateEvent.ProjState projState : projStates) {
                if (projState.stateKey.equals(stateKey)) {
                    return projState;
                }
            }
        } else {
            return null;
        }
        return null;

    }

    /**
     * @param stateKey 点击 完成状态时返回
     */
    @Override
    public void onStateFinish(String stateKey, GetCompStateEvent.CompStateLife stateDate) {
        // The finish screen gets the identity extras plus the state key and the chosen life entry;
        // handleIntentUpdate accepts a "finish_state_succ" key_extra.
        Intent intentfinish = new Intent(getActivity(), StateFinishActivity.class);
        intentfinish.putExtra("compname", compnameParam);
        intentfinish.putExtra("handle", floorHandles);
        intentfinish.putExtra("qrcode", qrCodeInfo);
        intentfinish.putExtra("entertype", enterType);
        intentfinish.putExtra("statekey", stateKey);
        intentfinish.putExtra("statelife", stateDate);
        intentfinish.putExtra("ppid_extra", ppid);
        intentfinish.putExtra("time", showTime);
        getActivity().startActivity(intentfinish);
    }

    @Override
    public void onStateEdit(String stateKey, GetCompStateEvent.CompStateLife stateDate) {
        // Same extras as the finish screen, with the editor opened in edit mode rather than add
        // mode.
        Intent intentstate = new Intent(getActivity(), EditStateActivity.class);
        intentstate.putExtra("typestate", EditStateActivity.TYPE_EDIT);
        intentstate.putExtra("compname", compnameParam);
        intentstate.putExtra("handle", floorHandles);
        intentstate.putExtra("qrcode", qrCodeInfo);
        intentstate.putExtra("entertype", enterType);
        intentstate.putExtra("statekey", stateKey);
        intentstate.putExtra("statelife", stateDate);
        intentstate.putExtra("ppid_extra", ppid);
        intentstate.putExtra("time", showTime);
        getActivity().startActivity(intentstate);
    }

    @Override
    public void onStateDelete(final String stateKey) {
        // Deletion starts only from the confirm button; cancelling or touching outside the dialog
        // does nothing.
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.prompt_title))
                .setMessage("确认删除本条状态记录?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteState(stateKey);
                        // The delete operation is logged with isSucc false as soon as it is
                        // confirmed, before the job reports its outcome.
                        collectLog(ProjectLogService.OperationType.DELETE_COMPSTATE.getLabel(), false, ppid);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show()
                .setCanceledOnTouchOutside(true);
    }

    private void deleteState(String stateKey) {
        // Stored before the job starts so the result handler knows which entry to remove locally.
        deleteStateKey = stateKey;
        EditCompStateJob deleteJob = null;
        // Builds the deletion request in the same identity mode as loading; the name mode copies
        // every search field from compnameParam, including its own ppid.
        switch (enterType) {
            case 0:
                EditCompStateEvent.CompStateByCompnameUpdateParam editCompstateByname = new EditCompStateEvent.CompStateByCompnameUpdateParam();
                editCompstateByname.floorCompnames = compnameParam.floorCompnames;
                editCompstateByname.projType = compnameParam.projType;
                editCompstateByname.ppid = compnameParam.ppid;
                editCompstateByname.searchKey = compnameParam.searchKey;
                editCompstateByname.groups = compnameParam.groups;
                editCompstateByname.delStateKeys = wrapInList(stateKey);

                deleteJob = new EditCompStateJob(editCompstateByname, showTime, 1, false);
                break;
            case 1:
                EditCompStateEvent.CompStateByHandleUpdateParam editHandleByname = new EditCompStateEvent.CompStateByHandleUpdateParam();
                editHandleByname.ppid = ppid;
                editHandleByname.handles = floorHandles;
                editHandleByname.delStateKeys = wrapInList(stateKey);
                deleteJob = new EditCompStateJob(editHandleByname, showTime, 1, false);
                break;
            case 2:
                // QR mode reuses the handle-based request and overwrites the floorHandles field
                // with a one-element list, which the extras sent to later screens then carry.
                editHandleByname = new EditCompStateEvent.CompStateByHandleUpdateParam();
                Common.FloorHandle handle = new Common.FloorHandle(qrCodeInfo.floor, qrCodeInfo.handle);
                floorHandles = new ArrayList<>();
                floorHandles.add(handle);
                editHandleByname.ppid = ppid;
                editHandleByname.handles = floorHandles;
                editHandleByname.delStateKeys = wrapInList(stateKey);

                deleteJob = new EditCompStateJob(editHandleByname, showTime, 1, false);
                break;
        }
        // The busy indicator started here is dismissed in the EditCompStateEvent handler.
        startJobWithBusyIndicator(deleteJob, "正在删除该条状态...");

    }

    public void onEventMainThread(EditCompStateEvent event) {
        // Only events with typeEvent 1 are handled; any other EditCompStateEvent reaching this
        // fragment is ignored.
        if (event.typeEvent == 1) {
            ((LbBaseActivity) getActivity()).dismissBusyIndicator();
            if (event.isSucc) {
                Toast.makeText(getActivity(), "删除成功!", Toast.LENGTH_SHORT).show();
                // Builds the same Intent shape that handleIntentUpdate reads, so a local deletion
                // goes through the same path as results from other screens.
                Intent intentdelete = new Intent();
                intentdelete.putExtra("update", true);
                intentdelete.putExtra("deleteKey", deleteStateKey);
                intentdelete.putExtra("key_extra", "del_state_succ");
                handleIntentUpdate(intentdelete);
            } else if (!event.isExceptionHandled) {
                String errMsg = event.errMsg;
                if (event.errCode == 1000) {
                    // Code 1000 falls back to a "state missing or already deleted" message, drops
                    // the cached tree for this project and starts a full refresh.
                    errMsg = (event.errMsg == null || event.errMsg.isEmpty()) ? "当前状态不存在或已删除！" : event.errMsg;
                    // 刷新状态列表
                    projStateNodes.remove("" + ppid);
                    if (pullRefreshView != null) {
                        pullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        pullRefreshView.setRefreshing();
                    }
                }
                // Any error message left at this point, including the code 1000 fallback, is shown
                // as a toast.
                if (errMsg != null) {
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Request objects take a list of keys to delete, so the single key is wrapped in a new list.
     */
    private List<String> wrapInList(String stateKey) {
        List<String> stateKeys = new ArrayList<>();
        stateKeys.add(stateKey);
        return stateKeys;
    }

    /**
     * Walks group indexes up to the size of compStateInfos, which the life-cycle adapter uses for
     * its groups.
     */
    private void collapseAllGroups() {
        for (int i = 0; i < compStateInfos.size(); i++) {
            if (lifeCycleView.isGroupExpanded(i)) {
                lifeCycleView.collapseGroup(i);
            }
        }
    }

    /**
     * 说    明: 根据ListView的所有子项的高度设置其高度
     * 注    意: 该方法必须在 为listView的子项繁衍绑定数据之后 调用，否则调用方法无效
     */
    public void fitListViewHeight(ListView lv) {
        // Sums the measured heights of at most the first five rows plus the dividers between them;
        // for example, 3 rows of 60 px with 2 px dividers give 180 + 2 × 2 = 184 px, and 7 rows
        // give five rows plus four dividers.
        ListAdapter la = lv.getAdapter();
        if (la == null) return;
        int totalHeight = 0;
        for (int i = 0; i < la.getCount(); i++) {
            View listItem = la.getView(i, null, lv);
            if (listItem == null) continue;
            // Measuring with 0 for both specs asks each row for its unconstrained natural size.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
            // 最多只找5项
            if (i == 4) {
                break;
            }
        }
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        // Dividers are counted only between the rows included, one fewer than min(count, 5); the
        // method is called only after at least one active state was found.
        params.height = totalHeight + (lv.getDividerHeight() * (Math.min(la.getCount(), 5) - 1));
        lv.setLayoutParams(params);
        lv.requestLayout();
    }

    public void handleIntentUpdate(Intent data) {
        // A "state_error" flag only starts a full refresh; the "update" branch below can still run
        // for the same Intent.
        if (data.getBooleanExtra("state_error", false)) {
            // 刷新状态列表
            if (pullRefreshView != null) {
                pullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                pullRefreshView.setRefreshing();
            }
        }
        if (data.getBooleanExtra("update", false)) {
            // When "update" is true, key_extra must be present, since equals is called on it
            // directly.
            if (data.getStringExtra("key_extra").equals("del_state_succ")) {
                String deleteStateKey = data.getStringExtra("deleteKey");
                // Drops the entry with the deleted key and rebuilds both lists from what remains.
                for (int i = 0; i < compStateInfos.size(); i++) {
                    if (compStateInfos.get(i).stateKey.equals(deleteStateKey)) {
                        compStateInfos.remove(i);
                        updateStateList(compStateInfos);
                    }
                }

            } else if (data.getStringExtra("key_extra").equals("edit_state_succ")
                    || data.getStringExtra("key_extra").equals("finish_state_succ")) {
                EditCompStateEvent.CompStateParam editstate = (EditCompStateEvent.CompStateParam) data.getSerializableExtra("editstate");
                boolean isShowTime = data.getBooleanExtra("is_show_time", false);
                boolean isTimeChange = data.getBooleanExtra("timeIsChange", false);
                // 仅"是否显示时间"变化时只更新生命周期列表
                if (!isTimeChange && isShowTime != showTime && !data.getBooleanExtra("isFinishState", false)) {
                    showTime = isShowTime;
                    lifeCycleAdapter.setUseLocalTime(showTime);
                } else {
                    // Replaces the entry with the same key by a new entry built from the returned
                    // request; its position does not matter because updateStateList sorts again.
                    if (editstate != null) {
                        String stateKey = editstate.stateKey;
                        GetCompStateEvent.CompStateLife compStateLife = editstate.stateDate;
                        // The replacement entry holds only the single returned life, whatever the
                        // state held before.
                        List<GetCompStateEvent.CompStateLife> compStateLifeList = new ArrayList<>();
                        compStateLifeList.add(compStateLife);

                        GetCompStateEvent.CompStateInfo info = new GetCompStateEvent.CompStateInfo();
                        info.stateKey = stateKey;
                        info.stateDates = compStateLifeList;
                        for (int i = 0; i < compStateInfos.size(); i++) {
                            if (compStateInfos.get(i).stateKey.equals(stateKey)) {
                                compStateInfos.remove(i);
                                compStateInfos.add(info);
                            }
                        }
                        // The flag is updated before the rebuild so updateTimeline receives the
                        // new value.
                        showTime = isShowTime;
                        updateStateList(compStateInfos);
                    }
                }

            } else if (data.getStringExtra("key_extra").equals("add_state_succ")) {
                if (pullRefreshView != null) {
                    // After an add, the next load passes needRefresh true only if the show-time
                    // flag differs from the current one; the change takes effect through the
                    // refresh started below.
                    if (data.getBooleanExtra("is_show_time", false) != showTime) {
                        needRefresh = true;
                    } else {
                        needRefresh = false;
                    }
                    pullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    pullRefreshView.setRefreshing();
                }
            }
        }
    }

    public void refreshDelayed() {
        // After a 1000 ms delay on the main thread, starts a pull refresh from the top, which
        // reaches loadData through the refresh listener.
        AppContext.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                pullRefreshView.setRefreshing();
            }
        }, 1000);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only becoming visible before the first response triggers a load; later visibility
        // changes leave the data as it is.
        if (isVisibleToUser) {
            if (!dataLoaded) {
                refreshDelayed();
            }
        }
    }


    /**
     * Static description of the collectLog execution, built once in the static initializer and
     * reused for each call.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("CompStateFragment.java", CompStateFragment.class);
        // The signature records the method as private (modifier value 2), with its parameter types
        // and names and a void return.
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.CompStateFragment", "java.lang.String:boolean:int", "function:isSucc:ppid", "", "void"), 758);
    }

    private void collectLog(String oper, boolean isSucc, int ppid) {
        // Wraps the call in a JoinPoint with this fragment as both caller and target and boxes the
        // arguments, then passes it with the raw values to the ModelStateLog singleton, which
        // receives every logged operation.
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this,
                new Object[]{oper, Conversions.booleanObject(isSucc), Conversions.intObject(ppid)});

        ModelStateLog.getInstance().logModelState(joinPoint, oper, isSucc, ppid);
    }
}
