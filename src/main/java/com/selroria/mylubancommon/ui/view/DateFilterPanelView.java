/*
 * Gives FilterPanel a date range option. Clicking the custom entry opens a DateSelectDialog, while
 * every other entry goes straight to onChildSelected. bindSearchListeners slides the panel out
 * before the dialog opens, and bindListeners slides it back after a selection or a dismissal. A
 * valid range is written into the group's selectedOption as key#start#end with the dialog's date
 * text as its label. The range is also remembered, so reopening the dialog starts on it.
 */
package com.selroria.mylubancommon.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.util.ToastHelper;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;

public class DateFilterPanelView extends FilterPanel {
    private FragmentManager fragmentManager;

    //自定义的开时间和结束时间
    private long selectedStart = -1;
    private long selectedEnd = -1;

    /**
     * fragmentManager is kept only to host the date dialog built in the click handler.
     */
    public DateFilterPanelView(Context context, RelativeLayout layout, ModuleType model, FragmentManager fragmentManager) {
        super(context, layout, model);
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void bindChildClickListener() {
        filterListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                // The custom entry is matched by its display text (itemPair.second).
                if (filteredGroups.get(groupPosition).options.get(childPosition).itemPair.second.equals("自定义")) {
                    // Panel slides out first. The dialog opens even if that slide was skipped
                    // because another animation was running.
                    bindSearchListeners();
                    // A stored stamp other than -1 tells the dialog to start on the previous
                    // custom range.
                    boolean isShow = selectedStart != -1 || selectedEnd != -1;
                    new DateSelectDialog.Builder(fragmentManager)
                            .setShowType(DateSelectDialog.ShowType.CUSTOM)
                            .setInit(isShow)
                            .setStartStamp(selectedStart)
                            .setEndStamp(selectedEnd)
                            .setListener(new DateSelectDialog.DateSelectListener() {
                                @Override
                                public void onDateSelected(WheelMainFragment.DateType type, String dateString, long startStamp, long endStamp) {

                                    // When start is later than end, only a toast is shown and the
                                    // previous selection and stamps are kept.
                                    if (startStamp > endStamp) {
                                        ToastHelper.show(context, "开始时间不能大于结束时间");
                                    } else {
                                        // The option key and both stamps are joined with '#', so
                                        // key K with stamps 5 and 9 stores "K#5#9".
                                        String groupFiled = (String) filteredGroups.get(groupPosition).options.get(childPosition).itemPair.first;
                                        filteredGroups.get(groupPosition).selectedOption.itemPair = new Pair(groupFiled + "#" + startStamp + "#" + endStamp, dateString);
                                        filterAdapter.notifyDataSetChanged();
                                        filterListView.collapseGroup(groupPosition);
                                        selectedStart = startStamp;
                                        selectedEnd = endStamp;
                                    }
                                    // Reached after both valid and rejected ranges, so the panel
                                    // always slides back once the dialog reports a date.
                                    bindListeners();

                                }

                                @Override
                                public void onDismissed() {
                                    bindListeners();
                                }
                            })
                            .build();

                } else {
                    // A preset choice resets the remembered range to -1, so the custom dialog next
                    // opens without an initial range.
                    selectedStart = -1;
                    selectedEnd = -1;
                    onChildSelected(groupPosition, childPosition);
                }
                return false;
            }
        });
    }

    /**
     * Slides filterMainLayout back from screen width minus 48 dp to 0 over 500 ms. It does nothing
     * while filterLayout is null, and it needs context to be an Activity for the screen size.
     */
    public void bindListeners() {
        if (null == filterLayout) {
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(filterMainLayout, "translationX",
                Integer.valueOf(DensityUtil.getScreenSize((Activity) context).first) - DensityUtil.dp2px(context, 48.0f), 0);
        animator.setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimating = true;
            }

            // Only when the slide back ends are the cover view re-enabled and isAnimating cleared,
            // which unblocks bindSearchListeners.
            @Override
            public void onAnimationEnd(Animator animation) {
                coverView.setEnabled(true);
                isAnimating = false;
                isShowing = true;
            }
        });
        animator.start();
    }

    /**
     * Slides the panel from 0 to screen width minus 48 dp. It is skipped when filterLayout is null
     * or while isAnimating is set.
     */
    public void bindSearchListeners() {
        if (null == filterLayout || isAnimating) {
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(filterMainLayout, "translationX",
                0, Integer.valueOf(DensityUtil.getScreenSize((Activity) context).first) - DensityUtil.dp2px(context, 48.0f));
        animator.setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                coverView.setEnabled(false);
                isAnimating = true;
            }

            // isAnimating is not cleared here, so bindSearchListeners keeps returning early until
            // bindListeners' slide completes.
            @Override
            public void onAnimationEnd(Animator animation) {
                isShowing = false;
            }
        });
        animator.start();
    }

}
