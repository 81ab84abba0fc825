/*
 * Shows consumption statistics for either one department or one project, and a non-null deptInfo
 * selects the department request while null selects the project one. initData builds the type
 * menu, the current-month range, the list adapter and the pull-to-refresh listener. Every reload
 * goes through triggerRefresh, which scrolls to the top and calls autoRefresh, and the refresh
 * listener then starts a background job. The job's result arrives over the event bus in
 * onEventMainThread, which fills the list or shows an empty or error hint. Menu picks, the date
 * dialog and filters change the shared type, range and group fields before asking for a refresh.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.jobs.GetConsumptionInfoListJob;
import com.selroria.bimview4phone.jobs.GetDeptConsumptionJob;
import com.selroria.bimview4phone.logaspectj.ConsumptionLogGroup;
import com.selroria.bimview4phone.ui.activity.ChooseConsumptionTypeActivity;
import com.selroria.bimview4phone.ui.activity.MultiConsumptionDetailActivity;
import com.selroria.bimview4phone.ui.view.ConsumptionDropDownMenu;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;
import com.selroria.mylubancommon.util.DateUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 消耗量统计页面
 */
public class ConsumeStatisticsFragment extends BVLazyLoadingFragment implements DateSelectDialog.DateSelectListener {

  /**
   * Bundle keys; each factory method stores only one of them, so onCreate reads the other back as
   * null, and that null is what separates the department mode from the project mode.
   */
  private static final String DeptInfoArg = ConsumeStatisticsFragment.class.getSimpleName() + ".deptInfo";
  private static final String ProjInfoArg = ConsumeStatisticsFragment.class.getSimpleName() + ".projInfo";

  // Join points handed to the logging aspect by the collectLog methods
  private static JoinPoint.StaticPart collectLogWithPpidPart;
  private static JoinPoint.StaticPart collectLogPart;

  static {
    // Runs once when the class loads, so both static parts exist before any collectLog call builds
    // a join point from them.
    initJoinPoints();
  }

  /**
   * Read from the shared ConsumptionCache when the instance is created; initData builds the menu
   * titles from its entries and takes the first one as the default type.
   */
  private List<ConsumptionEntity.ConsumptionType> consumptionTypes = ConsumptionCache.getInstance().consumptionTypes;

  private CompInfo.CompItem deptInfo;
  private CreateCollaborationEvent.ProjInfo projInfo;
  /**
   * Group filters set by applyFilter; they go only into department requests and department detail
   * pages, and reloadData clears them.
   */
  private ArrayList<Common.DynamicGroupParam> groups = new ArrayList<>();
  /**
   * Granularity last chosen in the date dialog, passed back in so the dialog reopens on it; it
   * starts as MONTH to match the initial current-month range.
   */
  private WheelMainFragment.DateType dateType = WheelMainFragment.DateType.MONTH;
  /**
   * Bounds of the queried period in epoch milliseconds; initData sets them to the current month,
   * and onDateSelected replaces them only for a valid range that differs.
   */
  private long startMillis, endMillis;
  private ConsumptionEntity.ConsumptionType consumptionType;

  private ConsumptionDropDownMenu dropDownMenu;
  private MaterialRefreshLayout refreshLayout;
  private RecyclerView recyclerView;
  private ConsumptionAdapter adapter;
  private CircleBtn addButton;

  /**
   * Describes the two collectLog overloads, one taking a ppid and a function label and one taking
   * only the label, so each call can wrap its arguments in a JoinPoint for ConsumptionLogGroup.
   */
  private static void initJoinPoints() {
    Factory factory = new Factory("ConsumeStatisticsFragment.java", ConsumeStatisticsFragment.class);
    collectLogWithPpidPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.ConsumeStatisticsFragment",
            "long:java.lang.String", "ppid:function", "", "void"), 438);
    collectLogPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.ConsumeStatisticsFragment",
            "java.lang.String", "function", "", "void"), 441);
  }

  /**
   * Department-mode instance; the item is stored serialized in the arguments, so onCreate reads it
   * back after the fragment is recreated.
   */
  public static ConsumeStatisticsFragment newWithDept(CompInfo.CompItem deptItem) {
    ConsumeStatisticsFragment fragment = new ConsumeStatisticsFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable(DeptInfoArg, deptItem);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Project-mode instance; deptInfo stays null unless reloadData assigns it, so refreshes request
   * project statistics.
   */
  public static ConsumeStatisticsFragment newWithProject(CreateCollaborationEvent.ProjInfo projInfo) {
    ConsumeStatisticsFragment fragment = new ConsumeStatisticsFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable(ProjInfoArg, projInfo);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Replaces the group filters and reloads. A null param or a null group list leaves filters and
   * data as they are, while an empty list clears the filters and still refreshes.
   */
  public void applyFilter(Common.FilterParam filterParam) {
    if (filterParam != null && filterParam.groupParamList != null) {
      groups.clear();
      groups.addAll(filterParam.groupParamList);
      triggerRefresh();
    }
  }

  /**
   * Re-reads the department from BranchCache even before the first load; only after that load does
   * it also clear the group filters and reset the adapter before refreshing.
   */
  public void reloadData() {
    deptInfo= BranchCache.getInstance().getConfig();
    if(isDataLoaded){
      groups.clear();
      adapter.a((List<ConsumptionEntity.ConsumptionInfo>) null);
      adapter.n();
      triggerRefresh();
    }
  }

  /**
   * Closes the drop-down when the page is hidden. When the page becomes visible it reloads if
   * another screen raised the consumptionChanged flag, and clears the flag so the reload runs only
   * once.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (!isVisibleToUser) {
      if (dropDownMenu != null) {
        dropDownMenu.dismiss();
      }
    }

    if (isVisibleToUser) {
      if (AppState.getInstance().consumptionChanged) {
        triggerRefresh();
        AppState.getInstance().consumptionChanged = false;
      }
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      deptInfo = (CompInfo.CompItem) bundle.getSerializable(DeptInfoArg);
      projInfo = (CreateCollaborationEvent.ProjInfo) bundle.getSerializable(ProjInfoArg);
    }
  }

  /**
   * Same flag check for returning from another screen; the getUserVisibleHint test stops a hidden
   * pager page from taking the flag.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (getUserVisibleHint()
        && AppState.getInstance().consumptionChanged) {
      triggerRefresh();
      AppState.getInstance().consumptionChanged = false;
    }
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_datastatistics, container, false);
    initViews(rootView);

    return rootView;
  }

  /**
   * The click listener sits on the inner ibtn_self view of the add button and opens type selection
   * for the current project.
   */
  private void initViews(View rootView) {
    dropDownMenu = (ConsumptionDropDownMenu) rootView.findViewById(R.id.menu_consumeType);
    refreshLayout = (MaterialRefreshLayout) rootView.findViewById(R.id.mrl_consumption_statistics);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_consumption_statistics);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    addButton = (CircleBtn) rootView.findViewById(R.id.iv_addData);
    addButton.findViewById(R.id.ibtn_self).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ChooseConsumptionTypeActivity.start(getActivity(), projInfo, projInfo.deptId);
      }
    });
  }

  @Override public void initData() {
    // Titles follow the order of consumptionTypes, so a menu position indexes the same type in
    // onTypeSelected.
    List<String> typeTitles = new ArrayList<>();
    for (int i = 0; i < consumptionTypes.size(); i++) {
      typeTitles.add(consumptionTypes.get(i).name);
    }
    // The first cached type is the default selection and also the menu's initial title.
    consumptionType = consumptionTypes.get(0);

    Calendar calendar = Calendar.getInstance();
    // Calendar.MONTH counts from zero, so month index 2 is shown as 3月; the label matches the
    // range returned by currentMonthRange below.
    String curMonth = calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月";
    Pair<Long, Long> monthRange = DateUtils.currentMonthRange();
    startMillis = monthRange.first;
    endMillis = monthRange.second;
    dropDownMenu.setup(consumptionType.name, typeTitles, curMonth);

    dropDownMenu.setOnMenuListener(new ConsumptionDropDownMenu.OnMenuListener() {
      @Override public void onTypeSelected(int position, View view) {
        // Only an in-range type that differs by reference from the current one reloads; picking
        // the current type again still gets logged when a project is set.
        if (position < consumptionTypes.size()
            && consumptionTypes.get(position) != consumptionType) {
          consumptionType = consumptionTypes.get(position);
          triggerRefresh();
        }

        // The log call needs a ppid, so it is skipped in department mode.
        if (projInfo != null) {
          collectLog(projInfo.ppid, ProjectLogService.OperationType.TYPE_FILTER_CONSUMPTION.getLabel());
        }
      }

      @Override public void onDateClicked() {
        // The dialog opens on the last granularity and range; this fragment is the listener, so
        // the choice comes back through onDateSelected and the close through onDismissed.
        new DateSelectDialog.Builder(getChildFragmentManager()).setDateType(dateType)
            .setInit(true).setStartStamp(startMillis).setEndStamp(endMillis)
            .setListener(ConsumeStatisticsFragment.this).build();

        if (projInfo != null) {
          collectLog(projInfo.ppid, ProjectLogService.OperationType.TIME_FILTER_CONSUMPTION.getLabel());
        }
      }
    });

    // Starts with no data; rows arrive later through onEventMainThread.
    adapter = new ConsumptionAdapter(R.layout.listitem_datastatistics, null);
    recyclerView.setAdapter(adapter);

    adapter.a(new com.chad.library.a.a.d.a_2() {
      @Override
      public void a(c_2 adapter, View view, int position) {
        // Logged without a ppid, so it also works in department mode.
        collectLog(ProjectLogService.OperationType.SEE_CONSUMPTION_DETAIL.getLabel());

        // The tapped row's item cast from the adapter; openConsumptionDetail does nothing if it is
        // null.
        ConsumptionEntity.ConsumptionInfo info = (ConsumptionEntity.ConsumptionInfo) adapter.c(position);
        openConsumptionDetail(info);
      }
    });

    refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
      @Override public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        // Mode check on every refresh: department when deptInfo is set, from the arguments or from
        // reloadData, otherwise project.
        if (deptInfo == null) {
          requestProjStatistics();
        } else {
          requestDeptStatistics();
        }
      }
    });

    // The first load takes the same refresh-layout path as a pull-to-refresh.
    triggerRefresh();
  }

  /**
   * The department request also carries the group filters and the fixed project types 1, 3 and 4,
   * the same values openConsumptionDetail passes to the detail page.
   */
  private void requestDeptStatistics() {
    ConsumptionEntity.GetDeptConsumptionStatisticParam param =
        new ConsumptionEntity.GetDeptConsumptionStatisticParam();
    param.deptId = deptInfo.id;
    param.consumptionType = consumptionType.type;
    param.groups = groups;
    param.startDateMillis = startMillis;
    param.endDateMillis = endMillis;
    param.projType.add(1);
    param.projType.add(3);
    param.projType.add(4);
    startJob(new GetDeptConsumptionJob(param));
  }

  /**
   * The project request is keyed by ppid and sends no group filters.
   */
  private void requestProjStatistics() {
    ConsumptionEntity.GetProjConsumptionStatisticParam param =
        new ConsumptionEntity.GetProjConsumptionStatisticParam();
    param.ppId = projInfo.ppid;
    param.consumptionType = consumptionType.type;
    param.startDateMillis = startMillis;
    param.endDateMillis = endMillis;
    startJob(new GetConsumptionInfoListJob(param));
  }

  /**
   * Acts only after the first load and once the views and layout manager exist. autoRefresh fires
   * the refresh listener, so every reload trigger shares one spinner and one request path.
   */
  public void triggerRefresh() {
    if(isDataLoaded){
      if (refreshLayout != null && recyclerView != null
          && recyclerView.getLayoutManager() != null) {
        recyclerView.scrollToPosition(0);
        refreshLayout.autoRefresh();
      }
    }
  }

  /**
   * Returning true lets onEventMainThread receive the job results.
   */
  @Override protected boolean shouldRegisterEventBus() {
    return true;
  }

  /**
   * Handles results from both jobs. finishRefresh runs first, so the spinner stops on every
   * outcome, including the early return below.
   */
  public void onEventMainThread(ConsumptionEntity.GetConsumptionStatisticResult result) {
    refreshLayout.finishRefresh();
    if (result.isSucc) {
      if (result.consumptionInfoList != null && !result.consumptionInfoList.isEmpty()) {
        adapter.a(result.consumptionInfoList);
      } else {
        adapter.a((List<ConsumptionEntity.ConsumptionInfo>) null);
        adapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到消耗量", null);
      }

      // The add button is shown only in project mode.
      addButton.setVisibility(deptInfo == null ? View.VISIBLE : View.GONE);
    } else {
      // The error has already been handled elsewhere, so nothing more is shown here.
      if (result.isExceptionHandled) {
        return;
      }

      String errMsg;
      // Code 1001 prefers the server's message, falls back to the fixed permission notice, and
      // later gets an error hint with no retry callback.
      if (result.errCode == 1001) {
        if (result.errMsg != null && !result.errMsg.isEmpty()) {
          errMsg = result.errMsg;
        } else {
          errMsg = "无\"查看消耗量\"功能使用权限，请联系企业管理员";
        }
      } else {
        errMsg = result.getErrMsg();
      }

      // If adapter.g() is empty, the error becomes a hint in the list area; otherwise the current
      // rows stay and the error is only toasted.
      if (adapter.g().isEmpty()) {
        if (result.errCode == 1001) {
          adapter.a(getActivity(), R.drawable.hint_net_error, errMsg, null);
        } else {
          // Every error code other than 1001 gets a retry callback that runs triggerRefresh again.
          adapter.a(getActivity(), R.drawable.hint_net_error, errMsg, new c_2.b() {
            @Override public void a() {
              triggerRefresh();
            }
          });
        }

        addButton.setVisibility(View.GONE);
      } else {
        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void onDateSelected(WheelMainFragment.DateType type, String dateText, long start, long end) {
    // Refuses periods that reach into the future. For year, season and month only the start is
    // checked against the end of today, so the current month passes even though it ends later; for
    // day and custom the end itself is checked.
    switch (type) {
      case YEAR:
      case SEASON:
      case MONTH:
        if (start > DateUtils.endOfToday()) {
          Toast.makeText(getContext(), "不可选择大于今天的时间", Toast.LENGTH_SHORT).show();
          return;
        }
        break;
      case DAY:
      case CUSTOM:
        if (end > DateUtils.endOfToday()) {
          Toast.makeText(getContext(), "不可选择大于今天的时间", Toast.LENGTH_SHORT).show();
          return;
        }
        break;
      default:
        break;
    }

    // Equal bounds are refused too. A valid pick always updates the granularity and tab label, but
    // it reloads only when a bound has changed.
    if (start >= end) {
      Toast.makeText(getContext(), "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
    } else {
      dateType = type;
      if(type == WheelMainFragment.DateType.CUSTOM){
        // Custom ranges show a fixed label instead of the dialog's date text.
        dropDownMenu.setTabText("自定义");
      }else{
        dropDownMenu.setTabText(dateText);
      }

      if (start != startMillis || end != endMillis) {
        startMillis = start;
        endMillis = end;
        triggerRefresh();
      }
    }
  }

  @Override
  public void onDismissed() {
    // Closing the date dialog also closes the drop-down menu.
    dropDownMenu.dismiss();
  }

  /**
   * Builds the detail parameters from the current type, range and tapped row. Project mode sends
   * one group of type 105 keyed by the ppid; department mode sends the dept id, project types 1, 3
   * and 4, the active group filters, and a ProjInfo holding only the department id and name.
   */
  private void openConsumptionDetail(ConsumptionEntity.ConsumptionInfo info) {
    if (info != null) {
      ConsumptionEntity.MultiConsumptionDetailLocalParam param = new ConsumptionEntity.MultiConsumptionDetailLocalParam();
      if (deptInfo == null) {
        param.groups = new ArrayList<>();
        Common.DynamicGroupParam groupParam = new Common.DynamicGroupParam();
        groupParam.type = 105;
        groupParam.value = new Common.DynamicItemParam();
        groupParam.value.key = String.valueOf(projInfo.ppid);
        param.groups.add(groupParam);
        param.projInfo = projInfo;
      } else {
        param.deptId = deptInfo.id;
        param.projType = new ArrayList<>();
        param.projType.add(1);
        param.projType.add(3);
        param.projType.add(4);
        param.groups = groups;
        param.projInfo = new CreateCollaborationEvent.ProjInfo();
        param.projInfo.deptId = deptInfo.id;
        param.projInfo.deptName = deptInfo.name;
      }
      param.consumptionType = consumptionType.type;
      param.consumptionTypeName = consumptionType.name;
      param.startDateMillis = startMillis;
      param.endDateMillis = endMillis;
      param.consumptionName = info.consumptionName;
      param.consumptionUnit = info.consumptionUnit;

      MultiConsumptionDetailActivity.start(getActivity(), param);
    }
  }

  /**
   * Wraps the boxed ppid and the label in a JoinPoint built from the static part, so the log group
   * receives the same arguments it would get from an intercepted call.
   */
  private void collectLog(long ppid, String function) {
    JoinPoint joinPoint = Factory.makeJP(collectLogWithPpidPart, this, this, Conversions.longObject(ppid), function);
    ConsumptionLogGroup.getInstance().logConsumptionView(joinPoint, ppid, function);
  }

  /**
   * Overload without a ppid, sent to the group-action logger instead.
   */
  private void collectLog(String function) {
    JoinPoint joinPoint = Factory.makeJP(collectLogPart, this, this, function);
    ConsumptionLogGroup.getInstance().logConsumptionGroupAction(joinPoint, function);
  }

  private class ConsumptionAdapter extends h<ConsumptionEntity.ConsumptionInfo> {

    /**
     * Up to three decimals with grouping, so with comma grouping 1234567.5 becomes 1,234,567.5.
     */
    DecimalFormat amountFormat = new DecimalFormat("#,###.###");

    public ConsumptionAdapter(int layoutResId, List<ConsumptionEntity.ConsumptionInfo> data) {
      super(layoutResId, data);
    }

    @Override protected void a(e_2 helper, ConsumptionEntity.ConsumptionInfo item) {
      String amount = amountFormat.format(item.quantity);

      TextView tvAmount = (TextView) helper.a(R.id.tv_amount);
      // Long amounts get a smaller font: 1,234,567.5 is 11 characters, so it is drawn at 13sp
      // instead of 14sp.
      if (amount.length() >= 10) {
        tvAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      } else {
        tvAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      }

      tvAmount.setText(amount);
      helper.a(R.id.tv_name, item.consumptionName)
          .a(R.id.tv_unit, item.consumptionUnit);
    }
  }
}
