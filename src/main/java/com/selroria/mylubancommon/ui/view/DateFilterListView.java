/*
 * Extends DynamicFilterLayout so that choosing the custom option opens a DateSelectDialog for a
 * start and end stamp instead of selecting the option directly. While the dialog is open,
 * bindListeners slides the filter panel nearly off screen, and createFilterView slides it back
 * when a date is chosen or the dialog is dismissed. A valid range is stored in the group's
 * selectedOption as the option key followed by both stamps. The stamps are also kept so the next
 * dialog opens on them. Any other option clears the stored range and goes through selectChild.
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
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.util.ToastHelper;
import com.selroria.mylubancommon.ui.view.date.DateSelectDialog;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;

import java.util.List;

public class DateFilterListView extends DynamicFilterLayout {
    private FragmentManager fragmentManager;
    /**
     * -1 in both means no custom range is stored. Any other value makes the next dialog open with
     * setInit(true) and these stamps.
     */
    private long selectedStart = -1L;
    private long selectedEnd = -1L;


    public DateFilterListView(Context context, RelativeLayout layout, List<Common.DynamicGroup> visibleGroups, FragmentManager fragmentManager) {

        super(context, layout, visibleGroups);

        this.fragmentManager = fragmentManager;

    }


    /**
     * Replaces the child click handling of DynamicFilterLayout so the custom option can open a
     * date dialog.
     */
    @Override
    protected void bindChildClickListener() {
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                // The custom entry is recognised by its display text (itemPair.second), so changing
                // that label changes this branch.
                if (visibleGroups.get(groupPosition).options.get(childPosition).itemPair.second.equals("自定义")) {
                    // Slides the panel out before the dialog opens. If a slide is already running
                    // this returns early, and the dialog still opens.
                    bindListeners();

                    boolean isShow = selectedStart != -1 || selectedEnd != -1;

                    new DateSelectDialog.Builder(fragmentManager)
                            .setShowType(DateSelectDialog.ShowType.CUSTOM)
                            .setInit(isShow)
                            .setStartStamp(selectedStart)
                            .setEndStamp(selectedEnd)
                            .setListener(new DateSelectDialog.DateSelectListener() {
                                @Override
                                public void onDateSelected(WheelMainFragment.DateType type, String dateString, long startStamp, long endStamp) {

                                    // An inverted range only shows a toast. The stored stamps and
                                    // the selected option stay unchanged, and the panel is still
                                    // slid back below.
                                    if (startStamp > endStamp) {
                                        ToastHelper.show(context, "开始时间不能大于结束时间");
                                    } else {
                                        String groupFiled = (String) visibleGroups.get(groupPosition).options.get(childPosition).itemPair.first;
                                        // The key joins the option's key and both stamps with '#'.
                                        // Key K with stamps 100 and 200 gives "K#100#200", and the
                                        // dialog's dateString becomes the shown label.
                                        visibleGroups.get(groupPosition).selectedOption.itemPair = new Pair(groupFiled + "#" + startStamp + "#" + endStamp, dateString);
                                        adapter.notifyDataSetChanged();
                                        expandableList.collapseGroup(groupPosition);
                                        selectedStart = startStamp;
                                        selectedEnd = endStamp;
                                    }
                                    // Runs for valid and rejected ranges alike, so the panel
                                    // returns after every selection.
                                    createFilterView();

                                }

                                @Override
                                public void onDismissed() {
                                    createFilterView();
                                }
                            })
                            .build();

                } else {
                    // A preset option discards the custom range, so a later custom dialog opens
                    // without an initial range.
                    selectedStart = -1L;
                    selectedEnd = -1L;
                    selectChild(groupPosition, childPosition);
                }
                // Reports the click as not consumed by this listener.
                return false;
            }
        });
    }

    /**
     * Slides filterMainLayout from a translationX of screen width minus 48 dp back to 0 over 500
     * ms. For example, a 1080 px screen with 48 dp equal to 144 px starts at 936. context must be
     * an Activity because of the cast used for the screen size.
     */
    public void createFilterView() {
        if (filterRoot == null) {
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(filterMainLayout, "translationX",
                Integer.valueOf(DensityUtil.getScreenSize((Activity) context).first) - DensityUtil.dp2px(context, 48.0f), 0);
        animator.setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            // The cover view accepts input again only after the panel is fully back. Clearing
            // animating here is what lets bindListeners run again.
            @Override
            public void onAnimationEnd(Animator animation) {
                coverView.setEnabled(true);
                animating = false;
                showing = true;
            }
        });
        animator.start();
    }

    /**
     * The reverse of createFilterView: translationX goes from 0 to screen width minus 48 dp over
     * 500 ms. It returns early before filterRoot exists or while a slide is running.
     */
    public void bindListeners() {
        if (filterRoot == null || animating) {
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(filterMainLayout, "translationX",
                0, Integer.valueOf(DensityUtil.getScreenSize((Activity) context).first) - DensityUtil.dp2px(context, 48.0f));
        animator.setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                coverView.setEnabled(false);
                animating = true;
            }

            // Only showing is cleared here. animating stays set until createFilterView's slide
            // ends, so later calls to this method return early until then.
            @Override
            public void onAnimationEnd(Animator animation) {
                showing = false;
            }
        });
        animator.start();

    }
}
