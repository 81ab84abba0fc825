/*
 * Shows a project's completed-quantity statistics as an expandable list, filtered by component
 * class and by date range. setDateRange and the filter popups fill the selected classes and the
 * start/end millis, then call queryQuality, which starts a GetQualityJob. The result comes back
 * through onEventMainThread, which rebuilds the class and scc maps, refreshes the adapter and, on
 * the first success only, creates both filter popups. azMode is read once from the intent and
 * picks both the request shape and which response list is parsed. Taps on leaf rows open
 * CompClassQualityActivity with the sccMap entry for that row.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.QualityEntity;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.jobs.GetQualityJob;
import com.selroria.bimview4phone.logaspectj.QualityLog;
import com.selroria.bimview4phone.ui.adapter.QualityAdapter;
import com.selroria.bimview4phone.ui.view.ClassFilterPopup;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mobileui.widget.ListPopWin;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * 已完工工程量统计
 */
public class FinishedQualityActivity extends MyLubanBaseActivity {

    /**
     * Static join point for collectLog(long, String), built once in the static initializer;
     * collectLog pairs it with each call's arguments.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint;

    private TopBar topBar;
    private RelativeLayout classFilterLayout;
    private RelativeLayout timeFilterLayout;
    private TextView classFilterText;
    private TextView timeFilterText;
    private ClassFilterPopup classFilterPopup;
    private ListPopWin timeFilterPopup;
    private RecyclerView recyclerView;
    private QualityAdapter qualityAdapter;
    /**
     * Project id from the intent; -1 when the extra is missing, which queryQuality rejects with a
     * toast.
     */
    private long ppid;
    /**
     * True selects the Az request and response types in queryQuality and onEventMainThread.
     */
    private boolean azMode;

    /**
     * Time filter labels. Their order must match the positions handled in showTimeFilter's switch,
     * and index 4 is rewritten with the chosen custom range.
     */
    private List<String> timeOptions = new ArrayList<>();
    /**
     * Class name to all basic params under it, rebuilt from each successful response.
     */
    private Map<String, ArrayList<QualityEntity.QueryCcBasicParam>> classMap = new LinkedHashMap<>();
    /**
     * Row key to the basic params of one scc. Keys are class+scc, or az+class+scc in AZ mode, and
     * must match the key on level-two and level-three rows for the click lookups to succeed.
     */
    private Map<String, ArrayList<QualityEntity.QueryCcBasicParam>> sccMap = new LinkedHashMap<>();
    /**
     * Copy of classMap taken from the first response only. Later filtered responses leave it as
     * is, so the class filter can still resolve every class.
     */
    private Map<String, ArrayList<QualityEntity.QueryCcBasicParam>> allClassMap = new LinkedHashMap<>();

    /**
     * Cleared after the first successful response, so popups and allClassMap are set up only once.
     */
    private boolean firstLoad = true;
    /**
     * Raw custom-range picks, used to reopen the date dialog where the user left it; both start at
     * the current time.
     */
    private long customStartMillis = System.currentTimeMillis();
    private long customEndMillis = System.currentTimeMillis();
    /**
     * Class filter sent with every query; null means no class restriction, which is the state
     * before any filter is confirmed.
     */
    private List<QualityEntity.QueryCcBasicParam> selectedCcBasics;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        // The file name and class passed here only label the join points this factory builds.
        Factory factory = new Factory("FinishedQualityActivity.java", FinishedQualityActivity.class);
        collectLogJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.FinishedQualityActivity",
                        "long:java.lang.String", "ppid:function", "", "void"), 500);
    }

    /**
     * The extra keys written here must stay identical to the ones bindView reads back.
     */
    public static void start(MyLubanBaseActivity context, long ppid, boolean azMode) {
        Intent intent = new Intent(context, FinishedQualityActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("FinishedQualityActivity.ppid", ppid);
        bundle.putBoolean("FinishedQualityActivity.isAZ", azMode);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        // Returning true is what lets GetQualityResult events reach onEventMainThread.
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();
        setContentView(R.layout.activity_finished_quality);
        topBar = getViewById(R.id.topbar_finished_quality);
        classFilterLayout = getViewById(R.id.rlyt_finished_quality_filter_class);
        timeFilterLayout = getViewById(R.id.rlyt_finished_quality_filter_time);
        classFilterText = getViewById(R.id.tv_finished_quality_filter_class);
        timeFilterText = getViewById(R.id.tv_finished_quality_filter_time);
        recyclerView = getViewById(R.id.rv_finished_quality);

        // Starts the adapter with an empty list, so the first failure in onEventMainThread takes
        // the empty-list branch.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        qualityAdapter = new QualityAdapter(new ArrayList<>());
        recyclerView.setAdapter(qualityAdapter);
        recyclerView.setItemAnimator(null);

        // Intent extras are read here, before initView, whose first date-range call already
        // queries with ppid and azMode.
        ppid = getIntent().getLongExtra("FinishedQualityActivity.ppid", -1);
        azMode = getIntent().getBooleanExtra("FinishedQualityActivity.isAZ", false);
    }

    @Override
    protected void initView() {
        super.initView();
        // Logs the page view before any query runs.
        collectLog(ppid, ProjectLogService.OperationType.LOOK_QUALITY.getLabel());
        topBar.init(R.drawable.topbar_back_selector, RecyclerView.NO_POSITION, RecyclerView.NO_POSITION, "已完工工程量统计", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        // The popups exist only after the first successful load, hence the null checks; before
        // that, taps on the filter bars do nothing.
        classFilterLayout.setOnClickListener(v -> {
            if (classFilterPopup != null)
                classFilterPopup.show(classFilterLayout);
        });
        timeFilterLayout.setOnClickListener(v -> {
            if (timeFilterPopup != null)
                timeFilterPopup.show(timeFilterLayout, timeOptions);
        });

        // Row taps branch on item type. Types 0 and 1 with sub-items call f or e depending on
        // isExpanded. Childless type 1 rows and all type 2 rows open the detail screen, but only
        // when fsCount is positive.
        qualityAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                com.chad.library.a.a.c.c item = (com.chad.library.a.a.c.c) adapter.c(position);
                switch (item.getItemType()) {
                    case 0:
                        QualityEntity.QuantityLevel1 lv1 = (QualityEntity.QuantityLevel1) item;
                        if (lv1.isExpanded()) {
                            adapter.f(position);
                        } else {
                            adapter.e(position);
                        }
                        break;
                    case 1:
                        QualityEntity.QuantityLevel2 lv2 = (QualityEntity.QuantityLevel2) item;
                        if (lv2.hasSubItem()) {
                            if (lv2.isExpanded()) {
                                adapter.f(position);
                            } else {
                                adapter.e(position);
                            }
                        } else {
                            if (lv2.fsCount > 0) {
                                // Passes the same date range as the current list, so the detail
                                // screen matches what was tapped.
                                QualityEntity.QuerySccCompleteInfoParam param = new QualityEntity.QuerySccCompleteInfoParam();
                                param.ppId = (int) ppid;
                                param.scc = lv2.name;
                                param.projectQuantityCcSccEx2 = sccMap.get(lv2.key);
                                param.startDateMillis = startDateMillis;
                                param.endDateMillis = endDateMillis;
                                CompClassQualityActivity.start(FinishedQualityActivity.this, param);
                            }
                        }
                        break;
                    case 2:
                        QualityEntity.QuantityLevel3 lv3 = (QualityEntity.QuantityLevel3) item;
                        if (lv3.fsCount > 0) {
                            QualityEntity.QuerySccCompleteInfoParam param = new QualityEntity.QuerySccCompleteInfoParam();
                            param.ppId = (int) ppid;
                            param.scc = lv3.name;
                            param.projectQuantityCcSccEx2 = sccMap.get(lv3.key);
                            param.startDateMillis = startDateMillis;
                            param.endDateMillis = endDateMillis;
                            CompClassQualityActivity.start(FinishedQualityActivity.this, param);
                        }
                        break;
                }
            }
        });

        // Default filter is the last 7 days ending today; this call also sends the first query.
        setDateRange(-1, -1, -1, 7);
    }

    /**
     * Builds a flat list for the class popup: one node with parent "" and, for each class key in
     * map order, a node whose parent is "全部部位". Every node starts in CHECK_ALL.
     */
    private List<com.multilevel.treelist.a_2> buildClassTree(Map<String, ArrayList<QualityEntity.QueryCcBasicParam>> classMap) {
        List<com.multilevel.treelist.a_2> root = new ArrayList<>();
        com.multilevel.treelist.a_2 node1 = new com.multilevel.treelist.a_2("全部部位", "", "全部部位");
        node1.a(com.multilevel.treelist.a_2.a_3.CHECK_ALL);
        root.add(node1);
        for (Map.Entry<String, ArrayList<QualityEntity.QueryCcBasicParam>> entry : classMap.entrySet()) {
            com.multilevel.treelist.a_2 node2 = new com.multilevel.treelist.a_2(entry.getKey(), "全部部位", entry.getKey());
            node2.a(com.multilevel.treelist.a_2.a_3.CHECK_ALL);
            root.add(node2);
        }
        return root;
    }

    /**
     * Called once, when the time popup is created, so the list is not filled twice.
     */
    private void initTimeOptions() {
        timeOptions.add("最近7天");
        timeOptions.add("最近15天");
        timeOptions.add("最近30天");
        timeOptions.add("全部");
        timeOptions.add("自定义");
    }

    private long startDateMillis;
    private long endDateMillis;

    /**
     * Any -1 among year, month and day is replaced with today's value. Calendar.MONTH counts from
     * 0, hence +1. The end is 23:59:59 of that day, and the start lies daysToMillis(days) earlier
     * plus one second. If that helper yields 604800000 for 7, the start is 23:59:59 minus
     * 604800000 plus 1000, which is 00:00:00 six days before the end day.
     */
    private void setDateRange(int year, int month, int day, int days) {
        if (year == -1) {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
        }
        if (month == -1) {
            Calendar calendar = Calendar.getInstance();
            month = calendar.get(Calendar.MONTH) + 1;
        }
        if (day == -1) {
            Calendar calendar = Calendar.getInstance();
            day = calendar.get(Calendar.DATE);
        }
        String datetime = year + "-" + month + "-" + day + " 23:59:59";
        endDateMillis = Long.parseLong(BvPhoneTool.parseDateToMillis(datetime, "yyyy-MM-dd HH:mm:ss"));
        startDateMillis = endDateMillis - BvPhoneTool.daysToMillis(days) + 1000;
        // Every range change queries at once, using the current class filter.
        queryQuality();
    }

    /**
     * Formats the stamp, keeps the date part before the space, appends 00:00:00 and parses it
     * back, which drops the time of day.
     */
    private long startOfDay(long stamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return Long.parseLong(BvPhoneTool.parseDateToMillis(dateFormat.format(new Date(stamp)).split(" ")[0] + " 00:00:00", "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Same round trip as startOfDay, but pinned to 23:59:59, so a custom end day is included in
     * full.
     */
    private long endOfDay(long stamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return Long.parseLong(BvPhoneTool.parseDateToMillis(dateFormat.format(new Date(stamp)).split(" ")[0] + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Also sets the class filter label as a side effect. It returns null when a node whose c() is
     * "全部部位" is in CHECK_ALL. Otherwise it collects every CHECK_ALL node whose d() is "全部部位",
     * taking params from allClassMap under e().
     */
    private List<QualityEntity.QueryCcBasicParam> getSelectedCcBasics(List<com.multilevel.treelist.a_2> nodes) {
        List<QualityEntity.QueryCcBasicParam> ccBasicParams = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (com.multilevel.treelist.a_2 node : nodes) {
            if (node.c().equals("全部部位") && node.b() == com.multilevel.treelist.a_2.a_3.CHECK_ALL) {
                classFilterText.setText("全部部位");
                // Null rather than an empty list, because queryQuality sends null as "no class
                // restriction".
                ccBasicParams = null;
                return ccBasicParams;
            }
            if (node.d().equals("全部部位") && node.b() == com.multilevel.treelist.a_2.a_3.CHECK_ALL) {
                titles.add(node.e());
                ccBasicParams.addAll(allClassMap.get(node.e()));
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String title : titles) {
            builder.append(title).append(",");
        }
        // Drops the trailing comma: titles A and B build "A,B," and show "A,B".
        classFilterText.setText(builder.substring(0, builder.length() - 1));
        return ccBasicParams;
    }

    private void queryQuality() {
        if (ppid == -1) {
            Toast.makeText(this, "工程不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both branches copy the same ppid, class filter and range; only the param type and the
        // field it goes into differ. For "全部" both millis are -1.
        QualityEntity.GetQualityParam param = new QualityEntity.GetQualityParam();
        param.isAZ = azMode;
        if (azMode) {
            QualityEntity.QueryAzCcCompleteInfoParam param_az = new QualityEntity.QueryAzCcCompleteInfoParam();
            param_az.ppId = (int) ppid;
            param_az.azCcBasicList = selectedCcBasics;
            param_az.startDateMillis = startDateMillis;
            param_az.endDateMillis = endDateMillis;
            param.azParam = param_az;
        } else {
            QualityEntity.QueryCcCompleteInfoParam param_cc = new QualityEntity.QueryCcCompleteInfoParam();
            param_cc.ppId = (int) ppid;
            param_cc.ccBasicList = selectedCcBasics;
            param_cc.startDateMillis = startDateMillis;
            param_cc.endDateMillis = endDateMillis;
            param.param = param_cc;
        }
        // The reply arrives as a GetQualityResult in onEventMainThread, which also dismisses this
        // busy indicator.
        startJobWithBusyIndicator(new GetQualityJob(param), "正在查询...");
    }

    private void updateArrow(boolean up, TextView textView) {
        // setCompoundDrawables uses the bounds set on the drawable, so bounds are set from its
        // minimum size first.
        Drawable drawable = getResources().getDrawable(up ? R.drawable.iv_arrow_up_small : R.drawable.iv_arrow_down_small);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, null, drawable, null);
        textView.setCompoundDrawablePadding(24);
    }

    /**
     * Despite its name, this only creates the popup and its listener once; the tap handler in
     * initView shows it. The tree is built from the map passed on first load.
     */
    private void showClassFilter(Map<String, ArrayList<QualityEntity.QueryCcBasicParam>> classMap) {
        if (classFilterPopup == null) {
            classFilterPopup = new ClassFilterPopup(this, RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT, buildClassTree(classMap));
            classFilterPopup.setListener(new ClassFilterPopup.ClassFilterListener() {
                @Override
                public void onConfirm(List<com.multilevel.treelist.a_2> nodes, boolean noneSelected) {
                    // Confirming with nothing selected keeps the popup open, and the query and
                    // filter stay as they were.
                    if (noneSelected) {
                        Toast.makeText(FinishedQualityActivity.this, "至少选择一个大类", Toast.LENGTH_SHORT).show();
                    } else {
                        classFilterPopup.dismiss();
                        // The filter label is updated inside getSelectedCcBasics before the new
                        // query starts.
                        selectedCcBasics = getSelectedCcBasics(nodes);
                        queryQuality();
                        collectLog(ppid, ProjectLogService.OperationType.CHANGE_CLASS.getLabel());
                    }
                }

                @Override
                public void onShow() {
                    updateArrow(true, classFilterText);
                }

                @Override
                public void onDismiss() {
                    updateArrow(false, classFilterText);
                }
            });
        }
    }

    /**
     * Like showClassFilter, this only builds the popup once and fills timeOptions.
     */
    private void showTimeFilter() {
        if (timeFilterPopup == null) {
            timeFilterPopup = new ListPopWin(this, RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            initTimeOptions();
            timeFilterPopup.setCallback(new ListPopWin.PopWinCallback() {
                @Override
                public void onItemSelected(View v, int pos) {
                    // Dismisses first so the list closes even when a custom dialog follows.
                    timeFilterPopup.dismiss();
                    switch (pos) {
                        case 0:
                            setDateRange(-1, -1, -1, 7);
                            timeFilterText.setText("最近7天");
                            collectLog(ppid, ProjectLogService.OperationType.CHANGE_DATE.getLabel());
                            break;
                        case 1:
                            setDateRange(-1, -1, -1, 15);
                            timeFilterText.setText("最近15天");
                            collectLog(ppid, ProjectLogService.OperationType.CHANGE_DATE.getLabel());
                            break;
                        case 2:
                            setDateRange(-1, -1, -1, 30);
                            timeFilterText.setText("最近30天");
                            collectLog(ppid, ProjectLogService.OperationType.CHANGE_DATE.getLabel());
                            break;
                        case 3:
                            // -1 for both ends is what the query sends for an unlimited range; the
                            // setDateRange path is skipped.
                            startDateMillis = -1;
                            endDateMillis = -1;
                            queryQuality();
                            timeFilterText.setText("全部");
                            collectLog(ppid, ProjectLogService.OperationType.CHANGE_DATE.getLabel());
                            break;
                        case 4:
                            new DateSelectDialog.Builder(getSupportFragmentManager())
                                    .setShowType(DateSelectDialog.ShowType.CUSTOM)
                                    .setInit(true)
                                    .setStartStamp(customStartMillis)
                                    .setEndStamp(customEndMillis)
                                    .setListener(new DateSelectDialog.DateSelectListener() {
                                        @Override
                                        public void onDateSelected(WheelMainFragment.DateType type, String title, long start, long end) {
                                            // Rejects a reversed range and any end more than one
                                            // day (86400000 ms) past now. The dialog's values and
                                            // the current query stay unchanged.
                                            if (start > end) {
                                                showToast("结束时间不能早于开始时间！");
                                                return;
                                            }
                                            if (end > System.currentTimeMillis() + 86400000L) {
                                                showToast("不得选择大于今天的时间！");
                                                return;
                                            }
                                            // The query uses whole days, while the raw picks are
                                            // kept so the dialog reopens on them.
                                            startDateMillis = startOfDay(start);
                                            endDateMillis = endOfDay(end);
                                            customStartMillis = start;
                                            customEndMillis = end;
                                            queryQuality();
                                            // Changes the label of option 4 so the popup shows the
                                            // active custom range, while the filter bar shows only
                                            // "自定义".
                                            timeOptions.set(4, "自定义：" + BvPhoneTool.formatMillisDate(customStartMillis) + " 至 " + BvPhoneTool.formatMillisDate(customEndMillis));
                                            timeFilterText.setText("自定义");
                                            collectLog(ppid, ProjectLogService.OperationType.CHANGE_DATE.getLabel());
                                        }

                                        @Override
                                        public void onDismissed() {

                                        }
                                    })
                                    .build();
                            break;
                    }
                }

                @Override
                public void onShow() {
                    updateArrow(true, timeFilterText);
                }

                @Override
                public void onDismiss() {
                    updateArrow(false, timeFilterText);
                }
            });
        }
    }

    /**
     * Also handles failures: the busy indicator is dismissed first on every result.
     */
    public void onEventMainThread(QualityEntity.GetQualityResult rsp) {
        dismissBusyIndicator();
        if (rsp.isSucc) {
            // If azList is null in AZ mode, control falls through to the ccList branch. If both
            // are null the maps keep their old contents, but the adapter is still given
            // quantityList.
            if (azMode && rsp.azList != null) {
                classMap.clear();
                sccMap.clear();
                for (QualityEntity.ProjectQuantityAzVO azVO : rsp.azList) {
                    if (azVO.projectQuantityAzCcList != null) {
                        for (QualityEntity.ProjectQuantityAzCcVO ccVO : azVO.projectQuantityAzCcList) {
                            if (ccVO.projectQuantityAzCcSccList != null) {
                                List<QualityEntity.QueryCcBasicParam> params = new ArrayList<>();
                                for (QualityEntity.ProjectQuantityAzCcSccVO sccVO : ccVO.projectQuantityAzCcSccList) {
                                    // One class name can appear under several az groups; params
                                    // for it are appended across groups, while sccMap keys add the
                                    // az name to keep entries apart.
                                    params.addAll(sccVO.projectQuantityAzCcSccEx1);
                                    sccMap.put(azVO.name + ccVO.name + sccVO.scc, sccVO.projectQuantityAzCcSccEx1);
                                }
                                if (classMap.containsKey(ccVO.name)) {
                                    classMap.get(ccVO.name).addAll(params);
                                } else {
                                    // The cast holds because params was created as an ArrayList
                                    // just above.
                                    classMap.put(ccVO.name, (ArrayList<QualityEntity.QueryCcBasicParam>) params);
                                }
                            }
                        }
                    }
                }
            } else if (rsp.ccList != null) {
                classMap.clear();
                sccMap.clear();
                for (QualityEntity.ProjectQuantityCcVO ccVO : rsp.ccList) {
                    if (ccVO.projectQuantityCcSccList != null) {
                        List<QualityEntity.QueryCcBasicParam> params = new ArrayList<>();
                        for (QualityEntity.ProjectQuantityCcSccVO sccVO : ccVO.projectQuantityCcSccList) {
                            params.addAll(sccVO.projectQuantityCcSccEx1);
                            // A repeated class+scc key overwrites the earlier entry; only the last
                            // one's params stay reachable from a row tap.
                            sccMap.put(ccVO.name + sccVO.scc, sccVO.projectQuantityCcSccEx1);
                        }
                        classMap.put(ccVO.name, (ArrayList<QualityEntity.QueryCcBasicParam>) params);
                    }
                }
            }

            qualityAdapter.a(rsp.quantityList);

            if (firstLoad) {
                // The first query has no class filter, so this snapshot and the popup tree cover
                // every class returned.
                allClassMap.putAll(classMap);
                showClassFilter(classMap);
                showTimeFilter();

                // The filter bar is shown only once the popups exist, so the first query's result
                // must succeed before filters can be used.
                getViewById(R.id.llyt_top).setVisibility(View.VISIBLE);
                firstLoad = false;
            }
        } else {
            // Errors already handled elsewhere are not shown again.
            if (!rsp.isExceptionHandled) {
                // With g() empty, the error is shown through the adapter with a retry that reruns
                // queryQuality using the current filters; otherwise a toast keeps the existing
                // rows.
                if (qualityAdapter.g().isEmpty()) {
                    qualityAdapter.a(this, R.drawable.hint_net_error, rsp.getErrMsg(), new c_2.b() {
                        @Override
                        public void a() {
                            queryQuality();
                        }
                    });
                } else {
                    Toast.makeText(this, rsp.errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Hands the join point of this call to the logging aspect
    private void collectLog(long ppid, String operation) {
        // Conversions.longObject boxes ppid for the join point's argument list, matching the
        // long:String signature declared in initJoinPoints.
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, Conversions.longObject(ppid), operation);
        QualityLog.getInstance().logQualityOperation(joinPoint, ppid, operation);
    }
}
