/*
 * Registers a receiver for the Meizu push SDK but leaves every callback empty, so registration
 * results, messages, switch status, and tag and alias subscription outcomes are all accepted and
 * ignored.
 */
package com.selroria.mylubancommon.network.PushNotification.xinge;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class MZMessageReceiver extends MzPushMessageReceiver {
    @Override
    public void onRegister(Context context, String param) {
    }

    @Override
    public void onMessage(Context context, String param) {
    }

    @Override
    public void onUnRegister(Context context, boolean param) {
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus param) {
    }

    /**
     * Register and unregister outcomes also arrive as status objects here and are dropped like the
     * rest.
     */
    @Override
    public void onRegisterStatus(Context context, RegisterStatus param) {
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus param) {
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus param) {
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus param) {
    }

}
