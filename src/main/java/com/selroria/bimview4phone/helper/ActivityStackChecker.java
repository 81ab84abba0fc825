/*
 * Scans the app-wide activity stack held by AppContext and reports whether any of four editing
 * screens (cooperation creation, feedback, state editing, update adding) is open, so callers can
 * check before an action that would disturb an edit in progress.
 */
package com.selroria.bimview4phone.helper;

import android.app.Activity;

import com.selroria.bimview4phone.ui.activity.AddUpdateActivity;
import com.selroria.bimview4phone.ui.activity.CreateCooperationActivity;
import com.selroria.bimview4phone.ui.activity.EditStateActivity;
import com.selroria.bimview4phone.ui.activity.FeedbackActivity;
import com.selroria.lubanmobile.app.AppContext;

/**
 * 检查 Activity 堆栈工具类
 */

public class ActivityStackChecker {

    /**
     * 检查是否有编辑相关的 Activity 在堆栈中
     *
     * @return true 表示有编辑 Activity 在堆栈中
     */
    public static boolean isEditingActivityOpen() {
        // Stops at the first match; an empty stack yields false.
        for (Activity activity : AppContext.getActivityStack().getActivities()) {
            if (activity instanceof CreateCooperationActivity ||
                    activity instanceof FeedbackActivity ||
                    activity instanceof EditStateActivity ||
                    activity instanceof AddUpdateActivity) {
                return true;
            }
        }
        return false;
    }
}
