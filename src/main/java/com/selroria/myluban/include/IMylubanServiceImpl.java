/*
 * Implements the bridge service so other modules can reach this app's screens. Each call takes the
 * current activity from the shared activity stack and either opens the login screen with a
 * forced-relogin flag or refreshes the main screen's filter button. init does nothing.
 */
package com.selroria.myluban.include;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selroria.libmodulebridge.module.service.IMylubanService;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.myluban.login.LoginActivity;
import com.selroria.myluban.main.MainActivity;

public class IMylubanServiceImpl implements IMylubanService {

    @Override
    public void gotoLoginActivity() {
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        Intent i = new Intent(activity, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("isForceRelogin", 1);
        activity.startActivity(i);

        // Runs after startActivity, so the login launch has already been requested from the
        // current activity before the stack's activities are finished.
        AppContext.getActivityStack().finishAll();
    }

    @Override
    public void updateFilterBtnUI() {
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        // When another screen is on top, the call does nothing.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).updateFilterBtnUI();
        }
    }

    @Override
    public void init(Context context) {

    }
}
