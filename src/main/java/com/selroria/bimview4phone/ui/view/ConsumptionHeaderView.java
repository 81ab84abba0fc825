/*
 * A vertical header for a consumption list showing type, department, project, creator and a start
 * to end date range. The first setData overload is for entering data and hides the creator row;
 * the second is for viewing or editing and hides the department and project rows, and
 * setDataWithProject brings the project row back. Taps on the department and project rows go to
 * the choose listener, and a tap on the date opens a date dialog, all three only after
 * setEditable(true). The range chosen lives in startTime and endTime, which the getters return.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;

/**
 * 消耗量列表头：消耗类型、部门、工程、录入人与起止日期。可编辑时部门、工程交给选择监听，日期用日期对话框选择。
 */
public class ConsumptionHeaderView extends LinearLayout {

    public interface OnChooseListener {
        void onChooseDept();

        void onChooseProject();
    }

    private final TextView typeText, deptText, projectText, creatorText, dateText;
    private final View deptRow, projectRow, creatorRow;
    private OnChooseListener listener;
    private boolean editable;
    /**
     * Defaults to today's range, which the constructor shows until a setData call or the date
     * dialog replaces it.
     */
    private long startTime = DateUtils.startOfToday();
    private long endTime = DateUtils.endOfToday();

    public ConsumptionHeaderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_consumption_header, this);
        typeText = (TextView) findViewById(R.id.tv_header_type);
        deptText = (TextView) findViewById(R.id.tv_header_dept);
        projectText = (TextView) findViewById(R.id.tv_header_project);
        creatorText = (TextView) findViewById(R.id.tv_header_creator);
        dateText = (TextView) findViewById(R.id.tv_header_date);
        deptRow = findViewById(R.id.llyt_header_dept);
        projectRow = findViewById(R.id.llyt_header_project);
        creatorRow = findViewById(R.id.llyt_header_creator);
        deptRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the flag and the listener are checked at tap time, so they can be set after
                // construction in any order.
                if (editable && listener != null) listener.onChooseDept();
            }
        });
        projectRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editable && listener != null) listener.onChooseProject();
            }
        });
        dateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editable) chooseDate();
            }
        });
        // Shows the default range so the date text is filled before any setData call.
        showDate();
    }

    public void setOnChooseListener(OnChooseListener listener) {
        this.listener = listener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** 录入：消耗类型与部门（当前分支部门时显示其名称），工程待选。 */
    public void setData(int consumptionType, String deptId) {
        typeText.setText(ConsumptionCache.getInstance().getTypeName(consumptionType));
        // The name is shown only when deptId equals the id of the config from BranchCache; with no
        // config or a different id the text is blanked, and setDeptName can fill it later.
        CompInfo.CompItem dept = BranchCache.getInstance().getConfig();
        deptText.setText(dept != null && dept.id.equals(deptId) ? dept.name : "");
        // Entry has no creator row; the project text stays as it is until setProjectName fills it.
        creatorRow.setVisibility(GONE);
    }

    /** 查看、编辑：消耗类型、录入人与起止日期，不显示部门和工程。 */
    public void setData(int consumptionType, String uuid, String creator, long startTime, long endTime) {
        typeText.setText(ConsumptionCache.getInstance().getTypeName(consumptionType));
        creatorText.setText(creator);
        // The passed range replaces the default; chooseDate starts from it and the getters return
        // it.
        this.startTime = startTime;
        this.endTime = endTime;
        showDate();
        // This view never makes these rows visible again except the project row, which
        // setDataWithProject restores.
        deptRow.setVisibility(GONE);
        projectRow.setVisibility(GONE);
    }

    public void setDataWithProject(int consumptionType, String uuid, String creator, long startTime, long endTime, String projName) {
        // The overload called here hides the project row, so it is shown only after this call.
        setData(consumptionType, uuid, creator, startTime, endTime);
        setProjectName(projName);
        projectRow.setVisibility(VISIBLE);
    }

    public void setDeptName(String deptName) {
        deptText.setText(deptName);
    }

    public void setProjectName(String projName) {
        // Null and empty names both clear the text.
        projectText.setText(TextUtils.isEmpty(projName) ? "" : projName);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    private void showDate() {
        dateText.setText(DateUtils.formatTimeMillis(startTime, false) + " ~ " + DateUtils.formatTimeMillis(endTime, false));
    }

    private void chooseDate() {
        // The context is cast to FragmentActivity to reach its fragment manager, so a view hosted
        // by any other context throws ClassCastException here.
        new DateSelectDialog.Builder(((FragmentActivity) getContext()).getSupportFragmentManager())
                .setShowType(DateSelectDialog.ShowType.CUSTOM)
                .setInit(true).setStartStamp(startTime).setEndStamp(endTime)
                .setListener(new DateSelectDialog.DateSelectListener() {
                    @Override
                    public void onDateSelected(WheelMainFragment.DateType type, String dateString, long start, long end) {
                        // A start after the end is refused with a toast and the stored range is
                        // kept; e.g. start on the 5th and end on the 3rd leaves the old range
                        // shown, while equal stamps pass.
                        if (start > end) {
                            Toast.makeText(getContext(), "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startTime = start;
                        endTime = end;
                        showDate();
                    }

                    @Override
                    public void onDismissed() {
                    }
                }).build();
    }
}
