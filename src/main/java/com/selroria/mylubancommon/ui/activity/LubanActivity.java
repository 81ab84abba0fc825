package com.selroria.mylubancommon.ui.activity;

import com.selroria.mobileui.activity.LbBaseActivity;

/**
 * Base of the app's screens. isEdit is true while the screen holds unsaved edits, so start-up
 * paths that switch account or enterprise ask before discarding them.
 */
public class LubanActivity extends LbBaseActivity {
    public boolean isEdit;
}
