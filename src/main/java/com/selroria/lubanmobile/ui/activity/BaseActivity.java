/*
 * Keeps each activity on the shared activity stack for its lifetime, and offers short toasts at
 * the default place or centred.
 */
package com.selroria.lubanmobile.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.selroria.lubanmobile.app.AppContext;

import java.util.UUID;

/**
 * Base of the app's activities: each one is on the activity stack from onCreate to onDestroy.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * A random key per instance, so a recreated activity registers as a new entry and becomes the
     * current one.
     */
    private final String activityKey = UUID.randomUUID().toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering after super.onCreate puts this activity last, and getCurrentActivity returns
        // the last entry.
        AppContext.getActivityStack().register(activityKey, this);
    }

    @Override
    protected void onDestroy() {
        AppContext.getActivityStack().unregister(activityKey);
        super.onDestroy();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showCenterToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
