/*
 * Feeds an expandable list in which each group draws one component state as a horizontal timeline
 * bar, and that group's single child lists the state's date ranges with finish, edit and delete
 * buttons. updateTimeline collects the normalized start and end of every range across all states
 * and uses the smallest and largest as one shared window, then derives pixelsPerDay from
 * screenWidth. buildRanges maps each range into pixel offsets inside that window, so
 * updateTimeline has to run before group views are drawn for the bars to be scaled. An end of -1
 * marks an ongoing range, which is resolved to the current time. Button taps check a feature
 * permission before reaching the registered StateActionListener.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetCompStateEvent.CompStateInfo;
import com.selroria.bimview4phone.events.GetCompStateEvent.CompStateLife;
import com.selroria.bimview4phone.events.GetProjStateEvent.ProjState;
import com.selroria.bimview4phone.ui.fragment.CompStateFragment;
import com.selroria.bimview4phone.ui.view.LifeCycleView;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LifeCycleAdapter extends BaseExpandableListAdapter {

    /**
     * Pixel span of one range on the bar, measured from the left edge of the shared timeline;
     * ongoing is true when the range's end date is -1.
     */
    public class Stage {
        public int start;
        public int end;
        public boolean ongoing;
    }

    public interface StateActionListener {
        void onStateDelete(String stateKey);
        void onStateFinish(String stateKey, CompStateLife lifeRange);
        void onStateEdit(String stateKey, CompStateLife lifeRange);
    }

    class LifeViewHolder {
        RelativeLayout container;
        TextView startDateView, endDateView;
        LifeCycleView lifeCycleView;
    }

    class StateViewHolder {
        TextView nameView, dateView;
        View colorView;
        ImageView finishButton, editButton, deleteButton;
    }

    /**
     * Bounds of the shared window across every state, in normalized time; these are set only by
     * updateTimeline.
     */
    private long timelineStart;
    private long timelineEnd;

    /**
     * Pixels per normalized time unit, computed in updateTimeline; buildRanges multiplies time
     * offsets by it.
     */
    private double pixelsPerDay;
    private int padding;
    private double screenWidth;

    private CompStateLife currentLife;
    /**
     * Reused buffer of every normalized start and end, cleared on each updateTimeline call before
     * it is refilled.
     */
    private List<Long> timePoints = new ArrayList<>();
    private List<String> stateKeys;

    private Activity activity;
    private boolean localTime;
    /**
     * Measured width of the label that was placed most recently; getGroupView shares it between
     * the start-date and end-date labels.
     */
    private int lastLabelWidth = 0;

    public StateActionListener listener;

    private List<CompStateInfo> stateInfos;

    public LifeCycleAdapter(List<CompStateInfo> stateInfos, List<String> stateKeys, Activity context, boolean useLocalTime) {
        this.stateInfos = stateInfos;
        this.stateKeys = stateKeys;
        activity = context;
        localTime = useLocalTime;

        padding = DensityUtil.dp2px(activity, 8.0F);
        DisplayMetrics outMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Usable bar width is the display width minus four 8dp paddings, e.g. 1080 - 4*24 = 984 px
        // on a density-3 screen.
        screenWidth = outMetrics.widthPixels - padding * 4;
    }

    public void setListener(StateActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return stateInfos.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Each state has exactly one child, a single view that lists all of its ranges.
        return 1;
    }

    @Override
    public Object getGroup(int i) {
        return stateInfos.get(i);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return stateInfos.get(groupPosition).stateDates;
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they change whenever the list changes.
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {

        LifeViewHolder holder;
        if (view == null) {
            holder = new LifeViewHolder();

            view = LayoutInflater.from(activity).inflate(R.layout.view_life_cycle, null);
            holder.container = (RelativeLayout) view.findViewById(R.id.rlly_life_cycle);
            holder.startDateView = (TextView) view.findViewById(R.id.tv_start_date);
            holder.endDateView = (TextView) view.findViewById(R.id.tv_end_date);
            holder.lifeCycleView = (LifeCycleView) view.findViewById(R.id.v_life_cycle);

            view.setTag(holder);
        } else {
            holder = (LifeViewHolder) view.getTag();
        }

        CompStateInfo stateInfo = stateInfos.get(i);
        ProjState state = CompStateFragment.findProjState(stateInfo.stateKey);

        // Default bar colour when the state key has no matching project state.
        int lifeColor = Color.parseColor("#FFFFFF");
        if (state != null) lifeColor = TimeUtil.parseColor(state.stateColor);

        List<CompStateLife> stateDates = stateInfo.stateDates;
        // currentLife is the union of all ranges: the earliest start, plus an ongoing end if any
        // range is ongoing.
        currentLife = mergeLife(stateDates);
        List<Stage> stages = buildRanges(stateDates);

        List<Integer> adjustStamps = new ArrayList<>();
        for (Stage stage : stages) {
            adjustStamps.add(stage.start);
            adjustStamps.add(stage.end);
        }
        // The leftmost and rightmost pixel edges across this state's stages decide where the date
        // labels go.
        int startStamp = Collections.min(adjustStamps);
        int endStamp = Collections.max(adjustStamps);

        holder.startDateView.setText(TimeUtil.formatDate(DateUtils.formatTimeMillis(currentLife.startDate, localTime)));

        //整体偏移至屏幕内
        int measureWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measureHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The view is measured with no size limit so its natural text width is known before it is
        // laid out.
        holder.startDateView.measure(measureWidth, measureHeight);
        lastLabelWidth = holder.startDateView.getMeasuredWidth();
        int distance = startStamp;
        // Keeps the start label on screen: with startStamp 900, screenWidth 984 and a 150 px
        // label, the margin is clamped to 834.
        if (startStamp > (screenWidth - lastLabelWidth)) {
            distance = (int) (screenWidth - lastLabelWidth);
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.startDateView.getLayoutParams();
        lp.leftMargin = distance;
        holder.startDateView.setLayoutParams(lp);

        // An ongoing state shows a fixed label that is right-aligned to the end of the bar.
        if (currentLife.endDate == -1) {
            holder.endDateView.setText("至今");
            holder.endDateView.measure(measureWidth, measureHeight);
            lastLabelWidth = holder.endDateView.getMeasuredWidth();
            distance = endStamp - lastLabelWidth;

            lp = (RelativeLayout.LayoutParams) holder.endDateView.getLayoutParams();
            lp.leftMargin = distance;
            holder.endDateView.setLayoutParams(lp);
        } else {
            holder.endDateView.setText(TimeUtil.formatDate(DateUtils.formatTimeMillis(currentLife.endDate, localTime)));
            distance = endStamp - lastLabelWidth;
            // Keeps an end label that would start left of the bar from receiving a negative
            // margin.
            if (distance < 0) distance = 0;

            lp = (RelativeLayout.LayoutParams) holder.endDateView.getLayoutParams();
            lp.leftMargin = distance;
            holder.endDateView.setLayoutParams(lp);
        }

        holder.lifeCycleView.setItems(stages, lifeColor);

        return view;
    }

    @Override
    public View getChildView(int i, int j, boolean b, View view, ViewGroup viewGroup) {

        StateViewHolder holder;
        if (view == null) {
            holder = new StateViewHolder();

            view = LayoutInflater.from(activity).inflate(R.layout.comp_state_detail, null);

            holder.colorView= view.findViewById(R.id.v_state_detail_color);
            holder.dateView = (TextView) view.findViewById(R.id.tv_state_date);
            holder.nameView = (TextView) view.findViewById(R.id.tv_state_detail_name);
            holder.finishButton = (ImageView) view.findViewById(R.id.iv_state_finish);
            holder.editButton = (ImageView) view.findViewById(R.id.iv_state_edit);
            holder.deleteButton = (ImageView) view.findViewById(R.id.iv_state_delete);

            view.setTag(holder);
        } else {
            holder = (StateViewHolder) view.getTag();
        }

        CompStateInfo stateInfo = stateInfos.get(i);
        String stateKey = stateInfo.stateKey;

        ProjState state = CompStateFragment.findProjState(stateKey);

        // Falls back to colour -1 (opaque white as an ARGB int) and an empty name when the state
        // key is unknown.
        int lifeColor = -1;
        String stateName = "";
        if (state != null) {
            lifeColor = TimeUtil.parseColor(state.stateColor);
            stateName = state.stateName;
        }

        List<CompStateLife> stateDates = stateInfo.stateDates;
        StringBuffer dateText = new StringBuffer();
        // Sorts in place, so the order of stateInfo.stateDates also changes for later group draws
        // and for mergeLife.
        sortLives(stateDates);
        for (CompStateLife life : stateDates) {
            if (life.endDate != -1) {
                dateText.append("开始：" + TimeUtil.formatDate(DateUtils.formatTimeMillis(life.startDate, localTime)) +
                        "  " + "结束：" + TimeUtil.formatDate(DateUtils.formatTimeMillis(life.endDate, localTime)) +
                        "\n");
            } else {
                dateText.append("开始：" + TimeUtil.formatDate(DateUtils.formatTimeMillis(life.startDate, localTime)) +
                        "  " + "结束：持续中" + "\n");
            }
        }
        // Drops the trailing newline; this needs at least one range, otherwise the end index is
        // -1.
        String text = dateText.substring(0, dateText.length() - 1);

        holder.nameView.setText(stateName);
        holder.colorView.setBackgroundColor(lifeColor);
        holder.dateView.setText(text);

        // The finish button is shown only for states whose key appears in the stateKeys list
        // passed to the constructor.
        if (containsStateKey(stateKey)) {
            holder.finishButton.setVisibility(View.VISIBLE);
        } else {
            holder.finishButton.setVisibility(View.GONE);
        }

        // A new listener is made on each bind, so each captures the position and merged range as
        // they stood when bound.
        holder.finishButton.setOnClickListener(new StateClickListener(i));
        holder.editButton.setOnClickListener(new StateClickListener(i));
        holder.deleteButton.setOnClickListener(new StateClickListener(i));

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int j) {
        return true;
    }

    /**
     * Converts each range to pixels: start is (start - timelineStart) * pixelsPerDay, and end adds
     * 1 so the last unit is included. With timelineStart 100 and a scale of 10, a range from 150
     * to 159 spans pixels 500 to 600.
     */
    List<LifeCycleAdapter.Stage> buildRanges(List<CompStateLife> lives) {

        List<LifeCycleAdapter.Stage> stages = new ArrayList<>();

        for (CompStateLife life : lives) {
            LifeCycleAdapter.Stage stage = new LifeCycleAdapter.Stage();

            long endTime = normalizeEnd(life.endDate);
            if (life.endDate == -1) {
                stage.ongoing = true;
            } else {
                stage.ongoing = false;
            }

            // A scale of -1 makes every stage span the full bar width.
            if (pixelsPerDay == -1) {
                stage.start = 0;
                stage.end = (int) screenWidth;
            } else {
                stage.start = (int) ((normalizeStart(life.startDate) - timelineStart) * pixelsPerDay);
                stage.end = (int) ((endTime - timelineStart + 1) * pixelsPerDay);
            }
            stages.add(stage);
        }

        return stages;
    }

    private boolean containsStateKey(String stateKey) {
        return stateKeys.contains(stateKey);
    }

    /**
     * Merges ranges into one: the minimum start, and an end of -1 if any range is ongoing,
     * otherwise the maximum end. Collections.min throws on an empty list, so at least one range is
     * required.
     */
    private CompStateLife mergeLife(List<CompStateLife> lives) {

        List<Long> starts = new ArrayList<>();
        List<Long> ends = new ArrayList<>();

        for (CompStateLife life : lives) {
            starts.add(life.startDate);
            ends.add(life.endDate);
        }

        CompStateLife currentLife = new CompStateLife();
        currentLife.startDate = Collections.min(starts);
        if (ends.contains(-1L)) {
            currentLife.endDate = -1L;
        } else {
            currentLife.endDate = Collections.max(ends);
        }
        return currentLife;
    }

    /**
     * Update timeline start, end points as well as the pixel scale.
     */
    public void updateTimeline(boolean isUseLocalTime) {

        // With no states there is no window to compute; the list is only refreshed.
        if (stateInfos == null || stateInfos.isEmpty() ) {
            this.notifyDataSetChanged();
            return;
        }

        timePoints.clear();
        localTime = isUseLocalTime;
        for (CompStateInfo stateInfo : stateInfos) {
            List<CompStateLife> lives = stateInfo.stateDates;

            for (CompStateLife life : lives) {
                long startDate = normalizeStart(life.startDate);
                long endDate =  normalizeEnd(life.endDate);

                timePoints.add(startDate);
                timePoints.add(endDate);
            }
        }

        // The window covers every range of every state, so all group bars share one scale.
        timelineStart = Collections.min(timePoints);
        timelineEnd = Collections.max(timePoints);

        // The + 1 keeps an inclusive window of one unit from dividing by zero; for example, 984 px
        // over a window from 100 to 199 gives 9.84 px per unit.
        pixelsPerDay = screenWidth / (timelineEnd - timelineStart + 1);

        notifyDataSetChanged();
    }

    /**
     * Orders ranges by start date with the latest start first; equal starts return 1 rather than
     * 0.
     */
    class LifeStartComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            return compareStart((CompStateLife) a, (CompStateLife) b);
        }

        public int compareStart(CompStateLife a, CompStateLife b) {
            long aStart = a.startDate;
            long bStart = b.startDate;
            if (aStart == bStart || aStart < bStart) return 1;
            return -1;
        }
    }

    private void sortLives(List<CompStateLife> lives) {
        Collections.sort(lives, new LifeStartComparator());
    }

    /**
     * Changing the time mode reruns updateTimeline, because the normalized window and the scale
     * depend on it.
     */
    public void setUseLocalTime(boolean useLocalTime) {
        localTime = useLocalTime;
        updateTimeline(useLocalTime);
    }

    /**
     * Return the raw value for local time, otherwise the converted value.
     *
     * @param timeStamp Time to normalize.
     * @return Normalized time.
     */
    private long normalizeStart(long timeStamp) {
        // Raw stored values are used in local-time mode; otherwise they go through
        // TimeUtil.convertTime.
        return localTime ? timeStamp : TimeUtil.convertTime(timeStamp);
    }

    /**
     * Resolve an ongoing end (-1) first, then return the raw value for local time, otherwise the
     * converted value.
     *
     * @param timeStamp Time to normalize.
     * @return Normalized time.
     */
    private long normalizeEnd(long timeStamp) {
        // Both branches replace an ongoing end (-1) with the current time.
        return localTime ? resolveEndTime(timeStamp) : TimeUtil.convertTime(resolveEndTime(timeStamp));
    }

    private long resolveEndTime(long endTime) {
        // -1 stands for an ongoing range and becomes the current time, so an open bar reaches the
        // moment of the last update.
        return endTime != -1 ? endTime : TimeUtil.getCurrentTime();
    }

    /**
     * Binds one group's state key and merged range to the three buttons and routes each tap by the
     * clicked view's id.
     */
    class StateClickListener implements View.OnClickListener {
        int position;
        CompStateLife lifeRange;
        CompStateInfo stateInfo;
        String stateKey;

        public StateClickListener(int position) {
            this.position = position;
            stateInfo = stateInfos.get(position);
            stateKey = stateInfo.stateKey;
            // The merged range is computed once here, when the listener is constructed, and not on
            // each click.
            lifeRange = mergeLife(stateInfo.stateDates);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Each action runs only when a listener is set; without the named permission a
            // no-permission dialog is shown instead, and nothing happens when no listener is set.
            if (id == R.id.iv_state_finish) {
                if (listener != null) {
                    if (FeaturePermission.getInstance().hasPermission("查看完成状态")) {
                        listener.onStateFinish(stateKey, lifeRange);
                    } else {
                        FeaturePermission.getInstance().showNoPermissionDialog(activity, "查看完成状态");
                    }
                }
            } else if (id == R.id.iv_state_edit) {
                if (listener != null) {
                    if (FeaturePermission.getInstance().hasPermission("编辑构件状态")) {
                        listener.onStateEdit(stateKey, lifeRange);
                    } else {
                        FeaturePermission.getInstance().showNoPermissionDialog(activity, "编辑构件状态");
                    }
                }
            } else if (id == R.id.iv_state_delete) {
                if (listener != null) {
                    if (FeaturePermission.getInstance().hasPermission("删除构件状态")) {
                        // Delete passes only the key, while finish and edit also receive the
                        // merged range.
                        listener.onStateDelete(stateKey);
                    } else {
                        FeaturePermission.getInstance().showNoPermissionDialog(activity, "删除构件状态");
                    }
                }
            }
        }
    }
}
