/*
 * Shows a patrol task's header details. Construction inflates the header layout and caches its
 * views, then setData fills them from a task record, formatting the assignee names, the date range
 * and the repeat schedule. Taps on the locate area go to an optional OnLocateClickListener.
 * setEmptyViewVisible shows or hides a separate empty-state label.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetPatrolTaskDetailEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.helper.BvPhoneTool;

public class PatrolTaskLogListHeaderView extends LinearLayout {

    private TextView projectText;
    private TextView taskNameText;
    private TextView typeText;
    private TextView personText;
    private TextView remarkText;
    private TextView dateText;
    private TextView frequencyText;
    private RelativeLayout locateLayout;
    private TextView emptyView;
    /**
     * Optional; while it is null, taps on the locate area do nothing.
     */
    private OnLocateClickListener eventListener;

    public PatrolTaskLogListHeaderView(Context context) {
        this(context, null);
    }

    public PatrolTaskLogListHeaderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PatrolTaskLogListHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    public void setEventListener(OnLocateClickListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Inflates header_patroltask_detail with this view as the parent, so the layout's children
     * become children of this LinearLayout. The view fields are looked up only after that inflate,
     * and the setters below assume they were found.
     */
    private void initView(Context context) {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        if (inflate != null) {
            inflate.inflate(R.layout.header_patroltask_detail, this);
            projectText = (TextView) findViewById(R.id.tv_patrol_project);
            taskNameText = (TextView) findViewById(R.id.tv_patrol_taskname);
            typeText = (TextView) findViewById(R.id.tv_patrol_type);
            personText = (TextView) findViewById(R.id.tv_patrol_person);
            remarkText = (TextView) findViewById(R.id.tv_patrol_remark);
            dateText = (TextView) findViewById(R.id.tv_patrol_date);
            frequencyText = (TextView) findViewById(R.id.tv_patrol_frequency);
            locateLayout = (RelativeLayout) findViewById(R.id.rlyt_locate_graph);
            // The listener field is read at click time, so setEventListener may be called before
            // or after inflation.
            locateLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(eventListener != null) {
                        eventListener.onLocateClicked();
                    }
                }
            });
            emptyView = (TextView) findViewById(R.id.tv_empty);

        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden label takes no space in the header.
     */
    public void setEmptyViewVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setData(GetPatrolTaskDetailEvent.RsTaskVO task) {
        // A null task leaves whatever text the views already show.
        if(task == null) return;

        projectText.setText(task.ppIdName);
        taskNameText.setText(task.taskName);
        typeText.setText(task.rsMarkName);
        // Joins names with commas, using realName and falling back to userName; users with neither
        // are skipped. A user with realName A and one with only userName b give "A,b" once the
        // trailing comma is cut. If no user gives a name, the person text is left unchanged.
        if(task.rsTaskUserList != null && !task.rsTaskUserList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for(PatrolEntity.RsTaskUserVO vo : task.rsTaskUserList) {
                if(!TextUtils.isEmpty(vo.realName)) {
                    builder.append(vo.realName).append(",");
                } else if(!TextUtils.isEmpty(vo.userName)) {
                    builder.append(vo.userName).append(",");
                }
            }
            if(builder.length() > 0) {
                personText.setText(builder.toString().substring(0, builder.length() - 1));
            }
        }
        remarkText.setText(task.remark);
        // Formats the start and end millis with BvPhoneTool.formatMillisDate and joins them with
        // the 至 separator.
        dateText.setText(String.format("%s至%s",
                BvPhoneTool.formatMillisDate(task.startTimeMills),
                BvPhoneTool.formatMillisDate(task.endTimeMills)));
        // cycleType 1, 2 and 3 pick a day, week or month schedule; any other value shows the 未启用
        // label. In these branches the frequency text is set only when cycleFrequency is positive,
        // and the count is always the literal 1, so cycleFrequency 2 under type 1 gives "2天1次".
        switch (task.cycleType) {
            case 1:
                if(task.cycleFrequency > 0) {
                    frequencyText.setText(String.format("%d天%d次", task.cycleFrequency, 1));
                }
                break;
            case 2:
                if(task.cycleFrequency > 0) {
                    frequencyText.setText(String.format("%d周%d次", task.cycleFrequency, 1));
                }
                // A non-empty cycleExactDate overwrites the frequency text set just above. It is
                // read as a comma list of integers, each turned into a numeral by
                // BvPhoneTool.toChineseNumeral and joined with 、; an entry Integer.parseInt cannot
                // read throws NumberFormatException.
                if(!TextUtils.isEmpty(task.cycleExactDate)) {
                    if(task.cycleExactDate.contains(",")) {
                        StringBuilder builder = new StringBuilder();
                        String[] weeks = task.cycleExactDate.split(",");
                        for(String num : weeks) {
                            builder.append(BvPhoneTool.toChineseNumeral(Integer.parseInt(num))).append("、");
                        }
                        // The substring drops the final 、 that the loop appended.
                        frequencyText.setText("每周" + builder.toString().substring(0, builder.length() - 1));
                    } else {
                        frequencyText.setText("每周" + BvPhoneTool.toChineseNumeral(Integer.parseInt(task.cycleExactDate)));
                    }
                }
                break;
            case 3:
                if(task.cycleFrequency > 0) {
                    frequencyText.setText(String.format("%d月%d次", task.cycleFrequency, 1));
                }
                // Month days are used as given, without parsing, so "1,15" becomes 每月1、15号.
                if(!TextUtils.isEmpty(task.cycleExactDate)) {
                    if(task.cycleExactDate.contains(",")) {
                        StringBuilder builder = new StringBuilder();
                        String[] days = task.cycleExactDate.split(",");
                        for(String day : days) {
                            builder.append(day).append("、");
                        }
                        frequencyText.setText("每月"+ builder.toString().substring(0, builder.length() - 1) + "号");
                    } else {
                        frequencyText.setText("每月"+ task.cycleExactDate + "号");
                    }
                }
                break;
            default:
                frequencyText.setText("未启用");
                break;
        }
    }

    /**
     * Callback run on the UI thread when the locate area is tapped.
     */
    public interface OnLocateClickListener {
        void onLocateClicked();
    }
}
